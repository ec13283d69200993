/*
 * Listener that fills the outer Audio284747's track-info fields from one AudioItem and its audio
 * info, then refreshes the views and shows the track-info panel and dialog 2 after removing dialog
 * 3.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284747$17 implements AudioInfoListener {

    final Audio284747 outer;
    final AudioItem item;

    Audio284747$17(Audio284747 arg0, AudioItem item) {
        super();
        outer = arg0;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        // With null audio info, artist, album and year become empty strings, so no value from an
        // earlier track is left showing.
        if (audioInfo != null) {
            outer.trackInfoArtist = audioInfo.artist;
            outer.trackInfoAlbum = audioInfo.album;
            outer.trackInfoYear = audioInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Views are refreshed after every field is set and before the panel and dialog appear.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showTrackInfoPanel();
        outer.showDialog(2);
    }
}
