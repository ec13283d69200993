/*
 * Fallback that fills the track fields from the item alone, leaving artist, album, genre and year
 * empty, then sets infoLoaded and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284733$18
    implements Runnable
{

    Audio284733$18(Audio284733 audio_284733, AudioItem audioitem)
    {
        audio = audio_284733;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio284733.access$5100(audio);
        // Here access$5300 runs before the fields are set, whereas the AudioInfo callback calls it
        // after infoLoaded is set.
        Audio284733.access$5300(audio);
        audio.trackTitle = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.year = "";
        audio.duration = item.duration;
        Audio284733.access$4900(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }

    final Audio284733 audio;
    final AudioItem item;
}
