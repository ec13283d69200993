/*
 * Closes dialog 3 and shows a toast reporting that track info could not be fetched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284733$19
    implements Runnable
{

    Audio284733$19(Audio284733 audio_284733)
    {
        audio = audio_284733;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio284733 audio;
}
