package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * Application-wide singleton created at start-up once analytics and ads are set up.
 */
public final class LateInitializer {

    private LateInitializer() {
    }

    /** Holds the one instance; the class loader creates it on first read. */
    public static final class Holder {
        public static final LateInitializer INSTANCE = new LateInitializer();
    }
}
