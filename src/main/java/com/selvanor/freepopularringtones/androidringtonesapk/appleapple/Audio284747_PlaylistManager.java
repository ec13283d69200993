/*
 * Runs playlist jobs one at a time on the IntentService worker thread, and reports each outcome
 * both as a broadcast and as a status name persisted in SharedPreferences. A LOAD intent reads a
 * file through a PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An EXPAND intent builds a new playlist from currentPlaylist plus four
 * string-array resources via a PlaylistExpander, and can save it afterwards. A SAVE intent writes
 * currentPlaylist to a file. A CANCEL intent is caught in onStartCommand on the main thread, so it
 * reaches the loader or expander that the worker is running. Other components query progress
 * through the static getters, which read the same preferences.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284747_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE operate on whatever it holds.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status;
  /**
   * Set on the main thread by a CANCEL intent and never cleared, so every later intent handled by
   * this same instance also sees it as true.
   */
  private volatile boolean cancelRequested;
  /**
   * Holds the job in progress so that onStartCommand and onDestroy can cancel it from another
   * thread; savePlaylist also replaces it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio284747_PlaylistManager()
  {
    // Only the in-memory status starts as UNKNOWN; the preferences keep the previous run's value
    // until setStatus is first called.
    super("Audio284747_PlaylistManager");this.status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Stop an unfinished load, but never interrupt a save in progress
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isPending() == true) || (this.loader.isRunning() == true))) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    // Unlike the loader, the expander is cancelled whatever the current status is.
    if ((this.expander != null) && ((this.expander.isPending() == true) || (this.expander.isRunning() == true))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");

        // The default of 86400000 ms is 24 hours; a value of zero or less turns off the age check
        // in loadPlaylist.
        long maxAge = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty name fails without touching the file system; an empty name still goes
        // into the error broadcast, but a null one does not.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is checked only after loading returns, and it takes priority over the
          // result; a cancelled expander left over from an earlier EXPAND also counts here.
          if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null); } else {
            // A null result means the status is now STALE, NOT_FOUND or ERROR_LOADING, and the
            // status name is sent along so receivers can tell which.
            if (loadedPlaylist != null)
            {
              intent = new Intent();
              intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before the broadcast goes out, so receivers that call
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = loadedPlaylist;
              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intent);
            }
            else
            {
              intent = new Intent();
              intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent.addCategory("android.intent.category.DEFAULT");
              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", this.status.name());
              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intent);
            }
          }
        }
      } else { int statusKey = 0;
        if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.EXPAND".equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          Playlist playlist = currentPlaylist;

          // Stays null when there is no current playlist, so the error broadcast then carries no
          // playlist id.
          String playlistId = null;

          if (playlist != null) {
            playlistId = playlist.id;

            // All four ids are passed to getStringArray unchecked, so the caller must supply a
            // string-array resource for each one.
            int fileId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", 0);

            int titleId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", 0);

            int descriptionId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

            int typeId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String playlistName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");

            // A missing FILENAME extra also passes this test, because !"".equals(null) is true;
            // savePlaylist then rejects the null path with ERROR_SAVING.
            if ((!"".equals(playlistName)) && 
              (intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            {
              statusKey = 1;
            }

            Playlist expanded = null;

            if (this.cancelRequested == true) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
            } else if (playlist != null) {
              Resources res = getResources();
              if (res != null)
              {
                // The expander starts from the source playlist's id and name, and the lines below
                // copy over its remaining metadata so the expanded playlist keeps it.
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                if (this.expander != null) {
                  String[] files = res.getStringArray(fileId);
                  String[] titles = res.getStringArray(titleId);
                  String[] descs = res.getStringArray(descriptionId);
                  String[] types = res.getStringArray(typeId);
                  this.expander.description = playlist.description;
                  this.expander.author = playlist.author;
                  this.expander.category = playlist.category;
                  this.expander.version = playlist.version;
                  // The four arrays go to expand side by side, and build() produces a new Playlist
                  // object.
                  expanded = this.expander.expand(files, titles, descs, types).build();
                }
              }
            }

            // A cancel that arrives during expansion overrides any result and reports
            // CANCELLED_EXPANDING.
            if ((this.expander != null) && (this.expander.isCancelled() == true)) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            } else if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);

              if (expanded != null) {
                intent = new Intent();
                intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                sendBroadcast(intent);
              }

              // Saving happens after the EXPANDED broadcast, so the status then moves on to SAVING
              // and then to SAVED or ERROR_SAVING.
              if (statusKey != 0)
              {
                savePlaylist(expanded, playlistName);
              }
            } else if (this.cancelRequested == false) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else { setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME");
            // A null currentPlaylist or an empty or missing name ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, filename);
          } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.CANCEL".equals(action));
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation is handled here so it takes effect while a queued intent is still being processed
    if ((intent != null) && 
      ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      // The flag is read by onHandleIntent both before and after the work, which catches cancels
      // that arrive before the loader or expander exists.
      this.cancelRequested = true;
      if (this.loader != null) {
        // The loader is cancelled by setting its state field directly, while the expander has a
        // cancel() method.
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    // The CANCEL intent is still queued by super, so it also reaches onHandleIntent, which does
    // nothing more with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the loaded playlist only when the load succeeded, was not cancelled and passed the age
   * check, and returns null otherwise; in every other case except cancellation the status records
   * why.
   */
  private Playlist loadPlaylist(String path, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // The current time is taken before loading, so time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, path);
        if ((this.loader.isCancelled() == false) && (this.loader.hasFailed() == false)) {
          long age = now - this.loader.timestamp;
          // Example: with maxAge 86400000 and a timestamp from 25 hours ago, age is 90000000 >
          // maxAge, so the result is STALE and null; a timestamp in the future (negative age) is
          // also treated as stale.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (this.loader.hasFailed() == true) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ffe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Success returns early with SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or
   * empty path, or an IOException all fall through to ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist p, String path)
  {
    if ((p != null) && (path != null) && (!"".equals(path))) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while the status is SAVING means onDestroy will not cancel this
      // write.
      this.loader = new Playlist.PlaylistLoader(p);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, path);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", path);
        sendBroadcast(intent);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(path, null);
  }

  /**
   * commit() writes synchronously, so a getStatus call from another component immediately
   * afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus s)
  {
    this.status = s;
    SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", s.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the status from preferences rather than from a service instance, so it works while the
   * service is not running; it returns UNKNOWN only when no status has ever been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * These helpers reflect the last stored status, which may still be LOADING or EXPANDING if the
   * process ended partway through a job.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Always sends the current status name; the filename and playlist id are added only when they
   * are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }
}
