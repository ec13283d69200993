/*
 * Keeps one MediaPlayer at a time for the current track of a Playlist and moves through the
 * Stopped, Preparing, Playing and Paused states. Commands come as start intents (play, pause,
 * stop, previous, next) or as direct calls from a screen bound through ServiceBinder; setPlaylist
 * has to come first, since without a playlist a play command only reports an error and previous
 * and next do nothing. Opening a track releases the old player, builds a new one and prepares it
 * asynchronously; onPrepared starts it and onCompletion asks the playlist for the next track. Each
 * state change, track change and error is broadcast.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands it with MediaPlayer. The screens bind it for its state and
 * command it with intents carrying the actions below; it reports through broadcasts with the
 * default category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is the initial state and also the one after an error or after the last track ends.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR";

    /**
     * Used both ways: in a PLAY command it picks the track, in TRACK_CHANGED it reports the track
     * that was opened.
     */
    public static final String EXTRA_TRACK_INDEX = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE";

    /**
     * Where (ms) the next track that is opened starts; it is used once.
     */
    public int resumePosition;

    /**
     * Null until a screen calls setPlaylist; the service changes its current index and repeat
     * mode.
     */
    private Playlist playlist;
    /**
     * Null while no track is open; open builds a new instance for each track.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next release; getPosition, getDuration and seekTo check
     * it because an unprepared MediaPlayer is in the wrong state for those calls.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Not cleared by releasePlayer, unlike nowPlayingText, so the Stopped broadcast still names
     * the last track.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Taken from the bind or play intent and echoed in each state broadcast; the service itself
     * does not act on it.
     */
    private int playerType;
    /**
     * False by default, so setPlaylist only queues the playlist until a play command comes.
     */
    private boolean autoStart;

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the earlier player type when the bind intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index the playlist's current track is played, which resumes it when
            // paused; with no playlist, index 0 is passed and open reports a null track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Reopens only when previous() returned true; otherwise the current track keeps its
            // state.
            if ((playlist != null) && playlist.previous()) open(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL, unlike TRACK_ENDED in onCompletion, tells the playlist that the user asked
            // to skip.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) open(playlist.getCurrentIndex());
        }
        // The system does not recreate the service on its own after killing it; the playlist, held
        // only in memory, would be gone anyway.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player without a state broadcast, as the service is going away.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track plays from the network.
     */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.hasWebUri();
    }

    /**
     * @return the position in ms, or -1 when no track is prepared
     */
    public int getPosition() {
        // After pause this stays at the paused point; after stop, an error or a new open it is -1
        // until the next onPrepared.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, or -1 when no track is prepared
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows once the seek is done.
     */
    public void seekTo(int position) {
        if (prepared) mediaPlayer.seekTo(position);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the title of the track being played, or no_track when none is
     */
    public String getNowPlayingText() {
        return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist and plays on from its current index; it starts playback only when auto
     * start is set.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && (playlist != null)) play(playlist.getCurrentIndex());
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index; the paused current track resumes where it was.
     */
    private void play(int index) {
        // Resuming needs all of these: a prepared and paused player, the index being the
        // playlist's current one, and that slot still holding the same track. After a reload that
        // puts another track at the same index, areSame fails and the track is opened from its
        // start.
        if (prepared && (state == PlaybackState.Paused) && (playlist != null)
                && (index == playlist.getCurrentIndex()) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            open(index);
        }
    }

    /**
     * Opens the track at the index: an asset as folder/uri, else the uri as a file path or a
     * stream url. It plays once prepared.
     */
    private void open(int index) {
        // Releasing first keeps a single player and clears prepared, so position queries give -1
        // until the new track is ready.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.error_null_track));
            return;
        }
        // The index is stored only after an item was found, so an index with no item leaves the
        // playlist where it was.
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title;
        // Preparing is broadcast before the player exists, so screens can show loading while a
        // stream buffers.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An empty or missing folder means the uri is a path from the assets root; for
                // example folder "tones" and uri "a.mp3" open "tones/a.mp3".
                String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + item.uri) : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer no longer needs this descriptor once setDataSource has returned, so
                // it is closed at once.
                afd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Asynchronous because the service runs on the main thread and a stream can take long
            // to prepare; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.error_track_file_does_not_exist, item.title));
        }
    }

    private void pause() {
        // In any other state, Preparing included, pause does nothing, so a track still loading
        // starts playing once prepared.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is dropped entirely, so a later play opens the track again from its start or
        // from resumePosition.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the error; in this order the screens keep the message shown.
     */
    private void fail(String message) {
        stop();
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even when there was no player, so prepared never outlives the player it describes.
        prepared = false;
        nowPlayingText = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Each broadcast carries the whole picture (state, player type, item), so a receiver needs
        // no earlier message; the item is null before the first track opens.
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // For example, a resumePosition of 30000 starts the track 30 s in; it is then cleared so
        // the next track starts at 0.
        if (resumePosition > 0) mp.seekTo(resumePosition);
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; past the last
     * track without repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            open(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and skip to the next track.
        fail(getString(R.string.error_track_file_does_not_exist, (currentItem != null) ? currentItem.title : ""));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // prepared is set before the seek in onPrepared, so that resume seek is reported here as
        // well.
        if (prepared) {
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }
    }
}
