package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * Told of every status set on a cache map.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
