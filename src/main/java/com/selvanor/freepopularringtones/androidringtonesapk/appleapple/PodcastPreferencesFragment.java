/*
 * Shows the podcast preference screen from R.xml.podcast_preferences and keeps the summary of each
 * list preference equal to its selected entry. a() inflates the XML, installs the screen on the
 * preference manager and then caches the play-mode ListPreference. While resumed, the fragment
 * listens for shared preference changes and refreshes the summary of whichever ListPreference
 * changed; onPause removes the listener again.
 */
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
        // Inflation needs the preference manager that super.onCreate creates, so a call made
        // earlier fails at once.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.preferenceManager.inflateFromResource(styledContext,
                R.xml.podcast_preferences, getPreferenceScreen());
        boolean result = false;
        // Only a different screen replaces the current one, and the old screen goes through
        // onDetached() before it is dropped.
        if (preferenceScreen != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = preferenceScreen;
            result = true;
        }

        // havePrefs is set only when a new, non-null screen was actually installed.
        if (result && preferenceScreen != null) {
            havePrefs = true;
            // Message 1 is queued only when initDone is set and none is already waiting.
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        // The cast requires the XML to declare a ListPreference with key DEFAULT_PLAY_MODE, and
        // onResume relies on this field being set.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference(KEY_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed on each resume, because changes made while paused reach no
        // listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A key with no preference on this screen gives null, which fails the instanceof check,
        // and preferences that are not lists keep their summary unchanged.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }


}
