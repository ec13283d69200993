/*
 * Receives the outcome of a track metadata download for one item: success hands outer, item and
 * metadata to Audio284737.access$3100, and failure stores the message in outer.trackInfoError only
 * for types -3 and -1.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284737$16 implements RemoteTrackInfoTask.DownloadListener {
    final Audio284737 outer;
	final AudioItem item;

    Audio284737$16(final Audio284737 outerArg,
		final AudioItem itemArg)
	{
		outer = outerArg;
		item = itemArg;
    }
    @Override
    public final void onLoaded(TrackMetadata paramAnonymousTrackMetadata)
    {
		Audio284737.access$3100(outer, item, paramAnonymousTrackMetadata);
    }
    @Override
    public final void onFailure(String msgStr, int errTypeInt)
    {
        // only these error types keep the message
        switch (errTypeInt)
        {
		case -3:
		case -1:
			outer.trackInfoError = msgStr;
			break;
	    default:
	    	break;
		}
    }
};
