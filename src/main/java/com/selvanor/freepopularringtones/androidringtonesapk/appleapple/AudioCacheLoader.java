/*
 * Answers a load request by rebuilding an AudioCacheMap from the saved file. The whole file is
 * read into a byte array, unmarshalled into a Parcel and passed to AudioCacheMap.CREATOR, the
 * reverse of the bytes AudioCacheSaver writes. The reply starts as ERROR and turns into LOADED
 * only once a map has been attached, so each non-null request, even one with an empty name or a
 * failed read, gets one broadcast.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the cache map saved by AudioCacheSaver in the app-private file named by
 * AudioCacheService.EXTRA_FILENAME. Replies LOADED with the map in EXTRA_AUDIO_CACHE (a new
 * empty map when the file does not exist yet), or ERROR; both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as the error reply; only the two successful branches below change its action.
        final Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        if (fileName != null && fileName.length() > 0) {
            final File file = getFileStreamPath(fileName);
            // A file that does not exist means nothing was saved yet, which is no error: an empty
            // map is sent so the receiver can start from scratch.
            if (!file.exists()) {
                broadcastIntent.setAction(BROADCAST_LOADED);
                broadcastIntent.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, new AudioCacheMap());
            } else {
                final Parcel parcel = Parcel.obtain();
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    final byte[] data = new byte[(int) file.length()];
                    in.readFully(data);
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the position at the end of the data; without rewinding,
                    // CREATOR would read nothing valid.
                    parcel.setDataPosition(0);
                    broadcastIntent.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
                    broadcastIntent.setAction(BROADCAST_LOADED);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The pooled Parcel goes back whether the read succeeded or threw.
                    parcel.recycle();
                }
            }
        }
        sendBroadcast(broadcastIntent);
    }
}
