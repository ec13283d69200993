/*
 * Declares the calls on the audio cache map, keyed by an item's web location: read an item or one
 * of its fields, set its status, progress, path or flag, register the status listener, and get the
 * cache directory, file names and temporary paths.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * Access to the audio cache map. fileName is always the item's location on the web.
 */
public interface CacheSession {
    CacheItem getItem(String fileName);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    void setStatusWithProgress(String fileName, int progress, CacheItem.CacheState status);

    void setStatus(String fileName, CacheItem.CacheState status);

    void setPath(String fileName, String path);

    void setFlag(String fileName, boolean flag);

    boolean contains(String fileName);

    boolean isCached(String fileName);

    CacheItem.CacheState getStatus(String fileName);

    String getPath(String fileName);

    String getFileName(String fileUri);

    String getTempPath(String fileName);
}
