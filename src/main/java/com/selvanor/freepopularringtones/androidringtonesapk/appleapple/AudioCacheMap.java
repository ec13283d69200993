package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source uri. Every status set is passed on to the listener.
 * Setters create the entry of a uri not yet in the map. The downloaded files are kept in the
 * app's cache directory on external storage.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem obtain(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    /**
     * The item, or an empty one (not added to the map) for a uri not in the map.
     */
    @Override public CacheItem getItem(String fileName) {
        final CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override public String getCacheDirectory() {
        final File dir = AndromoApplication.getAppContext().getExternalCacheDir();
        return new File(dir, "audio").getPath();
    }

    @Override public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override public void setProgress(String fileName, int progress) {
        obtain(fileName).progress = progress;
    }

    @Override public void setStatusWithProgress(String fileName, int progress, CacheItem.CacheState status) {
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override public void setStatus(String fileName, CacheItem.CacheState status) {
        obtain(fileName).state = status;
        if (listener != null) listener.onStatusChanged(fileName, status);
    }

    @Override public void setPath(String fileName, String path) {
        obtain(fileName).path = path;
    }

    @Override public void setFlag(String fileName, boolean flag) {
        obtain(fileName).cached = flag;
    }

    @Override public boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override public boolean isCached(String fileName) {
        return getItem(fileName).cached;
    }

    @Override public CacheItem.CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    @Override public String getPath(String fileName) {
        return getItem(fileName).path;
    }

    /**
     * The last path segment of the uri, with every character that is not safe in a file name
     * replaced by '_'.
     */
    @Override public String getFileName(String fileUri) {
        final String segment = Uri.parse(fileUri).getLastPathSegment();
        return segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
    }

    /**
     * A path in the cache directory that no file takes yet, named after the uri's hash and file
     * name, so that uris ending in the same file name get different files.
     */
    @Override public String getTempPath(String fileName) {
        final String name = Integer.toHexString(fileName.hashCode()) + "_" + getFileName(fileName);
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * Always gives a new map, never EMPTY, so that a listener can be attached to it.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.obtain(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
