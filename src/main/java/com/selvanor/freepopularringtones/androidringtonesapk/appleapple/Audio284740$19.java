/*
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284740$19 implements Runnable {
    final Audio284740 owner;
    Audio284740$19(Audio284740 app) {
        owner = app;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration argument 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
