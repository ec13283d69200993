/*
 * Checks that the app runs with AndromoApplication as its application. It also checks that
 * Launcher, opened from the package's launch intent, lists 13 screen titles and starts the screen
 * picked by position.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void applicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertNotNull(AndromoApplication.getAppContext());
    }

    @Test
    public void listsTheScreensByTitleAndStartsThePickedOne() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(pkg);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, launch).setup().get();
        ListView list = launcher.getListView();
        // The 13 rows match the parameter list in AudioScreensTest, and the row at position 5
        // shows Audio284741's title.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio284741_activity_title), list.getAdapter().getItem(5));

        // The click at position 5 must start the class named by the package plus that screen's
        // simple name.
        list.performItemClick(null, 5, 5);
        assertEquals(pkg + ".Audio284741",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
