/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string, leaving every
 * track-info field untouched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284742$19 implements Runnable {
	final Audio284742 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration argument 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        return;
    }

    Audio284742$19(Audio284742 audio2842) {
        super();
        this.activity = audio2842;
    }
}
