/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284749$19 implements Runnable {
	
	final Audio284749 audio;
	
	Audio284749$19(Audio284749 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
