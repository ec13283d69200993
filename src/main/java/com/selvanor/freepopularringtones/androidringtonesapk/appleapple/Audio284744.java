/*
 * Runs one audio playlist screen. It loads or builds the track list, binds to AudioService for
 * playback, and shows the playback state in a RecyclerView, a seek bar and play, pause, previous,
 * next, shuffle and repeat controls. Broadcast receivers registered in onStart and removed in
 * onStop bring service events and playlist manager results back into the shared fields
 * currentPlaylist and audioService and the cached views. Playlists travel to and from
 * Audio284744_PlaylistManager through intents plus that manager's static current playlist, so each
 * setCurrentPlaylist or getCurrentPlaylist call is paired with a startService or a broadcast.
 * Per-track context menu entries carry the row index as item id and the action as group id; they
 * lead to ringtone setting behind permission checks, sharing, the track info dialogs and cache
 * actions.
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

/**
 * The activity is itself the adapter's click and context-menu listener: refreshList passes `this`
 * for both, so row taps arrive in onItemClick and long presses arrive in onCreateTrackMenu with
 * the row position as the index.
 */
public class Audio284744 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this screen; in the code shown it is
     * only consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean sFirstRun = true;
    /**
     * -1 means the app-name resource id has not been looked up yet. onCreate fills it from
     * AppNameHelper, and both share paths use it for the fallback text when no track text can be
     * built.
     */
    int themeId = -1;

    /**
     * Ids for the legacy managed dialogs: showDialog with one of these reaches onCreateDialog once
     * and onPrepareDialog on every show, so both switches must use the same values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It comes back through onActivityResult,
     * not onRequestPermissionsResult, so it does not clash with the permission request codes 1 to
     * 3 used by setSoundWithPermission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR actions. onStart registers it and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Turns playback broadcasts from AudioService into updates of the controls, the seek bar and
     * the row list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false while the service is unbound or is playing some
            // other playlist, so every event is ignored in those cases and cannot move this
            // screen's controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or is not a
                    // PlaybackState name, so senders of STATE_CHANGED must include a valid
                    // constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                    switch (state) {
                        case Preparing:
                            // Preparing: a new track is loading. The title comes from the service,
                            // the pause button is shown in advance, the blink stops, and position
                            // and time reset to zero.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            // Start updating the seekbar
                            updateSeekBar();
                            // Change the play button over to the pause button
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Change the pause button over to the play button
                            updatePlayPauseButtons(false);
                            // Paused: blinkTimer toggles the current-time label between visible
                            // and invisible until stopBlinking runs.
                            startBlinking();
                            break;
                        case Stopped:
                            // Set the progress to 0
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            // Change the pause button over to the play button
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                // Any other title is cleared when playback stops, but the no_track
                                // message is kept so the user still sees that nothing is loaded.
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    // Clear the status text
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every row is rebound after a state change so the rows read the new state
                    // from the playlist.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
                    // Move the progress bar to match the actual MediaPlayer position
                    if (seekBar != null) {
                        // The position extra uses the same unit as getPosition and getDuration, so
                        // it is put into the seek bar directly and formatted with TimeFormat.
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
                    // Rules for the title: empty or null text becomes the no_track string.
                    // Non-empty text while the service is stopped becomes "" unless the label
                    // already shows no_track. Example: "Song A" arrives after Stopped while the
                    // label reads "Song A", so the label is cleared.
                    if ((s == null) || (s.length() == 0)) {
                        s = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        s = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) {
                    String s = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title in place rather than blanking it.
                    if (s != null) {
                        setTrackTitle(s);
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the results of requestPlaylistLoad, expandPlaylist and savePlaylistToFile. LOADED
     * and EXPANDED read the new list from the manager's static slot, NOT_LOADED falls back to a
     * fresh expansion, and ERROR stops the refresh indicator after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Works out to: a service is bound AND (it has no playlist OR its playlist is the
                // same source as the old currentPlaylist). It must be computed before
                // currentPlaylist is replaced. Examples: unbound gives false, a service on another
                // playlist gives false, a service with no playlist gives true.
                boolean syncNeeded = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(currentPlaylist))));
                // The modes are read before the swap. getRepeatMode and getShuffleMode check the
                // shared preferences first, so the user's saved modes override whatever the loaded
                // file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio284744_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current index and state onto the new
                    // list when both come from the same source, then hands the new list to the
                    // service.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager's SAVE action, with the
                    // user's modes now applied to it.
                    savePlaylistToFile();
                    // When syncNeeded is true, audioService was non-null at the time it was
                    // computed, which lets these calls skip their own null check.
                    if (syncNeeded) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // Blinking restarts after a reload so a paused track still shows its
                        // blinking time once the new list is in place.
                        if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same computation and update as for PLAYLIST_LOADED, without the save, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean syncNeeded = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(currentPlaylist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio284744_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncNeeded) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh indicator stops even when the manager returned no playlist, so a
                // failed expansion does not leave it spinning.
                stopRefreshing();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING needs handling here, because it is the case that left the
                    // refresh indicator running.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that brings the cache service's per-item flags and states in line with
     * currentPlaylist and the service's playback. It returns a Boolean saying whether anything
     * changed, and onPostExecute rebinds the rows only in that case; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((currentPlaylist != null) && (audioCacheService != null)) {
                // A cached flag survives only when CacheSettings.isCleanupEnabled() is true and
                // the file exists on disk. Auto-download decides whether QUEUED items are fetched
                // during this pass.
                boolean shouldStore = CacheSettings.isCleanupEnabled();
                boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service is playing another playlist, currentTrack becomes
                    // AudioItem.empty(), and the status update further down is skipped anyway
                    // because it also requires sameTrack.
                    boolean sameTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = sameTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so onStop's cancel(true) ends the loop at the
                        // next item boundary.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // Reset the flag if no longer caching the file
                                if (cacheItem.cached && !(shouldStore && hasCachedFile(fromUri))) {
                                    audioCacheService.setFlag(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (shouldDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            // The third argument matches the AUTOPLAY extra used
                                            // by the menu actions: false here and for Download,
                                            // true for Download and play. A queued item is
                                            // therefore fetched without starting playback.
                                            audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else {
                                    // Any row still marked PLAYING or STREAMING that is not the
                                    // service's current item in this same playlist is set to
                                    // STOPPED, so at most the current row keeps an active state.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameTrack || !isCurrent)) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets its state from the service:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED when paused. A stopped service leaves the row's state as it
                            // is.
                            if ((sameTrack) && (isCurrent)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound there is no current track to mark, so only the
                    // cached-flag reset is applied.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // Reset the flag if no longer caching the file
                                if (cacheItem.cached && !(shouldStore && hasCachedFile(fromUri))) {
                                    audioCacheService.setFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task skips the redraw so it does not touch views after onStop.
            if (!isCancelled()) {
                if (changed) {
                    if (recycler != null) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private boolean hasCachedFile(String fromUri) {
        // True only when the cache service is bound, the uri is non-empty and the path the cache
        // service maps it to exists. For example, with the service unbound this is false, and
        // callers then reset the cached flag.
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getPath(fromUri)).exists();
    }

    /**
     * Builds the share text. Example: title "Song", artist "Ann", no album and year "2001" give
     * "Song (Ann, 2001)", followed by a space and the uri when the item has a web uri.
     * An empty title falls back to the uri. A null item or uri gives an empty name.
     */
    private String getListeningText(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title;
            if ((name != null) && (name.length() > 0)) {
                // See what tag info is available
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one tag exists, and the tags keep the
                // order artist, album, year. Example: only album "Hits" and year "1999" give "Song
                // (Hits, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String tagList = name + " (";
                    if (hasArtist) {
                        tagList += artist;
                        if (hasAlbum) {
                            tagList += ", " + album;
                        }
                        if (hasYear) {
                            tagList += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tagList += album;
                        if (hasYear) {
                            tagList += ", " + year;
                        }
                    } else if (hasYear) {
                        tagList += year;
                    }
                    tagList += ")";
                    name = tagList;
                }
                // Only web uris are appended, so local or asset paths never end up in shared text.
                if (item.hasWebUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                // With no title the uri stands in for the name; a null uri is turned into "".
                name = item.uri;
                if ((name == null) || (name.length() == 0)) {
                    name = "";
                }
            }
        }
        // The name, even if empty, is always passed through the listening_to format string.
        return getString(R.string.listening_to, name);
    }

    /**
     * -1 in either field means no set-as-sound request is waiting. The pair carries the request
     * across the rationale dialog, the runtime permission prompt and the write-settings screen,
     * and it is reset once the request is served or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Entry point for set-as-sound after the write-settings check. requestCode is the context-menu
     * group (1 ringtone, 2 notification, 3 alarm), which doubles as the permission request code.
     * With storage permission already granted it calls setAsSound at once with the mapped type;
     * otherwise it asks, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean alreadyHavePermissions = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!alreadyHavePermissions) {
            // shouldShowRequestPermissionRationale is true after the user has declined before, so
            // in that case an explanation is shown first and the prompt follows only if they
            // agree.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the prompt carries
                                // the code that was stored when the dialog opened.
                                ActivityCompat.requestPermissions(Audio284744.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining, tapping any other button or cancelling all drop the
                                // pending request, so a later grant cannot fire a stale action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Do the same as for negative case
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                // The group number is reused as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart from
                // the code alone.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps request codes to the types that getRingtoneTypeName accepts: 1 to 1, 2 to 2, 3
            // to 4. Passing 3 straight through would make getRingtoneTypeName throw on the error
            // paths.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge in
     * milliseconds. The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.LOAD", null, Audio284744.this, Audio284744_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284744_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Created once by showToast and then reused, so quick shuffle or repeat toggles replace the
     * text of one toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * View inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is pending or about to start. onSaveInstanceState stores
     * it, so a lookup interrupted by recreation restarts when the progress dialog is shown again.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoLoader;
    /**
     * Last stream uri whose content the remote loader reported as bad. Later requests for that uri
     * skip the remote fetch. It is volatile, so a write from any thread is visible to the reader.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog fields from the item and optional metadata. Example: item title "Radio X"
     * with metadata title "Now: Song" gives "Radio X", two line separators, then "Now: Song". The
     * stream block lists online status, current and unique listeners, peak, max and bitrate.
     * Artist, album and year are always blanked here, so those sections stay hidden unless state
     * restoration put values back.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        if ((metadata == null) || (metadata == TrackMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value counts as online.
            String onlineStatus = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = onlineStatus + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending-lookup state first, so a save during the hand-off does not record a
     * finished lookup. The dialog work is posted to handler, which was created with the activity
     * on the main thread, because the loader callback may not run there.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Have to remove the "getting track info" dialog first, or else we can't add another dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    // A new info dialog starts at the top; only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * True from the moment the info dialog is shown until its button or a cancel clears it. It is
     * saved across recreation so the restored dialog is filled again.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and edits. onServiceConnected may replace it with the service's
     * own instance, after which both sides share one object.
     */
    private Playlist currentPlaylist;

    private CacheSession cacheSession;
    /**
     * These views are cached lazily through findViewById. playTrack and onStop set trackTitle to
     * null so the next setTrackTitle looks the view up again, and updateSeekBar treats a null
     * trackTitle as a cue to fetch the title from the service.
     */
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static String getEventName() {
        // Lower-cases the fixed name, giving "audio_event".
        String playlistName = "Audio";
        return playlistName.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    /**
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, defaulting to
     * OFF. The fallback chain (currentPlaylist, then service, then OFF) applies only when no
     * preferences object came back. An invalid stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences repeatModePrefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if (repeatModePrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(repeatModePrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, written by setShuffleMode, with SEQUENTIAL
     * as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences shuffleModePrefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if (shuffleModePrefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffleModePrefs.getString(
                    "PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the playlist's playback state and current index. refreshList reads listIndex back to restore
     * the scroll. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = Audio284744.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds each managed dialog once. GETTING_TRACK_INFO is an indeterminate progress dialog
     * whose cancel stops the loader. TRACK_INFO inflates the info layout into trackInfoView, which
     * onPrepareDialog needs in order to fill it. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the loader and dropping trackInfoItem keeps a late callback
                        // from reopening the dialog and keeps onSaveInstanceState from restarting
                        // the lookup; removeDialog discards the managed instance.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
            }
            break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(Audio284744.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Dismissing the dialog by its button or by cancel clears the flag, so a
                        // later recreation does not bring it back.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For TRACK_INFO it copies the trackInfo fields
     * into the inflated view. For GETTING_TRACK_INFO it starts the loader that fits the item:
     * remote for streams, asset for packaged files, local otherwise. Each loader ends in
     * onTrackInfoReady.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filling is skipped unless showingTrackInfo is set, which happens in onTrackInfoReady
            // or when the saved state is restored.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View contentView = trackInfoView;

                    TextView titleText = (TextView) contentView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string rather than a blank
                        // heading.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section (artist, album, year, stream info, description) follows one
                    // rule: its heading, divider line and text are all VISIBLE when the value is
                    // non-empty and all GONE otherwise, so no empty heading is ever shown.
                    boolean hasArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                    View artistHeading = contentView.findViewById(R.id.artist_heading);
                    View artistLine = contentView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) contentView.findViewById(R.id.artist_text);
                    if (hasArtist) {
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

                    boolean hasAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                    View albumHeading = contentView.findViewById(R.id.album_heading);
                    View albumLine = contentView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) contentView.findViewById(R.id.album_text);
                    if (hasAlbum) {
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

                    boolean hasYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                    View yearHeading = contentView.findViewById(R.id.year_heading);
                    View yearLine = contentView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) contentView.findViewById(R.id.year_text);
                    if (hasYear) {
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

                    boolean hasShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                    View shoutcastHeading = contentView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = contentView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) contentView.findViewById(R.id.shoutcast_text);
                    if (hasShoutcast) {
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

                    boolean hasDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                    View descriptionHeading = contentView.findViewById(R.id.description_heading);
                    View descriptionLine = contentView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) contentView.findViewById(R.id.description_text);
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text's height
                                // is known. It restores the offset saved by onSaveInstanceState,
                                // or 0 for a fresh dialog.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Set by the context menu's track-info action just before showDialog, or restored from
            // saved state after recreation.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A stream whose uri last returned bad content is not fetched again; the
                    // dialog opens at once with empty metadata, showing only the title and
                    // description.
                    if (hasNewHtml(url)) {
                        trackInfoItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {

                            @Override
                            public void onTrackInfoLoaded(TrackMetadata metadata) {
                                onTrackInfoReady(item, metadata);
                            }

                            @Override
                            public void onBadContent(String uri) {
                                // Remembering the bad uri makes the next request for the same
                                // stream take the no-fetch path above.
                                lastBadHtml = uri;
                            }

                        };
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] {url});
                    } else {
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {

                        @Override
                        public void onTrackInfoLoaded(TrackMetadata metadata) {
                            onTrackInfoReady(item, metadata);
                        }

                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTrackInfoTask;
                        try {
                            // If a relative path is specified, it must be relative to the local assets root
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder when it has one.
                            // Example: folder "tones" and uri "a.mp3" open "tones/a.mp3"; with no
                            // folder, "a.mp3" opens directly.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            boolean hasFolder = ((folder != null) && !"".equals(folder));
                            String assetName;
                            if (hasFolder) {
                                assetName = folder + "/" + fileName;
                            } else {
                                assetName = fileName;
                            }
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and an
                            // empty result is still posted, so the progress dialog closes and the
                            // info dialog shows what the item itself holds.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        // Pass the error back
                                        onTrackInfoReady(item, TrackMetadata.empty());
                                    }

                                });
                            }
                        }
                    } else {
                        // Any other item goes to the local loader by its uri.
                        LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(listener);
                        trackInfoLoader = localTrackInfoTask;
                        localTrackInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed in a posted task,
                // because this method is still preparing that same dialog.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            // Nothing to look up; drop the progress dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
            }
        }
    }

    /**
     * True for any non-null url other than the last one reported bad. Example: with lastBadHtml
     * null, any non-null url gives true; a null url always gives false.
     */
    private boolean hasNewHtml(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(this.lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stores the pending request, then asks the user to allow changing system settings. On
     * agreement it opens the system write-settings screen for this app's package;
     * onActivityResult, matching REQUEST_WRITE_SETTINGS_PERMISSION, then resumes the request
     * through setSoundWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                    default: {
                        // Do the same as for negative case
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });

    }

    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }

    /**
     * Shows a message with buttons that report to the given handler and a cancel listener for back
     * or outside taps. Both callers treat anything other than BUTTON_POSITIVE as a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).a(handler).b(handler).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlay) {
        // The pause button appears only when playback was requested AND the service is on this
        // playlist. Example: isPlay true while the service plays another playlist still shows the
        // play button. Exactly one of the two buttons is visible when both exist.
        boolean isPlaying = isPlay && isPlayingCurrentPlaylist();
        // Change the play button over to the pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Change the pause button over to the play button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setToolbarColors(int backgroundColor, int foregroundColor) {
        // -1 means keep the current background. The foreground value is handed on to applyColors,
        // where -1 means the toolbar theme's text color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set when
     * bindService is called and lasts until onStop, which stops onStart from binding twice and
     * lets onStop unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private void applyColors(int toolbarTextColor) {
        // Use the toolbar theme's text color unless a color was given
        if (toolbarTextColor == -1) {
            // With no explicit color, the active tint is the foreground color of the toolbar
            // theme. If the theme attribute resolves to 0, the previous activeTint is kept.
            int textColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, textColor));
            }
        } else {
            activeTint = toolbarTextColor;
        }

        // The inactive tint starts equal to the active one and is dimmed only when the toolbar
        // theme resolves. Shuffle and repeat start in the inactive tint until updateShuffleIcon
        // and updateRepeatIcon tint the enabled modes.
        inactiveTint = activeTint;
        int toolbarDefStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarDefStyle != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarDefStyle), activeTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * callingType must be 1, 2 or 4, because the error paths pass it to getRingtoneTypeName, which
     * throws for other values. The checks run in order (external storage mounted, playlist
     * present, valid index, not a live stream, phone service for ringtones only), and each failure
     * shows a long toast. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type.
     */
    private void setAsSound(final int trackIndex, final int callingType) {
        // Method for setting as a ringtone, notification, or alarm
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Ok
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(callingType));
            int length = Toast.LENGTH_LONG;
            Toast.makeText(this, errorMessage, length).show();
            return;
        }
        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(trackIndex)) {
                item = currentPlaylist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // This is a live stream; can't set it as a sound
                    String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(callingType));
                    int length = Toast.LENGTH_LONG;
                    Toast.makeText(this, errorMessage, length).show();
                } else {
                    // If we don't have phone service, we can't set the ringtone
                    boolean hasPhoneService = hasPhoneService();
                    // Only the ringtone type needs phone service; notification and alarm sounds go
                    // ahead on devices without it.
                    boolean doSetting = true;
                    if (!hasPhoneService) {
                        if (callingType == 1) {
                            String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            int length = Toast.LENGTH_LONG;
                            Toast.makeText(this, errorMessage, length).show();
                            doSetting = false;
                        }
                    }
                    if (doSetting) {
                        Intent intent = new Intent(Audio284744.this, SetRingtoneService.class);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder is passed along because asset uris are relative to it, as in
                        // onPrepareDialog's asset lookup.
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", callingType);
                        startService(intent);
                    }
                }
            } else {
                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                int length = Toast.LENGTH_LONG;
                Toast.makeText(this, errorMessage, length).show();
            }
        } else {
            String errorMessage = getString(R.string.error_no_playlist);
            int length = Toast.LENGTH_LONG;
            Toast.makeText(this, errorMessage, length).show();
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then checks the adapter's row for that index. A missing adapter
     * or row means nothing is sent. Otherwise the whole playlist is handed to the service with the
     * track index in the play intent.
     */
    private void playTrack(final int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem requestedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            requestedTrack = adapter.getItem(trackIndex);
        }
        // Ensure we play the correct track
        boolean canPlay = (requestedTrack != null);
        if (canPlay) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio284744.this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the cached title view makes updateSeekBar fetch the new now-playing text
                // once the track is prepared.
                trackTitle = null;
                // The same play intent is used to bind when no connection exists yet.
                // serviceBindRequested is set so onStop unbinds it and onStart does not bind
                // again.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it takes the service object from the binder, resumes
     * blinking for a paused track, reconciles playlists, may start track 0 on a fresh launch, and
     * refreshes the mode icons. Disconnect only clears serviceBound, so audioService keeps
     * pointing at the old service object until onDestroy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Resume blinking if playback is paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist prevPlaylist = audioService.getPlaylist();
                // Three cases. If the service holds a non-empty list from the same source, this
                // screen adopts that instance, so the index and state carry over. If it holds a
                // non-empty list from another source, it keeps playing that list untouched. If it
                // has no list or an empty one, it is given currentPlaylist.
                if ((prevPlaylist != null) && (prevPlaylist.size() != 0)) {
                    // Take over the service's playlist if it comes from the same source
                    if (currentPlaylist.isSamePlaylist(prevPlaylist)) {
                        currentPlaylist = prevPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            // The adapter is switched to the adopted instance so the rows show the
                            // service's current index.
                            adapter.setPlaylist(prevPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                // A fresh launch may start track 0 once, under the same rule as refreshList.
                // Whichever first sees both a playlist and a service clears firstStart, so
                // playback starts only once.
                if (firstStart) {
                    boolean inList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // Autostart happens only when the service is stopped, or paused on a different
                    // playlist. A paused track on this same playlist is left for the user to
                    // resume.
                    if (audioService.isStopped() || ((audioService.isPaused() && !inList))) {
                        int trackIndex = 0;
                        playTrack(trackIndex);
                    }
                    firstStart = false;
                }
            }
            // Get the shuffle and repeat modes
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };

    private void setTimeCurrent(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private AudioService audioService;
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private String statusText;

    /**
     * Maps the ringtone types to their display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, which is why request code 3 is
     * mapped to 4 before this is reached.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state and the
        // no_track comparisons still see the latest title.
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Builds a playlist from the expander's settings alone and puts it in the manager's static
     * slot, then asks the manager to fill it from the four resource arrays and save it to the JSON
     * file afterwards. The refresh indicator runs until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio284744_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id string as the non-expandable path in onCreate.
        playlistExpander.id = "Audio284744/playlist_770095_504518_284744";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio284744_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284744_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284744_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284744_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284744_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284744_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    protected RecyclerView recycler;
    /**
     * Creates the adapter the first time, with this activity as both listeners, and afterwards
     * only swaps the playlist into it. It then scrolls to the row savePosition stored. On a fresh
     * launch it may start track 0 under the same rule as onServiceConnected, and whichever of the
     * two runs first with both a playlist and a service clears firstStart.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(Audio284744.this, this, this, currentPlaylist, R.layout.audio_list_row_audio284744);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (firstStart) {
                if ((currentPlaylist != null) && (audioService != null)) {
                    // Get the current track
                    boolean inList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a fresh launch with the service stopped plays track 0; the service
                    // paused on another playlist also switches to track 0; the service paused on
                    // this playlist is left alone.
                    if (audioService.isStopped() || ((audioService.isPaused() && !inList))) {
                        int trackIndex = 0;
                        playTrack(trackIndex);
                    }
                    firstStart = false;
                }
            }
        }
    }

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onCreate only when there is no saved state, so a rotation or other recreation never
     * triggers the autostart.
     */
    private boolean firstStart;
    /**
     * True when Playlist.isExpandable says the resource arrays need expanding. It controls saving
     * in onStop, reloading in onRestart and the refresh menu item, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * The manager reads the playlist to save from its static slot, so setCurrentPlaylist must run
     * before startService sends the SAVE action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.SAVE", null, Audio284744.this, Audio284744_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284744_playlist.json");
        Playlist playlist = currentPlaylist;
        Audio284744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound, a playlist exists, and the service's playlist comes
        // from the same source as currentPlaylist.
        boolean yes = ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())));
        return yes;
    }

    // Brings a newly loaded playlist in line with the one the service is playing
    private void syncServicePlaylist(Playlist playlist) {
        // Called after currentPlaylist has been set to the new list. When the service holds a
        // different instance from another source, nothing changes and the method returns. For the
        // same source, the playing track's index is carried over and the service's state copied.
        // Finally the service is given the new list with its resume position reset.
        if ((audioService != null) && (playlist != null)) {
            Playlist prevPlaylist = audioService.getPlaylist();
            if (prevPlaylist != null) {
                Playlist.prepare();
                // Ignore if it is the same playlist
                if (!prevPlaylist.equals(currentPlaylist)) {
                    // A service playing another playlist keeps it; a reload of this screen must
                    // not take over that playback.
                    if (!prevPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Set the current position in the new list
                    int index = prevPlaylist.getCurrentIndex();
                    // The old index is trusted only if it points at the service's current item.
                    // Otherwise the item is looked up in the new list, first with indexOf and then
                    // by uri. Example: the playing item sits at index 3 in the old list and 5 in
                    // the new one, so the new list's index becomes 5.
                    if (index == -1 || !AudioItem.areSame(prevPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            index = playlist.indexOf(playingTrack);
                            if (index == -1) {
                                index = playlist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the lookups could not resolve (-1) leaves the new list's own
                    // current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, since the timer may have last left it hidden.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";
        title = getString(R.string.Audio284744_activity_title);
        return title;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no special grant is needed, so this is true. From 6.0 on,
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "";
        activityType = "Audio";
        return activityType;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the stored request is retried through
        // setSoundWithPermission, which then checks storage permission. The request is dropped if
        // access was not granted or nothing was stored.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                // The user decided not to do it; we'll have to ask again if the command is repeated
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean hasPhoneService() {
        // Counts as having phone service unless the telephony manager reports PHONE_TYPE_NONE; a
        // missing manager also counts as having service. It gates both the ringtone menu entry and
        // the ringtone case of setAsSound.
        boolean hasIt = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasIt = false;
            }
        }
        return hasIt;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        setToolbarColors(toolbarColor, textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Until the options menu exists there is no item to expand, so the request is remembered in
     * startRefreshWhenReady and carried out by onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * refreshMenuItem is null before the menu exists or when the refresh entry was removed.
     * needRefreshAction decides whether that entry stays in the menu, and it is set for expandable
     * playlists.
     */
    private MenuItem refreshMenuItem;
    private boolean startRefreshWhenReady;
    private boolean needRefreshAction;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must be written and read
     * under the same key.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the control buttons by view id; other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // Play hands the whole playlist to the service and starts its current index,
                    // or 0 when no playlist exists, with player type 0 as in onStart's bind
                    // intent.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio284744.this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio284744.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio284744.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only the local cursor moves and the rows are rebound; nothing
                // plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio284744.this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        int length = Toast.LENGTH_LONG;
                        Toast.makeText(Audio284744.this, errorMessage, length).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio284744.this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        int length = Toast.LENGTH_LONG;
                        Toast.makeText(Audio284744.this, errorMessage, length).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a click always ends in
                // SEQUENTIAL or SHUFFLE.
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    mode = Playlist.PlaylistMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        // Update the shuffle icon
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SHUFFLE gets the active tint; every other mode gets the inactive tint on the same
        // shuffle drawable.
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to currentPlaylist, shuffling it immediately when turning shuffle on, and
     * to the service's playlist. The mode is saved under PLAYLIST_MODE, which getShuffleMode
     * reads, and a non-empty message is shown as a toast; the options menu passes null so no toast
     * appears there.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shuffleAlreadySet = false;
                if (currentPlaylist != null) {
                    // See if we're shuffling using the same order
                    shuffleAlreadySet = playlist.hasSameOrder(currentPlaylist);
                }
                // The service's list is reshuffled only if its order differs from
                // currentPlaylist's, so when both already match the service keeps the order the
                // rows show.
                if (!shuffleAlreadySet) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save the shuffle mode so we can restore it
        SharedPreferences repeatModePrefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if (repeatModePrefs != null) {
            SharedPreferences.Editor repeatModeEditor = repeatModePrefs.edit();
            if (repeatModeEditor != null) {
                repeatModeEditor.putString("PLAYLIST_MODE", mode.name());
                repeatModeEditor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Update the repeat icon
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
        // the active tint; OFF and any other mode use the plain drawable in the inactive tint.
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, saves it under
     * REPEAT_MODE for getRepeatMode, and shows a toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save the repeat mode so we can restore it
        SharedPreferences prefs = this.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // The toast is created once with empty text, and later calls only change its text
                // and show it again.
                if (toast == null) {
                    Context context = this;
                    CharSequence seq = "";
                    int length = Toast.LENGTH_SHORT;
                    toast = Toast.makeText(context, seq, length);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        MenuItem menuItem = item;
        // The menu item id carries the playlist position, not an action. onCreateTrackMenu
        // adds every entry with the row index as its id and the action as its group.
        int position = menuItem.getItemId();
        // NO_POSITION skips every action and goes straight to the superclass below.
        if (position != RecyclerView.NO_POSITION) {
            // The group id picks the action. Groups 1, 2, 3, 4 and 6 come from
            // onCreateTrackMenu, so these numbers must match the ones passed to menu.add
            // there.
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: // Ringtone
                    // Each set-as-sound entry checks write-settings access first;
                    // setSoundWithPermission then handles storage permission. The group number
                    // becomes the request code, and code 3 is mapped to type 4 later on.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2: // Notification
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3: // Alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4: // Share
                    if (showShareMenu) {
                        // Shares a text/plain intent built by getListeningText. When that text is
                        // empty it falls back to listening_to formatted with the app name.
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem item2 = currentPlaylist.getItem(position);
                            if (item2 != null) {
                                String listeningText = getListeningText(item2);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                int length = Toast.LENGTH_LONG;
                                Toast.makeText(this, errorMessage, length).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            int length = Toast.LENGTH_LONG;
                            Toast.makeText(this, errorMessage, length).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6: // Get track info
                {
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Only the item is stored here; showDialog triggers onPrepareDialog,
                            // which starts the lookup suited to the item's type.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                handled = true;
                break;
                case 11: // Download and play
                {
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        // Only cacheable, non-stream items are fetched. A bound cache service
                        // downloads directly with autoplay true; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts the service to do the same.
                        if ((selectedItem != null) && (selectedItem.isCacheable())) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                handled = true;
                break;
                case 12: // Download
                {
                    // Same route as Download and play, with autoplay false.
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if ((selectedItem != null) && (selectedItem.isCacheable())) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;
                case 13: // Cancel download
                {
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                handled = true;
                break;
                case 14: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16: // Pause
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing, so a long press on another row cannot stop unrelated
                    // playback.
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && (currentPlaylist.isCurrentIndex(position));
                        if (samePlaylist) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio284744.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
                case 17: // Stop
                {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && (currentPlaylist.isCurrentIndex(position));
                        if (samePlaylist) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio284744.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
                case 18: // Reset playback point
                {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        // For the current row, the player seeks to 0 and the cached progress is
                        // cleared. For any other row, only the cached progress is cleared, which
                        // needs the cache service. The rows are rebound whenever progress was
                        // reset.
                        boolean progressReset = false;
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && (currentPlaylist.isCurrentIndex(position));
                        if (samePlaylist) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                                progressReset = true;
                            }
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                handled = true;
                break;
                case 19: // Delete cached file
                {
                    // Deletes through the bound cache service, or through a DELETE intent that
                    // starts the service when it is not bound.
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
                default:
                    break;
            }
        }
        // Anything left unhandled, including NO_POSITION and unknown groups, goes to the
        // superclass.
        handled = handled ? handled : super.onContextItemSelected(menuItem);
        return handled;
    }

    /**
     * Polls the player once a second. It re-posts itself only while the service reports playing,
     * so a pause or stop ends the chain. A position of -1 shows "0:00", and SeekBar clamps the
     * negative progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Connection to the cache service. On connect it stores the service and asks it to set up its
     * cache in CACHE_FILENAME; disconnect clears the bound flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Set up audio caching
            audioCacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }

    };
    /**
     * Feature switches for the context menu and the share action. The menu builder and
     * onContextItemSelected both check them, so an entry cannot act unless it can be shown.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Builds a row's long-press menu. Every entry uses the row index as item id and the action as
     * group, which onContextItemSelected depends on. An invalid index gets no header and no
     * entries. Track info is offered only for a non-null item, and the ringtone entry only with
     * phone service.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int groupIndex) {
        if (currentPlaylist != null) {
            boolean canCreateMenu = currentPlaylist.isValidIndex(groupIndex);
            if (canCreateMenu) {
                AudioItem item = currentPlaylist.getItem(groupIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, groupIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // We can set the ringtone only if we have phone service
                if (showRingtoneMenu && hasPhoneService()) {
                    menu.add(1, groupIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, groupIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, groupIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, groupIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int groupIndex) {

        // Negative indexes, such as a row without an adapter position, are ignored; any other tap
        // plays that track.
        if (groupIndex >= 0) {
            playTrack(groupIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Toggled on each blink tick. It starts false, so the first tick hides the label and the
     * second shows it again.
     */
    private boolean blinkVisible = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Save the scroll position
        savePosition();
        retainingConfig = false;
    }

    /**
     * Created with the activity on the main thread; loader results and dialog changes are posted
     * through it.
     */
    private final Handler handler = new Handler();
    private final static String CACHE_FILENAME = "Audio284744_cache.dat";

    /**
     * Runnable run by blinkTimer on each tick; it flips the current-time label between visible and
     * invisible and does nothing while the label is not cached.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Held so onStop can cancel the task and drop it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is still
     * saving or expanding, cancels the cache task, unbinds the audio service, unregisters all
     * three receivers, drops the cached title and seek bar views, and stops the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist to disk
        if (playlistExpandable) {
            if (!Audio284744_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service
        if (serviceBound || serviceBindRequested) {
            // Unbinds even when only a bind was requested, so a connection still being set up is
            // not leaked.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unregister the audio service receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes onStart and the broadcast handlers look them up again after a
        // restart.
        trackTitle = null;
        seekBar = null;
        stopRefreshing();
    }

    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any non-SEQUENTIAL shuffle mode checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = R.id.shuffle_mode_off;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem menuItem = shuffleMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission. On a grant, setAsSound runs with the
     * stored track index and the mapped type (3 becomes 4). Whatever the result, the pending
     * request is cleared, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status triggers a fresh expansion, and
        // a SAVED status reloads the file with a maximum age of 86400000 ms, one day.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio284744_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Inflates the control bar and wires its buttons, sets up the list, restores dialog and
     * refresh state from the bundle, then loads, builds or waits for the playlist. It also sets
     * the volume stream, loads ads, records the display rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284744_activity_title);
        // Inflate the media controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout file.
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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
        // Create a linear layout manager
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip a relayout of itself when only its items change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppNameHelper.getAppNameResId(this);
        }
        // Recover the info dialog if it is showing
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track info dialog state. A saved trackInfoItem means a lookup was
            // interrupted, and showing the progress dialog again restarts it.
            showingTrackInfo = savedInstanceState.getBoolean(Audio284744.SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(Audio284744.LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(Audio284744.GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(Audio284744.TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(Audio284744.TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(Audio284744.TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(Audio284744.TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(Audio284744.TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(Audio284744.TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(Audio284744.TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(Audio284744.STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean(Audio284744.REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(Audio284744.NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(Audio284744.PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // Only a launch without saved state may autostart track 0.
        firstStart = (savedInstanceState == null);
        // Load or build the playlist
        if (!Audio284744_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file and
            // arrives through the broadcast; a fixed playlist is built from the four resource
            // arrays right here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio284744_track_types, R.array.Audio284744_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds, dropped to 0 while the info dialog is shown or being
                // fetched.
                long maxAge = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio284744/playlist_770095_504518_284744";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio284744_track_files, R.array.Audio284744_track_titles, R.array.Audio284744_track_descriptions, R.array.Audio284744_track_types);
                loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                currentPlaylist = loadedExpander.build();
                refreshList();
            }
        } else {
            // When the manager is busy, expandability is worked out again only on a fresh launch,
            // since a recreation restored it from the bundle. The refresh indicator runs if an
            // expansion is under way.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio284744_track_types, R.array.Audio284744_track_files);
            }
            if (Audio284744_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Makes the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColors take the toolbar theme's text color.
        applyColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the refresh state, expandability and the title text.
     * trackInfoItem is written only while a lookup is pending, and the scroll offset only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(Audio284744.GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(Audio284744.LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(Audio284744.SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(Audio284744.TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(Audio284744.TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(Audio284744.TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(Audio284744.TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(Audio284744.TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(Audio284744.TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(Audio284744.TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(Audio284744.REFRESHING_KEY, startRefreshWhenReady);
        outState.putBoolean(Audio284744.NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(Audio284744.PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(Audio284744.STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the play mode, binds to the audio service once with the START action, registers the
     * playback, ringtone and playlist-manager receivers if they are not registered yet, and
     * refreshes the seek bar. Each step is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // Service handling
        if (!serviceBound) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives
            // later in audioConnection.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START", null, Audio284744.this, AudioService.class);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Broadcast receiver
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
            // The default category is added because each of these filters is meant to match
            // broadcasts sent for its listed actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Register the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio284744.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * playlist. Once prepared, the bar's max is the duration, the position and total time are
     * shown with -1 displayed as "0:00", and updates are scheduled while playing. An unprepared
     * track shows zero progress.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    View seekbarLayout = seekBar;
                    int max = audioService.getDuration();
                    ((SeekBar) seekbarLayout).setMax(max);
                    // Try again to set the track title, if it was missed before
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTimeTotal(TimeFormat.format(time));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Each call while playing posts another progressUpdater run one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // fromUser separates drags from this class's own setProgress calls, so
                        // updates from the service never cause a seek. A drag while the service is
                        // on another playlist moves only the time label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Adds the share action with its icon, or removes it when disabled. Keeps the refresh item
     * only when needRefreshAction is set and starts its indicator if a refresh was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * Cancels a running track info lookup and drops the service reference, so later callbacks find
     * no lookup or service to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel getting the track info
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text in order: the service's now-playing text plus any web uri when a track
     * is prepared, otherwise the playlist's current item, otherwise the app name. Refresh saves
     * the scroll and expands the playlist again. Repeat entries count as handled only when a
     * playlist exists. Shuffle entries change the mode but leave handled false, so the superclass
     * still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String listeningText = "";
            // Get our text
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if ((title != null) && (title.length() > 0) && !(title.equals(getString(R.string.no_track)))) {
                    listeningText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.hasWebUri())) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            } else if (currentPlaylist != null) {
                int trackIndex = currentPlaylist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    listeningText = getListeningText(audioItem);
                }
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.themeId));
            }
            // Start action chooser
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Save the scroll position
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio284744.this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.PlaylistMode mode = Playlist.PlaylistMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.PlaylistMode mode = Playlist.PlaylistMode.SHUFFLE;
            setShuffleMode(mode, null);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Created in onCreate. savePosition reads the first fully visible row from it, and refreshList
     * scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

}
