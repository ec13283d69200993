/*
 * Keeps a map of cached audio items and manages their download, deletion and storage on disk by
 * handing each job to another service. Requests arrive as start intents or as direct calls from
 * bound clients, and the work goes to FileDownloader, AudioCacheSaver and AudioCacheLoader through
 * startService. Their results come back as broadcasts to three inner receivers, which are
 * registered in onCreate and unregistered in onDestroy; each receiver updates the shared map and
 * re-sends the outcome under this service's own AudioCache actions. Saves and loads are tracked by
 * file name, so requestCache saves the current map before loading a different one. Status changes
 * on the map are broadcast and also passed to one optional listener.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most CacheSession methods pass straight through to the current map in the cache field and return
 * a neutral default when no map exists. setListener is the exception: it stores a client listener,
 * and the listener installed on the map forwards to it.
 */
public class AudioCacheService extends Service implements CacheSession {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder wrapping this instance, so a bound client can reach public
        // methods such as download, cancelDownload and requestCache without sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The field starts as a new map, but onDestroy sets it to null. This line therefore
        // replaces a null map, or the shared EMPTY value, with a fresh one before the listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();

        // Each status change on the map is broadcast as STATUS_CHANGE and then handed to the
        // client listener if one is set. A loaded map replaces this one and arrives without this
        // wiring, so the loader receiver installs the same listener again.
        cache.setListener(new CacheListener() {
            @Override public void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
                broadcastStatus(fileName, status);
                if (listener != null) listener.onStatusChanged(fileName, status);
            }
        });

        // A receiver is created only while its field is null, so a second onCreate does not
        // register it twice. The four actions in this filter are the same four that
        // FileDownloaderReceiver.onReceive tests for.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.ERROR");
            // Listing CATEGORY_DEFAULT lets broadcasts that carry that category pass the filter's
            // category test. This service's own broadcasts all add it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver also clears the save-in-progress state.
                // savingFileName has no initialiser, so this is where it first gets a non-null
                // value.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // As with the saver, loadingFileName gets its first value here. A stale name would
                // make loadCache skip a request for the same file.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU), a receiver registered at runtime must state whether it is exported.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Earlier versions have no
     * such flag, so the plain overload is used.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START and SET_ITEM do no work beyond getting the
        // service running, and an action matching none of the constants is ignored.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save cache.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty EXTRA_FILENAME falls back to one fixed cache file name. The load
            // branch below uses the same name, so a save and a later load without names refer to
            // the same file.
            if (fileName == null || fileName.length() == 0) fileName = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple_cache.dat";
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load cache.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) fileName = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple_cache.dat";
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Set item.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Download file.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The boolean result of download is dropped here. Intent callers learn the outcome
            // only from the ALREADY_IN_CACHE, STATUS_CHANGE and download broadcasts.
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            // Delete file.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The item is keyed by EXTRA_FROM_URI, the same key download uses, so the URI passed
            // here is the one the file was downloaded from.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;  // Ensures onRebind() is called when a client re-binds
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. The saver receiver is gone by
        // then, so this instance never handles that save's result. Clearing savingFileName first
        // also ensures the save below is not skipped as a duplicate of one still in flight.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // loadedFileName is "" until a map has been loaded, and in that case saveCache does
        // nothing.
        saveCache(loadedFileName);

        // Detaching the listener stops the map from calling back into a destroyed service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    /**
     * Does nothing when the name is null or empty, when no map exists, or when a save to the same
     * name is already in flight. A save to a different name can start while another is still
     * pending.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && cache != null) {
            // Save cache...
            if (!fileName.equals(savingFileName)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The field is declared as CacheSession, so the cast assumes it holds an
                // AudioCacheMap, the only type this class assigns to it.
                saveIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                saveIntent.putExtra(EXTRA_FILENAME, fileName);
                saving = true;
                savingFileName = fileName;
                startService(saveIntent);
            }
        }
    }

    /**
     * Uses the same guards as saveCache, including needing a non-null map even though the load
     * will replace it. After onDestroy, loading therefore needs onCreate to run again first.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && cache != null) {
            // Load cache...
            if (!fileName.equals(loadingFileName)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                loading = true;
                loadingFileName = fileName;
                startService(loadIntent);
                // If this is the file requestCache was waiting for, the pending name is cleared so
                // the next save completion does not load it a second time.
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * fileName must not be null; an empty name is ignored. With nothing loaded, the file loads at
     * once. Example: with "a.dat" loaded, requesting "b.dat" sets pending to "b.dat" and saves
     * "a.dat", and the saver receiver loads "b.dat" once that save is saved, cancelled or fails.
     * Requesting "a.dat" again only clears any pending name.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                // Save current file first.
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Broadcast that a resource is being downloaded.
     */
    public static final String BROADCAST_DOWNLOADING = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.DOWNLOADING";
    /**
     * Broadcast that a resource has been downloaded.
     */
    public static final String BROADCAST_DOWNLOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast that saving or loading the cache map has been cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast that the cache map has been saved.
     */
    public static final String BROADCAST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.SAVED";
    /**
     * Broadcast that an error occurred during caching.
     */
    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.ERROR";
    /**
     * Broadcast that the status of a cached item has changed.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Broadcast that a cache map has been loaded.
     */
    public static final String BROADCAST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.LOADED";
    /**
     * Broadcast that a cached item has been deleted.
     */
    public static final String BROADCAST_DELETED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.DELETED";
    /**
     * Broadcast that an item is already in cache and doesn't need to be cached.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * The "from" uri to cache.
     */
    public static final String EXTRA_FROM_URI = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI";
    /**
     * Path to save downloaded item to.
     */
    public static final String EXTRA_TO_PATH = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TO_PATH";
    /**
     * Error message for BROADCAST_ERROR.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE";
    /**
     * The file a status or error broadcast refers to.
     */
    public static final String EXTRA_FILE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FILE";
    /**
     * Name of the new status for BROADCAST_STATUS_CHANGE.
     */
    public static final String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATUS";
    /**
     * Start the file-caching service.
     */
    public static final String ACTION_START = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.START";
    /**
     * Request the file-caching service to save the cache.
     */
    public static final String ACTION_SAVE_CACHE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.SAVE_CACHE";
    /**
     * Request the file-caching service to load the cache.
     */
    public static final String ACTION_LOAD_CACHE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.LOAD_CACHE";
    /**
     * Request file-caching service to set a cache item.
     */
    public static final String ACTION_SET_ITEM = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.SET_ITEM";
    /**
     * Request file-caching service to cache a file.
     */
    public static final String ACTION_DOWNLOAD = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD";
    /**
     * Request file-caching service to delete a file.
     */
    public static final String ACTION_DELETE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE";
    /**
     * Specifies a file's name to save to or load from.
     */
    public static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FILENAME";
    /**
     * True to overwrite a file that's already in the cache.
     */
    public static final String EXTRA_OVERWRITE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.OVERWRITE";
    /**
     * True to auto-play a file after it's downloaded.
     */
    public static final String EXTRA_AUTOPLAY = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY";

    /**
     * Broadcast receiver for reporting download events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each branch acts only on URIs already in the map; a broadcast for any other URI changes
         * nothing. DOWNLOADING marks the item and re-sends the event with its target path.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            // DOWNLOADED sets the item's flag to true, which is the opposite of the "not
            // downloaded" value deleteCachedFile writes, and then moves the status to DOWNLOADED.
            // The auto-play choice comes from the downloader's broadcast, not from any state held
            // here.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setFlag(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download changes only the status, so clients hear about it only
                // through the STATUS_CHANGE broadcast sent by the map's listener.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra
                                (EXTRA_ERROR_MESSAGE);
                        // With a message, the error broadcast names the failed URI. Without one,
                        // broadcastError sends a generic error whose EXTRA_FILE is empty, so
                        // clients cannot tell which download failed.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null before onCreate and again after onDestroy; onCreate uses the null check to decide
     * whether to register.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Cache a file unique to the current cache.
     *
     * @param fromUri   Uri to download file from.
     * @param overwrite false to check if the file is already downloaded.
     * @param autoPlay  Broadcast will contain info that the file should be auto-played.
     * @return True if the file is already in the cache or has been queued for download.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                           boolean autoPlay) {
        // Returns false when there is no map, when the URI is null or empty, or when storage is
        // unavailable. In those cases no status changes and nothing is broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite skips this check. If the map says the item is cached but the file is gone
            // from its recorded path, the item is downloaded again instead.
            if (!overwrite && cache.isCached(fromUri)) {
                // Check that the file is where it is supposed to be.
                final String cachedAt = cache.getPath(fromUri);
                final File file = new File(cachedAt);
                if (file.exists()) {
                    // Already in cache.
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, cachedAt);
                    broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // Not already in cache.
            if (CacheSettings.isStorageAvailable()) {
                // The item becomes QUEUED before the downloader is started. The later DOWNLOADING
                // and DOWNLOADED broadcasts then only update an item that is already in the map.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Prepare cache directory.
                final File dirFile = new File(cache.getCacheDirectory());
                // The boolean result of mkdirs is ignored. It is also false when the directory
                // already exists, so it cannot signal failure here.
                dirFile.mkdirs();
                // Find a safe temporary file name.
                String tempFileName = cache.getTempPath(fromUri);
                // Associate item with the temp path.
                cache.setPath(fromUri, tempFileName);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                // The downloader writes to the temporary path just stored on the item, and that
                // path is what the DOWNLOADED rebroadcast reports as EXTRA_TO_PATH.
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The downloader always gets overwrite=false. The caller's overwrite value only
                // decides whether the existing-file check above runs.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);

                // True here means only that the job was handed to FileDownloader; success or
                // failure comes later through broadcasts.
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item whose status is DOWNLOADING gets a cancel request, so a QUEUED item is left
     * alone. The item becomes CANCELLED only when a CANCELLED broadcast for the URI reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                // Cancel service task.
                Intent cancelIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the item is cached and storage is available, even if the path is empty or
     * the delete later fails. The real outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(fileName)) {
                    final String path = cache.getPath(fileName);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback uses the service's null-checked setters rather than the
                            // map directly, so it still works if onDestroy has cleared the map
                            // before the delete finishes.
                            new DeleteTask(new DeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        AudioCacheService.this.setFlag(fileName, false);

                                        AudioCacheService.this.setStatus(fileName, CacheItem.CacheState.READY);

                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_DELETED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra(EXTRA_FROM_URI, fileName);
                                        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                                        sendBroadcast(broadcastIntent);
                                    } else {
                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_ERROR);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE,
                                                getString(R.string.unable_to_delete_file, path));
                                        broadcastIntent.putExtra(EXTRA_FILE, fileName);
                                        sendBroadcast(broadcastIntent);
                                    }
                                }
                            }).execute(new String[]{path});
                        } else {
                            // If there wasn't even a file to delete, just set flag to "not downloaded".
                            cache.setFlag(fileName, false);
                            // This ends in the same state as a successful delete, but no DELETED
                            // broadcast is sent.
                            cache.setStatus(fileName, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Broadcast an error that was caused internally and not described by the caller.
     */
    final void broadcastError() {
        // EXTRA_FILE is set to an empty string, which receivers can use to tell a generic error
        // from one tied to a specific item.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that a save/load has been cancelled.
     *
     * @param fileName Cancelled file name.
     */
    final void broadcastCancelled(String fileName) {
        // Used for both save and load cancellations. EXTRA_FILENAME names the cache file, not an
        // audio item.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastStatus(String fileName, CacheItem.CacheState status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so a receiver can turn it back into a
        // value with CacheItem.CacheState.valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Replaced wholesale when a map is loaded and set to null by onDestroy. Every delegating
     * method below checks for null before using it.
     */
    private CacheSession cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Set only when a LOADED broadcast matches the load in flight. requestCache and onDestroy use
     * it to decide which file the current map is saved back to.
     */
    private String loadedFileName = "";

    /**
     * Only one client listener is held; setting a new one replaces the old one.
     */
    private CacheListener listener;

    /**
     * Get a cached item by file name.
     *
     * @param fileName Item's location on the web.
     * @return The item.
     */
    @Override public final CacheItem getItem(String fileName) {
        // With no map, this returns CacheItem.empty() rather than null.
        return cache != null ?
                cache.getItem(fileName)
                : CacheItem.empty();
    }

    @Override public final String getCacheDirectory() {
        return cache != null ?
                cache.getCacheDirectory()
                : "";
    }

    @Override public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    /**
     * These setters do nothing at all when no map exists.
     */
    @Override public final void setProgress(final String fileName, final int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }
    @Override public final void setStatusWithProgress(final String fileName, final int progress,
                                                final CacheItem.CacheState status) {
        if (cache != null) cache.setStatusWithProgress(fileName, progress, status);
    }
    @Override public final void setStatus(final String fileName, final CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(fileName, status);
    }
    @Override public final void setPath(final String fileName, final String path) {
        if (cache != null) cache.setPath(fileName, path);
    }
    @Override public final void setFlag(final String fileName, boolean flag) {
        if (cache != null) cache.setFlag(fileName, flag);
    }
    /**
     * The queries return false, NONE or "" when no map exists, so callers cannot tell a missing
     * map from an unknown item.
     */
    @Override public final boolean contains(final String fileName) {
        return cache != null ? cache.contains(fileName) : false;
    }
    @Override public final boolean isCached(final String fileName) {
        return cache != null ? cache.isCached(fileName) : false;
    }
    @Override public final CacheItem.CacheState getStatus(final String fileName) {
        return cache != null ? cache.getStatus(fileName) : CacheItem.CacheState.NONE;
    }
    @Override public final String getPath(final String fileName) {
        return cache != null ? cache.getPath(fileName) : "";
    }
    @Override public final String getFileName(final String fileUri) {
        return cache != null ? cache.getFileName(fileUri) : "";
    }
    @Override public final String getTempPath(final String fileName) {
        return cache != null ? cache.getTempPath(fileName) : "";
    }

    private AudioCacheSaverReceiver saverReceiver;

    private boolean saving;
    /**
     * Name of the save in flight, or "" when none. The saver receiver ignores results for any
     * other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, or "" when none. The loader receiver ignores results for any
     * other name.
     */
    private String loadingFileName;

    /**
     * All three outcomes clear the in-flight save and then start any pending load. A requested
     * switch to another cache file therefore still happens when the save is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Holds the cache file requestCache wants next while the current one is being saved. It is
     * cleared when that load starts or when the same file is requested again.
     */
    private String pendingFileName = "";

    /**
     * Only the result matching loadingFileName is applied. On CANCELLED or ERROR, the current map
     * and loadedFileName are left unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The map from the loader's extra replaces the current one wholesale. Items in
                    // the old map are not merged in.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUDIO_CACHE");
                    // Clearing the pending name here means a later save completion will not start
                    // loading this same file again.
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    // The new map gets the same forwarding listener that onCreate installed, so
                    // status broadcasts and the client listener keep working after the swap.
                    cache.setListener(new CacheListener() {
                        @Override public void onStatusChanged(String fileName, CacheItem.CacheState status) {
                            broadcastStatus(fileName, status);
                            if (listener != null) listener.onStatusChanged(fileName, status);
                        }
                    });

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A failed load reports only the generic error. The cache file's name goes out
                    // only with LOADED or CANCELLED broadcasts.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
