/*
 * Runs a playlist screen for audio tracks. It builds the playlist from resource arrays or loads it
 * through Audio284748_PlaylistManager, lists it in a RecyclerView, and mirrors the bound
 * AudioService in a control bar with a seek bar, play/pause, previous/next and shuffle/repeat
 * indicators. Commands go out as intents to AudioService, the playlist manager, AudioCacheService
 * and SetRingtoneService, and results come back as broadcasts to the inner receivers, which
 * onStart registers and onStop removes. audioService, playlist and the cached view references are
 * shared by all these callbacks, so each path checks them for null. Shuffle and repeat modes live
 * in SharedPreferences and are reapplied to every playlist that is built, loaded or expanded.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio284748 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Turns player broadcasts into UI updates. It acts only while the service is playing this
	 * screen's playlist, so the controls never show the state of another list played from
	 * elsewhere.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingThisPlaylist is false whenever audioService or playlist is still null, so
			// broadcasts that arrive before binding completes are dropped.
			boolean isCurrentPlaylist = isPlayingThisPlaylist();
			if (!isCurrentPlaylist) {
				return;
			}

			AudioService.PlaybackState newState;
			// The state extra must be the exact name of a PlaybackState constant, because valueOf
			// accepts nothing else.
			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) { // player state changed
				String stateString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
				intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
				newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState) {
					// bindSeekBar reads the duration and position again and restarts the
					// one-second progress poll. The blink timer is stopped and the time made
					// visible, because the pause blink may have left it hidden halfway through a
					// cycle.
					case Playing:
						// update the UI to show playing state
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// A new track is loading, so the title comes from the service. The position is
					// reset to 0:00 before any duration is known, and the pause button is shown
					// while preparing.
					case Preparing:
					    // update the UI to show preparing state
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// While paused, the blink timer toggles the current-time label so the paused
					// position flashes.
					case Paused:
						// update the UI to show paused state
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					// seekBar may have been cleared by onStop, so it is looked up again. The title
					// is blanked unless it already reads the no-track text, so a stopped player
					// does not keep showing the last track name.
					case Stopped:
						// update the UI to show stopped state
						if (seekBar == null)
					        seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
					        seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// update the track source icons
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // player text changed
				// Empty or missing text becomes the no-track string. Example: the service is
				// Stopped, statusText is "Song A" and the text "Song A" arrives; because
				// statusText is not the no-track string, the title is set to "" rather than "Song
				// A".
				String playingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
				if (playingText == null || playingText.length() == 0)
					playingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
					// the service is stopped and the status shows something
					// other than "No track", so clear the text
					if (!statusText.equals(getString(R.string.no_track)))
						playingText = "";
				}
				setTrackTitle(playingText);
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) { // seek position changed
		        // The broadcast position is in the same unit as the seek bar's max, which
		        // bindSeekBar sets from getDuration, so it is applied directly and formatted for
		        // the label.
		        if (seekBar != null) {
			        int pos = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
		        }
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) { // an error occurred
				// A null message leaves the current title in place. Otherwise the error text
				// replaces the track title and is also stored in statusText.
				String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}

	}

	/**
	 * Receives the two result actions broadcast for SetRingtoneService requests started by
	 * setAsSound. onStart registers it and onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles replies from the playlist manager. A loaded or expanded playlist replaces the field,
	 * takes the saved modes, is synced with the service and shown. A missing saved file starts an
	 * expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The local isPlayingThisPlaylist is computed before the field is replaced, so it
			// compares the service with the old list. A service with no playlist also counts as a
			// match, so it receives the new list.
			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// if there is a track playing, then more work needs to be done
				boolean isPlayingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// the playlist was loaded, set the current playlist modes
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.PlaylistMode playlistMode = currentShuffleMode();
				// getCurrentPlaylist returns the manager's static current playlist. When it is
				// null the broadcast changes nothing.
				Playlist loadedPlaylist = Audio284748_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// syncPlaylist runs before refreshAdapter so the service's current index and
					// state are already copied into the new list when the rows are drawn.
					syncPlaylist(playlist);
			    	refreshAdapter();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// The loaded list is written back through the manager, so the file carries the
					// shuffle and repeat modes just applied.
					savePlaylist();

					// Handing the new object to the service keeps the service and this screen on
					// the same instance. The resume position is cleared so playback does not
					// resume at an offset from the old list.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
				    	audioService.resumePosition = 0;
					}
			    	bindSeekBar();

			    	// The isPlayingThisPlaylist() call below now compares against the new list,
			    	// unlike the local flag computed earlier. If the player is paused on it, the
			    	// blink resumes.
			    	if (audioService != null) {
						// if paused, restart the blink timer
			    		if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
								blinkTimer.start();
			    		}
					}
				}
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// No usable saved file, so the list is rebuilt from the resource arrays. That work
		    	// later answers with PLAYLIST_EXPANDED or ERROR.
		    	expandPlaylist();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// if there is a track playing, then more work needs to be done
				boolean isPlayingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// the playlist was expanded, set the current playlist modes
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.PlaylistMode playlistMode = currentShuffleMode();
				// Same steps as the loaded case, but savePlaylist is not called, because
				// expandPlaylist already asks the manager to save after expanding.
				Playlist expandedPlaylist = Audio284748_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncPlaylist(playlist);
			    	refreshAdapter();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					// Same hand-over as in the loaded case: the service receives the expanded list
					// and its resume position is cleared.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
				    	audioService.resumePosition = 0;
					}
				}
	        	// Runs even when no playlist came back, so the refresh spinner never stays open
	        	// after an expansion attempt finishes.
	        	stopRefreshAnimation();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
	    	else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
	    		if (status != null) {
		    		// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
		    		// has an effect, closing the spinner that expandPlaylist opened.
		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    		switch (playlistStatus) {
		    			case ERROR_EXPANDING:
		    				stopRefreshAnimation();
		    				break;
		    			default:
		    				break;
		    		}
	    		}
	    	}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Keys for onSaveInstanceState and the restore block in onCreate. Each value has to be written
	 * and read under the same key.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";

	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_SHOWING_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_SHOWING_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_SHOWING_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_SHOWING_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_SHOWING_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_SHOWING_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * The shuffle and repeat modes are stored here as enum names. setPlaylistMode and
	 * setRepeatMode write them, and currentShuffleMode and currentRepeatMode read them, so the
	 * modes outlive any one playlist.
	 */
	private static final String PREFS_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	///////////////////////////
	// Start Task-related code
	///////////////////////////

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Every read in doInBackground goes through this reference, so it must be set before
		 * execute.
		 */
		Audio284748 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Reconciles each cached entry with the playlist and the player, and returns true only
			// if a flag or status changed, so onPostExecute redraws only then. Each loop tests
			// isCancelled on every item, so the cancel in onStop ends the pass early.
			boolean update = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean autoDelete = CacheSettings.isCleanupEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player is on another list, AudioItem.empty() is compared instead,
					// so no row counts as the current item.
					final AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && ! this.isCancelled(); ++i) {
						final AudioItem myAudioItem = activity.playlist.getItem(i);
						if (myAudioItem != null) {
							final String uri = myAudioItem.uri;
							final boolean isCurrentAudioItem = myAudioItem.isSameAs(currentAudioItem);
							if (activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag is kept only when auto-delete is on and the file
								// is already cached on disk; in every other case it is cleared.
								if (cacheItem.cached) {
									final boolean isCachedForPlayback = activity.isCachedForPlayback(uri);
									if (! (autoDelete && isCachedForPlayback)) {
										activity.cacheService.setFlag(uri, false);
										update = true;
									}
								}
								final CacheItem.CacheState status = cacheItem.state;
								// Stale PLAYING or STREAMING marks on rows that are not current
								// are reset to STOPPED in both branches. With auto-download on,
								// QUEUED items that are cacheable and not live streams also start
								// a download.
								if (!autoDownload) {
									if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
										// only reset status if this item is not currently being played
										if (!isCurrentPlaylist || !isCurrentAudioItem) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											update = true;
										}
									}
								}
								else {
									if (status == CacheItem.CacheState.QUEUED) {
										// Uses the same download(uri, false, false) call as the
										// precache context-menu action.
										if (myAudioItem.isCacheable() && !myAudioItem.type.isLiveStream())
											activity.cacheService.download(myAudioItem.uri, false, false);
									}
									else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
										// only reset status if this item is not currently being played
										if (!isCurrentPlaylist || !isCurrentAudioItem) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											update = true;
										}
									}
								}
							}
							// The current item is marked last, so it overrides any reset above:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// current item keeps whatever status it had.
							if (isCurrentPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										update = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										update = true;
									}
								}
								else if (activity.audioService.isPaused()) {
							        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				}
				else {
					// not currently playing anything. only the cached flags are checked.
					final int count = activity.playlist.size();
					// Without a player, only the cached flags are checked, using the same
					// keep-or-clear rule as the branch above.
					for (int i = 0; i < count && ! this.isCancelled(); ++i) {
						final AudioItem myAudioItem = activity.playlist.getItem(i);
						if (myAudioItem != null) {
							final String uri = myAudioItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached) {
								final boolean isCachedForPlayback = activity.isCachedForPlayback(uri);
								if (! (autoDelete && isCachedForPlayback)) {
									activity.cacheService.setFlag(uri, false);
									update = true;
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return new Boolean(update);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object _result) {
			Boolean result = (Boolean)_result;
			// The list is redrawn only if the task was not cancelled, something changed and the
			// RecyclerView exists.
			if (! this.isCancelled() && result && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	/////////////////////////
	// End Task-related code
	/////////////////////////

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio284748_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and both
     * share paths pass it to AppNameHelper.getAppName.
     */
    int appNameResId = -1;

	private static boolean initialized = true;

	private int swatchColor;

	/**
	 * Binding callbacks for AudioService. On connect, the service's playlist is reconciled with
	 * this one. An empty service list receives this screen's list. A matching list replaces this
	 * screen's list, so both sides share the service's object. Any other list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
        	// The service instance is read from the binder's serviceReference. Every other method
        	// reaches the player through this field.
        	audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
        	bindSeekBar();
			// If the player is already paused when the bind completes, the current-time blink
			// starts at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
				blinkTimer.start();

        	// set playlist
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// service does not have a playlist set
					audioService.setPlaylist(playlist);
			    	audioService.resumePosition = 0;
			    	audioService.setAutoStart(false);
				}
				else {
					if (playlist.isSamePlaylist(serviceList)) {
						// serviceList is the same as this playlist
						playlist = serviceList;
						// Adopting the service's object keeps the current index and state the
						// service already holds. The adapter is pointed at the same object so its
						// rows show them.
						audioService.resumePosition = 0;
				    	audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// On first creation only (no saved state), track 0 starts once the service is
				// bound, unless the player is already playing, or is paused on this same
				// playlist. refreshAdapter has the same check, and whichever of the two runs first
				// with both a playlist and a service clears freshStart.
				if (freshStart) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					freshStart = false;
				}
			}

			// now that the service is bound, audioService
			// is no longer null, so do this
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache is opened under this activity's own file name as soon as the cache service
			// connects.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
			cacheService.requestCache("Audio284748_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // onServiceDisconnected drops the cache session along with the bound flag.
            cacheSession = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheBound;

	/**
	 * onStop cancels this task and sets the field to null.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recycler;

	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	private CacheSession cacheSession;

	private AudioCacheService cacheService;

	private AudioService audioService;

	private Toast toast = null;

	/**
	 * Both start with the same value. applyThemeColors replaces them from the toolbar theme or the
	 * swatch, and the control and indicator tints use them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * bindRequested is set when bindService is called, before any connection arrives. onStart and
	 * playTrack check both flags so a second bind is not requested, and onStop unbinds if either
	 * flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * True only when onCreate had no saved state. Whichever of onServiceConnected or
	 * refreshAdapter first sees both a playlist and a service clears it after deciding whether to
	 * autostart track 0.
	 */
	private boolean freshStart;
	/**
	 * Set when the system asks to retain an instance across a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * These flags gate both the context-menu entries built in onCreateTrackMenu and the matching
	 * actions in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Holds the text last passed to setTrackTitle, even while the view is missing. The receivers
	 * compare it with the no-track string, and it is saved in the bundle.
	 */
	private String statusText;
	/**
	 * Records a refresh animation that was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * These views are looked up lazily by their setters. onStop nulls trackTitleView and seekBar
	 * so they are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity. Posting
	 * track-info results through it runs the dialog work on that thread.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;

	// toggles the visibility of the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current blinkVisible and then flips it. Starting from false,
			// the ticks give invisible, visible, invisible, and so on.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = ! blinkVisible ? true : false;
			}
		}
	});

	/**
	 * Polls the service once a second while playing and reschedules itself on the seek bar. When
	 * the service is no longer playing the chain stops, and the next bindSeekBar restarts it. A
	 * position of -1 is applied as progress -1 with the label reset to 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Finds the label on first use and skips the update while the view is absent.
	 */
	private void setTotalTime(String newTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(newTime);
	}

	private void setCurrentTime(String newTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(newTime);
	}

	private void setTrackTitle(String newTitle) {
		// statusText is stored before the view lookup, so the saved state and the receivers see
		// the text even when no title view is present.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	private int displayRotation = -1;

	/**
	 * Maps setAsSound's type codes to a label: 1 to ringtone, 2 to notification sound, 4 to alarm
	 * sound. Any other code throws, so callers must pass one of these three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String result = "";
		switch (ringtoneType) {
			case 1:
				result = this.getString(R.string.ringtone);
				break;
			case 2:
				result = this.getString(R.string.notification_sound);
				break;
			case 4:
				result = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	////////////////////////////
	// Start Ringtone code
	////////////////////////////

	private int pendingType = -1;

	/**
	 * pendingType and pendingIndex carry a set-sound request across the write-settings screen and
	 * the permission prompt, and -1 means nothing is pending. pendingType holds the menu code 1–3,
	 * which is also used as the permission request code.
	 */
	private int pendingIndex = -1;

	/**
	 * Below API level M no separate grant is needed, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * First step of a set-sound request when settings cannot be written. It stores the request and
	 * asks whether to open the system write-settings screen for this package. onActivityResult
	 * resumes the request under code 50. Declining or cancelling drops it.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
						// onActivityResult matches this request code and checks canWriteSettings
						// again, whatever the result code.
						startActivityForResult(i, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			},
			new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	/**
	 * Second step: storage write permission. If it is already granted, the sound is set at once,
	 * with menu code 1 giving type 1, 2 giving 2 and 3 giving 4; for example the alarm code 3
	 * calls setAsSound(index, 4). Otherwise permission is requested, after a rationale dialog if
	 * the system says one is needed, with the menu code as the request code.
	 */
	private void requestRingtonePermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored menu code, so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio284748.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					},
					new android.content.DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					}
				);
	        } else {
	        	// Request the permission directly.
	        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	        		type);
	        }
		}
		else {
			// Permission has already been granted.
			switch (type) {
				// Menu code 3 is translated to type 4 here because ringtoneTypeName and
				// SetRingtoneService use 4 for the alarm.
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				case 3:
					setAsSound(index, 4);
					break;
				default:
					break;
			}
			// The request is finished, so the pending pair is cleared to make a later
			// onActivityResult ignore it.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and for type 1 that the device has phone service. Each
	 * failure shows a toast. On success it passes the item, folder and type to SetRingtoneService,
	 * which answers through SetRingtoneReceiver.
	 */
	private void setAsSound(final int index, final int type) {
		final String external = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(external)) {

			final Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else {
						// Only the ringtone type needs telephony. Notification and alarm sounds
						// are allowed on devices without a phone.
						if (!hasPhoneService() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	////////////////////////////
	// End Ringtone code
	////////////////////////////

	////////////////////////////
	// Start Settings code
	////////////////////////////

	private void applyThemeColors(int primaryDark) {
		// -1 means no swatch color: the active color is then taken from the toolbar theme's
		// foreground, or the field default stays if the attribute is missing. Any other value is
		// used as the active color directly.
		if (primaryDark == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
			}
		}
		else activeColor = primaryDark;

		// If the theme attribute is missing, the inactive color equals the active color. The
		// shuffle and repeat indicators get the inactive tint until updateShuffleIcon and
		// updateRepeatIcon set their mode color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
		}

		ImageView image = null;

		image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView text = null;

		text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);

		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	////////////////////////////
	// End Settings code
	////////////////////////////

	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingTrackItem;
	TrackInfoLoader trackInfoTask;
	volatile String lastBadHtml;

	boolean showingTrackInfo;

	private MenuItem refreshItem;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Asks the playlist manager to load the saved JSON file, with maxAge passed as the
	 * MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 hours in milliseconds) or 0. The reply
	 * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.LOAD", null,
			this, Audio284748_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284748_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Ends a track-info lookup. The task fields are cleared at once, and the dialog work is posted
	 * to handler, so it runs on the handler's thread whichever thread calls this. It fills the
	 * trackInfo fields that onPrepareDialog reads, then shows TRACK_INFO_DIALOG.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metaData) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		final Handler h = this.handler;
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String crlf = System.getProperty("line.separator");
					// With no metadata only the item title is shown. Example with metadata: item
					// title "Radio X" and metadata title "Song" give "Radio X", two line
					// separators, then "Song". The second text block joins online status, listener
					// counts and bitrate on separate lines.
					if (metaData == null || metaData == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						if (metaData.getTitle().length() > 0)
							trackInfoTitle = audioItem.title + crlf + crlf + metaData.getTitle();
						else
							trackInfoTitle = audioItem.title;
						trackInfoShoutcast = (metaData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ crlf + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + crlf
							+ getString(R.string.metadata_peak_listeners, metaData.peakListeners) + crlf
							+ getString(R.string.metadata_max_listeners, metaData.maxListeners) + crlf
							+ getString(R.string.metadata_bitrate, metaData.bitrate);
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
		            showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the active color. SEQUENTIAL and any other
	 * value reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode s) {
		ImageButton shuffleIndicator =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (s) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(Playlist.PlaylistMode s, String msg) {
		// The visible list is shuffled first. The service's list is then shuffled only when its
		// order differs from the visible one, so a list already in the same order is not
		// reshuffled. The icon, the saved preference and an optional toast follow.
		Playlist p = null;

		p = playlist;
		if (p != null) {
			p.shuffleMode = s;
			// the shuffle occurs here on the visible playlist.
			if (s == Playlist.PlaylistMode.SHUFFLE)
				p.shuffle();
		}

		// now update the active playlist
		p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = s;
			if (s == Playlist.PlaylistMode.SHUFFLE) {
				// only shuffle the active playlist if it differs
				// from the visible playlist
				boolean same = false;
				if (playlist != null)
					same = p.hasSameOrder(playlist);
				if (!same)
					p.shuffle();
			}
		}

		// finally update the icons
		updateShuffleIcon(s);

    	// save the mode to be used later
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			// commit writes synchronously, so an immediate currentShuffleMode call sees the
    			// new value.
    			editor.putString(PREFS_PLAYLIST_MODE, s.name());
       			editor.commit();
    		}
    	}

        if (msg != null && msg.length() > 0)
        	showToast(msg);
	}

	/**
	 * Reads the saved mode name, defaulting to SEQUENTIAL when none is stored. The stored string
	 * must name a PlaylistMode constant for valueOf to accept it.
	 */
	private Playlist.PlaylistMode currentShuffleMode() {
		Playlist.PlaylistMode result = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        	result = Playlist.PlaylistMode.valueOf(
        		prefs.getString(PREFS_PLAYLIST_MODE,
        		Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (result == null) {
        	// prefs are empty, so check for a mode on the playlist
            if (playlist != null)
            	result = playlist.shuffleMode;
        	else {
	        	// finally use the mode assigned to the service
	            result = Playlist.PlaylistMode.SEQUENTIAL;
	        	if (audioService != null)
	        		result = audioService.getShuffleMode();
        	}
        }

        return result;
	}

	/**
	 * OFF shows the plain repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
	 * drawable with the active tint, and ALL_TRACKS the plain drawable with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode m) {
		ImageView repeatIndicator =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (m) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
		            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the visible list, updates the icon, saves it for
	 * later playlists and shows msg if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(m);
		if (playlist != null)
			playlist.repeatMode = m;
		updateRepeatIcon(m);

    	// save the mode to be used when a new playlist is opened
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREFS_REPEAT_MODE, m.name());
       			editor.commit();
    		}
    	}

        if (msg != null && msg.length() > 0)
        	showToast(msg);
	}

	/**
	 * Reads the saved repeat mode name, defaulting to OFF when nothing is stored. The stored value
	 * must name a RepeatMode constant.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        	result = Playlist.RepeatMode.valueOf(
        		prefs.getString(PREFS_REPEAT_MODE,
        		Playlist.RepeatMode.OFF.name()));

        if (result == null) {
        	// prefs are empty, so check for a mode on the playlist
            if (playlist != null)
            	result = playlist.repeatMode;
        	else {
	        	// finally use the mode assigned to the service
	            result = Playlist.RepeatMode.OFF;
	        	if (audioService != null)
	        		result = audioService.getRepeatMode();
        	}
        }

        return result;
	}

	/**
	 * False when either side is null. Otherwise it defers to Playlist.isSamePlaylist. Many UI
	 * paths use this test to decide whether the service's state belongs to this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds and shows a confirmation dialog. The same click listener is given for the buttons and
	 * tells them apart by the which argument, and cancelling goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.a(onClickListener)
			.b(onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * -1 means no swatch. Otherwise the music-control bar takes the swatch as its background.
	 * Theme colors are applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryDark) {
    	if (swatch != -1) {
    		this.swatchColor = swatch;
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (musicControls != null)
				musicControls.setBackgroundColor(this.swatchColor);
    	}
		applyThemeColors(primaryDark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained. onPause resets it.
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Request codes are the menu codes 1–3, mapped to setAsSound types 1, 2 and 4. Only a first
	 * result of GRANTED goes on. Other codes go to super, and the pending pair is cleared on every
	 * path afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Back from the write-settings screen under code 50: if settings can now be written and a
	 * request is pending, it moves on to the storage-permission step. Otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1)
						requestRingtonePermission(pendingType, pendingIndex);
				}
				else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio284748_activity_title);
		// The control-bar stub is inflated in place. setInflatedId(-1) leaves the inflated view's
		// own id, and a failed inflation hides the stub.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(-1);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}

		// Every control button sends its clicks to onClick, which dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton;

		prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        	prevButton.setOnClickListener(this);

		ImageButton nextButton;

		nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        	nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator;

		shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        	shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator;

		repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        	repeatIndicator.setOnClickListener(this);

		this.recycler = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView its size does not depend on the adapter's
		// contents, so data changes do not trigger a relayout of the list itself.
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);

		boolean trackInfoPending;
        // Restoring after recreation brings back the track-info dialog data, the title, and the
        // refresh and expandable flags.
        if (savedInstanceState != null) {
        	this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
        	this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
        	this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
        	// A lookup counts as pending if a track item was in flight or the info dialog was
        	// open. This forces the playlist reload below to use a max age of 0.
        	trackInfoPending = this.pendingTrackItem != null ? true : this.showingTrackInfo;

        	this.trackInfoTitle = savedInstanceState.getString(BUNDLE_SHOWING_TRACK_INFO_TITLE);
        	this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_SHOWING_TRACK_INFO_ALBUM);
        	this.trackInfoArtist = savedInstanceState.getString(BUNDLE_SHOWING_TRACK_INFO_ARTIST);
        	this.trackInfoYear = savedInstanceState.getString(BUNDLE_SHOWING_TRACK_INFO_YEAR);
        	this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_SHOWING_TRACK_INFO_SHOUTCAST);
        	this.trackInfoDescription = savedInstanceState.getString(BUNDLE_SHOWING_TRACK_INFO_DESCRIPTION);
        	this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_SHOWING_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (this.statusText != null)
            	this.setTrackTitle(this.statusText);

        	this.startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
        	this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

        	this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
        	trackInfoPending = false;
        }

        // Fresh start means no saved state, so playback may autostart once a service and a
        // playlist are both present.
        this.freshStart = savedInstanceState == null;
		if (! Audio284748_PlaylistManager.isLoadingOrExpanding(this)) {
			// Unless the manager is already loading or expanding, expandable items go through it
			// and anything else is built straight from the resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio284748_track_types, R.array.Audio284748_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Example: a first launch with no dialog open passes 86400000. A restore with the
				// info dialog open passes 0.
				loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
		    	// build playlist to include ONLY local or remote files
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// This id is what isSamePlaylist comparisons and the manager's expansion see for
				// this screen's list.
				builder.id = "Audio284748/playlist_770095_504518_284748";
		    	builder = builder.fromResources(this,
		    		R.array.Audio284748_track_files,
		    		R.array.Audio284748_track_titles,
		    		R.array.Audio284748_track_descriptions,
		    		R.array.Audio284748_track_types);
				// The saved modes are set on the builder so the new list starts with the user's
				// last shuffle and repeat choices.
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
		    	// During onCreate audioService is still null, because binding starts in onStart,
		    	// so the fresh-start autoplay waits for onServiceConnected.
		    	this.refreshAdapter();
			}
		}
		else {
			// The manager is already working. The expandable flags are computed afresh only on a
			// first creation, because a restore already read them from the bundle.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio284748_track_types, R.array.Audio284748_track_files);
			}
			// Opens the refresh spinner, or defers it until the menu exists, while an expansion is
			// still in progress.
			if (Audio284748_PlaylistManager.isExpanding(this)) {
        		this.startRefreshAnimation();
			}
		}

		// enable the hardware volume controls in the activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this,
        	(LinearLayout)findViewById(R.id.contentAdLayout)
        );

		// remember the display rotation
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// initialize the default colors for this activity
		applyThemeColors(-1);

	}

	/**
	 * Returning from the stopped state, an expandable list is refreshed according to the manager's
	 * saved status: EXPANDED expands again, SAVED reloads the file with a 24-hour max age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio284748_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	/**
	 * True only when a cache service is bound, the URI is non-empty and the service's path for it
	 * exists as a file.
	 */
	private boolean isCachedForPlayback(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the saved list position and performs the one-time fresh-start autoplay.
	 */
	private void refreshAdapter() {
		if (recycler != null) {
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284748);
				recycler.setAdapter(adapter);
			}
			else {
				adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null)
					((PlaylistAdapter)adapter).setPlaylist(playlist);
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// listIndex is written by saveListPosition in onPause and before a manual refresh,
				// so the list reopens at the same row.
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(listIndex);
			}

			// Same rule as in onServiceConnected: track 0 starts if the player is stopped, or
			// paused on another playlist. freshStart is then cleared so it happens only once.
			if (freshStart && playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				}
				else if (audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrack(0);
				}
				freshStart = false;
			}
		}
	}

	/**
	 * Starts an expansion from the resource arrays and opens the refresh spinner. The reply
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio284748_PlaylistManager.class);
		Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
		pl.id = "Audio284748/playlist_770095_504518_284748";
		pl.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		pl.shuffleMode = currentShuffleMode();
		pl.repeatMode = currentRepeatMode();
		pl.ownerClassName = this.getClass().getName();
		// The manager is seeded with a playlist built from this screen's id, modes and owner but
		// without the resource arrays; the arrays travel as extras below.
		Audio284748_PlaylistManager.setCurrentPlaylist(pl.build());
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284748_track_files);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284748_track_titles);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284748_track_descriptions);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284748_track_types);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284748_playlist.json");
		// SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.action.SAVE", null,
			this, Audio284748_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284748_playlist.json");
		Audio284748_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Always looks up the seek bar again. It is enabled only when the service plays this playlist.
	 * Once the track is prepared, the max is the duration and the current and total times come
	 * from the service, where -1 means unknown and shows as 0:00. While playing, it starts the
	 * one-second poll.
	 */
	private void bindSeekBar() {
    	int seekProgress = 0;
    	int totalTimeMs = -1;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	// Any other case, including no service yet, leaves the bar disabled, so drags cannot
        	// seek a track from another list.
        	if (audioService != null && isPlayingThisPlaylist()) {
        		seekBar.setEnabled(true);

        		if (audioService.isPrepared()) {
        			seekBar.setMax(audioService.getDuration());

                	if (trackTitleView == null)
                		setTrackTitle(audioService.getNowPlayingText());

                    seekProgress = audioService.getPosition();
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
        		        setCurrentTime(TimeFormat.format(seekProgress));
                    }
                    else {
                        seekBar.setProgress(0);
        		        setCurrentTime("0:00");
                    }
                    totalTimeMs = audioService.getDuration();
                    if (totalTimeMs != -1) {
                    	setTotalTime(TimeFormat.format(totalTimeMs));
                    }
                    else {
                    	setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    	seekBar.postDelayed(progressUpdater, 1000);
        		}
        		else {
                    seekBar.setProgress(0);
        		}
                // A new listener is installed on each call. Only touches by the user seek, and
                // only while this list is still playing. The time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        			@Override
        	        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        			{
        	            // fromUser filters all events generated by the seek bar itself
        	            if (fromUser && audioService != null) {
        		        	// The list is checked again because the player may have switched
        		        	// playlists since the listener was installed.
        		        	if (isPlayingThisPlaylist())
        		        		audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
        	            }
        	        }

        			@Override
        	        public final void onStartTrackingTouch(SeekBar seekBar) {}

        			@Override
        	        public final void onStopTrackingTouch(SeekBar seekBar) {}

        		}
        	);
        	updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else
        		seekBar.setEnabled(false);
        }
	}

	/**
	 * The index is set on the playlist before the item is read. The service is given this playlist
	 * with auto-start off and its resume position reset, then told to play that index. Clearing
	 * trackTitleView makes the next bindSeekBar reread the title from the service.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

	    // The item is read from the adapter, so playback needs the adapter that refreshAdapter
	    // creates. With no adapter, no item or no service, nothing is sent.
	    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			// register playlist with media service
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", index);
			startService(intent);

	    	trackTitleView = null;

	        // If the service is not bound yet, it is bound with the same play intent. When the
	        // connection arrives, onServiceConnected binds the seek bar.
	        if (!serviceBound) {
	        	bindRequested = true;
	        	this.bindService(intent, playerConnection, 0x1);
	        }
	        else
	        	bindSeekBar();
		}
	}

	/**
	 * Lowercases the activity type to build "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative indexes are ignored, so only real rows start playback.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			this.playTrack(index);
            eventName();
            this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the track index and its group id is the action, and
	 * onContextItemSelected decodes both. An invalid index adds nothing. A null item gets the
	 * generic header and no track-info entry.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_TRACK_INFO, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption) {
					if (hasPhoneService())
						menu.add(GROUP_SET_RINGTONE, index, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (showNotificationOption) {
					menu.add(GROUP_SET_NOTIFICATION_SOUND, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(GROUP_SET_ALARM_SOUND, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(GROUP_SHARE, index, Menu.NONE,
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Builds the share text for an item. The title is followed by the non-empty album, artist and
	 * year in parentheses, joined by commas, and then by the URI when it is a web address.
	 * Example: title "Song" with only artist "Band" gives "Song (Band)". With no title the URI is
	 * used, and the result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";

		if (audioItem != null) {
			String t = audioItem.title;
			if (t != null && t.length() > 0) {
				String infoAlbum = audioItem.album;
				String infoArtist = audioItem.artist;
				String infoComment = audioItem.year;

				boolean useAlbum = infoAlbum != null && infoAlbum.length() > 0;
				boolean useArtist = infoArtist != null && infoArtist.length() > 0;
				boolean useComment = infoComment != null && infoComment.length() > 0;

				String album = useAlbum ? infoAlbum : "";
				String artist = useArtist ? infoArtist : "";
				String comment = useComment ? infoComment : "";

				if (useAlbum || useArtist || useComment) {
					t = t + " (";
					if (useAlbum) {
						t = t + album;
						if (useArtist)
							t = t + ", " + artist;
						if (useComment)
							t = t + ", " + comment;
					}
					else if (useArtist) {
						t = t + artist;
						if (useComment)
							t = t + ", " + comment;
					}
					else if (useComment) {
						t = t + comment;
					}
					t = t + ")";
				}
				if (audioItem.hasWebUri())
					t = t + " " + audioItem.uri; // the url
				nowPlayingText = t;
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * For the info dialog, each row is filled from its trackInfo field and hidden when that field
	 * is empty. For the progress dialog, preparing it is what starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
            	// The dialog may be re-prepared after recreation, so the fields restored in
            	// onCreate refill it.
            	if (this.showingTrackInfo) {
            		if (this.trackInfoView != null) {
            	        final TextView trackTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            			if (trackTitle != null) {
            				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
            					trackTitle.setText(this.trackInfoTitle);
            				else
            					trackTitle.setText(getString(R.string.track_has_no_title));
            			}
            			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            	        TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            				if (artistHeading != null)
            					artistHeading.setVisibility(View.VISIBLE);
            				if (artistLine != null)
            					artistLine.setVisibility(View.VISIBLE);
            				if (artistTextView != null) {
            					artistTextView.setText(this.trackInfoArtist);
            					artistTextView.setVisibility(View.VISIBLE);
            				}
            			}
            			else {
            				if (artistHeading != null)
            					artistHeading.setVisibility(View.GONE);
            				if (artistLine != null)
            					artistLine.setVisibility(View.GONE);
            				if (artistTextView != null)
            					artistTextView.setVisibility(View.GONE);
            			}
            			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            	        TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            				if (albumHeading != null)
            					albumHeading.setVisibility(View.VISIBLE);
            				if (albumLine != null)
            					albumLine.setVisibility(View.VISIBLE);
            				if (albumTextView != null) {
            					albumTextView.setText(this.trackInfoAlbum);
            					albumTextView.setVisibility(View.VISIBLE);
            				}
            			}
            			else {
            				if (albumHeading != null)
            					albumHeading.setVisibility(View.GONE);
            				if (albumLine != null)
            					albumLine.setVisibility(View.GONE);
            				if (albumTextView != null)
            					albumTextView.setVisibility(View.GONE);
            			}
            			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            	        TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            				if (yearHeading != null)
            					yearHeading.setVisibility(View.VISIBLE);
            				if (yearLine != null)
            					yearLine.setVisibility(View.VISIBLE);
            				if (yearTextView != null) {
            					yearTextView.setText(this.trackInfoYear);
            					yearTextView.setVisibility(View.VISIBLE);
            				}
            			}
            			else {
            				if (yearHeading != null)
            					yearHeading.setVisibility(View.GONE);
            				if (yearLine != null)
            					yearLine.setVisibility(View.GONE);
            				if (yearTextView != null)
            					yearTextView.setVisibility(View.GONE);
            			}
            			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            	        TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            				if (shoutcastHeading != null)
            					shoutcastHeading.setVisibility(View.VISIBLE);
            				if (shoutcastLine != null)
            					shoutcastLine.setVisibility(View.VISIBLE);
            				if (shoutcastTextView != null) {
            					shoutcastTextView.setText(this.trackInfoShoutcast);
            					shoutcastTextView.setVisibility(View.VISIBLE);
            				}
            			}
            			else {
            				if (shoutcastHeading != null)
            					shoutcastHeading.setVisibility(View.GONE);
            				if (shoutcastLine != null)
            					shoutcastLine.setVisibility(View.GONE);
            				if (shoutcastTextView != null)
            					shoutcastTextView.setVisibility(View.GONE);
            			}
            			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            				if (descriptionHeading != null)
            					descriptionHeading.setVisibility(View.VISIBLE);
            				if (descriptionLine != null)
            					descriptionLine.setVisibility(View.VISIBLE);
            				if (descriptionTextView != null) {
            					descriptionTextView.setText(this.trackInfoDescription);
            					descriptionTextView.setVisibility(View.VISIBLE);
            		            // The saved scroll offset is applied in a posted runnable so it
            		            // runs after the description text has been laid out.
            		            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            		            if (scrollView != null) {
            		            	scrollView.post(new Runnable() {
            		            		@Override
            		            		public final void run() {
                			            	scrollView.scrollTo(0, trackInfoScrollY);
            		            		}
            		            	});
            		            }
            				}
            			}
            			else {
            				if (descriptionHeading != null)
            					descriptionHeading.setVisibility(View.GONE);
            				if (descriptionLine != null)
            					descriptionLine.setVisibility(View.GONE);
            				if (descriptionTextView != null)
            					descriptionTextView.setVisibility(View.GONE);
            			}
            		}
                }
                break;

            // Looks up pendingTrackItem. A live stream uses RemoteTrackInfoTask unless its URI is
            // the last one flagged as bad, in which case empty metadata is shown. An asset uses
            // AssetTrackInfoTask with a folder-prefixed path, and any other item uses
            // LocalTrackInfoTask.
            case TRACK_INFO_PROGRESS_DIALOG: {
            	final AudioItem audioItem = this.pendingTrackItem;
            	if (audioItem != null) {
        	        if (audioItem.type.isLiveStream()) {
        	        	// isNewHtml is false for the URI stored by onBadContent. Example: stream U
        	        	// returned bad content once, so lastBadHtml is U and the next request for
        	        	// U skips the remote fetch.
        	        	if (this.isNewHtml(audioItem.uri)) {
	            			this.pendingTrackItem = audioItem;
			            	final TrackInfoLoader.Listener remoteListener =
			            	new TrackInfoLoader.Listener() {

			            		private void finish() {
            		    			pendingTrackItem = null;
            		    			trackInfoTask = null;
			            		}

			            		@Override
			            		public void onTrackInfoLoaded(final TrackMetadata metaData) {
			            			finish();
									showTrackInfo(audioItem, metaData);
			            		}

			            		@Override
			            		public void onBadContent(final String uri) {
			            			// onBadContent only records the URI. lastBadHtml is saved in
			            			// the bundle, so the record survives recreation.
			            			lastBadHtml = uri;
			            		}

			            		@Override
			            		public void onError(final String error) {
			            			finish();
									handler.post(new Runnable() {
										@Override
										public final void run() {
			            					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			            					Toast.makeText(Audio284748.this, error, Toast.LENGTH_LONG).show();
										}
									});
			            		}
			            	};
	        	        	final RemoteTrackInfoTask task = new RemoteTrackInfoTask(remoteListener);
	        	        	trackInfoTask = task;
	        	        	task.execute(new String[]{ audioItem.uri });
        				}
        	        	else {
            				showTrackInfo(audioItem, TrackMetadata.empty());
        	        	}
        	        }
        	        else {
            			this.pendingTrackItem = audioItem;
	    	        	// this is a local file
	            		final TrackInfoLoader.Listener localListener =
		            	new TrackInfoLoader.Listener() {

		            		private void finish() {
        		    			pendingTrackItem = null;
        		    			trackInfoTask = null;
            				}

            				@Override
            				public void onTrackInfoLoaded(final TrackMetadata metaData) {
            					finish();
								showTrackInfo(audioItem, metaData);
            				}

            				@Override
            				public void onError(final String error) {
            					finish();
								handler.post(new Runnable() {
									@Override
									public final void run() {
            							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            							Toast.makeText(Audio284748.this, error, Toast.LENGTH_LONG).show();
									}
								});
            				}

		            	};
            		    // Each task is stored in trackInfoTask so that cancelling the progress
            		    // dialog or onDestroy can cancel it.
            		    if (audioItem.isAsset()) {
			    			final AssetTrackInfoTask task = new AssetTrackInfoTask(localListener);
			    			this.trackInfoTask = task;
				            try {
					    		// this is the path relative to the asset folder
            					String audioUri = audioItem.uri;
    							// Asset paths are relative to the playlist folder. Example: folder
    							// "sounds" and URI "a.mp3" give "sounds/a.mp3". A null or empty
    							// folder leaves the URI as is.
    							String audioFolder = this.playlist != null ? this.playlist.folder : null;
								if (audioFolder != null && !("".equals(audioFolder)))
									audioUri = audioFolder + "/" + audioUri;
				            	task.execute(new AssetFileDescriptor[]{ getAssets().openFd(audioUri) });
				            } catch (IOException e) {
				                e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackItem = null;
								final Handler h = handler;
								if (h != null) {
									h.post(new Runnable() {
										@Override
										public final void run() {
			            					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										}
									});
								}
				            }
            		    }
            		    else {
		        	       	final LocalTrackInfoTask task = new LocalTrackInfoTask(localListener);
		        	       	this.trackInfoTask = task;
		        	       	task.execute(new String[]{ audioItem.uri });
            	        }
        	        }
            	}
            	else {
					// With nothing to look up, the progress dialog is dismissed at once.
					final Handler h = handler;
					if (h != null) {
						h.post(new Runnable() {
							@Override
							public final void run() {
		            			removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
            	}
                break;
            }
        }
    }

    /**
     * The info view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. Closing or cancelling the info dialog clears
     * showingTrackInfo. Cancelling the progress dialog cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
            	// A new view is inflated each time the dialog is created, replacing any earlier
            	// trackInfoView.
            	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .setView(this.trackInfoView)
        			.a(new android.content.DialogInterface.OnClickListener() {
        				@Override
        				public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
        				}
        			})
        			.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
        				@Override
        				public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
        				}
        			})
        			.create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						// Cancelling while no task exists leaves the dialog state unchanged.
						if (trackInfoTask != null) {
                			trackInfoTask.cancel(true);
                			trackInfoTask = null;
                			pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}}
				);
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

	/**
	 * Cancels any lookup still running and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The pending item is saved as a Parcelable so a restored activity can continue the lookup.
	 * The scroll offset is read from the info view only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	if (this.pendingTrackItem != null)
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.pendingTrackItem);
    	outState.putString(BUNDLE_LAST_BAD7_HTML, this.lastBadHtml);
    	outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // When the dialog is not showing, trackInfoScrollY is not stored, and onCreate then reads
        // the default of 0.
        if (this.showingTrackInfo) {
        	if (this.trackInfoView != null) {
        		final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
        		if (scrollView != null) {
        			this.trackInfoScrollY = scrollView.getScrollY();
        			outState.putInt(BUNDLE_SHOWING_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
        		}
        	}
        }
        outState.putString(BUNDLE_SHOWING_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(BUNDLE_SHOWING_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(BUNDLE_SHOWING_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(BUNDLE_SHOWING_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(BUNDLE_SHOWING_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(BUNDLE_SHOWING_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, this.statusText);
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds the player, unregisters the three receivers,
	 * drops the cached views and closes the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Audio284748_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

        // stop the cache update task
		if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
		}

		// Unbinds even when only a bind was requested and no connection has arrived, so every
		// bindService call has a matching unbind.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
	        this.serviceBound = false;
	    	this.bindRequested = false;
		}
	    if (audioServiceReceiver != null) {
	        this.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
	        this.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
	        this.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
	    }
    	// These two are nulled so the lazy lookups find them again after a restart.
    	this.trackTitleView = null;
    	this.seekBar = null;
        this.stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		// Saves the first fully visible row each time the activity leaves the foreground.
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Reads the play mode, binds the player unless a bind is already in place or pending,
	 * registers the receivers and binds the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);
		// The START intent and the bind flag come before the receivers, so the connection callback
		// can arrive while the receivers are being registered.
		if (!serviceBound && ! bindRequested) {
	    	bindRequested = true;
			Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, 0x1);
		}
		// Each receiver is created only when its field is null, which onStop restores, so no
		// receiver is registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null)
	    		this.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null)
	    		this.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284748.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null)
	    		this.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// audioService may still hold the reference from an earlier bind, so the bar can show the
		// player's state before the connection is made again.
		this.bindSeekBar();
	}

	/**
	 * Uses the activity-private preferences, which are separate from PREFS_NAME. NO_POSITION,
	 * which means no row is fully visible, is stored as 0. The playlist's state and current index
	 * are stored alongside the position.
	 */
	private void saveListPosition() {
    	if (layoutManager != null) {
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION)
    			listIndex = 0;
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", listIndex);

    				// save the current playlist state
    				if (playlist != null) {
    					// playbackState.name() and getCurrentIndex are stored under "playerState"
    					// and "currentTrack" in the same preferences as listIndex.
    					editor.putString("playerState", playlist.playbackState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				editor.commit();
    			}
    		}
    	}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Anything other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem subMenuItem = subMenu.findItem(currentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						subMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

	    return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Share is forced onto the toolbar with its own icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and a spinner deferred by
     * startRefreshAnimation is replayed here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
	            shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareOption != null) {
		        	shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	shareOption.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is stored because startRefreshAnimation and stopRefreshAnimation need the
		// live menu item.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Share, refresh, go-to-current, stop and repeat set handled. Anything not handled goes to
     * super.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Context context = this;
    	switch (item.getItemId()) {
    		case R.id.share:  {
    			String msg = "";
            	// A prepared service supplies the title, which is skipped when it is the no-track
            	// text, plus a web URI. Otherwise the playlist's current item supplies it. If both
            	// are empty, the text names the app.
            	if (audioService != null && audioService.isPrepared()) {
            		// service has been started, so a track is playing
	    			String title = audioService.getNowPlayingText();
    				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
    					msg = getString(R.string.listening_to, title);
    				AudioItem audioItem = audioService.getCurrentItem();
    				if (audioItem != null && audioItem.hasWebUri()) {
    					if (msg.length() > 0)
    						msg = msg + " ";
	    				msg = msg + audioItem.uri;
    				}
    			}
    			else {
    				// no track is playing, so use the current track of the playlist, if there is one
    				if (playlist != null && playlist.getCurrentIndex() != -1) {
    					AudioItem audioItem = playlist.getCurrentItem();
    					msg = buildNowPlayingText(audioItem);
    				}
    			}
    			// Falls back to the app name so the share intent never sends an empty message.
    			if (msg.length() == 0)
    				msg = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
    		    Intent intent = new Intent(Intent.ACTION_SEND);
    		    intent.setType("text/plain");
    		    intent.putExtra(Intent.EXTRA_TEXT, msg);
    		    startActivity(intent);
    		    handled = true;
    			break;
    		}

            // The list position is saved first so the reloaded list scrolls back to the same row.
            case R.id.refresh: {
            	// save the current list position before reloading the playlist
        		this.saveListPosition();
        		this.expandPlaylist();

                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
            	break;
            }

    		case R.id.goto_current_track: {
    			Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
    			break;
            }

    		// Sends the stop action only when a service reference exists. The item is marked
    		// handled either way.
    		case R.id.stop: {
    			if (audioService != null) {
    				context.startService(new Intent(audioService.getStopAction(),
                        null,
                        context,
                        audioService.getClass()));
    			}
    			handled = true;
    			break;
            }

    		case R.id.shuffle_mode_on: {
    			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
    			break;
            }

    		case R.id.shuffle_mode_off: {
    			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
    			break;
            }

    		case R.id.repeat_mode_all: {
    			if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    				handled = true;
    			}
    			break;
            }

    		case R.id.repeat_mode_off: {
    			if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
    				handled = true;
    			}
    			break;
            }

    		case R.id.repeat_mode_single: {
    			if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    				handled = true;
    			}
    			break;
            }

    	}

    	return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * The item id is the track index set in onCreateTrackMenu and the group id selects the action.
	 * An id of -1 or an unknown group goes to super. Every matched group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Setting pendingTrackItem and showing the progress dialog triggers
				// onPrepareDialog, which starts the lookup.
				case GROUP_TRACK_INFO:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
	                    	this.pendingTrackItem = audioItem;
	                    	this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;

				// A bound cache service is called directly. Otherwise the same request goes to
				// AudioCacheService as a DOWNLOAD intent, with AUTOPLAY true here and false for
				// precache.
				case GROUP_DOWNLOAD_FILE: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, true);
							}
							else {
								// autoplay
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
			                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);
								this.startService(intent);
							}
                            eventName();
                            this.getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case GROUP_PRECACHE_FILE: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, false);
							}
							else {
								// not autoplay
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				}

				// Cancelling is possible only through a bound cache service. There is no intent
				// path.
				case GROUP_CANCEL_PRECACHE_FILE:
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case GROUP_PLAY_PAUSE:
				case GROUP_PLAY:
	            	this.playTrack(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
					break;

				// Pause and stop act only on the selected track of the list the player is using.
				// Any other row is ignored.
				case GROUP_PAUSE_FILE:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
							boolean isSelected = false;
							isSelected = this.playlist.isCurrentIndex(index);
							if (isSelected) {
								this.audioService.resumePosition = 0;
						    	this.audioService.setAutoStart(false);
								this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							}
						}
					}
					break;

				case GROUP_STOP_FILE:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
							boolean isSelected = false;
							isSelected = this.playlist.isCurrentIndex(index);
							if (isSelected) {
								this.audioService.resumePosition = 0;
						    	this.audioService.setAutoStart(false);
								this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							}
						}
					}
					break;
				// For the playing list's current track, the player seeks to 0 and the cached
				// progress is reset. For any other row, only the cached progress is reset. The
				// list is redrawn when something changed.
				case GROUP_REWIND_FILE: {
					if (this.audioService != null && this.playlist != null) {
						boolean sync = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
							this.audioService.resumePosition = 0;
					    	this.audioService.setAutoStart(false);
					    	this.audioService.seekTo(0);
							if (this.cacheService != null)
								this.cacheService.setProgress(this.playlist.getUri(index), 0);
							sync = true;
						}
		        		else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(index), 0);
		        			sync = true;
		        		}
						if (sync) {
							RecyclerView.Adapter adapter = this.recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case GROUP_DELETE_FILE: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
						}
					}
					break;
				}

				// Two-step flow: the write-settings grant first, then storage permission. Codes 1,
				// 2 and 3 here become sound types 1, 2 and 4 further on.
				case GROUP_SET_RINGTONE: {
					if (this.showRingtoneOption) {
						if (canWriteSettings())
							requestRingtonePermission(1, index);
						else
							requestWriteSettings(1, index);
					}
					break;
				}

				case GROUP_SET_NOTIFICATION_SOUND: {
					if (this.showNotificationOption) {
						if (canWriteSettings())
							requestRingtonePermission(2, index);
						else
							requestWriteSettings(2, index);
					}
					break;
				}

				case GROUP_SET_ALARM_SOUND: {
					if (this.showAlarmOption) {
						if (canWriteSettings())
							requestRingtonePermission(3, index);
						else
							requestWriteSettings(3, index);
					}
					break;
				}

				// Uses the same text as the toolbar share. Missing playlist or item shows an error
				// toast instead.
				case GROUP_SHARE: {
					if (this.showShareOption) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								String msg = "";
								msg = buildNowPlayingText(audioItem);
								if (msg.length() == 0)
									msg = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
				    		    intent = new Intent(android.content.Intent.ACTION_SEND);
				    		    intent.setType("text/plain");
				    		    intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							this.startActivity(intent);
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Ids for the managed dialogs. onCreateDialog builds them and onPrepareDialog fills them.
	 */
	final static int TRACK_INFO_DIALOG = 2;
	final static int TRACK_INFO_PROGRESS_DIALOG = 3;

	View trackInfoView;

	/**
	 * Group ids identify the context-menu action. Ringtone, notification and alarm use 1, 2 and 3,
	 * the same codes passed to requestRingtonePermission and used as permission request codes.
	 */
	final static int GROUP_TRACK_INFO = 0x6;

	final static int GROUP_SET_RINGTONE = 0x1;
	final static int GROUP_SET_NOTIFICATION_SOUND = 0x2;
	final static int GROUP_SET_ALARM_SOUND = 0x3;
	final static int GROUP_SHARE = 0x4;

	/**
	 * Cache and playback actions use 0xb through 0x13, so they never collide with the codes 1–6
	 * above.
	 */
	final static int GROUP_DOWNLOAD_FILE = 0xb;
	final static int GROUP_PRECACHE_FILE = 0xc;
	final static int GROUP_CANCEL_PRECACHE_FILE = 0xd;
	final static int GROUP_PLAY = 0xe;
	final static int GROUP_PLAY_PAUSE = 0xf;
	final static int GROUP_PAUSE_FILE = 0x10;
	final static int GROUP_STOP_FILE = 0x11;
	final static int GROUP_REWIND_FILE = 0x12;
	final static int GROUP_DELETE_FILE = 0x13;

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Play gives the service this playlist and plays its current index, or 0 without a playlist.
	 * Pause and stop send service actions.
	 */
	@Override
	public void onClick(View source) {
		if (source != null) {
			int id = source.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					eventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// If the player is on this list, the service moves tracks. Otherwise only the
				// visible list's index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast.
				Playlist.PlaylistMode m = currentShuffleMode();
				if (m == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				Playlist.RepeatMode m = currentRepeatMode();
				switch (m) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The pause button shows only when playing and the player is on this list. In every other case
	 * the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean b = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (b)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (b)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * False for null and for the URI last flagged as bad, which makes the info lookup skip the
     * remote fetch for it.
     */
    private boolean isNewHtml(final String html) {
    	return html != null && ! html.equals(this.lastBadHtml);
    }

	/**
	 * Reuses one Toast, so rapid taps replace the text instead of queueing several toasts.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Makes an incoming playlist the service's playlist while keeping the service's current track
	 * and state. If the service list differs from the field but is the same playlist, the current
	 * index is carried over. A different playlist returns without touching the service. With no
	 * service playlist, the incoming one is simply set.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.equals(this.playlist)) {
					if (servicePlaylist.isSamePlaylist(playlist)) {
						// keep the service's current track selected in the incoming playlist
						int playlistInx = servicePlaylist.getCurrentIndex();
						// The service's index is reused when its item is still the service's
						// current item. Otherwise the current item is searched for in the incoming
						// list, first as an item and then by URI. Example: the current item X sits
						// at index 4 in the incoming list, so index 4 is selected.
						if (playlistInx == -1 || ! AudioItem.areSame(servicePlaylist.getItem(playlistInx), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								playlistInx = playlist.indexOf(item);
								if (playlistInx == -1)
									playlistInx = playlist.indexOfUri(item.uri);
							}
							else {
								playlistInx = -1;
							}
						}
						if (playlist.isValidIndex(playlistInx)) {
							playlist.setCurrentIndex(playlistInx);
						}
					}
					else {
						return;
					}
				}
				// The incoming list takes the player's state first, and only then becomes the
				// service's playlist with a reset resume position.
				playlist.playbackState = audioService.getState();
			}
			// Reached with a null service playlist or after the index and state were copied. The
			// resume position is reset so the new list does not start from an old offset.
			audioService.setPlaylist(playlist);
	    	audioService.resumePosition = 0;
		}
	}

}
