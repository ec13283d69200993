/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and lets the
 * user share a track, view its metadata, or hand it to SetRingtoneService as a ringtone,
 * notification or alarm sound. The playlist comes either straight from array resources in onCreate
 * or, when streams need expanding, from Audio284740_PlaylistManager; PlaylistManagerReceiver turns
 * that manager's broadcasts into the playlist field, the adapter's data and the service's
 * playlist. onStart binds the service and registers the receivers that onStop unregisters, so the
 * two must stay paired. AudioServiceReceiver copies playback state into the seek bar, time labels,
 * buttons and title, and shuffle and repeat modes live in shared preferences.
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
import android.graphics.Color;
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

import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.CacheItem.CacheState;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.PlaylistMode;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row-click and context-menu callbacks and the buttons' click listener
 * itself, so row taps, long-press menus and the control bar all land in this one activity and
 * share its playlist and service fields.
 */
public class Audio284740 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{

    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    /**
     * Action and extra keys for requests to Audio284740_PlaylistManager and for reading its
     * replies; the service side has to use identical strings or a request or reply goes
     * unrecognised.
     */
    private static final String ACTION_LOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS";
    /**
     * Name of the saved playlist file, passed with every load, save and expand request so all
     * three work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio284740_playlist.json";
    /**
     * Cache file name handed to the cache service through requestCache once it connects.
     */
    private static final String CACHE_FILENAME = "Audio284740_cache.dat";
    /**
     * Identifier given to every playlist this activity builds, whether from resources in onCreate
     * or in expandPlaylist, so both kinds of build share one id.
     */
    private static final String PLAYLIST_FACTORY_KEY = "Audio284740/playlist_770095_504518_284740";
    /**
     * Used as the name of the shared-preferences file that holds the shuffle and repeat modes.
     */
    private static final String ACTIVITY_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity";
    /**
     * Keys under which the enum names of the shuffle and repeat modes are stored; getShuffleMode
     * and getRepeatMode turn them back with valueOf, so renaming an enum constant makes an older
     * stored name throw IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Action of the intent used to bind the audio service in onStart; the extras below travel with
     * play requests and come back in service broadcasts.
     */
    private static final String ACTION_START = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY";
    /**
     * Sent to AudioCacheService with startService when no bound cache service is available.
     */
    private static final String ACTION_DOWNLOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE";
    /**
     * Broadcast actions from the audio service, all routed to AudioServiceReceiver through the
     * filter built in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR";
    /**
     * Broadcasts from SetRingtoneService, registered for SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR";
    /**
     * Replies from the playlist manager; PlaylistManagerReceiver takes the loaded or expanded
     * playlist from the manager's static getCurrentPlaylist rather than from the intent.
     */
    private static final String BROADCAST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.ERROR";

    /**
     * Marks a context-menu item whose ID carries no track index; onContextItemSelected passes such
     * items to the superclass.
     */
    private static final int NO_INDEX = -1;
    /**
     * These three values serve twice: as context-menu group IDs in onCreateTrackMenu and as
     * permission request codes, so onRequestPermissionsResult can switch on the same constants to
     * know which sound type to set.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Further context-menu group IDs; in every group the item ID is the track index, which is how
     * onContextItemSelected finds the track.
     */
    private static final int SHARE_TRACK = 4;
    private static final int TRACK_INFO_MENU = 6;
    /**
     * Group IDs for cache and playback actions handled in onContextItemSelected, with the same
     * item-ID convention.
     */
    private static final int AUTOCACHE_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_TRACK_MENU_GROUP_ID = 14;
    private static final int RESUME_TRACK_MENU_GROUP_ID = 15;
    private static final int PAUSE_TRACK_MENU_GROUP_ID = 16;
    private static final int STOP_TRACK_MENU_GROUP_ID = 17;
    private static final int RESET_TIME_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;
    /**
     * IDs for the managed dialogs of showDialog; they are numbered separately from the request
     * codes, so sharing the value 2 with REQUEST_SET_NOTIFICATION_SOUND causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult; it is
     * kept apart from 1 to 3 so onActivityResult can tell it from the permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Stays -1 until onCreate fills it from AppNameHelper; used to name the app in fallback share
     * text.
     */
    int sourceId = -1;

