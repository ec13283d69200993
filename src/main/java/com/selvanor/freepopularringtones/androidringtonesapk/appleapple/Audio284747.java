/*
 * Shows a list of audio tracks with play, pause, previous and next controls, a seek bar, shuffle
 * and repeat indicators, and a per-track context menu for setting a track as ringtone,
 * notification or alarm sound, sharing, caching and viewing track info. onStart binds AudioService
 * and registers broadcast receivers, and onStop unbinds and unregisters them. The playlist is
 * built straight from resource arrays or, when expandable, loaded or expanded by
 * Audio284747_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * Where isSamePlaylist matches, activity and service share one Playlist instance, so current index
 * and playback state stay in step, and AudioServiceReceiver turns the service's state, position
 * and title broadcasts into control updates. Shuffle and repeat modes are saved in shared
 * preferences and read back by getShuffleMode and getRepeatMode.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

public class Audio284747 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	// Private constants
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog; removing a dialog makes the next showDialog build it again.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values are menu group ids, not item ids: onContextItemSelected switches on getGroupId
	 * and reads the track index from the item id.
	 */
	private static final int TRACK_CONTEXT_MENU_INFO = 6;
	private static final int TRACK_CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private static final int TRACK_CONTEXT_MENU_CACHE = 12;
	private static final int TRACK_CONTEXT_MENU_CANCEL = 13;
	private static final int TRACK_CONTEXT_MENU_PLAY = 14;
	private static final int TRACK_CONTEXT_MENU_RESUME = 15;
	private static final int TRACK_CONTEXT_MENU_PAUSE = 16;
	private static final int TRACK_CONTEXT_MENU_STOP = 17;
	private static final int TRACK_CONTEXT_MENU_RESET = 18;
	private static final int TRACK_CONTEXT_MENU_DELETE = 19;

	/**
	 * The MENU_GROUP values serve both as context menu group ids and as the request codes for the
	 * storage permission, so onRequestPermissionsResult maps a result back to the sound type. They
	 * share one switch with the track menu ids, so all values must stay distinct.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Names the preferences file that holds the shuffle and repeat mode names; the list scroll
	 * position goes to the activity's own getPreferences file instead.
	 */
	private static final String PREFERENCES_KEY = "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

	// Private data
	private static boolean firstLaunch = true;

	/**
	 * -1 means not yet resolved. onCreate fills it, and share text passes it to
	 * AppNameHelper.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Only set from onToolbarSwatchReady when the swatch background is not white, and then used as
	 * the controls' background.
	 */
	private int toolbarColor;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means no request pending. While a dialog, the settings screen or a permission prompt is
	 * open, these two carry the chosen menu group and the track index (pendingRingtoneType holds
	 * the itemIndex) until the result callback resumes the action.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private boolean isCacheBound;
	private AudioCacheService cacheService;
	/**
	 * Display rotation read once in onCreate; -1 until then, or if no display is returned.
	 */
	private int lastRotation = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheCheckTask cacheUpdateTask;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * ARGB tints for the controls, both mostly opaque white until applyToolbarColors derives them
	 * from the toolbar theme or swatch. Indicators use activeColor when their mode is on and
	 * inactiveColor when it is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	/**
	 * Volatile because TrackInfoLoader's onBadContent callback writes it while the UI thread reads
	 * it in isNewBadHtml. It holds the uri of a live stream whose metadata page failed, so later
	 * info requests for that uri skip the fetch; it survives recreation through the saved bundle.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran with no saved state. It asks for track 0 to start once both a
	 * playlist and the service exist, and whichever of onServiceConnected or
	 * refreshPlaylistAdapter sees both first clears it.
	 */
	private boolean needsPlaylistLoad;
	private boolean retainingInstance;
	/**
	 * Track info dialog state. It is written by fillTrackInfo, drawn by onPrepareDialog, saved in
	 * onSaveInstanceState and restored in onCreate, so an open dialog shows the same content after
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while the "getting track info" progress dialog is up; onPrepareDialog starts the
	 * loader for this item, and it is saved as a parcelable so a fetch can restart after
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoTask;
	private View trackInfoView;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop unbinds even a binding that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Receives the AudioService binding. On connect it shares or installs the playlist, refreshes
	 * the controls, and handles the fresh-start autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// The binder is a ServiceBinder whose serviceReference yields the service object
			// in-process, so the activity calls its methods directly.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			// Runs after audioService is assigned because updateSeekBar reads the service's
			// duration, position and playlist.
			updateSeekBar();
			// A service already paused when we connect gets the blinking time display, as a Paused
			// broadcast would.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Prefer the service's playlist when it holds the same one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is the same one replaces the activity's copy.
				// Activity and service then share one instance with one current index and state. A
				// different playlist already in the service is left as it is.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Example: the service still holds this activity's playlist from an earlier
					// visit, so its copy, with the live current index, replaces the freshly built
					// one and the adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No playlist or an empty one in the service: ours is installed, with resume
					// position cleared and auto-start off, so nothing starts playing yet.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}

				// On a fresh start (no saved state), track 0 is started once both the playlist
				// and the service exist, under the same conditions as in refreshPlaylistAdapter.
				// The flag is then cleared so later reconnects do not restart it.
				if (needsPlaylistLoad) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so this reads "stopped, or paused on a different
					// playlist". A service paused on this same playlist is left paused rather than
					// restarted at track 0.
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
						playTrackAt(0);
					}
					needsPlaylistLoad = false;
				}
			}

			// Mode indicators are redrawn from the saved preferences, not from the service's
			// playlist.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService; once connected the cache service is asked for this
	 * activity's cache file, and the context menu and CacheCheckTask use cacheService directly.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			isCacheBound = true;
			// The cache file name is the activity name plus "_cache.dat", one file per audio
			// activity.
			cacheService.requestCache("Audio284747" + "_" + "cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			isCacheBound = false;
			// The cache session is dropped together with the binding.
			cacheManager = null;
		}
	};
	private CacheSession cacheManager;
	/**
	 * Toggles the current-time label each time BlinkTimer fires, as set up in the constructor;
	 * used while playback is paused.
	 */
	private BlinkTimer blinker;
	private boolean blinkOn;
	/**
	 * Self-rescheduling seek bar refresher created in the constructor.
	 */
	private Runnable progressUpdater;
	/**
	 * Created on construction, so posted work runs on the thread that built the activity; track
	 * info callbacks post through it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; set when the playlist can
	 * be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item from the options menu, or null when the menu is not built or the item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Default constructor.
	 */
	public Audio284747() {
		// The blink runnable flips currentTimeView's visibility on each tick, and the progress
		// runnable moves the seek bar once a second while audio plays.
		blinkOn = false;
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// blinkOn starts false, so the first tick hides the label and the next shows
					// it.
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkOn = !blinkOn;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekPos = audioService.getPosition();
						// getPosition returns -1 when there is no position; the label then shows
						// "0:00" instead of a formatted time.
						if (seekPos != -1) {
							seekBar.setProgress(seekPos);
							setCurrentTimeText(TimeFormat.format(seekPos));
						} else {
							seekBar.setProgress(seekPos);
							setCurrentTimeText("0:00");
						}

						// Reschedules only while playing, so the loop ends by itself on pause or
						// stop; updateSeekBar and the Playing broadcast start it again.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text such as "Song (Ann, Live)" from title, artist, album and year, leaving out
	 * empty parts. When hasWebUri is true, a space and the uri are appended. With no title,
	 * the uri alone is used, or "" when there is none. The result is always wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		// With a null item the subject stays "" and is still wrapped in listening_to below.
		String subject = "";

		if (audioItem != null) {
			subject = audioItem.title;
			if (subject != null && subject.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parts follow the order artist, album, year, comma separated, each only when
				// non-empty. Example: title "Song" with only album "Live" gives "Song (Live)".
				if (hasArtist || hasAlbum || hasYear) {
					subject += " (";
					if (hasArtist) {
						subject += artist;
						if (hasAlbum) {
							subject += ", " + album;
						}
						if (hasYear) {
							subject += ", " + year;
						}
					} else if (hasAlbum) {
						subject += album;
						if (hasYear) {
							subject += ", " + year;
						}
					} else if (hasYear) {
						subject += year;
					}

					subject += ")";
				}
				// A web uri is appended after a space, so the shared text carries a link as well.
				if (audioItem.hasWebUri()) {
					if (subject.length() > 0) {
						subject += " ";
					}
					subject += audioItem.uri;
				}
			} else {
				// Without a title the uri is used as it is, whether or not it is a web uri.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					subject = audioItem.uri;
				} else {
					subject = "";
				}
			}
		}
		subject = getString(R.string.listening_to, subject);

		return subject;
	}

	/**
	 * Sets a sound once storage write permission is held. If granted, the track is set at once and
	 * the pending fields are cleared; otherwise the request code goes back through
	 * onRequestPermissionsResult, which completes the action from pendingRingtoneType.
	 */
	private void setAsSoundWithPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		boolean granted = true;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without permission, Android may want an explanation first; the rationale dialog then
		// asks again, and declining or cancelling clears the pending request.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			granted = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener confirmListener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestCode as it is when the button is
										// pressed, so the result reaches
										// onRequestPermissionsResult with the original menu group.
										ActivityCompat.requestPermissions(
												Audio284747.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any button other than positive drops the pending
										// request, so nothing is set later.
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						confirmListener, cancelListener);
			} else {
				// No explanation necessary, just ask for the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}

		// Maps the menu group to a RingtoneManager type; any other request code sets nothing.
		if (granted) {
			switch (requestCode) {
				case MENU_GROUP_SET_RINGTONE:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_SET_NOTIFICATION:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_SET_ALARM:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			// Clears the pending pair only on the immediate path; the other paths clear it in
			// their own callbacks.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The file name built here equals the literal
	 * "Audio284747_playlist.json" used by savePlaylist and expandPlaylist. Callers pass 86400000
	 * ms, one day, or 0 when restoring track info.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.LOAD",
				null, this, Audio284747_PlaylistManager.class);

		loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
				"Audio284747" + "_" + "playlist.json");
		loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Fills the dialog fields from the item and any stream metadata. Artist, album and year are
	 * always cleared here, so onPrepareDialog hides those sections for every track.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		// The empty-metadata case is found by comparing with the TrackMetadata.empty() instance,
		// so it falls through to the plain title.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// A stream title becomes a second paragraph: item title, blank line, stream title.
			if (metadata.getTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			// Nonzero online reads as online. Each statistic goes on its own line, in a
			// fixed order.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// The description always comes from the playlist item, not from metadata.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called by the loader callbacks when info is ready. Task and pending item are cleared at once
	 * so cancel and save see no running fetch.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// Posted to the handler so the dialog work runs on the handler's thread; it swaps the
			// progress dialog for the info dialog and starts it scrolled to the top.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current image; SEQUENTIAL also resets the icon.
	 * Views missing from the layout are skipped.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, saves its name, and
	 * toasts only for non-empty text.
	 */
	private void setShuffleMode(Playlist.PlaylistMode newMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			// Switching to SHUFFLE reorders our playlist at once; switching back does not restore
			// an order here.
			if (newMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = newMode;

				if (newMode == Playlist.PlaylistMode.SHUFFLE) {
					// The service's playlist is shuffled only when its order differs from ours, or
					// we have no playlist, so an order already matching ours is not shuffled a
					// second time.
					if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		// The indicator follows the new mode even when no playlist or service is there yet.
		updateShuffleIndicator(newMode);

		// Save preferences.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY,
				MODE_PRIVATE);
		SharedPreferences.Editor editor;

		// commit writes synchronously, so getShuffleMode reads the new value straight away.
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCE, newMode.name());
				editor.commit();
			}
		}

		// Menu callers pass null and so set the mode silently.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Picks icon and tint per repeat mode: ONE_TRACK shows the repeat-one icon in the active
	 * color, ALL_TRACKS the repeat icon in the active color, OFF the repeat icon in the inactive
	 * color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service first and then on our playlist, saves its name, and toasts for
	 * non-empty text. The onClick indicator cycle reads the saved value back through
	 * getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		// Save preferences.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY,
				MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE, newMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * okListener gets both button clicks; each caller's listener tells them apart by the button
	 * id, and cancelling goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message)
				.a(okListener)
				.b(okListener)
				.setOnCancelListener(cancelListener);
		alertBuilder.create().show();
	}

	/**
	 * Keeps exactly one of play and pause visible. Pause shows only when audio plays and the
	 * service holds our playlist, so another playlist's playback leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the pause button when our playlist is the one playing.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when html is non-null and differs from the last failing uri. Example: lastBadHtml "u1"
	 * with html "u1" gives false, and null html also gives false.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = (html != null);

		if (isNew) {
			isNew = !html.equals(lastBadHtml);
		}

		return isNew;
	}

	/**
	 * Used when the app may not write system settings. A confirm dialog opens the system
	 * write-settings screen for this package, and onActivityResult with code 50 resumes the
	 * pending request.
	 */
	private void setAsSoundAfterSettingsPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		DialogInterface.OnClickListener confirmListener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
											  int id) {
						Intent intent;
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
								// 50 is the request code that onActivityResult checks on return.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
		showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
	}

	/**
	 * Makes newPlaylist the service's playlist while keeping the service on the track it is
	 * already playing. If the service holds an unrelated playlist (not equal, and not the same one
	 * per isSamePlaylist), the method returns and leaves the service alone. If the service has no
	 * playlist, newPlaylist is installed as is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service still holds our present playlist, the index search is skipped,
				// and the new playlist keeps its own index.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Search for the service's current item in the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item there is really the
					// service's current item; otherwise the current item is looked up in the new
					// playlist, first as an item, then by uri.
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// A search that finds nothing yields -1, which fails isValidIndex and leaves
					// the new playlist's index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes the service's playback state, so list rows show playing
				// or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached also when the service had no playlist, so newPlaylist is installed unchanged
			// in that case.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Reuses one Toast, so quick messages replace the text shown instead of queueing; null or
	 * empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int foregroundColor) {
		// Color.WHITE serves as the "no swatch" value: the active color then comes from the
		// toolbar theme's foreground, or stays as it was if the theme attribute does not resolve.
		if (foregroundColor == Color.WHITE) {
			int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, currentTheme));
			}
		} else {
			activeColor = foregroundColor;
		}
		// Inactive starts equal to active and is only derived from the theme when the theme
		// attribute resolves to non-zero.
		inactiveColor = activeColor;
		int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, currentTheme),
					activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator tint them by mode afterwards.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and,
	 * for ringtones only, a phone radio. Each failure shows a long toast; on success
	 * SetRingtoneService does the work and reports back by broadcast.
	 */
	private void setRingtoneFromItem(final int currentIndex, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(currentIndex)) {
					audioItem = playlist.getItem(currentIndex);
				}

				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// Ringtones need a phone radio, while notification and alarm sounds go
						// ahead without one.
						if (!isPhoneRadioAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The playlist folder is passed with the item so the service can
							// locate the file.
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		// Use text field if already hooked
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts a track by index. The item is taken from the adapter, and when that returns none, or
	 * no service is bound, only the playlist's current index changes.
	 */
	private void playTrackAt(int trackIndex) {
		// Set the Playlist track index to the one we were passed.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is set in onCreate, so this needs onCreate to have run.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) :
				null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoStart(false);

				// The service gets our playlist first, then a play intent carrying the track
				// index, so the index refers to this playlist.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX",
						trackIndex);
				startService(intent);

				// Dropping the cached title view makes updateSeekBar fetch the now-playing text
				// from the service again.
				titleView = null;  // clear any hook

				// Bind if necessary, else just update seek bar.
				if (!serviceBound) {
					// Binds with the play intent itself; the connection callback then refreshes
					// the seek bar instead of the else branch.
					serviceBindRequested = true;
					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Caches the view on first use; onStop does not clear it, unlike titleView and seekBar.
	 */
	private void setCurrentTimeText(String text) {
		// Use text field if already hooked
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds "audio_event" from the activity type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * statusText is stored even when the view is missing, so it is saved in the bundle and
	 * compared with the no_track text by the receivers.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. Refresh progress shows until PLAYLIST_EXPANDED, or an ERROR broadcast with
	 * ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio284747_PlaylistManager.class);
		// The expander playlist carries the same id as the one built in onCreate, plus the saved
		// modes and this class as owner, so isSamePlaylist can match the result.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio284747/playlist_770095_504518_284747";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Handed over through the manager's static current playlist before the intent starts; the
		// manager reads it from there.
		Audio284747_PlaylistManager.setCurrentPlaylist(expander.build());

		// Each extra names a resource array by id: files, titles, descriptions and track types.
		expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio284747_track_files);
		expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio284747_track_titles);
		expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio284747_track_descriptions);
		expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio284747_track_types);
		expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
				"Audio284747_playlist.json");
		// Saving is left to the expansion, so the PLAYLIST_EXPANDED handler does not save again.
		expandIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);
		showRefreshMenuItem();
	}

	/**
	 * Points the list at the current playlist, restores the saved scroll, and runs the fresh-start
	 * autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created once, with this activity as click and context-menu listener;
			// later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio284747));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore the saved scroll position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Reads the index written by savePlaylistScrollPosition, defaulting to the top.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Same autoplay rule as onServiceConnected; whichever path sees playlist and service
			// together first plays track 0 and clears the flag.
			if (needsPlaylistLoad && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				needsPlaylistLoad = false;
			}
		}
	}

	/**
	 * Reads the saved repeat mode name, defaulting to OFF. The fallback chain runs only when no
	 * preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFERENCE,
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, defaulting to SEQUENTIAL. Renaming PlaylistMode constants breaks
	 * saved values.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode
			// name.
			shuffleMode = Playlist.PlaylistMode.valueOf(preferences.getString(PLAYLIST_MODE_PREFERENCE,
					Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves scroll, playback state and current track to the activity's own preferences; nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaylistScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as in an empty list, so 0 is stored.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The enum name is stored, so renaming a playback state constant changes
						// what is saved.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as ours, whether playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier releases need no such grant, so
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stops blinking and forces the label visible, since the blinker may have stopped on a hidden
	 * tick.
	 */
	private void stopBlinkAndShow() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhoneRadioAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view.
	 */
	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			// Clearing the flag keeps onCreateOptionsMenu from expanding it a second time.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// Menu not created yet; show progress once it is.
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any pending request, so a menu built later shows no progress.
	 */
	private void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Resets seek bar and label to zero without asking the service.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service, and wires user seeking.
	 */
	private void updateSeekBar() {
		// Looked up every time because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Enabled only when the service holds our playlist, so another playlist's progress is
			// never shown here.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Until the player is prepared, duration and position are not read and progress
				// stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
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

					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set again on every call, and seeks only for user drags.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Whether the service holds our playlist is checked again on each drag,
						// since it may have changed since the listener was set; the label follows
						// the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				// Play and pause visibility also follow the service whenever the bar is synced.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Stores our playlist as the manager's current one, then asks it to save to the JSON file;
	 * that order is needed because the service reads the static playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.action.SAVE",
				null, this, Audio284747_PlaylistManager.class);
		saveIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME",
				"Audio284747_playlist.json");
		Audio284747_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Indicators reflect the saved preferences, not the playlist's own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Handles clicks on the transport controls and mode indicators wired in onCreate.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Play installs our playlist and starts at its current index, or at 0 when there
				// is no playlist, with player type 0.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;

						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE",
								0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// When the service plays our playlist, previous and next go to the service;
				// otherwise only our playlist's current index moves and rows are redrawn, and
				// nothing starts playing.
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
				case R.id.indicator_shuffle:
					Playlist.PlaylistMode currentMode = getShuffleMode();

					if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
						setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				case R.id.indicator_repeat:
					Playlist.RepeatMode currentRepeatMode = getRepeatMode();

					switch (currentRepeatMode) {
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
					}
					break;
				default:
			}
		}
	}

	@Override
	public final void onItemClick(int currentIndex) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (currentIndex >= 0) {
			playTrackAt(currentIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a track's context menu with the group as action and the item id as track index; an
	 * invalid index or no playlist leaves the menu empty.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int currentIndex) {
		if (playlist != null && playlist.isValidIndex(currentIndex)) {
			AudioItem audioItem = playlist.getItem(currentIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The info entry is added only when the item exists; otherwise the header falls
				// back to a generic title.
				menu.add(TRACK_CONTEXT_MENU_INFO, currentIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, the same check setRingtoneFromItem
			// makes.
			if (ringtoneMenuEnabled && isPhoneRadioAvailable()) {
				menu.add(MENU_GROUP_SET_RINGTONE, currentIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION, currentIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_SET_ALARM, currentIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, currentIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284747_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * setAsSoundAfterSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen.
		if (requestCode == 50) {
			// With the grant, the pending request goes on to the storage-permission step; without
			// it, the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id is the track index given in onCreateTrackMenu. -1 means there is no
	 * track, and the item goes to the superclass like any unknown group.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Holds whether this switch consumed the item; every known group sets it.
		boolean handled = false;
		int currentIndex = item.getItemId();

		if (currentIndex != -1) {
			switch (item.getGroupId()) {
				// Each set-sound group needs write-settings access first, then storage permission,
				// and is consumed even when disabled so the superclass never sees it.
				case MENU_GROUP_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(MENU_GROUP_SET_RINGTONE, currentIndex);
						} else {
							setAsSoundAfterSettingsPermission(MENU_GROUP_SET_RINGTONE, currentIndex);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_SET_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(MENU_GROUP_SET_NOTIFICATION, currentIndex);
						} else {
							setAsSoundAfterSettingsPermission(MENU_GROUP_SET_NOTIFICATION, currentIndex);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_SET_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(MENU_GROUP_SET_ALARM, currentIndex);
						} else {
							setAsSoundAfterSettingsPermission(MENU_GROUP_SET_ALARM, currentIndex);
						}
					}
					handled = true;
					break;
				// Shares the track's text through an ACTION_SEND chooser, or shows an error toast
				// when there is no playlist or item.
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem item2 = playlist.getItem(currentIndex);

							if (item2 != null) {
								String subject = describeItem(item2);
								// An empty subject falls back to "listening to" plus the app name.
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, AppNameHelper.getAppName(this,
											accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								// Show error toast.
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							// Show error toast.
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						// Start share intent (if created).
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				// Only shows the progress dialog; onPrepareDialog starts the matching loader for
				// pendingTrackInfoItem.
				case TRACK_CONTEXT_MENU_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();

							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				// Download and play only items that are cacheable and not live streams; a bound
				// cache service is called directly, otherwise an intent starts the cache service
				// with AUTOPLAY.
				case TRACK_CONTEXT_MENU_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentIndex);

						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true);
									} else {
										Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY",
												true);
										startService(intent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}

					handled = true;
					break;
				case TRACK_CONTEXT_MENU_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentIndex);

						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, false);
									} else {
										Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}
					}

					handled = true;
					break;
				// Cancelling needs a bound cache service; without one the item is just consumed.
				case TRACK_CONTEXT_MENU_CANCEL:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(currentIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				// Play and resume both restart through playTrackAt, so resume starts from the
				// service's handling of a new play request.
				case TRACK_CONTEXT_MENU_PLAY:
					playTrackAt(currentIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case TRACK_CONTEXT_MENU_RESUME:
					playTrackAt(currentIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case TRACK_CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen index is its current track.
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(currentIndex);

						// Example: pause on row 3 while the service plays row 5 of this playlist
						// does nothing.
						if (isPlaying) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case TRACK_CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(currentIndex);

						if (isPlaying) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				// Reset rewinds playback when the row is the current track, and sets the cached
				// progress for its uri to 0 when the cache service is bound.
				case TRACK_CONTEXT_MENU_RESET:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(currentIndex);
						boolean cueReset = false;

						if (isPlaying) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(currentIndex), 0);
							}
							cueReset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(currentIndex), 0);
							cueReset = true;
						}

						// Rows are redrawn only when something was actually reset.
						if (cueReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deletes the cached file directly through a bound cache service, or by a DELETE
				// intent otherwise.
				case TRACK_CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				// Unknown groups return the superclass result straight away.
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the controls, restores saved state, and picks the playlist source, either loading or
	 * expanding through the manager or building directly; service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio284747_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();

			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Hook play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Hook pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Hook prev button.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Hook next button.
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Hook shuffle indicator.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		// Hook repeat indicator.
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Hook list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info dialog is being restored.
		boolean resuming = false;

		if (accentColor == -1) {
			accentColor = AppNameHelper.getAppNameResId(this);
		}

		// Restores dialog, status and refresh-menu state saved by onSaveInstanceState, using the
		// same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Resuming when a fetch was in progress or the info dialog was open.
			resuming = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// A restored title is put back into the view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start autoplays track 0.
		needsPlaylistLoad = savedInstanceState == null;
		// When the manager is idle, this activity decides the playlist source; when it is busy,
		// its broadcast will deliver the playlist.
		if (!Audio284747_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio284747_track_types,
					R.array.Audio284747_track_files);
			// An expandable playlist is loaded from the saved JSON, and NOT_LOADED then triggers
			// expansion.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept any cached playlist when restoring track info.
				if (!showingTrackInfo && !resuming) {
					// Fresh starts accept a saved playlist up to one day old (86400000 ms).
					startPlaylistLoad(86400000L);
				} else {
					startPlaylistLoad(0L);
				}
			} else {
				// A playlist that is not expandable is built at once from the resource arrays. Its
				// id string must match the one used in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio284747/playlist_770095_504518_284747";

				Playlist.PlaylistExpander configured = expander.fromResources(this,
						R.array.Audio284747_track_files,
						R.array.Audio284747_track_titles,
						R.array.Audio284747_track_descriptions,
						R.array.Audio284747_track_types);
				configured.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				configured.shuffleMode = getShuffleMode();
				configured.repeatMode = getRepeatMode();
				configured.ownerClassName = getClass().getName();
				playlist = configured.build();

				refreshPlaylistAdapter();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the restored
			// flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio284747_track_types,
						R.array.Audio284747_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Progress is shown again while an expansion is still running.
			if (Audio284747_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Auto-insert ads into LinearLayout container
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		// Only the rotation is read from the display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// White means no swatch yet; onToolbarSwatchReady reapplies real colors later.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Creates the two dialogs; the track info content is filled in later by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.a()
						.setView(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Dismissing or cancelling clears the flag, so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// The indeterminate progress dialog; onPrepareDialog launches the loader each time it
			// is shown.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog = dialog2;
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running loader and removes the dialog, so the next
						// request rebuilds it and starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, tunes the share and refresh items, then defers to the superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareAction the share item is always an action with the share icon; otherwise
		// it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and any progress requested
		// earlier is replayed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshMenuItem();
			}
		} else {
			// Clearing the reference keeps showRefreshMenuItem from touching a removed item.
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running track info loader and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles menu items; anything not handled, including the shuffle items, also goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Repeat items act only with a playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Shares what is playing: the service's now-playing text when the player is prepared,
			// or else the playlist's current item.
			case R.id.share:
				String subject = "";
				// When prepared, the service's text is used even if it is playing another
				// playlist, and the no_track text is never shared.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					// A web uri is appended after a space, as in describeItem.
					if (item2 != null && item2.hasWebUri()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeItem wraps the subject in listening_to itself.
					subject = describeItem(playlist.getCurrentItem());
				}
				// Nothing to describe: fall back to the app name.
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppNameHelper.getAppName(this,
							accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
				break;
			// Saves the scroll position before rebuilding, so the list returns to the same row.
			case R.id.refresh:
				// Start playlist refresh (show progress bar).
				savePlaylistScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position on every pause so refreshPlaylistAdapter can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save list view scroll position before proceeding.
		savePlaylistScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog from the stored fields, or starts the loader behind the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (title aside) hides its heading, divider and text when the value is null or
		// empty; the title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView2 = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView2 != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView2.setText(trackInfoTitle);
					} else {
						titleView2.setText(getString(R.string.track_has_no_title));
					}
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore scroll position from archived value saved in Bundle.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout, when the
							// ScrollView has its content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The loader is chosen by item kind: live stream, packaged asset, or other uri.
			final AudioItem item2 = pendingTrackInfoItem;

			if (item2 != null) {
				// A live stream's uri is fetched remotely unless it failed before, in which case
				// the dialog shows without stream data.
				if (item2.type.isLiveStream()) {
					// Live stream: fetch the Shoutcast metadata.
					if (isNewBadHtml(item2.uri)) {
						// The item stays pending so a recreation while fetching restarts the
						// request.
						pendingTrackInfoItem = item2;

						final String htmlUri = item2.uri;
						TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
							@Override
							public void onBadContent(String uri) {
								// Records htmlUri, the item's uri captured above, so isNewBadHtml
								// skips it next time.
								lastBadHtml = htmlUri;
							}

							@Override
							public void onTrackInfoLoaded(TrackMetadata metadata) {
								showTrackInfoDialog(item2, metadata);
							}
						};
						// Kept in trackInfoTask so cancel, onDestroy and showTrackInfoDialog can
						// stop or clear it.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item2.uri});
					} else {
						// Metadata page failed before; show the dialog without it.
						showTrackInfoDialog(item2, TrackMetadata.empty());
					}
				} else {
					// Read the metadata from the asset or stream.
					pendingTrackInfoItem = item2;

					TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
						@Override
						public void onTrackInfoLoaded(TrackMetadata metadata) {
							showTrackInfoDialog(item2, metadata);
						}
					};

					// Assets are opened through AssetManager and passed to the loader as a file
					// descriptor.
					if (item2.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try {
							String assetUri = item2.uri;
							// The playlist folder prefixes the asset path. Example: folder "tones"
							// and uri "a.mp3" give "tones/a.mp3"; a null or empty folder leaves
							// the uri alone.
							String baseFolder = playlist != null ? playlist.folder : null;

							if (baseFolder != null && !"".equals(baseFolder)) {
								assetUri = baseFolder + "/" + assetUri;
							}

							AssetFileDescriptor assetFD = getAssets().openFd(assetUri);
							task.execute(new AssetFileDescriptor[]{assetFD});
						} catch (IOException e) {
							// On an open failure the fetch is dropped and the progress dialog is
							// removed, so no info dialog shows.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Removal is posted so it runs after showDialog has returned.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any other uri goes to the local loader as a string.
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item2.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item there is nothing to load, so the progress dialog is taken
				// down.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem;

				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				shuffleItem = subMenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem repeatItem;
				// Defaults to the off entry if the switch matches nothing.
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					default:
				}

				repeatItem = subMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is a MENU_GROUP value and pendingRingtoneType holds the track index; an
	 * empty or denied result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_SET_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
		// Cleared for every request code, so a later result never reuses a stale track index.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed according to the manager's
	 * last status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist when coming back.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio284747_PlaylistManager.getStatus(this);
			// EXPANDED re-expands from resources, SAVED reloads the saved JSON with the one-day
			// limit, and any other status leaves the playlist alone.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept over a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog, status and refresh state under keys that onCreate reads back; keys must match
	 * exactly there.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a fetch in progress is saved, so onCreate sees null otherwise.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the dialog shows; otherwise onCreate falls back
		// to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Archive scroll position so we can return there if reloading.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Dialog text is saved even when hidden, so a restored dialog redraws without fetching
		// again.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service, registers the three receivers, and syncs the seek bar; onStop undoes each
	 * step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is re-read on each start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBindRequested) {
			// Marked before bindService so a repeated onStart before connection does not bind
			// twice.
			serviceBindRequested = true;
			Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register receiver.
		if (audioReceiver == null) {
			// Service broadcasts for state, title, position, track and error; the null guard stops
			// a second registration before onStop has run.
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Register receiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connects too; with no service the seek bar is just disabled.
		updateSeekBar();
	}

	/**
	 * Saves state and releases the binding, receivers and view references taken in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist unless the playlist manager is busy with it.
		if (playlistExpandable && !Audio284747_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, since that work writes the file
			// itself.
			savePlaylist();
		}

		// Any running cache check is cancelled so it does not touch the list after stop.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinds a requested binding even before it connects, then clears both flags so onStart
		// binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister receiver.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next start looks the views up again.
		titleView = null;
		seekBar = null;

		// Collapses refresh progress; a running expansion shows it again from onCreate after
		// recreation.
		hideRefreshMenuItem();
	}

	/**
	 * Colors the controls from the toolbar swatch once it is computed.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A white background counts as no swatch and leaves the controls' background alone.
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Walks the playlist in the background, fixing cache flags and per-track cache states against
	 * current playback, and returns whether anything changed.
	 */
	final class CacheCheckTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads it with no null check.
		 */
		Audio284747 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Boolean result = null;
			boolean changed = false;

			// Needs both a playlist and a bound cache service; otherwise nothing changes and false
			// is returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean deleteMode = CacheSettings.isCleanupEnabled();
				boolean autoDownloadMode = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Playback states are only updated when the service holds this playlist.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When not playing, the current item is AudioItem.empty(), and matches is only
					// used together with playing.
					AudioItem audioItem = playing ? activity.audioService.getCurrentItem() : AudioItem
							.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so cancelling from onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item2 = activity.playlist.getItem(i);
						if (item2 != null) {
							String uri = item2.uri;
							boolean matches = item2.isSameAs(audioItem);

							// Get specific cache item if it exists.
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Clear the flag unless the file is kept locally.
								if (cacheItem.cached) {
									// The cached flag survives only when cleanup mode is on and
									// the cached file exists on disk; otherwise it is cleared.
									boolean saved = deleteMode && activity.cacheService != null && uri != null &&
											uri.length() > 0 &&
											(new File(activity.cacheService.getPath(uri))).exists();

									if (!saved) {
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								}

								// Change the state of cache items if necessary.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download, a QUEUED entry that is cacheable and not
								// live starts downloading; a PLAYING or STREAMING entry that is
								// not the current track is set to STOPPED.
								if (autoDownloadMode && state == CacheItem.CacheState.QUEUED) {
									if (item2.isCacheable() && !item2.type.isLiveStream()) {
										activity.cacheService.download(item2.uri, false, false);
									}
								} else if (
										(state == CacheItem.CacheState.PLAYING ||
												state == CacheItem.CacheState.STREAMING) &&
												!(playing && matches)
										) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Reset cache item's state if this is current item.
							if (playing && matches) {
								// The current track's state follows the service: STREAMING or
								// PLAYING while playing, PAUSED when paused; a stopped service
								// leaves it unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the flags are checked.
					int count = activity.playlist.size();
					// Without a service only the cached flags are checked, by the same rule.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item2 = activity.playlist.getItem(i);
						if (item2 != null) {
							String uri = item2.uri;

							// Get specific cache item if it exists.
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean saved = deleteMode && activity.cacheService != null && uri != null &&
											uri.length() > 0 &&
											(new File(activity.cacheService.getPath(uri))).exists();

									if (!saved) {
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			// Boxed as Boolean for the untyped AsyncTask result.
			result = changed;

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;

			// A cancelled task leaves the list alone; otherwise rows are redrawn only when
			// something changed.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces ours, a failed load
	 * falls back to expansion, and an expansion error hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only if it has none or the same one.
				boolean checkCurrentIndex = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences and override those saved in the loaded playlist;
				// checkCurrentIndex above was worked out against the old playlist before it is
				// replaced.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio284747_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Syncing keeps the service on its current track before the adapter switches
					// to the new playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// A loaded playlist is saved back at once through savePlaylist.
					savePlaylist();

					// The service gets the new playlist when it had none or held the old one of
					// the same id.
					if (checkCurrentIndex) {
						// Load same playlist in service.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, or too old: rebuild it from resources.
				expandPlaylist();
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service only if it has none or the same one.
				boolean checkCurrentIndex = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Same steps as the loaded case, except for saving, which the expansion already
				// does.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio284747_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (checkCurrentIndex) {
						// Load same playlist in service.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Ends the refresh progress whether or not a playlist arrived.
				hideRefreshMenuItem();
			} else if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284747.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, or valueOf throws; only
				// ERROR_EXPANDING ends the progress.
				final String t = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");

				if (t != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(t);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds our playlist, so another playlist's
			// playback does not move these controls.
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

			if (isCurrentPlaylist) {
				if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra must name an AudioService.PlaybackState constant, or valueOf
					// throws.
					String stateString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinkAndShow();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped clears the title unless it already shows the no_track text, and
						// resets the time.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinkAndShow();
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// updateSeekBar restarts the progress loop and refreshes duration.
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinkAndShow();
							break;
						// Paused hides the pause button and blinks the time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
					}

					// Rows redraw on every state change so each row's play state stays current.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra moves the bar to 0.
						int thisPosition = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);

						seekBar.setProgress(thisPosition);
						setCurrentTimeText(TimeFormat.format(thisPosition));
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string, and a real title is blanked while
					// the service is stopped and the shown status is a real title.
					if (titleText != null && titleText.length() != 0) {
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							titleText = "";
						}
					} else {
						titleText = getString(R.string.no_track);
					}
					setTrackTitle(titleText);
				} else if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action)
						&& "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a null message leaves the title
					// unchanged.
					String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}
}
