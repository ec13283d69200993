/*
 * Fills the activity's track-info fields for one item when audio info arrives, then removes dialog
 * 3 and shows dialog 2 with those fields.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284746$17 implements AudioInfoListener {
    
    Audio284746$17(Audio284746 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoDialogFields();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so only the
        // item's title and description appear.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No source for this field is used here, so it is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.adjustTrackInfoLayout();
        activity.showingTrackInfo = true;
        activity.resetRefreshTimer();
        activity.showDialog(2);
    }
    
    final Audio284746 activity;
    final AudioItem item;

}
