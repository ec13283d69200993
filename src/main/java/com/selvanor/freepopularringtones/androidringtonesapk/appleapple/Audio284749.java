/*
 * An activity that lists a playlist of audio tracks, drives a bound playback service from play,
 * pause, previous, next and seek controls, and lets the user set a track as ringtone, notification
 * or alarm sound. The playlist is either built at once from array resources or obtained from a
 * playlist manager service, which loads a saved JSON file or expands the arrays and answers by
 * broadcast; the receivers then adopt that list, hand it to the playback service and refresh the
 * RecyclerView. Playback broadcasts update the seek bar, time labels, play/pause buttons and a
 * blinking time label while paused. onStart binds the service and registers receivers, and onStop
 * undoes both. Shuffle and repeat modes live in shared preferences and are read again whenever
 * they are needed. Track info is fetched by background loaders whose results are shown in managed
 * dialogs through the main-thread handler.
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

import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioService.PlaybackState;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.CacheItem.CacheState;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.PlaylistMode;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.RepeatMode;

public class Audio284749 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Turns broadcasts from the playback service into UI updates: state changes reset or start the
     * seek bar and buttons, position ticks move the seek bar, and text or error messages replace
     * the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Every action is dropped unless the service is playing this screen's playlist, so
            // playback started from another list cannot move these controls. Before
            // onServiceConnected sets audioService, isPlayingCurrentPlaylist returns false, so
            // broadcasts arriving that early are ignored as well.
            if ( isPlayingCurrentPlaylist() )
            {
                if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String stateName = intent.getStringExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE" );
                    intent.getIntExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0 );
                    // Enum.valueOf throws IllegalArgumentException when the state name matches no
                    // PlaybackState constant, and NullPointerException when the STATE extra is
                    // missing, so the sender must always include a valid name.
                    PlaybackState state = PlaybackState.valueOf( stateName );
                    switch ( state )
                    {
                        // Stopped resets progress to zero and shows the play button. The blink
                        // timer is stopped and the time label forced visible, because the label
                        // may have been hidden in the middle of a blink when playback stopped.
                        case Stopped:
                            // onStop sets seekBar to null, so the view is looked up again here
                            // when the first broadcast after a restart is a Stopped state.
                            if ( seekBar == null )
                                seekBar = ( SeekBar )findViewById( R.id.seekbar );
                            if ( seekBar != null )
                                seekBar.setProgress( 0 );
                            setCurrentTime( "0:00" );
                            updatePlayPause( false );

                            if ( blinkTimer != null && currentTimeText != null )
                            {
                                blinkTimer.stop();
                                currentTimeText.setVisibility( View.VISIBLE );
                            }

                            // The title is cleared only when it does not already show the "no
                            // track" placeholder, so that placeholder survives a stop and is not
                            // blanked.
                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            {
                                setTrackTitle( "" );
                            }
                            break;

                        // Preparing shows the service's now-playing text and already switches to
                        // the pause button, so the user can pause while the track is still
                        // loading.
                        case Preparing:
                            if ( audioService != null )
                                setTrackTitle( audioService.getNowPlayingText() );

                            updatePlayPause( true );

                            if ( blinkTimer != null && currentTimeText != null )
                            {
                                blinkTimer.stop();
                                currentTimeText.setVisibility( View.VISIBLE );
                            }


                            if ( seekBar != null )
                                seekBar.setProgress( 0 );
                            setCurrentTime( "0:00" );
                            break;

                        // updateSeekBar reads the duration and position again and schedules
                        // progressUpdater, which then moves the seek bar once per second while the
                        // service reports that it is playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPause( true );

                            if ( blinkTimer != null && currentTimeText != null )
                            {
                                blinkTimer.stop();
                                currentTimeText.setVisibility( View.VISIBLE );
                            }
                            break;

                        // Paused starts the blink timer, which toggles the current-time label on
                        // each tick until a Stopped, Preparing or Playing state stops it again.
                        case Paused:
                            updatePlayPause( false );

                            if ( blinkTimer != null )
                                blinkTimer.start();
                            break;

                        default:
                            break;
                    }

                    // Redraws every row so the row for the current track shows the new playback
                    // state; recyclerView is set in onCreate and is dereferenced here without a
                    // check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        // The position is used both as seek bar progress and as the formatTime
                        // argument, so it must share units with the duration that updateSeekBar
                        // set as the seek bar maximum. A missing extra counts as 0 and shows
                        // "0:00".
                        int position = intent.getIntExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTime( Audio284749.formatTime( position ) );
                    }
                }
                else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    // Example: a null or empty extra shows the "no track" string. With "Song A", a
                    // stopped service and a title still on screen, the label is set to empty text
                    // instead.
                    String text = intent.getStringExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT" );
                    if ( text == null || text.length() == 0 )
                        text = getString( R.string.no_track );
                    else
                    {
                        // While the audio service is stopped, clear the
                        // text if a track title is still shown
                        if ( audioService != null && audioService.getState() == PlaybackState.Stopped )
                        {
                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle( text );
                }
                else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals( action ) )
                {
                    // The error text takes the place of the track title; a null message leaves the
                    // current title as it was.
                    String message = intent.getStringExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE" );
                    if ( message != null )
                        setTrackTitle( message );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) { }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests sent to the playlist manager service.
     * The playlist itself does not travel in the intent: it is read from the manager's static
     * current-playlist slot, which loadPlaylist, savePlaylistToFile and expandPlaylist also fill.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the playlist field is replaced, so this compares the service's
                // list with the old local one. It is true when the service has no list or is
                // already on this screen's list, and in that case the new list is given to the
                // service.
                boolean playOnLoad = audioService != null &&
                        ( (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist( playlist) ) );

                // The modes come from preferences and are stamped onto the loaded list, so the
                // user's latest shuffle and repeat choices win over whatever was stored in the
                // file.
                RepeatMode repeatMode = getRepeatModeSetting();
                PlaylistMode playlistMode = getPlaylistModeSetting();

                Playlist cp = Audio284749_PlaylistManager.getCurrentPlaylist();
                if ( cp != null )
                {
                    playlist = cp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // mergeServicePlaylist runs first so the current track index is carried over
                    // before the adapter redraws. Saving afterwards stores the list with the
                    // user's modes applied.
                    mergeServicePlaylist( playlist );
                    refreshList();
                    updateModeIndicators();
                    savePlaylistToFile();

                    if ( playOnLoad )
                    {
                        audioService.setPlaylist( playlist );
                        // resumePosition is reset to 0 each time this class hands the service a
                        // playlist.
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if ( audioService != null && isPlayingCurrentPlaylist() )
                    {
                        // A reload while the service is paused on this list restarts the blink
                        // timer, because a fresh load leaves the time label in its plain visible
                        // state.
                        if ( audioService.getState() == PlaybackState.Paused )
                        {
                            if ( blinkTimer != null )
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved file could be used (missing, too old, or unreadable), so the list is
                // rebuilt from resources; that request ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same adoption steps as for a loaded list, but no save request is sent from here,
                // since the expand intent already carries SAVE_AFTER_EXPANDING set to true.
                boolean expandedOnLoad = audioService != null &&
                        ( (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist( playlist) ) );

                RepeatMode repeatMode = getRepeatModeSetting();
                PlaylistMode playlistMode = getPlaylistModeSetting();

                Playlist cp = Audio284749_PlaylistManager.getCurrentPlaylist();
                if ( cp != null )
                {
                    playlist = cp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    mergeServicePlaylist( playlist );
                    refreshList();
                    updateModeIndicators();

                    if ( expandedOnLoad )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh spinner is stopped even when the manager has no current list, so a
                // failed expansion does not leave the action view spinning.
                stopRefreshProgress();
            }
            else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // STATUS holds the name of a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the spinner; any other error status leaves the UI unchanged.
                String code = intent.getStringExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS" );
                if ( code != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( code );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics( )
    {
        return getString( R.string.Audio284749_activity_title );
    }


    /**
     * Background pass that brings the cache service's per-URI records in line with the playlist:
     * it drops stale cached flags, starts queued downloads, and rewrites play states. It returns
     * whether anything changed so the UI thread can redraw the list. The activity field must be
     * assigned before execute, because doInBackground dereferences it without a check.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio284749 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Set to true by any write to the cache service in either loop; it becomes the task
            // result.
            boolean changed = false;

            if ( activity.playlist != null && activity.cacheService != null )
            {
                // cacheEnabled holds the cleanup setting and decides whether a cached flag may
                // stay set; queueEnabled decides whether QUEUED entries get downloaded during this
                // pass.
                boolean cacheEnabled = CacheSettings.isCleanupEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // When the service plays another list, currentItem is the AudioItem.empty()
                    // placeholder instead of null, so isSameAs always gets an argument.
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem currentItem;
                    if ( onCurrentPlaylist )
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel(true) call in
                    // onStop ends the pass early instead of walking the whole list.
                    for ( int i = 0; i < size && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs( currentItem );

                            if ( activity.cacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );

                                // A cached flag is kept only if cleanup is enabled, the URI is
                                // non-empty and the cached file still exists. Example: cleanup on
                                // with the file present keeps the flag; the same item after its
                                // file was deleted gets the flag cleared and changed becomes true.
                                if ( cacheItem.cached )
                                {
                                    boolean pinned = cacheEnabled && activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File( activity.cacheService.getPath( uri ) ).exists();

                                    if ( !pinned )
                                    {
                                        activity.cacheService.setFlag( uri, false );
                                        changed = true;
                                    }
                                }

                                CacheState state = cacheItem.state;

                                // Queued entries are downloaded only for cacheable items that are
                                // not live streams; the two false arguments match the plain
                                // Download menu action and do not start playback.
                                if ( queueEnabled && state == CacheState.QUEUED )
                                {
                                    if ( item.isCacheable() && !item.type.isLiveStream() )
                                        activity.cacheService.download( item.uri, false, false );
                                }
                                else if ( state == CacheState.PLAYING || state == CacheState.STREAMING )
                                {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // service's current one is reset to STOPPED, so only one row
                                    // can show as active.
                                    if ( !onCurrentPlaylist || !isCurrentItem )
                                    {
                                        activity.cacheService.setStatus( uri, CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }

                            // The current item receives STREAMING, PLAYING or PAUSED from the live
                            // service state; a stopped service writes no state for it here.
                            if ( onCurrentPlaylist && isCurrentItem )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setStatus( uri, CacheState.STREAMING );
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus( uri, CacheState.PLAYING );
                                        changed = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setStatus( uri, CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service, only the cached-flag check runs, because
                    // no item can be matched to a current track.
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String uri = item.uri;

                            if ( activity.cacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.cached )
                                {
                                    boolean pinned = cacheEnabled && activity.cacheService != null && uri != null &&
                                            uri.length() > 0 &&
                                            new File( activity.cacheService.getPath( uri ) ).exists();

                                    if ( !pinned )
                                    {
                                        activity.cacheService.setFlag( uri, false );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
            // back to Boolean.
            return new Boolean( changed );
        }

        @Override protected final void onCancelled( ) { }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = ( Boolean )result;

            // Redraws only when the pass changed something and was not cancelled, which avoids
            // needless list rebinds on every run.
            if ( !isCancelled() && changed )
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Object state variables..........................



    private boolean retainingInstance;
    /**
     * True when the track arrays can be expanded; then the playlist comes through the manager
     * service, onRestart reloads it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation without saved state. The first of refreshList or
     * onServiceConnected that sees both a playlist and a service may start track 0, and then
     * clears the flag so this happens once.
     */
    private boolean needsPlaylistRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view shows refresh progress; it stays null until the menu is built,
     * and also when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed, so that onCreateOptionsMenu
     * can start the progress view once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh entry; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Fields shown by track info dialog 2; the loaders fill them and onSaveInstanceState keeps
     * them, so a rotation can rebuild the dialog without loading again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is on screen; its button and cancel listeners clear it. A restored true
     * value makes onCreate load the saved list with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text, captured in onSaveInstanceState and reapplied after
     * layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is loading behind progress dialog 3. It is parcelled across recreation, and
     * a restored non-null value also forces a maximum age of 0 on the playlist load.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoLoader;
    /**
     * URI of the last stream whose info came back as bad content; isNewHtml compares against it so
     * onPrepareDialog does not fetch that stream again. It is written from the loader callback,
     * and volatile makes the write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and kept so that onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;

    /**
     * Local playlist. onServiceConnected may replace it with the service's own instance, after
     * which both share the same current index and order.
     */
    private Playlist playlist;

    /**
     * Set on connection to the cache service. Context menu download actions fall back to plain
     * service intents while it is null.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private boolean cacheBound;

    /**
     * View references are looked up lazily; onStop sets seekBar and trackTitleText to null so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Last text given to setTrackTitle, stored even when the view is missing. It is saved and
     * restored, and compared with the "no track" string before the title is cleared.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks keep a receiver
     * from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;

    // User interface state
    int appNameResId = -1;
    /**
     * Hold a ringtone request across the write-settings screen and the permission dialogs; -1
     * means no request is pending. Every end of a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Transient state...........................

    private int swatchColor;

    /**
     * Overwritten in onStart from the podcast preferences, so this initial value only applies
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so rapid mode toggles replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Defaults apply until applyThemeColor derives colors from the toolbar theme or the swatch;
     * active colors icons that are on, inactive colors icons that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
     * so onStart does not bind twice and onStop unbinds even if the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches that decide which context menu entries are offered and which actions
     * onContextItemSelected accepts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * One helper shared by every instance; isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Ringtone permission requests
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    /**
     * The codes 1 to 3 serve as the permission request codes and also select the ringtone type in
     * onRequestPermissionsResult and ensureStoragePermission; 50 is kept apart for the
     * write-settings activity result.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    // Activity result requests
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Connection to the playback service. On connect it reconciles the local and service
     * playlists, refreshes the controls, and may start the first track on a fresh launch.
     */
    private ServiceConnection playbackConnection = new ServiceConnection( )
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            ServiceBinder serviceBinder = ( ServiceBinder )binder;
            AudioService service = ( AudioService )serviceBinder.serviceReference.get();
            audioService = service;
            serviceBound = true;

            // Refreshes the seek bar at once, because position broadcasts sent before the
            // connection were dropped by the receiver guard.
            updateSeekBar();

            if ( audioService.getState() == PlaybackState.Paused )
            {
                if ( blinkTimer != null )
                    blinkTimer.start();
            }

            // Three outcomes: a service without tracks receives our list without autostart; a
            // service on the same playlist is adopted, so this screen and the service share one
            // instance; a service playing some other list is left alone.
            if ( playlist != null && audioService != null )
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ( audioServicePlaylist == null || audioServicePlaylist.size() == 0 )
                {
                    // AudioService has no playlist yet.
                    // Copy our local copy of the playlist to AudioService.
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setAutoStart( false );
                }
                else if ( playlist.isSamePlaylist( audioServicePlaylist ) )
                {
                    playlist = audioServicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoStart   ( false );

                    PlaylistAdapter adapter
                            = ( PlaylistAdapter )recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist( audioServicePlaylist );
                }

                // On a fresh launch, track 0 starts if the service is stopped, or paused on a
                // different list; a service paused on this list keeps its track.
                if ( needsPlaylistRefresh )
                {
                    if ( audioService.isStopped() ||
                            ( audioService.isPaused() &&
                                    !playlist.isSamePlaylist( audioService.getPlaylist() ) ) )
                        playTrack( 0   );
                    needsPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        { serviceBound = false; }
    };

    /**
     * Connection to the cache service; on connect it stores the service and asks it to open this
     * screen's cache file by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection( )
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder )
        {
            ServiceBinder serviceBinder = ( ServiceBinder )binder;
            AudioCacheService service = ( AudioCacheService )serviceBinder.serviceReference.get();
            cacheService = service;
            cacheBound = true;

            cacheService.requestCache( "Audio284749_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // The cache session is dropped with the connection so that no stale session is used
            // after a disconnect.
            cacheSession = null;
        }
    };

    // Methods.......................................................
    // Activity Methods...................................

    private static boolean defaultEnabled = true;

    /**
     * Colors the control bar. -1 means derive the active color from the toolbar theme; any other
     * value is used as given. The inactive color falls back to the active one when no toolbar
     * theme is set. Example: themeColor -1 and a toolbar theme attribute of 0 leave activeColor at
     * its previous value, which is the 0xdfffffff default on the first call.
     */
    private void applyThemeColor( int themeColor )
    {
        if ( themeColor == -1 )
        {
            int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
                activeColor = ThemeUtils.getForegroundColor( ThemeUtils.getThemeColor( this, toolbarTheme ) );
        }
        else
            activeColor = themeColor;

        // Starts equal to the active color so that without a toolbar theme the shuffle and repeat
        // icons look the same whether on or off.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemeColor( this, toolbarTheme ), activeColor );


        ImageView imageView = ( ImageView )findViewById( R.id.play );
        if ( imageView != null )
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        imageView = ( ImageView )findViewById( R.id.pause );
        if ( imageView != null )
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        TextView textView = ( TextView )findViewById( R.id.track_title );
        if ( textView != null )
            textView.setTextColor( activeColor   );

        textView = ( TextView )findViewById( R.id.time_current );
        if ( textView != null )
            textView.setTextColor( activeColor  );

        imageView = ( ImageView )findViewById( R.id.prev );
        if ( imageView != null )
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        imageView = ( ImageView )findViewById( R.id.next );
        if ( imageView != null )
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        // Shuffle and repeat are painted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator then switch them to the active color for the modes that are on.
        imageView = ( ImageView )findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        imageView = ( ImageView )findViewById( R.id.indicator_repeat );
        if ( imageView != null )
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        textView = ( TextView )findViewById( R.id.time_total );
        if ( textView != null )
            textView.setTextColor( activeColor  );
    }

    @Override
    protected boolean getHandleCustomWindowColor( ) { return false; }

    /**
     * Managed dialogs: id 2 shows the loaded track info and id 3 is the spinner shown while a
     * loader runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;

        switch ( id )
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from( this );
                // The inflated view is kept in a field because onPrepareDialog fills it on every
                // show; the dialog itself is created only once by the framework.
                trackInfoView = factory.inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .a()
                        .setView( trackInfoView )
                        .a( new DialogInterface.OnClickListener( )
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both dismiss paths clear showingTrackInfo, so a later rotation
                                // does not reopen the info dialog.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener( )
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the spinner cancels the loader and removes dialog 3, so the next
                // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new load.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener( )
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            if ( trackInfoLoader != null )
                            {
                                trackInfoLoader.cancel( true );
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                removeDialog( 3 );
                            }
                        }
                    } );

                dialog = progressDialog;
                break;
            }

            default: dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    /**
     * Stops any pending track info load and drops references so that loader callbacks cannot show
     * dialogs on a destroyed activity.
     */
    @Override protected void onDestroy( )
    {
        super.onDestroy();

        if ( trackInfoLoader != null )
        {
            trackInfoLoader.cancel( true   );
            trackInfoLoader = null;
        }

        trackInfoItem = null;

        audioService = null;
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.Audio284749_activity_title );

        // The control bar is inflated from a stub; an inflation returning null hides the stub, so
        // the find calls below just return null and every later use is null-checked.
        ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View view = stub.inflate();
            if ( view == null )
                stub.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton = ( ImageButton )findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton imageButton = ( ImageButton )findViewById( R.id.prev );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );

        imageButton = ( ImageButton )findViewById( R.id.next );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );

        imageButton = ( ImageButton )findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );

        imageButton = ( ImageButton )findViewById( R.id.indicator_repeat );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );


        // The layout must contain the recycler view, since it is used below without a check.
        recyclerView = ( RecyclerView )findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 marks that the app name resource has not been resolved yet; it is looked up once per
        // instance.
        if ( appNameResId == -1 )
            appNameResId = AppNameHelper.getAppNameResId( this );

        boolean showTrackInfo = false;
        if ( savedInstanceState != null )
        {
            // A restored showing flag, or a pending track info item, marks that track info was on
            // screen, which later sets the playlist load age to 0.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // The key spelling must match the one used in onSaveInstanceState, or the last bad
            // stream URI is lost on recreation.
            lastBadHtml     = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem   = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null )
                showTrackInfo = true;
            trackInfoTitle        = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum        = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist       = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear         = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast    = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription  = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY      = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText                    = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitle( statusText );
            startProgressWhenReady  = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Only a fresh launch may auto-start track 0; a recreation keeps whatever the service is
        // already doing.
        needsPlaylistRefresh = savedInstanceState == null;

        // When the manager is idle, an expandable list is loaded from its saved file, or else the
        // list is built at once from resources. Example: with no track info showing, the maximum
        // file age is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
        if ( !Audio284749_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio284749_track_types,
                    R.array.Audio284749_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                long maxAgeMillis;
                if ( showingTrackInfo || showTrackInfo )
                    maxAgeMillis = 0;
                else
                    maxAgeMillis = 1L * 24 * 60 * 60 * 1000;
                loadPlaylist( maxAgeMillis );
            }
            else
            {
                // A non-expandable list is built synchronously from the four track arrays and
                // shown at once, with no round trip through the manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.id = "Audio284749/playlist_770095_504518_284749";

                Playlist.PlaylistExpander result = builder.fromResources( this, R.array.Audio284749_track_files,
                        R.array.Audio284749_track_titles, R.array.Audio284749_track_descriptions,
                        R.array.Audio284749_track_types );

                result.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                result.shuffleMode = getPlaylistModeSetting();
                result.repeatMode = getRepeatModeSetting();
                result.ownerClassName = getClass().getName();

                playlist = result.build();

                refreshList();
            }
        }
        else
        {
            // The manager is already busy, so no new request is sent; its broadcast delivers the
            // result. Only a fresh launch computes the flags here, while a restored state keeps
            // its saved values.
            if ( savedInstanceState == null )
            {
                boolean canLoadFromFolder = Playlist.isExpandable( this, R.array.Audio284749_track_types,
                        R.array.Audio284749_track_files );
                playlistExpandable = canLoadFromFolder;
                needRefreshAction = canLoadFromFolder;
            }

            // Shows the spinner if the manager is expanding; when the menu is not built yet, this
            // only sets startProgressWhenReady.
            if ( Audio284749_PlaylistManager.isExpanding( this   ) )
                startRefreshProgress();
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout contentLayout = ( LinearLayout )findViewById( R.id.contentAdLayout );
        AdLoader.load( this, contentLayout );

        // The rotation is stored at creation; it stays -1 if no display was returned.
        Display display = (( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        applyThemeColor( -1 );
    }



    /**
     * The share action is pinned to the toolbar with its icon when enabled and removed otherwise.
     * The refresh entry is kept only for expandable lists, and a progress request that arrived
     * early is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareActionEnabled )
        {
            MenuItem menuItem = menu.findItem( R.id.share );
            if ( menuItem != null )
            {
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( menuItem != null )
                {
                    menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    menuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        if ( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    /**
     * Returns true for actions fully handled here. The shuffle items set the mode but report
     * false, and repeat items with no playlist also report false; in those cases the superclass
     * also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;

        switch ( item.getItemId() )
        {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName() ;
                getActivityTitleForAnalytics() ;
                break;

            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode( PlaylistMode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode( PlaylistMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                else
                    handled = false;
                break;

            // Stop goes to the service as a start intent with its stop action; nothing happens
            // before the service is bound.
            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                break;

            case R.id.share:
            {
                String text = "";

                if ( audioService != null && audioService.isPrepared() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals( getString( R.string.no_track ) ) )
                    {
                        text = getString( R.string.listening_to, trackTitle );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.hasWebUri() )
                    {
                        if ( text.length() > 0 )
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    text = describeItem( playlist.getCurrentItem() );

                // Fallback when nothing was found: share the listening_to string filled with the
                // app name.
                if ( text.length() == 0 )
                    text = getString( R.string.listening_to, AppNameHelper.getAppName( this, appNameResId ) );

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( intent );
                break;
            }

            default: handled = false;
        }

        return handled || super.onOptionsItemSelected( item );
    }



    @Override
    protected void onStart( )
    {
        super.onStart();

        // Reads the playback mode again on every start, so a change made on a settings screen
        // takes effect when the user returns.
        playerType = PodcastPreferences.getPlayMode( this );

	// Bind to Service
	if ( !serviceBound && !serviceBindRequested )
	{
	    // Marked before bindService returns, so a second onStart before the connection arrives
	    // does not bind again.
	    serviceBindRequested = true;
	    // BIND_AUTO_CREATE creates the service if needed; the intent's START action and player
	    // type reach it through the bind intent.
	    Intent intent = new Intent( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START",
                    null, this, AudioService.class );
	    intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0 );
	    bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
	}

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field back to null, which pairs every register with one
        // unregister.
        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED"   );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR"   );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver  ();
            if ( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, intentFilter );
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT   );
            setRingtoneReceiver = new SetRingtoneReceiver   ();
            if ( setRingtoneReceiver != null )
                registerReceiver( setRingtoneReceiver, intentFilter  );
        }



        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver  ();
            if ( playlistManagerReceiver != null )
                registerReceiver( playlistManagerReceiver, intentFilter );
        }

        // If the service is not yet connected this only disables the seek bar; onServiceConnected
        // refreshes it again once the connection exists.
        updateSeekBar();
    }

    /**
     * Tears down in the reverse of onStart: it saves an expandable list unless a save is already
     * running, cancels the cache pass, unbinds, unregisters the receivers, and drops view
     * references.
     */
    @Override
    protected void onStop( )
    {
        super.onStop();

        if ( playlistExpandable )
        {
            if ( !Audio284749_PlaylistManager.isSaving( this ) )
                savePlaylistToFile();
        }

        if ( cacheStatusTask != null )
        {
            cacheStatusTask.cancel( true   );

            cacheStatusTask = null;
        }

        // Unbinds once a bind was requested. serviceBindRequested is reset so the next
        // onStart binds again.
        if ( serviceBound || serviceBindRequested )
        {
            unbindService( playbackConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // With trackTitleText null, the next updateSeekBar writes the service's now-playing text
        // into the title again after a restart.
        trackTitleText = null;
        seekBar = null;

        stopRefreshProgress( );
    }


    /**
     * The swatch color becomes the control bar background when one was found (anything but -1);
     * the text color then goes to applyThemeColor, which treats -1 as "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int textColor )
    {
        if ( backgroundColor != -1 )
        {
            swatchColor = backgroundColor;

            LinearLayout layout = ( LinearLayout )findViewById( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor( swatchColor );
        }

        applyThemeColor( textColor );
    }

    /**
     * Stores every field that onCreate restores; the scroll offset is read only while the info
     * dialog is showing, otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState  );
        if ( trackInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        outState.putString( "LastBad7Html" , lastBadHtml  );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollview =
                    trackInfoView.findViewById( R.id.scrollview );
            if ( scrollview != null )
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString  ( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady  );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override protected void onUserLeaveHint( ) { }

    /**
     * Return point from the system write-settings screen. If writing is now allowed, the stored
     * request continues to the storage permission check; otherwise the request is discarded.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRequestCode != -1 && pendingRingtoneType != -1 )
                    ensureStoragePermission( pendingRequestCode, pendingRingtoneType   );
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data   );
    }


    @Override
    protected void onPause( )
    {
        super.onPause();

        // The scroll position and current track are stored whenever the screen leaves the
        // foreground, so refreshList can scroll back to them later.
        saveListPosition();

        retainingInstance = false;
    }



    @Override
    public Object onRetainCustomNonConfigurationInstance( )
    {
	// Called after onPause during a configuration change, so the flag is true only while the
	// instance is kept for recreation.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }




    @Override
    protected void onResume( )
    {
	super.onResume();
    }

    @Override
    protected void onRestart( )
    {
        super.onRestart( );

        if ( playlistExpandable )
        {
            AdLoader.refresh( );

            // An EXPANDED status asks for a new expansion from resources, while SAVED reloads the
            // file; any other status leaves the current list in place.
            PlaylistStatus status = Audio284749_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist( );
            else if ( status == PlaylistStatus.SAVED )
            {
                // Playlist was previously saved. Load it, allowing
                // a maximum age of one day.
                final long MAX_FILE_AGE_MILLISECS = 1000 * 60 * 60 * 24;   // 1 day
                loadPlaylist( MAX_FILE_AGE_MILLISECS );
            }
        }
    }



    @Override
    protected void onRestoreInstanceState( Bundle inState )
    {
        super.onRestoreInstanceState( inState  );
    }


    // User Events....................................



    @Override
    public void onClick( View v )
    {
        if ( v == null )
            return;

        int id = v.getId();

        // Play hands the local list to the service and asks it to play the current index, or index
        // 0 when there is no playlist, so pressing play always plays what this screen shows.
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist  );
                audioService.resumePosition = 0;


                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                int index = playlist != null? playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", index );
                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0 );
                startService( intent );


                getEventName() ;
                getActivityTitleForAnalytics() ;
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }
        else if ( id == R.id.prev )
        {
            // Previous and next go to the service only when it is on this list; otherwise they
            // just move the local selection and redraw, so the change shows up when play is
            // pressed.
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Toggles between sequential and shuffle based on the stored setting, not the playlist
            // field, and shows a toast naming the new state.
            PlaylistMode mode = getPlaylistModeSetting();
            if ( mode == PlaylistMode.SEQUENTIAL )
                setPlaylistMode( PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            else
                setPlaylistMode( PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch ( repeatMode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row through playTrack.
     */
    @Override
    public void onItemClick( int position )
    {
        if ( position >= 0 )
        {
            playTrack( position  );


            getEventName() ;
            getActivityTitleForAnalytics() ;
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which lets
     * onContextItemSelected recover the row. Track info appears only when the item exists, and
     * ringtone only on devices with a phone radio.
     */
    @Override
    public void onCreateTrackMenu( ContextMenu menu, int position )
    {
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );

            if ( item != null )
            {
                menu.setHeaderTitle( item.title );

                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            if ( ringtoneMenuEnabled && hasPhoneService() )
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );

            if ( notificationMenuEnabled  )
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

            if ( alarmMenuEnabled   )
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound   );

	    if ( shareMenuEnabled )
		menu.add( 4, position, 0, R.string.audio_context_menu_share );

        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = true;

        // A position of -1 is passed to the superclass, since no row of this list carries that id.
        int position = item.getItemId();
        if ( position != -1 )
        {
            switch ( item.getGroupId() )
            {
                // The item id of every context entry is the row position set in
                // onCreateTrackMenu. It is stored in pendingRingtoneType and later passed as
                // the position argument of setAsRingtone.
                case 1:
                    // Setting a sound needs the system write-settings right first, then storage
                    // permission; when writing is not allowed, the user is sent to the settings
                    // screen and the flow resumes in onActivityResult.
                    if ( ringtoneMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            ensureStoragePermission( RINGTONE_PERMISSION_REQUEST_CODE, position );
                        else
                            requestWriteSettingsPermission( RINGTONE_PERMISSION_REQUEST_CODE, position  );
                    }
                    break;

                case 2:
                    if ( notificationMenuEnabled   )
                    {
                        if ( canWriteSettings() )
                            ensureStoragePermission( NOTIFICATION_PERMISSION_REQUEST_CODE, position  );
                        else
                            requestWriteSettingsPermission( NOTIFICATION_PERMISSION_REQUEST_CODE, position  );
                    }
                    break;

                case 3:
                    if ( alarmMenuEnabled  )
                    {
                        if ( canWriteSettings() )
                            ensureStoragePermission( ALARM_PERMISSION_REQUEST_CODE, position   );
                        else
                            requestWriteSettingsPermission( ALARM_PERMISSION_REQUEST_CODE, position   );
                    }
                    break;

                // Shares a description of the chosen row instead of the playing track, and falls
                // back to the app name when describeItem gives an empty string.
                case 4:
                {
                    if ( shareMenuEnabled )
                    {
                        Intent intent = null;

                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( position );
                            if ( audioItem != null )
                            {
                                String text = describeItem( audioItem );
                                if ( text.length() == 0 )
                                    text = getString( R.string.listening_to, AppNameHelper.getAppName( this, appNameResId ) );

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, text  );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                        if ( intent != null )
                            startActivity( intent   );
                    }
                    break;
                }

                // Stores the item and shows spinner dialog 3; onPrepareDialog for id 3 starts the
                // matching loader, so the work begins when the dialog is shown.
                case 6:  // Track Info
                {
                    if ( playlist != null  )
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null )
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog( 3 );
                        }
                    }
                    break;
                }

                // Download and play: goes through the bound cache service when connected,
                // otherwise through a DOWNLOAD intent with AUTOPLAY true. Live streams and items
                // that cannot be cached are skipped.
                case 11:  // Download and Play
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                                cacheService.download( audioItem.uri, false, true );
                            else
                            {
                                Intent intent = new Intent( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true );
                                startService( intent );
                            }


                            getEventName() ;
                            getActivityTitleForAnalytics() ;
                        }
                    }
                    break;
                }

                // Same download path as above, but without autoplay.
                case 12:  // Download
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                                cacheService.download( audioItem.uri, false, false );
                            else
                            {
                                Intent intent = new Intent( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    break;
                }

                case 13:  // Remove From Cache
                {
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null  )
                            cacheService.cancelDownload( audioItem.uri  );
                    }
                    break;
                }

                case 14:
                {
                    playTrack( position  );
                    getEventName() ;
                    getActivityTitleForAnalytics() ;
                    break;
                }

                case 15:
                {
                    playTrack( position  );
                    getEventName() ;
                    getActivityTitleForAnalytics() ;
                    break;
                }

                // Pause and stop act only when the chosen row is the service's current track on
                // this list; for other rows they do nothing.
                case 16:
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean isQueue = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if ( isQueue && playlist.isCurrentIndex( position ) )
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart( false  );
                            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass()) );
                        }
                    }
                    break;
                }

                case 17:
                {

                    if ( audioService != null && playlist != null )
                    {
                        boolean isQueue = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if ( isQueue && playlist.isCurrentIndex( position  ) )
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart( false  );
                            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                        }
                    }
                    break;
                }

                // Resets the saved progress of the row to 0. For the current track the player also
                // seeks to the start. The list redraws only when something was reset.
                case 18:
                {
                    if ( audioService != null  && playlist != null )
                    {
                        boolean isQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = isQueue && playlist.isCurrentIndex( position );
                        boolean itemChanged = false;

                        if ( isCurrent )
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart( false   );
                            audioService.seekTo( 0  );

                            if ( cacheService != null )
                                cacheService.setProgress( playlist.getUri(position), 0   );

                            itemChanged = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setProgress( playlist.getUri( position ), 0   );
                            itemChanged = true;
                        }

                        if ( itemChanged )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached file directly when the cache service is bound, or by a DELETE
                // intent to the service otherwise.
                case 19:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                                cacheService.deleteCachedFile( audioItem.uri  );
                            else
                            {
                                Intent intent = new Intent( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class  );
                                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                }

                default: handled = super.onContextItemSelected( item );
            }
        }
        else
            handled = super.onContextItemSelected( item  );

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the shared helper finds it for the given style
        // name.
        return activityHelper.isReachable( this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray( ) {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override     protected void setContentView() {        setContentView(R.layout.audio_main);    }



    /**
     * The request code selects the sound type, and the stored row goes to setAsRingtone. An empty
     * result array (an interrupted request) or a denial sets nothing. The pending values are
     * cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ( grantResults.length > 0 &&
                        grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ( grantResults.length > 0 &&
                        grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                if ( grantResults.length > 0 &&
                        grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
     * the current choice each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu   = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                PlaylistMode mode = getPlaylistModeSetting();
                int id = mode == PlaylistMode.SEQUENTIAL? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                menuItem   = subMenu.findItem( id );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        menuItem = menu.findItem( R.id.repeat_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                int id = 0;
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch ( mode )
                {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: id = R.id.repeat_mode_off; break;
                }

                menuItem   = subMenu.findItem( id );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        // Fills each info section from the fields; an empty or null value hides that section's
        // heading, divider and text together, so no empty block is shown.
        if ( id == 2 )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = ( TextView )trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        titleText.setText( trackInfoTitle );
                    else
                        titleText.setText( getString( R.string.track_has_no_title ) );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = ( TextView )trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = ( TextView )trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumText != null )
                        albumText.setVisibility( View.GONE );
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = ( TextView )trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearText != null )
                        yearText.setVisibility( View.GONE );
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = ( TextView )trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position
                        final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling before layout would have no room to move.
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable( )
                                {
                                    @Override
                                    public final void run( )
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null )
                        descriptionText.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == 3 )
        {
            // Starts the loader for the stored item. Live streams use the remote loader unless
            // their URI equals lastBadHtml, in which case empty metadata is shown straight away;
            // other items use the asset or local file loader. With no item, the spinner is just
            // removed.
            final AudioItem audioItem = trackInfoItem;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    if ( isNewHtml( audioItem.uri ) )
                    {
                        trackInfoItem = audioItem;
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask( new TrackInfoLoader.Listener( )
                            {
                                @Override
                                public void onTrackInfoLoaded( TrackMetadata metadata )
                                {
                                    onStreamMetadataLoaded( audioItem, metadata );
                                }

                                @Override
                                public void onBadContent( String uri )
                                {
                                    // Remembers the failing stream so the next request for the
                                    // same URI skips the network fetch.
                                    lastBadHtml = uri;
                                }
                            } );
                        trackInfoLoader = loader;
                        loader.execute( new String[]{ audioItem.uri } );
                    }
                    else
                        onStreamMetadataLoaded( audioItem, TrackMetadata.empty() );
                }
                else
                {
                    trackInfoItem = audioItem;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener( )
                        {
                            @Override
                            public void onTrackInfoLoaded( final String title, final String album,
                                                           final String artist, final String year )
                            {
                                // Clears the loader fields, then posts the dialog swap to the main
                                // handler, because showDialog and removeDialog must run on the UI
                                // thread.
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if ( handler != null )
                                {
                                    handler.post( new Runnable( )
                                        {
                                            @Override
                                            public final void run( )
                                            {
                                                removeDialog( 3 );
                                                // Falls back to the playlist title when the file has
                                                // no title tag; the description always comes from
                                                // the playlist item.
                                                trackInfoTitle = title != null && title.length() > 0 ?
                                                        title : audioItem.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog( 2 );
                                            }
                                        } );
                                }
                            }
                        };

                    if ( audioItem.isAsset() )
                    {
                        AssetTrackInfoTask loader = new AssetTrackInfoTask( listener );
                        trackInfoLoader = loader;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are joined with the playlist folder when one is set.
                            // Example: folder "tones" and URI "a.mp3" open "tones/a.mp3", while a
                            // null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                            loader.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        }
                        catch ( IOException e )
                        {
                            // An asset that cannot be opened still gets a dialog, built from the
                            // item's own title and description with empty metadata.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Runnable( )
                                    {
                                        @Override
                                        public final void run( )
                                        {
                                            removeDialog( 3 );
                                            applyStreamMetadata( audioItem, TrackMetadata.empty() );
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog( 2 );
                                        }
                                    } );
                            }
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask loader = new LocalTrackInfoTask( listener );
                        trackInfoLoader = loader;
                        loader.execute( new String[]{ audioItem.uri } );
                    }
                }
            }
            else if ( handler != null )
            {
                handler.post( new Runnable( )
                    {
                        @Override
                        public final void run( )
                        {
                            removeDialog( 3 );
                        }
                    } );
            }
        }
    }

    // ===============================================
    // ============== Private Methods ================
    // ===============================================


    private boolean isNewHtml( String html )
    { return html != null && !html.equals( lastBadHtml ); }

    // Save/load playlist related methods
    private void loadPlaylist( long maxAgeMillis )
    {
        // Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the
        // reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.LOAD",
                null, this, Audio284749_PlaylistManager.class );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284749_playlist.json" );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    private void startRefreshProgress( )
    {
        // Without a menu item yet, the request is recorded and onCreateOptionsMenu replays it.
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshProgress( )
    {
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        startProgressWhenReady = false;
    }

    /**
     * The list is placed in the manager's static slot before the service starts, because the
     * service reads the list from there and not from the intent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.SAVE", null,
                this, Audio284749_PlaylistManager.class );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284749_playlist.json" );
        Audio284749_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Seeds the manager with an empty list that carries this screen's id, modes and owner class,
     * then sends the four resource array ids so the service can fill it. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING reply.
     */
    private void expandPlaylist( )
    {
        Intent intent = new Intent( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio284749_PlaylistManager.class );

        Playlist.PlaylistExpander  builder = new Playlist.PlaylistExpander ( this );

        builder.id = "Audio284749/playlist_770095_504518_284749";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;


        builder.shuffleMode = getPlaylistModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();

        Audio284749_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284749_track_files );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284749_track_titles );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284749_track_descriptions );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284749_track_types );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284749_playlist.json" );
        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        startRefreshProgress( );
    }

    // Misc methods

    // Hands the given playlist to the audio service, keeping the
    // service's current track selected when both lists match
    private void mergeServicePlaylist( Playlist newPlaylist )
    {
        // Both callers first set the playlist field to newPlaylist, so the equals test asks
        // whether the service still holds a different instance; if that instance is some other
        // playlist, nothing is handed over.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();
                if ( !servicePlaylist.equals( playlist ) )
                {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                        return;

                    // The service's index is kept if it still points at its current item;
                    // otherwise the current item is looked up in the new list, first by item and
                    // then by URI. Example: service on index 3 of the old list, while the same URI
                    // sits at index 5 in the new list, selects 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index untouched.
                    if ( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }

                // The service state is copied onto the list so saveListPosition and the rows can
                // read it without asking the service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.resumePosition = 0;
        }
    }

    private void applyStreamMetadata( AudioItem audioItem, TrackMetadata metadata )
    {
        // TrackMetadata.empty() is a shared placeholder compared by identity; only real metadata
        // builds the stream status block. The title becomes the item title, two line breaks, then
        // the stream's current title when it has one.
        if ( metadata != null && metadata != TrackMetadata.empty() )
        {
            String separator = System.getProperty( "line.separator" );
            if ( metadata.getTitle().length() > 0 )
                trackInfoTitle = audioItem.title + separator + separator + metadata.getTitle();
            else
                trackInfoTitle = audioItem.title;

            trackInfoShoutcast = new StringBuilder()
                    .append( metadata.online != 0 ?
                            getString( R.string.metadata_status_online ) :
                            getString( R.string.metadata_status_offline ) )
                    .append( separator )
                    .append( getString( R.string.metadata_current_listeners,
                            Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) )
                    .append( separator )
                    .append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) )
                    .append( separator )
                    .append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) )
                    .append( separator )
                    .append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) ) )
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Streams have no tag fields, so artist, album and year are blanked; this hides those
        // sections in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Same hand-off as the file loaders: clear the loader state, then swap spinner for info dialog
     * on the main thread.
     */
    private void onStreamMetadataLoaded( final AudioItem audioItem, final TrackMetadata metadata )
    {
        trackInfoLoader = null;
        trackInfoItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable( )
                {
                    @Override
                    public final void run( )
                    {
                        removeDialog( 3 );
                        applyStreamMetadata( audioItem, metadata );
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( 2 );
                        isNewHtml( audioItem.uri );
                    }
                } );
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, so they match what a new playlist
     * would receive.
     */
    private void updateModeIndicators( )
    {
        updateShuffleIndicator( getPlaylistModeSetting() );
        updateRepeatIndicator( getRepeatModeSetting() );
    }

    private void updateShuffleIndicator( PlaylistMode shuffleMode  )
    {
        ImageButton imageButton = ( ImageButton )findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
        {
            // Sequential and unknown modes reset the icon and dim it; shuffle only recolors it
            // with the active color.
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Shuffles the local list, then shuffles the service's list only if its order differs from the
     * local one. When both are the same instance, the one shuffle already applies to both. The
     * mode is committed to preferences synchronously.
     */
    private void setPlaylistMode( PlaylistMode shuffleMode, String toastMsg )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == PlaylistMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == PlaylistMode.SHUFFLE )
            {
                boolean playlistChanged = ( playlist != null )?
                        ( !servicePlaylist.hasSameOrder( playlist ) ) : true;

                if ( playlistChanged  )
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences   preferences =
                getSharedPreferences( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", 0 );
        if ( preferences != null )
        {
            SharedPreferences.Editor    editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name()   );
                editor.commit( );
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
            showToast( toastMsg );
    }

    /**
     * True only when a bound service holds a playlist that isSamePlaylist accepts as this screen's
     * list; with either side null it is false.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlayingQueue = false;
        if ( audioService != null && playlist != null )
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            isPlayingQueue = playlist.isSamePlaylist( playingPlaylist );
        }

        return isPlayingQueue;
    }

    // Misc private methods...............................

    private boolean canWriteSettings( )
    {
        // Before Android M, writing system settings needs no runtime grant, so it counts as
        // allowed.
        boolean canWriteSettings = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  )
            canWriteSettings = Settings.System.canWrite( this );

        return canWriteSettings;
    }


    /**
     * Reads the stored mode with OFF as default; a stored name that matches no constant makes
     * valueOf throw. The playlist, service and OFF fallbacks are used only when preferences yield
     * null.
     */
    private Playlist.RepeatMode getRepeatModeSetting(   )
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences   preferences =
                getSharedPreferences( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", 0 );
        if ( preferences != null )
            repeatMode = Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name() ) );

        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.PlaylistMode getPlaylistModeSetting(   )
    {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences   preferences =
                getSharedPreferences( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", 0 );
        if ( preferences != null )
            playlistMode = Playlist.PlaylistMode.valueOf( preferences.getString( "PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name() ) );

        if ( playlistMode == null )
        {
            if ( playlist != null )
                playlistMode = playlist.shuffleMode;
            else if ( audioService != null )
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Applies the mode to the service and the local list, redraws the icon, commits the
     * preference, and shows the optional toast.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMsg )
    {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator( repeatMode );

        SharedPreferences   preferences =
                getSharedPreferences( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", 0 );
        if ( preferences != null )
        {
            SharedPreferences.Editor    editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name()   );
                editor.commit( );
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
            showToast( toastMsg );
    }

    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView imageView = ( ImageView )findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            // One-track repeat uses its own icon; all-tracks and off share the plain icon and
            // differ only in color.
            switch ( repeatMode )
            {
                case OFF:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Builds a message dialog with the same click listener on its buttons, so the listener tells
     * them apart by the which argument.
     */
    private void showConfirmDialog( String prompt, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( prompt ).
                a( listener ).b( listener ).setOnCancelListener( cancelListener ).create().show(   );
    }

    /**
     * Stores the request first so that onActivityResult can continue it. The positive button opens
     * the system write-settings page for this package; any other choice or a cancel clears the
     * pending values.
     */
    private void requestWriteSettingsPermission( int requestCode, int ringtoneType  )
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener( )
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            Uri uri = Uri.parse( "package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple" );
                            intent.setData( uri );
                            startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE );
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener( )
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            };

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                clickListener, cancelListener );
    }


    /**
     * Stays -1 unless onCreate obtains a display.
     */
    private int displayRotation = -1;


    /**
     * Shared formatter for seek bar values; formatTime(0) is expected to match the "0:00" literals
     * used elsewhere in this class.
     */
    private static String formatTime( int totalSeconds )
    { return TimeFormat.format(totalSeconds  ); }

    /**
     * Counts as a phone when no TelephonyManager is returned, so only a reported PHONE_TYPE_NONE
     * hides ringtone options.
     */
    private boolean hasPhoneService( )
    {
        boolean hasPhoneService = true;

        TelephonyManager telMan = ( TelephonyManager )getSystemService( TELEPHONY_SERVICE );
        if ( telMan != null )
            hasPhoneService = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneService;
    }

    /**
     * Checks in order: external storage must be mounted, the row must exist, live streams are
     * refused, and a ringtone needs a phone radio. Only then does the ringtone service get the
     * item, folder and type; its replies reach SetRingtoneReceiver.
     */
    private void setAsRingtone( int position, int ringtoneType )
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if ( playlist != null )
            {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex( position ) )
                    audioItem = playlist.getItem( position );

                if ( audioItem != null )
                {
                    if ( audioItem.type.isLiveStream() )
                    {
                        // getRingtoneTypeName throws for unknown types, so only the three
                        // RingtoneManager types may reach this method.
                        String ringtoneTypeName = getRingtoneTypeName( ringtoneType );
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                                ringtoneTypeName ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    else
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName( ringtoneType );
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName ), Toast.LENGTH_LONG ).show();
        }
    }

    // Returns a human-readable description of an item in a playlist
    // using metadata embedded in the playlist.
    private String describeItem( AudioItem audioItem )
    {
        // Example: title "Song", album "A", artist "B", empty year gives "Song (A, B)", then any
        // web URI after a space, and the whole is wrapped by the listening_to string. An untitled
        // item uses its URI instead, or an empty string.
        String text = "";

        if ( audioItem != null )
        {
            text = audioItem.title;
            if ( text == null || text.length() <= 0 )
            {
                text = audioItem.uri;
                if ( text == null || text.length() <= 0 )
                    text = "";
                else
                    text = audioItem.uri;
            }
            else
            {
                String album = audioItem.album;
                // The second value in the parentheses comes from the artist field.
                String genre = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasAlbum || hasGenre || hasYear )
                {
                    text = text + " (";
                    if ( hasAlbum )
                    {
                        text = text + album;
                        if ( hasGenre )
                            text = text + ", " + genre;
                        if ( hasYear )
                            text = text + ", " + year;
                    }
                    else
                    {
                        if ( hasGenre )
                        {
                            text = text + genre;
                            if ( hasYear )
                                text = text + ", " + year;
                        }
                        else
                        {
                            if ( hasYear )
                                text = text + year;
                        }
                    }
                    text = text + ")";
                }

                if ( audioItem.hasWebUri() )
                {
                    if ( text.length() > 0 )
                        text = text + " ";
                    text = text + audioItem.uri;
                }
            }
        }

        text = getString( R.string.listening_to, text );

        return text;
    }

    private void playTrack( int position  )
    {
        // The index is set on the list first, so the service starts from the right track even when
        // it receives this same instance.
        if ( playlist != null )
            playlist.setCurrentIndex( position  );

        // The item is fetched from the adapter, so nothing plays until refreshList has installed
        // one.
        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                ( AudioItem )adapter.getItem( position ) : null;

        if ( audioItem != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.resumePosition = 0;
                audioService.setAutoStart( false );

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass( ) );
                intent.putExtra( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", position );
                startService( intent );

                // Setting the title view reference to null makes updateSeekBar write the new
                // now-playing text.
                trackTitleText = null;
                // If the service is not bound, the play intent also serves as the bind intent, and
                // onServiceConnected then refreshes the controls.
                if ( !serviceBound )
                {
                    serviceBindRequested = true;
                    bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName()
    { return "Audio".toLowerCase() + "_event"; }

    private void updatePlayPause( boolean playing )
    {
        // The pause button shows only while playing this screen's list; playback of another list
        // leaves the play button visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if ( playButton == null )
            playButton = ( ImageButton )findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( isPlaying )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( isPlaying )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Stores the request and then asks for storage permission, showing the rationale dialog first
     * when the platform asks for one. If permission was already granted, it sets the sound at once
     * and clears the pending state; otherwise onRequestPermissionsResult finishes the request.
     */
    private void ensureStoragePermission( int requestCode, int ringtoneType  )
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener( )
                    {
                        @Override
                        public void onClick(  DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions( Audio284749.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener( )
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    };

                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        positiveListener, cancelListener );
            }
            else
            {
                ActivityCompat.requestPermissions( Audio284749.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode );
            }
        }
        else    // Permission has previously been granted
        {
            switch ( requestCode )
            {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtone( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE   );
                    break;

                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsRingtone( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION   );
                    break;

                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsRingtone( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The view is looked up lazily and cached; while the controls stub failed to inflate, the call
     * does nothing.
     */
    private void setTotalTime( String timeStr  )
    {
        if ( totalTimeText == null )
            totalTimeText = ( TextView )findViewById( R.id.time_total );
        if ( totalTimeText != null )
            totalTimeText.setText( timeStr );
    }

    private void setCurrentTime( String timeStr )
    {
        if ( currentTimeText == null )
            currentTimeText = ( TextView )findViewById( R.id.time_current );
        if ( currentTimeText != null )
            currentTimeText.setText(timeStr);
    }

    /**
     * statusText is updated even when the view is missing, so the title can be saved and restored
     * on recreation.
     */
    private void setTrackTitle( String title  )
    {
        statusText = title;

        if ( trackTitleText == null )
            trackTitleText = ( TextView )findViewById( R.id.track_title );
        if ( trackTitleText != null )
            trackTitleText.setText( title );
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType  )
    {
        String ringtoneTypeName = "";

        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString( R.string.alarm_sound );
                break;

            default: throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return ringtoneTypeName;
    }

    private void saveListPosition( )
    {
        if ( layoutManager != null )
        {
            // When no row is fully visible (NO_POSITION), index 0 is stored so that refreshList
            // scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition(  );
            if ( index == RecyclerView.NO_POSITION )
                index = 0;

            SharedPreferences sharedPref = getPreferences( MODE_PRIVATE );
            if ( sharedPref != null )
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if ( editor != null )
                {
                    editor.putInt(  "listIndex", index  );

                    if ( playlist != null )
                    {
                        // playlist.playbackState must be non-null here, since name() is called on
                        // it.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit( );
                }
            }
        }
    }


    /**
     * Creates the adapter on first use and later just swaps the list into it, then scrolls back to
     * the saved row. On a fresh launch with a bound service, it may also start track 0 and clear
     * needsPlaylistRefresh.
     */
    private void refreshList( )
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new PlaylistAdapter( this, this,
                        this, playlist, R.layout.audio_list_row_audio284749  ) );
            }
            else
            {
                PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.setPlaylist( playlist );
            }

            SharedPreferences sharedPref = getPreferences( MODE_PRIVATE );
            if ( sharedPref != null )
            {
                int index = sharedPref.getInt(  "listIndex", 0  );
                if ( layoutManager != null )
                    layoutManager.scrollToPosition( index  );
            }

            if ( needsPlaylistRefresh )
            {
                if ( playlist != null && audioService != null )
                {
                    // Example: service stopped, then track 0 starts; service paused on a different
                    // list, then track 0 starts; service paused on this list, then its own track
                    // is kept.
                    boolean needUpdate =
                            audioService.isStopped() ||
                                    ( audioService.isPaused() &&
                                            !playlist.isSamePlaylist( audioService.getPlaylist() ) );

                    if ( needUpdate )
                        playTrack( 0   );

                    needsPlaylistRefresh = false;
                }
            }
        }
    }

    /**
     * Enables seeking only while the service plays this list. For a prepared track it loads
     * duration, position and times, and starts the once-per-second updater while playing;
     * otherwise the bar shows 0. A -1 position or duration is shown as "0:00".
     */
    private void updateSeekBar()
    {
        seekBar = ( SeekBar )findViewById( R.id.seekbar );

        if ( seekBar != null  )
        {
            if ( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );

                if ( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    if ( trackTitleText == null )
                        setTrackTitle( audioService.getNowPlayingText()  );

                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( formatTime( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0  );
                        setCurrentTime( "0:00" );
                    }

                    int time = audioService.getDuration();
                    if ( time != -1 )
                        setTotalTime( formatTime( time ) );
                    else
                        setTotalTime( "0:00" );

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
                else
                    seekBar.setProgress( 0 );

                // A new listener replaces the old one on each call; only drags by the user seek,
                // and they seek only while this list is playing.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( )
                    {
                        @Override
                        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                        {
                            if ( fromUser )
                            {
                                if ( audioService != null )
                                {
                                    if ( isPlayingCurrentPlaylist() )
                                        audioService.seekTo( progress );
                                    setCurrentTime( formatTime( progress ) );
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar seekBar )
                        { }

                        @Override
                        public void onStopTrackingTouch( SeekBar seekBar )
                        { }
                    } );


                updatePlayPause( audioService.isPlaying() );
            }
            else
                seekBar.setEnabled( false );
        }
    }



    /**
     * Each tick toggles the current-time label between visible and invisible; blinkVisible holds
     * the state to apply on the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable( )
        {
            @Override
            public final void run( )
            {
                if ( currentTimeText != null )
                {
                    if ( blinkVisible )
                        currentTimeText.setVisibility( View.VISIBLE );
                    else
                        currentTimeText.setVisibility( View.INVISIBLE );

                    blinkVisible = !blinkVisible;
                }
            }
        } );

    /**
     * Reschedules itself every second while the service reports playing, so the loop ends on its
     * own at pause or stop; a -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable( )
    {
        @Override
        public final void run( )
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();

                    if ( position != -1  )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( formatTime( position  ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();

}
