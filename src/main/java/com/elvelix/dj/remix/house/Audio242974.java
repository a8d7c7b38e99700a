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

public class Audio242974 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The same file name is used for loading, saving and expanding.
	 */
	private static final String PLAYLIST_FILENAME = "Audio242974_playlist.json";

	/**
	 * These four array ids are passed together to the playlist builder and to the manager's expand
	 * request.
	 */
	private static final int FILES_RES_ID = R.array.Audio242974_track_files;
	private static final int TITLES_RES_ID = R.array.Audio242974_track_titles;
	private static final int DESCRIPTIONS_RES_ID = R.array.Audio242974_track_descriptions;
	private static final int TRACK_TYPES_RES_ID = R.array.Audio242974_track_types;

	private static boolean firstRunFlag = true;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateTask cacheStateTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so hasNewHtml sees a write made on any thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean initialSeekPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it once.
	 */
	int defaultColor = -1;

	// Set ringtone request code and pending menu selection id:
	private int permissionRequestCode = -1;
	/**
	 * -1 in either field means no operation is waiting.
	 */
	private int pendingPermissionItemId = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// Reused toast:
	private Toast toast = null;

	// Tints for the music controls:
	private int primaryTint = 0xDFFFFFFF;
	/**
	 * Like primaryTint, starts as white with alpha 0xDF (223 of 255, about 87% opaque) until
	 * applyColorTheme runs.
	 */
	private int inactiveTint = 0xDFFFFFFF;

	private boolean serviceBound = false;
	/**
	 * onStart binds only when both flags are false, so a bind already in progress is not started
	 * twice.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkOn = false;

	private final Handler handler = new Handler();

	// Display rotation at creation:
	private int lastRotation = -1;

	/**
	 * Service connection object for binding to service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder is cast to ServiceBinder, so this connection works only with the in-process
		// AudioService.
		@Override
		public final void onServiceConnected(
				ComponentName name,
				IBinder service) {
			// Get a reference to the player service:
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Set before the syncing below, because updateSeekBar and isPlayingOurPlaylist depend
			// on the service reference.
			serviceBound = true;

			// Update the seek bar based on whether we were playing previously, etc.:
			updateSeekBar();

			// Start blinking if the service is paused:
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Sync the displayed playlist with the service:
			if (playlist != null && audioService != null) {
				// See if the service has a playlist:
				Playlist currentPlaylist = audioService.getPlaylist();

				// No playlist in the service:
				if (currentPlaylist == null
						|| currentPlaylist.size() == 0) {
					// A service with no or an empty list is handed the displayed one. Autoplay is
					// turned off so that binding alone starts nothing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Sync with service in case it has been restarted
				// and loaded with saved playlist:
				else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Use new playlist that came from service, because
					// it has current item set to match current playback:
					playlist = currentPlaylist;

					// Service is already running, don't skip to beginning:
					audioService.startIndex = 0;
					// Adopting the service's own object keeps the highlighted row on the track
					// that is playing. The adapter must get the same object.
					audioService.setAutoPlay(false);

					// Update UI to reflect current track in newly set playlist:
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// True only when the activity was created without saved state. It starts track 0
				// once, when the service is stopped or paused on another list, and clears the flag
				// so that rebinding later does not restart playback.
				if (initialSeekPending) {
					if (audioService.isStopped() || audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					initialSeekPending = false;
				}
			}

			// Show repeat and shuffle modes:
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Service connection object for binding to cache service
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Chooses this activity's cache file on every connect, including reconnects after the
			// service was restarted.
			audioCacheService.switchCache("Audio242974_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheLoader is dropped with the service, so it must be obtained again after a
			// reconnect.
			cacheLoader = null;
		}
	};

	// Blinker used to show seek status:
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// INVISIBLE keeps the time view's space, so the controls do not shift while it blinks.
			if (currentTimeView != null) {
				if (blinkOn) {
					// Show the view:
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					// Hide the view:
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Runnable that updates the progress bar and "time spent playing" display.
	 * Reposted every second while playback is running.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs about once per second while playing. The loop ends when playback stops or
			// seekBar is nulled in onStop; updateSeekBar restarts it.
			if (audioService != null) {
				if (seekBar != null) {
					// Update progress bar:
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						// -1 means no position. The bar clamps it to its minimum, and the text
						// reads "0:00".
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Repost delayed update:
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for an item. Examples: title "Song", artist "A", album "B", year
	 * "1999" gives "Song (A, B, 1999)". Title "Song" with only a year gives "Song (1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText = title + " (";

					if (haveArtist) {
						// List artist first, then album, optionally
						// followed by year after commas;
						// if no artist, put year right after album;
						// if no album either, put it by itself:
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveAlbum) {
						nowPlayingText += album;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}

				// Remote items get their location after the title, separated by one space.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				// Just show location if there's no title:
				String location = item.uri;
				// With no title, only the location is used, and the remote-location suffix above is
				// not added.
				if (location != null && location.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// A text goes through R.string.listening_to. An empty one, as for a null item, stays empty.
		return nowPlayingText.length() == 0 ? "" : getString(
				R.string.listening_to,
				nowPlayingText);
	}

	/**
	 * Runs the ringtone, notification or alarm operation (request codes 1, 2, 3) for the playlist
	 * position itemId, asking for WRITE_EXTERNAL_STORAGE first if needed. The code and position
	 * are stored before asking, so onRequestPermissionsResult and onActivityResult can resume the
	 * same operation.
	 */
	private void setAsWithPermission(
			int requestCode,
			int itemId) {
		// Save the request code and item id so we can retry the operation:
		permissionRequestCode = requestCode;
		pendingPermissionItemId = itemId;

		// Check whether the WRITE_EXTERNAL_STORAGE permission has been
		// granted:
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No, we need to request permission:

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog,
									int which) {
								// Only BUTTON_POSITIVE continues. Any other button clears the
								// pending operation, as a cancel does.
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// Yes, continue to request permission:
									ActivityCompat.requestPermissions(
											Audio242974.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									// No, cancel processing:
									permissionRequestCode = -1;
									pendingPermissionItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingPermissionItemId = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// We already have permission.
			switch (requestCode) {
			// The same codes 1 to 3 serve as permission request codes, which
			// onRequestPermissionsResult switches on.
			case 1: // Set ringtone
				setAsRingtoneOrSound(
						itemId,
						RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Set notification sound
				setAsRingtoneOrSound(
						itemId,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Set alarm sound
				setAsRingtoneOrSound(
						itemId,
						RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// When permission is already held, the operation runs at once and nothing stays
			// pending.
			permissionRequestCode = -1;
			pendingPermissionItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME. This only starts the service; the
	 * outcome is handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisec) {
		Intent intent = new Intent(
				"com.elvelix.dj.remix.house.Audio242974.PlaylistManager.action.LOAD",
				null,
				this,
				Audio242974_PlaylistManager.class);

		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisec);

		startService(intent);
	}

	/**
	 * Takes the fetched result and shows the info dialog (2) in place of the progress dialog (3).
	 * The work is posted to the handler created with the activity, so it runs on that thread
	 * whichever thread the task callback used.
	 */
	private void showTrackInfo(
			final AudioItem item,
			final ResolvedTrack track) {
		// Cleared before posting, so a cancel of the progress dialog arriving now has no task left
		// to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the fields are filled and dialog 2 is
					// shown. onPrepareDialog reads these fields when showDialog(2) runs.
					removeDialog(3);

					// Compared by reference: a result counts as blank only when it is the very
					// object returned by ResolvedTrack.empty().
					if (track != null && track != ResolvedTrack.empty()) {
						String newline = System.getProperty("line.separator");

						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + track.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// Any nonzero serverStatus is reported as online.
						sb.append(track.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline);
						sb.append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)).append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, track.peakListeners)).append(newline);
						sb.append(getString(R.string.metadata_max_listeners, track.maxListeners)).append(newline);
						sb.append(getString(R.string.metadata_bitrate, track.bitrate));

						trackInfoShoutcast = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						// A stream without status is not fetched again:
						if (item.type.isStream()) {
							lastBadHtml = item.uri;
						}
					}
					// Artist, album and year are blanked on every call, so those rows of the
					// dialog are hidden in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the shuffle mode to the displayed playlist and to the service's playlist, then
	 * stores it under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(
			Playlist.ShuffleMode newPlaylistMode,
			String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newPlaylistMode;
			if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				pl.shuffleMode = newPlaylistMode;
				if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
					// The displayed list was just reshuffled above. The service's list is
					// reshuffled only when it does not match the displayed one.
					if (playlist == null
							|| !pl.hasSameOrder(playlist)) {
						pl.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(newPlaylistMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.elvelix.dj.remix.house.AudioActivity",
				0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						"PLAYLIST_MODE",
						newPlaylistMode.name());
				// commit() writes synchronously, so getPlaylistMode reads the new value
				// immediately.
				prefsEditor.commit();
			}
		}

		// Menu paths pass null to change the mode without a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(
						inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE only changes the tint and keeps the current icon.
			case SHUFFLE:
				indicatorShuffle.setColorFilter(
						primaryTint,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(
						inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The preference is the source of truth, defaulting to OFF. valueOf throws on a stored name
	 * that is not a RepeatMode. The playlist and service fallbacks are reached only if
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.elvelix.dj.remix.house.AudioActivity",
				0);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.elvelix.dj.remix.house.AudioActivity",
				0);
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(
						inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(
						primaryTint,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(
						this,
						R.attr.colorPrimary));

				// The normal tint replaces the color set above:
				indicatorRepeat.setColorFilter(
						primaryTint,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(
						inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(
			Playlist.RepeatMode newRepeatMode,
			String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.elvelix.dj.remix.house.AudioActivity",
				0);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						"REPEAT_MODE",
						newRepeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener is registered twice. The listeners passed here switch on the button
	 * id and treat anything but BUTTON_POSITIVE as a refusal.
	 */
	private void showConfirmDialog(
			String prompt,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				this);
		dialogBuilder.setMessage(prompt);

		dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);

		dialogBuilder.setOnCancelListener(cancelListener);

		dialogBuilder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service holds the displayed tracks.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying
				&& isPlayingOurPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null is never new. While lastBadHtml is null, any non-null location counts as new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null
				&& !html.equals(lastBadHtml);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks for the system WRITE_SETTINGS grant through the settings screen for this package. The
	 * stored code and position are resumed in onActivityResult under request code 50.
	 */
	private void requestWriteSettingsFor(
			int requestCode,
			int itemId) {
		// Save operation to retry:
		permissionRequestCode = requestCode;
		pendingPermissionItemId = itemId;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog,
							int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.elvelix.dj.remix.house"));
							startActivityForResult(
									intent,
									50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							// No, cancel processing:
							permissionRequestCode = -1;
							pendingPermissionItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingPermissionItemId = -1;
					}
				});
	}

	/**
	 * Hands displayedPlaylist to the service. When the service already holds the same tracks in
	 * another Playlist object, the displayed current index is first moved onto the item the
	 * service is actually playing. If the service's list has different tracks, the method returns
	 * without touching the service at all.
	 */
	private void syncWithService(Playlist displayedPlaylist) {
		if (audioService != null && displayedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				// isEqualTo is checked against the playlist field, not the argument. The callers in
				// this class pass that field, so the two are the same object.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// Different playlists, nothing to sync:
					if (!servicePlaylist.isSamePlaylist(displayedPlaylist)) {
						return;
					}

					// Same tracks at different points in the list, so make them
					// sync up:
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item stored there is the
					// service's current item. Example: the service index is 3 but track 3 is X
					// while Y is playing; Y is then looked up in the displayed list, first as an
					// item and then by location.
					if (newIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						// Find the index of the current item in the
						// new playlist:
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = displayedPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = displayedPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}

					// An index of -1 from the lookups fails isValidIndex, so the displayed current
					// index is kept unchanged rather than cleared.
					if (displayedPlaylist.isValidIndex(newIndex)) {
						displayedPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Copied even when the lists are the same object, so row rendering reflects the
				// service's paused or playing state.
				displayedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached with an empty or missing service playlist too, so a service without a list
			// adopts the displayed one.
			audioService.setPlaylist(displayedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated messages replace its text instead of queueing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the tint from the toolbar theme. If no theme attribute resolves, primaryTint keeps
	 * its previous value. The inactive tint equals the primary tint unless the theme derives
	 * another one.
	 */
	private void applyColorTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			// Use toolbar theme styling:

			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			// Use toolbar color:
			primaryTint = toolbarColor;
		}

		// Inactive tints are derived from active tints:
		inactiveTint = primaryTint;

		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryTint);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			// Tint icon color:
			playView.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			// Tint icon color:
			pauseView.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryTint);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryTint);
		}

		ImageView prevPlayView = findViewById(R.id.prev);
		if (prevPlayView != null) {
			prevPlayView.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView nextPlayView = findViewById(R.id.next);
		if (nextPlayView != null) {
			nextPlayView.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(
					inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(
					inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryTint);
		}
	}

	/**
	 * Set media item as phone ringtone, notification sound, or alarm tone
	 * 
	 * @param itemId the item to set as ringtone
	 * @param type the type of ringtone to set (ringtone, notification sound, or alarm sound)
	 */
	private void setAsRingtoneOrSound(
			int itemId,
			final int type) {
		// Handle cases of no SD card preemptively:
		String status = Environment.getExternalStorageState();

		// The checks run in order: storage mounted, playlist present, valid position, not a live
		// stream, and phone hardware for the ringtone type. Each failure shows a toast.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				// Get the item at the selected position:
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}

				if (item == null) {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else if (item.type.isStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony()
						&& type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else {
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type. Its answers arrive at SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Index is a position in the playlist, and the adapter must show the same order. The current
	 * index is set before the service receives the playlist, so the service and the list agree on
	 * the track.
	 */
	private void playTrackAt(int index) {
		// Set current index:
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get selected item from adapter:
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent to the service unless the adapter has an item at this position and the
		// service is bound.
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(index);
		}

		// Ensure item and service are valid:
		if (selectedItem != null && audioService != null) {
			// Set play list, autoplay to false, then start selected track:
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// The service picks the track from the TRACK_INDEX extra; startIndex is reset to 0
			// here.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear cached title view:
			titleView = null;

			// Rebind to pick up changes:
			// NOTE: this calls updateSeekBar() in onServiceConnected()
			if (!serviceBound) {
				// Binding with the play intent lets onServiceConnected call updateSeekBar once the
				// service is up. When already bound, the seek bar is refreshed directly.
				serviceBinding = true;
				bindService(
						intent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class and throws
	 * IllegalArgumentException for any other.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * statusText keeps the last title so it can be saved and restored across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);

			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info), and the item id carries the playlist position. onContextItemSelected relies on both.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu,
			int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Track info:
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with phone hardware.
			if (ringtoneMenuEnabled
					&& hasTelephony()) {
				menu.add(
						1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(
						2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(
						3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio242974_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(
				this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		// The grant is checked with canWriteSettings() rather than resultCode, and on success the
		// operation goes back through the storage-permission check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission was granted, so perform operation:
				if (permissionRequestCode != -1 && pendingPermissionItemId != -1) {
					setAsWithPermission(permissionRequestCode, pendingPermissionItemId);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingPermissionItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play resumes the displayed playlist's current index, or 0 without a playlist. Prev and next
	 * control the service only while it is on these tracks; otherwise they just move the
	 * highlighted row.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set play list, then start the current track:
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Get the current track index:
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(
							"com.elvelix.dj.remix.house.extra.TRACK_INDEX",
							index);
					intent.putExtra(
							"com.elvelix.dj.remix.house.extra.PLAYER_TYPE",
							0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Simply go back to previous track in playlist:
					playlist.previous();

					// Invalidate the list to show the new current track:
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Simply advance to next track in playlist:
					playlist.advance(Playlist.AdvanceCause.MANUAL);

					// Invalidate the list to show the new current track:
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Set current shuffle mode, update icon and shared prefs, and notify user:

				// Get current mode:
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Switch to the next shuffle mode:
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Shuffle toggles between two states. Any mode other than SEQUENTIAL switches
					// to SEQUENTIAL.
					setPlaylistMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Set current repeat mode, update icon and shared prefs, and notify user:

				// Get current mode:
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Switch to the next repeat mode:
				switch (repeatMode) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is used as the playlist position. Known groups return true even when their
	 * feature flag is off, so super never sees them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;

		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1: // Set ringtone
				if (ringtoneMenuEnabled) {
					// Set currently-selected item as ringtone, if
					// WRITE_SETTINGS permission has been granted:
					if (canWriteSettings()) {
						setAsWithPermission(
								1, // SetRingtone
								itemId);
					}
					else {
						requestWriteSettingsFor(
								1, // SetRingtone
								itemId);
					}
				}
				handled = true;
				break;

			case 2: // Set notification sound
				if (notificationMenuEnabled) {
					// Set currently-selected item as notification sound, if
					// WRITE_SETTINGS permission has been granted:
					if (canWriteSettings()) {
						setAsWithPermission(
								2, // SetNotificationSound
								itemId);
					}
					else {
						requestWriteSettingsFor(
								2, // SetNotificationSound
								itemId);
					}
				}
				handled = true;
				break;

			case 3: // Set alarm sound
				if (alarmMenuEnabled) {
					// Set currently-selected item as alarm sound, if
					// WRITE_SETTINGS permission has been granted:
					if (canWriteSettings()) {
						setAsWithPermission(
								3, // SetAlarmSound
								itemId);
					}
					else {
						requestWriteSettingsFor(
								3, // SetAlarmSound
								itemId);
					}
				}
				handled = true;
				break;

			case 4: // Share
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					// Get selected item from playlist:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);

							// If there's no now-playing text, just say "listening to this app":
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									Intent.EXTRA_TEXT,
									nowPlayingText);
						}
						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;

			case 6: // Track info
			{
				// Get selected item from playlist:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						selectedItem.type.isStream();
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			}

			case 11: // Download and play
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null
							&& selectedItem.isCacheable()
							&& !selectedItem.type.isStream()) {
						// Uses the bound cache service when available. Otherwise the same request
						// goes by intent, which also starts the service.
						if (audioCacheService != null) {
							// Download the file and start playback:
							audioCacheService.startDownload(
									selectedItem.uri,
									false, // isAsset
									true); // autoPlay
						}
						else {
							// Start the download and playback:
							Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.elvelix.dj.remix.house.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra(
									"com.elvelix.dj.remix.house.extra.AUTOPLAY",
									true);
							startService(intent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			}

			case 12: // Download
			{
				// Get selected item from playlist:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null
							&& selectedItem.isCacheable()
							&& !selectedItem.type.isStream()) {
						if (audioCacheService != null) {
							// Download the file; don't start playback
							audioCacheService.startDownload(
									selectedItem.uri,
									false, // isAsset
									false); // autoPlay
						}
						else {
							// Start the download; don't start playback:
							Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.elvelix.dj.remix.house.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra(
									"com.elvelix.dj.remix.house.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}

			case 13: // Cancel download
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				handled = true;
				break;
			}

			// Groups 14 and 15 both start playback at the position.
			case 14: // Play
			case 15:
			{
				playTrackAt(itemId);

				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case 16: // Pause
				// Pausing applies only when the service holds the displayed tracks and the
				// position is in range. It pauses whatever that service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isValidIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

				handled = true;
				break;

			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isValidIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			case 18: // Reset position
				if (audioService != null && playlist != null) {
					boolean reset;

					// When the service is on this list, the player seeks to 0 and the stored
					// progress is zeroed. Otherwise only the stored progress is zeroed, and only
					// with the cache service bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isValidIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Set position to beginning of audio stream:
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						reset = true;
					}
					else {
						reset = false;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case 19: // Delete downloaded file
			{
				// Get selected item from playlist:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(selectedItem.uri);
						}
						else {
							// Start the delete:
							Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.elvelix.dj.remix.house.extra.FROM_URI",
									selectedItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}

			default:
				return super.onContextItemSelected(item);
			}
		}

		// An item id of -1 skips the switch, so only super handles it.
		return handled
				|| super.onContextItemSelected(item);
	}

	/**
	 * The controls stub must be inflated before the buttons are looked up, because they live in
	 * R.layout.music_controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title:
		setToolbarTitle(R.string.Audio242974_activity_title);

		// Inflate music controls stub:
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get reference to common controls:
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Set up the list:
		recyclerView = findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getThemeColor(this);
		}

		boolean gettingTrackInfo;

		if (savedInstanceState != null) {
			// Restore track info state:

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was pending or the info dialog was showing at save time.
			gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY",
					0);

			// Get status text and set it into TextView:
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		// Seeking is pending, i.e. we need to start playing
		// the track that was last playing:
		initialSeekPending = (savedInstanceState == null);

		// When the manager is idle, an expandable playlist is loaded from the saved file,
		// accepting a copy up to one day old. The age limit is 0 while track info was showing or
		// being fetched. A non-expandable playlist is built from the resource arrays.
		if (!Audio242974_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					TRACK_TYPES_RES_ID,
					FILES_RES_ID);

			if (playlistExpandable) {
				// New expansion started, always show Refresh button:
				needRefreshAction = true;

				// Load saved playlist; use the max-age check unless
				// track info is being shown:
				loadPlaylist((!showingTrackInfo
						&& !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS
								: 0L);
			}
			else {
				// Build playlist and initial UI list:

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio242974/playlist_723357_633959_242974";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
						this,
						FILES_RES_ID,
						TITLES_RES_ID,
						DESCRIPTIONS_RES_ID,
						TRACK_TYPES_RES_ID);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Get repeat and shuffle modes:
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				// Set owner:
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else {
			// Loading or expanding is already under way:
			if (savedInstanceState == null) {
				// After recreation the flags come from the bundle. Only a fresh start recomputes
				// them while the manager is busy.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						TRACK_TYPES_RES_ID,
						FILES_RES_ID);
			}

			// Expansion is running, show refresh progress:
			if (Audio242974_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume control stream type:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads if available:
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.setupContentAd(this, layout);

		// Get rotation:
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply color theme:
		applyColorTheme(-1);
	}

	/**
	 * Dialog 2 is track info and dialog 3 is the fetch progress. Each is created once and filled
	 * in onPrepareDialog every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
		{
			// Track info display:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(
					R.layout.audio_track_info,
					null);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					this).setTitle(R.string.audio_context_menu_track_info);
			dialogBuilder.setView(trackInfoView);

			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(
						DialogInterface dialog,
						int which) {
					showingTrackInfo = false;
				}
			});

			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			dialog = dialogBuilder.create();

			break;
		}

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(
					this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			// Set cancel listener to kill the background task:
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(
						DialogInterface dialog) {
					// Cancelling ends the fetch and removes the dialog, so the next request builds
					// a new progress dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * refreshMenuItem exists only when needRefreshAction is set. Progress asked for before the
	 * menu existed is shown here through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		// (automatically adds items to the action bar, if present)
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(
				R.menu.audio_list_options_menu,
				menu);

		// Use the share menu to expose share feature at top level:
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Show share action always:
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					// Show share action always:
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove the share item as an option:
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Get refresh item so we can show progress on it:
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// Started expanding earlier, need to show progress on action item:
				showRefreshItem();
			}
		}
		else {
			// Remove the refresh item as an option:
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
				menuInflater,
				menu,
				false);
	}

	/**
	 * The task is cancelled with interruption and both references are dropped, so no result
	 * reaches showTrackInfo after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any pending track info task:
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Clear field references to prevent leaks:
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
		{
			String shareText = "";
			// The service's title is preferred while it has a track. A title equal to the "no
			// track" text is not shared.
			if (audioService != null && audioService.isPrepared()) {
				// Add now playing text, which includes track info if available:
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(
							R.string.listening_to,
							title);
				}

				// Add URI if remote:
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				// If we're not playing, share the current item:
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			// If there's no now-playing text, just say "listening to this app":
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(shareIntent);

			handled = true;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		// The list position is saved before expanding, so it survives the reload.
		case R.id.refresh:
		{
			// Save position -- need this for when we resume:
			savePlaybackPosition();

			// Expand any compressed tracks and save playlist:
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}

		// handled stays false for the shuffle items, so super.onOptionsItemSelected also sees
		// them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items act only once a playlist exists; otherwise they go to super.
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
		{
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}

		default:
			break;
		}

		return handled
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save position of list -- needed for when we return:
		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the saved trackInfo fields each time it is shown. For dialog 3 it starts
	 * the background fetch whose result reaches showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(
			int id,
			Dialog dialog) {

		super.onPrepareDialog(
				id,
				dialog);

		switch (id) {
		case 2:
			// A cached dialog 2 is left as it was when showingTrackInfo is false.
			if (showingTrackInfo) {
				// Set data into dialog before showing it:
				if (trackInfoView != null) {
					TextView title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						}
						else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// Attempt restore the scroll position:
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							// scrollTo is posted because the ScrollView has not laid out the new
							// text yet. Scrolling right away would be clamped to the old content
							// height.
							if (scrollView != null) {
								// Post to the scrollView so the scrollTo can be handled:
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(
												0,
												trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case 3:
			// A dialog restored before the playlist arrived is prepared again by
			// PlaylistManagerReceiver.
			if (pendingTrackInfoItem != null && playlist != null) {
				final AudioItem item = pendingTrackInfoItem;
				// Live items are queried with MetadataFetchTask unless their location equals
				// lastBadHtml. In that case only the basic info is shown.
				if (item.type.isStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(ResolvedTrack result) {
								// Any result that is not a ResolvedTrack, including null, is shown
								// as basic info.
								showTrackInfo(item, result instanceof ResolvedTrack ? (ResolvedTrack) result : ResolvedTrack.empty());
							}

							@Override
							public final void onError(String uri, int code) {
								showTrackInfo(item, ResolvedTrack.empty());
							}
						};

						// Kick off async task to get stream metadata:
						MetadataFetchTask task = new MetadataFetchTask(listener);

						// Save reference to task so we can cancel if necessary:
						trackInfoTask = task;

						// Start the task:
						task.execute(item.uri);
					}
					else {
						// Same HTML as before, show basic info:
						showTrackInfo(item, ResolvedTrack.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(ResolvedTrack result) {
							showTrackInfo(item, result instanceof ResolvedTrack ? (ResolvedTrack) result : ResolvedTrack.empty());
						}

						@Override
						public final void onError(String uri, int code) {
							showTrackInfo(item, ResolvedTrack.empty());
						}
					};

					// Asset items are read through an AssetFileDescriptor. The playlist folder is
					// prefixed first: folder "music" and location "a.mp3" open "music/a.mp3". A
					// null or empty folder leaves the location unchanged.
					if (item.isAsset()) {
						// Use local asset:
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

						// Save reference to task so we can cancel if
						// necessary:
						trackInfoTask = task;

						try {
							// Prepend folder to local files:
							String location = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								location = folder + "/" + location;
							}

							task.execute(getAssets().openFd(location));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and
							// basic info is posted, so the progress dialog does not stay up.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Schedule runnable to show basic info:
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, ResolvedTrack.empty());
									}
								});
							}
						}
					}
					else {
						// Items that are neither live nor assets are passed to FileInfoTask by
						// location.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// No item, so schedule runnable to remove progress dialog:
				if (handler != null) {
					// With nothing to fetch, the progress dialog is removed in a posted runnable,
					// after showDialog(3) has finished with it.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the correct shuffle mode item:
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				int itemId = R.id.shuffle_mode_on;

				// Get current shuffle mode:
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}

				MenuItem item = shuffleModeSubmenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the correct repeat mode item:
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				int itemId = R.id.repeat_mode_off;

				// Get current repeat mode:
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = repeatModeSubmenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes the operation stored by setAsWithPermission for the position it saved. An empty
	 * grantResults, as on an interrupted request, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: // SetRingtone
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(
						pendingPermissionItemId,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2: // SetNotificationSound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(
						pendingPermissionItemId,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3: // SetAlarmSound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(
						pendingPermissionItemId,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
			break;
		}

		// Reset for every request code, including ones passed to super, so a stale position cannot
		// be reused later.
		permissionRequestCode = -1;
		pendingPermissionItemId = -1;

	}

	/**
	 * Only expandable playlists are refreshed on return: EXPANDED runs another expansion and SAVED
	 * reloads with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh results if we navigated back:
		if (playlistExpandable) {
			AdHelper.resume();

			// Get playlist manager status:
			PlaylistStatus status = Audio242974_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				// Get updates if we can
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// We need to load fresh:
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is
	 * written only while the info dialog shows; otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save scroll pos if possible:
		if (showingTrackInfo
				&& trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt(
						"TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		// Save track info dialog strings:
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save retained properties:
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and player type 0. BIND_AUTO_CREATE starts the service if
	 * needed. Receivers are registered only when not already held, paired with the unregistering
	 * in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get selected player type:
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Bind to the service so that we can register our handler:
			Intent intent = new Intent("com.elvelix.dj.remix.house.audio.action.START", null, this, AudioService.class);
			intent.putExtra(
					"com.elvelix.dj.remix.house.extra.PLAYER_TYPE",
					0);
			bindService(
					intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Create and register receiver to be notified of service messages that matter:
			IntentFilter intentFilter = new IntentFilter("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED");

			intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED");

			intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(
						audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.elvelix.dj.remix.house.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register receiver to be notified of service messages:
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(
						setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create service receiver to be notified of service status; register it:
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(
						playlistManagerReceiver,
						intentFilter);
			}
		}

		// Set up listener and set progress:
		updateSeekBar();
	}

	/**
	 * The playlist is saved only when it is expandable and the manager is not already saving or
	 * expanding. Cached views are dropped so they are looked up again after onStart.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist on stop:
		if (playlistExpandable && !Audio242974_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if (serviceBinding) {
			// Detach our connection to the service:
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			// Unregister receiver:
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			// Unregister receiver:
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			// Unregister receiver:
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshItem();

		// Stop blinking; it starts again from onServiceConnected:
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * toolbarColor -1 means no color, so the controls keep their background. detectedColor -1
	 * makes applyColorTheme use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int toolbarColor,
			int detectedColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			// Set music controls background color:
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		// Apply color theme:
		applyColorTheme(detectedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Receive messages from the SetRingtoneService class:
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();

			if (!"com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elvelix.dj.remix.house.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED replace the displayed
	 * playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR only ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();

			// isPlayingOurList must be computed before playlist is replaced, because it compares
			// the service's list with the old displayed list. It is true when there is no service,
			// when the service has no playlist, or when the service has the same tracks.
			if ("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the service is playing our playlist before updating:
				boolean isPlayingOurList = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));

				// Get shuffle and repeat modes:
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// The toggle modes come from the preferences, so a loaded file cannot override the
				// user's current shuffle and repeat choice.
				final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				// Get the playlist that was loaded by the manager:
				Playlist loadedPlaylist = Audio242974_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Use the updated playlist, keeping the current toggle modes:
					playlist = loadedPlaylist;
					// The manager's playlist object is adopted directly and then modified, so
					// later changes here also affect the list held by Audio242974_PlaylistManager.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Sync playlist with service in case it has been restarted
					// and loaded with saved playlist:
					syncWithService(playlist);

					// Refresh the list in case new or updated tracks were loaded:
					refreshList();
					updateIndicators();

					// Save the updated playlist:
					savePlaylist();

					// Gives the service the new object only when it was already on these tracks. A
					// service playing a different list keeps that list.
					if (isPlayingOurList) {
						// Sync updated list with our service so that track
						// that is playing now does not change:

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the seek bar:
					updateSeekBar();

					// Start blinking if needed:
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Not loaded, expand the playlist:
				expandPlaylist();
			}
			// Expanded and saved, so we need to reload from the manager:
			else if ("com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the service is playing our playlist before updating:
				final boolean isPlayingOurList = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));

				// Get shuffle and repeat modes:
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				// Get the playlist that was expanded by the manager:
				Playlist loadedPlaylist = Audio242974_PlaylistManager.getCurrentPlaylist();

				// Unlike the LOADED branch, no savePlaylist() call follows. expandPlaylist asks
				// the manager to save after expanding.
				if (loadedPlaylist != null) {
					// Use the updated playlist, keeping the current toggle modes:
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Sync playlist with service:
					syncWithService(playlist);

					// Refresh the list in case new or updated tracks were loaded:
					refreshList();
					updateIndicators();

					if (isPlayingOurList) {
						// Sync updated list with our service so that track
						// that is playing now does not change:

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stop the refresh progress:
				hideRefreshItem();
			}
			// Just saved, no action needed.
			else if (!"com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elvelix.dj.remix.house.Audio242974.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// PlaylistStatus.valueOf throws on a status name it does not know, so the
					// STATUS extra must hold an exact enum name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Error refreshing, stop the refresh progress:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}

			// A track info fetch restored before the playlist arrived starts now:
			if (playlist != null && pendingTrackInfoItem != null && trackInfoTask == null) {
				showDialog(3);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
		}

	}

	/**
	 * Ignores all service broadcasts unless the service holds the displayed tracks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();

			// Only show service events if it's impacting our UI:
			if (isPlayingOurPlaylist()) {
				if ("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.elvelix.dj.remix.house.extra.STATE");
					intent.getIntExtra(
							"com.elvelix.dj.remix.house.extra.PLAYER_TYPE",
							0);

					// The STATE extra must name a PlaybackState; valueOf throws on null or an
					// unknown name.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Stop blinking:
						if (blinker != null
								&& currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Set seek bar to start position:
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Set seek bar to start position:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop blinking:
						if (blinker != null
								&& currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// If the text is showing something other than "no track", clear it:
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						// Stop blinking:
						if (blinker != null
								&& currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused starts the blinking time display. Preparing, Playing and Stopped stop
					// it and leave the view visible.
					case Paused:
						updatePlayPauseButtons(false);

						// Start blinking:
						if (blinker != null) {
							blinker.start();
						}

						break;

					default:
						break;
					}

					// Invalidate the list to show the new state:
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.elvelix.dj.remix.house.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.elvelix.dj.remix.house.extra.NOW_PLAYING_TEXT");
					if (title == null
							|| title.length() == 0) {
						title = getString(R.string.no_track);
					}
					else {
						// If service is stopped and the status shows something
						// other than "no track", clear the text:
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							// A stopped service clears a non-empty title unless the status already
							// shows "no track".
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if (!"com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED".equals(action)
						&& "com.elvelix.dj.remix.house.broadcast.ERROR".equals(action)) {
					// Show error messages from service:
					final String errorString = intent.getStringExtra("com.elvelix.dj.remix.house.extra.ERROR_MESSAGE");

					if (errorString != null) {
						setTrackTitle(errorString);
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with what the player
	 * is doing. It unmarks completed files that are not to be kept, starts queued downloads,
	 * resets stale PLAYING or STREAMING states and marks the current item.
	 */
	final class CacheStateTask extends AsyncTask
			<Void, String, Boolean> {
		/**
		 * Must be set before execute(); doInBackground and onPostExecute dereference it
		 * unconditionally.
		 */
		Audio242974 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is examined, and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteNonSaved = CachePreferences.isCacheEnabled();
				boolean downloadQueuedItems = CachePreferences.isPrecacheAllowed();

				// Handle case where current item is being played:
				if (activity.audioService != null) {
					boolean isPlayingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, playingItem is AudioItem.empty(), so
					// the matches test below is meant to fail for every row.
					AudioItem playingItem = isPlayingOurPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size
							&& !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String location = item.uri;
							// The loop checks isCancelled() before each item, so onStop's
							// cancel(true) stops the pass between items.
							boolean isCurrentItem = item.matches(playingItem);

							if (activity.audioCacheService.contains(location)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(location);

								// Unmark completed items whose file should not be kept:
								if (cacheItem.complete) {
									// True only when isCacheEnabled is on and the cached file exists
									// at the service's path. In every other case, including
									// deleteUnused off, a completed item is unmarked.
									boolean shouldBeSaved = (deleteNonSaved && activity.audioCacheService != null && location != null && location.length() > 0 && new File(
											activity.audioCacheService.getCacheFilePath(location)).exists());
									if (!shouldBeSaved) {
										activity.audioCacheService.setComplete(
												location,
												false);
										changed = true;
									}
								}

								// Check for items that could be downloading but are not:
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start only with the download-queued preference on,
								// and only for cacheable, non-live items. They never start
								// playback automatically.
								if (downloadQueuedItems
										&& state == CacheItem.CacheState.QUEUED) {
									// Auto-start queued items:
									if (item.isCacheable()
											&& !item.type.isStream()) {
										activity.audioCacheService.startDownload(item.uri,
												false, // isAsset
												false); // autoPlay
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record is reset to STOPPED unless it
									// belongs to the item the service is playing from this list.
									if (!isPlayingOurPlaylist
											|| !isCurrentItem) {
										// Item is marked as playing but it isn't:
										activity.audioCacheService.setState(
												location,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mark the item being played right now:
							if (isPlayingOurPlaylist
									&& isCurrentItem) {
								// The current item is re-marked on every pass while it plays or
								// pauses, so changed is true in those states even when nothing
								// differs.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(location, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(location, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(location, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Handle case where service is not currently running:

					int size = activity.playlist.size();
					for (int i = 0; i < size
							&& !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String location = item.uri;

							// Unmark completed items whose file should not be kept:
							if (activity.audioCacheService.contains(location)
									&& activity.audioCacheService.getItem(location).complete) {
								boolean shouldBeSaved = (deleteNonSaved && activity.audioCacheService != null && location != null && location.length() > 0 && new File(
										activity.audioCacheService.getCacheFilePath(location)).exists());
								if (!shouldBeSaved) {
									activity.audioCacheService.setComplete(
											location,
											false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			// The list is redrawn in onPostExecute only when this is true and the task was not
			// cancelled.
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					// Data changed, so update UI:
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through a static before startService, so it is in
	 * place when the save runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.elvelix.dj.remix.house.Audio242974.PlaylistManager.action.SAVE",
				null,
				this,
				Audio242974_PlaylistManager.class);

		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// Store the playlist for the manager to use when saving:
		Audio242974_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The manager builds the tracks from the resource ids. The playlist stored here carries only
	 * the key and modes. Refresh progress starts now and ends on EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.elvelix.dj.remix.house.Audio242974.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio242974_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio242974/playlist_723357_633959_242974";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		// Get repeat and shuffle modes:
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();

		// Set owner:
		builder.ownerClassName = getClass().getName();

		// Store the playlist for the manager to expand:
		Audio242974_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID",
				FILES_RES_ID);
		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID",
				TITLES_RES_ID);
		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				DESCRIPTIONS_RES_ID);
		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				TRACK_TYPES_RES_ID);

		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * Compares tracks, not objects, so a reloaded copy of the same list still counts as ours.
	 */
	private boolean isPlayingOurPlaylist() {
		return (audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * WRITE_SETTINGS can be checked at runtime only from API 23, so older versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Settings.System.canWrite is only available from API 23:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Only a manager reporting PHONE_TYPE_NONE counts as no telephony. A missing manager is
	 * treated as a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null
				&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}

		return hasTelephony;
	}

	/**
	 * Before the menu exists, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a menu built later does not show progress.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The bar is looked up again on each call because onStop nulls it. It is enabled only while
	 * the service holds our tracks; a -1 duration shows "0:00".
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is written only when titleView is unset, which is why playTrackAt
					// clears it.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// Repost delayed update if service is playing:
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Seek when the user drags the SeekBar:
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser) {
						// Only user drags seek, and only while our playlist is in the service. The
						// time text follows the drag either way.
						if (fromUser
								&& audioService != null) {
							// Seek to the requested position, but only if the playlist displayed is playing:
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist, then
	 * scrolls to the row saved by savePlaybackPosition. It also consumes initialSeekPending when
	 * the service is already bound. onServiceConnected consumes the same flag, so whichever of the
	 * two runs first with the service available starts the first track.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, // activity
						this, // callback
						this, // contextMenuListener
						playlist,
						R.layout.audio_list_row_audio242974));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position:
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(
						"listIndex",
						0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Start up playback at beginning of list if needed:
			if (initialSeekPending && playlist != null && audioService != null) {
				// See if the service has our playlist:
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Read as stopped || (paused && !isSamePlaylist), because && binds tighter than
				// ||. A stopped service always restarts at track 0. A paused service does so only
				// when it holds some other list, so a paused track from this list is left alone.
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}

				// Cleared whether or not playback started, so the automatic start happens at most
				// once per fresh activity.
				initialSeekPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is. The playback state and current track
	 * are stored too when a playlist exists.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(
							"listIndex",
							position);

					if (playlist != null) {
						prefsEditor.putString(
								"playerState",
								playlist.playbackState.name());
						prefsEditor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}
}
