/*
 * Runs playlist loading, expanding and saving as queued jobs on a background worker thread. It
 * reports each outcome through broadcasts and a status that is held in a field and also persisted
 * in private SharedPreferences, so the static helpers can read it from other parts of the app.
 * LOAD reads a playlist file and accepts it only if its timestamp is within a maximum age. EXPAND
 * rebuilds the current playlist from four string-array resources and can go on to save it, and
 * SAVE writes the current playlist to a file. The resulting playlist lives in a static field
 * shared with callers, and a CANCEL intent is acted on as soon as it arrives, outside the job
 * queue.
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

public class Audio284746_PlaylistManager extends IntentService {

    public static final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.action.SAVE";

    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS";

    public static final String PLAYLIST_MANAGER_PREFS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284746.PlaylistManager";
    public static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Shared across service instances and with callers through getPlaylist and setPlaylist. Inside
     * the service it is replaced only after a successful load or expand, and EXPAND and SAVE read
     * it, so a LOAD or setPlaylist must come before them.
     */
    private static Playlist playlist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy, on the main thread, read them to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL and never reset here, so later jobs on the same service instance also see
     * it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts read this copy instead of the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; valueOf needs the stored string to be a
     * PlaylistStatus constant name, which setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status makes both isLoading and isSaving true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist) {
        Audio284746_PlaylistManager.playlist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio284746_PlaylistManager() {
        super("Audio284746_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
        // reach a job still running in onHandleIntent. Flagging the loader and the expander lets
        // the running job see the cancel, and cancelled makes onHandleIntent report
        // CANCELLED_LOADING or CANCELLED_EXPANDING.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING, the loader created for the save is left alone; only a load or
        // expand still running or pending is cancelled on destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancel loading if in progress
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel expanding if in progress
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, or 24 hours; a value of zero or less turns off the age
                // check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Any cancel, whether through the flag, the loader or the expander, wins over
                    // the load result and is reported as CANCELLED_LOADING with the file name. A
                    // cancelled loader leaves status at LOADING and the result null, so this check
                    // is what reports it.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadCastIntent = new Intent();
                                broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getPlaylist see the new one.
                                Audio284746_PlaylistManager.playlist = playlist;
                                broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadCastIntent);
                            }
                        } else {
                            final Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadCastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name fails at once, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Starts from the playlist left by an earlier LOAD, EXPAND or setPlaylist; without
                // one the job ends with ERROR_EXPANDING and no id.
                final Playlist fromPlaylist = playlist;
                String id = null;
                if (fromPlaylist != null) {
                    id = fromPlaylist.id;
                    // All four ids must name string-array resources, because getStringArray is
                    // called with each of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int healthResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks the save here; a null filename still lets save
                    // be true, and savePlaylist then reports ERROR_SAVING.
                    final boolean valid = !"".equals(filename);
                    final boolean save = valid && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist toPlaylist = null;
                    // A CANCEL that arrived before expanding starts ends the job here with
                    // CANCELLED_EXPANDING and the source id.
                    if (!cancelled) {
                        if (fromPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field so a CANCEL or onDestroy can reach it while
                                // expand runs; the source playlist's description, category, author
                                // and version are set on it before expand and build.
                                expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                                if (expander != null) {
                                    String[] fileNames = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titleResId);
                                    String[] descriptions = r.getStringArray(descrResId);
                                    String[] trackTypes = r.getStringArray(healthResId);
                                    expander.description = fromPlaylist.description;
                                    expander.category = fromPlaylist.category;
                                    expander.author = fromPlaylist.author;
                                    expander.version = fromPlaylist.version;
                                    toPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }
                    // A cancel during expand takes priority, so any result it produced is
                    // discarded and the static playlist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (toPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (toPlaylist != null) {
                            final Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio284746_PlaylistManager.playlist = toPlaylist;
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
                            sendBroadcast(broadCastIntent);
                        }
                        // Runs after the EXPANDED broadcast on the same worker thread, so status
                        // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(toPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever static playlist is current; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which step
     * failed; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playListId) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playListId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        sendBroadcast(broadCastIntent);
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, kept in the field so onStartCommand can flag it, and
     * broadcasts SAVED with the file name only after save returns without an IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadCastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh. Every
     * other outcome returns null and leaves its reason in status: STALE, ERROR_LOADING or
     * NOT_FOUND, or LOADING unchanged after a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long diffMilliSecs = now - loader.timestamp;
                    // Example: with the 86400000 ms default and a timestamp 90000000 ms before
                    // now, diff is 90000000, above the limit, so the file is STALE; a timestamp
                    // after now gives a negative diff and is also STALE.
                    final boolean stale = maxAgeMilliSecs > 0 && (diffMilliSecs < 0 || diffMilliSecs > maxAgeMilliSecs);
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field is set first so broadcasts sent right after use the new value; commit writes
     * synchronously, so getStatus elsewhere sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
