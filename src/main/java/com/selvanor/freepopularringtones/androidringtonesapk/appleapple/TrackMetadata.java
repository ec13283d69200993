package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * One snapshot of a live stream's status page: status (not 0 when online), listener counts,
 * bitrate and the title now playing. empty() is the one "no data" value; callers compare with it
 * by identity.
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String title;

    TrackMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String title) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title now playing; never null, empty when the page names none.
     */
    public String getTitle() {
        return title;
    }
}
