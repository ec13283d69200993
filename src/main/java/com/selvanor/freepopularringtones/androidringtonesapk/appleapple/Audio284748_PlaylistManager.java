/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast with filename, playlist id
 * or status extras. Progress is kept both in the volatile status field and in a private
 * SharedPreferences entry through setStatus, so the static readStatus helpers let other components
 * check what work is underway. The loaded or expanded playlist lives in a static field that EXPAND
 * reads and SAVE writes out, so both need an earlier successful LOAD or a setCurrentPlaylist call.
 * CANCEL is handled in onStartCommand on the main thread, where it flags cancellation and cancels
 * the active loader or expander while queued work is still running.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, saving and expanding in the background and
 * reports the outcome through broadcast intents.
 * 
 * <p>
 * The operations run on the IntentService worker thread, so they do not block
 * the UI. These operations include:
 * </p>
 * 
 * <ul>
 * <li>loading a playlist;</li>
 * <li>saving a playlist;</li>
 * <li>expanding the current playlist with the file names, titles,
 * descriptions and track types read from string array resources.</li>
 * </ul>
 * 
 * <p>
 * Using an IntentService automatically stops the service when there are no
 * remaining operations to be processed.
 * </p>
 * 
 */
public class Audio284748_PlaylistManager extends IntentService {
	
