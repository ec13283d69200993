/*
 * Runs playlist work one intent at a time on the IntentService worker thread, for LOAD (read a
 * playlist file and check its age), EXPAND (rebuild the current playlist from string-array
 * resources) and SAVE (write the current playlist to a file), and reports each outcome as a
 * broadcast. The static currentPlaylist is shared state: a successful LOAD or EXPAND replaces it,
 * and EXPAND and SAVE read it, so EXPAND only succeeds after a LOAD or setCurrentPlaylist. Every
 * step writes its status to SharedPreferences through setStatus, so the static getStatus helpers
 * can query it from any Context. CANCEL is handled on the main thread in onStartCommand, which
 * sets flags that onHandleIntent checks after the work finishes.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284742_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every service instance and readable through getCurrentPlaylist
     * without a running service.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander, cancel flag and status are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader = null;
    private volatile Playlist.PlaylistExpander mPlaylistExpander = null;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading, and EXPAND checks it
     * before expanding.
     */
    private volatile boolean mCancelled = false;
    /**
     * In-memory copy of the status last passed to setStatus; the STATUS extra of each broadcast is
     * read from here.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Returns the playlist stored by the last successful LOAD or EXPAND, or by setCurrentPlaylist,
     * and may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * IntentService calls this for one intent at a time, in arrival order, so a SAVE queued after
     * a LOAD sees the playlist that LOAD stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age defaults to one day, which is
                // 86,400,000 ms.
                final long maxFileAge = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                
                // A null or empty file name skips loading and ends in ERROR_LOADING.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylist(playlistFileName, maxFileAge);
                    
                    // Cancellation is checked after loading and takes priority, so a playlist
                    // loaded during a cancel is dropped and never stored. A loader cancelled
                    // in onStartCommand also takes this path.
                    if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", mStatus.name());
                        localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", playlistFileName);
                        sendBroadcast(localIntent);
                    } else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one; loadPlaylist has already set FRESH.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", playlistFileName);
                        sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set before the master is checked, so isExpanding reports true
                // briefly even on paths that end in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so that a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded partway through.
                final Playlist masterPlaylist = currentPlaylist;
                if (masterPlaylist != null) {
                    final String masterId = masterPlaylist.id;
                    // Callers must pass all four array resource ids; a missing extra gives 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFileName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a non-empty name;
                    // savePlaylist still turns a null name into ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(playlistFileName) && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expandedPlaylist = null;
                    // Read once, so the result check below knows the cancel error was already
                    // broadcast and does not send a second one.
                    final boolean cancelledBeforeExpand = mCancelled;
                    
                    if (cancelledBeforeExpand) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                    } else if (masterPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            mPlaylistExpander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
                            if (mPlaylistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata that does not come from the resource arrays is copied
                                // from the master before building.
                                mPlaylistExpander.description = masterPlaylist.description;
                                mPlaylistExpander.author = masterPlaylist.author;
                                mPlaylistExpander.category = masterPlaylist.category;
                                mPlaylistExpander.version = masterPlaylist.version;
                                expandedPlaylist = mPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    if (cancelledBeforeExpand) {
                        // The cancelled error has already been sent above.
                    } else if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the master before the broadcast;
                            // receivers get only its id and must fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(localIntent);
                        }
                        
                        // Saving runs right away on the same worker thread after the EXPANDED
                        // broadcast, so the status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a file name nor an id to report.
                    broadcastError(null, null);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String playlistFileName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFileName);
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the persisted status rather than mStatus, so it needs no service instance and shows
     * the last value any instance wrote.
     */
    static boolean isExpanding(ContextWrapper storageContext) {
        return (getStatus(storageContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper storageContext) {
        final PlaylistStatus status = getStatus(storageContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper storageContext) {
        final PlaylistStatus status = getStatus(storageContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio284742_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
     * load or expand is still busy on the worker thread rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.action.CANCEL".equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    // The loader is cancelled by setting its state directly; loadPlaylist and
                    // onHandleIntent then see isCancelled.
                    mPlaylistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then also cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent; a CANCEL intent reaches it too and
        // is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // During SAVING, mPlaylistLoader is the saver, so it is left alone to let the write
        // finish.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }
    
    public Audio284742_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio284742_PlaylistManager");
    }
    /**
     * Returns null unless the file loads and is within the age limit. The status becomes FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader is cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxFileAgeMillis) {
        Playlist playlist = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // The time is taken before load, so the file age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                mPlaylistLoader.load(this, fileName);
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
                    final long lastModified = mPlaylistLoader.timestamp;
                    final long fileAgeMillis = now - lastModified;
                    
                    // A limit of zero or less turns off the age check, and a negative age
                    // (timestamp later than now) counts as stale. For example, a limit of
                    // 86,400,000 and an age of 90,000,000 gives STALE and a null return.
                    if (maxFileAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxFileAgeMillis)) {
                        playlist = mPlaylistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!mPlaylistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, an
     * empty or null name, and an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces any loader left from an earlier LOAD in the shared field, which
            // is what onDestroy checks.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader != null) {
                try {
                    mPlaylistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(localIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace(); 
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    /**
     * A missing key gives UNKNOWN; the preferences file name and key must match the ones setStatus
     * writes.
     */
    static PlaylistStatus getStatus(ContextWrapper storageContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = storageContext.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    /**
     * commit writes synchronously, so the status is visible to getStatus in other components once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", mStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * The file name and id are added only when not null, and STATUS comes from mStatus, so callers
     * set the status before calling.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284742.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", mStatus.name());
        if (playlistFileName != null) {
        	localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
        	localIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);
    }
    
}
