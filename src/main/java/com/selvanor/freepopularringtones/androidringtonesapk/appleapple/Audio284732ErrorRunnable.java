/*
 * Dismisses dialog 3 on the Audio284732 screen and shows a long toast saying the track info could
 * not be fetched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284732ErrorRunnable implements Runnable {
  final Audio284732 audio;

  Audio284732ErrorRunnable(Audio284732 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
