package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void picksAndStoresThePlayModeAndShowsItAsSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content).getView();
        assertEquals("Stream", summary(list));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().remove(PodcastPreferencesFragment.KEY_PLAY_MODE).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(preferences.getString(PodcastPreferencesFragment.KEY_PLAY_MODE, null));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STREAM", preferences.getString(PodcastPreferencesFragment.KEY_PLAY_MODE, null));
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));
        assertEquals("Stream", summary(list));
    }

    private static String summary(ListView list) {
        TextView summary = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        return String.valueOf(summary.getText());
    }
}
