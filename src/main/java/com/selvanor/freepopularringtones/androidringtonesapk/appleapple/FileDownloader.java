/*
 * Copies a URL into a local file on the IntentService worker thread, one queued intent after
 * another, and reports each stage by broadcast. A cancel is read on the main thread in
 * onStartCommand and only sets a flag that the copy loop polls, so both threads share
 * downloadingUri and cancelled. Before copying, an HTTP status must be 2xx and the content type
 * must not be in the caller's rejected list; either failure, or any IOException, deletes the
 * target file and ends in an ERROR broadcast.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads AudioCacheService.EXTRA_FROM_URI to exactly EXTRA_TO_PATH, one download at a time.
 * Every intent but CANCEL is a download. Broadcasts DOWNLOADING when it starts, then DOWNLOADED,
 * CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE); each carries FROM_URI and TO_PATH. A failed or
 * cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.UNACCEPTABLE_MIME_TYPES";

    // The uri being downloaded, and whether a CANCEL for it has come in.
    private volatile String downloadingUri;
    /**
     * Volatile because the main thread writes these and the worker reads them between reads.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, since onHandleIntent is busy with the
        // download it cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel counts only when it names the uri downloading right now; one for a queued
            // or finished download is dropped.
            if (fromUri != null && fromUri.equals(downloadingUri)) cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents reach here too, since onStartCommand passes them on to the queue; they
        // were already acted on, so they are skipped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final File file = new File(toPath);
        // Without EXTRA_OVERWRITE an existing file is kept and reported as an error, and no
        // DOWNLOADING broadcast is sent.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            sendError(fromUri, toPath, "File already exists: " + toPath);
            return;
        }
        // Reset first, because a cancel of the previous download leaves the flag true and would
        // stop this one at once.
        cancelled = false;
        downloadingUri = fromUri;
        sendBroadcast(newBroadcast(BROADCAST_DOWNLOADING, fromUri, toPath));
        try {
            final URLConnection connection = new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // Integer division keeps only the status class: 200 and 206 give 2 and pass, 404
                // gives 4 and fails.
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer.
                for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            if (cancelled) {
                file.delete();
                sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromUri, toPath));
            } else {
                final Intent broadcastIntent = newBroadcast(BROADCAST_DOWNLOADED, fromUri, toPath);
                // The caller's autoplay choice, false by default, goes on the DOWNLOADED broadcast
                // only.
                broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                sendBroadcast(broadcastIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            // An exception without a message falls back to its toString, so the error extra is not
            // null.
            sendError(fromUri, toPath, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Cleared after each attempt past the existence check, so a later CANCEL for this uri
        // matches nothing.
        downloadingUri = null;
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        return broadcastIntent;
    }

    private void sendError(String fromUri, String toPath, String message) {
        final Intent broadcastIntent = newBroadcast(BROADCAST_ERROR, fromUri, toPath);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcastIntent);
    }
}
