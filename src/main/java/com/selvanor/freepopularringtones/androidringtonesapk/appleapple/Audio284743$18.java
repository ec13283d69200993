/*
 * Shows track info for one item without fetched data: only the title and description come from the
 * item, and artist, album, year and shoutcast are set to empty strings before dialog 2 is shown in
 * place of dialog 3.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284743$18 implements Runnable {
    final Audio284743 activity;
    final AudioItem item;
    
    Audio284743$18(Audio284743 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio284743.resetTrackInfoState(this.activity);
        // The dialog is prepared before the fields are set; updateTrackInfoText then fills in the
        // text from them.
        Audio284743.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = this.activity.trackInfoAlbum = this.activity.trackInfoYear = this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio284743.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
