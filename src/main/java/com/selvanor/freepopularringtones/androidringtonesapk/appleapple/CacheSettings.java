package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Cached files are kept on external storage, so it must be mounted for read/write.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True to keep the downloaded flag of items whose file is still on disk; false clears every
     * flag.
     */
    public static boolean isCleanupEnabled() {
        return true;
    }

    /**
     * True to start the download of items left QUEUED.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
