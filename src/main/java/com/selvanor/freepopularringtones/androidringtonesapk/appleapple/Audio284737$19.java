/*
 * Removes the progress dialog and shows a long toast saying the track info could not be loaded.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.widget.Toast;

final class Audio284737$19 implements Runnable {
	final Audio284737 outer;
	
	Audio284737$19(final Audio284737 outerArg)	{
		outer = outerArg;
    }
    @Override
    public final void run()
    {
        // progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
