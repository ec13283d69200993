/*
 * Runnable that fills the owner's track fields when no audio info is available: only the item's
 * title and artist are set, every info field is blank, then the owner is marked ready and dialog 2
 * is shown.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284738$18 implements Runnable {

    final AudioItem item;
    final Audio284738 this$0;

    Audio284738$18(Audio284738 audio, AudioItem item1) {
        super();
        this$0 = audio;
        item = item1;
        
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio284738.clearTrackInfo(this$0);
        // Unlike the audio-info callback, the player is reset before the fields are refilled.
        Audio284738.resetPlayer(this$0);
        this$0.itemTitle = item.title;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoDescription = "";
        this$0.itemArtist = item.artist;
        Audio284738.refreshTrackFields(this$0);
        this$0.ready = true;
        this$0.showDialog(2);
    }
}
