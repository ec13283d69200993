/*
 * Drives a screen that lists a playlist of audio tracks, plays them through a bound AudioService,
 * and lets the user share a track or set it as a ringtone, notification or alarm sound. onCreate
 * either builds the playlist straight from resource arrays or asks Audio284735_PlaylistManager to
 * load or expand it. The manager answers with broadcasts that PlaylistManagerReceiver turns into
 * the playlist field, the list adapter and the service's playlist. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so broadcast
 * handlers run only between those two calls. Shuffle and repeat modes live in one
 * SharedPreferences file and are copied into the activity's and the service's playlist whenever
 * they change. Ringtone actions pass through a write-settings check, a storage permission check
 * and then SetRingtoneService, with the request code and row index parked in two pending fields
 * between callbacks.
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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action on the list or the controls ends
 * up in a method of this class.
 */
public class Audio284735
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance because it is static; in this code it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper analyticsHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;
    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
     * startPlaylistLoad, expandPlaylist and savePlaylist. The manager hands over the playlist
     * itself through its static current-playlist slot, not through the intent. Registered in
     * onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action string alone selects the branch; a null action matches none of the
            // constants, so the broadcast is ignored.
            String action = intent.getAction();
            // A saved playlist file was read successfully.
            if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the audio service has already been set up, determine if the newly-loaded playlist
                // matches the one it's using. If it doesn't we'll replace it.
                boolean playlistsMayMatch = false;
                // The test compares the service with the activity's old playlist, before the field
                // is replaced below. A service with no playlist also counts as a match, so it will
                // be handed the loaded one.
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        playlistsMayMatch = true;
                    }
                }

                // Apply the saved shuffle and repeat modes to the loaded playlist.
                Playlist.RepeatMode updatedRepeat = getRepeatMode();
                // Modes come from SharedPreferences, so whatever modes were stored in the playlist
                // file are overridden by the user's current choice.
                Playlist.PlaylistMode updatedShuffle = getShuffleMode();
                // Picks up the playlist the manager put into its static slot; null means it
                // produced nothing, and then none of the updates below happen.
                Playlist receivedPlaylist = Audio284735_PlaylistManager.getCurrentPlaylist();
                if(receivedPlaylist != null)
                {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = updatedRepeat;
                    playlist.shuffleMode = updatedShuffle;

                    // If we were previously playing the saved playlist, make sure the new
                    // version of the playlist has the same state.
                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the refreshed playlist, now carrying the current modes, back to the
                    // same JSON file the load read from.
                    savePlaylist();

                    // playlistsMayMatch can only be true when audioService was non-null at the
                    // check above, so the dereference is covered on this single-threaded path.
                    if(playlistsMayMatch)
                    {
                        audioService.setPlaylist(playlist);
                        // Playback of the handed-over playlist starts from the beginning of a
                        // track rather than from a remembered offset.
                        audioService.resumePosition = 0;
                    }

                    // The seek bar is refreshed only in the load branch; the expand branch below
                    // leaves it to later service broadcasts.
                    updateSeekBar();
                    // A service paused on this playlist gets the blinking time display, the same
                    // cue the Paused state broadcast gives.
                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays; the
                // manager will answer with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the audio service has already been set up, determine if the newly-loaded playlist
                // matches the one it's using. If it doesn't we'll replace it.
                boolean playlistsMayMatch = false;
                // Same match test as the load branch, done against the playlist that existed
                // before expansion.
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        playlistsMayMatch = true;
                    }
                }

                // Apply the saved shuffle and repeat modes to the expanded playlist.
                Playlist.RepeatMode updatedRepeat = getRepeatMode();
                Playlist.PlaylistMode updatedShuffle = getShuffleMode();
                // Unlike the load branch there is no savePlaylist call here, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist receivedPlaylist = Audio284735_PlaylistManager.getCurrentPlaylist();
                if(receivedPlaylist != null)
                {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = updatedRepeat;
                    playlist.shuffleMode = updatedShuffle;

                    // If we were previously playing the saved playlist, make sure the new
                    // version of the playlist has the same state.
                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playlistsMayMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stop the progress indicator.
                stopRefreshAnimation();
            }
            else if(!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds the name of a PlaylistStatus constant; a missing extra
                // skips the switch.
                String statusString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // constant, so the manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        // Only an expansion failure needs handling here, because only expansion
                        // starts the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the outcome broadcasts of SetRingtoneService, which setAsRingtone starts;
     * registered in onStart and unregistered in onStop like the other receivers.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives playback broadcasts from AudioService. Everything is ignored unless the service
     * holds the same playlist as this activity, so a different screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist())
            {
                if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state extra must be the exact name of a PlaybackState constant; valueOf
                    // throws NullPointerException on a missing extra and IllegalArgumentException
                    // on an unknown name.
                    String stateString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch(state)
                    {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, and the position resets to 0:00. The blinker is stopped
                        // and the time forced visible because a pause may have left it hidden
                        // mid-blink.
                        case Preparing:
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop clears seekBar, so a Stopped broadcast arriving before
                            // updateSeekBar runs again has to look the view up.
                            if(seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // statusText mirrors the last title set, so the title is cleared
                            // unless it already shows the no-track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar sets the maximum to the new duration and restarts
                            // progressUpdater, which reschedules itself only while the service is
                            // playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Pausing shows the play button and starts the blinking time display,
                        // which the other states stop.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track playback state, so the whole list is redrawn after any
                    // state change; recyclerView is assumed set by onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text shows the no-track string. While the service is
                    // stopped and the title is already something other than no-track, the new text
                    // is blanked instead. Example: stopped, title "Song A", broadcast "Song B"
                    // gives an empty title.
                    String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if(!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the track title; a broadcast without a message
                    // leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Called by PlaylistAdapter when a row's context menu opens. Each added item uses the row
     * index as its item id and the action as its group id, which onContextItemSelected decodes. An
     * invalid index produces an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex)
    {
        if(playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if(audioItem != null)
            {
                // Track info is offered only for a real item; a null item still gets the other
                // entries under a generic header.
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only when hasTelephony says the device can take calls;
            // notification and alarm sounds are offered on any device.
            if(showContextRingtone && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(showContextNotification)
            {
                menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(showContextAlarm)
            {
                menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(showContextShare)
            {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called by PlaylistAdapter on a row tap; a negative index, such as RecyclerView.NO_POSITION
     * (-1), is dropped.
     */
    @Override
    public final void onItemClick(int itemIndex)
    {
        if(itemIndex >= 0)
        {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids that onContextItemSelected switches on, so they must stay distinct.
     * onCreateTrackMenu adds only groups 1 to 4 and 6; the others are matched by
     * onContextItemSelected as well.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;

    private static final int MENU_GROUP_DOWNLOAD_QUEUE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_DOWNLOAD_DELETE = 19;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog managed-dialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These values serve as the requestPermissions request code and as the stored
     * pendingPermissionRequest; onRequestPermissionsResult and requestStoragePermission map each
     * back to a RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;

    /**
     * Vertical scroll of the track-info dialog; onSaveInstanceState reads it from the live view
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Both are -1 when no ringtone request is in flight. pendingPermissionRequest holds a
     * REQUEST_STORAGE_* code, and pendingPermissionType holds the playlist row index, because
     * callers pass the index as the action argument.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Computes a description of the track that is suitable for sharing to friends through
     * social media or messaging.
     */
    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)", leaving out empty parts along with their
        // separators, then appends the item's URI after a space when it is a web URI. Example:
        // title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". Without a
        // title the raw URI is used, whatever its kind.
        String trackInfo = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                trackInfo = title;
                if(showArtist || showAlbum || showYear)
                {
                    trackInfo += " (";
                    if(showArtist)
                    {
                        trackInfo += artist;
                        if(showAlbum)
                        {
                            trackInfo += ", " + album;
                        }
                        if(showYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if(showAlbum)
                    {
                        trackInfo += album;
                        if(showYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if(showYear)
                    {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }

                if(item.hasWebUri())
                {
                    if(trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to format string, even when trackInfo stayed
        // empty.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * -1 means unset. onCreate fills it from AppNameHelper.getAppNameResId.
     */
    int accentColor = -1;
    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Text shown by the track-info dialog. onTrackInfoLoaded fills it, onPrepareDialog reads it,
     * and it is saved and restored across recreation so a dialog shown again after rotation keeps
     * its content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and read
     * by onPrepareDialog to pick a loader, and it is saved as a parcelable so the fetch restarts
     * after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info loader; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of a live stream whose info page the loader reported as bad through onBadContent;
     * hasNewHtml compares against it so that URI is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; either of its close paths clears
     * it.
     */
    boolean showingTrackInfo;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View references cached on first lookup; onStop clears seekBar and trackTitleView so they are
     * found again in the next visible period.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * One toast reused for every status message, so quick repeated toggles replace the text
     * instead of queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once the refresh item is available.
     */
    private boolean startProgressWhenReady;

    // Playlist manager settings
    private boolean playlistExpandable;
    /**
     * True only after a fresh onCreate. The first track is auto-played once by refreshPlaylistView
     * or onServiceConnected, whichever first has both a playlist and a service, and that call
     * clears the flag.
     */
    private boolean needsInitialLoad;

    // Playlist controller
    private Playlist playlist;

    // Audio streaming service
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bindService call in progress, so onStart does not bind twice; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private CacheSession playlistReceiverTask;
    private CacheStateTask cacheStateTask;
    /**
     * Play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    // Colors and text for the UI.
    private String statusText;
    /**
     * Placeholder colors until applyThemeColors computes them from the theme or the toolbar
     * swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Whether the blinking time display is currently shown.
    private boolean blinkVisible = false;

    /**
     * Connects and disconnects the activity to and from the media playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, so this connection works only with services
            // returning that binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // The dereference assumes serviceReference still points to the service at connect
            // time.
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            // Give the service the playlist, if it doesn't already have one, or if we are playing
            // the same playlist we think we should be.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist without auto-starting, so
                // connecting never starts playback on its own.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance so index and playback state come from what is actually
                    // playing, and the adapter is rebound to it.
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // First-launch auto-play. Example: service stopped, so track 0 plays; service
                // paused on another playlist, so track 0 plays; service paused on this playlist,
                // so it is left as it is.
                if(needsInitialLoad)
                {
                    boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
                    {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Indicators are refreshed here because binding may have completed after onCreate drew
            // them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Once the cache service connects, it is asked to load the cache index file for this
            // screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio284735_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The receiver task belongs to the cache session, so it is dropped together with the
            // connection.
            playlistReceiverTask = null;
        }
    };

    /*
     * Toggles between showing and hiding the track time at regular intervals.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. Each run reposts itself through the
     * seek bar only when the service is still playing, so the loop ends by itself after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Called by the info loaders with the fetched metadata. The task fields are cleared at once,
     * and the dialog work is posted to uiHandler so showDialog and removeDialog run on the main
     * thread whichever thread made the call.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by identity, so only that shared instance,
                    // or null, counts as no metadata.
                    if(info != null && info != TrackMetadata.empty())
                    {
                        // With metadata, the stream's own title goes below the item title after a
                        // blank line, and a five-line stream status block is built: online or
                        // offline, current and unique listeners, peak, maximum and bitrate, joined
                        // by the platform line separator.
                        String sep = System.getProperty("line.separator");
                        if(info.getTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + info.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ((info.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last URI reported as bad. Example: a URI
     * equal to lastBadHtml gives false, and onPrepareDialog then shows the dialog without
     * fetching.
     */
    private boolean hasNewHtml(String uri)
    {
        boolean changedHtml = (uri != null && !uri.equals(lastBadHtml));
        return changedHtml;
    }

    /**
     * True only when the cache service is connected and the file it maps the URI to exists on
     * disk; an empty or null URI gives false.
     */
    private boolean isResident(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted, the parked request continues with the
     * storage check; otherwise it is dropped. Other request codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // Process the pending request so we can set the ringtone.
                if(pendingPermissionRequest != -1 && pendingPermissionType != -1)
                {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener is used for both dialog buttons, so listeners tell them apart by the
     * which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .a(buttonListener)
                .b(buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when asked and the service holds this playlist; exactly one
     * of play and pause is visible afterwards. Missing buttons are looked up once and skipped if
     * still absent.
     */
    private void updatePlayPauseButtons(boolean doPause)
    {
        doPause = (doPause && isPlayingCurrentPlaylist());

        // Hide the play button and show the pause button.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(doPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button and hide the play button.
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(doPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatch color of -1 means no swatch, so the active color comes from the toolbar theme's
     * foreground. The inactive color is derived from the theme and the active color, and equals
     * the active color when the theme attribute is missing. Shuffle and repeat start with the
     * inactive color; their update methods recolor them by mode.
     */
    private void applyThemeColors(int swatchColor)
    {
        if(swatchColor == -1)
        {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(attrId != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, attrId));
            }
        }
        else
        {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;

        // Get the alternate color for inactive icons.
        int inactiveAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(inactiveAttrId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, inactiveAttrId), activeColor);
        }

        // Set the music controls.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if(playButtonView != null)
        {
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if(pauseButtonView != null)
        {
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if(prevControl != null)
        {
            prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if(nextControl != null)
        {
            nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackSecs = (TextView) findViewById(R.id.time_total);
        if(trackSecs != null)
        {
            trackSecs.setTextColor(activeColor);
        }
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrent = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return isCurrent;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device that cannot take calls.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * The vibrant color paints the controls background unless it is -1. The light color goes to
     * applyThemeColors, where -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorVibrant, int colorLight)
    {
        if(colorVibrant != -1)
        {
            controlsBackgroundColor = colorVibrant;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(colorLight);
    }

    /**
     * Looks the seek bar up on every call, because receivers and onStop may have dropped the
     * cached reference. The bar is enabled only while the service holds this playlist, with its
     * maximum set to the track duration.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached title view was
                    // dropped, which playTrack and onStop do.
                    if(trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00; the maximum above is still set from the
                    // raw duration.
                    if(duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop; progressUpdater stops rescheduling
                    // itself when playback ends.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; progress set in code also fires this
                        // callback with fromUser false. When the service is on another playlist,
                        // only the time text follows the thumb.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Request code for the write-settings screen; it must differ from the REQUEST_STORAGE_*
     * values, which share the result paths.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Parks the request code and row index, then asks the user to allow changing system settings.
     * Confirming opens the system screen for this package, whose result returns to
     * onActivityResult; any other button or a cancel drops the parked request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int action)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = action;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });

    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Parks the request code and row index first, so onRequestPermissionsResult knows which item
     * and type to set. If storage access is already granted, the sound is set at once and the pair
     * cleared. Otherwise a rationale dialog or a direct request follows.
     */
    private void requestStoragePermission(int ringtoneType, int action)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = action;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The dialog's request reads pendingPermissionRequest when the button is pressed,
                // so the parked value must stay intact until then.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio284735.this,
                                                new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type; the action argument is the playlist
            // row index chosen in the context menu.
            switch(ringtoneType)
            {
                case REQUEST_STORAGE_RINGTONE:
                    setAsRingtone(action, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_NOTIFICATION:
                    setAsRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_ALARM:
                    setAsRingtone(action, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Only the first grant result is checked, since a single permission is requested. A denial
     * sets nothing, and the parked pair is cleared in every branch, the superclass case included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_STORAGE_RINGTONE:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_NOTIFICATION:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_ALARM:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Refuses, each time with a toast, when external storage is not mounted, no playlist exists,
     * the index is invalid, the item is a live stream, or a ringtone is asked for on a device
     * without telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type; notification and alarm sounds are still allowed without telephony.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem selectedItem = (playlist.isValidIndex(itemIndex) ?
                 playlist.getItem(itemIndex) : null);
                if(selectedItem != null)
                {
                    if(selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = "";
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Always returns "audio_event", built by lower-casing the fixed tab title.
     */
    private static String getEventName()
    {
        String tabTitle = "Audio";
        String eventName = (tabTitle.toLowerCase() + "_event");
        return eventName;
    }


    /**
     * Null or empty text shows nothing.
     */
    private void showToastText(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio284735_activity_title));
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return analyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The playlist index is set first so the service starts from the chosen row. Nothing is sent
     * when the adapter has no item at that index or the service is not connected. The title view
     * is dropped so the next updateSeekBar takes the title from the service.
     */
    private void playTrack(final int itemIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(itemIndex) : null);
        if(audioItem != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio284735.this,
                        audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                trackTitleView = null;

                // If the service is not bound yet, the play intent also binds it;
                // onServiceConnected then updates the seek bar. Otherwise the bar is updated here.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no-track
     * comparisons still see the intended title.
     */
    private void setTrackTitle(String line)
    {
        statusText = line;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(line);
        }
    }

    // Shows the current playback position.
    private void setCurrentTimeText(String line)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(line);
        }
    }

    // Shows the total length of the current track.
    private void setTotalTimeText(String line)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(line);
        }
    }

    // Builds the playlist from the track resource arrays and asks the playlist manager to expand it.
    private void expandPlaylist()
    {
        // The manager works from the activity's placeholder playlist in its static slot plus the
        // four resource array ids.
        Intent expandIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio284735_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same playlist id as the resource-built playlist in onCreate, so both paths describe one
        // playlist.
        expander.id = "Audio284735/playlist_770095_504518_284735";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The placeholder must be in the slot before startService, because the manager reads it
        // from there.
        Audio284735_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio284735_track_files);
        expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio284735_track_titles);
        expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio284735_track_descriptions);
        expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio284735_track_types);
        expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
                "Audio284735_playlist.json");
        // Asks the manager to write the expanded result to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Start the progress indicator.
        startRefreshAnimation();
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. Without the item, which
     * exists only after onCreateOptionsMenu, the request is remembered instead.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a recreated menu does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Asks the manager to read the saved playlist file unless it is older than the given age.
     * onCreate and onRestart pass 86400000 ms, which is 24 hours, and onCreate passes 0 when a
     * track-info dialog is being restored. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.action.LOAD", null,
                Audio284735.this, Audio284735_PlaylistManager.class);
        loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284735_playlist.json");
        loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Carries the service's position and state over to a newly loaded or expanded playlist and
     * gives it to the service. Both callers set the playlist field to newPlaylist before calling,
     * so the equals test below compares the service's playlist with the new one.
     */
    private void updatePlaylistFromService(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // The service is already serving a playlist, make sure it is the same one we
                // currently have. If it isn't we won't be updating anything.
                Playlist.prepare();
                if(!servicePlaylist.equals(playlist))
                {
                    // The service is playing some other playlist, so neither its playlist nor the
                    // new one is changed.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Keep the current index if it still points at the service's current item,
                    // otherwise find that item in the new playlist.
                    int updatedIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist by
                    // object and then by URI. Example: the playing track sat at index 3 but is at
                    // 5 after a reload, so the lookup finds 5.
                    if(updatedIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(updatedIndex), audioService.getCurrentItem()))
                    {
                        // Find the correct index. We use the URI as a fallback because the object
                        // itself is likely to be different.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            updatedIndex = newPlaylist.indexOf(currentItem);
                            if(updatedIndex == -1)
                            {
                                updatedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            updatedIndex = -1;
                        }
                    }

                    // A failed lookup gives -1, which is not a valid index, so the new playlist
                    // keeps its own current index.
                    if(newPlaylist.isValidIndex(updatedIndex))
                    {
                        newPlaylist.setCurrentIndex(updatedIndex);
                    }
                }

                // Update the newly-loaded playlist with the playback state of the service player.
                newPlaylist.playbackState = audioService.getState();
            }

            // Make sure the service gets the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Hands the activity's playlist to the manager through its static slot, which must be filled
     * before the SAVE intent starts the service, and has it written to the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.action.SAVE", null,
                Audio284735.this, Audio284735_PlaylistManager.class);
        saveIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284735_playlist.json");
        Audio284735_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The adapter is created once and later only given the new playlist, so the scroll state
     * survives reloads. The list then scrolls to the row saved by savePlaybackState, and the
     * first-launch auto-play runs if the service is already bound.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284735));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(needsInitialLoad && playlist != null && audioService != null)
            {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start the first track unless the service is already busy with this playlist.
                if(audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
                {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                // Play gives the service the activity's playlist and starts the current index, or
                // 0 without a playlist, with player type 0. Nothing happens while the service is
                // unbound.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio284735.this, audioService.getClass());
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio284735.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio284735.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev)
            {
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise only the local index moves and the list is redrawn, with no playback.
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio284735.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio284735.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio284735.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio284735.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-sequential value counts
                // as on and is switched off.
                if(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Cycle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon in the active color, so only the tint tells OFF from
     * ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only retints the icon already shown; SEQUENTIAL and any other mode reset the icon
     * and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The menu item id carries the playlist index, set in onCreateTrackMenu, and the group
        // id carries the action. An id of -1, or an unknown group, goes to the superclass.
        int itemIndex = item.getItemId();
        if(itemIndex != -1)
        {
            switch(item.getGroupId())
            {
                // Ringtone, notification and alarm follow one chain: if settings cannot be
                // written, the write-settings prompt comes first; otherwise the storage permission
                // check, which then calls setAsRingtone. The row index travels as the action
                // argument.
                case MENU_GROUP_RINGTONE:
                    if(showContextRingtone)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_STORAGE_RINGTONE, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if(showContextNotification)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_STORAGE_NOTIFICATION, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, itemIndex);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if(showContextAlarm)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_STORAGE_ALARM, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, itemIndex);
                        }
                    }
                    break;

                // Sharing sends plain text built by describeItem through the system chooser; a
                // missing playlist or item shows a toast and sends nothing.
                case MENU_GROUP_SHARE:
                    if(showContextShare)
                    {
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if(audioItem != null)
                            {
                                String trackInfo = describeItem(audioItem);
                                if(trackInfo.length() == 0)
                                {
                                    trackInfo = getString(R.string.listening_to, AppNameHelper.getAppName(this,
                                            accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Records the item and shows the progress dialog; onPrepareDialog starts the
                // matching loader for that item.
                case MENU_GROUP_TRACK_INFO:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if(trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            gettingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only cacheable, non-live items can be downloaded. The queue variant asks for
                // autoplay, the plain download does not. A connected cache service is called
                // directly; otherwise an intent starts AudioCacheService.
                case MENU_GROUP_DOWNLOAD_QUEUE:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; there is no intent fallback.
                case MENU_GROUP_DOWNLOAD_CANCEL:
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Resume restarts the row through playTrack in the same way as play.
                case MENU_GROUP_RESUME:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    if(audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service is on this playlist and the
                        // chosen row is its current track. Otherwise the choice is ignored, but
                        // it still counts as handled.
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex));
                        if(isCurrent)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio284735.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex));
                        if(isCurrent)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio284735.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the service's current track, playback seeks to 0 and the cached progress is
                // reset. For any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn only if something changed.
                case MENU_GROUP_RESET:
                    if(audioService != null && playlist != null)
                    {
                        boolean hasNewProgress = false;
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex));
                        if(isCurrent)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                // Reset the cached file's progress as well.
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            hasNewProgress = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            hasNewProgress = true;
                        }

                        if(hasNewProgress)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not connected.
                case MENU_GROUP_DOWNLOAD_DELETE:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Any recognised group counts as handled, even when a flag or state check inside made
            // it do nothing.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass call comes first, so the views looked up below must already exist by the
        // time it returns.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284735_activity_title);

        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevControl = (ImageButton) findViewById(R.id.prev);
        if(prevControl != null)
        {
            prevControl.setOnClickListener(this);
        }
        ImageButton nextControl = (ImageButton) findViewById(R.id.next);
        if(nextControl != null)
        {
            nextControl.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip relayout of itself on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
        {
            accentColor = AppNameHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog state, the title and the refresh-menu flags saved by
        // onSaveInstanceState. restoringTrackInfo is true when a fetch or a visible info dialog
        // was in progress.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (gettingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        // Auto-play applies only to a fresh start, not to recreation after rotation.
        needsInitialLoad = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is loaded from the saved file, with no
        // age limit while an info dialog is being restored; a non-expandable one is built here
        // from the resource arrays and shown at once.
        if(!Audio284735_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio284735_track_types,
                    R.array.Audio284735_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio284735/playlist_770095_504518_284735";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio284735_track_files,
                        R.array.Audio284735_track_titles,
                        R.array.Audio284735_track_descriptions,
                        R.array.Audio284735_track_types);
                loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy, so the result will arrive by broadcast. A fresh start still
            // needs to know whether the refresh item applies, and a running expansion gets its
            // spinner back.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio284735_track_types, R.array.Audio284735_track_files);
            }
            if(Audio284735_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // Rotation at creation time, stored in lastRotation.
            lastRotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. Closing it either way clears showingTrackInfo
     * so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running loader and removes the dialog so the next
                // showDialog rebuilds it. With no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    /**
     * All context and share options are enabled. onCreateTrackMenu and onContextItemSelected
     * both check them.
     */
    private boolean showContextRingtone = true;
    private boolean showContextNotification = true;
    private boolean showContextAlarm = true;
    private boolean showContextShare = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean showShareOption = true;

    /**
     * The share item is always shown in the toolbar. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is restarted because the item is
     * new each time the menu is rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(!showShareOption)
        {
            menu.removeItem(R.id.share);
        }
        else
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the refresh animation should be displayed, we have to restart it since we
            // re-created the refresh menu option when we re-created the options menu.
            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * True when the playlist is expandable, so the toolbar offers a refresh; saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Unbinding and receiver removal happen in onStop; here only the info loader is cancelled and
     * the service reference dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Menu choices not handled here fall through to the superclass. The shuffle items leave
     * handled false, so they reach the superclass after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio284735.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio284735.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves scroll and playback state first, so the list position survives the rebuild,
            // then re-expands the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String trackInfo = "";
                // When the service has a prepared track, the share text is its now-playing text
                // plus its web URI. Otherwise the text describes the playlist's current item. With
                // nothing to describe, it falls back to the app name.
                if(audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasWebUri())
                    {
                        if(trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                }
                else
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackInfo = describeItem(playlist.getCurrentItem());
                    }
                }

                if(trackInfo.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if(handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preferences are written on every pause, so the scroll position and playback state survive
     * even if the process is killed later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Write the current scroll position and track playing state to the preferences.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and the playlist's state
     * name and current index. commit writes synchronously before returning.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // Write the scroll position to the preferences so we can put it back.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown. A section with empty
     * text hides its heading, divider and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                // Title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(title != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title.setText(trackInfoTitle);
                    }
                    else
                    {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artist != null) artist.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(album != null) album.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(year != null) year.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the loader that fits the item: a remote fetch for live streams, an asset read
            // for bundled files, and a local read for everything else. Each reports back through
            // onTrackInfoLoaded.
            AudioItem item = gettingTrackItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A live stream whose URI was last reported as bad is not fetched again; the
                    // dialog opens with empty metadata instead.
                    if(hasNewHtml(item.uri))
                    {
                        this.gettingTrackItem = item;
                        final AudioItem taskItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                        {
                            @Override
                            public final void onTrackInfoLoaded(TrackMetadata info)
                            {
                                Audio284735.this.onTrackInfoLoaded(taskItem, info);
                            }

                            @Override
                            public final void onBadContent(String uri)
                            {
                                lastBadHtml = uri;
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Nothing new to fetch; show the dialog without metadata.
                        Audio284735.this.onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Local tasks
                    this.gettingTrackItem = item;
                    final AudioItem taskItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                    {
                        @Override
                        public final void onTrackInfoLoaded(TrackMetadata info)
                        {
                            Audio284735.this.onTrackInfoLoaded(taskItem, info);
                        }
                    };
                    if(item.isAsset())
                    {
                        AssetTrackInfoTask asyncTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = asyncTask;
                        try
                        {
                            String trackTitle = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the item URI. Example:
                            // folder "tones" and URI "a.mp3" give "tones/a.mp3"; an empty or
                            // missing folder leaves the URI alone.
                            String assetPath = (folderName != null && !"".equals(folderName)) ?
                                    folderName + "/" + trackTitle : trackTitle;
                            asyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch(IOException e)
                        {
                            // If the asset cannot be opened, the info dialog still opens with the
                            // item's title and description; the other fields keep their previous
                            // values.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = taskItem.title;
                                        trackInfoDescription = taskItem.description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No item to look up; just close the progress dialog.
                if(uiHandler != null)
                {
                    // With no item there is nothing to fetch; the close is posted because the
                    // dialog is still being prepared for display.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select the checkbox that corresponds to the shuffle mode.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if(shuffleGroup != null)
        {
            SubMenu shuffleItems = shuffleGroup.getSubMenu();
            if(shuffleItems != null)
            {
                int shuffleResId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleItems.findItem(shuffleResId);
                if(shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Select the checkbox that corresponds to the repeat mode.
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if(repeatGroup != null)
        {
            SubMenu repeatItems = repeatGroup.getSubMenu();
            if(repeatItems != null)
            {
                int repeatResId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    default:
                    case OFF:
                        repeatResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatItems.findItem(repeatResId);
                if(repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Gets the current playlist shuffle mode.
     * @return the current shuffle mode.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        // Reads "PLAYLIST_MODE" from the shared settings file, defaulting to SEQUENTIAL. valueOf
        // never returns null and throws on an unknown stored name, so the fallbacks below are
        // reached only when no preferences object is returned.
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null)
        {
            shuffleMode = Playlist.PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        // Were we able to use shuffle mode from shared preferences?
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }



    /**
     * Gets the current repeat mode of the playlist.
     * @return the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Mirrors getShuffleMode for "REPEAT_MODE", defaulting to OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // Were we able to use repeat mode from shared preferences?
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    /**
     * Sets the playlist shuffle mode, updating all settings objects for consistency.
     * @param shuffleMode the new shuffle mode.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        // The activity's playlist is reshuffled each time SHUFFLE is chosen. The service's
        // playlist is reshuffled only when its order differs from the activity's, or when the
        // activity has none, so a shared playlist is not shuffled twice.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator.
        updateShuffleIndicator(shuffleMode);

        // The mode is persisted so getShuffleMode, which the playlist receivers and expandPlaylist
        // use, returns it from now on.
        SharedPreferences settings = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a status window briefly.
        if(message != null && message.length() > 0)
        {
            showToastText(message);
        }
    }

    /**
     * Sets the playlist repeat mode, updating all settings objects for consistency.
     * @param repeatMode the new repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter and the activity's playlist through its
        // field, so both sides follow the same mode.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator.
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a status window briefly.
        if(message != null && message.length() > 0)
        {
            showToastText(message);
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the main looper;
     * onTrackInfoLoaded relies on this for dialog calls.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are refreshed on return to the screen. An EXPANDED status
     * re-expands, a SAVED status reloads the file if under 24 hours old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio284735_PlaylistManager.getPlaylistStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll is read from the live view only
     * while the info dialog is showing; otherwise no scroll is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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

    /**
     * Supplies the layout the superclass installs.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the cache settings
     * and the service's playback state. Its activity field must be set before execute, because
     * doInBackground reads the activity's fields directly.
     */
    final class CacheStateTask
            extends AsyncTask
    {
        Audio284735 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Bring the cache state of every playlist item in line with the cache policy and
            // the playback state of the service.
            boolean needUiUpdate = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // A cached flag is cleared unless keepCache holds and the file is really on disk.
                boolean keepCache = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    // When the service is on another playlist, an empty item stands in for the
                    // current one, so sameTrack is computed against an item that is not in this
                    // list.
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = (playlistMatches ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = activity.playlist.size();
                    for(int i = 0; (i < playlistSize) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String audioUri = item.uri;
                            boolean sameTrack = item.isSameAs(currentServiceItem);

                            if(activity.audioCacheService.contains(audioUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                                // Clear the keep flag on files that should no longer be kept.
                                if(cacheItem.cached && !(keepCache && activity.isResident(audioUri)))
                                {
                                    activity.audioCacheService.setFlag(audioUri, false);
                                    needUiUpdate = true;
                                }

                                // Restart queued downloads.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart only when auto-download is on. Because
                                // of the else-if, a queued entry never also takes the reset of
                                // playing entries.
                                if(autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }

                                // Tracks marked as playing that are not the current track return
                                // to the STOPPED state.
                                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !sameTrack))
                                {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    needUiUpdate = true;
                                }
                            }

                            // Make the current track show PLAYING or PAUSED if it is.
                            if(playlistMatches && sameTrack)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        needUiUpdate = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        needUiUpdate = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    needUiUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // If the user didn't want to keep something that was downloaded, we don't
                    // want to continue keeping it.
                    int playlistSize = activity.playlist.size();
                    // Without a bound playback service, only the keep-flag cleanup runs.
                    for(int i = 0; (i < playlistSize) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String audioUri = item.uri;
                            if(activity.audioCacheService.contains(audioUri) &&
                                    activity.audioCacheService.getItem(audioUri).cached &&
                                    !(keepCache && activity.isResident(audioUri)))
                            {
                                activity.audioCacheService.setFlag(audioUri, false);
                                needUiUpdate = true;
                            }
                        }
                    }
                }
            }
            return (needUiUpdate ? Boolean.TRUE : Boolean.FALSE);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needUiUpdate = (Boolean) result;
            // Runs on the main thread after the background pass and redraws the list only when
            // some entry changed and the task was not cancelled.
            if(!isCancelled() && needUiUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the playback service and registers the three receivers. Each step is guarded by a flag
     * or a null check, so a second onStart without onStop does nothing twice. updateSeekBar runs
     * last, with whatever service state is known so far.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read the play mode from preferences and set it.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the playback service
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START", null, Audio284735.this,
                    AudioService.class);
            startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache pass, unbinds, unregisters every receiver and drops cached views. The
     * spinner is stopped so it does not linger when the screen returns.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable)
        {
            if(!Audio284735_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if(cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from the playback service.
        if(serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

}
