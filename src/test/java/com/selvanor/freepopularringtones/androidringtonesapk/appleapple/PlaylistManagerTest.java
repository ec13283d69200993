/*
 * Drives the playlist manager services with the intents a screen sends, calling onHandleIntent
 * directly, then reads the last matching broadcast and the static status. Each manager reads its
 * status through a differently named static method, so expandSaveAndLoad takes its calls as
 * functional parameters. It runs EXPAND with save, then LOAD, then stale, missing and corrupt
 * files, then EXPAND with no playlist. Each step reuses the file or static playlist that the step
 * before it left. A separate test checks that CANCEL makes the next LOAD and EXPAND end cancelled.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers driven by their intents, as the screens send them, on the screens' arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.";
    /**
     * Extras share one prefix across managers, while actions and broadcasts carry the Audio2847NN
     * prefix.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void manager32ExpandsSavesAndLoads() throws IOException {
        Audio284732_PlaylistManager pm = Robolectric.buildService(Audio284732_PlaylistManager.class).create().get();
        // Status comes from getStatus here but from readStatus for manager 50, hence the supplier.
        expandSaveAndLoad("32", pm::onHandleIntent, () -> Audio284732_PlaylistManager.getStatus(app),
                Audio284732_PlaylistManager::getCurrentPlaylist, Audio284732_PlaylistManager::setCurrentPlaylist,
                R.array.Audio284732_track_files, R.array.Audio284732_track_titles,
                R.array.Audio284732_track_descriptions, R.array.Audio284732_track_types);
    }

    @Test
    public void manager50ExpandsSavesAndLoads() throws IOException {
        Audio284750_PlaylistManager pm = Robolectric.buildService(Audio284750_PlaylistManager.class).create().get();
        expandSaveAndLoad("50", pm::onHandleIntent, () -> Audio284750_PlaylistManager.readStatus(app),
                Audio284750_PlaylistManager::getCurrentPlaylist, Audio284750_PlaylistManager::setCurrentPlaylist,
                R.array.Audio284750_track_files, R.array.Audio284750_track_titles,
                R.array.Audio284750_track_descriptions, R.array.Audio284750_track_types);
    }

    private void expandSaveAndLoad(String nn, Consumer<Intent> onHandleIntent, Supplier<PlaylistStatus> status,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, int files, int titles, int descriptions, int types) throws IOException {
        // nn is the two trailing digits that select the manager's names; for example, "32" gives
        // Audio284732_playlist.json and actions under Audio284732.PlaylistManager.
        String filename = "Audio2847" + nn + "_playlist.json";
        // Clears earlier broadcasts before each intent, so broadcast() finds this step's result
        // rather than a leftover broadcast with the same name.
        Consumer<Intent> handle = intent -> {
            shadowOf(app).clearBroadcastIntents();
            onHandleIntent.accept(intent);
        };
        // Removes any file left from an earlier run, so the save is shown to come from this test.
        app.deleteFile(filename);
        // EXPAND of the bare playlist a screen hands over, saving it afterwards
        Playlist.PlaylistExpander bare = new Playlist.PlaylistExpander(app);
        bare.id = "Audio2847" + nn + "/playlist_770095_504518_2847" + nn;
        // A playlist with an id and no tracks, which EXPAND then fills from the arrays.
        Playlist master = bare.build();
        // Manager state is static, so the current playlist is set directly rather than sent.
        setCurrent.accept(master);
        handle.accept(action(nn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Intent expanded = broadcast(nn, "PLAYLIST_EXPANDED");
        assertEquals(master.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(filename, broadcast(nn, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.get());
        assertTrue(app.getFileStreamPath(filename).exists());

        // LOAD of that file gives the same tracks in order
        setCurrent.accept(null);
        handle.accept(action(nn, "LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(filename, broadcast(nn, "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status.get());
        Playlist loaded = current.get();
        assertTrue(loaded.isSamePlaylist(master));
        String[] uris = app.getResources().getStringArray(files);
        String[] names = app.getResources().getStringArray(titles);
        assertEquals(uris.length, loaded.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], loaded.getUri(i));
            assertEquals(names[i], loaded.getItem(i).title);
        }

        // a file older than the maximum age is STALE, a missing one NOT_FOUND
        app.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle.accept(action(nn, "LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals("STALE", broadcast(nn, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        app.deleteFile(filename);
        handle.accept(action(nn, "LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals("NOT_FOUND", broadcast(nn, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.get());
        // a file that holds no playlist is an error, not a load that never ends
        try (FileOutputStream out = app.openFileOutput(filename, 0)) {
            out.write("not a playlist".getBytes());
        }
        handle.accept(action(nn, "LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals("ERROR_LOADING", broadcast(nn, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        app.deleteFile(filename);

        // EXPAND with no current playlist
        setCurrent.accept(null);
        // Only the files array is sent. With no current playlist the result is an ERROR broadcast
        // with status ERROR_EXPANDING.
        handle.accept(action(nn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files));
        assertEquals("ERROR_EXPANDING", broadcast(nn, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.get());
    }

    @Test
    public void cancelEndsTheRunningWorkCancelled() {
        Audio284735_PlaylistManager pm = Robolectric.buildService(Audio284735_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander bare = new Playlist.PlaylistExpander(app);
        bare.id = "Audio284735/playlist_770095_504518_284735";
        Audio284735_PlaylistManager.setCurrentPlaylist(bare.build());
        // SAVE first writes the file, so the later LOAD can fail only because of the cancel.
        pm.onHandleIntent(action("35", "SAVE").putExtra(EXTRA + "FILENAME", "Audio284735_playlist.json"));
        assertEquals(PlaylistStatus.SAVED, Audio284735_PlaylistManager.getPlaylistStatus(app));

        shadowOf(app).clearBroadcastIntents();
        // The LOAD handled right after CANCEL must end as CANCELLED_LOADING, even though the saved
        // file exists.
        pm.onStartCommand(action("35", "CANCEL"), 0, 1);
        pm.onHandleIntent(action("35", "LOAD").putExtra(EXTRA + "FILENAME", "Audio284735_playlist.json"));
        assertEquals("CANCELLED_LOADING", broadcast("35", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio284735_PlaylistManager.getPlaylistStatus(app));

        // an EXPAND after the cancel is reported cancelled, once
        shadowOf(app).clearBroadcastIntents();
        pm.onHandleIntent(action("35", "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio284735_track_files));
        // Exactly one broadcast: the cancelled EXPAND sends only its ERROR.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", broadcast("35", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio284735_PlaylistManager.getPlaylistStatus(app));
    }

    private static Intent action(String nn, String name) {
        // For example, nn "35" and name "LOAD" give the prefix followed by
        // Audio284735.PlaylistManager.action.LOAD.
        return new Intent(P + "Audio2847" + nn + ".PlaylistManager.action." + name);
    }

    /** The last broadcast with that name; fails when there is none. */
    private Intent broadcast(String nn, String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the most recent broadcast with that name is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "Audio2847" + nn + ".PlaylistManager.broadcast." + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("no " + name + " broadcast");
        return null;
    }
}
