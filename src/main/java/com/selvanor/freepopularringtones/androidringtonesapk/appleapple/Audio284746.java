/*
 * Shows one playlist of audio tracks, binds to AudioService to play them, and keeps the player
 * controls, seek bar and track list in step with the service's broadcasts. The playlist comes
 * either straight from resource arrays or, when expandable, from Audio284746_PlaylistManager,
 * which loads, expands and saves it as a JSON file and answers through PlaylistManagerReceiver.
 * Control requests go to the service as startService intents, while the binding gives direct calls
 * such as getPosition and seekTo. Many handlers act only when isCurrentPlaylistPlaying confirms
 * the service holds this playlist. A track's context menu uses its group id to pick the action and
 * its item id to carry the track index, leading to track info dialogs, sharing, cache actions or a
 * permission chain that ends in SetRingtoneService. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local playlist and the service's playlist.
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
import android.content.res.Resources;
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

import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.PlaylistMode;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the list adapter's click and context menu listener and the click listener of
 * every control button, so the three callbacks below receive all user input. Several cached views,
 * receivers and binding flags are reset in onStop and rebuilt in onStart or on first use, so code
 * should not assume any of them survives a stop.
 */
public class Audio284746 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the context menu for one row. Every item uses the row position as its item id, which
     * onContextItemSelected reads back as the track index, and the group id picks the action: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info. An invalid position leaves the
     * menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item still gets the
                // ringtone, notification, alarm and share entries under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; hasTelephony also answers true when no
            // TelephonyManager can be obtained.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for one item. With a title, any non-empty artist, album and year are
     * appended in brackets in that order, joined by commas; for example title Song, artist Band
     * and year 1999 give Song (Band, 1999), and title Song with only year 1999 gives Song (1999).
     * A web URI is then appended after a space. The result is passed as the argument of the
     * listening_to string, so even a null item yields that string with an empty argument.
     */
    private String buildTrackTitle(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + trackArtist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + trackAlbum;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + trackYear;
                    }
                    nowPlaying += ")";
                }
                if (item.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String trackUri = item.uri;
                // Without a title there are no brackets; a non-empty URI alone becomes the text,
                // and an item with neither leaves the argument empty.
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlaying += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /** Get external storage permission when required to save ringtones
     *
     * @param trackIndex Index of the enclosure in the current playlist to set as the ringtone
     */
    private void requestStoragePermission(int type, int trackIndex) {
        // Both pending fields are stored first because the permission reply arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex. The request code given to the
        // system is the type itself, 1, 2 or 3, matching the cases handled there.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        // When the permission is missing the request is asynchronous, so this method returns with
        // the pending pair still set and the work continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested when the user confirms.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button asks for the permission with the stored type
                                // as request code; any other button clears the pending pair so a
                                // stale track index cannot be applied later.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio284746.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                // Dismissing the dialog without pressing a button also clears the pending pair.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types 1, 2 and 3 map to the ringtone, notification and alarm slots of
                // RingtoneManager; any other value sets nothing but still clears the pending pair
                // below.
                case 1 :
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no system callback follows when the permission was already
            // held.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Asks the user to allow changing system settings, needed to set ringtones. */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stores the pending action and asks for confirmation. On confirm it opens the system
        // screen for changing settings for this package with request code 50, and onActivityResult
        // resumes the chain into requestStoragePermission once access is granted.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
                                // Request code 50 is the value onActivityResult checks to resume
                                // the ringtone request after the user returns.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                // Declining clears the pending pair, which ends the ringtone
                                // chain.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener object is passed to both builder calls, so it must handle every button
        // itself by switching on which, as both callers do; cancelling goes to the separate cancel
        // listener.
        new AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks Audio284746_PlaylistManager, started as a service, to load the playlist saved in
     * Audio284746_playlist.json, passing maxAgeMillis as the max-age extra. onCreate passes a day
     * normally and 0 while restoring a track info dialog, and onRestart passes a day. The outcome
     * comes back as a PlaylistManagerReceiver broadcast, so nothing is returned here.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.action.LOAD",
                null, Audio284746.this, Audio284746_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284746_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        Audio284746.this.startService(intent);
    }

    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState, restored in
     * onCreate, applied by a posted scrollTo when the description is shown, and reset to 0 for
     * each newly loaded dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog (id 2). setTrackInfo fills them, onPrepareDialog hides every
     * section whose text is empty, and all survive recreation through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState; null
     * until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Item whose track info is being loaded while the progress dialog (id 3) is up. It is saved as
     * GettingTrackInfo so a recreated activity knows a load was under way, and cleared when
     * results arrive, on failure, on cancel and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running loader task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose info fetch reported bad content. isNewBadHtml compares
     * against it so the same stream is not fetched again, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be visible; set when it is shown, cleared by its
     * button or by cancelling, and saved so a recreated activity loads with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist is built by the manager service rather than straight from resource
     * arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a first creation with no saved state. It asks whichever of onServiceConnected or
     * refreshTrackList first sees both a playlist and the service to start track 0, and is then
     * cleared so this happens once.
     */
    private boolean needsPlaylistLoad;

    private static boolean useTrackInfo = true;

    private boolean retainingInstance;
    /**
     * Handlers call recyclerView.getAdapter() directly, so the view is expected to be found in
     * onCreate before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction left it in onCreateOptionsMenu; while
     * it is null, showRefreshItem defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh indicator requested before the options menu existed; onCreateOptionsMenu
     * applies it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Tracks shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's playlist after a load or expand, so other
     * code should not keep an older reference.
     */
    private Playlist playlist;

    /**
     * -1 means not yet set; onCreate fills it once, and it is passed to AppNameHelper.getAppName
     * for the fallback share text.
     */
    int accentColor = -1;

    /** Ringtone action (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1. */
    private int pendingRingtoneType = -1;

    /** Index of the audio track to set as the ringtone while a permission is requested, or -1. */
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide when to blank
     * the title, and saved so the title survives recreation.
     */
    private String statusText;
    private CacheSession playlistLoader;
    /**
     * Cached views. onStop nulls trackTitleView and seekBar, and the setters look their view up
     * again when they find null, so a stop does not leave a reference to an old view.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for active controls and for inactive indicators; these starting values are replaced by
     * applyThemeColors, first called at the end of onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    @SuppressWarnings("unused")
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a
     * bindService call that may not have connected yet. onStart binds only when both are false and
     * onStop unbinds when either is true, which keeps bind and unbind paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Switches for the context menu entries and the share action, checked by onCreateTrackMenu,
     * onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /** Receives broadcasts from {@link AudioService} */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart, then unregistered and nulled in onStop; the null checks in onStart
     * keep each receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Handle to a {@link CacheSyncTask} used to sync cached files */
    private CacheSyncTask cacheSyncTask;

    /**
     * Service instances taken from the binders in the connection callbacks; null until connected,
     * and audioService is nulled again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * One toast is reused by showToast, so each new mode message replaces the text of the previous
     * one.
     */
    private Toast toast = null;

    // Toggled by the blink timer; the next visibility of the current time.
    private boolean blinkVisible = false;

    // Handler that blinks the current time when we are not playing.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each run flips the current time view between visible and invisible, which makes it
        // blink; the Playing, Stopped and Preparing broadcasts stop the timer and force the view
        // visible again.
        @Override
        public void run() { if (timeCurrentView != null) { timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible; } } });

    // Posts track info results to the UI thread.
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the seek bar and starts the blink if
        // playback is paused. It then reconciles playlists: a service with no tracks receives this
        // playlist without autostart, and a service already holding the same playlist lends its
        // instance so list and service share one current index. Finally it sets the shuffle and
        // repeat icons from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(svcList)) {
                    // Share the service's playlist instance so the list reflects the current track
                    playlist = svcList;
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                // Same start rule as refreshTrackList: a stopped service, or one paused on a
                // different playlist, is sent track 0. Whichever place first sees both the
                // playlist and the service does this, and clearing the flag keeps the other from
                // repeating it.
                if (needsPlaylistLoad) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    needsPlaylistLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /** Callbacks for binding to the cache service */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache(CACHE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnection drops the loader session; audioCacheService itself is not nulled, so
            // code that tests it for null still sees the old instance.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /** Gets current player position from the service and updates seek bar progress */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second while it plays: it copies the position in milliseconds
        // into the seek bar and the time label, and reposts itself only while isPlaying is still
        // true, so the loop ends on pause or stop. A null seekBar, as after onStop, also ends it.
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means no position is available yet, and the label then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(formatTimeOf(position));
            } else {
                // This happens for streams and when the track has not downloaded enough to start
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Lowercases the type name and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio284746_activity_title);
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
        // Names of parent activity classes, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the whole playlist to the service and starts its current index, or 0
            // without a playlist; with no service known the button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", trackIndex);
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
            // When the service does not hold this playlist, previous only changes which row is
            // current, so a later play starts from there.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts
            // as on, so the next press turns it off.
            PlaylistMode mode = getShuffleMode();
            if (mode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step stores the mode
            // and shows its own toast.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        // RecyclerView.NO_POSITION (-1) as item id marks menu items that do not come from
        // onCreateTrackMenu. They go to super unchanged.
        if (index == RecyclerView.NO_POSITION) {
            result = super.onContextItemSelected(item);
        } else {
            result = true;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one path: if the app may write settings
                // it goes to the storage permission step, otherwise it asks for that access first.
                // The number passed, 1, 2 or 3, travels through both steps as the pending type.
                case 1: // MENU_GROUP_RINGTONE
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // MENU_GROUP_NOTIFICATION
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // MENU_GROUP_ALARM
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // MENU_GROUP_SHARE
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // An empty result from buildTrackTitle is replaced by the
                                // listening_to string built around the app name.
                                String uriText = buildTrackTitle(audioItem);
                                if (uriText.length() == 0) {
                                    uriText = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, uriText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // MENU_GROUP_TRACK_INFO
                    // Track info stores the item and shows progress dialog 3; its onPrepareDialog
                    // starts the loader, and the result later swaps it for dialog 2.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            audio.type.isLiveStream();
                            pendingTrackItem = audio;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // MENU_GROUP_QUEUE_DOWNLOAD
                    // Queue download and plain download differ only in the last download argument
                    // and the AUTOPLAY extra, true here and false for group 12. A bound cache
                    // service is called directly; otherwise the service is started with a DOWNLOAD
                    // intent carrying the URI.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        // Streams and non-cacheable items are skipped without any message.
                        if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download immediately if service is already bound
                                audioCacheService.download(audio.uri, false, true);
                            } else {
                                // Start the service and let it download
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // MENU_GROUP_DOWNLOAD
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download immediately if service is already bound
                                audioCacheService.download(audio.uri, false, false);
                            } else {
                                // Start the service and let it download
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // MENU_GROUP_CANCEL_DOWNLOAD
                    // Cancelling a download needs the bound cache service; without it the choice
                    // has no effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;
                case 14: // MENU_GROUP_PLAY
                    // Play and play from beginning both go through playTrack, which already resets
                    // resumePosition to 0.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // MENU_GROUP_PLAY_FROM_BEGINNING
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // MENU_GROUP_PAUSE
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act on the whole service, not on the chosen row. They
                            // are sent only when the service holds this playlist and the row is
                            // its current track.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 17: // MENU_GROUP_STOP
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 18: // MENU_GROUP_SEEK_TO_BEGINNING
                    // On the service's current track, seek to beginning moves the player to 0 and
                    // also zeroes the stored cache progress. On any other track only the cache
                    // progress is zeroed, which needs the bound cache service. The list is redrawn
                    // whenever either happened.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updateList = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                updateList = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                    updateList = true;
                                }
                            }
                            if (updateList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19: // MENU_GROUP_DELETE
                    // Delete works with or without a bound cache service; when unbound it starts
                    // the service with a DELETE intent for the URI.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audio.uri);
                            } else {
                                // Start the service and let it delete the file
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row tap
        // plays that row.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284746_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the id the inflated layout root already has instead of replacing it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are also looked up lazily in updatePlayPauseButtons, which keeps only one of
        // play and pause visible at a time.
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
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppNameHelper.getAppNameResId(this);
        }

        boolean loadCurrentTrack = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info load in progress or a visible info dialog means this is a recreation in the
            // middle of a dialog, and loadCurrentTrack then forces a max age of 0 below.
            loadCurrentTrack = pendingTrackItem != null || showingTrackInfo;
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only on a first creation, so a rotation does not restart playback.
        needsPlaylistLoad = savedInstanceState == null;
        // While the manager is still loading, no second load is started here; this instance waits
        // for the manager's broadcasts instead.
        if (!Audio284746_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio284746_track_types, R.array.Audio284746_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the max age;
                // restoring a track info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !loadCurrentTrack ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes, and the list is filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio284746/playlist_770095_504518_284746";
                Playlist.PlaylistExpander resources = builder.fromResources(this,
                        R.array.Audio284746_track_files,
                        R.array.Audio284746_track_titles,
                        R.array.Audio284746_track_descriptions,
                        R.array.Audio284746_track_types);
                resources.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the expandable flag here; a recreation keeps the
                // saved one.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio284746_track_types, R.array.Audio284746_track_files);
            }
            // If an expand is running the refresh indicator is requested; with no menu yet this
            // only sets startProgressWhenReady.
            if (Audio284746_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply swatch colors
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the two dialogs. Id 2 is the track info dialog built around trackInfoView and
        // filled in onPrepareDialog; both ways of closing it clear showingTrackInfo. Id 3 is an
        // indeterminate progress dialog whose cancel stops the loader and removes the dialog so it
        // is rebuilt next time.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing more when no task exists, for example after the
                        // results already arrived.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then asks the manager to rebuild the
                // playlist; the refresh indicator stays until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.share:
                // Share prefers the service's now-playing text when it is prepared, skipping the
                // no_track placeholder, and appends the current item's web URI. Without a prepared
                // service it describes the list's current item, and if all of this is empty the
                // app name fills the listening_to string. For example text Song with URI U gives
                // the listening_to string for Song, a space, then U.
                String uriText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        uriText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (uriText.length() > 0) {
                            uriText += " ";
                        }
                        uriText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    uriText = buildTrackTitle(playlist.getCurrentItem());
                }
                if (uriText.length() == 0) {
                    uriText = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, uriText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of hiding the
                    // title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout of the new text, restoring
                        // the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The listeners capture this local copy, so a later change to pendingTrackItem does
            // not alter which item the results are shown for.
            final AudioItem taskItem = pendingTrackItem;
            if (taskItem != null) {
                if (taskItem.type.isLiveStream()) {
                    // A live stream is fetched remotely unless its URI is the last one that gave
                    // bad content, which shows empty metadata at once; a null URI is not fetched
                    // either.
                    if (isNewBadHtml(taskItem.uri)) {
                        pendingTrackItem = taskItem;
                        TrackInfoLoader.Listener l = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata metadata) {
                                showTrackInfo(taskItem, metadata);
                            }

                            @Override
                            public void onBadContent(String uri) {
                                // Records the stream so the next request for it skips the fetch.
                                lastBadHtml = uri;
                            }

                            @Override
                            public void onError(String message) {
                                showTrackInfo(taskItem, TrackMetadata.empty());
                            }
                        };
                        // Only the remote task's listener handles onBadContent; the asset and
                        // local loaders use a listener without it.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(l);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{taskItem.uri});
                    } else {
                        showTrackInfo(taskItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = taskItem;
                    TrackInfoLoader.Listener l = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(TrackMetadata metadata) {
                            showTrackInfo(taskItem, metadata);
                        }

                        @Override
                        public void onError(String message) {
                            showTrackInfo(taskItem, TrackMetadata.empty());
                        }
                    };
                    // Assets live under the playlist's folder when it has one; for example folder
                    // tones and URI a.mp3 give tones/a.mp3. If openFd throws IOException, for
                    // instance for a missing asset, the dialog shows empty metadata.
                    if (taskItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(l);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = taskItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = (folder != null && !"".equals(folder)) ?
                                folder + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The failure path mirrors showTrackInfo, posting the switch from
                            // dialog 3 to dialog 2 instead of doing it inside onPrepareDialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(taskItem, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is read from its URI
                        // by LocalTrackInfoTask.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(l);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{taskItem.uri});
                    }
                }
            } else {
                // With no pending item, as after a cancelled load, the progress dialog is removed
                // again through a posted call rather than inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem checkedItem;
        checkedItem = menu.findItem(R.id.shuffle_mode);
        if (checkedItem != null) {
            SubMenu shuffleModeMenu = checkedItem.getSubMenu();
            if (shuffleModeMenu != null) {
                PlaylistMode shuffleMode = getShuffleMode();
                checkedItem = shuffleModeMenu.findItem(shuffleMode == PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        checkedItem = menu.findItem(R.id.repeat_mode);
        if (checkedItem != null) {
            SubMenu repeatModeMenu = checkedItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemID;
                switch (repeatMode) {
                    case OFF :
                        repeatModeItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        repeatModeItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        repeatModeItemID = R.id.repeat_mode_all;
                        break;
                    default :
                        repeatModeItemID = R.id.repeat_mode_off;
                        break;
                }
                checkedItem = repeatModeMenu.findItem(repeatModeItemID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1 :
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio284746_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onStart() {
        super.onStart();
        Intent audioIntent;
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            audioIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START",
                    null, Audio284746.this, AudioService.class);
            audioIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when needed; the connection result arrives in
            // serviceConnection.onServiceConnected.
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio284746_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Nulling these ends the progress loop and makes later updates look the views up again;
        // because trackTitleView is null, the next updateSeekBar also copies the service's
        // now-playing text into the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            // Apply new primary color to music control background
            toolbarColor = primaryColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Callers that read positions from the service test for -1 first and show 0:00 themselves
     * before reaching TimeFormat.
     */
    private String formatTimeOf(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays named in the
     * extras and then save it to Audio284746_playlist.json. A bare expander holding the id, load
     * mode and current modes is handed over first through the static setPlaylist, while the intent
     * itself carries only resource ids, the file name and the save flag. The refresh indicator
     * starts, or is deferred until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio284746_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio284746/playlist_770095_504518_284746";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio284746_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio284746_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio284746_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio284746_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio284746_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284746_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshItem();
    }

    /** Updates the track list and state after the playlist changes
     *
     */
    private void refreshTrackList() {
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps one adapter across loads. The list then scrolls to the listIndex row stored by
        // savePlaylistState in the activity's own preferences, 0 when nothing is stored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio284746);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // On a fresh start, play the first track unless the service is already playing this playlist.
            if (needsPlaylistLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence reads as isStopped() || (isPaused() && !samePlaylist). A
                // stopped service always gets track 0. A paused service only gets it when paused
                // on some other playlist, so a paused track of this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                needsPlaylistLoad = false;
            }
        }
    }

    /** Selects the track and asks the audio service to play it. */
    private void playTrack(int trackIndex) {
        // The index is marked current even when nothing is sent. The play intent goes out only if
        // the adapter has an item at that index and the service is known. Clearing trackTitleView
        // makes the next updateSeekBar copy the service's now-playing text into the title, and
        // when not yet bound the same play intent is used to bind.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist that isSamePlaylist accepts as this one, whether
        // or not it is playing; handlers use it as the test that the service belongs to this
        // screen.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null and throws
     * IllegalArgumentException for a stored name with no matching constant, so the fallbacks below
     * run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL;
     * setShuffleMode writes that key in the same preferences file.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the first fully visible row, with -1 turned into 0, plus the playback state name and
     * current index to the activity's private preferences. commit writes synchronously, so the
     * values are stored before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Picks primary from the swatch or, for -1, from the foreground color of the toolbar theme,
     * then derives secondary as the inactive shade for that theme and tints every control. If the
     * theme attribute resolves to 0, primary keeps its previous value and secondary equals
     * primary.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }

        // Shuffle and repeat indicators use a secondary color derived from the toolbar theme.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleViewLocal = (TextView) findViewById(R.id.track_title);
        if (trackTitleViewLocal != null) {
            trackTitleViewLocal.setTextColor(primaryColor);
        }
        TextView timeCurentViewLocal = (TextView) findViewById(R.id.time_current);
        if (timeCurentViewLocal != null) {
            timeCurentViewLocal.setTextColor(primaryColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalViewLocal = (TextView) findViewById(R.id.time_total);
        if (timeTotalViewLocal != null) {
            timeTotalViewLocal.setTextColor(primaryColor);
        }
    }

    /**
     * SEQUENTIAL, and any other mode not listed, resets the shuffle drawable and dims it with the
     * secondary color; SHUFFLE only recolors with the primary color and keeps the current
     * drawable.
     */
    private void updateShuffleIcon(PlaylistMode playlistMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            final Resources res = getResources();
            switch (playlistMode) {
                case SEQUENTIAL :
                default :
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Below Android 6.0 there is no separate grant for changing system settings, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio284746.this);
        }
        return true;
    }

    /**
     * Cache file name requested from AudioCacheService as soon as it connects.
     */
    private static final String CACHE_NAME = "Audio284746_cache.dat";

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling on SHUFFLE,
     * then updates the icon, stores the name under PLAYLIST_MODE and shows the message when it is
     * non-empty. A null message, as from the options menu, changes the mode without a toast.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        Playlist managerPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            managerPlaylist = audioService.getPlaylist();
        } else {
            managerPlaylist = null;
        }
        if (managerPlaylist != null) {
            managerPlaylist.shuffleMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is shuffled again only when hasSameOrder reports false
                    // against the local list, or when there is no local list.
                    if (!managerPlaylist.hasSameOrder(playlist)) {
                        managerPlaylist.shuffle();
                    }
                } else {
                    managerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, stores it under
     * REPEAT_MODE and shows the message when one is given; the service is told even when no
     * playlist exists yet.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any mode not listed show the plain repeat icon in the secondary color; ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both ending in the primary color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            final Resources res = getResources();
            switch (repeatMode) {
                case OFF :
                default :
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * action with the file name; the PLAYLIST_SAVED reply is not acted on by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.action.SAVE",
            null, Audio284746.this, Audio284746_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284746_playlist.json");
        Audio284746_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Fills the track info fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // With stream metadata the title gets the stream's title after a blank line, for example
        // Radio, an empty line, then Now Song, and the shoutcast text lists status, listeners,
        // peak, maximum and bitrate. Without metadata only the item title and description are
        // used. Artist, album and year are emptied in both cases, so onPrepareDialog hides those
        // sections.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (online 0 is offline), current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Ends the track info task and shows the track info dialog on the UI thread. */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared on the calling thread, while the swap from
        // progress dialog 3 to info dialog 2 is posted with the scroll reset to the top.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Hands a newly loaded playlist to the audio service, keeping its current track. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Gives the service a newly loaded playlist while keeping the track it plays. A service
        // holding a different playlist is left untouched. For an older copy of this playlist the
        // current index carries over: the old index stays if its item still matches the service's
        // current item, otherwise that item, or its URI, is looked up in the new list. Example:
        // the service plays X at old index 3 and the new list holds X at 5, so the new current
        // index becomes 5. The playback state is copied and the service receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Playlist.prepare() is a static call made before any comparison here; its order
                // against equals and isSamePlaylist is kept as is.
                Playlist.prepare();
                // The receivers assign playlist to the new list before calling this, so the
                // service list is compared with the new one, and when they are equal the index
                // mapping is skipped.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                            audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()
                    )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1, fails isValidIndex and leaves the new
                    // list's own current index.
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
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service is playing. activity must be set before execute, because doInBackground reads it
     * without a check. A TRUE result means at least one entry changed, and onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio284746 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            final AudioCacheService cacheService = activity.audioCacheService;
            final Playlist list = activity.playlist;
            boolean result = false;

            if (list != null && cacheService != null) {

                final boolean keepFiles = CacheSettings.isCleanupEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // With a service, queued entries are downloaded when auto-download is on, PLAYING
                // or STREAMING entries for any track other than the service's current one become
                // STOPPED, and the current track is marked by the live player state.
                if (activity.audioService != null) {

                    boolean playingPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list the service does not hold, AudioItem.empty() is compared instead,
                    // so no row counts as the same track.
                    AudioItem audioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = list.size();
                    // isCancelled is checked before every item, so onStop's cancel(true) ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem trackItem = list.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean sameTrack = trackItem.isSameAs(audioItem);
                            boolean fileExists;
                            if (cacheService.contains(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.cached) {
                                    // A cached entry keeps its flag only when cached files are kept
                                    // and the file is still on disk; otherwise the flag is
                                    // cleared.
                                    if (keepFiles && cacheService != null &&
                                        uri != null && uri.length() > 0) {
                                        // getPath gives the cache file for the URI; only its
                                        // existence is checked.
                                        File file = new File(cacheService.getPath(uri));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        cacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries are downloaded only for cacheable, non-live
                                // items, with both flags false.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !sameTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // When the service is neither playing nor paused, the current track
                            // keeps whatever status it already had.
                            if (playingPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only cached entries are checked; playback
                    // statuses are left alone.
                    final int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = list.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean fileExists;
                            if (cacheService.contains(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.cached) {
                                    if (keepFiles && cacheService != null &&
                                        uri != null && uri.length() > 0) {
                                        File file = new File(cacheService.getPath(uri));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        cacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (list != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean b = (Boolean) o;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && b.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service holds this playlist.
     * STATE_CHANGED switches buttons, seek bar and blink and then redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only handle broadcasts when the playlist matches the service's playlist.
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
                intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a missing extra
                // throws NullPointerException and an unknown name IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                }
                // The list is redrawn after every state change so its rows can follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formattedTime = formatTimeOf(position);
                    setTimeCurrent(formattedTime);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped is blanked when the title shows anything other than no_track.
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
                // An ERROR broadcast that carries a message puts that message in the title.
                String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Only PHONE_TYPE_NONE gives false; a device reporting any phone type, or one where no
     * TelephonyManager can be obtained, counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone slot, that the device has telephony;
     * each failure shows a toast, most naming the slot. Then SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager slots throws IllegalArgumentException; the
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                typeName = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looks the view up on first use and skips quietly when the layout lacks it; setTrackTitle and
     * setTimeTotal follow the same pattern.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text can still be saved and
        // reapplied in onCreate.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this playlist, play otherwise;
     * for example a service playing another playlist still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility = isPlaying && isCurrentPlaylistPlaying() ? View.GONE : View.VISIBLE;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibility == View.GONE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibility == View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again each time and enables it only when the service holds this
     * playlist. Once the service is prepared it sets the range to the duration, shows position and
     * total time, copies the now-playing text when the title view was cleared, and starts
     * progressUpdater if playing. A user drag seeks the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String formattedTime = formatTimeOf(seekPosition);
                        setTimeCurrent(formattedTime);
                    } else {
                        // This happens for streams and when the track has not downloaded enough to start
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String formattedTime = formatTimeOf(duration);
                        setTimeTotal(formattedTime);
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Until the service is prepared the bar stays at 0 and its range is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from setProgress calls made by this class,
                        // which would otherwise seek the player to its own position.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String formattedTime = formatTimeOf(progress);
                            setTimeCurrent(formattedTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The buttons follow the service's playing state only in this enabled branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh view and clears the deferred request, so a hidden refresh is not
     * started again when the menu is rebuilt.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reacts to the manager service's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes and update the service and list; LOADED also saves it back and
     * refreshes the seek bar and blink, and EXPANDED hides the refresh indicator. NOT_LOADED
     * starts an expand, and an ERROR with status ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode shuffleMode;
            Playlist managerPlaylist;
            // Computed before playlist is replaced, so it records whether the service had no
            // playlist or the previous one of this screen; only then is the new list pushed to it
            // directly below.
            boolean sameService = (audioService != null) &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                managerPlaylist = Audio284746_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back with the stored repeat and shuffle
                    // modes assigned above.
                    savePlaylist();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();

                    boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
                    if (audioService != null && isCurrentPlaylistPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                managerPlaylist = Audio284746_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name with no
                    // PlaylistStatus constant; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            hideRefreshItem();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

}