    // Audio stuff
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and setupRecyclerAdapter can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when audioServiceConnection connects and cleared in onDestroy; it is null before
     * binding, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheServiceConnection; while it is null, the download and delete paths fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list the adapter shows. It is replaced by the service's copy on connection when both
     * hold the same playlist, and by the manager's playlist on load or expand broadcasts.
     */
    private Playlist playlist;
    /**
     * Pending sound-setting request and track, where -1 means none. Both are stored before any
     * permission prompt because the permission and activity-result callbacks carry only a request
     * code; every denial, cancel or completion resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource arrays contain tracks that need expansion. It chooses between the
     * asynchronous manager path and building the playlist directly, and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. Whichever of setupRecyclerAdapter or
     * onServiceConnected first sees both a playlist and a service may start track 0 and then
     * clears it, so the startup play happens at most once.
     */
    private boolean needsStartupLoad;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is known. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private CacheSession cacheSession;
    /**
     * Cancelled and dropped in onStop so an unfinished scan does not touch the list after the
     * activity stops.
     */
    private CacheScanTask cacheScanTask;
    /**
     * Last toolbar swatch colour, applied as the control bar's background.
     */
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so a new message replaces the old text instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Defaults only; applyToolbarColors recomputes both from the theme during onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceStarted is raised when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, which covers a bind whose connection has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private MenuItem refreshMenuItem;
    /**
     * Spans in milliseconds: MINUTE is 60,000, HOUR is 3,600,000 and DAY is 86,400,000, the last
     * one used as the maximum age of the saved playlist file.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR   = 60 * MINUTE;
    private static final long DAY    = 24 * HOUR;
    /**
     * Feature switches that gate both the context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    // Status Bar
    private String statusText;
    /**
     * Looked up lazily and cached; onStop clears trackTitleView and seekBar so they are looked up
     * again, and playTrackAt clears trackTitleView to make updateSeekBar refresh the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Playback Controls
    private boolean blinkOn = false;
    /**
     * Created with no Looper argument on the thread that builds the activity, so posted runnables
     * run on that UI thread; track-info callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track Info Dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible; its button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information the loading dialog is fetching; it is parcelled into the bundle so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata loader, cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI whose remote fetch last reported bad content, written from the loader listener's
     * onBadContent. isNewErrorHtml compares against it so that URI is not fetched again, and it is
     * saved in the bundle.
     */
    volatile String lastErrorHtml;
    /**
     * Inflated body of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;

    /**
     * Builds the share text for a track. Title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)", followed by a space and the URI when hasWebUri is true. Without a title
     * only the URI is used, with no parentheses. The result always passes through the listening_to
     * format string.
     */
    private String describeTrack( AudioItem track )
    {
        String msg = "";
        if  (track != null)
        {
            msg = track.title;
            if  ((msg == null) || (msg.length() == 0))
            {
                // An empty or missing title falls back to the URI, or to an empty string when that
                // is missing too; no artist or URI suffix is added in this branch.
                msg = (track.uri != null) && (track.uri.length() > 0) ? track.uri : "";
            }
            else
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Show the artist, album, and/or year, if available.
                if  (hasArtist || hasAlbum || hasYear)
                {
                    // The first field present opens the list and later ones are joined with ", ",
                    // so no leading comma appears whichever fields are missing.
                    msg += " (";
                    if  (hasArtist)
                    {
                        msg += artist;
                        if  (hasAlbum)
                        {
                            msg += ", " + album;
                        }
                        if  (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if  (hasAlbum)
                    {
                        msg += album;
                        if  (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if  (hasYear)
                    {
                        msg += year;
                    }
                    msg += ")";
                }

                // Append the track's URI if it has a source URI.
                if  (track.hasWebUri())
                {
                    // A separating space is added only when text already exists.
                    if  (msg.length() > 0)
                    {
                        msg += " ";
                    }
                    msg += track.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set
     * at once and the pending pair cleared. Otherwise the permission is requested, after an
     * explanation dialog when the platform asks for one, and the outcome arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void ensureStorageThenSet( int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if  (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before without opting out of further
            // prompts; the dialog explains why storage is needed before asking again.
            if  (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain permission usage and request again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch  (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored request code becomes the permission request code, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(Audio284740.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Declining clears the pending pair so a later result does not act on
                            // a stale track.
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Dismissing the dialog without a button is treated like declining.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // request permission, callback in Activity.onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // permission has been granted, continue as usual
            switch  (requestCode)
            {
                // Each request code maps to one RingtoneManager type; pendingTrackIndex equals
                // trackIndex here because it was just stored.
                case REQUEST_SET_RINGTONE:
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM_SOUND:
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after dispatch so the pair never outlives the request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer arrives asynchronously as BROADCAST_LOADED or BROADCAST_NOT_LOADED.
     */
    private void loadPlaylistFile( long maxAgeMillis )
    {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio284740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
        return;
    }

    /**
     * Fills the trackInfo* fields that onPrepareDialog shows, treating TrackMetadata.empty() as
     * missing metadata. Artist, album and year are always emptied here, so their rows are hidden
     * in the dialog.
     */
    private void applyTrackMetadata( AudioItem item, TrackMetadata meta )
    {
        // Compared by reference, so only the very instance returned by TrackMetadata.empty()
        // counts as missing metadata.
        if  ((meta != null) && (meta != TrackMetadata.empty()))
        {
            // Platform line separator used to join every line of the dialog text.
            String br = System.getProperty("line.separator");
            // A stream title goes below the playlist title with a blank line between, e.g. "My
            // Station", separator, separator, "Current Song".
            if  (meta.getTitle().length() > 0)
            {
                // Put the track's playlist information at the top of the description.
                trackInfoTitle = item.title + br + br +
                                 meta.getTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Stream status block: online or offline, chosen by online being non-zero, then
            // current and unique listeners, peak, maximum and bitrate, one per line through the
            // formatted string resources.
            trackInfoShoutcast = (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
                                 getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + br +
                                 getString(R.string.metadata_peak_listeners, meta.peakListeners) + br +
                                 getString(R.string.metadata_max_listeners, meta.maxListeners) + br +
                                 getString(R.string.metadata_bitrate, meta.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The playlist's own description is used whether or not metadata arrived.
        trackInfoDescription = item.description;
    }

    /**
     * Completion path of every metadata load. The task and pending item are cleared at once so
     * onSaveInstanceState no longer records a load in progress; the dialog swap is posted to the
     * handler so it runs on the UI thread whatever thread called the listener.
     */
    private void showTrackInfo( final AudioItem item, final TrackMetadata meta )
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if  (handler != null)
        {
            handler.post((new Runnable()
            {
                @Override
                public void run()
                {
                    // Kill the dialog.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // Fields are filled before showDialog because onPrepareDialog reads them when
                    // the dialog is shown.
                    applyTrackMetadata(item, meta);

                    // Show the track information.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // trackInfoScrollY was just reset, so a newly shown dialog starts at the top
                    // rather than at a restored position.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            }));
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, shuffling each when the
     * mode is SHUFFLE, then updates the button, persists the mode and shows a toast if a message
     * was given.
     */
    private void setShuffleMode( PlaylistMode mode, String msg )
    {
        if  (playlist != null)
        {
            playlist.shuffleMode = mode;
            if  (playlist.shuffleMode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold a different Playlist object from the activity's.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if  (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if  (servicePlaylist.shuffleMode == PlaylistMode.SHUFFLE)
            {
                // Shuffled only when hasSameOrder reports a different order from the activity's
                // list, which avoids a second shuffle when both already match; with no activity
                // playlist it is always shuffled.
                if  (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);
        // The mode name is written with commit, which is synchronous; getShuffleMode reads this
        // key back, so later reads see the preference rather than any playlist field.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if  (prefs != null)
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if  (prefsEd != null)
            {
                prefsEd.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEd.commit();
            }
        }

        // Menu paths pass null, so only the toolbar button toggles show a toast.
        if  ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only recolours the current icon; the other modes restore the plain shuffle icon and
     * the inactive colour.
     */
    private void updateShuffleButton( PlaylistMode mode )
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if  (button != null)
        {
            switch  (mode)
            {
                case SHUFFLE:
                {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the activity's playlist field
     * directly, then to the button and the stored preference.
     */
    private void setRepeatMode( RepeatMode mode, String msg )
    {
        if  (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if  (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if  (prefs != null)
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if  (prefsEd != null)
            {
                prefsEd.putString(PREF_REPEAT_MODE, mode.name());
                prefsEd.commit();
            }
        }

        if  ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS use the active colour, while
     * OFF and unknown values use the inactive one.
     */
    private void updateRepeatButton( RepeatMode mode )
    {
        ImageView button = findViewById(R.id.indicator_repeat);
        if  (button != null)
        {
            switch  (mode)
            {
                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Callers' click listeners switch on the which argument, and cancelListener handles dismissal
     * without a button press. The dialog is built and shown in one chain and not kept.
     */
    private void showConfirmDialog( String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(this);
        bld.setMessage(msg).
                a(clickListener).
                b(clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
        return;
    }

    /**
     * Shows exactly one of play and pause: pause only when starting is true and the service holds
     * this activity's playlist, play otherwise. Both views are looked up lazily.
     */
    private void updatePlayPauseButtons( boolean starting )
    {
        boolean onPlaylist = (starting && isPlayingPlaylist());
        if  (playButton == null)
            { playButton = findViewById(R.id.play); }
        if  (playButton != null)
            { if  (onPlaylist) { playButton.setVisibility(View.GONE); } else { playButton.setVisibility(View.VISIBLE); } }
        if  (pauseButton == null)
            { pauseButton = findViewById(R.id.pause); }
        if  (pauseButton != null)
            { if  (onPlaylist) { pauseButton.setVisibility(View.VISIBLE); } else { pauseButton.setVisibility(View.GONE); } }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service maps it to.
     */
    private boolean isCachedFile( String uri )
    {
        return  ((cacheService != null) &&
                 ((uri != null) && (uri.length() > 0)) &&
                 (new File(cacheService.getPath(uri)).exists()));
    }

    /**
     * False for a null URI or for the URI that last returned bad content, so onPrepareDialog skips
     * a remote fetch already known to fail.
     */
    private boolean isNewErrorHtml( String uri )
    {
        return ((uri != null) && !uri.equals(lastErrorHtml));
    }

    /**
     * Used on API 23 and later when the app cannot write system settings. After the user confirms,
     * the system screen opens, and onActivityResult continues with ensureStorageThenSet if the
     * permission was granted.
     */
    private void ensureWriteSettingsThenSet( int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch  (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package URI opens the settings page for this app directly.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping playback where it is.
     * A service with no playlist simply receives it. A service holding the same playlist has its
     * current track looked up in the new list and its state copied. A service playing any other
     * playlist is left untouched.
     */
    private void applyPlaylist( Playlist playlist )
    {
        if  ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if  (servicePlaylist != null)
            {
                Playlist.prepare();
                // this.playlist is the field, which the broadcast receiver has already set to the
                // argument, so this branch is taken when the service holds an equal list.
                if  (servicePlaylist.equals(this.playlist))
                {
                    // The service already plays this activity's playlist.
                }
                else if  (servicePlaylist.isSamePlaylist(playlist))
                {
                    // Find the service's current track in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index can be stale, so the item at that index is
                    // checked against the item the service is actually on.
                    AudioItem servicePlaylistCurrentTrack = ((trackIndex != -1) ? servicePlaylist.getItem(trackIndex) : null);
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if  ((trackIndex != -1) && AudioItem.areSame(servicePlaylistCurrentTrack, serviceTrack))
                    {
                        // The service's track matches the index it has in its playlist.
                    }
                    else
                    {
                        // We need to find the current service track in the new playlist.
                        if  (serviceTrack != null)
                        {
                            // Looked up by item first, then by URI as a looser match.
                            trackIndex = playlist.indexOf(serviceTrack);
                            if  (trackIndex == -1)
                            {
                                // Fall back to looking the track up by its URI.
                                trackIndex = playlist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // When no match is found, the new playlist keeps its own current index.
                    if  (playlist.isValidIndex(trackIndex))
                    {
                        // We found the service's current track in the new playlist.
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                else
                {
                    // The service is playing neither playlist, so leave it alone.
                    return;
                }

                // Copy the service's state to the new playlist.
                playlist.playbackState = audioService.getState();
            }

            // Reached both when the service had no playlist and after the matching branch; the
            // resume position is reset each time.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }

        return;
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast( String text )
    {
        if  ((text != null) && (text.length() > 0))
        {
            if  (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if  (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE asks for the theme's toolbar foreground colour; any other value is used
     * directly. The inactive colour is then derived from the toolbar theme colour and the active
     * one, and equals the active colour when the theme attribute is missing.
     */
    private void applyToolbarColors( int desiredColor )
    {
        // If the theme attribute resolves to 0 in the WHITE case, activeColor keeps its previous
        // value.
        if  (desiredColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if  (toolbarTheme != 0)
            {
                int color = ThemeUtils.getThemeColor(this, toolbarTheme);
                activeColor = ThemeUtils.getForegroundColor(color);
            }
        }
        else
        {
            activeColor = desiredColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if  (toolbarTheme != 0)
        {
            int color = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(color, activeColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if  (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if  (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if  (title != null)
        {
            title.setTextColor(activeColor);
        }

        TextView time = findViewById(R.id.time_current);
        if  (time != null)
        {
            time.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if  (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if  (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out inactive here; updateShuffleButton and updateRepeatButton
        // recolour them once a mode is known.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if  (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if  (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = findViewById(R.id.time_total);
        if  (durationView != null)
        {
            durationView.setTextColor(activeColor);
        }

        return;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type only. Each failure shows a long toast naming the problem,
     * and only success starts SetRingtoneService.
     */
    private void startSetRingtoneService( int trackIndex, int ringtoneType )
    {
        // Start the service to set this song as a ringtone.
        if  (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if  (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if  (item != null)
                {
                    if  (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A device whose TelephonyManager reports PHONE_TYPE_NONE can still set
                        // notification and alarm sounds but not the ringtone.
                        if  (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras under SetRingtoneService's keys.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

        return;
    }

    /**
     * Finds the total-time label lazily and does nothing if the layout lacks it.
     */
    private void setTotalTimeText( String text )
    {
        if  (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if  (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of a track: the cursor of the activity's playlist moves to index, the whole
     * playlist is handed to the service, and a play intent carries the index. The item is read
     * from the adapter, so index is an adapter position and must refer to the same list.
     */
    private void playTrackAt( int index )
    {
        if  (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assumed non-null here; onCreate assigns it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if  ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar, here or after binding,
            // fetch and show the new now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the controls; otherwise the seek bar is refreshed at
            // once.
            if  (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }

        return;
    }

    /**
     * Finds the current-time label lazily; a missing view is ignored.
     */
    private void setCurrentTimeText( String text )
    {
        if  (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if  (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType )
    {
        switch  (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM: return (getString(R.string.alarm_sound));
            case RingtoneManager.TYPE_NOTIFICATION: return (getString(R.string.notification_sound));
            case RingtoneManager.TYPE_RINGTONE: return (getString(R.string.ringtone));
            default: throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, followed by "_event".
     */
    private static String getAnalyticsEventName()
    {
        String analyticsTrackingLabel = "Audio";

        return (analyticsTrackingLabel.toLowerCase() + "_event");
    }

    /**
     * Background scan that reconciles each track's cache entry with the disk and with what the
     * service is playing, then refreshes the list if anything changed.
     */
    final class CacheScanTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio284740 owner;

        /**
         * Returns a Boolean telling whether any cache entry was changed. The loops check
         * isCancelled on every track, so a cancel from onStop ends the scan early.
         */
        @Override
        protected final Object doInBackground( Object[] tasks )
        {
            boolean playlistUpdated;
            // Without a cache service there is nothing to reconcile, and the result is false.
            if  ((owner.playlist != null) && (owner.cacheService != null))
            {
                // With cleanup enabled, only entries whose file is gone lose their cached flag;
                // with it disabled, every cached entry is reset. For example, a cached entry whose
                // file exists keeps its flag under cleanup and loses it otherwise.
                boolean updateOnly = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if  (owner.audioService != null)
                {
                    // sameAsServicePlaylist decides whether any track here can be the service's
                    // current track.
                    boolean sameAsServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // An empty item stands in for the service's item when the playlists differ.
                    AudioItem serviceItem = (sameAsServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = owner.playlist.size();
                    AudioItem playlistItem;
                    boolean sameAsServiceItem;
                    playlistUpdated = false;
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        playlistItem = owner.playlist.getItem(i);
                        if  (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            sameAsServiceItem = playlistItem.isSameAs(serviceItem);

                            // See if we need to update the cache item first.
                            if  (owner.cacheService.contains(uri))
                            {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if  (item.cached)
                                {
                                    // Determine if the file actually exists before we
                                    // reset the pinned status.
                                    if  (!updateOnly || !owner.isCachedFile(uri))
                                    {
                                        owner.cacheService.setFlag(uri, false);
                                        playlistUpdated = true;
                                    }
                                }

                                CacheState state = item.state;
                                // Queued entries are downloaded in the background only when
                                // auto-download is enabled and the track is cacheable and not a
                                // live stream.
                                if  (autoDownload && (state == CacheState.QUEUED))
                                {
                                    if  (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    {
                                        owner.cacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if  ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING status left on a track the service is
                                    // not on is reset to STOPPED.
                                    if  (!sameAsServicePlaylist || !sameAsServiceItem)
                                    {
                                        owner.cacheService.setStatus(uri, CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            // The service's current track is then marked STREAMING, PLAYING or
                            // PAUSED from the live service state; a stopped service leaves its
                            // status as it is.
                            if  (sameAsServicePlaylist && sameAsServiceItem)
                            {
                                if  (owner.audioService.isPlaying())
                                {
                                    if  (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(uri, CacheState.STREAMING);
                                        playlistUpdated = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheState.PLAYING);
                                        playlistUpdated = true;
                                    }
                                }
                                else if  (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the cached flags are checked, and
                    // playback statuses are left alone.
                    int trackCount = owner.playlist.size();
                    AudioItem playlistItem;
                    playlistUpdated = false;
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        playlistItem = owner.playlist.getItem(i);
                        if  (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            // See if we need to update the cache item first.
                            if  (owner.cacheService.contains(uri))
                            {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if  (item.cached && (!updateOnly || !owner.isCachedFile(uri)))
                                {
                                    owner.cacheService.setFlag(uri, false);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if  (owner.playlist != null)
            {
                AudioCacheService unused = owner.cacheService;
                playlistUpdated = false;
            }
            else
            {
                playlistUpdated = false;
            }

            return (new Boolean(playlistUpdated));
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean playlistUpdated = (Boolean)result;
            // A cancelled scan, or one that changed nothing, leaves the list alone.
            if  (!isCancelled() && playlistUpdated && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if  (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        return  ((Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it flags the request
     * so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        if  (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Start the refresh progress when the menu item is ready.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if  (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even when no menu exists, so a deferred start is dropped as well.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The bar
     * is disabled unless the service holds this playlist. When the player is prepared, the bar's
     * maximum is the duration, and a position or duration of -1 shows "0:00". While playing,
     * progressUpdater is scheduled one second later.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, which also restores the field after onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if  (seekBar != null)
        {
            if  ((audioService == null) || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if  (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached view was cleared, as playTrackAt
                    // does.
                    if  (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if  (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // If there's a duration, update the total time now.
                    int duration = audioService.getDuration();
                    if  (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // If the player is playing, the progress will need to be updated.
                    if  (audioService.isPlaying())
                    {
                        // Invoke the progress updater to start things going.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Only user drags seek; progress set from code reports fromUser as false
                        // and would otherwise loop back into seekTo. The time label follows the
                        // thumb even when the service is on another playlist, though no seek
                        // happens then.
                        if  (fromUser && (audioService != null))
                        {
                            if  (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                });
                // Pause shows while the service is playing; play shows otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

        return;
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through its
     * static setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio284740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio284740_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        return;
    }

    @Override
    public final void onItemClick( int trackIndex )
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if  (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group ID selects the action and its item ID is the track index, which
     * onContextItemSelected reads back. Nothing is added for an index outside the playlist.
     */
    @Override
    public final void onCreateTrackMenu( ContextMenu menu, int trackIndex )
    {
        if  ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if  (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // added either way.
                menu.add(TRACK_INFO_MENU, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // startSetRingtoneService.
            if  (ringtoneEnabled && hasPhoneService())
                menu.add(REQUEST_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if  (notificationEnabled)
                menu.add(REQUEST_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if  (alarmEnabled)
                menu.add(REQUEST_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if  (shareEnabled)
                menu.add(SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio284740_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of parent screens, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return (this.getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * Reachability is judged by the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return (parentNavigator.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here; the superclass still sees every result.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only the write-settings request is handled here.
        if  (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if  (canWriteSettings())
            {
                // Both values must still be set; a declined or cancelled confirmation dialog has
                // already reset them.
                if  ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    // Write settings permission has now been granted.  Continue
                    // with trying to get permission to write to the user's
                    // external storage.
                    ensureStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // The required permission was denied.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play always starts the service on the activity's playlist.
     * Previous and next go to the service only while it holds this playlist; otherwise they just
     * move the local cursor without playing.
     */
    @Override
    public void onClick( View v )
    {
        if  (v != null)
        {
            switch  (v.getId())
            {
                case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL counts as on, so the toggle always goes back
                    // to SEQUENTIAL from there.
                    if  (getShuffleMode() == PlaylistMode.SEQUENTIAL)
                    {
                        // Turn on shuffle mode.
                        setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        // Turn off shuffle mode.
                        setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    RepeatMode mode = getRepeatMode();
                    switch  (mode)
                    {
                        // off -> one -> all -> off

                        case ONE_TRACK:
                        {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        case OFF:
                        {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                    break;
                }

                case R.id.play:
                {
                    if  (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The current index of the activity's playlist, or 0 when there is no
                        // playlist, picks the track to play.
                        intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                {
                    if  (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop:
                {
                    if  (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.prev:
                {
                    if  (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if  (playlist != null)
                    {
                        // Moves the cursor only; the adapter refresh makes the highlighted row
                        // follow it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if  (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next:
                {
                    if  (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if  (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if  (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item ID is the track index and the group ID the action, as set up in onCreateTrackMenu.
     * Sound types go through write-settings first, then the storage permission, then
     * SetRingtoneService; cache actions prefer the bound cache service and fall back to intents.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if  (trackIndex != NO_INDEX)
        {
            switch  (item.getGroupId())
            {
                case REQUEST_SET_RINGTONE:
                {
                    if  (ringtoneEnabled)
                    {
                        // The write-settings permission is settled first; its result path
                        // continues into the storage check.
                        if  (canWriteSettings())
                        {
                            ensureStorageThenSet(REQUEST_SET_RINGTONE, trackIndex);
                        }
                        else
                        {
                            ensureWriteSettingsThenSet(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }

                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    if  (notificationEnabled)
                    {
                        if  (canWriteSettings())
                        {
                            ensureStorageThenSet(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                        else
                        {
                            ensureWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                }

                case REQUEST_SET_ALARM_SOUND:
                {
                    if  (alarmEnabled)
                    {
                        if  (canWriteSettings())
                        {
                            ensureStorageThenSet(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                        else
                        {
                            ensureWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                }

                case SHARE_TRACK:
                {
                    if  (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if  (playlist != null)
                        {
                            AudioItem fileItem = playlist.getItem(trackIndex);
                            if  (fileItem != null)
                            {
                                // describeTrack's output is the message; an empty result falls
                                // back to the app name.
                                String msg = describeTrack(fileItem);
                                if  (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, AppNameHelper.getAppName(this, sourceId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if  (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case TRACK_INFO_MENU:
                {
                    if  (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if  (audioItem != null)
                        {
                            if  (!audioItem.type.isLiveStream())
                            {
                                // Both branches only queue the item and show the loading dialog;
                                // onPrepareDialog chooses remote or local loading from the track
                                // type.
                                pendingTrackItem = audioItem;
                                showDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                            else
                            {
                                pendingTrackItem = audioItem;
                                showDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                }

                case AUTOCACHE_MENU_GROUP_ID:
                {
                    if  (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if  ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if  (cacheService != null)
                            {
                                // Same download as DOWNLOAD_MENU_GROUP_ID except that the final
                                // argument, or EXTRA_AUTOPLAY on the intent path, is true.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case DOWNLOAD_MENU_GROUP_ID:
                {
                    if  (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if  ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if  (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if  ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if  (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case PLAY_TRACK_MENU_GROUP_ID:
                {
                    // Play and resume both restart the track through playTrackAt, which resets the
                    // service's resume position to 0.
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case RESUME_TRACK_MENU_GROUP_ID:
                {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PAUSE_TRACK_MENU_GROUP_ID:
                {
                    if  (audioService != null)
                    {
                        if  (playlist != null)
                        {
                            // Acts only when the service holds this playlist and the index is the
                            // playlist's current one; otherwise the request is ignored.
                            boolean trackIndexIsValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if  (trackIndexIsValid)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case STOP_TRACK_MENU_GROUP_ID:
                {
                    if  (audioService != null)
                    {
                        if  (playlist != null)
                        {
                            boolean trackIndexIsValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if  (trackIndexIsValid)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case RESET_TIME_MENU_GROUP_ID:
                {
                    if  (audioService != null)
                    {
                        if  (playlist != null)
                        {
                            boolean updated = false;
                            // For the service's current track, the player seeks to 0 and the
                            // stored progress is cleared; for any other track only the stored
                            // progress is cleared, which needs the cache service. The list is
                            // refreshed only if something changed.
                            boolean trackIndexIsValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if  (trackIndexIsValid)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if  (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                updated = true;
                            }
                            else if  (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                updated = true;
                            }

                            if  (updated)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if  (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                case DELETE_MENU_GROUP_ID:
                {
                    if  (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if  (audioItem != null)
                        {
                            // Deletion prefers the bound cache service and otherwise sends
                            // ACTION_DELETE to AudioCacheService.
                            if  (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown group IDs go to the superclass.
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * Order matters here. Controls are inflated before the buttons are looked up, the recycler is
     * set up before any adapter is attached, and saved state is restored before a playlist source
     * is chosen. The playlist is then either built immediately or requested from the manager.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284740_activity_title);

        // Inflate the music controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if  (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own ID from the layout instead of replacing it with
            // an ID set on the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if  (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        if  (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if  (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if  (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if  (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if  (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if  (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the generic list stuff.
        recyclerView = findViewById(R.id.recycler);
        // No null check: the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if  (this.sourceId == -1)
        {
            this.sourceId = AppNameHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if  (savedInstanceState != null)
        {
            // Restore any open tracking info dialogs.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Set when a metadata load was pending or the info dialog was open; it also makes the
            // maximum playlist age below 0.
            restoringTrackInfo = ((pendingTrackItem != null) || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service reconnects.
            if  (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The playlist manager might already be loading or expanding the playlist.
        needsStartupLoad = (savedInstanceState == null);
        // If an earlier instance already started a load or expansion, no new request is sent, and
        // this instance waits for the manager's broadcast.
        if  (!Audio284740_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Determine if we need to expand any streams.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio284740_track_types, R.array.Audio284740_track_files);
            if  (playlistExpandable)
            {
                // Show the refresh action for expandable playlists.
                needRefreshAction = true;

                // Load the saved playlist file; skip the age check while track info is shown.
                long maxAgeMillis = ((!showingTrackInfo && !restoringTrackInfo) ? DAY : 0);
                // maxAgeMillis is 86,400,000 (one DAY) normally, and 0 while track info is shown
                // or being restored.
                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                // Nothing to expand, so build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses; the modes come from the stored preferences and
                // the owner is this class's name.
                expander.id = PLAYLIST_FACTORY_KEY;
                expander = expander.fromResources(this, R.array.Audio284740_track_files,
                        R.array.Audio284740_track_titles,
                        R.array.Audio284740_track_descriptions,
                        R.array.Audio284740_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Initialize the recycler's adapter now that the playlist is loaded.
                setupRecyclerAdapter();
            }
        }
        else
        {
            // A restored bundle already carries these two flags, so they are recomputed only on a
            // fresh start.
            if  (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio284740_track_types, R.array.Audio284740_track_files);
                needRefreshAction = playlistExpandable;
            }

            if  (Audio284740_PlaylistManager.isExpanding(this))
            {
                // The playlist manager is still expanding, simply restart the refresh animation
                // to signal that we're waiting on the expanded playlist.
                startRefreshAnimation();
            }
        }

        // Set the volume mode to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if  (display != null)
        {
            displayRotation = display.getRotation();
        }

        // WHITE asks applyToolbarColors to derive colours from the theme; onToolbarSwatchReady
        // later repeats this with the swatch's light colour.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Managed dialogs: each is created once per id and reused until removeDialog, while
     * onPrepareDialog runs on every showDialog. The loading dialog is removed rather than
     * dismissed after each use, which both closes it and discards the instance.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        switch  (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.a();
                builder.setView(trackInfoView);
                builder.a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int id )
                    {
                        // Closing the dialog clears the flag so the dialog is not restored on
                        // recreation.
                        showingTrackInfo = false;
                        return;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                        return;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DIALOG_LOADING_TRACK_INFO:
            {
                // Indeterminate spinner shown while metadata loads; loading itself starts in
                // onPrepareDialog.
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Acts only while a task is running: the task is cancelled and the pending
                        // item forgotten, so the item is neither saved nor reloaded.
                        if  (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return (dialog);
    }

    /**
     * The share action is pinned to the bar when enabled, and the refresh action is kept only when
     * needRefreshAction is set; a refresh requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        boolean success = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if  (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if  (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if  (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if  (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if  (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.onCreateOptionsMenu(inflater, menu, false);
        return (success);
    }

    /**
     * Unbinding happens in onStop; here only the metadata task is cancelled and references
     * dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Kill any track info task.
        if  (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Shuffle items leave handled false, so after the mode is set they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        switch  (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with a toast; no scrolling to a track happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Playback state is saved before the manager rebuilds the playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat items count as handled only when there is a playlist; without one nothing
                // changes and the superclass gets the item.
                if  (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if  (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if  (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.share:
            {
                String msg = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, then appends the web URI of the service's item. Without a prepared
                // service the playlist's current item is described, and with nothing at all the
                // app name is used.
                if  ((audioService != null) && audioService.isPrepared())
                {
                    // Use the service's metadata.
                    String trackTitle = audioService.getNowPlayingText();
                    if  ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if  ((currentItem != null) && currentItem.hasWebUri())
                    {
                        if  (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if  ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Use the generic playlist metadata.
                    msg = describeTrack(playlist.getCurrentItem());
                }

                if  (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.sourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if  (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        return ((handled ? true : super.onOptionsItemSelected(item)));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves scroll position, playback state and current track each time the activity leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills or hides each section; for the
     * loading dialog it is where the metadata fetch starts.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog(id, dialog);
        switch  (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if  (showingTrackInfo && (trackInfoView != null))
                {
                    // Playlist item: title
                    TextView txtView = trackInfoView.findViewById(R.id.title_text);
                    if  (txtView != null)
                    {
                        // An empty title shows the track_has_no_title text rather than an empty
                        // line.
                        if  ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            txtView.setText(trackInfoTitle);
                        }
                        else
                        {
                            txtView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Playlist item: artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    txtView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown or hidden together,
                    // depending on whether its field is empty; applyTrackMetadata leaves artist,
                    // album and year empty.
                    if  ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setText(trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Playlist item: album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    txtView = trackInfoView.findViewById(R.id.album_text);
                    if  ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setText(trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Playlist item: year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    txtView = trackInfoView.findViewById(R.id.year_text);
                    if  ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setText(trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Playlist item: shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtView = trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream-status section appears only when metadata arrived.
                    if  ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setText(trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Playlist item: description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    txtView = trackInfoView.findViewById(R.id.description_text);
                    if  ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setText(trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if  (scrollView != null)
                            {
                                final ScrollView scroll = scrollView;
                                // Posted so the scroll runs after the view is laid out; scrolling
                                // before layout would act on an unmeasured view.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if  (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if  (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if  (txtView != null)
                        {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_LOADING_TRACK_INFO:
            {
                // Local final copy so the anonymous listeners keep this item even if the field
                // changes.
                final AudioItem trackItem = pendingTrackItem;
                if  (trackItem != null)
                {
                    // Get the meta data for a live, remote track or load it for
                    // a local, asset, or downloaded track.
                    if  (trackItem.type.isLiveStream())
                    {
                        // Setup the call back and get the track's metadata.
                        if  (isNewErrorHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                            {
                                @Override
                                public void onTrackInfoLoaded( TrackMetadata result )
                                {
                                    showTrackInfo(trackItem, result);
                                }

                                @Override
                                public void onBadContent( String uri )
                                {
                                    lastErrorHtml = uri;
                                }
                            };

                            // Live streams are fetched remotely; onBadContent records the URI so
                            // the next request for it goes straight to empty metadata.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                        else
                        {
                            // Show the track info without metadata.
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // Setup the call back and load the track's meta data.
                        pendingTrackItem = trackItem;
                        final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded( TrackMetadata result )
                            {
                                showTrackInfo(trackItem, result);
                            }
                        };

                        // Asset tracks are opened as file descriptors from the app's assets; other
                        // tracks are read from their URI by LocalTrackInfoTask.
                        if  (trackItem.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String assetPath = trackItem.uri;
                                // A non-empty playlist folder prefixes the asset name; for
                                // example, folder "tones" and URI "a.mp3" give "tones/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if  ((folder != null) && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                task.execute(getAssets().openFd(assetPath));
                            }
                            catch  (IOException e)
                            {
                                e.printStackTrace();
                                // If the asset cannot be opened, the dialog still switches to
                                // track info, built from the playlist fields alone.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if  (handler != null)
                                {
                                    handler.post((new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                                            applyTrackMetadata(trackItem, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }));
                                }
                            }
                        }
                        else
                        {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                    }
                }
                else if  (handler != null)
                {
                    // No track is pending, so just dismiss this dialog.
                    handler.post((new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }));
                }

                break;
            }
        }

        return;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Check the current shuffle mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if  (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if  (subMenu != null)
            {
                PlaylistMode shuffleMode = getShuffleMode();
                // Any non-SEQUENTIAL mode checks the "on" item.
                int subMenuId = ((shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = subMenu.findItem(subMenuId);
                if  (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if  (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if  (subMenu != null)
            {
                // Defaults to the "off" item for a RepeatMode value the switch does not list.
                int subMenuId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch  (repeatMode)
                {
                    case ONE_TRACK: { subMenuId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { subMenuId = R.id.repeat_mode_all; break; }
                    case OFF: { subMenuId = R.id.repeat_mode_off; break; }
                }

                MenuItem modeItem = subMenu.findItem(subMenuId);
                if  (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle permissions changes for the app.
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Answers to the storage request from ensureStorageThenSet. An empty grantResults array
        // counts as denied; a grant continues with the stored track.
        switch  (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if  ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if  ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                if  ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh on return: an expanded status triggers expansion again,
     * and a saved one reloads the file if it is less than a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if  (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio284740_PlaylistManager.getStatus(this);
            if  (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist again.
                expandPlaylist();
            }
            else if  (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist.
                loadPlaylistFile(DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();

        return (instance);
    }

    /**
     * The keys here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState(outState);

        // Save the track info dialog state.
        if  (pendingTrackItem != null)
        {
            // The pending item is written only when set; otherwise onCreate's getParcelable
            // returns null.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise no
        // int is written and onCreate uses 0.
        if  (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if  (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
     * Binds the audio service and registers the three receivers; each receiver field doubles as a
     * registered flag, so a second onStart does not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarted prevents a
        // second bind before the connection arrives.
        if  (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if  (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if  (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if  (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if  (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if  (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_LOADED);
            filter.addAction(BROADCAST_NOT_LOADED);
            filter.addAction(BROADCAST_SAVED);
            filter.addAction(BROADCAST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if  (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the connection arrives and so disables the bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache scan, unbinds, unregisters every receiver and drops view
     * references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if  (playlistExpandable && !Audio284740_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the playlist.
            savePlaylist();
        }

        // If the cache scan task wasn't complete when we stopped, cancel it and
        // rescan next time.
        if  (cacheScanTask != null)
        {
            cacheScanTask.cancel(true);
            cacheScanTask = null;
        }

        // Unbind the audio service.
        if  (serviceBound || serviceStarted)
        {
            // The flags are cleared so the next onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister the broadcast receivers.
        if  (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if  (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if  (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the fields that we don't want leaking.
        trackTitleView = null;
        // Dropping seekBar also stops progressUpdater, which reschedules itself only while the
        // field is non-null.
        seekBar = null;

        // Stop any refresh animation in progress.
        stopRefreshAnimation();
    }

    /**
     * A colour of -1 leaves the control background as it is, but icon and text colours are still
     * recomputed from lightColor.
     */
    @Override
    protected void onToolbarSwatchReady( int color, int lightColor )
    {
        // Assign the toolbar color to the playback control background.
        if  (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if  (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Copies service broadcasts into the controls, but only while the service holds this
     * activity's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if  (isPlayingPlaylist())
            {
                if  (BROADCAST_STATE_CHANGED.equals(action))
                {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws IllegalArgumentException for a state name PlaybackState
                    // lacks, and NullPointerException when the extra is missing.
                    switch  (AudioService.PlaybackState.valueOf(stateName))
                    {
                        case Stopped:
                            // Stopped resets progress and time, shows play, stops any blinking
                            // with the label left visible, and blanks the title unless it already
                            // reads no_track.
                            if  (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if  (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if  (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if  ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing triggers a full refresh, which also schedules
                            // progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if  (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if  (audioService != null)
                            {
                                // Preparing shows the new title and the pause button and zeroes
                                // the progress while the track loads.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if  (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if  (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused starts the time label blinking.
                            if  (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so per-track indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if  (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if  (BROADCAST_POSITION_CHANGED.equals(action))
                {
                    // Position updates are applied only once the seek bar has been looked up.
                    if  (seekBar != null)
                    {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if  (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the shown title is something other than no_track, so a stopped
                    // player does not show a stale title.
                    if  ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if  ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if  (BROADCAST_TRACK_CHANGED.equals(action))
                {
                }
                else if  (BROADCAST_ERROR.equals(action))
                {
                    // Errors replace the title; a broadcast without a message changes nothing.
                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if  (errorMsg != null)
                    {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the field, keep the
     * stored modes, pass through applyPlaylist and go into the adapter; a failed load falls back
     * to expansion; an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if  (BROADCAST_LOADED.equals(action))
            {
                Playlist currentPlaylist = null;
                // Decided before the field is replaced, because isSamePlaylist compares the
                // service's list with the old one.
                boolean applySonPlaylist = false;
                if  (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if  ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                    {
                        // If the service has no playlist or already plays this one,
                        // hand it the loaded playlist.
                        applySonPlaylist = true;
                    }
                }

                RepeatMode currentRepeatMode = getRepeatMode();
                PlaylistMode currentShuffleMode = getShuffleMode();
                currentPlaylist = Audio284740_PlaylistManager.getCurrentPlaylist();
                if  (currentPlaylist != null)
                {
                    // The stored modes override whatever the loaded file held.
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    applyPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist is written back to the file straight away.
                    savePlaylist();
                    // Assigned again even though applyPlaylist may already have done so, and the
                    // resume position is reset.
                    if  (applySonPlaylist)
                    {
                        // Assign the playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    if  (audioService != null)
                    {
                        if  (isPlayingPlaylist())
                        {
                            if  (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if  (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if  (BROADCAST_NOT_LOADED.equals(action))
            {
                // When the saved file cannot be used, the playlist is expanded from resources
                // instead, and that expansion is saved too.
                expandPlaylist();
            }
            else if  (BROADCAST_EXPANDED.equals(action))
            {
                Playlist currentPlaylist = null;
                boolean applySonPlaylist = false;
                if  (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if  ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                    {
                        // If the service has no playlist or already plays this one,
                        // hand it the expanded playlist.
                        applySonPlaylist = true;
                    }
                }

                RepeatMode currentRepeatMode = getRepeatMode();
                PlaylistMode currentShuffleMode = getShuffleMode();
                currentPlaylist = Audio284740_PlaylistManager.getCurrentPlaylist();
                if  (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    applyPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // No save here; the expand request already asked the manager to save after
                    // expanding.
                    if  (applySonPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stopped whether or not a playlist was available.
                stopRefreshAnimation();
            }
            else if  (BROADCAST_SAVED.equals(action))
            {
            }
            else if  (BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if  (statusName != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch  (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if  (BROADCAST_RINGTONE_SET.equals(action))
            {
            }
            else if  (BROADCAST_RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * True when the activity's playlist and the service's match under isSamePlaylist, whatever the
     * playback state, stopped included.
     */
    private boolean isPlayingPlaylist()
    {
        boolean match = false;
        if  ((this.audioService != null) &&
             (this.playlist != null) &&
             this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
        {
            match = true;
        }
        return (match);
    }

    /**
     * Requests a full rebuild from the resource arrays. The expander here is built without reading
     * the arrays; their resource IDs travel in the intent, and the playlist object goes through
     * the manager's static setCurrentPlaylist. The refresh animation runs until BROADCAST_EXPANDED
     * or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio284740_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_FACTORY_KEY;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        PlaylistMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;

        RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;

        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio284740_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio284740_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio284740_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio284740_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio284740_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist to PLAYLIST_FILENAME afterwards.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Show the refresh progress while the playlist is expanded.
        startRefreshAnimation();

        return;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved list position and, once per fresh start, may start the first track.
     */
    private void setupRecyclerAdapter()
    {
        if  (recyclerView != null)
        {
            if  (recyclerView.getAdapter() == null)
            {
                int layoutResId = R.layout.audio_list_row_audio284740;
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutResId);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if  (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex is written by savePlaybackState and is 0 when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if  (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if  (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if  (needsStartupLoad && (playlist != null) && (audioService != null))
            {
                // Prepare the first track when starting up.
                boolean serviceShowsThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on another playlist; a
                // service paused on this playlist keeps its track.
                if  (audioService.isStopped() || (audioService.isPaused() && !serviceShowsThisPlaylist))
                {
                    playTrackAt(0);
                }

                needsStartupLoad = false;
            }
        }

        return;
    }

    /**
     * Reads the stored name, defaulting to OFF's name when absent; the playlist, service and OFF
     * fallbacks are reached only when getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if  (prefs != null)
        {
            // A stored name that no longer matches a constant makes valueOf throw.
            String name = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }

        if  (repeatMode == null)
        {
            if  (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if  (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private PlaylistMode getShuffleMode()
    {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if  (prefs != null)
        {
            String name = prefs.getString(PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
            shuffleMode = PlaylistMode.valueOf(name);
        }

        if  (shuffleMode == null)
        {
            if  (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if  (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), and, if
     * there is a playlist, its playback state name and current index. Nothing is saved before
     * layoutManager exists.
     */
    private void savePlaybackState()
    {
        // Save the active index.
        if  (layoutManager != null)
        {
            int pos = RecyclerView.NO_POSITION;
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if  (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if  (prefs != null)
            {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if  (prefsEd != null)
                {
                    prefsEd.putInt("listIndex", pos);
                    if  (playlist != null)
                    {
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }

        return;
    }

    /**
     * Reconciles the two sides on connection. An empty service gets the activity's playlist. A
     * service holding the same playlist lends its copy to the activity and adapter, so the track
     * position is kept. A service on another playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
            // The service object is taken from the binder's serviceReference.
            Audio284740.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio284740.this.serviceBound = true;

            updateSeekBar();
            // A paused service sets the time label blinking.
            if  (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if  (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if  ((Audio284740.this.playlist != null) && (Audio284740.this.audioService != null))
            {
                Playlist servicePlaylist = Audio284740.this.audioService.getPlaylist();
                // A null or empty service playlist is replaced without starting playback.
                if  ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Hand the current playlist to the service.
                    Audio284740.this.audioService.setPlaylist(Audio284740.this.playlist);
                    Audio284740.this.audioService.resumePosition = 0;
                    Audio284740.this.audioService.setAutoStart(false);
                }
                else if  (Audio284740.this.playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service is running this playlist.  Use the service's copy so
                    // we preserve the track position.
                    Audio284740.this.playlist = servicePlaylist;

                    Audio284740.this.audioService.resumePosition = 0;
                    Audio284740.this.audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)Audio284740.this.recyclerView.getAdapter();
                    if  (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same once-per-fresh-start rule as setupRecyclerAdapter, for when the playlist
                // was ready before the service connected.
                if  (needsStartupLoad)
                {
                    // Prepare the first track on startup.
                    boolean serviceShowsThisPlaylist = Audio284740.this.playlist.isSamePlaylist(Audio284740.this.audioService.getPlaylist());
                    if  (Audio284740.this.audioService.isStopped() || (Audio284740.this.audioService.isPaused() && !serviceShowsThisPlaylist))
                    {
                        playTrackAt(0);
                    }
                    needsStartupLoad = false;
                }
            }

            // The buttons reflect the stored modes, not the service's.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            // Only the flag is cleared; audioService still refers to the old service until
            // onDestroy or a reconnection.
            Audio284740.this.serviceBound = false;
        }
    };

    /**
     * On connection the cache service is asked to load CACHE_FILENAME; on disconnection the flag
     * and session are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
            Audio284740.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio284740.this.cacheBound = true;
            Audio284740.this.cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            Audio284740.this.cacheBound = false;
            Audio284740.this.cacheSession = null;
        }
    };

    // Toggles the current time label while blinking.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows the label if blinkOn was set and hides it otherwise, then flips
            // blinkOn, so the label's visibility alternates.
            if (Audio284740.this.currentTimeView != null)
            {
                if (Audio284740.this.blinkOn)
                    Audio284740.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio284740.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio284740.this.blinkOn = !Audio284740.this.blinkOn ? true : false;
            }
        }
    });

    /**
     * Runs every second while playing: copies the position into the bar and label and reschedules
     * itself. It stops once the service is gone, seekBar has been cleared in onStop, or playback
     * is no longer running.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if  (audioService != null)
            {
                // Get the playback position.
                if  (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position yet; the label then reads 0:00.
                    if  (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reset the progress updater if we're still playing.
                    if  (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            return;
        }
    };

    /**
     * statusText is updated even when the view is missing, so the title is still saved for
     * recreation.
     */
    private void setTrackTitle( String text )
    {
        statusText = text;
        if  (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if  (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
}
