package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preferences editor for podcast settings.
 * Shows the current selection as the summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String KEY_PLAY_MODE = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;


    @Override
    public final void a() {
        // Needs the manager that super.onCreate sets up. Called earlier, it throws.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a_4.a(d_3, R.xml.podcast_preferences, b());
        android.support.v7.preference.d preferenceManager = this.a_4;
        boolean result = false;
        // Only a different screen replaces the current one, and the old screen goes through l()
        // before it is dropped.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        }

        if (result && preferenceScreen != null) {
            b = true;
            // Message 1 is queued only when c_3 is set and none is already waiting.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast requires the KEY_PLAY_MODE entry to be a ListPreference. onResume uses this
        // field without a null check.
        playModePreference = (ListPreference) b().b(KEY_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = android.support.v7.preference.d.a(this.getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed on every resume, since changes are heard only between onResume
        // and onPause.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = android.support.v7.preference.d.a(this.getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            // Only list preferences get their summary updated, taken from f().
            preference.a(((ListPreference) preference).f());
        }
    }


}
