/*
 * Runs playlist work on a background worker: it loads a saved playlist from a file, expands the
 * current playlist with track data taken from string-array resources, or saves the current
 * playlist to a file. Each request records its progress in a private shared preference, and any
 * component with a context can query it through the static readStatus helpers. Each outcome is
 * announced by a broadcast that carries a filename or a playlist id. A successful load or expand
 * goes into a static field that expand and save later read, so those two need a prior load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks once loading or expanding returns.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284741_PlaylistManager extends IntentService {

	
	// Get and set the current playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist palylist) {
		Audio284741_PlaylistManager.currentPlaylist = palylist;
	}
	
	/**
	 * Shared by every caller in the process and kept across service instances; the worker replaces
	 * it on a successful load or expand.
	 */
	static private Playlist currentPlaylist;
	
	// loading/expanding/saving status is saved in a shared preference.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preference file has no STATUS key yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name and the STATUS key must match the ones in setStatus, or readers will
		// never see the worker's progress.
		SharedPreferences prefs = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf needs the stored text to match a constant name exactly; setStatus writes
				// it with name() to keep that true.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Each helper does a fresh preference read, so the answer reflects the last committed
	 * setStatus, even from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Mirrors the preference value inside this instance; broadcastError reads it to report why a
	 * request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread; volatile makes the
	 * write visible across threads. Once set, it stays set for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and every save, so a cancel or onDestroy reaches whichever loader ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio284741_PlaylistManager() {
		super("Audio284741_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// These action strings must match the ones senders use and the cancel string in
		// onStartCommand.
		final String ACTION_LOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.LOAD";
		final String ACTION_EXPAND = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.EXPAND";
		final String ACTION_SAVE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.SAVE";
		final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.CANCEL";

		if (intent != null) {
			//
			// LOAD A PLAYLIST
			//
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the file is read, so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMilliseconds = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					// Returns null unless loadPlaylist set FRESH; on the other paths it has
					// already set STALE, NOT_FOUND, ERROR_LOADING or left LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					//
					// How was that?
					//
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation takes priority, so a playlist that loaded in full is still
						// dropped if any cancel flag is set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new playlist.
							Audio284741_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
			                sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
		                sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			//
			// EXPAND A PLAYLIST
			//
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from whatever playlist is current, so a load or
				// setCurrentPlaylist must come first.
				final Playlist seed = getCurrentPlaylist();
				if (seed != null) {
					final String seedID = seed.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
					// An empty filename forces saveAfter to false. A null filename still reads the
					// extra, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					// Takes one snapshot, so the early report and the result check below agree; a
					// cancel that arrives later is caught through expander.isCancelled.
					final boolean cancelledEarly = cancelled;

					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedID);
					} else if (seed != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(seed.id, seed.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descriptions = r.getStringArray(descriptionsResID);
								String[] trackTypes =r.getStringArray(trackTypesResID);
								// The id and name go to the constructor, and the remaining
								// metadata is copied from the seed, so the expanded playlist keeps
								// the seed's identity.
								expander.description = seed.description;
								expander.category = seed.category;
								expander.author = seed.author;
								expander.version = seed.version;
								// The four arrays are passed to expand side by side.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					//
					// How was that?
					//
					if (cancelledEarly) {
						// already reported as CANCELLED_EXPANDING above
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast the playlist expanded message
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast so receivers
							// read the expanded one.
							Audio284741_PlaylistManager.currentPlaylist = expanded;
							broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			                sendBroadcast(broadcastIntent);
						}
							
						// if necessary save it
						if (saveAfter) {
							// Runs after the EXPANDED broadcast, so status then moves to SAVING
							// and ends at SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, seedID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor id.
					broadcastError(null, null);
				}
			}
			//
			// SAVE A PLAYLIST TO FILE
			//
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			//
			// CANCEL LOADING / EXPANDING
			//
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, but an expander is cancelled in every state.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent takes intents one at a time on the worker, so a queued cancel would only
		// arrive after the current work has finished.
		final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.action.CANCEL";
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			
				stopSelf();
			}
		}
		
		// The super call still queues the intent, so onHandleIntent also receives CANCEL and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	//
	// PRIVATE
	//
	
	
	/**
	 * Loads a serialized Playlist.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Stored in the field before load starts, so a cancel can reach it during the read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so the age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
	
				//
	   			// How was that?
		   		//
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - (loader.timestamp);
					// Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the maximum, so the result is STALE and the playlist stays
					// null. A negative age, meaning the timestamp is in the future, is also stale,
					// and a maximum of 0 or less turns the check off.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Given a Playlist and a filename, serializes the playlist to that file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one that wraps the playlist to be written.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
	                sendBroadcast(intent);
                // Only success returns here; bad arguments and an IOException both fall through to
                // ERROR_SAVING.
                return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, then the preference; commit writes synchronously, so
		// readStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284741.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so every caller must call setStatus before this.
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
        sendBroadcast(intent);
	}
}
