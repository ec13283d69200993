/*
 * Shows a playlist of tracks in a RecyclerView with play, pause, seek, shuffle and repeat controls
 * that drive a bound AudioService, and lets a row be set as ringtone, notification or alarm sound
 * through SetRingtoneService. At creation the playlist is either built straight from resource
 * arrays or requested from Audio284739_PlaylistManager, which answers by broadcast;
 * PlaylistManagerReceiver then installs the new playlist and syncs it into the service. onStart
 * binds the service and registers three receivers, and onStop releases them and saves state.
 * Setting a sound runs as a chain (write-settings check, storage permission, setAsSound) that
 * carries the sound type and row position in two pending fields between callbacks. Shuffle and
 * repeat modes live in shared preferences and are read back on every use.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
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
import android.support.v4.content.ContextCompat;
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

import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.PlaylistMode;
import com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays the audio playlist with playback controls and lets tracks be set
 * as ringtone, notification or alarm sound.
 */
public class Audio284739 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	private int toolbarColor;
	/**
	 * Shared by all instances of this activity; isParentReachable is its one caller here.
	 */
	private static ActivityHelper helper = new ActivityHelper();

	/**
	 * -1 marks "not yet set"; onCreate fills it from AppNameHelper.getAppNameResId, and the value
	 * is passed back to AppNameHelper.getAppName when share text would otherwise be empty.
	 */
	int accentColor = -1;

	/**
	 * Holds the request code of a sound-setting chain in progress (RINGTONE, NOTIFICATIONS or
	 * ALARMS_REQUEST); -1 means nothing is pending. It is reset to -1 on every grant, denial and
	 * cancel path.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this carries the playlist row position the sound is for, not an activity
	 * result code; -1 means nothing is pending.
	 */
	private int pendingResultCode = -1;

	/**
	 * Dialog id of the track info dialog; id 3 is the indeterminate progress dialog shown while
	 * metadata is being fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * sound-setting chain.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private Playlist playlist;
	private String statusText;
	private int primaryColor = -536870913;
	private int tintColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop still unbinds a bind that
	 * has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * True only when the activity starts without saved state; the first point where both the
	 * playlist and the service exist may then play the first track once, after which it is
	 * cleared.
	 */
	private boolean refreshOnResume;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * comes from the playlist manager.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it gates loading,
	 * saving on stop and reloading on restart. Saved across recreation.
	 */
	private boolean playlistExpandable;

	private CacheSession playlistConnection;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to start the refresh animation made while refreshMenuItem was still null,
	 * so onCreateOptionsMenu can start it once the item exists.
	 */
	private boolean refreshAnimating;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoView;

	/**
	 * One Toast is reused so rapid shuffle or repeat taps replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * The trackInfo* fields hold what the track info dialog shows; onSaveInstanceState stores them
	 * and onCreate reads them back so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null from the moment a track info request starts until its result is shown or cancelled;
	 * it is saved as a parcelable so a pending request can be resumed.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata loader, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Uri of the live stream whose status page last failed to parse; hasNewHtml compares against
	 * it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; the dialog's button and cancel listeners clear it.
	 */
	boolean showingTrackInfo;

	// sound types passed to SetRingtoneService
	private static final int RINGTONE = 1;
	private static final int NOTIFICATIONS = 2;
	/**
	 * ALARMS itself is never used as a permission request code; ALARMS_REQUEST stands in for it
	 * and ensureStoragePermission and onRequestPermissionsResult map it back to ALARMS.
	 */
	private static final int ALARMS = 4;
	// permission request code for the alarm sound
	private static final int ALARMS_REQUEST = 3;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Flipped on each statusBlinker tick, so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Posts dialog work from loader callbacks onto the main thread, after the current callback
	 * returns.
	 */
	private final Handler handler = new android.os.Handler();
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These switches gate the matching context menu entries and the share option in the options
	 * menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private int displayRotation = -1;

	/**
	 * Reconciles the audio cache's entries for this playlist with the files on disk and with what
	 * the service is playing, on a background thread. The activity field must be assigned before
	 * execute, because doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio284739 activity;

		/**
		 * Returns a Boolean telling whether any cache entry was changed; with no playlist or no
		 * cache service nothing is examined and the result is false.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			boolean playlistMatch;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change during the loop takes effect on
				// the next run.
				final boolean cleanupEnabled = CacheSettings.isCleanupEnabled();

				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service holds another playlist, AudioItem.empty() stands in for its
					// current track so no row of this playlist is compared with a foreign item.
					playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem svcItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();

					// The loop also stops early when the task is cancelled, as onStop does.
					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							final String itemUrl = item.uri;
							final boolean sameTrack = item.isSameAs(svcItem);

							if (activity.audioCacheService.contains(itemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

								// unflag removable entries whose cached file is missing
								if (cacheItem.cached) {
									boolean fileExists = false;
									// With cleanup turned off fileExists stays false, so every
									// entry flagged as cached is unflagged; with cleanup on, only
									// entries whose file at getPath is gone are unflagged.
									if (cleanupEnabled && activity.audioCacheService != null && itemUrl != null && itemUrl.length() > 0) {
										String path = activity.audioCacheService.getPath(itemUrl);
										final File file = new File(path);
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setFlag(itemUrl, false);
										changed = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only when auto-download is on,
								// and never for items that are not cacheable or are live streams.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri,
												false,
												false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track of this playlist is reset to
									// STOPPED.
									if (!playlistMatch || !sameTrack) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track then takes its status from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused; any other
							// state leaves the entry unchanged. Example: row 2 streaming gives
							// STREAMING for row 2, and a row 5 left as PLAYING becomes STOPPED
							// above.
							if (playlistMatch && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the missing-file check runs; playback
					// statuses are left alone.
					final int size = activity.playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							final String itemUrl = item.uri;

							if (activity.audioCacheService.contains(itemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (cleanupEnabled && activity.audioCacheService != null && itemUrl != null && itemUrl.length() > 0) {
										String path = activity.audioCacheService.getPath(itemUrl);
										final File file = new File(path);
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setFlag(itemUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can unpack it from the untyped AsyncTask result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changedResult = (Boolean) result;
			final boolean changed = changedResult;

			// The list is redrawn only for an uncancelled run that changed something and while the
			// recycler view exists.
			if (!isCancelled() && changed &&
					activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect the service instance is taken from the ServiceBinder's reference and asked to
	 * load the cache stored in "Audio284739_cache.dat"; a disconnect clears the bound flag and
	 * playlistConnection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio284739_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistConnection = null;
		}
	};

	/**
	 * Reports true when no TelephonyManager is available and otherwise when the phone type is
	 * anything but PHONE_TYPE_NONE; the ringtone menu entry and setAsSound both depend on it.
	 */
	private boolean isCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds share text of the form title (artist, album, year) followed by the uri for web items,
	 * dropping absent parts and their commas, then wraps it in the listening_to string. Example:
	 * title "Song", no artist, album "B", year "2001" gives "Song (B, 2001)". Without a title only
	 * the uri is used, and a null item yields an empty description inside the wrapper.
	 */
	private String describeTrack(final AudioItem item) {
		String description = "";

		if (item != null) {
			final String title = item.title;

			if (title != null && title.length() > 0) {
				description = title;

				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";

					if (hasArtist) {
						description += artist;

						if (hasAlbum) {
							description += ", " + album;
						}

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}

					description += ")";
				}

				if (item.hasWebUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				final String url = item.uri;

				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks run in order: mounted external storage, a loaded playlist, a valid row, not a live
	 * stream, and for ringtones a phone-capable device; each failure shows its own toast. On
	 * success SetRingtoneService gets the item, the playlist folder and the sound type, and
	 * reports back through the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsSound(int position, int type) {
		final String storageState = Environment.getExternalStorageState();
		final boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(storageState);

		if (hasExternalStorage) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

					} else {
						if (!isCellularPhone() && type == RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only RINGTONE (1), NOTIFICATIONS (2) and ALARMS (4); any other value, including
	 * ALARMS_REQUEST (3), throws, so callers translate 3 to ALARMS before calling.
	 */
	private String getSoundTypeName(final int type) {
		String name;

		switch (type) {
			case RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case NOTIFICATIONS:
				name = getString(R.string.notification_sound);
				break;
			case ALARMS:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTimeText(final String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * statusText keeps the latest title even when the view is missing, because it is saved across
	 * recreation and compared against the no_track string by AudioServiceReceiver.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * BlinkTimer runs this runnable repeatedly while started; receivers start it when playback
	 * pauses and stop it, forcing the label visible, on play, stop or prepare.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Play hands this playlist to the service and starts at the playlist's current row (row 0
	 * without a playlist) from position 0. Prev and next go to the service only while it holds
	 * this playlist; otherwise they just move the local current row and redraw the list. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
					startService(intent);

					final String eventName = getEventName();
					final String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final PlaylistMode mode = getShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge through as
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.LOAD",
				null,
				this,
				Audio284739_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284739_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrackAt(position);

			final String eventName = getEventName();
			final String activityTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * The row is taken from the adapter, not the playlist, so both must hold the same list.
	 * Without a bound service only the current row moves. trackTitleView is dropped so the next
	 * title update looks the view up again; an unbound activity binds with the same play intent,
	 * otherwise the seek bar is refreshed at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both. The track info entry needs a non-null item, and the
	 * ringtone entry also needs a phone-capable device.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isCellularPhone()) {
				menu.add(1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position set by onCreateTrackMenu, so -1 goes to the superclass.
	 * Group 6 opens the progress dialog and onPrepareDialog starts the metadata load; groups 1 to
	 * 3 pass through the write-settings check before the storage permission; group 4 shares the
	 * row's description.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled = true;

		final int position = menuItem.getItemId();

		if (position != -1) {

			switch (menuItem.getGroupId()) {
				case 6:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);

						if (item != null) {
							final boolean remote = item.type.isLiveStream();

							gettingTrackInfo = item;

							// Dialog 3 is the progress dialog; its onPrepareDialog branch starts
							// the loader for gettingTrackInfo.
							showDialog(3);
						}
					}
					break;

				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(RINGTONE, position);
						} else {
							requestWriteSettingsPermission(RINGTONE, position);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(NOTIFICATIONS, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATIONS, position);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							// Alarms pass ALARMS_REQUEST (3), not ALARMS, as the request code; it
							// is mapped back to ALARMS just before setAsSound.
							ensureStoragePermission(ALARMS_REQUEST, position);
						} else {
							requestWriteSettingsPermission(ALARMS_REQUEST, position);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							final AudioItem item = playlist.getItem(position);
							if (item != null) {
								String description = describeTrack(item);

								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											AppNameHelper.getAppName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// 14 and 15 play the track; 16 pauses and 17 stops, both only when the service
				// holds this playlist and the track is its current one.
				case 14:
				case 15: {
					playTrackAt(position);

					final String eventName = getEventName();
					final String activityTitle = getActivityTitleForAnalytics();
					break;
				}

				case 16:
					// Pause and stop act only when the service holds this playlist and the row is
					// its current one; otherwise the tap does nothing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
						}
					}
					break;

				// Resets a row's saved progress to 0: the current row of a service-held playlist
				// is also seeked to 0, and any other row only has its cache progress cleared,
				// which needs the cache service. The list is redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								updated = true;
							}
						}

						if (updated) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Downloads a cacheable, non-live row; when the cache service is not bound the
				// same request goes out as a DOWNLOAD intent with AUTOPLAY true. Group 12 below
				// does the same with AUTOPLAY false.
				case 11:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", item.uri);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);
								startService(intent);
							}

							final String eventName = getEventName();
							final String activityTitle = getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", item.uri);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				// Deletes the row's cached file, directly through the bound cache service or by a
				// DELETE intent when it is not bound.
				case 19:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Sets up the controls and list, restores saved state, then picks the playlist source: while
	 * the manager is busy the activity waits for its broadcast; an expandable playlist is
	 * requested from the manager; otherwise it is built straight from the resource arrays with the
	 * stored shuffle and repeat modes.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio284739_activity_title);

		// The stub is inflated with NO_ID so the inflated layout keeps its own id, which
		// onToolbarSwatchReady looks up as R.id.music_controls.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNameHelper.getAppNameResId(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info must be restored either when a load was in progress (gettingTrackInfo
			// saved) or when the dialog was open.
			restoringTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Any recreation with saved state, such as a rotation, turns off the first-start autoplay.
		refreshOnResume = savedInstanceState == null;

		if (!Audio284739_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio284739_track_types, R.array.Audio284739_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 ms while track info is showing or being restored, otherwise
				// 86400000 ms (24 hours).
				final long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio284739/playlist_770095_504518_284739";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio284739_track_files, R.array.Audio284739_track_titles, R.array.Audio284739_track_descriptions, R.array.Audio284739_track_types);
				tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags here; after recreation the saved values
			// are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio284739_track_types, R.array.Audio284739_track_files);
			}

			if (Audio284739_PlaylistManager.isExpanding(this)) {
				// If the menu is not built yet this only records the request, which
				// onCreateOptionsMenu carries out later.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to derive the colour from the theme.
		applyToolbarTheme(-1);
	}

	/**
	 * primary of -1 takes the theme's foreground colour when the toolbar_theme attribute resolves,
	 * otherwise keeps the previous primaryColor. Controls are drawn in primaryColor and the
	 * shuffle and repeat indicators in tintColor, the inactive colour; updateShuffleIndicator and
	 * updateRepeatIndicator switch an active indicator to primaryColor.
	 */
	private void applyToolbarTheme(int primary) {
		if (primary == -1) {
			int resValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resValue != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, resValue));
			}
		} else {
			primaryColor = primary;
		}

		tintColor = primaryColor;

		int resValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resValue != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, resValue), primaryColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Updates the activity's playlist first, then the service's copy, so both agree. The service
	 * copy is reshuffled only when hasSameOrder reports its order differs from the local playlist,
	 * which keeps the two in step when the service holds the same order or the same object. The
	 * mode is then persisted and the toast shown; the menu path passes null and so shows no toast.
	 */
	private void setPlaylistMode(final PlaylistMode mode, final String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == PlaylistMode.SHUFFLE) {
				if (this.playlist != null) {
					final boolean hasSameTracks = playlist.hasSameOrder(this.playlist);
					if (!hasSameTracks) {
						playlist.shuffle();
					}
				} else {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences sharedPref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null) {
			final Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Null or empty text is ignored; otherwise the single reused toast gets the new text and is
	 * shown again.
	 */
	private void showToast(final String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Only SHUFFLE is drawn in the active primaryColor; SEQUENTIAL and anything else reset the
	 * icon and use tintColor.
	 */
	private void updateShuffleIndicator(final PlaylistMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service, the local playlist and the stored preference are all updated, so getRepeatMode
	 * returns the new mode straight away.
	 */
	private void setRepeatMode(final RepeatMode mode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final SharedPreferences sharedPref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null) {
			final Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
	 * and differ only in colour, primary for ALL_TRACKS and tint for OFF.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs every time a dialog is shown. For the info dialog each field's heading, separator line
	 * and text are shown when the field has text and hidden otherwise, and the title falls back to
	 * track_has_no_title. For the progress dialog it starts the loader that matches the item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				ScrollView scrollView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView targetScrollView = scrollView;
							// The scroll is posted so it runs after the dialog's layout pass, when
							// the restored offset can take effect.
							targetScrollView.post(new Runnable() {
								@Override
								public void run() {
									targetScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			final AudioItem audioItem = gettingTrackInfo;

			if (audioItem != null) {
				// A live stream is fetched only when its uri differs from lastBadHtml; a stream
				// whose page already failed gets an empty result at once.
				if (audioItem.type.isLiveStream()) {
					if (hasNewHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;

						final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
							@Override
							public final void onBadContent(String uri) {
								// The stream uri of a status page that failed to parse is kept in
								// lastBadHtml and survives recreation.
								if (uri != null && uri.length() > 0) {
									lastBadHtml = uri;
								}
							}

							@Override
							public final void onTrackInfoLoaded(TrackMetadata metadata) {
								// TrackMetadata.empty() is compared by identity as the "nothing
								// found" value.
								if (metadata != null && metadata != TrackMetadata.empty()) {
									showTrackInfo(audioItem, metadata);
								} else {
									showTrackInfo(audioItem, TrackMetadata.empty());
								}
							}
						};

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					// For local and asset files the listener shows empty metadata whatever the
					// loader returns, so the dialog shows the playlist title and description.
					gettingTrackInfo = audioItem;
					final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
						@Override
						public final void onTrackInfoLoaded(TrackMetadata metadata) {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					};

					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String path = audioItem.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "tones" and uri "a.mp3" open "tones/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							// The descriptor from openFd is handed to the asset loader; an
							// IOException skips the loader and opens the info dialog with only the
							// title.
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Without a pending item, such as after a cancel, the progress dialog is removed;
				// posting lets the current prepare call return first.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns false for a null url or for the uri whose status page last failed. Example:
	 * lastBadHtml "s1" gives false for "s1" and true for "s2".
	 */
	private boolean hasNewHtml(final String url) {
		boolean newHtml = false;
		if (url != null) {
			newHtml = !url.equals(lastBadHtml);
		}

		return newHtml;
	}

	/**
	 * Task state is cleared at once so a cancel no longer reaches the finished loader; the dialog
	 * swap is posted to the main thread. With metadata the stream's title is added after a blank
	 * line below the playlist title, and the shoutcast text lists online status, current and
	 * unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";

					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String newLine = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + metadata.getTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						shoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Share and refresh are removed from the inflated menu when disabled. A refresh animation
	 * requested before the menu existed is started now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle entries report false so the superclass also sees them, even though the mode has been
	 * changed; repeat entries report false only when no playlist is loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				String description = "";

				// Share text prefers the service's now-playing text while it is prepared, adding
				// the uri of a web item; otherwise it describes the playlist's current row. Either
				// way an empty result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem audioitem = audioService.getCurrentItem();
					if (audioitem != null) {
						if (audioitem.hasWebUri()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += audioitem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item = playlist.getCurrentItem();
						description = describeTrack(item);
					}
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to,
							AppNameHelper.getAppName(this, accentColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// Playback state and list scroll are saved before the playlist is rebuilt by
				// expansion.
				savePlaybackState();

				expandPlaylist();

				final String eventName = getEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys here must match those read in onCreate, including "LastBad7Html" and
	 * "StartProgressWhenActionReady". The dialog's scroll offset is read from the live view, so it
	 * is saved only while the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		final boolean animating = refreshAnimating;
		savedInstanceState.putBoolean("StartProgressWhenActionReady", animating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. Its maximum is the
	 * service duration and its progress the service position, in the same units; -1 from either is
	 * shown as 0:00. While playing, progressUpdater is scheduled one second ahead. The change
	 * listener seeks only for user drags and only while this playlist is still the service's.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
						if (arg2) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(arg1);
								}
								setCurrentTimeText(TimeFormat.format(arg1));

							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play and pause are mutually exclusive: pause shows only when isPlaying is true and the
	 * service holds this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the seek bar to the service position and reposts itself every 1000 ms for as long as
	 * the service reports playing, so the chain ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Cancelling the loader stops a late result from showing a dialog on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;
	}

	/**
	 * Expanding the refresh item's action view shows the progress view; with no item yet, the
	 * request is kept in refreshAnimating instead.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Gives the manager a playlist built with this playlist's id, load mode, stored modes and
	 * owner, plus the resource ids it expands from, and asks it to save after expanding. The
	 * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
	 * refresh animation.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio284739_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio284739/playlist_770095_504518_284739";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio284739_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284739_track_files);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284739_track_titles);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284739_track_descriptions);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284739_track_types);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284739_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playback state name
	 * and the current row in the activity's private preferences; refreshList scrolls back to
	 * listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}

			final SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null) {
				Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						final int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Receivers and the service binding exist only between onStart and onStop, and each field is
	 * nulled after release so onStart can create it again. The playlist is saved unless the
	 * manager is already saving it.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio284739_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Binding uses the START action with player type 0; the seek bar is refreshed now and again
	 * when onServiceConnected runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * For a manager-backed playlist the manager's status decides what to do: EXPANDED expands
	 * again, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			final PlaylistStatus status = Audio284739_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284739_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 leaves the control bar's background as it is; the foreground colour still
	 * recolours the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, int foregroundColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The inflated info view is kept in trackInfoView, because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset. Closing the info dialog by button or cancel
	 * clears showingTrackInfo; cancelling the progress dialog cancels the loader and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * pendingResultCode carries the row position saved by ensureStoragePermission. A denial or an
	 * empty grantResults array does nothing, and the pending pair is cleared after every outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {

		switch (requestCode) {
			case RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, RINGTONE);
				}
				break;

			case NOTIFICATIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, NOTIFICATIONS);
				}
				break;

			case ALARMS_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, ALARMS);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingResultCode = -1;
	}

	/**
	 * With storage permission already granted the sound is set at once. Otherwise the system
	 * request uses the sound request code, so onRequestPermissionsResult can tell which sound to
	 * set; when the system asks for a rationale, the request waits for the confirm dialog's
	 * positive button.
	 */
	private void ensureStoragePermission(final int requestCode, final int resultCode) {
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio284739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingResultCode = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingResultCode = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// ALARMS_REQUEST is mapped back to ALARMS here; any other request code sets nothing.
			switch (requestCode) {
				case RINGTONE:
					setAsSound(resultCode, RINGTONE);
					break;

				case NOTIFICATIONS:
					setAsSound(resultCode, NOTIFICATIONS);
					break;

				case ALARMS_REQUEST:
					setAsSound(resultCode, ALARMS);
					break;
			}

			pendingRequestCode = -1;
			pendingResultCode = -1;
		}
	}

	/**
	 * Before Android M (API 23) the permission is granted at install, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}

		return granted;
	}

	/**
	 * The confirm dialog's positive button opens the system write-settings screen for this
	 * package; onActivityResult picks up the outcome with the pending pair kept in the fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int resultCode) {
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingResultCode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingResultCode = -1;
					}
				});
	}

	/**
	 * The click listeners passed in here compare which against BUTTON_POSITIVE and treat every
	 * other value as a refusal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(ok).b(ok).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Returning from the settings screen continues to the storage permission only when writing is
	 * now allowed and both pending values are still set; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingResultCode != -1) {
						ensureStoragePermission(pendingRequestCode, pendingResultCode);
					}
				} else {
					pendingRequestCode = -1;
					pendingResultCode = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				final int resId = getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem subMenuItem = subMenu.findItem(resId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();

				int resId;

				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}

				final MenuItem subMenuItem = subMenu.findItem(resId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The mode comes from preferences, defaulting to SEQUENTIAL; valueOf throws on an unknown
	 * stored name rather than returning null. The playlist, service and SEQUENTIAL fallbacks are
	 * reached only when getSharedPreferences returns null. getRepeatMode below follows the same
	 * pattern with OFF.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;

		final SharedPreferences sharedPref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null) {
			mode = PlaylistMode.valueOf(sharedPref.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		final SharedPreferences sharedPref = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null) {
			mode = RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved listIndex. On first start with the service bound it plays row 0 when the service
	 * is stopped, or paused on another playlist. Example: paused on this same playlist leaves it
	 * paused.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284739));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null) {
				final int index = sharedPref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshOnResume) {
				if (playlist != null) {
					if (audioService != null) {
						final boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaylist) {
							playTrackAt(0);
						}

						refreshOnResume = false;
					}
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, not through the
	 * intent, so setCurrentPlaylist must come before startService.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.action.SAVE",
				null,
				this,
				Audio284739_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284739_playlist.json");
		Audio284739_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the
	 * service's current track and playback state where it is the same playlist.
	 */
	private void syncServicePlaylist(final Playlist playlistData) {
		// Only the service's playlist is compared: when it is another playlist than playlistData
		// the method returns without giving the service anything. When it matches, the row is kept
		// while the service's index still points at its current item; otherwise the current item
		// is searched in the new data by item, then by uri. Example: current item at row 4, now
		// row 6 in the new data, so the new data's row becomes 6.
		if (audioService != null && playlistData != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepare is called before any index is carried over into the new data.
				Playlist.prepare();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlistData)) {
						return;
					}

					int newIndex = servicePlaylist.getCurrentIndex();

					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = playlistData.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = playlistData.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (playlistData.isValidIndex(newIndex)) {
						playlistData.setCurrentIndex(newIndex);
					}
				}

				// The service's playback state is copied into the new data so the list shows the
				// right state for the current row.
				playlistData.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlistData);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's playlist,
	 * reapply the stored modes, sync it into the service and redraw; NOT_LOADED starts an
	 * expansion; ERROR stops the refresh animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old one: the service is updated when it has none or holds this same
				// playlist.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final PlaylistMode playlistMode = getShuffleMode();
				final Playlist playlistData = Audio284739_PlaylistManager.getCurrentPlaylist();

				if (playlistData != null) {
					playlist = playlistData;

					// The stored modes override whatever the loaded data carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved back at once through the manager.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final PlaylistMode playlistMode = getShuffleMode();
				final Playlist playlistData = Audio284739_PlaylistManager.getCurrentPlaylist();

				if (playlistData != null) {
					playlist = playlistData;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284739.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a status name PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. State changes update the
	 * buttons, seek bar and blinker and redraw the list; position changes move the seek bar; text
	 * changes and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
					// valueOf throws when the STATE extra is missing or names no PlaybackState.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (statusBlinker != null) {
								if (timeCurrentView != null) {
									statusBlinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (statusBlinker != null) {
								statusBlinker.start();
							}
							break;

						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText(("0:00"));
							updatePlayPauseButtons(false);
							if (statusBlinker != null) {
								if (timeCurrentView != null) {
									statusBlinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							// Stopping clears the title unless it already shows the no_track
							// string.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (statusBlinker != null) {
								if (timeCurrentView != null) {
									statusBlinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						default:
							break;
					}

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; while stopped, any other text is
					// replaced by an empty title unless the current title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * On connect the service instance is taken from the ServiceBinder's reference. An empty
	 * service receives this playlist; a service already holding the same playlist lends its object
	 * to the activity and adapter, so both share one playlist. A paused service starts the
	 * blinker.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);

				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// First start only: play the first track once the service exists, unless the
				// service is playing, or paused on this same playlist.
				if (refreshOnResume) {
					final boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaylist) {
						playTrackAt(0);
					}
					refreshOnResume = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
}
