package com.dalnobex.baransongs.miido;

/**
 * Resources that the views read by index; a styleable array is no constant, so it is reached here.
 */
final class AppResources {
    private AppResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
