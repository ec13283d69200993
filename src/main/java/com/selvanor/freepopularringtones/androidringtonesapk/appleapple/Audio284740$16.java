/*
 * Download listener bound to one Audio284740 owner and one AudioItem: loaded metadata goes with
 * the item to the owner through access$3100, and errors with code -1 or -3 store their message in
 * owner.lastErrorHtml.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284740$16 implements MetadataDownloader.DownloadListener {
    final Audio284740 owner;
    final AudioItem     item;
    Audio284740$16(Audio284740 app, AudioItem newItem) {
        owner = app;
        item     = newItem;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio284740.access$3100(owner, item, metadata);
    }

    @Override
    public final void onError(String errorMsg, int code) {
        // Any other error code is ignored.
        switch (code) {
            case -1:
            case -3: {
                owner.lastErrorHtml = errorMsg;
                break;
            }    
        }
    }
}
