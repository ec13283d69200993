/*
 * Callback for one item's remote track-info download; a successful load passes the metadata to the
 * activity's setTrackInfo, tied to the item captured at construction.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284746$16 implements RemoteTrackInfoTask.DownloadListener {
    
    Audio284746$16(Audio284746 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        activity.setTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is dropped without
        // effect.
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadHtml = errorMessage;
            break;
        default:
            break;
        }
    }
    
    final Audio284746 activity;
    final AudioItem item;

}
