/*
 * Removes dialog 3 and shows a long toast when track info cannot be fetched; no track-info fields
 * are changed.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio284750 activity;
	
	TrackInfoFailureRunnable(Audio284750 activity) {
		super();
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
