/*
 * Fills in the track-info fields for one item using only its title and description. It removes
 * dialog 3, sets artist, album, year and Shoutcast to empty strings, sets showingTrackInfo and
 * then shows dialog 2. Unlike the AudioInfo listener, it calls access$5300 before any field is
 * set.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284735$18 implements Runnable {
    final Audio284735 audio;
    final AudioItem item;

    Audio284735$18(Audio284735 audio284735, AudioItem audioItem) {
        this.audio = audio284735;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio284735.access$5100(this.audio);
        Audio284735.access$5300(this.audio);
        Audio284735 audio284735 = this.audio;
        audio284735.trackInfoTitle = this.item.title;
        audio284735 = this.audio;
        audio284735.trackInfoArtist = "";
        audio284735 = this.audio;
        audio284735.trackInfoAlbum = "";
        audio284735 = this.audio;
        audio284735.trackInfoYear = "";
        audio284735 = this.audio;
        audio284735.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio284735.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
