/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through broadcasts sent with CATEGORY_DEFAULT. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences under the key "STATUS", so other code can poll
 * readStatus, isLoading, isSaving and isExpanding without binding to the service. The working
 * playlist lives in a static field shared across intents: LOAD fills it, EXPAND reads it and
 * replaces it with the expanded version, and SAVE writes whatever it holds, so EXPAND and SAVE
 * depend on an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, where it can reach work the worker thread is already doing.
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

/**
 * Intents are handled one at a time on the worker thread, while onStartCommand and onDestroy run
 * on the main thread; the fields both sides touch are volatile for that reason.
 */
public class Audio284737_PlaylistManager extends IntentService {
    
    /**
     * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
     */
    public static final String ACTION_LOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.action.LOAD";
  
    /**
     * Reads the four *_RES_ID extras as string-array resource ids, plus optional EXTRA_FILENAME
     * and EXTRA_SAVE_AFTER_EXPANDING, and works on the playlist already held in currentPlaylist.
     */
    public static final String ACTION_EXPAND = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.action.EXPAND";
    
    /**
     * Saves currentPlaylist under EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.action.SAVE";
    
    /**
     * Handled in onStartCommand; onHandleIntent does nothing with it.
     */
    public static final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
    public static final String EXTRA_FILES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID";
  
    public static final String EXTRA_TITLES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID";
  
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
    public static final String EXTRA_PLAYLIST_ID = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Holds a PlaylistStatus name on BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED, which a
     * receiver can turn back into the enum with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS";
    
    /**
     * Sent with EXTRA_FILENAME after currentPlaylist already holds the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Sent with EXTRA_PLAYLIST_ID after currentPlaylist has been replaced by the expanded
     * playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Carries EXTRA_STATUS and, where known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the private preferences file whose "STATUS" key mirrors the status field.
     */
    private static final String PREFERENCES = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284737.PlaylistManager";
    
    /**
     * Static, so it stays set while the process lives even when the service is stopped and
     * recreated between intents; LOAD sets it, EXPAND replaces it, SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN in each new instance; setStatus keeps it and the stored preference in
     * step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it affects every later LOAD and EXPAND
     * handled by this same instance.
     */
    private volatile boolean cancelled;

    public Audio284737_PlaylistManager() {
        super("Audio284737_PlaylistManager");
    }
      
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
 
    /**
     * Returns null unless a playlist was built. A maxAge of zero or less turns off the age check,
     * and a negative age (lastModified in the future) counts as stale. Example: with maxAge
     * 86400000 and lastModified 25 hours ago, age is 90000000, which exceeds the limit, so the
     * result is STALE with no playlist.
     */
    private Playlist loadPlaylist(String friendlyFilename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
	if(loader != null) {
            try {
                // Taken before the load starts, so the measured age includes the time spent
                // reading.
                long now = System.currentTimeMillis();
                loader.load(this, friendlyFilename);
                // When this is false, null is returned; a failure sets ERROR_LOADING and a cancel
                // leaves the status as the caller set it.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // The timestamp is filled in by load() and is the only input to the age check.
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    if(maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
 
    /**
     * Works from any Context in the process, even when no service instance exists, because it
     * reads only the stored preference; UNKNOWN when the key was never written. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and sends BROADCAST_PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and a BROADCAST_ERROR
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String friendlyFilename) {
        if(playlist != null && friendlyFilename != null && !"".equals(friendlyFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, friendlyFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio284737_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_FILENAME, friendlyFilename);
                sendBroadcast(broadcastIntent);
                // Returning here is what keeps a successful save out of the error path below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(friendlyFilename, null);
    }

    /**
     * commit() writes the preference before returning, unlike apply(); every call here happens on
     * the worker thread, so the main thread is not blocked by the write.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status field for EXTRA_STATUS, so the failure status must be set first; every
     * caller calls setStatus just before.
     */
    private void broadcastError(String friendlyFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio284737_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_STATUS, status.name());
        if(friendlyFilename != null) {
            broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_FILENAME, friendlyFilename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {        
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;        
    }

    static boolean isSaving(ContextWrapper context) {        
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;        
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While a save is in progress the loader is left to finish; otherwise a pending or running
     * load is marked CANCELLED by setting its state directly, and a pending or running expansion
     * is cancelled.
     */
    @Override
    public void onDestroy() {   
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in arrival order; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {        
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {                
                // LOADING is recorded before the filename is checked, so isLoading is true for the
                // whole request, including the empty-name case.
                setStatus(PlaylistStatus.LOADING);
                String friendlyFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);                
                if(friendlyFilename == null || "".equals(friendlyFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(friendlyFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(friendlyFilename, maxAge);
                    // A cancel overrides any result: even a fully loaded playlist is dropped,
                    // CANCELLED_LOADING is reported, and currentPlaylist keeps its previous value.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(friendlyFilename, null);                
                    } else if(playlist != null){
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio284737_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_FILENAME, friendlyFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio284737_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_FILENAME, friendlyFilename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a playlist from an earlier LOAD or setCurrentPlaylist, the outer else
                // reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string-array resource; a missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                    
                    String friendlyFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename that is not empty; a null filename still
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(friendlyFilename)) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;                    
                    // A cancel that arrived before this point skips the expansion entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);                
                    } else if(playlist != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            // The expander starts from the playlist's id and name, then takes
                            // author, description, category and version before expanding the four
                            // arrays into a new Playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                String[] files = res.getStringArray(filesResId);                                    
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expanded = expander.expand(files, titles, descriptions, types).build();    
                            }
                        }
                    }
                    // The status test stops a cancel already reported above from being reported
                    // twice; a cancel raised during expand() wins over any built result.
                    if(status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);                        
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio284737_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // version.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(Audio284737_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast and moves the status on to SAVED or
                        // ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, friendlyFilename);
                        }
                    } else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Set here for every SAVE; savePlaylist sets it again when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                String friendlyFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, friendlyFilename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread for every start, before the intent is queued, so a cancel reaches
     * work already under way instead of waiting behind it. The CANCEL intent is still passed to
     * super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued,
                // and onDestroy then runs.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
