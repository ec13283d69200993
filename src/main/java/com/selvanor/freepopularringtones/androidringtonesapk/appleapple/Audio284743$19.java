/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, in place of the
 * track info dialog.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284743$19 implements Runnable {
    final Audio284743 activity;
    
    Audio284743$19(Audio284743 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
