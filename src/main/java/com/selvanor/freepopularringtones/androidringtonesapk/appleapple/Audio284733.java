/*
 * An activity that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, which it drives by sending action intents. Broadcast receivers carry the service's
 * state, position, title and error changes back into the seek bar, the play and pause buttons and
 * the title. The playlist is built at once from resource arrays, or, when expandable, is loaded,
 * expanded and saved by Audio284733_PlaylistManager, which reports back by broadcast; each
 * arriving playlist is merged with the service's copy and shown. Shuffle and repeat modes live in
 * a shared preferences file and are mirrored onto both playlists. Setting a track as ringtone,
 * notification or alarm passes through write-settings and storage permission steps, with the
 * pending request kept in fields between dialogs and callbacks. onStart binds and registers the
 * receivers; onStop undoes both.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Displays a playlist of audio files, which can be streams or local files.
 * Shows playing/paused and progress status. Lets user pause/play/stop audio
 * and move between tracks forward or backward. Lets user seek within the track.
 * Lets user set the ringtone, notification sound, or alarm sound to a track
 * from the playlist.
 */
public class Audio284733 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. The progress dialog stands while a loader gathers metadata, and the info
     * dialog then shows the gathered fields.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone request that was waiting for that permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of the activity shares one helper; here it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from onToolbarSwatchReady when the title color is not -1, and painted as the background
     * of the music-controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved in
     * onSaveInstanceState and reapplied in onCreate, and the service receiver compares it with the
     * no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Set when the audio connection arrives and cleared in onDestroy. The bind is asynchronous, so
     * nearly every playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. While audioCacheService is null, the context-menu cache actions
     * start the cache service by intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog. onPrepareDialog fills its
     * child views, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's scroll view. It is saved with the instance state,
     * restored in onCreate, applied after the description is set, and reset to 0 whenever a new
     * info dialog opens.
     */
    int scrollY;
    /**
     * Texts shown by the info dialog. showTrackInfo fills them, onPrepareDialog hides each section
     * whose text is null or empty, and all of them are saved and restored with the instance state
     * so an open dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While non-null, the progress dialog is meant to be up; it
     * is saved as a Parcelable, so after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running background loader, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Uri that a loader last reported through onBadContent; isNewSource refuses that same uri so
     * no new remote fetch starts for it. Being volatile, a write from any thread becomes visible
     * to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Audio284733_PlaylistManager has to
     * load or expand. onCreate, onRestart and onStop read it to decide whether the manager takes
     * part.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start with no saved state. Whichever of onServiceConnected and
     * setupList first has both a playlist and the service may auto-play track 0, and then clears
     * the flag.
     */
    private boolean initialLoad;
    /**
     * Set while a configuration-change retain is under way and cleared in onPause.
     */
    private boolean retaining;

    /**
     * Found in onCreate. playTrack, the receivers and the prev and next buttons call getAdapter on
     * it directly, so it has to be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null until the menu is built, and also when no
     * refresh action is needed; expanding its action view marks playlist work in progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu honors it once refreshItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item. Expandable playlists set it in onCreate, and it is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. The dialog's button or a cancel clears it. It
     * is saved across recreation, and in onCreate it makes the playlist load pass a maximum age of
     * 0.
     */
    boolean showingTrackInfo;

    // The playlist.
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Views looked up on first use by their setters. onStop nulls trackTitleView and seekBar, so
     * both are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1, which onCreate replaces with AppNameHelper.getAppNameResId. It is later passed
     * to AppNameHelper.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting for a permission dialog or the write-settings screen. Type is 1, 2
     * or 3 for ringtone, notification or alarm, and index is the playlist position; -1 in both
     * means nothing is pending, and every cancel or completion path sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart by the play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the controls. The initial value holds until applyColors runs at the end of
     * onCreate and again on each toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is set by the connection callback. serviceBinding records that bindService has
     * already been called, so onStart does not bind a second time while a connection is still on
     * its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the track context menu; each is checked when the menu is built and
     * again when its entry is chosen. showShareItem governs the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;

    /**
     * Visibility the next blink tick gives the current-time view; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The activity is constructed on the main thread, so this handler posts to the main looper;
     * loader callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Reconciles playlists when the service arrives. A service with no tracks receives ours, a
     * service already holding the same playlist replaces ours so both share one object, and on a
     * fresh start track 0 may begin playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's serviceReference and cast to
            // AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed as soon as the service exists, and a paused service makes
            // the current time blink so a returning user sees the paused state.
            updateSeekBar();
            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no tracks, it gets ours from position 0 with autostart off,
                // so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On the first bind after a fresh start, track 0 plays when the service is
                // stopped, or when it is paused on a different playlist. && binds tighter than ||,
                // so a stopped service always starts track 0, while a service paused on this same
                // playlist is left paused.
                if (initialLoad) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Reads the saved modes from preferences, so the icons are right even before any
            // playlist exists.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Captures the cache service and asks it for the cache stored under this activity's file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio284733_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped along with the connection.
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the current-time view. startBlinking and stopBlinking start and stop the
     * timer, and stopBlinking forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates visible and invisible.
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service once and reschedules itself 1000 ms later on the seek bar while the
     * service is playing. It stops rescheduling as soon as playback is not playing; updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormat.format(position);
                        setCurrentTime(currentTime);
                    }
                    else {
                        seekBar.setProgress(position);
                        String zeroTime = "0:00";
                        setCurrentTime(zeroTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the uri when the item
     * has a web uri, and falls back to the bare uri when there is no title; the result is wrapped
     * in the listening_to string. For example title "Song", artist "A", empty album and year
     * "1999" give "Song (A, 1999)". A null item gives listening_to wrapped around an empty string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                nowPlayingText = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String shoutcast = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // The parentheses appear only when at least one of the three parts is non-empty,
                // and the parts are joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasShoutcast) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasShoutcast) {
                            nowPlayingText += ", " + shoutcast;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasShoutcast) {
                            nowPlayingText += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        nowPlayingText += shoutcast;
                    }
                    nowPlayingText += ")";
                }
                // The web uri is appended only for titled items, after a single space.
                if (item.hasWebUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Without a title the uri is used alone, whether or not it is a web uri.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets the track at position as ringtone (1), notification (2) or alarm (3) once
     * WRITE_EXTERNAL_STORAGE is granted. Without the grant, the request is stored in pendingType
     * and pendingIndex and either a rationale dialog or the system prompt is shown. The type
     * doubles as the permission request code, so onRequestPermissionsResult can finish the job.
     */
    private void setWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the platform reports that the user has already
            // declined once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType was just set from type, so the request code here
                                // equals the type.
                                ActivityCompat.requestPermissions(Audio284733.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, dialogListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Already granted: the sound is set at once; any type outside 1 to 3 does nothing, and
            // the pending request is cleared either way.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives at playlistReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long savedPlaylistExpirationMS) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.action.LOAD",
                null, this, Audio284733_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284733_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
                savedPlaylistExpirationMS);
        startService(intent);
    }

    /**
     * Fills the info dialog's texts from the item and its metadata without showing anything.
     * Metadata counts only when it is non-null and not the instance returned by
     * TrackMetadata.empty(), compared by reference. With a metadata title, the item title and that
     * title are joined by two line separators, so "Radio" and "Now: Song" become "Radio", a blank
     * line, then "Now: Song".
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        metadata.getTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            String onlineString;
            String currentListenersString;
            String peakListenersString;
            String maximumListenersString;
            String currentBitRateString;
            // Any non-zero online value reads as online.
            onlineString = metadata.online != 0
                    ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            currentListenersString = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
            peakListenersString = getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners));
            maximumListenersString = getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners));
            currentBitRateString = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
            // The stream block is five lines: status, current and unique listeners, peak, maximum
            // and bitrate.
            trackInfoShoutcast = onlineString + lineSeparator +
                    currentListenersString + lineSeparator +
                    peakListenersString + lineSeparator +
                    maximumListenersString + lineSeparator +
                    currentBitRateString;
        }
        else {
            trackInfoTitle = item.title;
            // Not a ShoutCast connection.
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always reset to empty, so onPrepareDialog hides those
        // sections for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, never from the metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Called by the loader listeners once metadata is ready. It clears the loader and pending item
     * at once, then swaps the progress dialog for the info dialog through the handler, which keeps
     * the dialog calls on the main thread whatever thread the listener runs on.
     */
    void showTrackInfoAndPrompt(AudioItem item, TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata finalMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it anew.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    showTrackInfo(finalItem, finalMetadata);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewSource(finalItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the active tint. SEQUENTIAL and any other
     * mode restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, saves it under
     * PLAYLIST_MODE and toasts the message when there is one. When shuffling, the service copy is
     * shuffled only when hasSameOrder reports an order different from the freshly shuffled local
     * one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Same preferences file that getShuffleMode and getRepeatMode read; commit writes before
        // returning.
        SharedPreferences pref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint as the final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, saves it under
     * REPEAT_MODE and toasts the message; the options-menu entries pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences pref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows an alert with the message. The same click listener goes to both builder
     * calls and tells the buttons apart by its which argument; the cancel listener covers a cancel
     * without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .a(dialogListener)
                .b(dialogListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist; otherwise the play button shows. For example, with the service playing a different
     * playlist and playing true, the play button still shows.
     */
    private void updatePlayButtons(boolean playing) {
        // Show either the play or the pause button.
        boolean showPlayIcon = ! (playing && isPlayingCurrent());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayIcon) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayIcon) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the path the cache
     * service maps it to exists on disk.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri other than the last one a loader reported as bad; a null uri is
     * never new.
     */
    private boolean isNewSource(String fromHtml) {
        return fromHtml != null && !fromHtml.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks, through a dialog, to open the system write-settings
     * screen for this package. A positive answer leaves the pending values for onActivityResult;
     * any other answer or a cancel clears them.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app whose
                        // setting the screen shows.
                        Uri packageUri = Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple");
                        intent.setData(packageUri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    // Points the service at the given playlist, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no loaded playlist, nothing changes.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the code goes straight to handing it the loaded
            // one.
            if (servicePlaylist != null) {
                // prepare runs immediately before the equals comparison; keep the two
                // calls together.
                Playlist.prepare();
                // When the service playlist differs from the field playlist, it must describe the
                // same playlist as the loaded one, or the service is left alone; otherwise its
                // current track is carried over to the loaded copy.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing. Otherwise that item is looked up in the loaded
                    // playlist, first as an item, then by uri; a reload in which the playing track
                    // moved from index 3 to 5 thus gets index 5.
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    if (matchIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchIndex = loadedPlaylist.indexOf(currentItem);
                            if (matchIndex == -1) {
                                matchIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            matchIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(matchIndex)) {
                        loadedPlaylist.setCurrentIndex(matchIndex);
                    }
                }
                // Copying the playback state lets the list rows show the same state the service
                // has.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up with the loaded playlist when it had one, resuming from
            // position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast object is reused and its text replaced on each call, so rapid mode changes update
     * a single toast; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 takes the active color from the foreground of the toolbar theme, otherwise the
     * given color is used; if no theme resolves, the active color keeps its previous value. The
     * inactive color equals the active one unless the theme yields a separate inactive color.
     * Controls and time texts get the active color, while the shuffle and repeat indicators start
     * inactive until their update methods set the color for each mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, item not a live
     * stream, and for TYPE_RINGTONE a phone radio; each failure shows a long toast. Passing every
     * check, SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the position current, hands the playlist to the service and starts it with a play
     * action carrying the index. Nothing happens without both an adapter item and a service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter item serves only to confirm that the position exists.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            // The action string comes from the service itself, so the intent matches whatever play
            // action it handles.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch a fresh title from
            // the service.
            trackTitleView = null;
            // When the service object exists but the connection has dropped, the same intent is
            // used to bind again; the connection callback then refreshes the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        String placeholder;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                placeholder = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                placeholder = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                placeholder = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return placeholder;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist carrying only the id, an automatic load mode, the saved modes and the
     * owner class, installs it as the manager's current playlist, then starts EXPAND with the four
     * resource array ids and a flag to save afterwards. Refresh progress shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio284733_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio284733/playlist_770095_504518_284733";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio284733_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio284733_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio284733_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio284733_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio284733_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284733_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call or swaps the playlist into the existing one, then
     * scrolls to the row savePosition stored (0 when none). The activity serves as context and as
     * both click and context-menu listener.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio284733));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                int savedIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            // Same auto-play rule as onServiceConnected, for the case where the playlist arrives
            // after the service has bound.
            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * The preference is read first with OFF as its default, so whenever preferences are available
     * the result is non-null and the fallbacks below apply only if getSharedPreferences gives
     * null. valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String key = "REPEAT_MODE";
            String value = pref.getString(key, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String key = "PLAYLIST_MODE";
            String value = pref.getString(key, Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(value);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, using 0 when
     * findFirstCompletelyVisibleItemPosition reports -1, plus the playlist's state name and
     * current index. It runs on pause and before a refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches to ours. It gates
     * seeking, prev and next through the service, and every service broadcast.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The view is forced visible because the timer may stop while it is hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; an absent TelephonyManager counts as
     * available.
     */
    private boolean isCellularAvailable() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu build shows no progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets the bar and the time text to 0:00 when the service stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always finds the seek bar again. When the service holds this playlist, it enables the bar
     * and, once prepared, sets its maximum to the duration, shows position and total time, fills
     * the title if the title view is not yet cached, and starts polling while playing. Otherwise
     * the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the view reference is absent, as after
                    // playTrack or onStop cleared it.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormat.format(position);
                        setCurrentTime(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        String zeroTime = "0:00";
                        setCurrentTime(zeroTime);
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service has none, and the total time then reads
                    // 0:00.
                    if (duration != -1) {
                        String totalTime = TimeFormat.format(duration);
                        setTotalTime(totalTime);
                    }
                    else {
                        String zeroTime = "0:00";
                        setTotalTime(zeroTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the earlier one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sBar, int progress, boolean fromTouch) {
                        // Only user drags seek; the programmatic setProgress calls from polling
                        // and broadcasts report fromTouch false and do not move playback.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to save the playlist to the JSON file, after installing the current
     * playlist as the one it saves.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.action.SAVE",
                null, this, Audio284733_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284733_playlist.json");
        Audio284733_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as -1 for a row with no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries are added by group: 6 track info, 1 ringtone (only with a phone radio), 2
     * notification, 3 alarm and 4 share, each behind its enable flag. The track-info entry is
     * added only when the item exists.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio284733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Reachability is decided by the shared helper for the "material" style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: when writing is now allowed and a request is pending,
     * setWithPermission continues it and may still ask for storage permission. When writing is
     * still refused, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and asks it to play the current index, or 0 without a
     * playlist; pause and stop send those actions. Prev and next go to the service only when it
     * holds this playlist; otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved mode, not on the
                // playlist field.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Every context-menu entry is added with the playlist position as its item id and the
        // action as its group id (see onCreateTrackMenu). The id read here is therefore a
        // track index, and the group decides what to do with it. An id of -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the sound straight away when system settings are writable, and
                // otherwise first ask to open the write-settings screen. A disabled feature still
                // counts as handled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares the item's listening text as plain text, falling back to a text that
                // names the app when it is empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = nowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // loader suited to the item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                // Group 11 downloads with autoplay and group 12 without; live streams and items
                // that are not cacheable are skipped. Without a bound cache service the request
                // goes by intent, carrying the same autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY",
                                        true);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY",
                                        false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the track at the position.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the position is the current track of the playlist
                // the service holds.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                // Rewind: for the playing track it seeks to 0 and resets the saved cache progress;
                // for other tracks it only resets the cache progress, which needs the cache
                // service. The rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean done;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            done = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            done = true;
                        }
                        else {
                            done = false;
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Unknown groups go to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog, title and menu state, then
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded by the
     * manager and arrives by broadcast, while a fixed one is built from resources at once. When
     * the manager is busy, only the flags are set and progress shows if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284733_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the initial -1 is replaced; later calls keep the chosen value.
        if (themeColor == -1) {
            themeColor = AppNameHelper.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open dialog both count as pending track info.
            trackInfoPending = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // A restored instance never auto-plays.
        initialLoad = savedInstanceState == null;
        if (!Audio284733_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio284733_track_types,
                    R.array.Audio284733_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load normally accepts a saved playlist up to 86,400,000 ms, that is 24
                // hours, old, and passes 0 while a track-info dialog is open or pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio284733/playlist_770095_504518_284733";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio284733_track_files,
                        R.array.Audio284733_track_titles,
                        R.array.Audio284733_track_descriptions,
                        R.array.Audio284733_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio284733_track_types, R.array.Audio284733_track_files);
            }
            if (Audio284733_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the stream with id 3 while this activity is in front.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    /**
     * The info dialog gets a fresh view on each build, and both its click and cancel listeners
     * clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it cancels the
     * loader and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            // Removing the dialog makes the next showDialog build a new one
                            // instead of reusing this one.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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

    /**
     * Forces the share action into the toolbar with its icon when sharing is enabled and removes
     * it otherwise. The refresh item is kept only when needed, and deferred progress is shown once
     * it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The loader is cancelled so that no result arrives after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Repeat entries need a playlist and fall through otherwise. Share builds its text from the
     * service when it is prepared, skipping the no_track text, then adds a web uri; otherwise it
     * uses the current playlist item, and as a last resort a text naming the app. Shuffle entries
     * return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so setupList can restore it.
        savePosition();
        retaining = false;
    }

    /**
     * For the info dialog, it fills the title, or a placeholder when there is none, and shows each
     * section only when its text is non-empty. For the progress dialog, it starts a loader for the
     * pending item or removes the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The artist, album, year, stream and description sections follow one pattern:
                // heading, divider and text all shown with the text set, or all gone.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Posting the scroll applies the saved offset after the new text has been
                        // laid out.
                        final ScrollView scrollview =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // The item is captured in a final local so the listeners report on the item that was
            // requested.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Remote metadata from ShoutCast server.
                    if (isNewSource(item.uri)) {
                        // Live streams fetch remote metadata unless the uri was the last one
                        // reported as bad.
                        pendingTrackItem = item;
                        TrackInfoLoader.Listener siteListener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata metadata) {
                                showTrackInfoAndPrompt(item, metadata);
                            }

                            @Override
                            public void onBadContent(String uri) {
                                lastBadHtml = uri;
                            }
                        };
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(siteListener);
                        trackInfoLoader = loader;
                        loader.execute(new String[]{item.uri});
                    }
                    else {
                        // For the uri last reported as bad, the fetch is skipped and the dialog
                        // shows the item's own fields with the empty metadata.
                        showTrackInfoAndPrompt(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoLoader.Listener fileListener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(TrackMetadata metadata) {
                            showTrackInfoAndPrompt(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        // Asset file metadata.
                        AssetTrackInfoTask loader = new AssetTrackInfoTask(fileListener);
                        // Assets are read through a file descriptor, and the path is prefixed with
                        // the playlist folder when it has one.
                        trackInfoLoader = loader;
                        try {
                            String fileUri = item.uri;
                            String mediaPath = playlist != null ? playlist.folder : null;
                            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            // With a null or empty folder, the uri alone is the asset path.
                            String assetPath = mediaPath != null && ! "".equals(mediaPath)
                                    ? mediaPath + "/" + fileUri : fileUri;
                            // openFd throws IOException when the asset is absent or stored
                            // compressed.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException exception) {
                            // On failure the dialog shows the item's fields without metadata.
                            exception.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        showTrackInfo(item, null);
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are local files, and their uri goes to LocalTrackInfoTask.
                        LocalTrackInfoTask loader = new LocalTrackInfoTask(fileListener);
                        trackInfoLoader = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, as when state was restored after the fetch ended, the
                // stale progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
     * The request code is the type passed from setWithPermission, and pendingIndex supplies the
     * position. A denial only clears the pending request, as every outcome does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, ads refresh and the playlist is brought up to date by the
     * manager's status: EXPANDED expands again, SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio284733_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back. The scroll offset is taken only while the info dialog is
     * open, and the pending item only when a fetch is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key must match the string onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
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
     * Refreshes the player type, binds to the service once, registers the service, ringtone and
     * playlist receivers (each guarded so a repeated start does not register twice), then
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // does the rest.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds, unregisters every receiver and drops cached views so the next start
     * finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio284733_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens once a bind has been requested, even before the connection arrives.
        // Unbinding a connection the system does not know throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        // A null title view also makes the next updateSeekBar fetch the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int afterColor) {
        // A title color of -1 leaves the control background alone, but the other color is still
        // applied.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout contentFrame =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (contentFrame != null) {
                contentFrame.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(afterColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * falls back to expanding from resources, and ERROR with ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    // wasPlaying is computed before the field is replaced, against the old
                    // playlist; it is true when the service has no playlist or holds the same one.
                    wasPlaying = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Modes are taken from preferences before the swap, so the user's choices override
                // whatever the loaded file holds.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.PlaylistMode originalShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio284733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();
                    // The loaded playlist is saved again right away with its new modes.
                    savePlaylistState();
                    // wasPlaying can be true only when audioService was non-null above.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // A paused service holding this playlist makes the time blink, as it does on
                    // bind.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that nothing is saved here, since the expand request
                // already asks the manager to save, and the refresh progress is hidden.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.PlaylistMode originalShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio284733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. State changes
     * update the buttons, blinking and time, position changes move the bar, text changes set the
     * title and errors replace it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the title and the pause button and resets the time to
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn so each one shows the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String currentTime = TimeFormat.format(position);
                        setCurrentTime(currentTime);
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A real text arriving while the service is
                    // stopped and a real title is shown becomes blank; for example "Song" after a
                    // stop shows nothing rather than the old track.
                    String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache status of the playlist items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute.
         */
        Audio284733 owner;

        /**
         * For each playlist item the cache knows, it clears the cached flag unless cleanup is
         * enabled and the file exists, starts queued downloads when auto-download is on, and marks
         * PLAYING or STREAMING items STOPPED unless they are the current track. It then sets the
         * current track to STREAMING, PLAYING or PAUSED. It stops early when cancelled and returns
         * whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cleanupEnabled = CacheSettings.isCleanupEnabled();
                boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = isPlayingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < tracks && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String sourceUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(playingItem);
                            if (owner.audioCacheService.contains(sourceUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(sourceUri);
                                if (cacheItem.cached) {
                                    // With cleanup disabled the flag is cleared even when the file
                                    // is on disk; with it enabled, the flag stays only while the
                                    // file exists.
                                    boolean canKeepCache = cleanupEnabled && owner.isCachedFileOnDisk(sourceUri);
                                    if (!canKeepCache) {
                                        owner.audioCacheService.setFlag(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items download only when auto-download is on; a queued
                                // item that does not download still skips the stop check because
                                // of the else.
                                if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) &&
                                        (! isPlayingCurrent || ! isCurrent)) {
                                    owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set last, so it overrides the STOPPED
                            // that the branch above may not apply to it.
                            if (isPlayingCurrent && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int tracks = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < tracks && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String sourceUri = audioItem.uri;
                            if (owner.audioCacheService.contains(sourceUri)
                                    && owner.audioCacheService.getItem(sourceUri).cached
                                    && !(cleanupEnabled && owner.isCachedFileOnDisk(sourceUri))) {
                                owner.audioCacheService.setFlag(sourceUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
                changed = false;
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