	/**
	 * Last status passed to setStatus. It is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread. Error and PLAYLIST_NOT_LOADED broadcasts carry its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL in onStartCommand and not reset by any code here, so each later LOAD or
	 * EXPAND in this service instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist call;
	 * onStartCommand and onDestroy mark its state CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Expander created by each EXPAND request; it stays referenced afterwards, so the cancellation
	 * checks can still see an earlier expander.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * The current playlist, kept in a static field.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Reads the status name that setStatus stored, so it works from any component without a
	 * running service. Example: a stored "SAVING" yields SAVING, and no entry yields UNKNOWN; a
	 * stored name matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper
			.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
				Activity.MODE_PRIVATE);
		
		if (sharedPreferences != null
			&& sharedPreferences.contains(PLAYLIST_STATUS)) {
			
			status = PlaylistStatus
				.valueOf(sharedPreferences.getString(PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy for loading as well as saving; an expansion replaces the current
	 * playlist and may end with a save.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Audio284748_PlaylistManager() {
		super("Audio284748_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// CANCELLED through its state field rather than a method call.
		if (status != PlaylistStatus.SAVING && playlistStore != null
			&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles incoming intents.
	 * 
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.LOAD"
				.equals(action)) {
				
				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
					"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				final long maxDeltaMillisecs = intent.getLongExtra(
					"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename goes straight to ERROR_LOADING, and the error broadcast
				// then carries no filename extra if it was null.
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename,
						maxDeltaMillisecs);
					
					// Cancellation is checked only after loadPlaylist returns, so a cancel during
					// the load reports CANCELLED_LOADING even if a playlist was read, and the
					// current playlist is then left unchanged.
					if (!cancelled
						&& (playlistStore == null || !playlistStore
							.isCancelled())
						&& (playlistExpander == null || !playlistExpander
							.isCancelled())) {
						
						// On success the status stays FRESH, as set by loadPlaylist, and the
						// loaded playlist replaces the static current playlist before
						// PLAYLIST_LOADED is sent.
						if (playlist != null) {
							
							if (playlist != null) {
								
								final Intent actionIntent = new Intent();
								
								actionIntent
									.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_LOADED");
								
								actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio284748_PlaylistManager
									.setCurrentPlaylist(playlist);
								
								actionIntent.putExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
									filename);
								
								sendBroadcast(actionIntent);
							}
							
						} else {
							
							// A null result carries the status loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell an old file
							// from a missing or unreadable one.
							final Intent actionIntent = new Intent();
							
							actionIntent
								.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							actionIntent.putExtra(
								"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS",
								status.name());
							
							actionIntent.putExtra(
								"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
								filename);
							
							sendBroadcast(actionIntent);
							
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.EXPAND"
				.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist;
				// Expansion builds on the current playlist; without one, ERROR_EXPANDING is
				// broadcast with neither filename nor playlist id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					
					String playlistId = currentPlaylist.id;
					
					// All four ids default to 0 and are passed to getStringArray unchecked, so
					// callers must supply valid string-array resources for files, titles,
					// descriptions and track types.
					int filesResId = intent.getIntExtra(
						"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
						0);
					
					int titlesResId = intent.getIntExtra(
						"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
						0);
					
					int descriptionsResId = intent.getIntExtra(
						"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
					
					int typesResId = intent.getIntExtra(
						"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
					
					String filename = intent
						.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
					
					// Saving after expanding is on only if the SAVE_AFTER_EXPANDING extra is true
					// and the filename is not empty; savePlaylist still rejects a null filename
					// with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					}
					
					if (cancelled) {
						
						playlist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						
					} else if (currentPlaylist != null) {
						
						Resources resources = getResources();
						
						if (resources != null) {
							
							// The new expander keeps the current playlist's id and name, and the
							// metadata fields copied below carry description, author, category and
							// version into the expanded playlist.
							playlistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.name);
							
							if (playlistExpander != null) {
								
								String[] files = resources
									.getStringArray(filesResId);
								
								String[] titles = resources
									.getStringArray(titlesResId);
								
								String[] descriptions = resources
									.getStringArray(descriptionsResId);
								
								String[] types = resources
									.getStringArray(typesResId);
								
								playlistExpander.description = currentPlaylist.description;
								
								playlistExpander.author = currentPlaylist.author;
								
								playlistExpander.category = currentPlaylist.category;
								
								playlistExpander.version = currentPlaylist.version;
								
								// expand takes the four arrays together, and build produces the
								// new Playlist that replaces the current one if nothing cancels
								// it.
								playlist = playlistExpander.expand(files,
									titles, descriptions, types).build();
								
							} else {
								playlist = null;
							}
							
						} else {
							playlist = null;
						}
						
					} else {
						playlist = null;
					}
					
					// Outcome order: a cancellation already reported; a cancel during expand,
					// reported with the playlist id; a built playlist; otherwise ERROR_EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						
						// already reported before expanding
						
					} else if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						// EXPANDED is stored and broadcast before any save. savePlaylist then
						// overwrites the status with SAVED or ERROR_SAVING, so readStatus shows
						// the save result last.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							
							final Intent actionIntent = new Intent();
							
							actionIntent
								.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio284748_PlaylistManager
								.setCurrentPlaylist(playlist);
							
							actionIntent
								.putExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							
							sendBroadcast(actionIntent);
							
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.SAVE"
				.equals(action)) {
				
				// SAVE writes whatever the static current playlist holds; a null playlist or a
				// null or empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(
					"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.CANCEL"
				.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handles the CANCEL action as soon as it arrives, before any queued
	 * intents are processed.
	 * 
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it. This lets CANCEL reach a load or expansion that the worker thread is still
		// running.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.CANCEL"
				.equals(action)) {
				cancelled = true;
				
				// stop loading and/or expanding
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (playlistExpander != null) {
					// The expander's own cancel method is used here, while the loader is stopped
					// by setting its state field.
					playlistExpander.cancel();
				}
				
				// stop the service
				
				stopSelf();
			}
		}
		
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		int res = super.onStartCommand(intent, flags, startId);
		
		return res;
	}
	
	//
	// Helper methods
	//
	
	/*
	 * Loads the playlist stored in the provided file.
	 */
	private Playlist loadPlaylist(final String filename, long maxDeltaMillisecs) {
		
		// Returns null unless the load finished uncancelled and unfailed and the stored data is
		// within the age limit; the reason is left in status.
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			
			try {
				
				// The time is taken before loading, so a slow read does not count against the age
				// limit.
				long timestamp = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (!playlistStore.isCancelled()
					&& !playlistStore.hasFailed()) {
					
					// Example: data saved two hours before the time taken above, with the one-day
					// default, gives 7,200,000 ≤ 86,400,000, so it is FRESH. A stored timestamp
					// later than that time gives a negative delta, which is STALE unless the limit
					// is zero or negative.
					long deltaMillisecs = timestamp - playlistStore.timestamp;
					
					if (maxDeltaMillisecs <= 0
						|| (deltaMillisecs >= 0 && deltaMillisecs <= maxDeltaMillisecs)) {
						
						playlist = playlistStore.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
					
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/*
	 * Saves the playlist to the provided file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// Invalid input skips the save and falls through to the ERROR_SAVING broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The saving loader replaces playlistStore; while the status is SAVING, onDestroy
			// leaves it running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null) {
				return;
			}
			
			try {
				
				playlistStore.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent actionIntent = new Intent();
				
				actionIntent
					.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_SAVED");
				
				actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				actionIntent.putExtra(
					"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
					filename);
				
				sendBroadcast(actionIntent);
				
				// The early return keeps a successful save from reaching the error path below.
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached on invalid input or after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Broadcasts an error together with the current status.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		// The STATUS extra is read from the field, so callers call setStatus before this to report
		// the right reason.
		Intent actionIntent = new Intent();
		
		actionIntent
			.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.ERROR");
		
		actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		actionIntent.putExtra(
			"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS",
			status.name());
		
		// Filename and playlist id are added only when given, so receivers must allow for either
		// extra being absent.
		if (filename != null) {
			actionIntent.putExtra(
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
				filename);
		}
		
		if (playlistId != null) {
			actionIntent.putExtra(
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		
		sendBroadcast(actionIntent);
	}
	
	/*
	 * Stores the PlaylistManager's current status in a shared preference
	 * variable for later retrieval.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field serves this instance, and the preference lets readStatus in other components
		// see the status.
		this.status = status;
		
		final SharedPreferences sharedPreferences = this
			.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
				Activity.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/* Constants */
	
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager";
	
	private static final String PLAYLIST_STATUS = "STATUS";
	
}
