/*
 * Shows the same track-info dialog with no audio details. It clears artist, album, year and
 * shoutcast, keeps the track's title and description, sets showingTrackInfo and shows dialog 2.
 * Unlike Audio284742$17, it calls access$5300 before filling the fields.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284742$18 implements Runnable {
	final Audio284742 activity;
	final AudioItem val$track;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio284742.access$5100(activity);
        Audio284742.access$5300(activity);
        activity.trackInfoTitle = val$track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$track.description;
        Audio284742.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        return;
    }

    Audio284742$18(Audio284742 audio2842, AudioItem item) {
        super();
        this.activity = audio2842;
        this.val$track = item;        
    }
}
