/*
 * Runnable that, when run, removes dialog 3 from the activity and shows a toast with the
 * unable_to_get_track_info string; nothing happens until it is run.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
        final Audio284741 activity;

        TrackInfoErrorToast(final Audio284741 _activity) {
            activity = _activity;
        }

        @Override
		public final void run() {
            activity.removeDialog(3);
            Toast trackInfoErrorToast = Toast.makeText(activity,
                    R.string.unable_to_get_track_info, 1);
            trackInfoErrorToast.show();
        } // End run()
    } // TrackInfoErrorToast
