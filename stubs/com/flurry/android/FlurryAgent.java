// Stand-in for the Flurry analytics agent: it keeps the configuration it is given and tells the
// listener that a session started; nothing is sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    /** The agent's settings, filled in by the application before it starts the agent. */
    public static final class Builder {
        public static FlurryAgentListener listener;
        public boolean logEnabled;
        public int logLevel;
        public long continueSessionMillis;
        public boolean captureUncaughtExceptions;
        public boolean pulseEnabled;
        public boolean performanceMetrics;
        public int flags;
    }

    static String versionName;
    static String apiKey;

    private FlurryAgent() {
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static void init(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean performanceMetrics, int flags,
            Context context, String key) {
        apiKey = key;
        if (listener != null)
            listener.onSessionStarted();
    }
}
