/*
 * Handles the download result for one AudioItem: metadata on success goes with the item to
 * Audio284739.access$3100, and errors are kept in outer.lastBadHtml only for codes -3 and -1, with
 * other codes ignored.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284739$16 implements RemoteTrackInfoTask.DownloadListener {
	final Audio284739 outer;
	final AudioItem item;
	
	Audio284739$16(final Audio284739 outer,
		final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onSuccess(TrackMetadata metadata) {
		Audio284739.access$3100(outer, item, metadata);
	}

	@Override
	public final void onError(final String badDataOrURL,
		final int httpResponseCode) {
		switch (httpResponseCode) {
			case -3:
			case -1:
				// keep the bad data
				outer.lastBadHtml = badDataOrURL;
				break;
			default:
				break;
		}
	}
}
