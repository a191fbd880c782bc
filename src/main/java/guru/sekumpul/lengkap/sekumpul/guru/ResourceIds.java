package guru.sekumpul.lengkap.sekumpul.guru;

/** Resource ids that screens share by role. */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Ads {
        /** The layout that holds a screen's ads. */
        static final int container = R.id.contentAdLayout;

        private Ads() {
        }
    }
}
