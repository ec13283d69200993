/*
 * Fills the track-info fields of Audio284735 when audio info arrives for one item, removing dialog
 * 3 first and showing dialog 2 last. The title and description always come from the item. Artist,
 * album and year come from the AudioInfo, or are set to empty strings when it is null, so no
 * values from an earlier track remain. The Shoutcast field is always cleared.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284735$17 implements AudioInfoListener {
    final Audio284735 audio;
    final AudioItem item;

    Audio284735$17(Audio284735 audio284735, AudioItem audioItem) {
        this.audio = audio284735;
        this.item = audioItem;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        this.audio.removeDialog(3);
        Audio284735.access$5100(this.audio);
        Audio284735 audio284735 = this.audio;
        audio284735.trackInfoTitle = this.item.title;
        if (audioInfo != null) {
            audio284735 = this.audio;
            audio284735.trackInfoArtist = audioInfo.artist;
            audio284735 = this.audio;
            audio284735.trackInfoAlbum = audioInfo.album;
            audio284735 = this.audio;
            audio284735.trackInfoYear = audioInfo.year;
        } else {
            audio284735 = this.audio;
            this.audio.trackInfoArtist = "";
            audio284735.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio284735.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio284735.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
