/*
 * Shows track info from the item alone: title and description are copied, and artist, album, year
 * and shoutcast are blanked. It then removes dialog 3, stops the progress and refresh indicators,
 * and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio284750 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio284750 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio284750.dismissProgress(activity);
		Audio284750.stopRefreshAnimation(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio284750.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
