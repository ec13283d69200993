package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * SetRingtoneService started as the screens start it, with one of Audio284732's asset tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();
    private AudioItem item;

    @Before
    public void setUp() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio284732/playlist_770095_504518_284732";
        item = expander.fromResources(app, R.array.Audio284732_track_files, R.array.Audio284732_track_titles,
                R.array.Audio284732_track_descriptions, R.array.Audio284732_track_types).build().getItem(0);

        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    private void setAs(int type, String folder) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] asset(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(name)) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws IOException {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            received.clear();
            setAs(types[i], "");

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            String[] columns = {MediaStore.MediaColumns.DATA, flags[0], flags[1], flags[2]};
            try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(folders[i], file.getParentFile().getName());
                assertArrayEquals(asset(item.uri), Files.readAllBytes(file.toPath()));
                for (int f = 0; f < flags.length; f++) assertEquals(flags[f], (f == i) ? 1 : 0, row.getInt(f + 1));
            }
            assertEquals(List.of(P + "RINGTONE_SET"), received);
        }
        assertEquals(app.getString(R.string.sound_set, item.title, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingAssetGivesAnErrorAndChangesNothing() {
        setAs(RingtoneManager.TYPE_ALARM, "missing");
        assertEquals(List.of(P + "ERROR"), received);
        assertNull(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS).list());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(app.getString(R.string.unable_to_set_sound, item.title, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
