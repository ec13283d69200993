/*
 * Shows a list of audio tracks with a playback control bar and drives playback through a bound
 * AudioService. onStart binds that service and registers three broadcast receivers, and onStop
 * unbinds it and unregisters them. The playlist is either built at once from resource arrays or,
 * when those arrays mark it expandable, loaded or expanded by the Audio284732_PlaylistManager
 * service. That service's outcomes arrive as broadcasts, and the playlist itself passes through a
 * static current-playlist slot on the manager class. Each playlist the activity adopts is handed
 * to the audio service, whose broadcasts then update the seek bar, times, title and play/pause
 * buttons while it holds that same playlist. Long-pressing a track offers set-as-ringtone,
 * notification or alarm after permission steps, sharing, and a track-info dialog filled by an
 * asynchronous loader, while shuffle and repeat modes live in shared preferences and are re-read
 * on each use.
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

public class Audio284732 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts at -1 and is filled once in onCreate from AppNameHelper.getAppNameResId; it is passed
	 * back to AppNameHelper.getAppName to build the fallback share text.
	 */
	int appType = -1;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;
	/**
	 * True only for an onCreate without saved state. Whichever of setupAdapter or
	 * onServiceConnected first sees both a playlist and the service uses it to decide whether to
	 * auto-play track 0, then clears it so later calls do not start playback again.
	 */
	private boolean freshStart;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The list shown by the adapter; it can be replaced by the playlist manager's result or by the
	 * audio service's own copy when onServiceConnected finds it holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Together with pendingIndex, remembers a set-as request while permission prompts or the
	 * system settings screen are up; -1 means nothing is pending. Type codes 1, 2 and 3 stand for
	 * ringtone, notification and alarm and double as the permission request codes.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick successive mode changes replace the shown text
	 * instead of queuing a toast each.
	 */
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyColors, which runs at the end of onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Background color of the control bar, taken from onToolbarSwatchReady when it reports a
	 * swatch other than -1.
	 */
	private int toolbarColor;

	// Views
	protected RecyclerView recyclerView;
	/**
	 * Its first fully visible position is stored under "listIndex" by savePlaybackState and
	 * scrolled back to by setupAdapter.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
	 * it; startRefreshAnimation then only records the request in startProgressWhenReady.
	 */
	private MenuItem refreshItem;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, and saved
	 * across recreation under "StatusText".
	 */
	private String statusText;
	/**
	 * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
	 * the animation then, and starting or stopping the animation clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate or
	 * restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the resource arrays describe a playlist the manager service must expand; it chooses
	 * between the manager path and a direct build, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Cleared in onStop and looked up again on every refreshSeekBar call.
	 */
	private SeekBar seekBar;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most call sites check it for null since
	 * it stays null until the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects. The download, prefetch and delete actions in
	 * onContextItemSelected fall back to sending intents to AudioCacheService while it is null,
	 * whereas cancel, reset, hasLocalFile and CacheSyncTask skip their cache work.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBound is set in onServiceConnected; serviceStarting marks a bind in flight. onStart
	 * binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;

	/**
	 * Looked up lazily by setCurrentTimeText and setTotalTimeText and kept for reuse.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Cached by setTrackTitle; playTrack and onStop set it to null so refreshSeekBar fetches the
	 * title from the service again.
	 */
	private TextView trackTitleView;
	/**
	 * Feature switches: onCreateTrackMenu adds an entry only for an enabled action, and
	 * onContextItemSelected checks ringtone, notification, alarm and share again before acting.
	 * shareAsAction puts the share item on the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Toggled on each blink tick; the label is shown when this is true at the tick and hidden
	 * otherwise.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the main thread, where the activity is constructed, so posted work runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation, read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Only one of playButton and pauseButton is visible at a time; updatePlayButtons chooses
	 * which.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Asynchronous tasks
	private CacheSession cacheSession;
	/**
	 * The running track-info task; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo when results arrive.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable so that, after recreation,
	 * onCreate treats the info dialog as open and onPrepareDialog for id 3 can start the fetch
	 * again.
	 */
	AudioItem loadingItem;
	/**
	 * True while the info dialog (id 2) is up; set by showTrackInfo and cleared by the dialog's
	 * button and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts for the info dialog's sections; a null or empty value hides its section. All are saved
	 * and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description, read from the scroll view in onSaveInstanceState and
	 * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;

	/**
	 * URI of the last stream whose info fetch reported bad content; isNewHtml then skips a remote
	 * fetch for it. Volatile so a write on any thread is seen by the others.
	 */
	volatile String lastBadHtml;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Broadcast receivers
	/////////////////////////////////////////////////////////////////////////////////////////////

	private String typeName(int type)
	{
		// Maps a RingtoneManager type to its display name for the error toasts in
		// startSetRingtone. Any other value throws IllegalArgumentException, so callers must pass
		// TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION, never the activity's own codes 1 to 3.
		String ringtoneName = null;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				ringtoneName = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneName = getString(R.string.notification_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return ringtoneName;
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onStart registers it and
	 * onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent iIntent)
		{
			String action = iIntent.getAction();

			if (! "com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's outcomes. A loaded or expanded playlist replaces the
	 * activity's list, takes the saved shuffle and repeat modes, is matched to the audio service's
	 * position and becomes the adapter's data; a failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent iIntent)
		{
			String action = iIntent.getAction();

			if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: true only when the service exists
				// and either holds no playlist or holds the same one as the current list, so the
				// explicit hand-over below happens only when it would not displace a different
				// playlist.
				boolean updatedService = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updatedService = false;
				}

				// Read from preferences so the user's saved modes win over whatever the loaded
				// file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// Read from the manager class's static slot; null leaves the current list
				// untouched.
				Playlist loaded = Audio284732_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must follow the assignment above: synchronizePlaylist compares the service's
					// playlist with the playlist field to decide whether to carry the service's
					// current track over.
					synchronizePlaylist(playlist);

					// setupAdapter may also auto-play track 0 when this is a fresh start and the
					// service is connected.
					setupAdapter();
					applyShuffleIcon(getShuffleMode());
					applyRepeatIcon(getRepeatMode());
					// Writes the list with its applied modes back through the manager. The
					// expanded branch below does not save here; expandPlaylist already asks the
					// manager to save after expanding.
					savePlaylistToDisk();

					if (updatedService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshSeekBar();

					// If the service is paused on this playlist, the time label resumes blinking,
					// as it does on a Paused state broadcast.
					if ((audioService != null) && isCurrentPlaylistPlaying())
					{
						AudioService.PlaybackState playState = audioService.getState();

						if (playState == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the list is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same checks as the loaded case; this branch does not save, and it ends the
				// refresh animation even when no playlist is available.
				boolean updatedService = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updatedService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio284732_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchronizePlaylist(playlist);

					setupAdapter();
					applyShuffleIcon(getShuffleMode());
					applyRepeatIcon(getRepeatMode());

					if (updatedService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name, and PlaylistStatus.valueOf throws for a name
				// it does not know. Only ERROR_EXPANDING has an effect: it stops the refresh
				// animation started by expandPlaylist.
				String playlistStatusString = iIntent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.STATUS");

				if (playlistStatusString != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

					switch (playlistStatus)
					{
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

	/**
	 * Started when playback pauses and stopped on Preparing, Playing or Stopped; each tick flips
	 * the current-time label. Starting with blinkVisible false, the first tick hides the label and
	 * the second shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes seek bar and current time from the service and reposts itself every 1000 ms while
	 * the service is playing; once playback halts the chain ends, and refreshSeekBar starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service has no position; the bar gets that value and the label
					// shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Records the first fully visible row and, when a playlist exists, its playback state name and
	 * current index in the activity's private preferences. Called from onPause and before a manual
	 * refresh; nothing is written without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row, as with an empty list, gives -1; 0 is stored instead so
			// setupAdapter scrolls to the top.
			if (currentListIndex == -1) { currentListIndex = 0; }

			SharedPreferences sp = getPreferences(0);

			if (sp != null)
			{
				SharedPreferences.Editor prefEditor = sp.edit();

				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", currentListIndex);

					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the activity
					// moves on or the playlist is replaced.
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Starts a set-as request, where type 1, 2 or 3 selects ringtone, notification or alarm. With
	 * storage permission already granted it runs at once and clears the pending request. Otherwise
	 * it asks for the permission, using the type as request code so onRequestPermissionsResult can
	 * apply the same action to pendingIndex. For example, type 2 with index 5 and permission
	 * granted calls startSetRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestSetAs(int type, int index)
	{
		this.pendingType = type;
		this.pendingIndex = index;

		// Check for write file permission first
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission needed to write external media
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request) ,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the pendingType field, which still holds this request's
									// type unless another request replaced it while the dialog was
									// open.
									ActivityCompat.requestPermissions(Audio284732.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;
								default:
									// Any button other than the positive one abandons the request.
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					}
				);
			}
			else
			{
				// Request the permission; the callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Already have write file permission
			switch (type)
			{
				case 1:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				// Codes other than 1, 2 and 3 do nothing but still clear the pending request.
				default:
					break;
			}

			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	/**
	 * Only reached when canWriteSettings is false, which can happen only from API 23 on.
	 * Confirming opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then checks canWriteSettings and, if the right was granted, continues with
	 * requestSetAs on the stored pending values.
	 */
	private void requestWriteSettings(int type, int index)
	{
		this.pendingType = type;
		this.pendingIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request) ,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.appleapple"));
							startActivityForResult(settingsIntent, 50);
							break;
						}
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// ItemClickListener Interface method
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onItemClick(int whichTrack)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (whichTrack >= 0)
		{
			playTrack(whichTrack);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// TrackMenuListener Interface methods
	/////////////////////////////////////////////////////////////////////////////////////////////

	// Invoked when a list item is long-pressed to show a context menu
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int whichTrack)
	{
		// Group id carries the action and item id carries the track index, which
		// onContextItemSelected reads back. Nothing is added for an invalid index.
		if ((playlist != null) && (playlist.isValidIndex(whichTrack)))
		{
			AudioItem audioItem = playlist.getItem(whichTrack);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, whichTrack, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices that report a phone type; notification and alarm
			// are offered regardless.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, whichTrack, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, whichTrack, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, whichTrack, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, whichTrack, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio284732_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return(activityHelper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the write-settings screen opened by requestWriteSettings. If the user
		// granted the right and a request is pending, requestSetAs continues with the
		// storage-permission step; if not, the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingIndex != -1))
				{
					requestSetAs(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handle button clicks
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// Audio controls
			if (id == R.id.play)
			{
				// Nothing happens before the service is bound.
				if (audioService != null)
				{
					// Hands the service this activity's playlist before the play intent, so the
					// index in the intent refers to the list the user sees. Without a playlist the
					// index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Use existing playlist
					int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

					serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", currentTrackIndex);
					serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);

					startService(serviceIntent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, the service moves to the previous track;
				// otherwise only the local current index moves and the list is redrawn to mark it,
				// with no playback.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else
				{
					Toast.makeText(Audio284732.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Mirrors the previous button, with advance(MANUAL) moving the local index.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else
				{
					Toast.makeText(Audio284732.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles against the persisted mode from getShuffleMode, not the playlist's own
				// field.
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				// Turn on
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					String shuffleMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, shuffleMessage);
				}
				// Turn off
				else
				{
					String shuffleMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, shuffleMessage);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					// Next mode ONE_TRACK
					case OFF:
					{
						String repeatMessage = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
						break;
					}
					// Next mode ALL_TRACKS
					case ONE_TRACK:
					{
						String repeatMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
						break;
					}
					// Next mode OFF
					case ALL_TRACKS:
					{
						String repeatMessage = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
						break;
					}
					default:
						break;
				}
			}
		}

		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean retval = true;

		// The item id is the track index set by onCreateTrackMenu; an id of -1 means the item is
		// not a track action and goes to the base class.
		int whichTrack = menuItem.getItemId();

		if (whichTrack != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Ringtone
				case 1:
				{
					// Ringtone, notification and alarm share one path: without the write-settings
					// right, requestWriteSettings asks for it first and onActivityResult resumes
					// with requestSetAs; with it, requestSetAs goes straight on to the storage
					// permission.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(1, whichTrack);
						}
						else
						{
							requestWriteSettings(1, whichTrack);
						}
					}
					break;
				}

				// Notification sound
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(2, whichTrack);
						}
						else
						{
							requestWriteSettings(2, whichTrack);
						}
					}
					break;
				}

				// Alarm sound
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(3, whichTrack);
						}
						else
						{
							requestWriteSettings(3, whichTrack);
						}
					}
					break;
				}

				// Play
				case 14:
				// Groups 14 and 15 both play the track, like a tap on the row.
				case 15:
				{
					playTrack(whichTrack);

					eventName();
					getActivityTitleForAnalytics();

					break;
				}

				// Pause
				case 16:
				{
					// Acts only when the service holds this playlist and the track is its current
					// one; pausing any other row does nothing. Auto-start is switched off before
					// the pause intent is sent.
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(whichTrack))
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// Stop
				case 17:
				{
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(whichTrack))
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// Reset
				case 18:
				{
					// Rewinds a track: the playing track is sought to 0 in the service, and in
					// both cases its saved progress in the cache record is set to 0. The list is
					// redrawn only when something changed, so with no cache service and a
					// non-current track nothing happens.
					if ((audioService != null) && (playlist != null))
					{
						boolean needRefresh = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(whichTrack))
						{
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							// Also update the state in the cache record
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(whichTrack), 0);
							}

							needRefresh = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(whichTrack), 0);

								needRefresh = true;
							}
						}

						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) { adapter.notifyDataSetChanged(); }
						}
					}
					break;
				}

				// Download and play
				case 11:
				{
					// Only cacheable items that are not live streams are downloaded. A bound cache
					// service is called directly; otherwise an intent starts AudioCacheService
					// with the URI and AUTOPLAY true. Prefetch below differs only in passing false
					// where this passes true.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(whichTrack);

						if (audioItem != null)
						{
							if (audioItem.isCacheable() && ! audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent serviceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", true);

									startService(serviceIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}

				// Prefetch
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(whichTrack);

						if (audioItem != null)
						{
							if (audioItem.isCacheable() && ! audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent serviceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.AUTOPLAY", false);

									startService(serviceIntent);
								}
							}
						}
					}
					break;
				}

				// Cancel prefetch
				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent fallback.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(whichTrack);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				// Delete cached file
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(whichTrack);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.FROM_URI", audioItem.uri);

								startService(serviceIntent);
							}
						}
					}
					break;
				}

				// Track info
				case 6:
				{
					// Stores the item and shows the progress dialog (id 3); onPrepareDialog for
					// that id starts the matching loader, and showTrackInfo later swaps in the
					// info dialog.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(whichTrack);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							loadingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				// Share
				case 4:
				{
					// Builds the text from describeNowPlaying, falling back to "listening to" the
					// app name when empty. A missing item or playlist gets a toast instead, and no
					// share activity starts.
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(whichTrack);

							if (audioItem != null)
							{
								String shareContents = describeNowPlaying(audioItem);

								if (shareContents.length() == 0)
								{
									shareContents = getString(R.string.listening_to, AppNameHelper.getAppName(this, appType));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareContents);
							}
							else
							{
								Toast.makeText(Audio284732.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio284732.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				default:
				{
					retval = super.onContextItemSelected(menuItem);
				}
			}
		}
		else
		{
			retval = super.onContextItemSelected(menuItem);
		}

		return(retval);
	}

	// Invoked when the activity is created
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio284732_activity_title);

		// The control bar is inflated from a stub. NO_ID makes the inflated view keep the id from
		// its own layout rather than one set on the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			// inflate ViewStub before get view
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks keep buttons already found by updatePlayButtons; each control gets this
		// activity as its click listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Setup RecyclerView list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; many methods use recyclerView without a null
		// check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appType == -1)
		{
			appType = AppNameHelper.getAppNameResId(this);
		}

		boolean wasShowingTrackInfo;

		// Restores the info dialog texts and flags. The dialog counts as having been open if it
		// was showing or a fetch was in progress (loadingItem restored), which on the expandable
		// path makes the load's maximum age 0.
		if (savedInstanceState != null)
		{
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			loadingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			wasShowingTrackInfo = (loadingItem != null) ? true : showing;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			wasShowingTrackInfo = false;
		}

		// Only a start without saved state may auto-play track 0; see setupAdapter and
		// onServiceConnected.
		freshStart = savedInstanceState == null;

		// When the manager is not already loading, the arrays decide the path. An expandable
		// playlist is loaded from the saved file through the manager and arrives through
		// PlaylistManagerReceiver; otherwise the list is built from the arrays here and shown at
		// once.
		if (! Audio284732_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio284732_track_types, R.array.Audio284732_track_files);

			if (playlistExpandable)
			{
				// Show the loading animation
				needRefreshAction = true;
				// The usual maximum age is 86400000 ms, one day.
				loadPlaylist((! showingTrackInfo && ! wasShowingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);

				// expandPlaylist uses the same id string, so both paths build a playlist under one
				// id.
				loader.id = "Audio284732/playlist_770095_504518_284732";

				Playlist.PlaylistExpander tracks = loader
						.fromResources(this, R.array.Audio284732_track_files, R.array.Audio284732_track_titles, R.array.Audio284732_track_descriptions, R.array.Audio284732_track_types);

				tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();

				setupAdapter();
			}
		}
		else
		{
			// A load is already running, so no new request is sent. On a start without saved state
			// the flags are recomputed, since none were restored.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio284732_track_types, R.array.Audio284732_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist is already being expanded
			if (Audio284732_PlaylistManager.isExpanding(this))
			{
				// Only expansion shows the refresh animation here.
				startRefreshAnimation();
			}
		}

		// turn on volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads ads into R.id.contentAdLayout.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 means use the theme's colors
		applyColors(-1);
	}

	// Create the Dialog window
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Dialog 2 shows the track info view; dialog 3 is the indeterminate progress shown while
		// the info loads. Both are managed dialogs, so onPrepareDialog runs each time either is
		// shown.
		switch (id)
		{
		// Track info
		case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);

				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.a()
					.setView(trackInfoView)
					.a(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Clearing the flag keeps onSaveInstanceState and onCreate from
								// treating the dialog as open.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
			}
			break;

		// Getting track info
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one. Without a running loader
						// the cancel only dismisses it.
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							loadingItem = null;

							removeDialog(3);
						}
					}
				});
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return(dialog);
	}

	// Create the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the toolbar with a share icon; with shareAsAction off it is
		// removed.
		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set; a refresh requested before
		// the menu existed starts its animation now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	// Release resources
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops any running info fetch and drops the item and service references.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		loadingItem = null;

		// Free up references
		audioService = null;
	}

	// Handle selection of an option menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;

		switch (item.getItemId())
		{
			// Always answers with a "no current track" toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position and playback state before expandPlaylist replaces the
				// list.
				savePlaybackState();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				retval = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Returns false so the base class also receives the item.
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				retval = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				retval = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items change the mode only when a playlist exists; otherwise the base
				// class handles the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				else
				{
					retval = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				else
				{
					retval = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				else
				{
					retval = false;
				}
				break;
			}

			case R.id.share:
			{
				String shareContents = "";

				// Prefers the service's now-playing text, skipping the "no track" placeholder, and
				// appends the current item's web URI after a space. Title "Song" with web URI u
				// gives listening_to("Song"), a space, then u. Without a prepared service, the
				// playlist's current item is described instead.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						shareContents = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasWebUri())
					{
						if (shareContents.length() > 0)
						{
							shareContents += " ";
						}

						shareContents += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareContents = describeNowPlaying(playlist.getCurrentItem());
				}

				// Falls back to naming the app when no track gave any text.
				if (shareContents.length() == 0)
				{
					shareContents = getString(R.string.listening_to, AppNameHelper.getAppName(this, appType));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareContents);
				startActivity(shareIntent);

				retval = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				retval = true;
				break;
			}

			default:
			{
				retval = false;
				break;
			}
		}

		// Return false to allow normal menu processing to proceed, true to consume it here
		return(retval || super.onOptionsItemSelected(item));
	}

	// Invoked before the Activity is put in the background
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the scroll position for the next setupAdapter.
		savePlaybackState();

		retainingInstance = false;
	}

	// Invoke before a dialog is presented to update its contents
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Track info
		if (id == 2)
		{
			// Fills the info dialog from the trackInfo fields. Each optional section (artist,
			// album, year, stream status, description) shows heading, line and text only when its
			// field is non-empty and hides all three otherwise; a missing title shows the "no
			// title" text.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView;
				View labelView;
				View separatorView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				labelView = (View)trackInfoView.findViewById(R.id.artist_heading);
				separatorView = (View)trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = (View)trackInfoView.findViewById(R.id.album_heading);
				separatorView = (View)trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = (View)trackInfoView.findViewById(R.id.year_heading);
				separatorView = (View)trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = (View)trackInfoView.findViewById(R.id.description_heading);
				separatorView = (View)trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, once the description's
						// height is known.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the saved scroll position
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (separatorView != null)
					{
						separatorView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		// Getting track info
		else if (id == 3)
		{
			// A final local copy so the listeners below keep the item after showTrackInfo or a
			// cancel clears the field.
			final AudioItem loadingItem = this.loadingItem;

			if (loadingItem != null)
			{
				// Live streams fetch remote metadata unless their URI is the one last reported as
				// bad, in which case empty metadata is shown at once. A bad-content callback
				// records the URI, so the next attempt skips the fetch.
				if (loadingItem.type.isLiveStream())
				{
					if (isNewHtml(loadingItem.uri))
					{
						this.loadingItem = loadingItem;

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoLoader.Listener()
							{
								public void onTrackInfoLoaded(TrackMetadata trackMetadata)
								{
									showTrackInfo(loadingItem, trackMetadata);
								}

								public void onBadContent(String uri)
								{
									lastBadHtml = uri;
								}

								public void onError(String message)
								{
									showTrackInfo(loadingItem, TrackMetadata.empty());
								}
							}
						);

						trackInfoLoader = task;
						task.execute(loadingItem.uri);
					}
					else
					{
						showTrackInfo(loadingItem, TrackMetadata.empty());
					}
				}
				else
				{
					this.loadingItem = loadingItem;

					TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener()
					{
						public void onTrackInfoLoaded(TrackMetadata trackMetadata)
						{
							showTrackInfo(loadingItem, trackMetadata);
						}

						public void onError(String message)
						{
							showTrackInfo(loadingItem, null);
						}
					};

					// Assets are opened by path, with the playlist folder prefixed when non-empty:
					// folder "audio" and URI "a.mp3" open "audio/a.mp3". Other items are read by
					// URI through LocalTrackInfoTask.
					if (loadingItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

						trackInfoLoader = task;

						try
						{
							String assetFileName = loadingItem.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							String assetPathName = ((playlistFolder != null) && !"".equals(playlistFolder)) ? (playlistFolder + "/" + assetFileName) : (assetFileName);
							task.execute(getAssets().openFd(assetPathName));
						}
						catch (IOException e)
						{
							// On a failed open the state is cleared and showTrackInfo is posted
							// with null metadata, so the dialog still shows the title and
							// description.
							e.printStackTrace();

							trackInfoLoader = null;
							this.loadingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(loadingItem, null);
										}
									}
								);
							}
						}
					}
					else
					{
						LocalTrackInfoTask trackInfoTask = new LocalTrackInfoTask(callback);

						trackInfoLoader = trackInfoTask;
						trackInfoTask.execute(loadingItem.uri);
					}
				}
			}
			else
			{
				// With no item to load, the progress dialog is removed on a later pass of the
				// message loop rather than inside this prepare call.
				if (handler != null)
				{
					handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						}
					);
				}
			}
		}
	}

	// Invoked before the options menu is displayed.
	// Update the menu items in the options menu
	// before it is displayed
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem;
		SubMenu shuffleMenu;
		Playlist.RepeatMode repeatMode;
		Playlist.PlaylistMode shuffleMode;
		MenuItem repeatItem;
		SubMenu repeatMenu;
		MenuItem subItem;

		// Checks the submenu entry that matches the persisted shuffle mode.
		shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				shuffleMode = getShuffleMode();
				subItem = shuffleMenu.findItem((shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) { subItem.setChecked(true); }
			}
		}

		repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null)
			{
				int menuId;
				repeatMode = getRepeatMode();

				// A repeat mode outside the three known ones checks the "off" entry.
				switch (repeatMode)
				{
					case OFF:
					{
						menuId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						menuId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						menuId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						menuId = R.id.repeat_mode_off;
					}
				}

				subItem = repeatMenu.findItem(menuId);
				if (subItem != null) { subItem.setChecked(true); }
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from requestSetAs and pick the RingtoneManager type applied to
		// pendingIndex.
		switch (requestCode)
		{
			// If request is cancelled, the result arrays are empty
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared on every path, granted or not, including codes handed to
		// the base class.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status re-expands, SAVED reloads
		// the file with the one-day maximum age, and other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Audio284732_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	// Invoked when a saved instance is being restored
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	// Invoked when the activity starts to run
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// Invoked when changing orientation
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	// Invoked when a saved instance is saved
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch runs, so onCreate restores it only then.
		if (loadingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", loadingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The offset is read only while the dialog shows; otherwise no offset is saved and
		// onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Invoked when the activity becomes visible.
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the play mode preference on each start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds once per start, sending the START action and player type 0 with the bind intent;
		// BIND_AUTO_CREATE creates the service if it is not running.
		if ((! serviceBound) && (! serviceStarting))
		{
			serviceStarting = true;

			Intent serviceIntent =
				new Intent("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.audio.action.START", null, this, AudioService.class);

			serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered once and unregistered in onStop, so its field doubles as
			// the registered flag.
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");

			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar up to date when the service is already connected from before.
		refreshSeekBar();
	}

	// Invoked when the activity is no longer visible
	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved when the activity leaves the screen, unless the manager
		// is already saving.
		if (playlistExpandable && ! Audio284732_PlaylistManager.isSaving(this))
		{
			savePlaylistToDisk();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds a completed or a pending bind; both flags are reset so onStart binds again.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes later calls look them up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextSwatchColor)
	{
		LinearLayout controls;

		// -1 means no swatch color, and the control bar keeps its background. The text swatch is
		// passed on as is, and applyColors treats -1 as "use the theme".
		if (toolbarSwatchColor != -1)
		{
			toolbarColor = toolbarSwatchColor;

			controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(toolbarTextSwatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the fetched info and opens the info dialog. The loader and item are cleared at once,
	 * and the dialog work is posted to the handler so it runs on the main thread after the
	 * loader's callback returns.
	 */
	private void showTrackInfo(final AudioItem forItem, final TrackMetadata trackMetadata)
	{
		this.trackInfoLoader = null;
		this.loadingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					@SuppressWarnings("deprecation")
					public void run()
					{
						removeDialog(3);

						String endOfLine = System.getProperty("line.separator");

						// With metadata, a non-empty metadata title goes below the track title
						// after a blank line, so "Song" and "Morning Show" give "Song", two line
						// breaks, then "Morning Show". The stream status then gets five lines:
						// online or offline, current and unique listeners, peak, maximum and
						// bitrate.
						if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty()))
						{
							// Set the name of the current show
							if (trackMetadata.getTitle().length() > 0)
							{
								trackInfoTitle = forItem.title + endOfLine + endOfLine + trackMetadata.getTitle();
							}
							else
							{
								trackInfoTitle = forItem.title;
							}

							// Set the stream metadata
							trackInfoShoutcast =
								(trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endOfLine +
									getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)) + endOfLine +
									getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)) + endOfLine +
									getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)) + endOfLine +
									getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
						}
						else
						{
							trackInfoTitle = forItem.title;
							trackInfoShoutcast = "";
						}

						// Artist, album and year are always cleared here; only title, stream
						// status and description reach the dialog from this path.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						trackInfoDescription = forItem.description;

						// A new track's description starts at the top.
						trackInfoScrollY = 0;

						showingTrackInfo = true;

						showDialog(2);
						isNewHtml(forItem.uri);
					}
				});
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Playlist management
	/////////////////////////////////////////////////////////////////////////////////////////////

	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Asks the manager to load the saved playlist file, passing maxAgeMillisecs as the
		// MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the LOADED and NOT_LOADED
		// outcomes.
		Intent serviceIntent =
			new Intent
			(
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.LOAD",
				null,
				this,
				Audio284732_PlaylistManager.class
			);

		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284732_playlist.json");
		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(serviceIntent);
	}

	private void expandPlaylist()
	{
		// Starts a fresh expansion. A playlist carrying only the id, load mode, modes and owner
		// class goes into the manager's static slot before the intent is sent. The intent names
		// the resource arrays to expand from and asks for a save afterwards, and the animation
		// runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
		Intent serviceIntent =
			new Intent
			(
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio284732_PlaylistManager.class
			);

		Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);

		loader.id = "Audio284732/playlist_770095_504518_284732";
		loader.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		loader.shuffleMode = getShuffleMode();
		loader.repeatMode = getRepeatMode();
		loader.ownerClassName = getClass().getName();

		Audio284732_PlaylistManager.setCurrentPlaylist(loader.build());

		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284732_track_files);
		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284732_track_titles);
		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284732_track_descriptions);
		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284732_track_types);
		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284732_playlist.json");
		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the list: the first call creates the adapter, later calls swap its
	 * playlist. The scroll position saved in preferences is restored each time.
	 */
	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284732));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the last scroll position
			SharedPreferences sp = getPreferences(0);

			if (sp != null)
			{
				int listIndex = sp.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// On a fresh start with the service bound, track 0 starts when the service is stopped
			// or is paused on another playlist. A service playing, or paused on this same list, is
			// left alone; freshStart is cleared either way.
			if (freshStart && (playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
				{
					playTrack(0);
				}

				freshStart = false;
			}
		}
	}

	// Bring the new playlist's current track and state in line with the service's playlist, then hand it to the service
	private void synchronizePlaylist(Playlist newPlaylist)
	{
		// With no service or no new playlist nothing happens.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Compared with the playlist field, which the receiver has already set to
				// newPlaylist. When the service holds a different list that is not the same
				// playlist as newPlaylist, the method returns without handing it over.
				if (! servicePlaylist.equals(playlist))
				{
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only if it points at the item the service is
					// playing; otherwise that item is searched in the new list, first as an item
					// and then by URI. A service at index 3 on its playing item sets the new list
					// to 3; an item found only by URI at 5 sets 5.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state before it replaces the service's
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Applies a shuffle mode to the local list and the service's list, updates the icon, persists
	 * it under "PLAYLIST_MODE" and shows the message if any. Choosing SHUFFLE reshuffles the local
	 * list every time.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String shuffleMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) { playlist.shuffle(); }
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// The service's list is reshuffled only when there is no local list or its order
				// differs from the freshly shuffled local order.
				if
				(
					((playlist != null) &&
					 (servicePlaylist.hasSameOrder(playlist) == false)
					) ||
					(playlist == null)
				)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		applyShuffleIcon(shuffleMode);

		// Save the shuffle value to the preferences
		SharedPreferences prefs =
			getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((shuffleMessage != null) && (shuffleMessage.length() > 0))
		{
			showToast(shuffleMessage);
		}
	}

	/**
	 * Sets active and inactive colors and tints the control bar. Play, pause, prev, next, title
	 * and times take the active color; shuffle and repeat take the inactive one until
	 * applyShuffleIcon or applyRepeatIcon recolor them for their mode.
	 */
	private void applyColors(int color)
	{
		// -1 means take the color from the toolbar theme
		if (color == -1)
		{
			// A theme id of 0 means the attribute did not resolve, and activeColor keeps its
			// previous value.
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeId));
			}
		}
		else
		{
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			// The inactive color is computed from the theme color and the active color; without a
			// theme it equals the active color.
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), this.activeColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Private - Start the ringtone setting service.
	 * @param trackId
	 * @param ringtoneType
	 */
	private void startSetRingtone(int trackId, int ringtoneType)
	{
		// Is external storage mounted for read/write?
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Reached only with external storage mounted; it then needs a playlist and a valid
			// index. Live streams are refused, and a ringtone is refused on devices without a
			// phone type; notification and alarm sounds are allowed anywhere. The item, the
			// playlist folder and the RingtoneManager type go to SetRingtoneService.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);

						serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(serviceIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// The type name fills the message, so ringtoneType must be a RingtoneManager constant.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void applyShuffleIcon(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			// SHUFFLE only recolors; the drawable stays as set earlier, which the other cases set
			// to the shuffle icon.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setTotalTimeText(String newText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) { totalTimeView.setText(newText); }
	}

	/**
	 * The local index moves even when the service is not bound; the service is asked to play only
	 * when the adapter has an item at trackIndex and the service is connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) { playlist.setCurrentIndex(trackIndex); }

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if ((currentItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			// Auto-start is turned off, and the track index travels in the play intent.
			audioService.setAutoStart(false);

			Intent serviceIntent =
				new Intent
				(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);

			serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.TRACK_INDEX", trackIndex);

			startService(serviceIntent);

			trackTitleView = null; // Force setting up controls next time

			// If the service is not bound yet the same intent is used to bind; otherwise the seek
			// bar is refreshed for the new track.
			if (! serviceBound)
			{
				serviceStarting = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Stores the text in statusText even when the title view is missing, so it survives
	 * recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// The toast is created once with empty text and reused.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String eventName()
	{
		// Always returns "audio_event".
		return("Audio".toLowerCase() + "_event");
	}

	/**
	 * Builds the share text. A titled item gives the title plus brackets holding the non-empty
	 * artist, album and year joined by ", ", then a space and the URI for a web URI. Title "Song",
	 * no artist, album "Hits" and year "1999" give "Song (Hits, 1999)". Without a title the URI,
	 * or an empty string, is used.
	 */
	private String describeNowPlaying(AudioItem audioItem)
	{
		String title = "";

		if (audioItem != null)
		{
			title = audioItem.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String shoutcast = audioItem.year;

				boolean isArtist = (artist != null) && (artist.length() > 0);
				boolean isAlbum = (album != null) && (album.length() > 0);
				boolean isShoutcast = (shoutcast != null) && (shoutcast.length() > 0);

				if (isArtist || isAlbum || isShoutcast)
				{
					title += " (";

					if (isArtist)
					{
						title += artist;

						if (isAlbum)
						{
							title += ", " + album;
						}

						if (isShoutcast)
						{
							title += ", " + shoutcast;
						}
					}
					else if (isAlbum)
					{
						title += album;

						if (isShoutcast)
						{
							title += ", " + shoutcast;
						}
					}
					else if (isShoutcast)
					{
						title += shoutcast;
					}

					title += ")";
				}

				if (audioItem.hasWebUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					title = audioItem.uri;
				}
				else
				{
					title = "";
				}
			}
		}

		// A null item gives the listening_to text with an empty title.
		return(getString(R.string.listening_to, title));
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not it is
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no runtime check, so the answer there is true.
	 */
	private boolean canWriteSettings()
	{
		return
		(
			(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
			((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Settings.System.canWrite(this))
		);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * NONE counts.
	 */
	private boolean hasTelephony()
	{
		boolean retval = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			retval = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return(retval);
	}

	/**
	 * True only for a non-empty URI whose cache path exists on disk while the cache service is
	 * bound.
	 */
	private boolean hasLocalFile(String uri)
	{
		return((cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists());
	}

	/**
	 * Expands the refresh item's action view; if the menu does not exist yet, remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses it and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Enabled only when the service holds this playlist. When the player is prepared the maximum
	 * becomes the duration and the position and both times are set, so duration 180000 with
	 * position 30000 puts the thumb one sixth along. A -1 from the service shows 0 and 0:00.
	 */
	private void refreshSeekBar()
	{
		seekBar = ((SeekBar)findViewById(R.id.seekbar));

		if (seekBar != null)
		{
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				// If the media player is prepared, update the span of the seek bar
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						setTotalTimeText(TimeFormat.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// If actively playing, tell the seek bar to keep updating
					if (audioService.isPlaying())
					{
						// Starts the once-a-second updates; progressRunnable keeps them going
						// while playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					// Otherwise set the seek indicator to 0
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Only user drags seek, and only when the
				// service holds this playlist; the time label follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && (audioService != null))
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);

				// Shows pause while playing, play otherwise.
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hand the current playlist to the playlist manager service to be saved to disk.
	 */
	private void savePlaylistToDisk()
	{
		// The playlist goes into the manager's static slot first; the SAVE intent with the file
		// name then tells the manager to write it.
		Intent serviceIntent =
			new Intent
			(
				"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284732.PlaylistManager.action.SAVE",
				null,
				Audio284732.this,
				Audio284732_PlaylistManager.class
			);

		serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.PlaylistManager.extra.FILENAME", "Audio284732_playlist.json");

		Audio284732_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	private void applyRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and
			// differ only in color, inactive for OFF and active for ALL_TRACKS.
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Reads "REPEAT_MODE" from the shared preferences file, defaulting to OFF; a stored name that
	 * is not a RepeatMode constant makes valueOf throw. The playlist and service fallbacks apply
	 * only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Get the repeat value from the preferences
		SharedPreferences prefs =
			getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			repeatMode =
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			repeatMode = ((playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
		}

		return(repeatMode);
	}

	/**
	 * Same scheme for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode shuffleMode = null;

		// Get the shuffle value from the preferences
		SharedPreferences prefs =
			getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			shuffleMode =
				Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			shuffleMode = ((playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.PlaylistMode.SEQUENTIAL));
		}

		return(shuffleMode);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Broadcast from audio service.
	/////////////////////////////////////////////////////////////////////////////////////////////

	private boolean isNewHtml(String html)
	{
		// True for any non-null URI except the one last reported as bad.
		return((html != null) && ! html.equals(lastBadHtml));
	}

	/**
	 * Reacts to the audio service's broadcasts only while the service holds this activity's
	 * playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent iIntent)
		{
			String action = iIntent.getAction();

			if (isCurrentPlaylistPlaying())
			{
				if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = iIntent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
					iIntent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.PLAYER_TYPE", 0);

					// The state extra must name a PlaybackState constant; valueOf throws on a null
					// or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state)
					{
						// Preparing shows the new title, the pause button and a steady time label
						// reset to 0:00.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);

							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							break;
						}
						case Playing:
						{
							// Playing refreshes the whole seek bar, which also restarts the
							// once-a-second updates.
							refreshSeekBar();

							updatePlayButtons(true);

							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused:
						{
							updatePlayButtons(false);

							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;
						}
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayButtons(false);

							// A stop ends the blink and shows the time label; only the Paused state
							// blinks it.
							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it already shows the "no track" text.
							if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						default:
							break;
					}

					// Every state change redraws the list so rows can reflect the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = iIntent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = iIntent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.NOW_PLAYING_TEXT");

					// Empty text shows "no track"; while stopped, real text becomes an empty title
					// unless the title already reads "no track".
					if ((title == null) || (title.length() == 0))
					{
						title = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}

					setTrackTitle(title);
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.ERROR".equals(action))
				{
					String errorMessage = iIntent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local list, updates the icon, persists it
	 * under "REPEAT_MODE" and shows the message if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		applyRepeatIcon(repeatMode);

		// Save the repeat value to the preferences
		SharedPreferences prefs =
			getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((repeatMessage != null) && (repeatMessage.length() > 0))
		{
			showToast(repeatMessage);
		}
	}

	/**
	 * Uses one listener for both buttons, which tells them apart by its which argument; the cancel
	 * listener handles back or an outside tap.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.a(clickListener)
			.b(clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();

		return;
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// Pause is shown only while playing this playlist; a service playing another list leaves
		// the play button here.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Methods for asynchronous operations
	/////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent iIntent)
		{
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background. The owner field
	 * must be set before execute, since doInBackground reads everything through it. It returns
	 * Boolean true when any record changed, and onPostExecute then redraws the list unless
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio284732 owner;

		// Invoked to do work in the background
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean madeAnyChanges;

			if ((owner.playlist != null) && (owner.cacheService != null))
			{
				boolean deleteEnabled = CacheSettings.isCleanupEnabled();
				boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

				String uri;
				CacheItem.CacheState cacheState;

				// With the service, each track is checked until cancelled. Cached flags without a
				// local file are cleared, queued cacheable non-live items start downloading when
				// prefetch is on, and playing or streaming records of non-current tracks become
				// stopped. The current track of this playlist is then marked streaming, playing or
				// paused from the service.
				if (owner.audioService != null)
				{
					boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// When the service plays another list an empty item is used, so no track
					// counts as current.
					AudioItem currentItem =
							isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = owner.playlist.size();

					madeAnyChanges = false;

					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null)
						{
							// Check if we have cached this file
							uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (owner.cacheService.contains(uri))
							{
								CacheItem item = owner.cacheService.getItem(uri);

								if (item.cached)
								{
									// Verify the cache entry actually has the file
									boolean hasLocalFile = deleteEnabled && owner.hasLocalFile(uri);

									// With cleanup disabled hasLocalFile is false, so every cached
									// flag met here is cleared.
									if (! hasLocalFile)
									{
										owner.cacheService.setFlag(uri, false);
										madeAnyChanges = true;
									}
								}

								cacheState = item.state;

								// If queued for cache and prefetch is enabled, start the download
								if (prefetchEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && ! audioItem.type.isLiveStream())
									{
										owner.cacheService.download(audioItem.uri, false, false);
									}
								}
								// Mark as stopped if it is not the current track of the playing playlist
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									if (! isPlayingPlaylist || ! isCurrentItem)
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										madeAnyChanges = true;
									}
								}
							}

							// If this is the playing audio item for the current playlist, then
							// make sure the cache service knows we are playing this media
							if (isPlayingPlaylist && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										madeAnyChanges = true;
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										madeAnyChanges = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									madeAnyChanges = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the cached-flag check runs.
					int trackCount = owner.playlist.size();

					madeAnyChanges = false;

					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null)
						{
							// Check if we have cached this file
							uri = audioItem.uri;

							if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).cached)
							{
								// Verify the cache entry actually has the file
								boolean hasLocalFile = deleteEnabled && owner.hasLocalFile(uri);

								if (! hasLocalFile)
								{
									owner.cacheService.setFlag(uri, false);
									madeAnyChanges = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService audioCacheService = owner.cacheService;
				}

				madeAnyChanges = false;
			}

			return(new Boolean(madeAnyChanges));
		}

		@Override
		protected final void onCancelled()
		{

		}

		// Can use UI thread here
		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean updatedFileInfo = (Boolean)object;

			if ((! isCancelled()) && updatedFileInfo && (owner.recyclerView != null))
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Service connections
	/////////////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Invoked when the service connection is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Gets the service from the binder and syncs the UI. A non-empty service playlist that
			// is the same as the local one is adopted, so both share one object; an empty or
			// missing one receives the local list; a different non-empty one is left alone.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			refreshSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Blink the current position time label while paused
				if (blinkTimer != null) { blinkTimer.start(); }
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Adopt the service's copy when it holds this same playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}

				// Same fresh-start rule as setupAdapter; whichever runs first with both a playlist
				// and the service clears freshStart.
				if (freshStart)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
					{
						playTrack(0);
					}

					freshStart = false;
				}
			}

			// The icons follow the persisted modes.
			applyShuffleIcon(getShuffleMode());
			applyRepeatIcon(getRepeatMode());
		}

		// Invoked when a service connection disconnects
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Invoked when the cache service is connected
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Passes this activity's cache file name to requestCache once connected.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.requestCache("Audio284732_cache.dat");
		}

		// Invoked when a service connection disconnects
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache session is dropped along with the connection.
			cacheSession = null;
		}
	};
}
