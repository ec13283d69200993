/*
 * Exercises AudioService directly, with no screen involved. Setup builds the Audio284732 playlist
 * from its resource arrays, registers each asset track with the shadow MediaPlayer at 1000 ms and
 * listens for the service's broadcasts. send() clears earlier broadcasts, delivers one command
 * intent and idles the main looper, so states() and extra() see only what that command caused. The
 * tests check state sequences, now-playing text, track index, what happens at the end of the last
 * track under each repeat mode, and the error for a file that cannot be opened.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService bound and commanded as the screens do it, playing Audio284732's asset tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The package prefix for action, broadcast and extra names.
     */
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.";
    /**
     * The track length in ms; idling this long plays a track to its end.
     */
    private static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. send() clears the list, so each check sees the effects of one
     * command.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The host's part: MediaPlayer is told about the app's asset tracks, known by their offset
        // in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio284732/playlist_770095_504518_284732";
        playlist = expander.fromResources(app, R.array.Audio284732_track_files, R.array.Audio284732_track_titles,
                R.array.Audio284732_track_descriptions, R.array.Audio284732_track_types).build();
        // getUri gives the asset path that openFd takes. The offset key must match the transform
        // above.
        for (int i = 0; i < playlist.size(); i++) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(playlist.getUri(i))) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[]{"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this lets broadcasts tagged DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);

        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's serviceReference leads to the service that a bound screen uses, and the
        // tests drive that object.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
        // Playback starts at the beginning of a track and never starts on its own, so the first
        // state in a test comes only from that test's command.
        service.resumePosition = 0;
        service.setAutoStart(false);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        received.clear();
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the broadcasts and runs posted callbacks before the caller reads
        // received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : received) {
            // Reduces STATE_CHANGED broadcasts to their STATE extra, in order; for example, a
            // fresh play gives [Preparing, Playing].
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    private String extra(String action, String extra) {
        for (Intent intent : received) {
            // Returns the first matching broadcast, or null when none came.
            if (intent.getAction().equals(P + "broadcast." + action)) return intent.getStringExtra(P + "extra." + extra);
        }
        return null;
    }

    @Test
    public void playsPausesStepsAndStopsTheScreensTracks() {
        // Lets the work posted during setup finish, so the starting state is Stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Rotary Ring", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.areSame(playlist.getItem(1), service.getCurrentItem()));
        assertEquals(DURATION, service.getDuration());

        send(service.getPauseAction(), null);
        assertEquals(Arrays.asList("Paused"), states());
        // Takes the first broadcast received after the pause and reads the item it carries.
        AudioItem paused = received.get(0).getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("Rotary Ring", paused.title);

        // Play on the paused track resumes it, where the screens' Play button sends its index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());

        // Next from index 1 goes to 2, and Previous returns to 1 with a new Preparing and Playing.
        send(service.getNextAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Desk Phone", service.getNowPlayingText());
        send(service.getPreviousAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        send(service.getStopAction(), null);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.isPrepared());
        // After a stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        List<List<String>> expectedStates = Arrays.asList(Arrays.asList("Stopped"),
                Arrays.asList("Preparing", "Playing"), Arrays.asList("Preparing", "Playing"));
        // Play starts on index 2, the last track. OFF then stops and stays at 2, ONE_TRACK replays
        // 2, and ALL_TRACKS wraps to 0.
        int[] expectedIndex = {2, 2, 0};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 2);
            // Drops the play command's broadcasts, so only what the track's end causes is checked.
            received.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
            assertEquals(modes[i].name(), expectedStates.get(i), states());
            assertEquals(modes[i].name(), expectedIndex[i], playlist.getCurrentIndex());
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError() {
        // The folder name points to no tracks, so track 0 cannot be opened.
        playlist.folder = "missing";
        send(service.getPlayAction(), 0);
        // Only the last state is checked, since earlier states on the error path are not fixed.
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(app.getString(R.string.error_track_file_does_not_exist, "Old Bell"), extra("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
