/*
 * Callback for one item's audio info: it removes dialog 3, resets the track info state, fills the
 * title and description from the item and artist, album and year from the info, clears the
 * shoutcast field, then updates the text, marks the info as showing and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284743$17 implements AudioInfoListener {
    final Audio284743 activity;
    final AudioItem item;
    
    Audio284743$17(Audio284743 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onAudioInfo(AudioInfo info) {
        this.activity.removeDialog(3);
        Audio284743.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            // A null info gives empty strings for all three fields instead of leaving them unset.
            this.activity.trackInfoArtist = this.activity.trackInfoAlbum = this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio284743.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        // Here the dialog is prepared after the fields and text are set, the reverse of the order
        // in Audio284743$18.
        Audio284743.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
