/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it, handling one queued intent at a time on the IntentService worker
 * thread. onHandleIntent picks the load branch, the expand branch or the save branch from the
 * intent action, and each outcome is announced by a broadcast carrying filename, playlist id or
 * status extras. Every status change goes through setStatus, which keeps the value in a volatile
 * field and also commits it to private shared preferences, so other components can query it
 * through readStatus and the is... helpers. A load or expand result is kept in the static
 * currentPlaylist, which later expand and save requests read, so those need a load or
 * setCurrentPlaylist first. Cancellation arrives through onStartCommand on the main thread and
 * works by setting flags on the service and on the active loader or expander.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.PlaylistExpander;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284738_PlaylistManager extends IntentService {

	/**
	 * Preference file and key under which setStatus stores the current PlaylistStatus name;
	 * readStatus reads the same pair.
	 */
	public static final String PREF_NAME =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Request actions handled by onHandleIntent; CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD_PLAYLIST =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent back to receivers, all with CATEGORY_DEFAULT; an ERROR broadcast
	 * always carries EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284738.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extras naming the four string-array resources used for expansion; a missing extra reads as
	 * 0.
	 */
	public static final String EXTRA_PLAYLIST_FILE_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Age limit for a loaded playlist, defaulting to 86400000 ms in the load branch; zero or less
	 * turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS";

	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; the NOT_LOADED and ERROR broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander in use, replaced on each load, save or expand, so onStartCommand and
	 * onDestroy can cancel whichever is active.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives the service instance, which stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio284738_PlaylistManager() {
		super("Audio284738_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel any running playlist-loader/creator
		if (status != PlaylistStatus.SAVING) {
			// While status is SAVING the loader is writing a file and is left to finish; otherwise
			// a running or pending load is marked cancelled.
			if (playlistLoader != null && 
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			// The expander is cancelled whatever the status.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch ends with exactly one broadcast describing its outcome, except CANCEL, which
	 * does its work in onStartCommand and does nothing here.
	 */
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails before any loader is created; for a null
				// filename the ERROR broadcast carries no EXTRA_FILENAME.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that did load is
					// discarded when a cancel arrived meanwhile.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						// No setStatus here: loadPlaylist already left the reason in status.
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						// send intent to indicate that playlist has loaded...
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces currentPlaylist; the broadcast carries
						// the filename, not the playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field so the whole expansion works on one playlist even
				// if setCurrentPlaylist is called meanwhile.
				final Playlist current = currentPlaylist;
				final String currentId =
					(current != null ? current.id : null);
				if (current != null) { // expand list
					final int filesResourceId = 
						intent.getIntExtra(EXTRA_PLAYLIST_FILE_RES_ID, 0);
					final int titleResourceId = 
						intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descrResourceId = 
						intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResourceId = 
						intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then ends in
					// ERROR_SAVING after the EXPANDED broadcast.
					if (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (current != null) { // expand current playlist
						Resources r = getResources();
						if (r != null) {
							// The expander starts from the current id and name and copies
							// description, author, category and version, so the expanded playlist
							// keeps the old metadata.
							playlistExpander = new
								PlaylistExpander(currentId, current.name);
							if (playlistExpander != null) {
								String[] files =
									r.getStringArray(filesResourceId);
								String[] titles =
									r.getStringArray(titleResourceId);
								String[] descriptions =
									r.getStringArray(descrResourceId);
								String[] trackTypes =
									r.getStringArray(trackTypeResourceId);

								// get expanded to-be playlist
								playlistExpander.description = current.description;
								playlistExpander.author = current.author;
								playlistExpander.category = current.category;
								playlistExpander.version = current.version;

								playlist = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancelled before expanding began; already broadcast above
					} else if ((playlistExpander != null &&
						playlistExpander.isCancelled())) {
						// Cancelled during expand: reported as CANCELLED_EXPANDING even if build
						// returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (playlist == null) { // error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					} else {
						// send intent to indicate expansion completion
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling getCurrentPlaylist
							// already see the expanded list.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else { // current == null
					// Nothing loaded to expand; currentId is null here, so the ERROR broadcast has
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a missing or empty name
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// just return so we call onDestroy() and 
				// loader/creator/playlist is cancelled
			}
		}

	}

	/**
	 * Returns a playlist only when status ends FRESH; every other outcome returns null and leaves
	 * the reason (ERROR_LOADING, STALE, NOT_FOUND) in status for the NOT_LOADED broadcast, while a
	 * cancelled load leaves status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist retval = null;
		// get a playlist loader for this file
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so age is measured against the loader's timestamp: with
				// maxAge 86400000 and a timestamp 90000000 ms earlier, the difference exceeds the
				// limit and the result is STALE; a timestamp later than checkTime also counts as
				// STALE.
				long checkTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// cancelled loading, do nothing
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMilliSecs > 0L &&
						(checkTime - playlistLoader.timestamp < 0L ||
						checkTime - playlistLoader.timestamp > maxAgeMilliSecs)) {
					// playlist is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					retval = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it and broadcasts PLAYLIST_SAVED;
	 * a null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename) {
		Intent savedIntent;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// get playlist loader
			playlistLoader =
				new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				// send intent to indicate have saved
				setStatus(PlaylistStatus.SAVED);
				savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				// Return skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends ACTION_ERROR with the current status name; filename and playlist id are added only
	 * when non-null, so receivers must expect either to be missing.
	 */
	private void broadcastError(final String filename,
		final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand
	 * still running for an earlier intent; the CANCEL intent itself is still queued and passes
	 * through onHandleIntent without effect.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				// stop the loading
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses commit rather than apply, so the status is written before the broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs =
			getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; since it reads preferences, it gives the
	 * last stored status even when no service instance is alive.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Status checks for callers outside the service, all built on readStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
}
