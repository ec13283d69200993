/*
 * Runnable that closes dialog 3 and reports that track info could not be fetched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284738$19 implements Runnable {

    final Audio284738 this$0;

    Audio284738$19(Audio284738 audio) {
        super();
        this$0 = audio;
        
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
