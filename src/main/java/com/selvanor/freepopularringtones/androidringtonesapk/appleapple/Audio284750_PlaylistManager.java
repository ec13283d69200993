/*
 * Runs playlist loading, expansion and saving as queued background work, each started by an action
 * intent and answered by a broadcast. onStartCommand handles CANCEL at once on the calling thread
 * by flagging the active loader or expander, while onHandleIntent processes LOAD, EXPAND and SAVE
 * one at a time on the worker thread. The last loaded or expanded playlist sits in a static field
 * that receivers read after a LOADED or EXPANDED broadcast, and EXPAND works on whatever is there.
 * Each status change goes through setStatus, which also writes it to shared preferences so other
 * components can poll progress through readStatus and the is... helpers.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284750_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Intent actions the service accepts; CANCEL is acted on in onStartCommand, the others in
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast below carries CATEGORY_DEFAULT and either EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID; ERROR and PLAYLIST_NOT_LOADED also carry EXTRA_STATUS with the status
     * name.
     */
    public static final String BCAST_PLAYLIST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284750.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance; broadcasts carry only a filename or id, and
     * receivers fetch the playlist itself through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelRequested;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio284750_PlaylistManager() {
        super("Audio284750_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load completed, was not cancelled and is young enough;
	 * otherwise returns null and leaves a status (STALE, NOT_FOUND or ERROR_LOADING) telling why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pList = null;
        Playlist.PlaylistLoader loader;
        // Stored in the field before loading starts so a CANCEL arriving mid-load can mark this
        // loader.
        playlistLoader = loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long t1 = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status set by the caller. A
                // failed load returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: t1 = 10,000,000 and loader.timestamp = 9,000,000 give an age of
                    // 1,000,000 ms, under a one-day limit of 86,400,000, so the playlist is FRESH;
                    // a timestamp later than t1 gives a negative age, which counts as STALE.
                    long publishAgeMillis = t1 - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off.
                    if (maxAgeMillis > 0 && (publishAgeMillis < 0 || publishAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        pList = null;
                    } else {
                        pList = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    pList = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                pList = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                pList = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pList;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored value must be a PlaylistStatus
	 * constant name, since valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			String sStatus = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before any writing begins.
     */
    private void savePlaylist(Playlist pList, String filename) {
        if (pList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistLoader so onDestroy can see a save is in progress and leave it alone.
        playlistLoader = new Playlist.PlaylistLoader(pList);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Updates the in-memory field and persists the name with commit(), which writes synchronously,
	 * so a poller calling readStatus right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this to report
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component holding a context without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio284750_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = Audio284750_PlaylistManager.readStatus(context);
		return (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = Audio284750_PlaylistManager.readStatus(context);
		return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // don't cancel while saving
			// playlistLoader may be the one savePlaylist created, so skipping it while SAVING
			// keeps a write in progress from being marked cancelled.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so pollers see activity even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit of 86,400,000 ms is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pList = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL wins even when a
                    // playlist came back; the expander check also catches a cancel that flagged an
                    // expander from an earlier EXPAND in this instance.
                    if (cancelRequested 
                        || (playlistLoader != null && playlistLoader.isCancelled()) 
                        || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pList != null) {
                        if (pList != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent so a receiver
                            // calling getCurrentPlaylist already gets the new one.
                            setCurrentPlaylist(pList);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell a stale file from a missing or unreadable
                        // one.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pList = getCurrentPlaylist();
                if (pList != null) {
                    String pListId = pList.id;
                    // Missing extras default to 0; callers must pass valid string-array resource
                    // ids, because getStringArray throws Resources.NotFoundException for an id
                    // that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save-after flag is read only when the filename is not the empty string.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // Handles a CANCEL that arrived before expansion started; the playlist is then
                    // left unchanged.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pList != null ? pList.id : null);
                    } else if (pList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it mid-run.
                            playlistExpander = new Playlist.PlaylistExpander(pList.id, pList.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist so the expanded
                                // playlist keeps the same description, category, author and
                                // version.
                                playlistExpander.description = pList.description;
                                playlistExpander.category = pList.category;
                                playlistExpander.author = pList.author;
                                playlistExpander.version = pList.version;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported as cancelled before expanding
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pListId);
                    } else if (expandedPlaylist != null) { // everything fine, set playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in the load branch, so receivers
                            // read the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and a second broadcast follows.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If nothing has been loaded or expanded yet, getCurrentPlaylist returns null and
                // savePlaylist turns SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pList = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pList, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so setting these
			// flags here reaches a load or expansion already running on the worker thread, which
			// onHandleIntent could not do while busy.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels any pending or
				// running loader or expander again.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on so IntentService enqueues it for
		// onHandleIntent, where the CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
