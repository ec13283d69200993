/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284735$19 implements Runnable {
    final Audio284735 audio;

    Audio284735$19(Audio284735 audio284735) {
        this.audio = audio284735;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
