/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the outer
 * activity.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284739$19 implements Runnable {
	final Audio284739 outer;
	
	Audio284739$19(final Audio284739 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).
			show();
	}
}
