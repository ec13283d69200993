package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves song lists off the main thread.  Results are
 * reported through broadcasts, and the current status is kept in shared
 * preferences so it can be queried from other components.
 * 
 * The currently loaded song list is kept in a static field and can be
 * read with getCurrentPlaylist().
 */

public class Audio284744_PlaylistManager extends IntentService {

		
    /**
     * The name passed to super names the IntentService's single worker thread, which handles
     * queued intents one at a time.
     */
    public Audio284744_PlaylistManager() {
		super("Audio284744_PlaylistManager");
	}
	
	/** Current song list being operated on. */
	static private Playlist currentPlaylist;	
	
	/** Current status of the manager. */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Current status of whatever loading is going on.  Used to
	 * interrupt loading when cancelled.	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Current status of whatever expanding is going on.  Used to
	 * interrupt expanding when cancelled.	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** A cancellation has been requested on all operations both
	 * in progress and queued up.	 */
	private volatile boolean cancelled;
	

		
	/* Static Methods */
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/* Actions */

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist newPlaylist = null;
		
		// Create the loader, load the file and create the playlist
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled loader yields null without setting a status here; a failed one sets ERROR_LOADING.
				// onHandleIntent then reports a cancelled loader as a cancelled load.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					/* Nothing to build, return the null. */
					if (! playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = loadTime - playlistLoader.timestamp;
					// A maxAge of zero or less accepts any age. A negative age, where the file is
					// newer than loadTime, counts as stale. With the default of 86400000 ms (24
					// h), a file modified 25 h earlier gives age 90000000, which is stale, so null
					// is returned.
					boolean fresh = (maxAge <= 0) || ((age >= 0) && (age <= maxAge));
					if (fresh) {
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Return with new playlist or null 
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null file name also reaches broadcastError, so that error broadcast carries no
		// FILENAME extra.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// Setting SAVING before the save is what makes onDestroy leave the loader running so the
		// save can finish.
		setStatus(PlaylistStatus.SAVING);
		// The save reuses playlistLoader, so a CANCEL arriving now marks this save's loader as
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			// Action names use the "Audio284744.PlaylistManager" prefix while extras use
			// "PlaylistManager". Receivers must match both strings exactly.
			intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	
		
	/* Action Support */
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads go through preferences rather than the instance field, so the status is visible
		// without a running service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager", 
				Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			// valueOf throws if the stored text is not an enum constant name, so renaming a
			// PlaylistStatus constant breaks reading values already saved.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field feeds broadcasts and onDestroy; the preference feeds getStatus. commit() writes
	 * synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = 
		    getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		        editor.putString("STATUS", status.name());
		        editor.commit();
		    }
		}
	}
	

	/**
	 * The STATUS extra is read from the field, so setStatus must be called before this.
	 */
	private void broadcastError(String fileName, String expanderId) {
		Intent intent = new Intent();
		intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", fileName);
		}
		if (expanderId != null) {
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", expanderId);			
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Preferences persist, so a status left at LOADING or EXPANDING when the process died still
	 * reads as busy here.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Only a loader is spared while SAVING. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// For saving, let it finish and change state to saved if possible
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. The cancelled flag is never reset, so after a CANCEL every later
	 * intent handled by this instance is reported as cancelled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Extract actions from the intent and run them
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);		
				// Parse the request
				Playlist loaded = null;
				String fileName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// Load the file
				if ((fileName == null) || ("".equals(fileName))) {
					// Don't try to load an empty file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					loaded = loadPlaylist(fileName, maxAge);
					// Broadcast the loaded playlist
					if (cancelled || 
							((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast so receivers
							// calling getCurrentPlaylist() get the new list.
							currentPlaylist = loaded;
							broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					} else {
						// Reached for stale, missing or unreadable files. The STATUS extra tells
						// receivers which case occurred.
						Intent broadcast = new Intent();
						broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				/* The current song list must already be loaded for this to work.
				 * Only the current playlist is expanded. */
				Playlist current = currentPlaylist;
				if (current != null) {
					Playlist expanded = null;
					// Parse the request
					String expanderId = current.id;
					// Each array ID defaults to 0, which is not a valid resource, so
					// getStringArray would throw. Callers must supply all four IDs.
					int filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
					// An empty file name disables autoSave. A null name still passes this check
					// and then fails in savePlaylist with ERROR_SAVING.
					boolean autoSave = (! "".equals(fileName)) &&
					intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// Don't execute expanding if it's been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Run the expander on the resource arrays named by the request
							playlistExpander = new Playlist.PlaylistExpander(
									current.id, current.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typeResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Carries the source list's metadata over to the expanded list.
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								expander.version = current.version;
								expanded = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expand never replaces
					// currentPlaylist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expanding.
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanderId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast the expanded playlist
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending so receivers see the expanded list.
							currentPlaylist = expanded;
							broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", 
									expanded.id);
							sendBroadcast(broadcast);
						}
						// If the caller wants the results saved, do it, but after the broadcast
						if (autoSave) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expanderId);					
					}
				} else {
					// Expanding needs a loaded current playlist; without one only an error
					// broadcast is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME"));
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.CANCEL".equals(action)) {
				// Checked early in onStartCommand()
			}
		}
	}
	

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work the busy
	 * worker thread is doing. The CANCEL intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Look for a cancellation and do it immediately on the main thread
		if ((intent != null) && 
				("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
}
