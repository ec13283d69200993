/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, wires the play, pause,
 * previous, next, shuffle and repeat controls and a seek bar, and hands playback to AudioService
 * through a binding opened in onStart and closed in onStop. The playlist is either built straight
 * from resource arrays or, when Playlist.isExpandable says so, loaded and expanded by the
 * Audio284750_PlaylistManager service, whose results arrive as broadcasts and are then read from
 * that manager's static current playlist. Receivers registered in onStart copy the service's
 * state, position and now-playing text into the controls, and onStop unregisters each of them. A
 * per-track context menu opens a track-info dialog filled by background loaders, shares a track,
 * or sets it as ringtone, notification or alarm sound after the storage and system-settings
 * permission steps. Shuffle and repeat modes live in a named SharedPreferences file, so they
 * outlive any one playlist object.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport and indicator buttons and the adapter's
 * item-click and context-menu callbacks, so a row tap lands in onItemClick, a long press in
 * onCreateTrackMenu, and the chosen menu entry comes back through onContextItemSelected.
 */
public class Audio284750 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // Section: Application variables ("app globals")
    ///////////////////////////////////////////////////////////////////////////

    private static boolean defaultFlag = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();



    ///////////////////////////////////////////////////////////////////////////
    // Section: Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids passed to showDialog and removeDialog, on which onCreateDialog and onPrepareDialog
     * branch. The progress dialog (3) is shown first, its prepare step starts the metadata fetch,
     * and the loader's callback removes it and then shows the info dialog (2).
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Keys for stored state. PLAYLIST_MODE_KEY and REPEAT_MODE_KEY go into the named preferences
     * file read by loadShuffleMode and loadRepeatMode; the other three go into this activity's own
     * getPreferences file through savePlaylistState, and refreshList reads the list index back
     * from it.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, a running fetch and the title line survive recreation such as a rotation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * These keep the refresh spinner request and the expandable flag across recreation, because
     * the playlist manager's work may still be running when the activity comes back.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Codes 1 to 3 have three roles at once: storage-permission request codes, context-menu group
     * ids for the ringtone, notification and alarm entries, and values of pendingRingtoneType.
     * Code 50 tags the trip to the system write-settings screen and comes back in
     * onActivityResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Context-menu group ids; onCreateTrackMenu adds entries with them and onContextItemSelected
     * switches on the group id, with the track position carried as the item id.
     */
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int SHARE_TRACK_MENU_GROUP_ID = 4;
    /**
     * Ringtone kinds handed to SetRingtoneService and getRingtoneTypeName. They differ from the
     * request codes: startRingtoneSave maps request code 3 to type 4, while 1 and 2 map to
     * themselves.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    ///////////////////////////////////////////////////////////////////////////
    // Section: Member variables
    ///////////////////////////////////////////////////////////////////////////

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view can't be found, so
     * onSaveInstanceState can store it and AudioServiceReceiver can compare it with the no_track
     * text.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the binding started
     * in onStart completes, which is why every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection; while audioCacheService is null, the download and delete menu
     * actions fall back to sending intents to AudioCacheService instead of calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so its loop exits early; a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so no redraw follows.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position. It is null until the info dialog has been created at least once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; captured on save, reset to 0 for each newly
     * loaded track, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content of the info dialog. The loader callbacks set all of them before calling showDialog,
     * onPrepareDialog reads them, and they are saved so the dialog can be refilled after
     * recreation; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is up or about to be
     * prepared; the callbacks, the cancel path and onDestroy clear it, and a restored non-null
     * value makes onCreate load the playlist with max age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of a live stream whose remote content the loader reported as bad; isNewHtml then skips
     * the remote fetch for that uri and the dialog opens with empty stream data. Declared volatile
     * so a write from a loader callback is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves the playlist and whether onRestart refreshes it from the manager's
     * status.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state. Whichever of refreshList or onServiceConnected
     * first sees both a playlist and a bound service tries the autoplay and clears the flag, so
     * autoplay happens at most once per launch.
     */
    private boolean initialLaunch;
    private boolean configChanging;

    /**
     * The list widget and its linear layout manager, both set up in onCreate; savePlaylistState
     * reads the first fully visible row from layoutManager and refreshList scrolls it back.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, present only when the menu was built with needRefreshAction; while it
     * is null a spinner request is parked in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; both dismiss paths clear it, and
     * onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * The list shown and played. It may be swapped for the service's instance in
     * onServiceConnected or for the manager's in PlaylistManagerReceiver, so never keep an older
     * reference around.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;

    /**
     * Views looked up lazily. seekBar is fetched again by updateSeekBar on every call, and onStop
     * drops seekBar and trackTitleView so the next lookup hits the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * This stays -1 until onCreate resolves it through AppNameHelper.getAppNameResId.
     */
    int sourceId = -1;
    /**
     * A ringtone request parked across the permission dialogs and the settings screen; -1 in
     * either field means nothing is pending. pendingRingtoneType holds a request code from 1 to 3,
     * not a ringtone type.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the previous toast
     * rather than queuing another one.
     */
    private Toast toast = null;
    /**
     * Both are overwritten by applyToolbarTheme. unselectedTint colours the transport buttons and
     * the time and title texts; selectedTint colours shuffle and repeat in their off state, while
     * their on state uses unselectedTint.
     */
    private int unselectedTint = -536870913;
    private int selectedTint = -536870913;
    /**
     * serviceStarted turns true as soon as bindService is called and serviceBound only once
     * connected; onStop unbinds if either is set and clears both, so a bind still in progress is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu;
     * with one set to false its entry is neither offered nor acted on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareAction = true;
    /**
     * Visibility phase of the paused-time blink; flipped on each tick of blinkTask.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; loader callbacks use it to
     * remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;



    ///////////////////////////////////////////////////////////////////////////
    // Section: Activity lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the buttons and the list are wired before saved state is read, and
        // the playlist is built last because refreshList needs recyclerView and layoutManager. The
        // service is not bound until onStart, so audioService is null throughout and any
        // first-launch autoplay waits for onServiceConnected.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio284750_activity_title);

        boolean needRestoreDialog = false;

        // Inflate the music controls included in the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking one from the stub; onToolbarSwatchReady later looks the container up
        // by R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout; every one present reports to onClick, which
        // dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list is required: unlike the buttons, recyclerView is used without a null check.
        // setHasFixedSize tells RecyclerView that content changes don't resize the widget itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppNameHelper.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote. A non-null gettingTrackInfo means a fetch was
        // running, which both marks the dialog for restoring and lowers the playlist max age
        // further down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfo != null) {
                needRestoreDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Only a launch without saved state may autoplay track 0.
        initialLaunch = (savedInstanceState == null);

        // When the manager is idle this activity decides how to get the playlist; when it is
        // already loading or expanding, the result arrives later through PlaylistManagerReceiver,
        // so only the flags are set and, during an expansion, the spinner is requested.
        if (!Audio284750_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio284750_track_types, R.array.Audio284750_track_files);
            if (playlistExpandable) {
                // Expandable playlists are loaded by the playlist manager
                needRefreshAction = true;
                // The max age sent to the manager is 0 while a track-info dialog is to be restored
                // and one day (86,400,000 ms) otherwise.
                startPlaylistLoad(showingTrackInfo || needRestoreDialog ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Otherwise build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id as the builder in expandPlaylist, so both paths describe the same
                // playlist.
                builder.id = "Audio284750/playlist_770095_504518_284750";
                builder = builder.fromResources(this,
                        R.array.Audio284750_track_files,
                        R.array.Audio284750_track_titles,
                        R.array.Audio284750_track_descriptions,
                        R.array.Audio284750_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from preferences so a rebuilt playlist keeps the user's last shuffle
                // and repeat choice.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                // Attaches the adapter and restores the scroll row; its autoplay step is skipped
                // here because audioService is still null.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these flags; after recreation the restored values
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio284750_track_types, R.array.Audio284750_track_files);
            }
            if (Audio284750_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys pressed on this screen then adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the tints come from the toolbar theme attribute;
        // onToolbarSwatchReady calls it again with a real colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        // The binding and the three receivers are set up here and torn down in onStop, so they
        // exist only while the activity is visible.
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        // The guard prevents a second bind while one is pending. The START action and player type
        // 0 travel in the bind intent, and BIND_AUTO_CREATE creates the service if it isn't
        // running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so each visible period holds exactly one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
            filter1.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
            filter1.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
            filter1.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter1);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filterSetRingtone = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
            filterSetRingtone.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
            filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filterSetRingtone);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filterPlaylistManager = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistManager.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistManager.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistManager.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistManager.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.ERROR");
            filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filterPlaylistManager);
            }
        }

        // On the first start audioService is still null, so this disables the bar;
        // onServiceConnected calls updateSeekBar again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch gave none, and the control strip keeps its colour;
        // the text colour always goes to applyToolbarTheme, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog view rather than from trackInfoScrollY,
        // which still holds the value from the last load.
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch runs, so a restored null means there is no progress dialog to
        // bring back.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onPause() {
        // Saves the list scroll row, the playback state and the current index each time the
        // activity leaves the foreground.
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state an expandable playlist is refreshed from the manager's
        // status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio284750_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read from canWriteSettings instead of resultCode. Granted, the parked
        // request continues to the storage-permission step in startRingtoneSave; refused, the
        // pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    startRingtoneSave(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code tells which kind was asked for and pendingTrackIndex which track.
        // Example: code 2 with grantResults[0] granted calls setRingtoneForTrack(index, 2). Empty
        // results, as for an interrupted request, or a denial do nothing; the pending pair is
        // cleared in every case.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStop() {
        // Undoes onStart. An expandable playlist is handed to the manager for saving unless it is
        // already saving or expanding; then any running cache check is cancelled, the service
        // unbound and the receivers unregistered.
        super.onStop();

        if (playlistExpandable && !Audio284750_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these views makes the next updateSeekBar look the bar up again and, since
        // trackTitleView is null, also rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a metadata fetch still running, whose callback would otherwise post dialog
        // changes to this finished activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, after onCreateDialog the first time, so the info dialog is
        // refilled from the fields on each show and the progress dialog starts a fresh fetch on
        // each show.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) { // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream statistics and description all follow one rule:
                // heading, divider and text are shown only for a non-empty string and set to GONE
                // otherwise, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after the new text is laid out;
                        // before layout the ScrollView has no content height and scrollTo would be
                        // clamped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) { // "Getting track info" progress dialog
            // The fetch starts here. The item is copied to a final local so the callbacks still
            // have it after the field is cleared by a cancel or a finished load.
            final AudioItem currentGettingTrackInfo = gettingTrackInfo;
            if (currentGettingTrackInfo != null) {
                if (currentGettingTrackInfo.type.isLiveStream()) {
                    // A stream whose uri was last reported bad skips the remote request and opens
                    // the dialog at once with empty metadata; otherwise RemoteTrackInfoTask
                    // fetches it, and onBadContent records the uri so the next request skips it.
                    if (isNewHtml(currentGettingTrackInfo.uri)) {
                        gettingTrackInfo = currentGettingTrackInfo;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata result) {
                                showTrackInfo(currentGettingTrackInfo, result);
                            }

                            @Override
                            public void onBadContent(String uri) {
                                lastBadHtml = currentGettingTrackInfo.uri;
                                showTrackInfo(currentGettingTrackInfo, TrackMetadata.empty());
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(currentGettingTrackInfo.uri);
                    } else {
                        showTrackInfo(currentGettingTrackInfo, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = currentGettingTrackInfo;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album,
                                final String artist, final String year) {
                            // Called by the loader; the fetch state is cleared at once and the
                            // dialog swap is posted to the main-thread handler.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        // The title falls back to the playlist title when metadata
                                        // has none. A missing tag (or an unreadable file) gives an
                                        // empty album, artist or year.
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        } else {
                                            trackInfoTitle = currentGettingTrackInfo.title;
                                        }
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentGettingTrackInfo.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the AssetManager with the playlist folder
                    // prefixed when set: folder sounds and uri bell.mp3 open sounds/bell.mp3.
                    // Other tracks go to LocalTrackInfoTask by their uri.
                    if (currentGettingTrackInfo.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        AssetFileDescriptor afd = null;
                        try {
                            String filename = currentGettingTrackInfo.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                filename = assetPath + "/" + filename;
                            }
                            afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(currentGettingTrackInfo.uri);
                    }
                }
            } else {
                // With no item to fetch the progress dialog is removed; the removal is posted so
                // it runs after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog. The info dialog's view is kept in trackInfoView
        // for onPrepareDialog, and both its button and cancel paths clear showingTrackInfo so a
        // later save doesn't report it as open.
        Dialog dialog;
        if (id == TRACK_INFO_DIALOG_ID) { // Track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) { // "Getting track info" progress dialog
            // Indeterminate, since the loaders report no progress. When a loader is running,
            // cancelling stops it, drops the fetch and removes the dialog so the next show builds
            // it anew.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when allowed; the refresh item is kept only
        // when needRefreshAction is true, and a spinner requested before the menu existed is
        // started now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored modes each time the menu opens, so it
        // reflects preferences rather than the playlist object. Any shuffle mode other than
        // SEQUENTIAL checks the on entry; an unknown repeat mode checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModes = shuffleItem.getSubMenu();
            if (shuffleModes != null) {
                MenuItem modeItem = null;
                Playlist.PlaylistMode mode = loadShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    modeItem = shuffleModes.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleModes.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModes = repeatItem.getSubMenu();
            if (repeatModes != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        modeItem = repeatModes.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = repeatModes.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = repeatModes.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Playback commands go to the service as intents carrying its own action strings
            // through startService, not as direct calls.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Builds the share text from the best source available: the service's now-playing text
            // plus the current item's web uri when prepared, else the playlist's current item,
            // else the app name. Example: now-playing Bell with a web uri gives the listening_to
            // text for Bell, a space, then the uri.
            case R.id.share: {
                    String info = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as if it were a title.
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            info = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem mediaItem = audioService.getCurrentItem();
                        if (mediaItem != null && mediaItem.hasWebUri()) {
                            if (info.length() > 0) {
                                info += " ";
                            }
                            info += mediaItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        info = buildTrackDescription(playlist.getCurrentItem());
                    }

                    if (info.length() == 0) {
                        info = getString(R.string.listening_to,
                                AppNameHelper.getAppName(this, sourceId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            // Saves the scroll row, then asks the manager to rebuild the playlist; the spinner
            // starts inside expandPlaylist and stops when PLAYLIST_EXPANDED or an expansion error
            // arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Repeat entries are handled only when a playlist exists; without one the selection
            // goes on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio284750_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id picks the action; see
        // onCreateTrackMenu. -1 means no track.
        int trackPosition = item.getItemId();
        boolean result = true;

        // Group ids 1 to 3 double as storage request codes. If system settings can already be
        // written the save moves on to the storage-permission step; otherwise the user is first
        // sent to the system settings screen, and onActivityResult picks the request up again.
        if (trackPosition != -1) {
            switch (item.getGroupId()) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST_CODE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            startRingtoneSave(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST_CODE, trackPosition);
                        } else {
                            startSettingsPermissionRequest(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST_CODE, trackPosition);
                        }
                    }
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            startRingtoneSave(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE, trackPosition);
                        } else {
                            startSettingsPermissionRequest(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE, trackPosition);
                        }
                    }
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST_CODE:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            startRingtoneSave(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST_CODE, trackPosition);
                        } else {
                            startSettingsPermissionRequest(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST_CODE, trackPosition);
                        }
                    }
                    break;
                // Shares the chosen track's description; a missing item or playlist shows an error
                // toast and no share sheet.
                case SHARE_TRACK_MENU_GROUP_ID:
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem mediaItem = playlist.getItem(trackPosition);
                            if (mediaItem != null) {
                                String trackDescription = buildTrackDescription(mediaItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                                AppNameHelper.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only parks the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case TRACK_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(trackPosition);
                        if (mediaItem != null) {
                            mediaItem.type.isLiveStream();
                            gettingTrackInfo = mediaItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Queues a download of the track's cached copy with autoplay on, for cacheable
                // non-stream items only: directly through the bound cache service, or by a
                // DOWNLOAD intent to AudioCacheService when it isn't bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackPosition);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the branch above but with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackPosition);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(trackPosition);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Resets the track's stored progress to 0. If it is the current track of the
                // playlist the service holds, the player also seeks to 0; any change redraws the
                // rows.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        boolean curItem = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            curItem = playlist.isCurrentIndex(trackPosition);
                        }
                        if (curItem) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or by a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackPosition);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both branches start the chosen track, just like a row tap.
                case 14:
                    playTrackAt(trackPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(trackPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when this track is the current one of the playlist the service
                // holds; other tracks are left as they are.
                case 16:
                    Playlist currentPlaylist = null;
                    if (audioService != null && playlist != null) {
                        currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            boolean currentItem = false;
                            currentItem = playlist.isCurrentIndex(trackPosition);
                            if (currentItem) {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Like the pause branch, but sends the stop action.
                case 17:
                    currentPlaylist = null;
                    if (audioService != null && playlist != null) {
                        currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            boolean currentItem = false;
                            currentItem = playlist.isCurrentIndex(trackPosition);
                            if (currentItem) {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Play gives the service this playlist and starts its current index, or index 0 when there
        // is no playlist.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to it;
                // otherwise only the list selection moves and the rows are redrawn, without
                // starting playback.
                boolean playerPlaying = isCurrentPlaylistActive();
                if (playerPlaying) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                boolean playerPlaying = isCurrentPlaylistActive();
                if (playerPlaying) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each step showing its own toast.
                Playlist.PlaylistMode mode = loadShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Entries carry the row position as item id and the action as group id. Invalid positions
        // get no menu; the ringtone entry appears only on a device with a phone radio, and without
        // an item the header uses the generic title and the info entry is left out.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(SHARE_TRACK_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }



    ///////////////////////////////////////////////////////////////////////////
    // Section: Player Status / Services Receiver
    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Copies the service's broadcasts into the controls, but only while the service holds this
         * playlist; broadcasts while it plays another playlist leave this screen untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playerPlaying = isCurrentPlaylistActive();

            if (playerPlaying) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name, or valueOf throws. Each state
                    // sets the buttons, bar, time text and blink, and afterwards the rows are
                    // redrawn so their icons follow.
                    AudioService.PlaybackState playerStatus = AudioService.PlaybackState.valueOf(state);
                    switch (playerStatus) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop drops seekBar, so a stop broadcast after a restart looks it
                            // up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title on stop unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra uses the same units as the bar's max, which
                        // updateSeekBar sets from getDuration.
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A real text that arrives while the service
                    // is stopped blanks the title instead, unless the title already shows
                    // no_track; for example title Bell, service stopped, text Bell gives an empty
                    // title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) {
                    // An error broadcast shows its message in the title line; a null message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }   // End of class AudioServiceReceiver definition



    ///////////////////////////////////////////////////////////////////////////
    // Section: Ringtone Save / Broadcast Receiver
    ///////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action);
            }
        }
    }   // End of class SetRingtoneReceiver definition



    ///////////////////////////////////////////////////////////////////////////
    // Section: Cache Service / Broadcast Receiver
    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }   // End of class AudioCacheServiceReceiver definition



    ///////////////////////////////////////////////////////////////////////////
    // Section: Playlist / Manager Broadcast Receiver
    ///////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results; a loaded or expanded playlist is read from
            // Audio284750_PlaylistManager.getCurrentPlaylist, not from the intent.
            String action = intent.getAction();

            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service counts as following this
                // screen if it has no playlist or holds the old one.
                boolean currentPlaylistIsActive = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                Playlist servicePlaylist = Audio284750_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    // The stored modes replace whatever modes the loaded playlist carried; then
                    // the service, list, icons and saved copy are brought in line with it.
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    if (currentPlaylistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // A paused session of this list restarts the blinking time display.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again by expansion.
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like a load minus the save, seek-bar and blink steps, since expandPlaylist
                // already asks the manager to save after expanding; the spinner stops even when no
                // playlist came back.
                boolean currentPlaylistIsActive = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                Playlist servicePlaylist = Audio284750_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (currentPlaylistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING stops the
                // spinner.
                String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }   // End of PlaylistManagerReceiver definition



    ///////////////////////////////////////////////////////////////////////////
    // Section: Audio service, broadcast receiver, and handler
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance. If the service has no
            // playlist or an empty one it takes this one; if it already holds this same playlist,
            // the screen adopts the service's instance so the list shows its current index and
            // state, and the adapter is pointed at it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A session left paused starts the blinking time display.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // This handles the fresh-start autoplay once if refreshList hasn't already done
                // so, following the same rules: a paused session of this list is left alone.
                if (initialLaunch) {
                    boolean currentPlaylistIsActive = playlist.isSamePlaylist(oldPlaylist);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylistIsActive)) {
                        playTrackAt(0);
                    }
                    initialLaunch = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio284750_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the current-time text between VISIBLE and INVISIBLE; it runs while paused,
     * and every path that stops it sets the text VISIBLE again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Copies the player position into the bar and time text, then schedules itself 1000 ms later
     * only while playing, so the loop ends by itself when playback stops. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };



    ///////////////////////////////////////////////////////////////////////////
    // Section: Private methods
    ///////////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // Before the options menu exists the request is parked in startProgressWhenReady, and
        // onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also drops a parked request, so a menu built later shows no spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * type is a request code from 1 to 3. Without storage permission it asks for it, after a
     * rationale dialog when shouldShowRequestPermissionRationale wants one, with type as request
     * code; the answer continues in onRequestPermissionsResult. With the permission it maps the
     * code to a ringtone type (1 to 1, 2 to 2, 3 to 4), saves at once and clears the pending pair.
     */
    private void startRingtoneSave(int type, int pos) {
        pendingRingtoneType = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio284750.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dlg) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            switch (type) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST_CODE:
                    setRingtoneForTrack(pos, RINGTONE_TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE:
                    setRingtoneForTrack(pos, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST_CODE:
                    setRingtoneForTrack(pos, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the request and offers the system write-settings page for this package; the return
     * lands in onActivityResult with code 50. A negative answer or a cancel clears the pending
     * pair.
     */
    private void startSettingsPermissionRequest(int type, int pos) {
        pendingRingtoneType = type;
        pendingTrackIndex = pos;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
                            startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Checks in order: external storage in the mounted state, a playlist, a valid item, not a live
     * stream, and for the ringtone kind a phone radio. Each failure shows its own toast; success
     * hands item, folder and type to SetRingtoneService.
     */
    private void setRingtoneForTrack(int position, int type) {
        AudioItem mediaItem = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                mediaItem = null;
                if (playlist.isValidIndex(position)) {
                    mediaItem =
                        playlist.getItem(position);
                }
                if (mediaItem != null) {
                    if (mediaItem.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony
                                && type == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", mediaItem);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .a(listener)
            .b(listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets both tints and applies them. A textColor of -1 takes the foreground colour of the
     * toolbar theme; selectedTint is then derived from the theme as an inactive variant. If the
     * theme attribute resolves to 0 the previous tints stay. Shuffle and repeat start with
     * selectedTint until their update methods run.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor != -1) {
            unselectedTint = textColor;
        } else {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                unselectedTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
            }
        }

        selectedTint = unselectedTint;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            selectedTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarThemeResId), unselectedTint);
        }

        ImageView playIconView = (ImageView) findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(unselectedTint);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(unselectedTint);
        }

        ImageView prevIconView = (ImageView) findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIconView = (ImageView) findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(unselectedTint);
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog swap. A null result or the
     * TrackMetadata.empty() instance (compared by reference) gives just the track title; otherwise
     * the title adds two line breaks and the stream title, and the statistics block lists status,
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year stay empty
     * for streams.
     */
    private void showTrackInfo(final AudioItem gettingTrackInfo, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackMetadata.getTitle().length() > 0) {
                            trackInfoTitle = gettingTrackInfo.title + newLine + newLine +
                                trackMetadata.getTitle();
                        } else {
                            trackInfoTitle = gettingTrackInfo.title;
                        }
                        // Any non-zero online value counts as online.
                        String isOnline = trackMetadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = isOnline + newLine +
                            getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                                trackMetadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = gettingTrackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = gettingTrackInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(gettingTrackInfo.uri);
                }
            });
        }
    }

    /**
     * A null uri never counts as new, so it skips the remote fetch; any other uri does unless it
     * equals lastBadHtml. With lastBadHtml null every non-null uri is new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the selection first, then reads the item through the adapter, so the position must be
     * valid for it. Without an item or a service only the selection changes. The play intent
     * carries the index; if not bound yet, the same intent binds so onServiceConnected refreshes
     * the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem mediaItem = null;
        if (adapter != null) {
            mediaItem = adapter.getItem(position);
        }

        if (mediaItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateSeekBar to rewrite the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Refreshes bar, times and buttons from the service. The bar is enabled only when the service
     * holds this playlist, and before the player is prepared it stays at 0; once prepared its max
     * is the duration, and positions of -1 show 0:00.
     */
    private void updateSeekBar() {
        // Handle the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                boolean prepared = audioService.isPrepared();
                if (prepared) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progress loop; progressUpdater keeps rescheduling itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser keeps programmatic setProgress calls from being sent back as
                        // seeks; when the service plays another playlist, only the time text
                        // follows the drag.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Lazy lookup; a layout without the view simply drops the text, as do the two setters below.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the text is saved even when the title
        // view can't be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built without fromResources as the manager's current one and sends the
     * manager the resource array ids, asking it to expand and then save to the json file. The
     * result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio284750_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio284750/playlist_770095_504518_284750";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio284750_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio284750_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio284750_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio284750_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio284750_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284750_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Builds title (album, artist, year) with only the present parts, comma-separated, then a web
     * uri, all inside the listening_to text. Example: title Bell, album A, year 1999 gives Bell
     * (A, 1999). Without a title it uses the uri, or an empty string, and adds nothing else.
     */
    private String buildTrackDescription(AudioItem item) {
        String info = "";

        if (item != null) {
            info = item.title;
            if (info == null || info.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    info = item.uri;
                } else {
                    info = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String composer = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;

                if (hasAlbum || hasArtist || hasComposer) {
                    info += " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasComposer) {
                            info += ", " + composer;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasComposer) {
                            info += ", " + composer;
                        }
                    } else if (hasComposer) {
                        info += composer;
                    }
                    info += ")";
                }
                if (item.hasWebUri()) {
                    if (info.length() > 0) info += " ";
                    info += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only when playing and the service
        // holds this playlist.
        boolean isPlayerPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable with unselectedTint; SEQUENTIAL and any other value reset
     * the shuffle drawable with selectedTint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's; the service's one is reshuffled only
     * when its order differs from this one, so a shared instance isn't shuffled twice. The mode is
     * stored with commit, which writes synchronously, before the optional toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // Update shuffle state
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !oldPlaylist.hasSameOrder(playlist)) {
                    oldPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and
     * differ by tint, unselectedTint for on and selectedTint for off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and this playlist, then the icon, then preferences, so
     * loadRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored value wins over the playlist's own mode; onCreate, the manager receiver, the menu
     * and the shuffle button all read the mode through here.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            // The default is SEQUENTIAL when nothing is stored. A stored string that isn't a
            // PlaylistMode name makes valueOf throw.
            String playlistModeName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(playlistModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadShuffleMode with OFF as the default; a stored string that isn't a
     * RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (RecyclerView.NO_POSITION, as
     * with an empty list), plus the playlist's playback state and current index, in this
     * activity's own preferences; refreshList scrolls back to that row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, and on a first launch with a bound service plays track 0 when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = null;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio284750);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (initialLaunch && playlist != null && audioService != null) {
                boolean currentPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylistIsActive)) {
                    playTrackAt(0);
                }
                initialLaunch = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object that isn't the same playlist, it keeps it and
        // nothing is handed over. Otherwise the playing track is located in the new list: the old
        // current index if it still points at the playing item, else by item, else by uri.
        // Example: old index 3 now holds another item and the playing one sits at 5 in the new
        // list, so 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // prepare is called right before equals; keep the two calls together.
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                                audioService.getCurrentItem())) {
                        oldIndex = -1;
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            oldIndex = newPlaylist.indexOf(playingItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show it right away.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; then the new list is handed over as
            // it is.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The playlist is published as the manager's current one before the SAVE intent is sent; the
     * PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.action.SAVE",
                null, this, Audio284750_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284750_playlist.json");
        Audio284750_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved json file, passing the max age; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.action.LOAD",
                null, this, Audio284750_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284750_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private boolean isCurrentPlaylistActive() {
        // False when the service or the playlist is absent; otherwise isSamePlaylist decides. Most
        // control updates and the service receiver depend on this.
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(oldPlaylist);
        }
        return result;
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is assumed to have a phone; PHONE_TYPE_NONE means
        // it has none.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Accepts ringtone types 1, 2 and 4 only; anything else, such as request code 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }



    ///////////////////////////////////////////////////////////////////////////
    // Section: Cache check task definition
    ///////////////////////////////////////////////////////////////////////////

    final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
        /**
         * Reconciles each track's cache entry with files and player state in the background and
         * returns whether anything changed, so onPostExecute redraws the rows only then. It reads
         * everything through activity, which must be set before execute; onStop cancels it.
         */
        Audio284750 activity;

        @Override
        protected Object doInBackground(Object... arg0) {
            boolean result = false;

            boolean autoDeleteCache = false;
            boolean autoDownload = false;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    autoDeleteCache = CacheSettings.isCleanupEnabled();
                    autoDownload = CacheSettings.isAutoDownloadEnabled();

                    if (activity.audioService != null) {
                        boolean currentPlaylistActive =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem playingItem = null;
                        if (currentPlaylistActive) {
                            playingItem = activity.audioService.getCurrentItem();
                        } else {
                            // With another playlist playing, an empty item makes isSameAs match no
                            // row.
                            playingItem = AudioItem.empty();
                        }
                        int count = activity.playlist.size();
                        // The loop checks isCancelled on each step, so a cancel from onStop ends
                        // it early.
                        for (int index = 0; index < count && !isCancelled(); ++index) {
                            AudioItem mediaItem = activity.playlist.getItem(index);
                            if (mediaItem != null) {
                                String filename = mediaItem.uri;
                                boolean playing = mediaItem.isSameAs(playingItem);
                                if (activity.audioCacheService.contains(filename)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                    if (cacheItem.cached) {
                                        boolean cacheAvailable = false;
                                        if (autoDeleteCache) {
                                            if (filename != null && filename.length() > 0 &&
                                                    activity.audioCacheService != null) {
                                                if (new File(activity.audioCacheService.getPath(filename)).exists()) {
                                                    cacheAvailable = true;
                                                }
                                            }
                                        }
                                        if (!cacheAvailable) {
                                            activity.audioCacheService.setFlag(filename, false);
                                            result = true;
                                        }
                                    }
                                    CacheItem.CacheState status = cacheItem.state;
                                    // Queued entries start a download when auto-download is on,
                                    // for cacheable non-stream items; an entry marked playing or
                                    // streaming that isn't the track the service plays is set to
                                    // STOPPED.
                                    if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                        if (mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(mediaItem.uri, false, false);
                                        }
                                    } else if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        if (!currentPlaylistActive || !playing) {
                                            activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // The playing row takes its state from the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; any other player
                                // state leaves the row as it is.
                                if (currentPlaylistActive && playing) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                            result = true;
                                        } else {
                                            activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                            result = true;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.PAUSED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound player only the cached flags are checked.
                        int count = activity.playlist.size();
                        for (int index = 0; index < count && !isCancelled(); ++index) {
                            AudioItem mediaItem = activity.playlist.getItem(index);
                            if (mediaItem != null) {
                                String filename = mediaItem.uri;
                                if (activity.audioCacheService.contains(filename)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                    if (cacheItem.cached) {
                                        boolean cacheAvailable = false;
                                        if (autoDeleteCache) {
                                            if (filename != null && filename.length() > 0 &&
                                                    activity.audioCacheService != null) {
                                                if (new File(activity.audioCacheService.getPath(filename)).exists()) {
                                                    cacheAvailable = true;
                                                }
                                            }
                                        }
                                        if (!cacheAvailable) {
                                            activity.audioCacheService.setFlag(filename, false);
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // Only a change reported by a task that wasn't cancelled redraws the rows.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }   // End of CacheCheckTask inner class definition
}
