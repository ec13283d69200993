/*
 * Drives each screen listed in screens() along real user paths under Robolectric. Setup gives
 * every asset track fake media info, binds the real AudioService, forces storage to mounted and
 * makes AsyncTasks run inline. It then opens the screen by clicking its row in Launcher and
 * replays the intent that click started. run() keeps the tests deterministic: it idles the main
 * looper and hands each queued start-service intent to AudioService or SetRingtoneService, so
 * every click or menu action is followed by run() before anything is asserted. The tests then read
 * views, menus, dialogs, toasts and RingtoneManager defaults.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, run through the screen as the launcher opens it, with the real
 * AudioService bound and the started services run. Each screen in screens() runs them all; a
 * screen's tracks are its arrays NAME_track_files/_titles/_descriptions.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * The runner calls this once, and each row becomes a full run of every test. The test name is
     * the class, via {0}, and the row's single element goes to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio284732.class},
                {Audio284733.class},
                {Audio284735.class},
                {Audio284739.class},
                {Audio284740.class},
                {Audio284741.class},
                {Audio284742.class},
                {Audio284744.class},
                {Audio284746.class},
                {Audio284747.class},
                {Audio284748.class},
                {Audio284749.class},
                {Audio284750.class},
        });
    }

    /**
     * The simple name of this class both finds the screen's position in Launcher.SCREENS and
     * prefixes the resource arrays that array() looks up.
     */
    private final Class<? extends AndromoActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private String[] titles;
    private String[] descriptions;
    /**
     * Setup creates this single instance and sends both the binding and every started AudioService
     * intent to it, so assertions on it see what the screen did.
     */
    private AudioService service;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    /**
     * Kept so a test can rebuild the screen exactly as the launcher first opened it.
     */
    private Intent opened;

    public AudioScreensTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void openFromTheLauncher() throws IOException {
        Resources res = app.getResources();
        // The files are read here only to register media info; the titles and descriptions are
        // kept for the assertions.
        String[] files = res.getStringArray(array("files"));
        titles = res.getStringArray(array("titles"));
        descriptions = res.getStringArray(array("descriptions"));

        // The host's part: MediaPlayer knows the asset tracks by their offset in the package, the
        // binding hands the screen the real service, the storage is mounted, tasks run at once.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key must use the same "asset@offset" form as the transform above. Otherwise the
        // shadow player has no info for the descriptor the screen opens.
        for (String file : files) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(file)) {
                // Each track lasts 60000 ms with no preparation delay, so stopResetsTheTime can
                // idle 2.5 s and still be mid-track.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        Intent bind = new Intent(app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        // Any bindService to this component returns the created service's binder, so the screen
        // talks to the same object the tests assert on rather than to a second instance.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tasks run synchronously on the calling thread, so work the screen hands to an AsyncTask
        // is finished before run() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The click position is the screen's index in Launcher.SCREENS, so this relies on the
        // launcher's list having the same order as that array.
        int position = Arrays.asList(Launcher.SCREENS).indexOf(screen.getSimpleName());
        launcher.getListView().performItemClick(null, position, position);
        opened = shadowOf(launcher).getNextStartedActivity();
        // Confirms the launcher routed to this screen before it is built from the same intent.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, opened).setup();
        activity = controller.get();
        // Flushes what creation and resume queued, including any service start. Tests such as
        // theTimeLabelBlinksOnlyWhilePaused expect playback to be running already at this point.
        run();
    }

    @After
    public void tearDown() {
        // Drops the static descriptor transform set in setup so it does not carry into later runs.
        DataSource.reset();
    }

    private int array(String kind) {
        // Example: for screen Audio284732 and kind "titles" this looks up
        // Audio284732_track_titles. When the array is absent getIdentifier gives 0, and
        // getStringArray then throws.
        return app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", app.getPackageName());
    }

    /** Runs what the main thread has queued and the services the screen started, until done. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Handling an intent can start more services or post more work, so the queue is polled
        // again after each one until it is empty. Intents for any other service are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Delivered straight to the shared instance rather than to a newly built service,
                // so playback state stays in the one object bound to the screen.
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // A fresh IntentService is built for each intent and handles it synchronously on
                // this thread.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        // getChildAt counts only attached rows from the first visible one, so the offset turns an
        // adapter position into a child index; a row that is not laid out gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu optionsMenu() {
        // Built fresh on every call, so the checked items reflect the current service modes after
        // onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void selectOption(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        run();
    }

    /** Long-presses the row and picks the item of the action group from its context menu. */
    private void selectTrackAction(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        // If several items share the group, the last one wins. If none does, picked stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
        }
        activity.onContextItemSelected(picked);
        run();
    }

    private String defaultSoundTitle(int type) {
        // A null URI means no default is set for that type, which the refused-permission test
        // expects.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) return null;
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // Reads only the TITLE column of the first row; an empty result gives null.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void listsItsTracks() {
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        // One adapter row per entry in the titles array, in the same order.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItAndOpeningTheScreenAgainKeepsItPlaying() {
        // Needs at least three tracks in the screen's arrays.
        row(2).performClick();
        run();
        assertEquals(titles[2], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertTrue(service.isPlaying());

        // Fully closes the first screen and builds a new one from the same intent. The service
        // outlives both, so the track and play state must survive.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(screen, opened).setup().get();
        run();
        assertEquals(titles[2], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theTimeLabelBlinksOnlyWhilePaused() {
        assertTrue(service.isPlaying());
        // While playing, two half-second steps leave the label visible. Once paused, it hides
        // after 500 ms and shows again after another 500 ms.
        idleFor(500);
        assertTrue(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        idleFor(500);
        assertTrue(!shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        idleFor(500);
        assertTrue(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() {
        assertEquals(titles[0], text(R.id.track_title));
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void stopResetsTheTime() {
        // After 2500 ms of play the label reads 0:02, because only whole seconds are shown.
        idleFor(2500);
        assertEquals("0:02", text(R.id.time_current));
        selectOption(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAndShuffleSwitchShowAToastAndAreKeptAfterRecreation() {
        // The first tap on the repeat indicator selects ONE_TRACK, and the options menu can then
        // jump straight to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getShuffleMode());
        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // recreate destroys and rebuilds the activity, and the fresh menu must still show the
        // modes that were set before.
        activity = controller.recreate().get();
        run();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        selectOption(R.id.shuffle_mode_off);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void setAsMakesTheTrackTheDefaultSoundOfItsType() {
        // Both permissions are granted, so no request interrupts the action.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 map in order to ringtone, notification and alarm. Group g acts on row g-1,
        // so each type gets a different track; for example, group 2 makes row 1 the notification
        // sound.
        for (int group = 1; group <= 3; group++) {
            selectTrackAction(group - 1, group);
            assertEquals(titles[group - 1], defaultSoundTitle(types[group - 1]));
        }
    }

    @Test
    public void aRefusedStoragePermissionLeavesTheRingtoneUnchanged() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Only storage is refused, so the outcome depends on that one permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectTrackAction(1, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result is fed back by hand as the user's answer to the screen's own request. A
        // denial must leave no default ringtone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        run();
        assertNull(defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTracksText() {
        // Group 4 is Share, used here on row 1.
        selectTrackAction(1, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescription() {
        // Group 6 is track info, and the dialog's content is found under R.id.scrollview.
        selectTrackAction(2, 6);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(titles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(descriptions[2], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void preferencesOpensThePreferencesScreen() {
        // The options item id used here is a string resource id.
        selectOption(R.string.options_menu_preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Home-as-up must be on for the home click below to mean Up.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, Launcher.class), up.getComponent());
        // CLEAR_TOP returns to the existing launcher rather than stacking a new one, and the
        // screen must also finish.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
