package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the ad SDK is not part of this build, so no ad is fetched or shown
 * and the content ad container stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void init() {
    }

    /** Puts the content ad into the given container. */
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void restart() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
