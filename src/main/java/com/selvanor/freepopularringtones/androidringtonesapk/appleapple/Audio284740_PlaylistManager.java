/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the resulting playlist in a static slot that callers read after a broadcast. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components check progress through the static getStatus helpers. LOAD reads a file and judges its
 * age. EXPAND builds a new playlist from the current one plus four string-array resources and may
 * then save it. SAVE writes the current playlist, and CANCEL is acted on in onStartCommand on the
 * main thread.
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

public class Audio284740_PlaylistManager extends IntentService {
    /**
     * Used for both loading and saving, and replaced by each load or save. It is volatile because
     * onStartCommand and onDestroy read and cancel it on the main thread while onHandleIntent uses
     * it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set by each EXPAND that gets as far as building; the CANCEL path and onDestroy call cancel()
     * on it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Latest value passed to setStatus, kept alongside the persisted copy; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised only by a CANCEL in onStartCommand and never cleared here, so later LOAD or EXPAND
     * intents handled by the same service instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; set on a successful LOAD or EXPAND and read as
     * the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio284740_PlaylistManager() {
        // The name is given to IntentService for its worker thread.
        super("Audio284740_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, from the same preferences file and key. With no
     * STATUS entry it returns UNKNOWN; otherwise the stored string, written by name(), is mapped
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, so an expand in progress answers true to
     * either check.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check, so a missing filename persists LOADING briefly
                // and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                // Default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a value of zero
                // or less turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((filename == null) || "".equals(filename)) {
                    // Can't do anything without a filename to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // at LOADING if the loader was cancelled, and returns a playlist only in the FRESH
                // case.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before success, so a cancelled load never replaces
                // currentPlaylist even if the file was read.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the new one; status stays FRESH.
                        setCurrentPlaylist(playlist);
                        doneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(doneIntent);
                    }
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
                    errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(errorIntent);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
                // it reports ERROR_EXPANDING with neither filename nor id.
                Playlist foundation = getCurrentPlaylist();

                if (foundation != null) {
                    String playlistId = foundation.id;

                    // Each of these four extras must name a string-array resource; the default 0
                    // is not a valid resource id.
                    final int filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving whatever the extra says, so filename ""
                    // with SAVE_AFTER_EXPANDING true gives false. A missing filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    if (cancelled) {
                        // Reported as CANCELLED_EXPANDING below.
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander is stored in the field before expand() runs, so a
                            // CANCEL arriving during expansion can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(foundation.id, foundation.name);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.description = foundation.description;
                                playlistExpander.category = foundation.category;
                                playlistExpander.author = foundation.author;
                                playlistExpander.version = foundation.version;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with LOAD, cancellation wins over a built playlist, and the error
                    // broadcast carries the foundation's id rather than the result's.
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is persisted and broadcast before any save, which then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            doneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(doneIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever getCurrentPlaylist holds; savePlaylist turns a null playlist, or
                // a null or empty filename, into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Creates a fresh loader in playlistFile so cancel requests reach it, loads synchronously, and
     * records the outcome as a status; the two checked exceptions become statuses instead of
     * propagating.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            // The FileNotFoundException catch must come before the IOException one because it is a
            // subclass; that order is what maps a missing file to NOT_FOUND.
            try {
                // Time is taken before the load, so age is measured from when loading began.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancel without failure returns null and leaves the status at LOADING;
                // onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING. A
                // saved timestamp in the future also counts as stale. With the one-day default, a
                // file saved 25 hours ago has an age of 90,000,000 ms, which exceeds 86,400,000,
                // so it is STALE.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Cancelled or interrupted while loading.
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else if ((maxAgeMillis > 0) && ((now - playlistFile.timestamp < 0) || (now - playlistFile.timestamp > maxAgeMillis))) {
                    // Found, but too old.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.getPlaylist(this);

                    // Loaded and fresh enough.
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException ex) {
                // Either never saved or deleted.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED. It ends in
     * ERROR_SAVING, with an error broadcast carrying the filename, when input is missing or the
     * write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = ((playlist == null) || (filename == null) || "".equals(filename));

        if (!error) {
            // Set again because the EXPAND path arrives here with EXPANDED; onDestroy leaves the
            // loader running while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left over from a load, so CANCEL and onDestroy now target this
            // save.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saveIntent);
                } catch (IOException ex) {
                    // Falls through to the shared error branch below, after SAVING was persisted.
                    error = true;
                    ex.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit() writes the preference synchronously, so a getStatus
     * call from elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets the status first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errorIntent);
    }

    /**
     * Runs when the queue is empty or after stopSelf. A running or pending loader is cancelled
     * unless a save is under way; a running or pending expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Save in progress gets left alone and left to run to completion.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284740.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the two cancel calls are what the worker checks after load or
                // expand returns.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent, including CANCEL, which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
