/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info message as a toast,
 * where the duration argument 1 is Toast.LENGTH_LONG.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284744$19 implements Runnable {
  final com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity;
  
  Audio284744$19(com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
