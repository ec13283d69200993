package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to perform data-intensive (or potentially long-running) playlist-related tasks asynchronously.
 * Intents placed into the Playlist Manager's intent queue are processed one at a time,
 * in the order received, by the Playlist Manager's onHandleIntent method.
 */
 
public class Audio284732_PlaylistManager extends IntentService {
	
	// Keep track of whether or not the playlist manager has been cancelled:
	private volatile boolean cancelled;

	// Keep track of the status of the playlist manager:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// an object for loading and saving Playlist objects:
	private volatile Playlist.PlaylistLoader loader;
	
	// an object for expanding Playlist objects:
	private volatile Playlist.PlaylistExpander expander;
	
	// The current playlist:
	private static Playlist currentPlaylist;
	
	/** 
	 * Constructor
	 */
	public Audio284732_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio284732_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time; handled there, it would wait until the running load or
			// expansion finished.
			if ( "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.CANCEL".equals(action) ) {
				// mark the manager as cancelled:
				cancelled = true;
				// cancel the loader or expander:
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				// stop the service:
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is doing a save, so destroying the service leaves it
		// running.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.LOAD".equals(action)) {
				// try to load the playlist:
		
				setStatus(PlaylistStatus.LOADING);
				// A missing or empty filename skips loading and ends in ERROR_LOADING with an
				// error broadcast.
				String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");				
				// Maximum age of saved playlist in milliseconds:
				long max_age_millisecs = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Default to one day.
				
				if ((filename != null) && (!"".equals(filename)) )
				{
					// load the playlist:
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// broadcast the outcome:
					if ( cancelled || ( 
						 (loader != null) && (loader.isCancelled() ) ) || (
						 (expander != null) && (expander.isCancelled() ) ) ) {
						// The cancel checks come before the playlist check, so a cancelled run
						// reports CANCELLED_LOADING even if a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null );
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field outlives this service instance and is read through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} 
					} else {
						// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// do not load the playlist if the filename is empty:
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This expands the playlist from the last successful load or from
				// setCurrentPlaylist. With none, it ends in ERROR_EXPANDING and the broadcast has
				// no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Get file resource IDs:
					int filesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)) 
					&& intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// expand the playlist:
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// load the file resources:
								String[] urls = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// transfer playlist property values to expander:
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								// expand the playlist, and get it from the expander:
								playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// broadcast the outcome:
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before expanding
					} else if ( (expander != null) && (expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId );
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						} 
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							// save the playlist to the file whose name is in the intent extras:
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
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.SAVE".equals(action)) {
				// Save the playlist:
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");				
				// With no current playlist or no filename, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
		
	/**
	 * Loads a saved playlist from a file.
	 * @param filename (string): The file to load.
	 * @param maxagemillisecs (integer): The maximum age in milliseconds for the saved playlist to be used; 0 or less for no limit.
	 * @return The loaded playlist, or null if the load was unsuccessful or the saved playlist is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxagemillisecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader!=null)
		{
			try {
				
				// The time is read before loading, so the time spent loading does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// only use the result if the load was neither cancelled nor failed:
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// get difference of now minus lastModified
					long lastDownloadDateMillis = currentTime - loader.timestamp;
					// Example: with the one-day default of 86400000, a file modified 25 hours ago
					// has age 90000000 and is STALE. A lastModified in the future gives a negative
					// age and is also STALE. A limit of 0 or less turns the check off.
					if ( (maxagemillisecs > 0) && ((lastDownloadDateMillis < 0) || (lastDownloadDateMillis > maxagemillisecs)) ) {
						setStatus(PlaylistStatus.STALE);
						// file is not recent enough to be used, so do not use it
					} else {
						// load the playlist:
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the current playlist loaded into memory
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Save a playlist:
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist( Playlist playlist, String filename)
	{
		// save the playlist to the file whose name is in the intent extras:
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. onDestroy relies on status being SAVING to leave
			// this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// did not save, so report error:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * Returns the current playlist manager status (from shared preferences).
	 * @param context
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus p = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. Other components read the status here without binding to the
		// service.
		SharedPreferences sp = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager", 0);
		if ( (sp != null) && (sp.contains("STATUS")) )
		{
			// valueOf throws IllegalArgumentException unless the stored string is a PlaylistStatus
			// name. Only setStatus writes this key.
			p = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return p;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	/**
	 * Sets the current playlist manager status (in shared preferences).
	 * @param p
	 */
	private void setStatus(PlaylistStatus p) {
		
		status = p;
		SharedPreferences sp = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager", 0);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("STATUS", p.name());
				// commit writes synchronously, so a receiver that calls getStatus after the
				// following broadcast sees the new value.
				spe.commit();
			}
		}
		
	}
	
	/**
	 * Sends the ERROR broadcast with the current status. FILENAME and PLAYLIST_ID are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
		if (filename != null ) {
			broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns true if the playlist manager is currently expanding;
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Returns true if the playlist manager is currently loading;
	 * @return true if loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus p = getStatus(context);
		// EXPANDING also counts as loading.
		return ( (p == PlaylistStatus.LOADING) || (p == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Returns true if the playlist manager is currently saving;
	 * @return true if saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus p = getStatus(context);
		// EXPANDING also counts as saving, since an EXPAND intent can save afterwards.
		return ( (p == PlaylistStatus.SAVING) || (p == PlaylistStatus.EXPANDING) );
	}
	
}
