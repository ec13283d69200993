/*
 * Fills the activity's track fields from an AudioInfo result for one item, then sets infoLoaded
 * and shows dialog 2 after removing dialog 3. Title and duration always come from the item, never
 * from the AudioInfo.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284733$17
    implements AudioInfoListener
{

    Audio284733$17(Audio284733 audio_284733, AudioItem audioitem)
    {
        audio = audio_284733;
        item = audioitem;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioinfo)
    {
        audio.removeDialog(3);
        Audio284733.access$5100(audio);
        audio.trackTitle = item.title;
        // A null result still completes the flow: artist, album and genre become empty strings
        // rather than keeping earlier values.
        if (audioinfo != null)
        {
            audio.artist = audioinfo.artist;
            audio.album = audioinfo.album;
            audio.genre = audioinfo.genre;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.year = "";
        audio.duration = item.duration;
        Audio284733.access$4900(audio);
        audio.infoLoaded = true;
        Audio284733.access$5300(audio);
        audio.showDialog(2);
    }

    final Audio284733 audio;
    final AudioItem item;
}
