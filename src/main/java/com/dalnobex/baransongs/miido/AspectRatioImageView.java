/*
 * Measures an ImageView so that its drawable keeps its aspect ratio. The constructor reads
 * attributes once: they choose which dimension follows the other, and they may name an ancestor
 * view whose size, scaled by width and height ratios, further limits the space. onMeasure works
 * out the available content box from the measure specs minus padding, shrinks that box to the
 * reference view's limits, then passes exact specs to ImageView.onMeasure. With no drawable, no
 * usable intrinsic size or no scaling flag, it leaves measurement to ImageView.
 */
package com.dalnobex.baransongs.miido;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes its width and/or height to keep the aspect ratio of its drawable,
 * optionally limited by the size of a referenced ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean scaleWidthToHeight;
    private final boolean scaleHeightToWidth;
    private final int referenceViewId;
    /**
     * Fractions of the reference view's size that are used as a limit. Both default to 1, and the
     * ancestor search in onMeasure runs only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int aspectScale = a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0);
        // aspectScale is a bit set: 1 makes height follow width, 2 makes width follow height, 3
        // sets both, and the default 0 leaves ImageView measuring normally.
        scaleHeightToWidth = (aspectScale & 0x01) == 1;
        scaleWidthToHeight = (aspectScale & 0x02) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int paddingH = this.getPaddingLeft() + this.getPaddingRight();
        int paddingV = this.getPaddingTop() + this.getPaddingBottom();

        // Available content size is the spec size minus padding. Under an UNSPECIFIED spec the
        // size can be 0, so these values may be zero or negative.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // get view layout params (if present, because for example ImageViews in ListItems do not have layout params)
        ViewParent parent = this.getParent();
        // Walks up the parent chain only when a reference id is set and a ratio differs from 1;
        // the walk ends at the view root, whose parent is not a View.
        while (parent instanceof View && referenceViewId != View.NO_ID
                && (widthRatio != 1d || heightRatio != 1d)) { // once reference view is found, quit loop
            View referenceView;
            if ((referenceView = ((View)parent)) != null) {
                if (referenceView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = referenceView.getLayoutParams();
                    if (params != null) {
                        // A layout width above 0 is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the last measured
                        // width. Example: width 600, widthRatio 0.5 and paddingH 20 give 280,
                        // which replaces a maxWidth of 400.
                        double width = params.width > 0 ? params.width : referenceView.getMeasuredWidth();
                        width *= widthRatio;
                        width -= paddingH;

                        double height = params.height > 0 ? params.height : referenceView.getMeasuredHeight();
                        height *= heightRatio;
                        height -= paddingV;

                        // Only a positive, smaller result tightens the limit, so the reference
                        // view can never enlarge the box.
                        if (width > 0 && maxWidth > width) {
                            maxWidth = width;
                        }

                        if (height > 0 && maxHeight > height) {
                            maxHeight = height;
                        }
                    }
                    // Stops at the first ancestor with the matching id, even when that view has no
                    // layout params.
                    break;
                }
            }
            parent = ((View)parent).getParent();
        }

        Drawable d = this.getDrawable();

        if (d != null) {
            if (scaleHeightToWidth && scaleWidthToHeight) {
                // scale width and height
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth>0 && intrinsicHeight>0) {
                    // an unspecified height, as in a scrolling list, sets no limit
                    double ratio = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / intrinsicWidth)
                            : Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    intrinsicWidth = intrinsicWidth * ratio;
                    intrinsicHeight = intrinsicHeight * ratio;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + intrinsicWidth) + paddingH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + intrinsicHeight) + paddingV, MeasureSpec.EXACTLY));
                } else {
                    // can't calculate, use default
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleHeightToWidth) {
                // scale height to width
                // calculate height based on width
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth>0) {
                    // Width stays as the parent asked; only height is forced. Example: maxWidth
                    // 300 and a 200x100 drawable give ratio 0.5 and an exact content height of
                    // 150.
                    double ratio = (intrinsicHeight) / (intrinsicWidth);
                    double desiredHeight = (maxWidth * ratio);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + desiredHeight) + paddingV, MeasureSpec.EXACTLY));
                } else {
                    // can't calculate, use default
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleWidthToHeight) {
                // scale width to height
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight>0) {
                    double ratio = (intrinsicWidth) / (intrinsicHeight);
                    // Mirror of the case above: maxHeight 150 and a 200x100 drawable give ratio 2
                    // and an exact content width of 300, with the height spec passed through
                    // unchanged.
                    double desiredWidth = (maxHeight * ratio);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + desiredWidth) + paddingH, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // can't calculate, use default
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // no scaling
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
