/*
 * Writes an AudioCacheMap to an app-private file. The map flattens itself into a Parcel with
 * writeToParcel, and the marshalled bytes are written in one call, the format AudioCacheLoader
 * reads back. The reply is ERROR unless the write completes, and it goes out for each non-null
 * request, even one without a name or a map.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map given in EXTRA_AUDIO_CACHE to the app-private file named by
 * AudioCacheService.EXTRA_FILENAME, and replies with SAVED or ERROR, each carrying the file name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_AUDIO_CACHE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUDIO_CACHE";
    public static final String BROADCAST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0 && cache != null) {
            final Parcel parcel = Parcel.obtain();
            // MODE_PRIVATE overwrites an existing file, so each save replaces the previous one.
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                // Set only after the write returned; an IOException leaves the reply as ERROR.
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The parcel is returned to the pool on both success and failure.
                parcel.recycle();
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
