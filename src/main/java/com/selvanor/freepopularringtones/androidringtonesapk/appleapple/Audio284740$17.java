/*
 * Receives audio info for one item, removes dialog 3, fills the owner's track info fields and then
 * shows dialog 2. Title and description always come from the item, while artist, album and year
 * come from audioInfo.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284740$17 implements AudioInfoListener {
    final Audio284740 owner;
    final AudioItem     item;
    Audio284740$17(Audio284740 app, AudioItem newItem) {
        owner = app;
        item     = newItem;
    }
    
    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        owner.removeDialog(3);
        Audio284740.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null audioInfo still opens the dialog, with artist, album and year set to empty
        // strings; the shoutcast field is cleared in both cases.
        if (audioInfo != null) {
            owner.trackInfoArtist = audioInfo.artist;
            owner.trackInfoAlbum = audioInfo.album;
            owner.trackInfoYear = audioInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio284740.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio284740.access$5300(owner);
        owner.showDialog(2);
    }
}
