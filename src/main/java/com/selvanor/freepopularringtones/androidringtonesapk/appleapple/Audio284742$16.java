/*
 * Handles the metadata download for one track on behalf of the activity. On success it passes the
 * activity, the track and the metadata to Audio284742.access$3100. On failure it only records the
 * URL, for response codes -1 and -3.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284742$16 implements MetadataDownloader.DownloadListener {
	final Audio284742 activity;
	final AudioItem val$track;

	// Download request has completed successfully.
	@Override
	public final void downloadCompleted(TrackMetadata metadata) {
		Audio284742.access$3100(activity, val$track, metadata);
	}

	// Download request has failed.
	@Override
	public final void downloadFailed(String url, int responseCode) {
		// Any other response code is ignored; each matching failure overwrites lastBadHtml.
		switch (responseCode) {
		case -1:
		case -3:
			activity.lastBadHtml = url;
			break;
		}
	}

	Audio284742$16(Audio284742 audio2842, AudioItem item) {
		super();
		this.activity = audio2842;
		this.val$track = item;
		
	}
	
}
