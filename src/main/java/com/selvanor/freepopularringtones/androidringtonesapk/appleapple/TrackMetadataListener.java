/*
 * Passes downloaded metadata for the item to Audio284750.showTrackInfo. On failure nothing is
 * shown to the user, and the only effect is that lastBadHtml may be updated.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class TrackMetadataListener implements TrackMetadataDownloader.DownloadListener {
	final Audio284750 activity;
	final AudioItem item;
	
	TrackMetadataListener(Audio284750 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(TrackMetadata new_metadata) {
		Audio284750.showTrackInfo(activity, item, new_metadata);
	}

	@Override
	public final void onFailure(String html, int error) {
		// Only these error codes keep the received HTML.
		switch (error) {
			case -3:
			case -1:
				// Overwrites any HTML kept from an earlier failure.
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
