package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar as the action bar, with Up
 * to the parent screen, and adds the Preferences item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate Up to its parent.
     */
    public static class ActivityHelper {

        /**
         * True when the first of the screen's parent class names is an activity of this app.
         *
         * @param style the navigation style; every screen asks for "material", Up in the toolbar
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return (parents != null) && (parents.length > 0)
                    && (new Intent().setClassName(activity, parents[0])
                            .resolveActivity(activity.getPackageManager()) != null);
        }
    }

    /** The string used for the heading of this activity for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The activity type for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the parent screens; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout, which holds the toolbar R.id.toolbar. */
    protected abstract void setContentView();

    /**
     * The colours of the toolbar, -1 for either when there is none (no image to take them from).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Adds the items every screen has to the menu the screen has filled: Preferences.
     *
     * @param showAsAction false from every screen, which keeps the item in the overflow
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        // The string id serves as the item id.
        MenuItem item = menu.add(Menu.NONE, R.string.options_menu_preferences, Menu.CATEGORY_SECONDARY,
                R.string.options_menu_preferences);
        item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.options_menu_preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }
}
