/*
 * Drives a playlist screen for audio tracks. It builds or fetches the track list, shows it in a
 * RecyclerView, and relays play, pause, seek, shuffle and repeat commands to a bound AudioService.
 * It also lets a track be set as a ringtone, notification or alarm sound, or shared. The playlist
 * comes either straight from resource arrays or, when expandable, through
 * Audio284742_PlaylistManager, whose broadcasts replace the playlist field and push it into the
 * service. onStart binds the player service and registers three receivers, and onStop undoes both,
 * so live service updates reach the screen only between those calls. Track info is fetched
 * asynchronously behind progress dialog 3 and shown in dialog 2, whose text fields survive
 * recreation through the saved instance state.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio284742 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Starts at -1, meaning not yet resolved. onCreate fills it from
     * AppNameHelper.getAppNameResId, and both share paths pass it to AppNameHelper.getAppName for
     * the fallback text when no track text can be built.
     */
    int themeIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate
     * so the title survives rotation. Stop handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) whose permission is being requested, or -1
     * when nothing is pending. It is also used as the request code for requestPermissions, so it
     * must match the cases in onRequestPermissionsResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index the pending request will act on, or -1. Every refusal, cancel and completion
     * clears it together with pendingPermissionRequest, so the two are always set or reset as a
     * pair.
     */
    private int pendingPermissionArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in playerConnection when the binding connects and set back to null in onDestroy. It
     * can therefore be null at any time, and every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The cache menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Playlist shown in the list. It is replaced by the service's own instance when both describe
     * the same playlist, and by whatever the playlist manager delivers after a load or expansion.
     * Indices into it double as adapter positions and menu item ids.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private Audio284742.CacheSyncTask cacheSyncTask;
    /**
     * Created on first use and then reused by showToast, so quick successive mode changes replace
     * the shown message instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start as the same translucent white and are recomputed by applyThemeColors once
     * the toolbar theme or swatch is known. Mode indicators use the active tint when their mode is
     * on and the inactive tint otherwise.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called but the connection may not have arrived yet. It keeps
     * onStart from binding twice and tells onStop that an unbind is owed even before the
     * connection exists.
     */
    private boolean serviceStartRequested = false;
    /**
     * True when the playlist must come from the playlist manager instead of resource arrays. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
     * and it is kept across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * These switches gate the context menu entries and the share action. All of them start true,
     * and nothing in this class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * True only when the screen is created without saved state. Whichever of refreshPlaylistView
     * and onServiceConnected first finds both a playlist and a bound service may start track 0,
     * and then clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Toggled on each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Reference to the refresh menu item, kept only when the refresh action is offered. It stays
     * null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Loader callbacks post dialog swaps and toasts through it, so they run after the current
     * dialog callback has returned.
     */
    private final Handler handler = new Handler();  // runs on UI thread
    /**
     * Captured in onCreate from the default display. It stays -1 when no display is available.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * True while the track info dialog is showing. Its button and cancel listeners clear it, and a
     * restored true value forces a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is non-null while progress dialog 3 is pending and is
     * saved as "GettingTrackInfo" so a fetch can resume after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running loader, if any. Cancelling progress dialog 3 and onDestroy both cancel it and
     * drop the reference.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Vertical scroll offset of the track info description. It is saved only while the dialog
     * shows and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the track info dialog. fillTrackInfo fills them and onSaveInstanceState
     * stores them, so onPrepareDialog can rebuild the dialog after recreation without another
     * fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata fetch failed without a message. isNewBadHtml
     * compares against it so that stream is not fetched again. It is written from loader callbacks
     * and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private CacheSession pendingDialog;
    /**
     * When the player binding connects, this reconciles the screen's playlist with the service's,
     * refreshes progress and mode indicators, and may start the first track on a fresh start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder wrapping a reference to the service;
            // any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshing at once lets the seek bar and times reflect a track that was already
            // playing when the screen reopened.
            updatePlaybackProgress();
            // A paused service is shown by blinking the current time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases are handled. If the service already holds a non-empty playlist
            // describing the same list, the screen adopts that instance, so both share index and
            // order. If the service has no tracks, the screen's playlist is handed over. A
            // different non-empty service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting resumePosition and turning auto start off accompany every
                        // playlist hand-over to the service in this class.
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }

                // This runs only on a fresh start. If the service is stopped, or is paused on a
                // different playlist, track 0 starts. A paused copy of the same playlist stays
                // paused. The flag is cleared afterwards so it acts once.
                if (pendingPlaylistRefresh) {
                    boolean isPlaylistEquivalent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistEquivalent)) {
                        playTrackAt(0); // play the first track
                    }
                    pendingPlaylistRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service binding connects, it records the service and asks it to load this
     * screen's cache file, "Audio284742_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio284742_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialog = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible. stopBlinking stops the
     * timer and forces the view visible, so a stop never leaves the time hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * It reschedules itself every 1000 ms only while the service reports playing, so the chain
     * ends on its own after pause or stop without being removed explicitly.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop clears seekBar, which also breaks the rescheduling chain when the screen
            // stops.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    // An unknown position (-1) is handed to the seek bar unchanged, while the text
                    // falls back to 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Order matters here. The controls and list are set up first, then dialog and menu state is
     * restored, then the playlist source is chosen. Choosing the source last lets the restored
     * flags, such as the track-info state, influence the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio284742_activity_title);

        // The control bar comes from a stub. NO_ID lets the inflated view keep whatever id its
        // layout gives it, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // A layout may lack any of these buttons, so listeners are attached only to views that
        // exist. playButton and pauseButton are cached for updatePlayPauseButtons.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create and configure layout manager for the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance because content does not change in size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so a value set earlier in the lifetime is kept.
        if (themeIndex == -1) {
            themeIndex = AppNameHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, "LastBad7Html"
        // included. Missing string keys come back null and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was open. Either case forces
            // the file load below to use max age 0.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The first track is auto-selected only on a first creation, never after rotation.
        pendingPlaylistRefresh = (savedInstanceState == null);
        // A busy playlist manager will broadcast the playlist. Expandability is computed only on a
        // fresh start; a recreated screen keeps the restored value. The refresh action is offered
        // only for expandable playlists.
        if (Audio284742_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist on its way from the manager
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio284742_track_types,
                        R.array.Audio284742_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // The spinner is requested only for an expansion, not a plain load. Because the menu
            // does not exist yet, showRefreshProgress just sets startProgressWhenReady for
            // onCreateOptionsMenu to apply.
            if (Audio284742_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Need to load playlist from file or assets
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio284742_track_types,
                    R.array.Audio284742_track_files);
            // Expandable playlists are loaded from the saved JSON file by the manager, with a
            // maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day). The age drops to 0 when
            // track info is being shown or restored.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Load from file (and refresh, if required):
                long maxAgeMillis = 86400000; // 24 hours in milliseconds
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Load from assets
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the file, title,
                // description and type resource arrays. They take the saved shuffle and repeat
                // modes and this class name as owner, and the id must match the one used in
                // expandPlaylist.
                builder.id = "Audio284742/playlist_770095_504518_284742";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio284742_track_files, R.array.Audio284742_track_titles,
                        R.array.Audio284742_track_descriptions, R.array.Audio284742_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // The service is usually not bound yet at this point, so the first-track logic in
                // refreshPlaylistView waits until onServiceConnected repeats it.
                refreshPlaylistView();
            }
        }

        // Set Audio stream type so that volume buttons don't cause Ring stream volume to change
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout. A null layout is passed on as is.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colour from the toolbar theme until a
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds "listening to" text from the title, followed by the non-empty artist, album and year
     * in parentheses joined by commas, then a space and the uri when it is a web uri. For example,
     * title "Rain", artist "Kai" and album "Blue" give "Rain (Kai, Blue)". An item with no title
     * uses its uri alone, and a null item gives an empty string inside the listening_to text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackTitle = audioItem.title;
                // The parenthesis is added only when at least one of artist, album or year is
                // present. The nested branches make sure commas appear only between parts that are
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.hasWebUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackTitle = audioItem.uri;
            }
        }

        // The result is always wrapped in the listening_to resource, even when trackTitle is
        // empty.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * The type is the menu group 1–3. It doubles as the permission request code, so
     * onRequestPermissionsResult can map it back to ringtone kinds 1, 2 and 4. When permission is
     * already granted, the action runs at once and the pending fields are cleared.
     */
    private void requestWriteStorageThenSet(int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionArg = index;
        // Without permission, the rationale dialog is shown first when the system says one is due;
        // otherwise the request goes straight out.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // Only the positive button requests the permission, using the
                                // stored type as the code. Any other button or a cancel drops the
                                // pending request, so a later grant could not act on stale values.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio284742.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // Callback arrives in onRequestPermissionsResult().
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Menu type 3 maps to ringtone type 4, matching the codes getSetTypeName accepts.
                case 1:
                    startSetRingtoneService(index, 1);
                    break;
                case 2:
                    startSetRingtoneService(index, 2);
                    break;
                case 3:
                    startSetRingtoneService(index, 4);
                    break;
                default:
                    // Do nothing
                    break;
            }
            // Cleared at once because no asynchronous callback will follow on this path.
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis.
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, the latter by starting
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.LOAD",
                null, this, Audio284742_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284742_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    // Fills the track info fields from the item and the stream metadata, if any
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        // The metadata is compared with != against TrackMetadata.empty(), so only null or that
        // exact instance takes the plain branch. When the stream reports a title, it is appended
        // below the item title after a blank line.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (trackMetadata.getTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + trackMetadata.getTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // online 0 shows as offline; any other value shows as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackMetadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackMetadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackMetadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackMetadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared on this path, so onPrepareDialog hides those
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Both paths take the description from the item itself, never from stream metadata.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Loader callbacks call this. It clears the task and item at once, then, on the handler,
     * replaces progress dialog 3 with info dialog 2, filling the fields and resetting the scroll
     * to the top.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 makes onCreateDialog build a fresh
                    // one next time.
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active. Any other mode reloads the
     * shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist, then to the service's, updates the icon, stores
     * PLAYLIST_MODE, and shows the message only if it is non-empty. Menu callers pass null, so
     * they stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String showMessage) {
        // Update playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // If the service playlist's order already matches the freshly shuffled screen
                // playlist, it is not shuffled again, which keeps the two in step. With no screen
                // playlist it is shuffled on its own.
                boolean playlistDifferent = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (playlistDifferent) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The mode is stored by enum name, which getShuffleMode parses back with valueOf. commit
        // writes synchronously, so the next read sees it.
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS uses the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, not by editing its playlist as shuffle
     * does. The screen's playlist and the stored REPEAT_MODE follow, and the toast appears only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Shows a message dialog with the given click and cancel listeners. Callers use the cancel
     * listener to drop the pending permission request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(clickListener).b(clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean servicePlaying) {
        // Pause is shown only when the service is playing this screen's playlist. A service
        // playing another playlist leaves the play button visible here.
        boolean activePlaylist = (servicePlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached copy of the given track exists on storage
    private boolean isCachedFileAvailable(String uri) {
        // False when the cache service is unbound or the uri is null or empty. Otherwise it checks
        // whether the file exists at the path the cache service derives from the uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. The result decides whether a live
     * stream's metadata is fetched again.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when write-settings access is missing. It explains why, then opens the system screen
     * for this package with request code 50, and onActivityResult continues the same pending
     * request.
     */
    private void requestWriteSettingsThenSet(int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
                                // 50 is the code onActivityResult checks to resume the pending
                                // ringtone request.
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different playlist object, the service is touched only
                // if that playlist describes the same list as newPlaylist; otherwise this returns
                // with the service unchanged.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is kept if it points at the item the service is playing.
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by uri. For example, if index 4 holds a different item and the
                    // uri is not found, the result is -1 and no index is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the new playlist reflect whether playback is
                // running.
                newPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service has no playlist yet, in which case it simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused by every call.
            if (toast == null) {
                toast = Toast.makeText(Audio284742.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the player control colors.
     *
     * @param newColor - Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int newColor) {
        // With -1, the active colour becomes the foreground for the toolbar theme's colour, and
        // the previous value is kept when the theme attribute resolves to 0. Because -1 is also
        // the int for opaque white, passing white is treated as a request for the theme colour.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            activeColor = newColor;
        }

        // The inactive tint defaults to the active one and is derived from the theme colour only
        // when the theme attribute exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive tint; updateModeIndicators retints whichever mode is
        // on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order, each toasting its reason on failure: storage is mounted, a playlist
     * exists, the index is valid, the item is not a live stream, and a ringtone (type 1) needs a
     * phone radio. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == 1) {
                    // The ringtone type is refused on devices without telephony; notification and
                    // alarm sounds are still allowed.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index, then does more only if the adapter has an item there and the service
     * reference exists. In that case it hands the playlist over and sends PLAY with the index.
     * Adapter positions and playlist indices must agree for this to pick the right track.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoStart(false);

                // Send PLAY command
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index travels in the intent, so the service plays the chosen position
                // in the playlist it was just handed.
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached view makes the next updatePlaybackProgress fetch the title
                // from the service's now playing text.
                trackTitleView = null;

                // After a disconnect the reference can remain while the binding is gone; rebinding
                // lets onServiceConnected refresh the screen.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackProgress();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event", since "Audio" lower-cased is "audio".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name of a given type of ringtone.
     *
     * @param ringtoneType Ringtone type: 1 (ringtone), 2 (notification sound) or 4 (alarm sound).
     * @return Ringtone type name.
     */
    private String getSetTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other code throws, so menu type 3 must be mapped to 4 before calling.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void setTrackTitle(String trackTitle) {
        // Recorded even when the view is missing, so the saved state still carries the text.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Seeds the manager with a playlist carrying only this screen's id, modes and owner class. It
     * then sends EXPAND with the four resource array ids and the file name, asks for a save
     * afterwards, and shows the spinner. The PLAYLIST_EXPANDED broadcast, or an ERROR broadcast
     * with status ERROR_EXPANDING, hides the spinner again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio284742_PlaylistManager.class);
        // The id must match the one used when building from resources, so playlists from either
        // path count as the same.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio284742/playlist_770095_504518_284742";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio284742_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio284742_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio284742_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio284742_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio284742_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284742_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and
     * afterwards only swaps its playlist. The scroll position is restored from the "listIndex"
     * value that saveListPosition writes.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio284742));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to previously selected position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // This mirrors the check in onServiceConnected. Whichever of the playlist and the
            // service arrives second triggers it: track 0 starts if the service is stopped, or
            // paused on another playlist.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isPlaylistEquivalent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Select the first item, if requested
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isPlaylistEquivalent) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Returns the stored REPEAT_MODE, with OFF when nothing is stored. The stored text must be a
     * RepeatMode name, as setRepeatMode writes it, or valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences repeatModePrefs =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);

        if (repeatModePrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(repeatModePrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The saved PLAYLIST_MODE preference decides, defaulting to SEQUENTIAL when nothing is stored.
     * The stored text must be a PlaylistMode constant name, as setShuffleMode writes it; valueOf
     * throws for anything else.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences shuffleModePrefs =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);

        if (shuffleModePrefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffleModePrefs.getString(
                    "PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the current position of the list of tracks.
     */
    private void saveListPosition() {
        // Does nothing without a layout manager. The values go to the activity's own preferences,
        // not the shared file that holds the modes.
        if (layoutManager != null) {
            // Identify the current position of the list, using first completely
            // visible position (if possible); 0 is used if there's no complete position
            int position;
            // The first fully visible row is used. NO_POSITION, for example in an empty list or
            // one with no fully visible row, falls back to 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the current position of the list so it can be restored later
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // With a playlist, the playback state name and current index are stored as
                        // well, under playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Many UI updates depend on this, so playback of another screen's playlist does not drive this
     * screen's seek bar, title or buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Stops the blinking of the current time and leaves it visible
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the
        // ringtone entry and blocks setting a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Expanding the refresh action view shows the spinner. Without the item, the request
            // waits in startProgressWhenReady.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, so a later onCreateOptionsMenu will not show the spinner
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar because onStop drops the cached one.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlaybackProgress() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist; otherwise it
            // stays disabled and the listener is not installed.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before preparation the duration is unknown, so only the progress is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was dropped, for example by
                    // playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // This schedules a first tick of progressUpdater, which then keeps itself
                    // going while playing.
                    if (audioService.isPlaying()) {
                        // Audio is playing: update progress every 1000 ms
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call. A user drag seeks the service
                // only for this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // User clicked on seek bar
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are updated only on the enabled path; when disabled they keep their
                // previous state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.SAVE",
                null, this, Audio284742_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284742_playlist.json");
        Audio284742_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Starts the blinking of the current time
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id the track index; onContextItemSelected reads
     * both back. For an invalid index nothing is added, not even a header.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; otherwise a generic header
                // stands in.
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets the string used for the heading of this activity for analytics.
     *
     * @return string used for heading
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio284742_activity_title);
        return title;
    }

    /**
     * Gets the string used for the type of this activity for analytics.
     *
     * @return string used for type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the array of parent class names as specified in string-array resource id
     * R.array.activity_000_classes.
     *
     * @return String[] Names of all parent classes named in R.array.activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access now exists and a
        // request is pending, the storage step runs next; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Callback to request pending permission:
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestWriteStorageThenSet(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play always hands the whole playlist over and sends PLAY with the current
                    // index, or 0 without a playlist. Unlike playTrackAt, it leaves auto start
                    // untouched.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        // Send PLAY command
                        Intent intent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE",
                                0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop send their intents regardless of which playlist the service is
                // playing.
                case R.id.pause:
                    if (audioService != null) {
                        // Send PAUSE command
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Send STOP command
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is not playing this screen's playlist, previous and next
                    // only move the local selection and redraw the highlight, without starting
                    // playback.
                    if (isPlayingCurrentPlaylist()) {
                        // Send PREVIOUS command
                        Intent intent =
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Move to previous track
                        playlist.previous();
                        // Show highlighted item indicating selected track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        // Send NEXT command
                        Intent intent =
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Move to next track
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Show highlighted item indicating selected track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles by the stored mode rather than the playlist's, so it works before
                    // any playlist exists.
                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles the stored mode OFF → ONE_TRACK → ALL_TRACKS → OFF. For
                    // example, a tap on ONE_TRACK switches to ALL_TRACKS and toasts
                    // repeating_all_songs.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Called when a context menu option for the specified menu item has been
     * selected.
     *
     * @param item The context menu item that was selected.
     * @return Return true to consume it here or false to continue.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The item id carries the track index set in onCreateTrackMenu. Ids of -1, and unknown
        // groups, go to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1–3 set a ringtone kind. Write-settings access is obtained first when it
                // is missing, then storage permission; both steps share the pending fields.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestWriteStorageThenSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestWriteStorageThenSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestWriteStorageThenSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                // Shares the chosen track's text. If the text comes out empty, the app name is
                // used instead.
                case 4: {
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String sharingText = buildNowPlayingText(audioItem);
                                if (sharingText.length() == 0) {
                                    sharingText = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts
                // the matching loader for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads the track and autoplays it, group 12 downloads without
                // autoplay. Live streams and non-cacheable items are skipped. With the cache
                // service bound the call is direct; otherwise a DOWNLOAD intent carries the uri
                // and the autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only while the cache service is bound; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the service is playing this screen's
                // playlist and the chosen track is the current one.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds the current track to 0 and resets its cached progress. For any
                // other track only the cached progress is reset, which needs the cache service.
                // The list is redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the base result directly, skipping the shared return
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept for onPrepareDialog and onSaveInstanceState. Closing the
                // dialog by button or cancel clears showingTrackInfo, so it is not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // An indeterminate progress dialog. Cancelling it stops the loader and removes the
            // dialog so the next fetch builds a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running fetch is cancelled; cancelling with no task leaves the
                        // dialog for the normal removal path.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Turn the Share icon into a ShowAsAction item, if required
        if (showShareAction) {
            // The share item is always promoted to the action bar with its icon when
            // showShareAction is set, and removed otherwise.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh item and save its reference so that the refresh progress can be shown/hidden
        if (needRefreshAction) {
            // The reference is kept so spinners can be shown or hidden later. A request made
            // before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh action the item is dropped and the reference cleared, so
            // showRefreshProgress only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is cancelled so its callbacks do not post dialogs to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Called when an options item is clicked.
     *
     * @param item The selected item.
     * @return Return true to consume it here or false to continue.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // A false result passes the item to the base class as well. The shuffle items always pass
        // it on after acting, and the repeat items pass it on only when there is no playlist.
        switch (item.getItemId()) {
            // The scroll position is saved first so refreshPlaylistView can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Send STOP command
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                String sharingText = "";
                // The service's now playing text is preferred when it is prepared, skipping the
                // no_track placeholder, plus its web uri. Otherwise the playlist's current item is
                // used, and failing both, the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }
                        sharingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(shareIntent);
                break;
            }
            default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers every way of leaving the screen, including rotation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the title, or a placeholder when empty. Each optional section appears
        // with its heading and divider only when its text is non-empty, so fields that
        // fillTrackInfo cleared stay hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Set artist if available
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // Set album if available
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // Set year if available
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // Set shoutcast metadata if available
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // Set description if available
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the only section that restores the saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // Reset to previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after layout. trackInfoScrollY is 0 for a new
                        // dialog and the saved offset after recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a loader for the stored item. Live streams fetch remote metadata
            // unless the uri already failed, in which case the info dialog opens with empty
            // metadata. Other items read tags from an asset or a local file. Every path ends in
            // showTrackInfoDialog or a posted removal of dialog 3 with a toast.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // Fetch metadata for stream
                        final AudioItem item = audioItem;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(TrackMetadata trackMetadata) {
                                showTrackInfoDialog(item, trackMetadata);
                            }

                            @Override
                            public final void onBadContent(String uri) {
                                // Bad content is routed to onError with null, which marks the uri
                                // as bad.
                                onError(null);
                            }

                            @Override
                            public final void onError(String x) {
                                // Only a null error marks the uri as bad. A failure that carries
                                // a message leaves it eligible for another fetch.
                                if (x == null) {
                                    lastBadHtml = item.uri;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio284742.this,
                                                    getString(R.string.track_info_could_not_connect), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
                        // stop it.
                        RemoteTrackInfoTask fetchTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {audioItem.uri});
                    } else { // show track info dialog
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // Read metadata from file
                    final AudioItem item = audioItem;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public final void onTrackInfoLoaded(TrackMetadata trackMetadata) {
                            showTrackInfoDialog(item, trackMetadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Handle subfolder of assets
                            String fileName = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // Assets inside a playlist folder are opened by relative path. For
                            // example, folder "tones" and uri "a.mp3" give "tones/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String assetPath = path != null && !"".equals(path) ? path + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException x) {
                            // A missing asset drops the request and its progress dialog. Both are
                            // posted, so they happen after this method returns.
                            x.printStackTrace();
                            // A missing asset drops the task and the item at once, so no later
                            // callback treats the request as live.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            final String message = getString(R.string.error_track_file_does_not_exist,
                                    audioItem.title);
                            // Display the error message after this method completes
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio284742.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read by the local loader from its uri.
                        LocalTrackInfoTask streamTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // Show message after this method completes
                if (handler != null) {
                    // A null item cannot be fetched, so the progress dialog is removed and a toast
                    // explains why.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio284742.this, R.string.error_null_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                // Checks the submenu entry for the stored mode each time the menu is shown, so it
                // follows changes made through the indicator buttons.
                MenuItem item = shuffleModeMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        item = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        item = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                        item = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                    default:
                        item = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    // Invoked by system when user selects permission(s)
    // If request is canceled, the results are empty.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1–3 are the ones requestWriteStorageThenSet passes. A grant starts the service
        // with the remembered index, mapping 3 to alarm type 4. A denial, or empty results after a
        // cancelled request, does nothing. The pending fields are cleared whatever the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when returning to the screen. Status EXPANDED
        // expands again, and SAVED loads the file with a one-day maximum age of 24 × 60 × 60 ×
        // 1000 = 86400000 ms.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio284742_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Dialog state:
        if (trackInfoItem != null) {
            // Written only while a fetch is pending, so onCreate resumes it only then.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows. Otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Command state:
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Refresh state is saved so a recreated screen keeps the same menu, since onCreate
        // recomputes it only on a fresh start.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with the START action once per start. serviceStartRequested blocks a second bind
        // before the connection arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Receivers are registered only when absent; onStop unregisters them and nulls the
            // fields, so each start registers them anew.
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Covers a service that is already bound, since onServiceConnected does not run again in
        // that case.
        updatePlaybackProgress();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is written out when the screen stops, unless the manager is busy.
        super.onStop();

        // Save playlist if it can be expanded
        if (playlistIsExpandable) {
            // The playlist is not saved while the manager is already saving or expanding.
            if (!Audio284742_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A pending cache sync is cancelled so it does not redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if it has not connected yet. Resetting both
        // flags lets onStart bind again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Unregister broadcast receivers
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
        // Cached views are dropped so they are looked up again. Nulling seekBar also ends
        // progressUpdater's chain.
        trackTitleView = null;
        seekBar = null;
        // Also clears any pending spinner request.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour is available, and the control bar keeps its own.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The foreground colour drives the control tints, where -1 (also opaque white) means use
        // the theme.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Follows the playlist manager. A load or expansion replaces the screen's playlist, reapplies
     * the stored modes and syncs it to the service. A failed load starts an expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaylistEquivalent is computed before the field is replaced, so it compares the
            // service with the old playlist. It is true when the service has no playlist or holds
            // the same one, and false without a service.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Our playlist loaded
                boolean isPlaylistEquivalent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio284742_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the loaded playlist carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved again through the manager right away.
                    savePlaylist();
                    if (isPlaylistEquivalent) {
                        // When equivalent, the service then gets the new object directly, after
                        // the index alignment done by syncServicePlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackProgress();
                    // A paused service on this playlist is shown by blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Reflect paused state based on Audio Service
                        startBlinking();
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding to the playlist
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving, and the spinner is always hidden
                // afterwards, even when no playlist was delivered.
                boolean isPlaylistEquivalent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio284742_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isPlaylistEquivalent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // A status text that is not a PlaylistStatus name makes valueOf throw. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (isPlayingCurrentPlaylist()) {
                // Update UI indicators based on broadcasts from audio service
                if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
                    int playerId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing sets the title from the service, shows pause and zeroes the
                        // progress. Stopped resets progress, shows play and blanks the title
                        // unless it already shows no_track. Playing runs a full refresh, which
                        // restarts the progress ticks. Paused shows play and starts blinking.
                        case Preparing:
                            if (audioService != null) {
                                // Show now playing text
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Clear the track title unless it shows the no-track text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackProgress();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Update any displayed cache icons
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The list is redrawn after every state change so row icons match the new
                    // state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position comes in the broadcast and defaults to 0 when absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update track/stream title based on metadata.
                    String trackTimeText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. While stopped, a real title is
                    // blanked unless the current title already shows no_track.
                    if (trackTimeText == null || trackTimeText.length() == 0) {
                        trackTimeText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTimeText = "";
                        }
                    }
                    setTrackTitle(trackTimeText);
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) {
                    // Playback errors take over the title line.
                    String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread over the playlist, reconciling cache entries with files on disk and
     * with playback. It returns whether any entry changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be set before execute, because
         * doInBackground dereferences it without a check.
         */
        Audio284742 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needClearContentCache;

            if (activity.playlist != null && activity.cacheService != null) {
                // The cached flag is cleared unless auto cleanup is on and the file exists. Queued
                // items are requested again when auto download is on. Rows left as PLAYING or
                // STREAMING that are not the current track become STOPPED.
                boolean autoCleanupCache = CacheSettings.isCleanupEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // Update cache status for playlist tracks
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, the current item is AudioItem.empty(), so no row
                    // matches as playing.
                    AudioItem currentAudioItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needClearContentCache = false;
                    // The loop checks cancellation on each track, so onStop cancelling the task
                    // ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean trackPlaying = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached
                                        && !(autoCleanupCache && activity.isCachedFileAvailable(fromUri))) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    needClearContentCache = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Requeue queued items for download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri,
                                                false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !trackPlaying)) {
                                    // Make track status STOPPED if it was previously playing
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    needClearContentCache = true;
                                }
                            }
                            // The playing track is then marked STREAMING or PLAYING from the
                            // service, or PAUSED. Every mark sets the redraw flag.
                            if (isPlayingPlaylist && trackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        needClearContentCache = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        needClearContentCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    needClearContentCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled; playback states are
                    // left alone.
                    int count = activity.playlist.size();
                    needClearContentCache = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).cached
                                    && !(autoCleanupCache && activity.isCachedFileAvailable(fromUri))) {
                                activity.cacheService.setFlag(fromUri, false);
                                needClearContentCache = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                needClearContentCache = false;
            }
            // The result is boxed because this AsyncTask is raw-typed, and onPostExecute unboxes
            // it.
            return new Boolean(needClearContentCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean clearContentCache = (Boolean) result;
            // Refresh the list display to show cache state changes
            if (!isCancelled() && clearContentCache && activity.recyclerView != null) {
                // The redraw is skipped when the task was cancelled, nothing changed, or the list
                // is gone.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
