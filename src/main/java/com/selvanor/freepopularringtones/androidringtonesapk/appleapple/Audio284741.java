/*
 * An activity that lists a playlist of audio tracks, plays them through a bound AudioService and
 * lets the user set a track as ringtone, notification or alarm sound, share it, or open a
 * track-details dialog. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio284741_PlaylistManager, which answers with broadcasts handled by
 * PlaylistManagerReceiver. The activity keeps its own playlist and hands it to the service when
 * the service holds none or holds the same playlist. Playback changes come back through
 * AudioServiceReceiver and syncPlaybackUi. onStart binds the service and registers the receivers,
 * and onStop undoes both. Ringtone requests pass through a write-settings step and then a
 * storage-permission step, with pendingType and pendingTrackPosition carrying the request between
 * them.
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
import android.media.RingtoneManager;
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

public class Audio284741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    /**
     * Filled by onToolbarSwatchReady only when it gets a real colour (not -1), and painted as the
     * background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from AppNameHelper.getAppNameResId, and the share
     * actions pass it back to AppNameHelper.getAppName.
     */
    int accentColor = -1;

    /**
     * Passed to cacheService.requestCache as soon as the cache service connects.
     */
    private final static String CACHE_FILENAME = "Audio284741_cache.dat";
    /**
     * Every load, save and expand intent sent to the playlist manager names this file, so all
     * three work on the same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio284741_playlist.json";

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it and onCreate can show it again. The Stopped handling
     * compares it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Ids for the legacy showDialog API: DIALOG_TRACK_INFO shows the details and
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult picks the result out by
     * this value.
     */
    private final static int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * Hold one ringtone request while permission prompts and the settings screen are open; -1
     * means nothing is pending. Every final outcome (granted, refused, cancelled) puts both back
     * to -1.
     */
    private int pendingType = -1;
    private int pendingTrackPosition = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset of its scrollview.
     */
    private View trackInfoView;
    private CacheSession cacheSubscription;
    /**
     * Replaced in onStart with the play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when playerConnection connects and cleared in onDestroy. Most handlers check it for null
     * because broadcasts, clicks and menu actions can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The activity's own copy of the playlist. It may be swapped for the service's instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Both start as -1 & 0xDFFFFFFF, which is the int 0xDFFFFFFF. applyToolbarTheme recomputes
     * them from the theme or the toolbar title colour.
     */
    private int activeColor = -1 & 0xDFFFFFFF;
    private int inactiveColor = -1 & 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. onStart checks both so it does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * True only when onCreate had no saved state. The first of onServiceConnected or refreshList
     * to see both a playlist and a service may start track 0, and then clears the flag so this
     * happens at most once.
     */
    private boolean needsInitialLoad;

    /**
     * Records that the refresh progress should be shown once the menu item exists;
     * onCreateOptionsMenu acts on it and showRefreshAction clears it after expanding the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand. It drives the
     * load, save and restart paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Switches for the per-track context menu. onCreateTrackMenu checks them before adding
     * entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * True while the track-details dialog is meant to be on screen; its button and cancel
     * listeners clear it. It is saved so that a recreated activity fills the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Flipped on each blinkTimer tick so the current-time label alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so none is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread. Loader callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * The refresh MenuItem from the latest onCreateOptionsMenu, or null when the menu has not been
     * built or the item was removed. showRefreshAction and hideRefreshAction expand or collapse
     * it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Stores the track-details state, the item whose details were being fetched, the refresh flags
     * and the status text under keys that onCreate reads back; a key renamed here must also be
     * renamed there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending, so after recreation getParcelable returns null and
        // onCreate treats the fetch as finished.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Reads the live scroll offset just before saving, so that onPrepareDialog can scroll the
        // description back to where the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Connection to AudioService. On connect it takes the service from the binder's reference,
     * reconciles the two playlists, may start the first track, and refreshes the shuffle and
     * repeat indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();

            // A service that is already paused makes the current-time label blink at once, just as
            // a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply receives the activity's
                // playlist, with resume position 0 and auto-start off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // First start only: track 0 plays if the service is stopped, or paused on some
                // other playlist. A service that is playing, or paused on this same playlist,
                // keeps its track.
                if (needsInitialLoad) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused() && !isSamePlaylist))) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Indicators read from preferences rather than from the playlist, because the stored
            // mode is what setShuffleMode and setRepeatMode persist.
            Playlist.PlaylistMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            Playlist.RepeatMode rmode = getRepeatMode();
            updateRepeatIndicator(rmode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it asks the service to read CACHE_FILENAME; on
     * disconnect it drops the cache subscription.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSubscription = null;
        }
    };

    /**
     * Each tick flips the current-time label between VISIBLE and INVISIBLE. It is started on
     * Paused and stopped on Preparing, Stopped and Playing, which also force the label back to
     * VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
        }});

    /**
     * Polls the service position once a second while it plays. A position of -1 means none is
     * known yet, and the label then shows 0:00. The runnable reposts itself only while isPlaying
     * is true, so the loop ends by itself when playback stops and syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the first completely visible row under listIndex, which refreshList scrolls back to,
     * and the playlist's playback state and current index. findFirstCompletelyVisibleItemPosition
     * returns -1 when no row is wholly visible, and that is stored as 0. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A defaultColor of -1 leaves the bar colour unchanged. The title colour is still passed on,
     * so active and inactive tints follow the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int titleTextColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null)
                llMusicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(titleTextColor);
    }

    /**
     * Inflates the controls, wires the buttons, then restores saved state, chooses how the
     * playlist is obtained (await the manager, load, or build from resources), and finally applies
     * the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284741_activity_title);

        // music_controls is a ViewStub at first. An inflated id of -1 keeps the id that the
        // inflated layout gives itself rather than overwriting it.
        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            stubMusicControls.setInflatedId(-1);
            View viewMusicControls = stubMusicControls.inflate();
            if (viewMusicControls == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }


        // Buttons are found once here and reused; updatePlayPauseButtons repeats the same lazy
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
        if (btnPrev != null)
            btnPrev.setOnClickListener(this);

        ImageButton btnNext = (ImageButton)findViewById(R.id.next);
        if (btnNext != null)
            btnNext.setOnClickListener(this);

        ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
            btnShuffle.setOnClickListener(this);

        ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
            btnRepeat.setOnClickListener(this);

        // The recycler is not null-checked; refreshList and the receivers rely on it existing.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNameHelper.getAppNameResId(this);
        }

        // Both flags stay false on a fresh start; when true they make the later load use a maximum
        // age of 0.
        boolean wasShowingTrackInfo = false;
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Showing the saved status text at once keeps the title on screen across a rotation,
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
            isGettingTrackInfo = false;
        }

        // Auto-playing the first track is considered only on a fresh start, never after
        // recreation.
        needsInitialLoad = (savedInstanceState == null);
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is computed here only on a fresh start, since
        // otherwise it comes from the saved state.
        if (Audio284741_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                int trackTypesId = R.array.Audio284741_track_types;
                int filesId = R.array.Audio284741_track_files;
                needRefreshAction = Playlist.isExpandable(this, trackTypesId, filesId);
                playlistExpandable = needRefreshAction;
            }

            // Restores the refresh progress for an expansion still running, deferred through
            // startProgressWhenReady if the menu is not built yet.
            if (Audio284741_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            int trackTypesId = R.array.Audio284741_track_types;
            int filesId = R.array.Audio284741_track_files;
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, filesId);

            // Expandable playlists go through the manager. Its answer arrives as a LOADED or
            // NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a maximum age of 0 is passed instead when the details
                // dialog was open or being fetched.
                long millisecs = (showingTrackInfo || wasShowingTrackInfo || isGettingTrackInfo)? 0 : 86400000;
                loadPlaylist(millisecs);
            } else {
                // A playlist that doesn't need expanding is built directly from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its expander this same id.
                builder.id = "Audio284741/playlist_770095_504518_284741";
                builder = builder.fromResources(this, filesId, R.array.Audio284741_track_titles, R.array.Audio284741_track_descriptions,
                        trackTypesId);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The built playlist takes the shuffle and repeat modes stored in preferences, so
                // it matches the indicators.
                playlist = builder.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive colours from the toolbar_theme attribute until
        // onToolbarSwatchReady supplies a title colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio284741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    static private String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Builds the share text for one item. For title "Song", artist "A", no album and year "2000",
     * the text is "Song (A, 2000)". The item's URI is appended after a space when hasWebUri.
     * Without a title, the URI alone is used. A null item, or one with neither title nor URI,
     * gives empty text that is still passed through the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;
                // The parentheses appear only if at least one of artist, album or year is present;
                // with only album "LP" and year "2000" the text is "Song (LP, 2000)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Only when hasWebUri is true is the URI added, separated by one space from the
                // title part.
                if (item.hasWebUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Whatever was built, including the empty string, goes through the listening_to format
        // string.
        return getString(R.string.listening_to, text);
    }

    /**
     * The request code is the RINGTONE_TYPE_* constant that requestStorageAndSetRingtone passed to
     * requestPermissions, so each case maps it back to its RingtoneManager type and uses the
     * stored pendingTrackPosition. A grant leads to setAsRingtoneOrSound; a refusal does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed on to super.
        pendingType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so permission is re-checked with
        // canWriteSystemSettings. A grant with a stored request moves on to the storage step;
        // otherwise the request is dropped.
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingType != -1 && pendingTrackPosition != -1) {
                    requestStorageAndSetRingtone(pendingType, pendingTrackPosition);
                }
            } else {
                pendingType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, after write-settings access. The request is stored first so
     * that the permission result, which arrives later in onRequestPermissionsResult, can finish
     * it.
     */
    private void requestStorageAndSetRingtone(final int type, int position) {
        pendingType = type;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, the confirm dialog shows one first; its
            // positive button asks for the permission with pendingType as request code, and any
            // other outcome drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio284741.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // No explanation needed: the permission is requested straight away, with the type
                // as request code.
                ActivityCompat.requestPermissions(Audio284741.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: each menu constant maps to its RingtoneManager type, for
            // example RINGTONE_TYPE_NOTIFICATION (2) becomes TYPE_NOTIFICATION. The request
            // finishes here, so the pending values are cleared.
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * The same click listener is set for both buttons, so it tells them apart through its which
     * argument. The cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(Audio284741.this)
                .setMessage(message)
                .a(onClick)
                .b(onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Asks the manager service to read PLAYLIST_FILENAME, passing maxAge in milliseconds.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that
     * answer it.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.LOAD", null,
                this, Audio284741_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        int SDK_COMPAT = Build.VERSION.SDK_INT;
        boolean result = true;
        if (SDK_COMPAT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of setting a sound on API 23 and later: stores the request, then asks the user to
     * confirm before opening the system write-settings screen for this package. The answer comes
     * back through onActivityResult with REQUEST_MODIFY_SYSTEM_SETTINGS; declining or cancelling
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        pendingType = type;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button opens the system screen for granting WRITE_SETTINGS.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
                        startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    private int displayRotation = -1;

    /**
     * True only when the service exists and holds the same playlist as the activity. Broadcast
     * handling, seeking, prev/next routing and the play/pause buttons all depend on this test.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * NONE does. The ringtone menu entry and the ringtone action both depend on it.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * service maps that URI to.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.SAVE",
                null, this, Audio284741_PlaylistManager.class);

        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Hand the playlist to the manager so that it can be saved.
        Audio284741_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is handed over before the service starts, so the manager already has it
        // when the save action arrives.
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service's
     * playlist is neither identical nor the same playlist as the new one, the service is left
     * untouched. Otherwise the current index is recovered, the playback state copied, and the new
     * playlist set with resumePosition 0. A service with no playlist simply receives the new one.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds the activity's current playlist object, index recovery is
                // skipped and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Take the current index from the track that the service is playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it is set and its item matches
                    // what the service is playing. Otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by URI. For example, a playing item
                    // found only by URI at position 3 gives index 3.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // Try URI match
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that could not be recovered (-1) or is out of range leaves the new
                    // playlist's own index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's copy, NOT_LOADED starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing it if it
                // has no playlist or holds the same playlist as the old copy.
                boolean serviceWasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes stored in preferences override whatever the loaded playlist carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio284741_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    Playlist.PlaylistMode mode = getShuffleMode();
                    updateShuffleIndicator(mode);

                    Playlist.RepeatMode rmode = getRepeatMode();
                    updateRepeatIndicator(rmode);

                    // The freshly loaded playlist is written back through the manager.
                    savePlaylistFile();

                    // Re-handed to the service with resume position 0, even though
                    // syncWithServicePlaylist may already have set it.
                    if (serviceWasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Sync after refreshing the recycler.
                    syncPlaybackUi();

                    // A service paused on this playlist makes the current-time label blink, just
                    // as in onServiceConnected.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, without the save, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean serviceWasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio284741_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    Playlist.PlaylistMode mode = getShuffleMode();
                    updateShuffleIndicator(mode);

                    Playlist.RepeatMode rmode = getRepeatMode();
                    updateRepeatIndicator(rmode);

                    if (serviceWasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress is hidden even if the manager gave no playlist.
                hideRefreshAction();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status name that PlaylistStatus does not define. Only
                // ERROR_EXPANDING changes the screen, by ending the refresh progress.
                String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts from AudioService: state changes, position updates, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback never changes these controls.
            if (!isServicePlayingPlaylist()) return;

            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
                String sstate = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
                intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                switch (state) {
                    // Preparing shows the pause button, stops the blink with the label visible,
                    // and resets the position to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before the reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked when stopping unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        // Playing resyncs the whole control bar, which also restarts the
                        // once-a-second progress polling.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Update image or other display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label; 0 is used when the extra is
                // absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the player is stopped, other text
                // is replaced by an empty title unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't display "now playing" text while the player is stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line in place of the track name.
                String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Binds AudioService unless a binding exists or is under way, registers the three receivers,
     * then syncs the controls with whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
            cacheFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        syncPlaybackUi();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Delegates to the shared navigator with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives for
     * saving.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Handles the control-bar buttons. Play hands the activity's playlist to the service,
     * replacing whatever it held, and sends the play action with the current index, or 0 without a
     * playlist. Prev and next go to the service only if it plays this playlist; otherwise they
     * move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
        }
    }

    /**
     * Reads REPEAT_MODE from a preferences file shared with the shuffle setting, with OFF as the
     * default. valueOf throws if the stored name is not a RepeatMode. The playlist, service and
     * OFF fallbacks run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String sRepeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(sRepeatMode);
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
     * Applies the mode to the service and the activity's playlist, updates the icon, persists it
     * under REPEAT_MODE, and shows the message only if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, reshuffling where needed,
     * then updates the icon, persists it under PLAYLIST_MODE and shows the message.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no activity playlist or
                // its order differs from the activity's, so one that already matches the fresh
                // order is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String psmode =
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(psmode);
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

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                // SHUFFLE only changes the tint to activeColor and keeps the current drawable;
                // every other mode resets the drawable and uses inactiveColor.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one icon; ALL_TRACKS keeps the plain
                // icon and tells itself apart by the active tint.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line before, so the tint shown is
                    // activeColor.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when enabled, and removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needRefreshAction is set. A progress
        // request made before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle submenu entry that matches the stored mode each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Ticks the repeat submenu entry for the stored mode; an unknown mode ticks "off".
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise falls back to super. The shuffle entries leave
     * success false, so their result comes from super after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        int id = item.getItemId();
        // Refresh saves the scroll and playback state, then rebuilds the playlist through the
        // manager.
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            success = true;
        } else if (id == R.id.goto_current_track) {
            success = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries act, and count as handled, only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
        } else if (id == R.id.stop) {
            success = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            String nowplaying = "";
            // A prepared service supplies the share text: its now-playing text, unless it is empty
            // or equals no_track, plus the current item's web URI. Without one, the playlist's
            // current item is formatted by getNowPlayingText.
            if (audioService != null && audioService.isPrepared()) {
                String statusText = audioService.getNowPlayingText();
                if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
                    nowplaying = getString(R.string.listening_to, statusText);

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasWebUri()) {
                    if (nowplaying.length() > 0)
                        nowplaying += " ";

                    nowplaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowplaying = getNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing to share, the app name is formatted through listening_to.
            if (nowplaying.length() == 0)
                nowplaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowplaying);
            startActivity(intent);

            success = true;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cacheTask, unbinds the service, unregisters the receivers, and drops cached views so they
     * are looked up afresh after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist file, if necessary.
        if (playlistExpandable && !Audio284741_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is checked too, since a bind that has not yet connected must still be
        // undone.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes setTrackTitle and the Stopped handler look the views up again on
        // return.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. Status EXPANDED leads to a new expansion and
        // SAVED to a load with a maximum age of 86400000 ms (24 hours); other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio284741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Here type is a RingtoneManager constant, not a menu group. External storage must be mounted
     * and the position valid. Live streams are refused, and so is a ringtone on a device without
     * phone hardware; otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneType = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneType),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. An expander with only id,
     * modes and owner (no tracks) becomes the manager's current playlist first. The intent then
     * names the four arrays and the filename and asks for a save afterwards. The PLAYLIST_EXPANDED
     * or ERROR broadcast ends the progress shown at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio284741_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio284741/playlist_770095_504518_284741";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio284741_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        int filesId = R.array.Audio284741_track_files;
        int titlesId = R.array.Audio284741_track_titles;
        int descriptionsId = R.array.Audio284741_track_descriptions;
        int trackTypesId = R.array.Audio284741_track_types;

        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as click and context-menu listener;
            // later calls only swap in the new playlist so scroll state is kept.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284741);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row that savePlaybackState stored, or row 0 when none was stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Same first-start rule as in onServiceConnected: track 0 plays only if the service is
            // stopped, or paused on another playlist.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !isSamePlaylist))) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNameArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNameArray;
    }

    /**
     * Without a menu item yet, the request is recorded in startProgressWhenReady, and
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * bar is disabled unless the service plays this playlist. If it is prepared, duration becomes
     * the bar maximum, and polling through progressUpdater starts when it is playing.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // Only when the title view has not been looked up yet, as after playTrackAt
                    // nulls it, is the title refreshed from the service.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalLen = audioService.getDuration();
                    if (totalLen != -1) {
                        setTotalTimeText(TimeFormat.format(totalLen));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service plays this playlist; the
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id says which action was chosen and the
     * item id carries the row position, which onContextItemSelected reads back. Invalid positions
     * add nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware; notification and alarm entries do not.
            if (ringtoneMenuEnabled && hasPhoneHardware())
                menu.add(RINGTONE_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(RINGTONE_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(RINGTONE_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(STATE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A playing state counts only if the service is playing this playlist. Exactly one of play and
     * pause is shown: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the playlist index first, then reads the row item from the adapter. Playback starts
     * only if that item exists and the service is known. The service gets this playlist and a play
     * intent with the position. Nulling trackTitleView makes syncPlaybackUi fetch the new
     * now-playing text. If not yet bound, the same intent is used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (serviceBound) {
                syncPlaybackUi();
            } else {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's per-URI flags and states
     * in line with playback. It stops early when cancelled, and reports whether anything changed
     * so that onPostExecute redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio284741 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated;
            if (activity.playlist != null && activity.cacheService != null) {
                // keepFiles comes from CacheSettings.isCleanupEnabled; a cached flag is cleared
                // unless keepFiles is true and the file still exists on disk.
                final boolean keepFiles = CacheSettings.isCleanupEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean serviceIsPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // matches as current.
                    AudioItem currentItem = serviceIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached && !(keepFiles && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setFlag(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only with auto-download on, and only
                                // if cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Auto-start downloads if allowed
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsPlayingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If the service is playing the playlist, update the cache info for the current item
                            if (serviceIsPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the cached flags are reconciled.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(keepFiles && activity.hasCachedFile(uri))) {
                                activity.cacheService.setFlag(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queuing several
     * toasts.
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
     * titleTextColor -1 means the active colour comes from the foreground of the toolbar_theme
     * colour, when that attribute resolves. The inactive colour defaults to the active one and is
     * derived from the theme when possible. Shuffle and repeat start with the inactive tint;
     * updateShuffleIndicator and updateRepeatIndicator then apply the active tint per mode.
     */
    private void applyToolbarTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarStyle = ThemeUtils.getThemeColor(this, toolbarTheme);
                int style_color = ThemeUtils.getForegroundColor(toolbarStyle);
                this.activeColor = style_color;
            }
        } else {
            this.activeColor = titleTextColor;
        }

        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarStyle = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarStyle, this.activeColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.activeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.activeColor);
        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.activeColor);
    }

    /**
     * Cancels any running details fetch so its callbacks do not show a dialog for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Both setters look their view up only once and skip silently if the layout lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Content of the details dialog, filled by the loader callbacks and read by onPrepareDialog;
     * all of these are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata loader, if any. It is cleared as each result arrives, and cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * The item whose details were requested. It is set before the progress dialog opens, and null
     * means no fetch should start.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * URI of the last stream whose page content the remote loader rejected. onBadContent writes it
     * and isNewHtml reads it; volatile makes the write visible across threads.
     */
    volatile String lastBadHtml;

    int trackInfoScrollY;

    /**
     * True for a non-null URI other than the last rejected one; a stream rejected once gets empty
     * metadata next time instead of a new fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Callable from any thread. The task references are cleared at once, and all dialog and field
     * work is posted to the main thread. With no metadata, or TrackMetadata.empty(), only the
     * playlist title is shown. Otherwise the stream's title follows the playlist title after a
     * blank line, and the online status and listener figures fill the stream section.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String eol = System.getProperty("line.separator");

                    // Empty metadata is detected by identity with TrackMetadata.empty().
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + eol +
                                    eol + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online; the listener, peak, maximum
                        // and bitrate lines follow, each separated by the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0)? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stream details carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Callbacks for the remote fetch of a live stream's metadata. Every outcome ends in
     * showTrackInfo, so the progress dialog is always removed.
     */
    final class TrackLoadListener extends TrackInfoLoader.Listener
    {
        Audio284741 activity;
        AudioItem item;

        TrackLoadListener(Audio284741 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onBadContent(String uri) {
            // Recording the URI makes the next details request for this stream skip the fetch.
            lastBadHtml = uri;
            showTrackInfo(item, null);
        }

        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }

        @Override
        public void onError(String errorMessage) {
            showTrackInfo(item, null);
        }
    }

    /**
     * Callbacks for reading tags from an asset or a local file. The tag title wins unless it is
     * empty, in which case the playlist title is used; errors fall back to the playlist data
     * through showTrackInfo.
     */
    final class TrackInfoCallback extends TrackInfoLoader.Listener {
        Audio284741 activity;
        AudioItem item;

        TrackInfoCallback(Audio284741 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
            // The task references are cleared at once, on the calling thread; the dialog work is
            // posted to the main thread.
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        @Override
        public void onError(String errorMessage) {
            showTrackInfo(item, null);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and then reused; onPrepareDialog refreshes their content
        // each time they are shown.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created, and trackInfoView is
                // repointed to it, so onPrepareDialog always fills the view that is on screen.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so the dialog is not refilled
                        // after recreation.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).a()
                        .setView(trackInfoView)
                        .a(onClick)
                        .setOnCancelListener(onCancel)
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the pending item, so
                // a late result finds the references cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // line and text together when it has content, and hides all three otherwise. A missing
        // title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            View view = null;

            if (showingTrackInfo && trackInfoView != null)
            {
                view = null;
                TextView tv = null;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View view_line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view_line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view_line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view_line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view_line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroller = scrollView;
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Don't spawn the track info fetcher if the request has already been cancelled before
            // onPrepareDialog is called.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackLoadListener callback = new TrackLoadListener(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder + "/" + uri when the playlist has a
                            // non-empty folder, for example "tracks/a.mp3", and the bare uri
                            // otherwise.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + name : name;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on the next main-thread
                // turn rather than during its own preparation.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Context-menu group ids. The three RINGTONE_TYPE values double as permission request codes,
     * which onRequestPermissionsResult maps back to RingtoneManager types.
     */
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    private final static int RINGTONE_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_TYPE_ALARM = 3;
    private final static int STATE_SHARE = 4;
    private final static int AUDIO_TRACK_INFO_GROUP = 6;

    /**
     * Further group ids, each handled by its own case in onContextItemSelected.
     */
    private final static int STATE_DOWNLOAD_AUTOPLAY = 11;
    private final static int STATE_DOWNLOAD = 12;
    private final static int STATE_CANCEL = 13;
    private final static int STATE_PLAY = 14;
    private final static int STATE_PLAY_PAUSE = 15;
    private final static int STATE_PAUSE = 16;
    private final static int STATE_STOP = 17;
    private final static int STATE_RESTART = 18;
    private final static int STATE_DELETE = 19;

    /**
     * Long-press menu actions: the group id picks the action and the item id is the row position.
     * Position -1 goes to super. Handled groups return true even when their feature switch is off
     * or their preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = false;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_TYPE_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // With write-settings access, the storage step follows at once; without it
                        // the settings prompt comes first and its result resumes the storage step.
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetRingtone(RINGTONE_TYPE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
                        }
                    }
                    success = true;
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetRingtone(RINGTONE_TYPE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
                        }
                    }
                    success = true;
                    break;
                case RINGTONE_TYPE_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetRingtone(RINGTONE_TYPE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
                        }
                    }
                    success = true;
                    break;
                case STATE_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            // Shares the row's formatted text, falling back to the app name when
                            // it comes out empty.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowplaying = getNowPlayingText(audioItem);
                                if (nowplaying.length() == 0)
                                    nowplaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowplaying);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    success = true;
                    break;
                case AUDIO_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    success = true;
                    break;
                case STATE_DOWNLOAD_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads need a cacheable, non-live item. The bound cache service is
                        // used when present; otherwise an intent starts AudioCacheService with the
                        // URI and the autoplay flag.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    success = true;
                    break;
                case STATE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    success = true;
                    break;
                case STATE_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    success = true;
                    break;
                case STATE_PLAY:
                    // Both play entries start the row's track with playTrackAt.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;
                case STATE_PLAY_PAUSE:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;
                case STATE_PAUSE:
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    success = true;
                    break;
                case STATE_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    success = true;
                    break;
                case STATE_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean needUpdateAdapter = false;
                        // For a row that is not the service's current track, only the stored
                        // progress is reset, and only with a bound cache service. For the current
                        // track, the service also seeks to 0.
                        if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                !playlist.isCurrentIndex(position)) {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                needUpdateAdapter = true;
                            }
                        } else {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needUpdateAdapter = true;
                        }
                        if (needUpdateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    success = true;
                    break;
                case STATE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached file through the bound cache service, or through
                            // a DELETE intent to AudioCacheService when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    success = true;
                    break;
                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }
}
