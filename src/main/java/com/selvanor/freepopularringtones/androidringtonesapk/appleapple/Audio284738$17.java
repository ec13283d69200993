/*
 * Callback run when audio info for an item arrives: it removes dialog 3, clears the owner's track
 * info, refills it from the item and the info, refreshes the fields, marks the owner ready, resets
 * the player and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284738$17 implements AudioInfoListener {
    final AudioItem item;
    final Audio284738 this$0;

    Audio284738$17(Audio284738 audio, AudioItem item1) {
        this$0 = audio;
        item = item1;
        
    }

    @Override
    public final void onAudioInfoLoaded(AudioInfo audioinfo) {
        this$0.removeDialog(3);
        Audio284738.clearTrackInfo(this$0);
        this$0.itemTitle = item.title;
        if(audioinfo != null) {
            this$0.infoTitle = audioinfo.title;
            this$0.infoArtist = audioinfo.artist;
            this$0.infoAlbum = audioinfo.album;
        } else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoDescription = "";
        this$0.itemArtist = item.artist;
        Audio284738.refreshTrackFields(this$0);
        this$0.ready = true;
        Audio284738.resetPlayer(this$0);
        this$0.showDialog(2);
    }
}
