/*
 * Opens dialog 3 on an activity bound to a real AudioService while no track is pending. Once the
 * main looper has run, the dialog must be gone and the null-track error toast shown.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio284742's track info without a track; its jobs run in AudioScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284742Test {
    @Test
    public void theProgressDialogIsRemovedWhenNoTrackIsPending() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        Audio284742 activity = Robolectric.buildActivity(Audio284742.class).setup().get();

        // The progress dialog of a lookup that has already ended, as after a recreation.
        activity.showDialog(3);
        // Runs the work the dialog posted to the main looper, where the dialog is removed and the
        // toast shown.
        shadowOf(Looper.getMainLooper()).idle();
        // A null here means the activity no longer manages a dialog under id 3.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.error_null_track), ShadowToast.getTextOfLatestToast());
    }
}
