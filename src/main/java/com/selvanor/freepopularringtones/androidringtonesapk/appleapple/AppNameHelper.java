package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /**
     * @return the string resource of the application's label
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
