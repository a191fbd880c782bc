// Stand-in for the Flurry analytics agent (obfuscated as com.flurry.android.a): it keeps the
// configuration it is given and tells the listener that a session started; nothing is sent.
package com.flurry.android;

import android.content.Context;

public final class a {
    /** Told when the agent starts a session. */
    public interface Listener {
        void onSessionStarted();
    }

    /** The agent's settings, filled in by the application before it starts the agent. */
    public static final class a_2 {
        public static Listener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }

    static String version;
    static String apiKey;

    private a() {
    }

    public static void a(String agentVersion) {
        version = agentVersion;
    }

    public static void a(Listener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean performanceMetrics, int flags,
            Context context, String key) {
        apiKey = key;
        if (listener != null)
            listener.onSessionStarted();
    }
}
