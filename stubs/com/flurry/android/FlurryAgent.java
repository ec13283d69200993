// Stand-in for the analytics agent, FlurryAgent, its members under their obfuscated names: a plain
// stand-in that only logs the start of the session; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "Analytics";
    private static String origin;

    private FlurryAgent() {
    }

    /** Records the version the agent is started with. */
    public static void a(String version) {
        origin = version;
    }

    /** Starts the session with the settings of the builder {@link Builder}. */
    public static void a(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, int performanceMetrics,
            boolean includeBackgroundSessions, Context context, String apiKey) {
        if (logEnabled) {
            Log.println(logLevel, TAG, "Session started (" + origin + ") for " + apiKey);
        }
    }

    /** The agent's builder, its fields in the order the init call takes them. */
    public static class Builder {
        public static FlurryAgentListener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public int g;
        public boolean h;
    }
}
