/*
 * Measures an AspectRatioImageView built from attribute sets, each time with a 200 by 100 drawable
 * inside a frame asking for 400 by 300. It checks the measured size for each aspectScale mode, and
 * for ratios taken from a referenced view.
 */
package com.dalnobex.baransongs.miido;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measures a view of a 2:1 drawable and answers its measured width and height.
     */
    private String measure(AttributeSet attributes, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The frame carries R.id.screen so the referenceView attribute can find it as an ancestor.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.screen);
        reference.addView(view);
        activity.setContentView(reference, new FrameLayout.LayoutParams(400, 300));
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSet attributes(String scale) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, scale).build();
    }

    @Test
    public void measuresToTheDrawablesRatioWithinTheReference() {
        int exactly400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // heightToWidth takes the exact width of 400 and halves it for the 2:1 drawable, giving
        // 200.
        assertEquals("400x200", measure(attributes("heightToWidth"), exactly400, atMost1000));
        // widthToHeight starts from the exact height of 300 and doubles it to 600, which fits
        // under the 1000 limit.
        assertEquals("600x300", measure(attributes("widthToHeight"), atMost1000, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)));
        // With both flags and one exact side, the exact width still drives, whether the height is
        // limited or left unspecified.
        assertEquals("400x200", measure(attributes("heightToWidth|widthToHeight"), exactly400, atMost1000));
        assertEquals("400x200", measure(attributes("heightToWidth|widthToHeight"), exactly400, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        // The expected 300x150 is 0.75 of the frame's 400 width and 0.5 of its 300 height, and it
        // keeps the 2:1 ratio.
        assertEquals("300x150", measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "heightToWidth|widthToHeight")
                .addAttribute(R.attr.referenceView, "@id/screen")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.widthRatio, "0.75")
                .build(), exactly400, atMost1000));
        // With the ratios unused, the result matches the plain heightToWidth case.
        assertEquals("400x200", measure(Robolectric.buildAttributeSet() // no ancestor carries the reference's id
                .addAttribute(R.attr.aspectScale, "heightToWidth")
                .addAttribute(R.attr.referenceView, "@id/tracks")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build(), exactly400, atMost1000));
    }
}
