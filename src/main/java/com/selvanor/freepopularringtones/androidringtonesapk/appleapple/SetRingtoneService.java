/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * opens the track, deletes any MediaStore rows for the target path, inserts a new row and writes
 * the bytes by one of two paths chosen by Android version, then makes that row the default of the
 * chosen type. Any IOException or RuntimeException along the way turns the result into
 * BROADCAST_ERROR. The result action is broadcast either way, and a toast with the matching
 * message is then posted to the main thread.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to the public
 * folder of that type, adds it to MediaStore and makes it the default. The screens check storage,
 * telephony and permissions before starting it; the outcome is broadcast and shown as a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Key for the AudioItem parcelable; its uri is an asset path or a file path, as item.isAsset()
     * tells.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder that prefixes an asset track's uri; a null or empty value opens the uri as
     * given.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of the RingtoneManager TYPE_ constants; TYPE_RINGTONE is used when the extra is absent.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Action broadcast on success; both actions are sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR";

    /**
     * The name given to super names the IntentService worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.isAsset() below throw a NullPointerException, which the
        // RuntimeException catch turns into the error broadcast, with the empty title from the
        // line below in its message.
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification is named a ringtone here and, by the same
        // test, stored in the ringtones folder.
        final String typeName = getString((type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone);
        final String title = (item != null) ? item.title : "";
        String message;
        String result;
        InputStream in = null;
        try {
            // The source is opened first, so a missing track leaves nothing behind.
            if (item.isAsset()) {
                in = getAssets().open(((folder != null) && !"".equals(folder)) ? (folder + "/" + item.uri) : item.uri);
            } else {
                in = new FileInputStream(item.uri);
            }
            String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Only the last name of the track's path is kept: an asset uri "tones/bell.mp3" set as
            // an alarm becomes bell.mp3 in the public Alarms folder.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirName), new File(item.uri).getName());
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            // A row left by an earlier copy of the same file is replaced.
            Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
            // A null cursor means the query could not run; the insert goes ahead without the
            // cleanup.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Deletes each matching row by its id, so several stale rows for one path are
                    // all removed.
                    getContentResolver().delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                }
                cursor.close();
            }

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            // For the three standard types exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 on, MediaStore creates the file in the folder and the track is
            // written through it; before, the file is written and then added by its path.
            Uri uri;
            // RELATIVE_PATH is the folder name alone, such as Environment.DIRECTORY_RINGTONES; on
            // this branch the DATA column is never set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(table, values);
                if (uri == null) throw new IOException("MediaStore refused " + file);
                // copy closes the MediaStore output stream even when a write fails.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // The result of mkdirs is not checked; a folder that cannot be made makes the
                // FileOutputStream throw a FileNotFoundException, caught as an IOException.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The row is inserted only after the file is fully written, so it points at
                // complete data.
                uri = getContentResolver().insert(table, values);
                if (uri == null) throw new IOException("MediaStore refused " + file);
            }
            // Writing the system default needs the WRITE_SETTINGS permission; without it a
            // SecurityException is thrown and caught as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result = BROADCAST_RINGTONE_SET;
            message = getString(R.string.sound_set, title, typeName);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
            message = getString(R.string.unable_to_set_sound, title, typeName);
        } finally {
            // Only the input is closed here; copy has already closed the output.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The result string doubles as the broadcast action, so receivers tell success from
        // failure by action alone.
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);

        // This runs on the worker thread; the toast is shown from the main thread.
        final String toastText = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the service may already be destroyed
                // when the toast runs.
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads until end of stream and always closes out, but never in, which stays the caller's to
     * close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
