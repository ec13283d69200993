/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request reports its result through a broadcast in CATEGORY_DEFAULT. Progress is held in a
 * PlaylistStatus field that setStatus also writes to SharedPreferences, so the static helpers can
 * read it from any component. The loaded or expanded playlist goes into the static
 * currentPlaylist, which EXPAND uses as its base and SAVE writes out, so a successful LOAD or a
 * call to setCurrentPlaylist must come before either of them. CANCEL is handled in onStartCommand
 * on the main thread, where it flags the loader and expander that the worker is using.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284733_PlaylistManager extends IntentService {
	/**
	 * Holds the value last passed to setStatus. It is volatile because onHandleIntent writes it on
	 * the worker thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, on a CANCEL intent; the LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * setStatus stores the status name under STATUS_KEY in this preferences file, and getStatus
	 * reads it back.
	 */
	static final String PREFERENCES_FILE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	// Actions
	static final String ACTION_LOAD
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.action.CANCEL";

	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284733.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS
			= "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it is shared by every instance of the service. Only a successful LOAD, a
	 * successful EXPAND or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Both are replaced by the worker for each job and cancelled from the main thread, so they are
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio284733_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio284733_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough. STALE, NOT_FOUND and ERROR_LOADING
	 * are set here, ERROR_LOADING also when the loader reports failure without throwing. When the
	 * loader is cancelled, the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Create a new playlist loader
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Try to load the playlist
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// Only use the result if the loader was neither cancelled nor failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check to make sure the playlist is not older than the maximum allowed
					long age = now - playlistLoader.timestamp;
					
					// A maxAgeMillis of zero or less turns the age check off, and a timestamp
					// later than now counts as stale. For example, with the default 86400000 and a
					// file stamped 90000000 ms earlier, age exceeds the maximum, so the result is
					// STALE and the method returns null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is not too old, so get the results
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * Returns UNKNOWN when no status was ever written. If the stored string is not a
	 * PlaylistStatus name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader and written; success gives SAVED and a PLAYLIST_SAVED
	 * broadcast, while an IOException gives ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
		
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set first, and then the name is persisted with commit(), which writes
	 * synchronously. Receivers of a broadcast sent after this call therefore already see the new
	 * value through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The current status goes into the broadcast so receivers can tell the cause apart. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so callers need only a Context and no running
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Make sure we don't cancel a save in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// The expander is cancelled whatever the current status is, including SAVING.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			boolean saveAfterExpand;
			Playlist playlist = null;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default maximum age is 86400000 ms, which is 24
				// hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Try to load the playlist
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist that loaded before
					// a cancel is thrown away and currentPlaylist stays as it was.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is assigned before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;

							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistIntent);
						}
					} else {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status tells receivers why the load gave no playlist: STALE,
						// NOT_FOUND or ERROR_LOADING.
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistIntent);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is set before anything else is checked, so isExpanding is true for the
				// whole job.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false, so the
					// flag is read. savePlaylist then rejects the null filename with ERROR_SAVING.
					saveAfterExpand = !"".equals(filename) 
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (basePlaylist != null) {
						// Expand the basePlaylist with the tracks from the resource arrays
						Resources res = getResources();
						if (res != null) {
							// Create a new PlaylistExpander instance
							playlistExpander =
									new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								String[] playlistFiles = res.getStringArray(filesResId);
								String[] playlistTitles = res.getStringArray(titlesResId);
								String[] playlistDescriptions = res.getStringArray(descriptionsResId);
								String[] playlistTypes = res.getStringArray(typesResId);
	
								playlistExpander.description = basePlaylist.description;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.category = basePlaylist.category;
								playlistExpander.version = basePlaylist.version;
	
								// The four resource arrays go to expand as parallel inputs, and
								// the built result becomes the new playlist.
								playlist =
										playlistExpander.expand(
												playlistFiles, playlistTitles, 
												playlistDescriptions, playlistTypes).build();
							}
						}
					}
					
					// This branch keeps a cancellation already reported above from being broadcast
					// a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is stored and PLAYLIST_EXPANDED is sent before any
							// save, so receivers see EXPANDED first and SAVING or SAVED after it.
							currentPlaylist = playlist;

							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(playlistIntent);
						}
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid. A null currentPlaylist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing happens here; the cancel is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, and the expander
					// through cancel(). The worker sees either flag when the current step returns.
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
}
