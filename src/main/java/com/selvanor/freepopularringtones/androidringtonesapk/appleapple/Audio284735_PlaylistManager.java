/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the DEFAULT category. Every step records a
 * PlaylistStatus both in mStatus and in shared preferences, so the static helpers can query
 * progress from any context. The playlist itself lives in a static field shared by all instances:
 * a successful load or expand replaces it, and expand and save read it, so one of those must have
 * filled it first. Cancel requests are caught in onStartCommand on the main thread, because
 * onHandleIntent would only see them after the queued work finishes.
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

public class Audio284735_PlaylistManager extends IntentService {
	public Audio284735_PlaylistManager() {
        // The name given to super is the name of the worker thread.
        super(Audio284735_PlaylistManager.class.getSimpleName());
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() { return mCurrentPlaylist; }

    /**
     * Static, so it outlives each service instance as long as the process lives, even after the
     * service stops once its queue is empty.
     */
    private static Playlist mCurrentPlaylist;

	public static final String INTENT = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284735.PlaylistManager";
	// extras use a prefix without the "Audio284735" part
	private static final String EXTRA_BASE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager";
	/**
	 * Added to every broadcast sent here, so receivers must include this category in their
	 * filters.
	 */
	public static final String CATEGORY = "android.intent.category.DEFAULT";
	public static final String ACTION_LOAD = INTENT + ".action.LOAD";
	public static final String ACTION_SAVE = INTENT + ".action.SAVE";
	public static final String ACTION_EXPAND = INTENT + ".action.EXPAND";
	public static final String ACTION_CANCEL = INTENT + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = INTENT + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = INTENT + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = INTENT + ".broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	private static final String PREFS = INTENT;
	private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile boolean mCancelled;
    /**
     * Replaced on each load and save, and kept in a field so cancel and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
	
	/**
	 * Returns null on cancel, failure, missing file or stale data. Cancel leaves the
	 * status as LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String fileName, long maxAse) {
		Playlist playlist = null;
		
		mPlaylistLoader = new Playlist.PlaylistLoader();
   		if (mPlaylistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long loadTimeMillisecs = System.currentTimeMillis();
				mPlaylistLoader.load(this, fileName);
				if (mPlaylistLoader.isCancelled()) {
					// cancelled
				}
				else if (mPlaylistLoader.hasFailed()) {
					// failed
					setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: maxAse 86,400,000 and a stored timestamp 90,000,000 ms earlier
					// gives age 90,000,000, so the result is STALE and null; a timestamp in the
					// future gives a negative age, also STALE; maxAse <= 0 skips the age check.
					long ageMillisecs = loadTimeMillisecs - mPlaylistLoader.timestamp;
					if (maxAse <= 0L ||
						(ageMillisecs >= 0L && ageMillisecs <= maxAse))
					{
						playlist = mPlaylistLoader.getPlaylist(this);
						setPlaylistStatus(PlaylistStatus.FRESH);
					}
					else {
						setPlaylistStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setPlaylistStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works while the service is not running; returns UNKNOWN
	 * when no status was ever written, and valueOf throws if the stored string is not an enum
	 * name.
	 */
	static PlaylistStatus getPlaylistStatus(ContextWrapper cw) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS)) {
				retStatus = PlaylistStatus.valueOf(
					sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retStatus;
	}

    /**
     * Replaces the playlist held in memory.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		mCurrentPlaylist = playlist;
	}
	
	/**
	 * On success it sets SAVED and broadcasts the file name; a null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String assetName) {
		// Starts true so any path that does not reach the successful save falls through to the
		// error report.
		boolean systemError = true;
		if (playlist != null &&
			assetName != null &&
			!"".equals(assetName))
		{
			try {
				setPlaylistStatus(PlaylistStatus.SAVING);
				// write the playlist to the named file
				mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
				if (mPlaylistLoader != null) {
					mPlaylistLoader.save(this, assetName);
					setPlaylistStatus(PlaylistStatus.SAVED);
					systemError = false;
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(CATEGORY);
					broadcast.putExtra(EXTRA_FILENAME, assetName);
					sendBroadcast(broadcast);
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		if (systemError) {
			setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(assetName, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is in preferences before this returns and
	 * other components reading it see it at once.
	 */
	private void setPlaylistStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries mStatus, so callers set the status before calling this.
	 */
	private void broadcastError(String assetName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(CATEGORY);
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		if (assetName != null) {
			broadcast.putExtra(EXTRA_FILENAME, assetName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getPlaylistStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getPlaylistStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getPlaylistStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	    // While saving, the loader is left alone so that destroying the service does not interrupt
	    // a save.
	    if (mStatus != PlaylistStatus.SAVING) {
			if (mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
        }
        if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
        	mPlaylistExpander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		// LOADING is written first; loadPlaylist leaves it unchanged when the load is
	    		// cancelled.
	    		setPlaylistStatus(PlaylistStatus.LOADING);
	    		Playlist playlist = null;
	    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		long maxAse = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		if (fileName == null || "".equals(fileName)) {
					setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
    			}
	    		else {
	    			playlist = loadPlaylist(fileName, maxAse);
	    			// Any of the three cancel signals wins over whatever loadPlaylist returned.
	    			if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setPlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
	    			}
	    			else if (playlist == null) {
	    				broadcast = new Intent();
	    				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(CATEGORY);
						broadcast.putExtra(EXTRA_STATUS, mStatus.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
	    			}
	    			else if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(CATEGORY);
						// The shared playlist is replaced only on a successful load.
						mCurrentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
	    			}
	    		}
	    	}
	    	else if (ACTION_EXPAND.equals(action)) {
				setPlaylistStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
	    		// Expansion works on the in-memory playlist; when it is null, no expander runs and
	    		// the request ends in ERROR_EXPANDING with a null id.
	    		Playlist fromPlaylist = mCurrentPlaylist;

	    		Playlist playlist = null;
	    		String playlistId = null;
	    		String fileName = null;
				if (fromPlaylist != null) {
					playlistId = fromPlaylist.id;
					// The four ids must name string array resources; each missing extra reads as
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name still passes the empty check, so a set flag with no name leads
					// savePlaylist to report ERROR_SAVING.
					saveAfterExpanding =
						!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before expansion starts is reported here and again checked at
					// the status test below.
					if (mCancelled) {
						setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id); 
					}
					else if (fromPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so a cancel arriving on the main thread can stop the
							// expansion.
							mPlaylistExpander = 
								new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
							if (mPlaylistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesStr = res.getStringArray(trackTypesResId);
								// set the parameters to be added to the
								// new track list.
	                            mPlaylistExpander.description = fromPlaylist.description;
	                            mPlaylistExpander.category = fromPlaylist.category;
	                            mPlaylistExpander.author = fromPlaylist.author;
	                            mPlaylistExpander.version = fromPlaylist.version;
	                            // expand the playlist
								playlist = mPlaylistExpander.expand(files, titles, descriptions, trackTypesStr).build();
							}
						}
					}
				}
				
				if (mStatus == PlaylistStatus.CANCELLED_EXPANDING) {
					// already reported when the cancel was seen before expanding
				}
				else if (fromPlaylist != null && mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
					setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setPlaylistStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(CATEGORY);
						// The expanded playlist becomes the shared one before any save, and the
						// save below writes this same object.
						mCurrentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}
					// The save sends its own SAVED or error broadcast after the EXPANDED
					// broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}

	    		}
	    		else {
					// Reached when there was no current playlist, no resources, or the expander
					// produced no playlist.
					setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	    		}
	    	}
	    	else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently held in memory; null ends in ERROR_SAVING.
				setPlaylistStatus(PlaylistStatus.SAVING);
	    		Playlist fromPlaylist = mCurrentPlaylist;
	    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(fromPlaylist, fileName);
	    	}
	    	else if (ACTION_CANCEL.equals(action)) {
	    		// handled in onStartCommand
	    	}
    	}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy.
        if (intent != null) {
        	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		mCancelled = true;
	    		if (mPlaylistLoader != null) {
	    			mPlaylistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    		if (mPlaylistExpander != null) {
	    			mPlaylistExpander.cancel();
	    		}
	    		// Stopping the service leads to onDestroy, which cancels a pending or running
	    		// expander and, unless saving, the loader.
	    		stopSelf();
        	}
        }
        // super still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
