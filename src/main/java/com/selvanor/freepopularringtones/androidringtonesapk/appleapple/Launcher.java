/*
 * Shows the audio screens' titles as a list and starts the screen of the tapped row. The row
 * position indexes both TITLES and SCREENS, and the class to open is found by name at run time.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the audio screens by title and opens the one picked. It is the parent
 * that R.array.activity_000_classes names for every audio screen.
 */
public class Launcher extends ListActivity {
    /**
     * Parallel to TITLES: row i opens entry i, so both arrays need the same length and order.
     */
    static final String[] SCREENS = {"Audio284732", "Audio284733", "Audio284735", "Audio284739",
            "Audio284740", "Audio284741", "Audio284742", "Audio284744", "Audio284746", "Audio284747",
            "Audio284748", "Audio284749", "Audio284750"};
    private static final int[] TITLES = {R.string.Audio284732_activity_title,
            R.string.Audio284733_activity_title, R.string.Audio284735_activity_title,
            R.string.Audio284739_activity_title, R.string.Audio284740_activity_title,
            R.string.Audio284741_activity_title, R.string.Audio284742_activity_title,
            R.string.Audio284744_activity_title, R.string.Audio284746_activity_title,
            R.string.Audio284747_activity_title, R.string.Audio284748_activity_title,
            R.string.Audio284749_activity_title, R.string.Audio284750_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class name is the app's package name plus the entry, so the first row opens
        // Audio284732; a name with no activity makes startActivity throw.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
