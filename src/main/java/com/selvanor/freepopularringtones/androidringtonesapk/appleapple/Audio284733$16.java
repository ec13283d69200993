/*
 * Listener tied to one Audio284733 and AudioItem that passes fetched track metadata back to the
 * activity along with that item, and records the error text for only two error codes.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284733$16
    implements MetadataFetchTask.DownloadListener
{

    Audio284733$16(Audio284733 audio_284733, AudioItem audioitem)
    {
        audio = audio_284733;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        Audio284733.access$3100(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 store the message in errorMessage; any other code returns without
        // changing state.
        switch (i)
        {
        default:
            return;

        case -1:
        case -3: 
            audio.errorMessage = s;
            return;
        }
    }

    final Audio284733 audio;
    final AudioItem item;
}
