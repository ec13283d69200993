/*
 * Runnable that removes dialog 3 and shows a long toast, built from a string resource, saying the
 * track info could not be fetched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284746$19 implements Runnable {
    
    Audio284746$19(Audio284746 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(
                activity, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
    
    final Audio284746 activity;

}
