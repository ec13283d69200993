/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as broadcasts that
 * carry a filename, a playlist id or a status name. The playlist itself is held in a static field
 * that other components read through getCurrentPlaylist. Each status change is saved in shared
 * preferences so readStatus and the is… helpers can poll it. CANCEL is handled on the main thread
 * in onStartCommand and sets flags the worker checks after loading or expanding.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284743_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file whose single "STATUS" key holds the last PlaylistStatus name,
     * written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager";

    /**
     * CANCEL is handled in onStartCommand, and the other three actions are handled in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.action.CANCEL";

    /**
     * NOT_LOADED and ERROR carry the status name in EXTRA_STATUS so receivers can tell why the
     * work did not succeed.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284743.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 ×
     * 1000 = 86,400,000 ms.
     */
    private static final int MILLISECS_PER_DAY = 86400000;

    /**
     * LOAD and EXPAND replace this only on success, and SAVE writes whatever it holds. It is
     * static, so it stays set after the service stops.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so any component with a Context can call them
     * without a reference to the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the stored name with
     * valueOf, which throws IllegalArgumentException if the name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and on the
     * worker thread by onHandleIntent, hence volatile. loader and expander hold the latest
     * operation so a cancel can reach it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio284743_PlaylistManager() {
        super("Audio284743_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here instead of being queued, because onHandleIntent would only
            // see it after the running job had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still handed to IntentService and queued, but onHandleIntent
        // matches no branch for it, so it has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is the object writing the file and is not cancelled.
        // Otherwise a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty name passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day, and zero or a negative value turns off the age
                // check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag, on the service or on either worker object, makes this load
                // report CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist goes into the static field before the broadcast, so a
                            // receiver can fetch it with getCurrentPlaylist. Only the filename
                            // travels in the intent, and status stays FRESH as loadPlaylist set
                            // it.
                            Audio284743_PlaylistManager.setCurrentPlaylist(playlist);
                            newIntent.putExtra(Audio284743_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }
                    }
                    else {
                        // loadPlaylist has already set the reason (STALE, NOT_FOUND or
                        // ERROR_LOADING), and it is passed in EXTRA_STATUS. If the loader failed,
                        // the status is ERROR_LOADING.
                        Intent newIntent = new Intent();
                        newIntent.setAction(Audio284743_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio284743_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Callers must supply all four array resource ids. A missing extra reads as 0,
                    // and getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;

                    // A cancel that arrived before the work began stops here, before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current id and name, and the metadata
                            // fields below are copied in before expand runs so the built playlist
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // A cancel during expansion wins over a built playlist: the result is dropped
                    // and the error carries the original id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(Audio284743_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the result is stored before the broadcast, and
                                // only the id travels in the intent.
                                Audio284743_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(newIntent);
                            }

                            // The save runs in the same job after the EXPANDED broadcast, moving
                            // status on to SAVING and then to SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING if no playlist is current or the filename is
                // null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio284743_PlaylistManager.getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh, and null in every other case with the reason left
     * in status: ERROR_LOADING on failure or IOException, NOT_FOUND, or STALE. A cancelled load
     * returns null and leaves status at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // now is taken before loading, so time spent reading the file does not count toward
            // the age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // With the one-day default, a timestamp 25 hours old gives age 90,000,000 > 86,400,000
            // and is STALE. A timestamp one second in the future gives age −1,000 < 0 and is also
            // STALE.
            long age = now - loader.timestamp;

            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                // playlist is too old or has a future loadedAt dt (i.e. system
                // clock has been set back).
                setStatus(PlaylistStatus.STALE);
            } else {
                // getPlaylist runs only after the age check passes, so a stale file is never
                // turned into a Playlist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for NOT_FOUND to be reported instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails before any write. Otherwise the playlist
     * is written through a PlaylistLoader wrapped around it, and PLAYLIST_SAVED or an ERROR_SAVING
     * error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in loader so that onDestroy, seeing status SAVING, leaves this write alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                // SAVED is recorded only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);

                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(newIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Updates the in-memory status used by broadcasts and onDestroy, then persists its name with
     * commit. commit writes synchronously, so a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers call setStatus first to say which error this is.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(newIntent);
    }
}
