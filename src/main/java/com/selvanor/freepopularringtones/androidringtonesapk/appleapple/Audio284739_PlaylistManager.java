/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by intent action, and reports each outcome as a broadcast. Every status change goes
 * through setStatus, which keeps it in the volatile field and also commits it to private shared
 * preferences, so the static getStatus helpers can read it from other components. The loaded or
 * expanded playlist lives in a static field shared with callers, so EXPAND and SAVE act on
 * whatever the last successful LOAD, EXPAND or setCurrentPlaylist left there. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can flag the running loader or expander
 * while queued work is still in progress.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284739_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile; loader is replaced by a new instance on every load and every
     * save.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * Mirrors the last value given to setStatus; the STATUS extra of the ERROR and
     * PLAYLIST_NOT_LOADED broadcasts is read from here.
     */
    private volatile PlaylistStatus    status     = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean           cancelled;

    /**
     * Static, so it is shared with callers in the same process through getCurrentPlaylist and
     * setCurrentPlaylist; LOAD and EXPAND replace it only when they succeed.
     */
    private static Playlist            currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored yet; a
     * stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences prefs = wrapper.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so an expansion makes both
        // helpers return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Constructor
     */
    public Audio284739_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio284739_PlaylistManager");
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before the filename is even checked, so other components see a
            // load in progress at once.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.LOAD".equals(action)) setStatus(PlaylistStatus.LOADING);

            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.LOAD".equals(action)) {
                final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than 86400000 ms, that is 24 hours, are
                // treated as stale.
                final long maxAgeMillis = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename goes straight to ERROR_LOADING with an ERROR
                // broadcast, without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even when a playlist was read, and currentPlaylist
                    // is left unchanged.
                    if (  cancelled
                       || (loader != null && loader.isCancelled())
                       || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new playlist; the
                                // status stays FRESH as set by loadPlaylist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader was cancelled.
                            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by the last load; when there is none, the
                // branch at the end reports ERROR_EXPANDING with neither filename nor playlist id.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    final String playlistID = pl.id;
                    // A missing extra leaves an id at 0, which getStringArray cannot resolve, so
                    // it throws Resources.NotFoundException.
                    final int audioListResID  = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesListResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descListResID   = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeListResID   = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String savedFilename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty; a missing filename still passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean isSaving     = !"".equals(savedFilename)  &&
                                                  intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                    } else if (pl != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // A new expander is made for each expansion and kept in the field so a
                            // CANCEL intent or onDestroy can cancel it mid-run; the fields set
                            // after it are copied from the source playlist because the constructor
                            // takes only id and name.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                final String[] audioList  = r.getStringArray(audioListResID);
                                final String[] titlesList = r.getStringArray(titlesListResID);
                                final String[] descList   = r.getStringArray(descListResID);
                                final String[] typeList   = r.getStringArray(typeListResID);
                                expander.description = pl.description;
                                expander.author      = pl.author;
                                expander.category    = pl.category;
                                expander.version     = pl.version;
                                // The four resource arrays are fed to the expander, and build()
                                // produces the playlist that replaces pl.
                                pl = expander.expand( audioList
                                        , titlesList
                                        , descList
                                        , typeList
                                ).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    } else {
                        pl = null;
                    }
                    // Outcomes are checked in this order: a cancellation before the start, a
                    // cancellation during expansion, success, and anything else as
                    // ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The id captured before expansion is used because pl may already be null
                        // here.
                        broadcastError(null, playlistID);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast and
                            // before any save, so on the save path the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (isSaving) {
                            savePlaylist(pl, savedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename is handled inside savePlaylist as
                // ERROR_SAVING.
                savePlaylist(pl, filename);
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent may still be busy, so cancellation is flagged here rather than
            // waiting in the queue.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // While status is SAVING, a pending or running loader is left alone so a save in progress
        // is not marked cancelled; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Storing the new loader in the field before loading lets a CANCEL intent or onDestroy
        // mark it cancelled while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, above
                    // the limit, so the result is STALE and null is returned; a timestamp in the
                    // future also counts as stale, and maxAge 0 or less turns the check off.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a missing or empty filename sets ERROR_SAVING and sends an ERROR
        // broadcast with no save attempted.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist to save, which also
            // keeps onDestroy from cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes the status before returning, so a getStatus call made right after sees it;
        // this mostly runs on the worker thread, where blocking on the write does not stall the
        // UI.
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status; the filename and playlist id extras
     * are added only when given.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }
}
