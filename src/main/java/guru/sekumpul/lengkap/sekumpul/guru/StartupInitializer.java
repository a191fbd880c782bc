package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * Application-wide singleton created when AndromoApplication starts.
 */
public final class StartupInitializer {

    private StartupInitializer() {
    }

    /** Holds the one instance; the class loader creates it on first read. */
    public static final class Holder {
        public static final StartupInitializer INSTANCE = new StartupInitializer();
    }
}
