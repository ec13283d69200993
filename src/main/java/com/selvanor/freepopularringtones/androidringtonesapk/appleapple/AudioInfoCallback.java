/*
 * Fills the activity's track-info fields once audio info arrives, then swaps dialog 3 and the
 * progress indicator for dialog 2. Title and description come from the item, and artist, album and
 * year from the info, or are blank when the info is null.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class AudioInfoCallback implements AudioInfoListener {
	final Audio284750 activity;
	final AudioItem item;
	
	AudioInfoCallback(
				Audio284750 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onInfoLoaded(final AudioInfo info) {
		activity.removeDialog(3);
		Audio284750.dismissProgress(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whether or not info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio284750.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio284750.stopRefreshAnimation(activity);
		activity.showDialog(2);
	}
}
