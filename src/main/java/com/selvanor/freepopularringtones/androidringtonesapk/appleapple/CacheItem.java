package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * One record of the audio cache map: the item's status, whether its file is downloaded, where
 * the file is kept and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /**
     * True once the file at path has been downloaded completely.
     */
    public boolean cached;

    public String path = "";

    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
