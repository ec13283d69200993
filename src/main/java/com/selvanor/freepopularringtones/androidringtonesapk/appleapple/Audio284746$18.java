/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * every other track-info field blank.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284746$18 implements Runnable {
    
    Audio284746$18(Audio284746 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoDialogFields();
        // Here the refresh timer is reset before the fields are set, whereas Audio284746$17 resets
        // it after layout adjustment.
        activity.resetRefreshTimer();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.adjustTrackInfoLayout();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    final Audio284746 activity;
    final AudioItem item;

}
