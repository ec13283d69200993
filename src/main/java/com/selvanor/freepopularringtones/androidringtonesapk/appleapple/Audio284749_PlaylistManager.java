/*
 * Loads, expands and saves one shared Playlist in a queued background service, and reports each
 * outcome by broadcast. LOAD, EXPAND and SAVE run one at a time on the worker thread through
 * onHandleIntent. CANCEL is acted on at once in onStartCommand, which flags the running loader or
 * expander. Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static readStatus helpers. EXPAND and SAVE work on the static
 * currentPlaylist, so a LOAD or setCurrentPlaylist must come first.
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

public class Audio284749_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; replaced only by a successful load or expand,
	 * or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by the worker thread and read on the main thread by onDestroy, hence volatile; also
	 * supplies the STATUS extra of error broadcasts.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL intent; nothing in this class clears it, so every later
	 * request handled by this instance counts as cancelled.
	 */
	volatile private boolean cancelled;
	
	/**
	 * Latest loader, created per load or save and kept here so CANCEL and onDestroy can mark it
	 * cancelled while it runs.
	 */
	volatile private Playlist.PlaylistLoader playlistStore;
	
	volatile private Playlist.PlaylistExpander playlistExpander;
	
	public Audio284749_PlaylistManager() {
		super("Audio284749_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Returns null when the file is missing, unreadable or older than maxAge (if maxAge > 0).
	private Playlist loadPlaylist(final String srcFilename, long maxAge) {
		Playlist ret = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, srcFilename);
				// A cancelled load throws nothing and leaves the status unchanged, so null comes
				// back with status still LOADING. A failed one sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = now - playlistStore.timestamp;
						// With the default maxAge of 86,400,000 ms, a file stamped two hours ago
						// gives age 7,200,000 and is FRESH. A future timestamp gives a negative
						// age and is STALE. A maxAge of zero or less accepts any age.
						if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
							ret = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes; returns UNKNOWN when nothing
	 * is stored yet. valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			c.getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist p, String dstFilename) {
		if (p != null && dstFilename != null && !"".equals(dstFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, dstFilename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				
				i.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_SAVED");
						
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
							dstFilename);
								
				sendBroadcast(i);
				
				// Leaves before the shared failure path below, which only the failing cases reach.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(dstFilename, null);
	}
	
	// Keeps the status in memory and persists it so other components can query it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			this.getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit blocks until the value is written; this runs on the worker thread, so the
				// main thread is not held up.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status, so receivers can tell which step failed; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String dstFilename, String playlistId) {
		Intent i = new Intent();
				
		i.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.ERROR");
				
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS",
						status.name());
		if (dstFilename != null) {
			i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
					dstFilename);
		}
		if (playlistId != null) {
			i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		
		sendBroadcast(i);		
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an EXPAND request may end in a save.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A pending or running loader is marked cancelled unless the status is SAVING, so a save in
	 * progress is not interrupted; the expander is cancelled whenever it is pending or running.
	 */
	@Override public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
				playlistStore != null &&
				((playlistStore.isPending()) || (playlistStore.isRunning()))) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier request. The intent still goes to super and is
	 * queued.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String srcFilename =
					intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 = 86,400,000 ms allows a saved playlist to be one
				// day old.
				final long lngMaxAge =
					intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
											24*60*60*1000L);
				if (srcFilename == null || "".equals(srcFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(srcFilename, null);
					return;
				}
				Playlist p = loadPlaylist(srcFilename, lngMaxAge);
				// Checked after the load returns, so a cancel that arrives mid-load wins over any
				// result. A cancelled expander left from an earlier EXPAND also reports
				// CANCELLED_LOADING here.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(srcFilename, null);
				} else {
					if (p == null) {
						// STATUS tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
						// when the loader was cancelled.
						Intent i = new Intent();
						i.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
										srcFilename);
						sendBroadcast(i);
						return;
					}
					if (p != null) {
						Intent i = new Intent();
						i.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only on success, so a failed load keeps the previous playlist.
						currentPlaylist = p;
						i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
										srcFilename);
						sendBroadcast(i);
					}
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.EXPAND"
						.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through the expand.
				final Playlist currentPlaylistData = currentPlaylist;
				if (currentPlaylistData == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylistData.id;
				// The four resource ids default to 0, and getStringArray throws for an id it
				// cannot find, so callers must supply every array.
				final int filesRes =
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
										0);
				final int titlesRes =
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
										0);
				final int descriptionsRes =
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0);
				final int trackTypesRes =
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
				final String dstFilename =
					intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				Playlist p = null;
				// A null filename passes this test; if SAVE_AFTER_EXPANDING is set, savePlaylist
				// then ends in ERROR_SAVING.
				boolean saving =
					!("".equals(dstFilename)) &&
					intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistData.id);
					return;
				} else if (currentPlaylistData != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Only id and name go into the constructor; author, description, category
						// and version are copied below so the expanded playlist keeps them. expand
						// takes the four arrays as parallel lists.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylistData.id, currentPlaylistData.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);
							playlistExpander.author = currentPlaylistData.author;
							playlistExpander.description = currentPlaylistData.description;
							playlistExpander.category = currentPlaylistData.category;
							playlistExpander.version = currentPlaylistData.version;
							p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a built playlist is discarded once
				// the expander reports cancelled.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (p != null) {
						Intent i = new Intent();
						i.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID",
										p.id);
						sendBroadcast(i);
					}
                    // Runs after the PLAYLIST_EXPANDED broadcast, so receivers see the expansion
                    // before PLAYLIST_SAVED or the save error.
                    if (saving) {
                        savePlaylist(p, dstFilename);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.SAVE"
					.equals(action)) {
				// With no current playlist, savePlaylist moves this on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String dstFilename =
					intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, dstFilename);
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284749.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
