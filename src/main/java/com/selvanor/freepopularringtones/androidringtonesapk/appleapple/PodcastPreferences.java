/*
 * Hosts the podcast settings screen. onCreate inflates the layout, places a
 * PodcastPreferencesFragment in its content container and installs the toolbar as an action bar
 * showing an up arrow and a title. getPlayMode reads the chosen PlayerType from the default shared
 * preferences, under the key of the fragment's play-mode list.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Preferences editor for podcast settings.
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Obtains the preferences value, giving STREAM as the default.
     *
     * @param context The context to use.
     * @return The preference value.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            String preferenceName = preferences.getString(PodcastPreferencesFragment.KEY_PLAY_MODE,
                    PlayerType.STREAM.name());
            // An absent key gives STREAM, but a stored string that names no PlayerType constant
            // makes valueOf throw IllegalArgumentException.
            playMode = PlayerType.valueOf(preferenceName);
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The action bar setup below runs only if the layout has a toolbar or the theme supplies a
        // bar; otherwise ab is null and the setup is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.b();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen; super still runs and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdLoader is notified on every stop of this screen, after the superclass has stopped.
        AdLoader.onActivityStop(this);
    }
}
