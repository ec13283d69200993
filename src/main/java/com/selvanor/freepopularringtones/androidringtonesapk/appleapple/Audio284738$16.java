/*
 * Listener bound to one AudioItem that passes fetched metadata to Audio284738.applyMetadata and,
 * for error codes -1 and -3 only, stores the message in the owner's errorMessage; all other codes
 * are ignored.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284738$16 implements TrackMetadataFetcher.DownloadListener {
    final AudioItem item;
    final Audio284738 this$0;

    Audio284738$16(Audio284738 audio, AudioItem item1) {
        this$0 = audio;
        item = item1;
        
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        Audio284738.applyMetadata(this$0, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch(i) {
            case -3: 
            case -1: 
                this$0.errorMessage = s;                
                break;

            default:
                break;
        }
    }
}
