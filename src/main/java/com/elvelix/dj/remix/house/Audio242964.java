package com.elvelix.dj.remix.house;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Activity that shows one playlist and drives a bound AudioService. The service may be playing
 * another playlist, so most controls check isPlayingThisPlaylist() first and otherwise only move
 * the local cursor. Dialog id 2 is the track info dialog; id 3 is the progress dialog whose
 * preparation starts the metadata fetch.
 */
public class Audio242964 extends AndromoActivity
	implements View.OnClickListener,
	           PlaylistAdapter.ItemClickListener,
	           PlaylistAdapter.ContextMenuListener
{
	// Instance variables: configuration:
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Instance variables: loading and saving state:
	private boolean initialLoad;
	private boolean retainingInstance;

	// Instance variables: interface elements:
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Instance variables: control buttons:
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme color has not been read yet; onCreate reads it once.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Fallback colors used until applyThemeColors() derives them from the toolbar theme. The icon
	 * updaters read these fields rather than recomputing them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	// Instance variables: saved state for permission requests:
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	// Instance variables: playlist:
	private Playlist playlist;
	private boolean playlistExpandable;

	// Instance variables: toolbar elements:
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was requested before the options menu existed;
	 * onCreateOptionsMenu() starts it then.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is only ever true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;

	// Instance variables: the seek bar and its associated elements:
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	// Instance variables: cache:
	private AudioCacheStore cacheCallback;

	// Instance Variables: player type:
	private PlayerType playerType = PlayerType.STREAM;

	// Instance variables: state for handling service broadcasts:
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	// Instance variables: the status text (title text):
	private String statusText;

	// Instance variables: toast messages:
	private Toast toast = null;

	// Instance variables: the service that plays the music:
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// Instance variables: the service that handles caching:
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	// Instance variables: the dialog that shows track info:
	      boolean showingTrackInfo;
	      int trackInfoScrollY;
	      String trackInfoTitle;
	      String trackInfoAlbum;
	      String trackInfoArtist;
	      String trackInfoYear;
	      String trackInfoShoutcast;
	      String trackInfoDescription;
	      View trackInfoView;
	      AudioItem trackInfoItem;
	      /**
	       * Uri of a stream whose metadata is not fetched again; isDifferentFromLastBad() compares
	       * against it. It is saved and restored across recreation.
	       */
	      volatile String lastBadHtml;
	      TrackInfoTask trackInfoTask;
	      
	// Instance variables: options menu configuration:
	private boolean shareMenuVisible = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Instance variables: state for the play/pause indicator blinker:
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the visibility of the current time text:
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	// Instance variables: handler for updating play state from current thread:
	private final Handler handler = new Handler();

	// Instance variables: the runnable that shows playback progress on the SeekBar:
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service reports playing, so a pause ends
		// the loop without an explicit cancel. Posting on the seek bar keeps it on the UI thread.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// -1 means the position is unknown and shows as "0:00".
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Instance variables: the display rotation:
	private int displayRotation = -1;

	/**
	 * Receives the player service and settles who owns the playlist. A service with an empty
	 * playlist takes ours. A service holding the same playlist lends us its instance, so the
	 * activity, the adapter and the service all share one current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service:
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// Set the bound flag:
			serviceBound = true;

			updateSeekBar();

			// If the service is paused, start the blinker:
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// The service has no playlist or an empty one, so set ours into it, initially to the first seek index:
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// The playlist in the service has something!:
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The service is playing the same playlist as this activity, use it as ours:
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Set the adapter to the same playlist:
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// If this is the initial load of the activity, start playing the first track if the
				// service is stopped or paused on another playlist:
				if (initialLoad)
				{
					if (audioService.isStopped() || ((audioService.isPaused())
						&& (!playlist.isSamePlaylist(audioService.getPlaylist()))))
					{
						playTrackAt(0);
					}
					// Cleared at once so that rebinding in a later onStart() does not start track
					// 0 again.
					initialLoad = false;
				}
			}

			// Set the icon colors:
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			// The icons follow the saved preferences rather than the service, so they match what
			// the next toggle will read.
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to this activity's own cache file; on disconnect the
	 * cache callback is dropped along with the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service:
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// Set the service bound flag:
			cacheServiceBound = true;

			// Switch the cache to something unique for this activity:
			cacheService.switchCache("Audio242964_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheCallback = null;
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", album "Live", artist "Band" and
	 * no year give "Song (Live, Band)". A web link adds a space and the uri. Without a title the
	 * uri alone is used. A text is wrapped in R.string.listening_to; without one the result is "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Build the now playing text:
		String nowPlayingText = "";
		if (item != null)
		{
			// Use the title and tags if there is a title:
			if ((item.title != null) && (item.title.length() > 0))
			{
				// Build the display text using the non-empty tag fields:
				nowPlayingText = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Check if any fields are non-empty:
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses are added only when at least one tag is present, so an empty
				// "()" never appears.
				if (hasAlbum || hasArtist || hasYear)
				{
					// Add the non-empty tag fields to the now playing text:
					String closer = ")";
					String separator = ", ";
					nowPlayingText += " (";
					if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasArtist)
						{
							nowPlayingText += (separator + artist);
						}
						if (hasYear)
						{
							nowPlayingText += (separator + year);
						}
					}
					else if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasYear)
						{
							nowPlayingText += (separator + year);
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += closer;
				}
				if (item.isRemote())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}

			// Possibly there are no tags, just use the filename:
			else
			{
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					nowPlayingText = item.uri;
				}
			}
		}

		// Wrap the now playing text, if any:
		if (nowPlayingText.length() > 0)
		{
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		}

		// Return the now playing text:
		return nowPlayingText;
	}

	/**
	 * Second permission gate for the ringtone actions, after the write-settings check. The pending
	 * fields are stored first because the grant can arrive later through
	 * onRequestPermissionsResult(), which reads them. permissionType doubles as the permission
	 * request code: 1 is ringtone, 2 is notification, 3 is alarm.
	 */
	private void saveWithStoragePermission(int permissionType, int trackIndex)
	{
		// Save the permission type and track index in case user has to grant the permission:
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		// Check if the permission has been granted:
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Permission not granted.

			// Should we show an explanation to the user?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show a dialog to request permission:
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						// On the positive button the pending values stay set so the permission
						// result can use them; every other exit clears them.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// If user rejects, return:
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}

								// If user approves, request the permission again:
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Request the permission.
									ActivityCompat.requestPermissions(Audio242964.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								}

								// Otherwise, probably only if user hits back, then return:
								default:
								{
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.

				// Request the permission. The result will be received in onRequestPermissionsResult():
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
		else
		{
			// The permission was previously granted:
			switch (permissionType)
			{
				// Ringtone:
				case 1:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				// Notification sound:
				case 2:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				// Alarm sound:
				case 3:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared only on the direct path; the request paths clear them in
			// onRequestPermissionsResult().
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio242964_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. Results come back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to PlaylistManagerReceiver. A max age of 0
	 * loads regardless of age.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Request that the playlist be loaded:
		Intent i = new Intent("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.LOAD",
				null,
				this,
				Audio242964_PlaylistManager.class);
		// Same file name that savePlaylist() and expandPlaylist() use.
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242964_playlist.json");
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code passed with the write settings screen in
		// requestWriteSettingsAndSave().
		switch (requestCode)
		{
			// Returning from the write settings screen:
			case 50:
			{
				// Check if the permission is now granted:
				if (canWriteSettings())
				{
					// Save the ringtone if there was a pending file save action:
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
					{
						// Write settings are granted, so the saved action continues with the
						// storage permission step. Both values must be set, since -1 marks nothing
						// pending.
						saveWithStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					// Permission denied.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		// Let the superclass handle the result too:
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Set the current playlist:
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// Start the service:
						Intent intent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						// Playback resumes at the playlist's current index, or at 0 without a
						// playlist.
						int index;
						if (playlist != null)
						{
							index = playlist.getCurrentIndex();
						}
						else
						{
							index = 0;
						}
						intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", index);
						intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
						startService(intent);

						// Build the analytics event details:
						buildEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				}

				case R.id.prev:
				{
					// When the service is on another playlist, prev and next only move this
					// playlist's cursor and redraw; nothing starts playing.
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceCause.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					// Two-state toggle read from preferences, so it flips whatever was last saved
					// rather than the playlist's own field.
					Playlist.ShuffleMode shuffleMode = loadShuffleMode();
					String text;
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						text = getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						text = getString(R.string.audio_shuffle_is_off);
					}
					setPlaylistMode(shuffleMode, text);
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = loadRepeatMode();
					String text;
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					switch (repeatMode)
					{
						case OFF:
						{
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							text = getString(R.string.repeating_current_song);
							setRepeatMode(repeatMode, text);
							break;
						}

						case ONE_TRACK:
						{
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							text = getString(R.string.repeating_all_songs);
							setRepeatMode(repeatMode, text);
							break;
						}

						case ALL_TRACKS:
						{
							repeatMode = Playlist.RepeatMode.OFF;
							text = getString(R.string.repeat_is_off);
							setRepeatMode(repeatMode, text);
							break;
						}

						// This is just in case the enum changes:
						default:
						{
							break;
						}
					}
					break;
				}
			}
		}
	}

	private static boolean defaultEnabled = true;
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * The controls and the recycler are set up before saved state is restored and the playlist is
	 * built or loaded, because refreshPlaylistView() needs recyclerView and layoutManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the activity title:
		setToolbarTitle(R.string.Audio242964_activity_title);

		// Initialize the controls:
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id from the layout; onToolbarSwatchReady() looks
			// the root up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set the play and pause button listeners:
		if (playButton == null)
		{
			// Lazy lookup; updatePlayPauseVisibility() does the same, so either may run first.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Set the prev and next button listeners:
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		// Set the shuffle and repeat button listeners:
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Initialize the activity:
		recyclerView = findViewById(R.id.recycler);
		// A fixed size lets the list skip relayout when the adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the theme color:
		if (themeColor == -1)
		{
			themeColor = AppInfo.getThemeColor(this);
		}

		// Restore any saved state:
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A showing dialog and an unfinished fetch both count as pending track info; either
			// makes the playlist load below ignore age.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set the loading flag:
		initialLoad = (savedInstanceState == null);

		// If the playlist manager is already loading a playlist, don't load it from file, otherwise load it now:
		boolean reloading = Audio242964_PlaylistManager.isLoadingOrExpanding(this);
		// Only one load runs at a time; when the manager is already loading, its broadcast
		// delivers the playlist. initialLoad, set just above, is true only without saved state, so
		// only a fresh start autoplays track 0.
		if (!reloading)
		{
			// Determine if the playlist can be expanded:
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio242964_track_types,
					R.array.Audio242964_track_files);

			if (playlistExpandable)
			{
				// Load the playlist:
				refreshNeeded = true;
				// One day is the maximum age handed to the playlist manager.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || trackInfoPending)
				{
					// Track info is being shown, load regardless of age:
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist from the resources and set it:
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same name that expandPlaylist() gives the manager's playlist.
				builder.id = "Audio242964/playlist_723357_633959_242964";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio242964_track_files,
						R.array.Audio242964_track_titles,
						R.array.Audio242964_track_descriptions,
						R.array.Audio242964_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				// Set the playlist into the adapter:
				refreshPlaylistView();
			}
		}
		else
		{
			// The playlist is loading in the playlist manager already...

			if (savedInstanceState == null)
			{
				// Determine if the playlist can be expanded:
				refreshNeeded = Playlist.isExpandable(this,
						R.array.Audio242964_track_types,
						R.array.Audio242964_track_files);
				// Only on a fresh start; after recreation the restored flags stay as they were.
				playlistExpandable = refreshNeeded;
			}

			// Since we're reloading a playlist, check if the refresh animation should run:
			if (Audio242964_PlaylistManager.isExpanding(this))
			{
				// Resumes the spinner for an expansion still running; if the menu isn't built yet,
				// progressPending holds the request.
				startRefreshAnimation();
			}
		}

		// Make the activity volume control keys control the music stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad:
		AdHelper.setupContentAd(this, findViewById(R.id.contentAdLayout));

		// Get the display rotation for later use:
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply the theme colors:
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		switch (id)
		{
			// Create the dialog that displays file or stream metadata:
			case 2:
			{
				// Kept in a field so onPrepareDialog() and onSaveInstanceState() can reach its
				// fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both close paths clear the flag, so the dialog is not restored after
							// a configuration change.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				d = builder.create();
				break;
			}

			// Create the dialog that causes the metadata to be fetched:
			case 3:
			{
				// This dialog only shows progress. The fetch itself starts in onPrepareDialog()
				// for id 3, which runs on every showDialog(3).
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the task, if it's started already:
						if (trackInfoTask != null)
						{
							// Stop getting metadata:
							trackInfoTask.cancel(true);
							// removeDialog() below drops the cached dialog, so the next
							// showDialog(3) builds a fresh one.
							trackInfoTask = null;
							trackInfoItem = null;

							// Remove the metadata dialog:
							removeDialog(3);
						}
					}
				});
				d = progressDialog;
				break;
			}

			// Otherwise, do the default:
			default:
			{
				d = super.onCreateDialog(id);
				break;
			}
		}
		return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Configure the options menu:
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// If the activity wants a refresh item, keep it, if not, remove it:
		if (refreshNeeded)
		{
			// Kept so the refresh spinner can be started and stopped. It stays null when the item
			// is removed, and startRefreshAnimation() then only sets progressPending.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Let the superclass finish configuring the menu:
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Release the service reference:
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		// Handle option selected:
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Get the current track text from the service or the playlist:
				String title = "";
				// The service's text is preferred when it has a track; the no_track placeholder
				// counts as no text.
				if ((audioService != null) && audioService.isPrepared())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
						(!nowPlayingText.equals(getString(R.string.no_track))))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					else
					{
						nowPlayingText = "";
					}
					title = nowPlayingText;

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildNowPlayingText(currentItem);
				}

				// If no track title found, use the name of the app:
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);

				result = true;
				break;
			}

			// Handle playback mode menu items:
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;
			}

			// Handle menu items:
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}

				result = true;
				break;
			}

			// The scroll position is saved first because the expansion replaces the playlist, and
			// refreshPlaylistView() scrolls back to the saved listIndex.
			case R.id.refresh:
			{
				// Save the list position:
				savePlaylistPosition();

				// Expand the playlist:
				expandPlaylist();

				// Build the analytics event details:
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
		}

		// Trigger parent action if necessary:
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saved on every pause so refreshPlaylistView() can restore the position later.
		super.onPause();

		// Save the list position:
		savePlaylistPosition();

		// Clear the retaining instance flag:
		retainingInstance = false;
	}

	/**
	 * Prepares the specified dialog for the first time or saved state has changed.
	 *
	 * @param id the dialog id
	 * @param dialog the dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Let the superclass prepare the dialog first:
		super.onPrepareDialog(id, dialog);

		// Fill in the track info dialog:
		if (id == 2)
		{
			// showingTrackInfo is false once the dialog has been closed, and the view is then not
			// refilled.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// Update the title:
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Update the artist display:
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// Heading, divider line and text are shown or hidden together, and an empty or
					// null value hides all three. The album, year, shoutcast and description
					// sections follow the same pattern.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					// Update the album display:
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					// Update the year display:
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					// Update the shoutcast display:
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Update the description field:
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll the track info to the proper position:
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog lays out its content.
								// It restores trackInfoScrollY saved in onSaveInstanceState().
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// Prepare the metadata progress dialog:
		else if (id == 3)
		{
			// Copied to a final local for the callbacks; showTrackInfo() clears trackInfoItem
			// itself once the result is in. A dialog restored before the playlist arrived is
			// prepared again by PlaylistManagerReceiver.
			final AudioItem item = trackInfoItem;
			if ((item != null) && (playlist != null))
			{
				// If stream, start async task:
				if (item.type.isStream())
				{
					// Only fetch metadata if there is a different stream than last time:
					boolean isDifferentStream = isDifferentFromLastBad(item.uri);
					// A uri equal to lastBadHtml skips the fetch and shows empty metadata. A null
					// uri takes the same path.
					if (isDifferentStream)
					{
						// Remember the URL that is being tested:
						trackInfoItem = item;

						// Create the task:
						MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(ResolvedTrack result)
							{
								showTrackInfo(item, result);
							}
						});
						trackInfoTask = task;
						task.execute(item.uri);
					}

					// The stream is the same as last time, just show the empty metadata:
					else
					{
						showTrackInfo(item, ResolvedTrack.empty());
					}
				}

				// If file, start async task:
				else
				{
					// Remember the URL that is being tested:
					trackInfoItem = item;

					// Create the callback:
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(ResolvedTrack result)
						{
							// Return the metadata:
							showTrackInfo(item, result);
						}
					};

					// If it's an asset, use the asset task:
					if (item.isAsset())
					{
						// Get metadata from asset file:
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try
						{
							// Get the filename:
							String filename = item.uri;

							// Use the folder if it has one:
							String folder = playlist.folder;
							// Asset paths are relative to the playlist folder: folder "music" and
							// uri "a.mp3" open "music/a.mp3".
							if ((folder != null) && (!"".equals(folder)))
							{
								filename = folder + "/" + filename;
							}

							// Start the task:
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								// Posted so the progress dialog is removed outside the prepare
								// call that is showing it.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										AlertDialog.Builder builder = new AlertDialog.Builder(Audio242964.this);
										builder.setTitle(R.string.audio_context_menu_track_info)
											.setMessage(R.string.file_could_not_be_opened)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
												}
											})
											.create().show();
									}
								});
							}
						}
					}

					// It's not an asset, use the regular task for files:
					else
					{
						// Get metadata from normal file:
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without an item there is nothing to fetch, so the same error dialog replaces the
				// progress dialog.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							AlertDialog.Builder builder = new AlertDialog.Builder(Audio242964.this);
							builder.setTitle(R.string.audio_context_menu_track_info)
								.setMessage(R.string.file_could_not_be_opened)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								})
								.create().show();
						}
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Find the appropriate shuffle mode menu item and check it:
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int checkItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				// Find it in the submenu and check it:
				MenuItem mi = sub.findItem(checkItem);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		// Find the appropriate repeat mode menu item and check it:
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkItem;
				switch (repeatMode)
				{
					// Unknown modes check the "off" item.
					case OFF:
					default:
					{
						checkItem = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						checkItem = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkItem = R.id.repeat_mode_all;
						break;
					}
				}

				// Find it in the submenu and check it:
				MenuItem mi = sub.findItem(checkItem);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the permission types from saveWithStoragePermission(). The
		// track index comes from pendingTrackIndex, set before the request was made. Pending
		// values are cleared below even when the grant is refused.
		switch (requestCode)
		{
			// RINGTONE:
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			// NOTIFICATION_SOUND:
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			// ALARM_SOUND:
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Remove the temporary data:
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists go through the playlist manager. EXPANDED runs the expansion
		// again; SAVED reloads the file with the same 24 hour limit as onCreate.
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio242964_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set the retaining instance flag in case an alternative callback is called first:
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save instance state components to the outState bundle:
		super.onSaveInstanceState(outState);

		// Save the info for populating the track info dialog:
		if (trackInfoItem != null)
		{
			// Present only while a fetch is pending; onCreate treats its presence as track info
			// pending.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// These key spellings, LastBad7Html included, must match the reads in onCreate().
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll position is read only while the dialog shows; otherwise the last
					// stored value is saved.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the progress pending flag:
		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		// Save the refresh needed flag:
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		// Save the playlist expandable flag:
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text:
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a changed preference applies when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the music service, if it isn't bound already:
		if (!serviceBound && !serviceStarting)
		{
			// serviceStarting blocks a second bindService() before onServiceConnected() arrives;
			// onStop() resets both flags.
			serviceStarting = true;

			// Bind to the service:
			Intent i = new Intent("com.elvelix.dj.remix.house.audio.action.START",
					null,
					this,
					AudioService.class);
			i.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from the services:
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered once per start, then unregistered and nulled in
			// onStop(), so the null checks keep registration paired.
			IntentFilter filter = new IntentFilter(
				"com.elvelix.dj.remix.house.broadcast.STATE_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvelix.dj.remix.house.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		// This also finds the seek bar again after onStop() nulled it.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// If the playlist manager isn't saving already, save the playlist to file
		// so the next startup can restore state:
		if (playlistExpandable && (!Audio242964_PlaylistManager.isSavingOrExpanding(this)))
		{
			// Persisted so the next start can load instead of expanding; skipped when the manager
			// is already saving.
			savePlaylist();
		}

		// Cancel the cache task and unregister from the services:
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceStarting)
		{
			// serviceStarting is reset too, so the next onStart() binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear the track progress views:
		trackTitleView = null;
		// Views dropped here are looked up again by setTrackTitle() and updateSeekBar().
		seekBar = null;

		// This also clears progressPending.
		stopRefreshAnimation();

		// The blink starts again from onServiceConnected():
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int selectedColor, int textColor)
	{
		// Set the background and text colors:
		if (selectedColor != -1)
		{
			// -1 means no swatch color was chosen, and the controls keep their background.
			toolbarColor = selectedColor;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the correct color to the controls:
		applyThemeColors(textColor);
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
	 * The menu item id carries the list position and the group id carries the action. Items built
	 * in populateTrackContextMenu() use groups 1, 2, 3, 4 and 6. A position of -1 and any unknown
	 * group go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		// Get the position from the item:
		int position = item.getItemId();
		if (position != -1)
		{
			// Process the menu item by its group ID:
			switch (item.getGroupId())
			{
				// Track info:
				case 6:
				{
					// Get the selected playlist item:
					AudioItem playlistItem = null;
					if (playlist != null)
					{
						playlistItem = playlist.getItem(position);
					}

					// If it's found, show the track info progress dialog:
					if (playlistItem != null)
					{
						playlistItem.type.isStream();
						// Preparing dialog 3 reads trackInfoItem and starts the fetch, so it must
						// be set before showDialog(3).
						trackInfoItem = playlistItem;
						showDialog(3);
					}
					result = true;
					break;
				}

				// Ringtone:
				case 1:
				{
					// There are two gates. The first is the system write-settings grant (API 23
					// and up), the second is external storage permission. Either one may put the
					// action off until the user answers.
					if (ringtoneMenuEnabled)
					{
						// Check whether the settings may be written:
						if (canWriteSettings())
						{
							// Set the ringtone using a service:
							saveWithStoragePermission(1, position);
						}

						// Request the permission from the user:
						else
						{
							requestWriteSettingsAndSave(1, position);
						}
					}
					result = true;
					break;
				}

				// Share:
				case 4:
				{
					if (shareMenuEnabled)
					{
						// Get the selected item from the playlist:
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(position);

							// Start the share action if the selected playlist item could be found:
							if (playlistItem != null)
							{
								// Get the text:
								String text = buildNowPlayingText(playlistItem);

								// If no track text found, use the name of the app:
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

						// Manually start the activity:
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					result = true;
					break;
				}

				// Notification sound:
				case 2:
				{
					if (notificationMenuEnabled)
					{
						// Check whether the settings may be written:
						if (canWriteSettings())
						{
							// Set the ringtone using a service:
							saveWithStoragePermission(2, position);
						}

						// Request the permission from the user:
						else
						{
							requestWriteSettingsAndSave(2, position);
						}
					}
					result = true;
					break;
				}

				// Alarm sound:
				case 3:
				{
					if (alarmMenuEnabled)
					{
						// Check whether the settings may be written:
						if (canWriteSettings())
						{
							// Set the ringtone using a service:
							saveWithStoragePermission(3, position);
						}

						// Request the permission from the user:
						else
						{
							requestWriteSettingsAndSave(3, position);
						}
					}
					result = true;
					break;
				}

				// Play now:
				case 14:
				{
					// Groups 14 and 15 do the same thing here.
					playTrackAt(position);

					// Build the analytics event details:
					buildEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}

				// Play all:
				case 15:
				{
					playTrackAt(position);

					// Build the analytics event details:
					buildEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}

				// Pause:
				case 16:
				{
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop act only on the row the service is currently playing from
						// this playlist; other rows are ignored.
						boolean playingPlaylist = isPlayingThisPlaylist();

						// If the service is playing this item in the current playlist, pause it:
						if (playingPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Start the service:
							startService(new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
						}
					}

					result = true;
					break;
				}

				// Stop:
				case 17:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean playingPlaylist = isPlayingThisPlaylist();

						// If the service is playing this item in the current playlist, stop it:
						if (playingPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Start the service:
							startService(new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
						}
					}

					result = true;
					break;
				}

				// Clear the cached position:
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						// If playing same playlist as service is, check the service's track, otherwise just reset it:
						boolean playingPlaylist = isPlayingThisPlaylist();

						// For a row the service isn't playing, only the saved position is zeroed.
						// Without a bound cache service nothing changes and the list is not
						// redrawn.
						boolean cleared = false;

						// If the service is playing this item in the current playlist, rewind it:
						if (playingPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							// Reset the corresponding cache service item:
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							cleared = true;
						}

						// Otherwise just reset the corresponding cache service item:
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							cleared = true;
						}

						// Update the playlist adapter display if a change was made:
						if (cleared)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				}

				// Delete the download:
				case 19:
				{
					// Get the playlist item for this key:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							// Delete it through the bound cache service:
							if (cacheService != null)
							{
								// When the cache service is bound it is called directly; otherwise
								// it is started with an intent carrying the uri.
								cacheService.deleteCached(playlistItem.uri);
							}

							// Start the cache service on specified file:
							else
							{
								Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}

				// Download and play now:
				case 11:
				{
					// Get the playlist item for this key:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						// Streams and items that are not downloadable are ignored.
						if ((playlistItem != null) &&
							(playlistItem.isCacheable()) &&
							(!playlistItem.type.isStream()))
						{
							if (cacheService != null)
							{
								cacheService.startDownload(playlistItem.uri, false, true);
							}

							// Start the cache service on specified file:
							else
							{
								Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", playlistItem.uri);
								// AUTOPLAY separates download-and-play (group 11) from plain
								// download (group 12). The bound call passes the same choice as
								// its third argument.
								intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", true);
								startService(intent);
							}

							// Build the analytics event details:
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				}

				// Download:
				case 12:
				{
					// Get the playlist item for this key:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if ((playlistItem != null) &&
							(playlistItem.isCacheable()) &&
							(!playlistItem.type.isStream()))
						{
							if (cacheService != null)
							{
								cacheService.startDownload(playlistItem.uri, false, false);
							}

							// Start the cache service on specified file:
							else
							{
								Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}

				// Cancel the download:
				case 13:
				{
					// Get the playlist item for this key:
					if ((playlist != null) && (cacheService != null))
					{
						// Cancelling needs the bound service; there is no intent fallback.
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
					result = true;
					break;
				}

				default:
				{
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}

		// Or handle the default case:
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			// Play the selected item:
			playTrackAt(position);

			// Build the analytics event details:
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Make sure the playlist and item are valid:
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				// Set the title:
				menu.setHeaderTitle(item.title);
				// The item id is the position, which onContextItemSelected() reads back.
				menu.add(6,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item is offered only on devices with telephony.
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private static String buildEventName()
	{
		// Always returns "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences that setRepeatMode() writes, defaulting to OFF
	 * when unset. The stored string must be a RepeatMode constant name, or valueOf throws.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
			);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				repeatMode = ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
			}
		}

		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE from the same preferences that setPlaylistMode() writes, defaulting to
	 * SEQUENTIAL. The stored string must be a ShuffleMode constant name, or valueOf throws.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				shuffleMode = (audioService != null) ? audioService.getShuffleMode() :
						Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the playlist position that is currently visible.
	 */
	private void savePlaylistPosition()
	{
		// Save the list index if not null:
		if (layoutManager != null)
		{
			// NO_POSITION, as for an empty or unlaid list, saves 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			// Save the list index:
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit() writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for most playback controls; false without a bound service or a playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime grant for system settings.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			// PHONE_TYPE_NONE hides the ringtone menu item and blocks the ringtone type in
			// setRingtoneFromItem().
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			// Assume there is one:
			return true;
		}
	}

	/**
	 * Without the menu item yet, the request is held in progressPending.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Updates the seek bar to take into account any changes in how it relates to the
	 * currently playing track.
	 */
	private void updateSeekBar()
	{
		// Get the seekbar widget:
		seekBar = findViewById(R.id.seekbar);
		// Found again on each call because onStop() nulls it.
		if (seekBar != null)
		{
			// Seek bar is only enabled when this playlist is playing:
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				// Make sure it's enabled:
				seekBar.setEnabled(true);

				// Connect the track:
				if (audioService.isPrepared())
				{
					// Prepare to update it:
					seekBar.setMax(audioService.getDuration());

					// Update the indicators if necessary:
					if (trackTitleView == null)
					{
						// The title is fetched only when the view isn't cached, which happens
						// after onStop() or playTrackAt() cleared it.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the seek bar progress:
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Keep updating the progress while playing:
					if (audioService.isPlaying())
					{
						// Starts the progressUpdater loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Nothing playing, set it to zero:
					seekBar.setProgress(0);
				}

				// Set the seek bar listener to detect user seeks:
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service is on this playlist;
						// the time text follows the thumb either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do yet.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do yet.
					}
				});

				// Set the button indicator based on whether audio is playing:
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				// Make sure it's disabled:
				seekBar.setEnabled(false);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Get old playlist playing information for transfer:
				boolean playing = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// The service counts as playing ours when it has no playlist or holds the old one.
				// This test must run before playlist is replaced, because it compares against the
				// old instance.
				Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

				// Get the playlist from the manager:
				Playlist newPlaylist = Audio242964_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The loaded file's modes are overridden by the saved preferences.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Set the playlist into the service:
					setPlaylistFromManager();

					// Set the playlist into the adapter:
					refreshPlaylistView();

					// Set the icons:
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Save the playlist:
					savePlaylist();

					// See if the playlist was playing and set the new playlist into the service if so:
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Refresh the UI to show whether the service is playing something new:
					updateSeekBar();

					// If paused, start the blinker:
					if ((audioService != null) &&
						(isPlayingThisPlaylist()) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist:
				expandPlaylist();
			}
			else if ("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED but without savePlaylist(), because
				// expandPlaylist() asked the manager to save after expanding.
				boolean playing = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

				// Get the playlist from the manager:
				Playlist newPlaylist = Audio242964_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Set the playlist into the service:
					setPlaylistFromManager();

					// Set the playlist into the adapter:
					refreshPlaylistView();

					// Set the icons:
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// See if the playlist was playing and set the new playlist into the service if so:
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the refresh animation:
				stopRefreshAnimation();
			}
			else if ("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here at the moment.
			}
			else if ("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// The playlist could not be expanded:
						case ERROR_EXPANDING:
						{
							// Stop the refresh animation:
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}

			// A track info fetch restored before the playlist arrived starts now:
			if ((playlist != null) && (trackInfoItem != null) && (trackInfoTask == null))
			{
				showDialog(3);
			}
		}

		/**
		 * Hands the manager's new playlist to the service without disturbing a different playlist
		 * the service is playing. When the service holds another version of the same playlist, the
		 * current track carries over. The service's index is kept if its item at that index is
		 * still the service's current item. Otherwise the current item is looked up in the new
		 * list, first as an item and then by its uri. Example: the service sits at index 4, but
		 * its current track "b.mp3" now lies at index 2 of the new list, so the new current index
		 * becomes 2.
		 */
		private void setPlaylistFromManager()
		{
			Playlist newPlaylist = playlist;
			if ((audioService != null) && (newPlaylist != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					Playlist.prepare();
					if (!servicePlaylist.isEqualTo(playlist))
					{
						// Leave the service alone if it is playing a different playlist:
						if (!servicePlaylist.isSamePlaylist(newPlaylist))
						{
							return;
						}

						// Carry over the current track from the service:
						int index = servicePlaylist.getCurrentIndex();
						if ((index == -1) ||
								(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
						{
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null)
							{
								// Find by item first, then by its URI:
								index = newPlaylist.indexOf(audioItem);
								if (index == -1)
								{
									index = newPlaylist.indexOf(audioItem.uri);
								}
							}
							else
							{
								// With no current item in the service, the new playlist keeps
								// whatever index it already had.
								index = -1;
							}
						}
						if (newPlaylist.isValidIndex(index))
						{
							newPlaylist.setCurrentIndex(index);
						}
					}

					// The playback state is copied even when the two playlists are equal, so row
					// states stay in step with the service.
					newPlaylist.playbackState = audioService.getPlaybackState();
				}

				// A service with no playlist also receives the new one here.
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do here at the moment.
			}
			else if ("com.elvelix.dj.remix.house.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do here at the moment.
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Nothing to do here at the moment.
		}
	}

	/**
	 * Events for another playlist are dropped entirely, errors and now playing text included.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only process the event if the service is playing this activity's playlist:
			if (isPlayingThisPlaylist())
			{
				// Music service state changed:
				if ("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.elvelix.dj.remix.house.extra.STATE");
					int playerTypeNumber = intent.getIntExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
					// STATE must be present and name a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						case Playing:
						{
							// Update the seek bar:
							updateSeekBar();

							// Show the pause button:
							updatePlayPauseVisibility(true);

							// Stop the blinker:
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Paused:
						{
							// Show the play button:
							updatePlayPauseVisibility(false);

							// Start the blinker:
							if (blinker != null)
							{
								blinker.start();
							}

							break;
						}
						case Stopped:
						{
							// Reset the seek bar to show nothing is playing:
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							// Show the play button:
							updatePlayPauseVisibility(false);

							// Stop the blinker:
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// If there is something in the title text, clear it:
							if ((statusText != null) &&
									(!statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}
							break;
						}
						// Preparing shows the pause button so the control reflects the pending
						// start.
						case Preparing:
						{
							// Show the now playing text from the service:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Show the pause button:
							updatePlayPauseVisibility(true);

							// Stop the blinker:
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// Reset the seek bar:
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							break;
						}
					}

					// Notify the adapter to update song states in the list:
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every state change redraws the rows so per-track state follows the service.
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				// Music service advanced to next track:
				else if ("com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED".equals(action))
				{
				}

				// Music service posted error message:
				else if ("com.elvelix.dj.remix.house.broadcast.ERROR".equals(action))
				{
					// Get the error message:
					String text = intent.getStringExtra("com.elvelix.dj.remix.house.extra.ERROR_MESSAGE");
					if (text != null)
					{
						// Set the state text:
						setTrackTitle(text);
					}
				}

				// Music service position changed:
				else if ("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.elvelix.dj.remix.house.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}

				// Music service loaded new track and wants UI to update:
				else if ("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.elvelix.dj.remix.house.extra.NOW_PLAYING_TEXT");
					// Missing or empty text shows the no_track placeholder.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}

					// If music stopped and there was something in the state text, clear it:
					else
					{
						if ((audioService != null) &&
								(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && 
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							text = "";
						}
					}

					// Set the status text:
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Order matters here. This playlist's index is set before the playlist is handed to the
	 * service, and the item is checked through the adapter. Without an adapter, an item at that
	 * position or a bound service, nothing plays. When the service isn't bound yet, the same play
	 * intent is used to bind, and onServiceConnected() then updates the seek bar.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}
		if ((item != null) && (audioService != null))
		{
			// Set the playlist into the service:
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start the service:
			Intent i = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			i.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", position);
			startService(i);

			// Let the title view be looked up again:
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarting = true;

				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Needs mounted external storage, a valid index, a non-stream item, and telephony for
	 * TYPE_RINGTONE; each failure shows a toast instead.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		// The ringtone file is written to external storage:
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Set the ringtone using a service:
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				// Only the three RingtoneManager types are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return name;
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file.
	 */
	private boolean isCacheFilePresent(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(cacheService.getCacheFilePath(uri)).exists();
	}

	/**
	 * With -1 the active color is the toolbar theme's primary text color, or falls back to the
	 * stored activeColor when no theme resolves. The inactive color is that theme's secondary text
	 * color and equals the active color without a theme. Both are stored for the icon updaters.
	 */
	private void applyThemeColors(int selectedColor)
	{
		// Set the button colors:
		int activeColor;
		if (selectedColor == -1)
		{
			int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorTheme != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorTheme));
			}
			else
			{
				activeColor = this.activeColor;
			}
		}
		else
		{
			activeColor = selectedColor;
		}
		this.activeColor = activeColor;
		int inactiveColor = activeColor;
		int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorTheme), activeColor);
		}
		this.inactiveColor = inactiveColor;

		ImageView view = findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		view = findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			// Shuffle and repeat start inactive; their updaters switch to activeColor when the
			// mode is on.
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set the repeat mode in the service:
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Set the repeat mode in the playlist:
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the repeat button:
		updateRepeatIcon(mode);

		// Save the repeat mode state as shared preference:
		SharedPreferences prefs = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity",
					Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast:
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Set the shuffle mode in the playlist:
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Set the shuffle mode in the service:
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle if it doesn't match this activity's playlist:
				if (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Set the shuffle mode icon:
		updateShuffleIcon(mode);

		// Save the shuffle mode state as shared preference:
		SharedPreferences prefs = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity",
					Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast:
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicatorIcon = findViewById(R.id.indicator_repeat);
		if (repeatIndicatorIcon != null)
		{
			switch (repeatMode)
			{
				// Unknown modes draw as OFF.
				default:
				case OFF:
				{
					repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicatorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton repeatIndicatorIcon = findViewById(R.id.indicator_shuffle);
		if (repeatIndicatorIcon != null)
		{
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
				{
					repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					repeatIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Keeps the current drawable and only recolors it.
				case SHUFFLE:
				{
					repeatIndicatorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// Save the track title:
		statusText = trackTitle;

		// Set the UI text:
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Shows a toast with the specified text.
	 * 
	 * @param text the text of the toast to show
	 */
	private void showToast(String text)
	{
		// One Toast is reused, so repeated toggles replace its text instead of queueing; null or
		// empty text is ignored.
		if ((text != null) && (text.length() > 0))
		{
			// Set the text of the toast:
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Seeds the manager with a built playlist carrying name, modes and owner, and passes the
	 * resource array ids to expand from. The result returns as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist in the playlist manager service, which will then re-broadcast
		// to us:
		Intent i = new Intent("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio242964_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio242964/playlist_723357_633959_242964";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio242964_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio242964_track_files);
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio242964_track_titles);
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio242964_track_descriptions);
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio242964_track_types);
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242964_playlist.json");
		// Saving after expansion is why the EXPANDED handler does not call savePlaylist().
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// Run the refresh animation:
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent i = new Intent("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.SAVE",
				null,
				this,
				Audio242964_PlaylistManager.class);
		i.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242964_playlist.json");
		// The playlist goes to the manager through the static setter before the service starts.
		Audio242964_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void refreshPlaylistView()
	{
		// Set the playlist on the view:
		if (recyclerView != null)
		{
			// Set the playlist into the adapter first:
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio242964));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list index saved earlier:
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// During initial load, start the first track if the service is stopped or paused on another playlist:
			if (initialLoad && (playlist != null) && (audioService != null))
			{
				boolean sameLists = playlist.isSamePlaylist(audioService.getPlaylist());
				// On first load, autoplay happens only when the service is stopped, or paused on a
				// different playlist; a paused copy of this playlist is left to resume.
				if (audioService.isStopped() || ((audioService.isPaused()) && (!sameLists)))
				{
					playTrackAt(0);
				}
				// Cleared even without autoplay, so this runs once.
				initialLoad = false;
			}
		}
	}

	private void showPermissionDialog(String messageText,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; its which argument tells them apart.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseVisibility(boolean showPause)
	{
		// Only show pause when this playlist is playing:
		if (showPause && isPlayingThisPlaylist())
		{
			showPause = true;
		}
		else
		{
			showPause = false;
		}

		// Show or hide the play button:
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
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

		// Show or remove the pause button:
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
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

	private void requestWriteSettingsAndSave(int permissionType, int trackIndex)
	{
		// Save the permission type and track index in case user has to grant the permission:
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		// Show a dialog to allow user to get the permission and come back here:
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						// If user rejects, return:
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}

						// If user approves, request the permission:
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the write settings screen for the user to adjust these settings:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the settings page for this app; the result
							// returns to onActivityResult() with code 50.
							intent.setData(Uri.parse("package:com.elvelix.dj.remix.house"));
							startActivityForResult(intent, 50);
							break;
						}

						default:
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private boolean isDifferentFromLastBad(String uri)
	{
		// A null uri counts as the same as last time.
		return (uri != null) && (!uri.equals(lastBadHtml));
	}

	/**
	 * Called from the fetch task callbacks. Clearing the task and item first marks the fetch as
	 * finished, so onSaveInstanceState() stops saving it as pending. The handler post runs the
	 * dialog swap on the thread that created the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ResolvedTrack info)
	{
		// Erase the currently loading flag:
		trackInfoTask = null;
		trackInfoItem = null;

		// Update the dialog contents to show track info:
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String lineBreak = System.getProperty("line.separator");

					// If stream metadata is present, include it:
					if ((info == null) || (info == ResolvedTrack.empty()))
					{
						// Taken for null or for the very instance from ResolvedTrack.empty(); the
						// check compares references.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						// A stream without status is not fetched again:
						if (item.type.isStream())
						{
							lastBadHtml = item.uri;
						}
					}
					else
					{
						// Example: title "Radio" and song "Intro" give "Radio", two line breaks,
						// then "Intro".
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A status of 0 reads as offline; any other value reads as online.
						String onlineString = (info.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast = sb
								.append(onlineString).append(lineBreak)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineBreak)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineBreak)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineBreak)
								.append(getString(R.string.metadata_bitrate, info.bitrate))
								.toString();
					}
					// Artist, album and year are always cleared here; only the title, the
					// shoutcast text and the description are filled.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles cache flags and per-track states with both services in the background. The
	 * activity field must be set before execute(). The loops check isCancelled() on each item, so
	 * cancel(true) in onStop() ends them early. The result is whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio242964 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isPrecacheAllowed();
				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// While another playlist is playing, the rows compare against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean isCurrent = playlistItem.matches(currentItem);
							if (activity.cacheService.contains(uri))
							{
								// Clear the cached flag if the cached file can't be used:
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag survives only when caching is on and the file
								// exists.
								if (cacheItem.complete && !(cachingEnabled && activity.isCacheFilePresent(uri)))
								{
									activity.cacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading only when auto download is on and
								// the item is downloadable and not a stream.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (playlistItem.isCacheable() && !playlistItem.type.isStream())
									{
										activity.cacheService.startDownload(playlistItem.uri, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
										(!playingPlaylist || !isCurrent))
								{
									// A leftover PLAYING or STREAMING state on a row that isn't
									// the service's current track becomes STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the service state on the current item:
							if (playingPlaylist && isCurrent)
							{
								// The current row mirrors the service: STREAMING or PLAYING while
								// it plays, PAUSED while paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service, only the cached flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).complete &&
									!(cachingEnabled && activity.isCacheFilePresent(uri)))
							{
								activity.cacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
