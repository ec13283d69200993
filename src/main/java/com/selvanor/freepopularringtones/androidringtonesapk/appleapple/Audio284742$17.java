/*
 * Fills the activity's track-info fields when audio info arrives, then shows dialog 2 after
 * removing dialog 3. Title and description always come from the captured track. Artist, album and
 * year come from the AudioInfo, or become empty strings when it is null. The shoutcast field is
 * always cleared.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284742$17 implements AudioInfoListener {
	final Audio284742 activity;
	final AudioItem val$track;
	
    @Override
    public final void audioInfoReceived(AudioInfo audioInfo) {
        activity.removeDialog(3);
        Audio284742.access$5100(activity);
        activity.trackInfoTitle = val$track.title;
        // A null AudioInfo still opens the dialog, with the three details left empty instead of
        // stale values from an earlier track.
        if (audioInfo != null) {
            activity.trackInfoArtist = audioInfo.artist;
            activity.trackInfoAlbum = audioInfo.album;
            activity.trackInfoYear = audioInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$track.description;
        Audio284742.access$4900(activity);
        // The flag and every field are set before showDialog(2) runs.
        activity.showingTrackInfo = true;
        Audio284742.access$5300(activity);
        activity.showDialog(2);
        return;
    }

    Audio284742$17(Audio284742 audio2842, AudioItem item) {
        super();
        this.activity = audio2842;
        this.val$track = item;
        
    }
}
