package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * The app's own styled attributes, in the index order their readers use.
 */
final class AppAttrs {
    private AppAttrs() {
    }

    static final class Styleable {
        /** 0 aspectMode, 1 heightRatio, 2 targetView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
