/*
 * Runs a music player screen. The screen shows a playlist in a RecyclerView and a control bar with
 * play, pause, previous, next, shuffle, repeat and a seek bar, and sends user actions as intents
 * to a bound AudioService. The Playlist is built directly from string-array resources, or, when it
 * is expandable, comes from Audio242940_PlaylistManager; the manager loads a saved JSON file or
 * expands the resources and replies through broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the playback service and registers three receivers, and onStop saves the list,
 * unbinds and unregisters them. syncServicePlaylist and playbackConnection keep the activity's
 * Playlist and the service's Playlist aligned, often making them one shared object. Context menu
 * actions request system-settings and storage permissions before passing a track to
 * SetRingtoneService, and the track info dialog is filled by background tasks whose results are
 * posted back through the handler.
 */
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Implements the item click and context menu callbacks of the list itself. refreshList can
 * therefore construct the PlaylistAdapter with this activity in every listener position, and
 * positions from the adapter arrive in onItemClick and onCreateItemContextMenu.
 */
public class Audio242940 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Permission codes. Each one is stored in pendingPermission and also passed to
	 * requestPermissions as the request code, so onRequestPermissionsResult can map the returned
	 * code back to a RingtoneManager type. Codes outside 1 to 3 fall through to the superclass
	 * there, so these values must stay distinct from request codes the superclass handles.
	 */
	private static final int SET_RINGTONE_PERMISSIONS = 1;

	private static final int SET_NOTIFICATION_SOUND_PERMISSIONS = 2;

	private static final int SET_ALARM_SOUND_PERMISSIONS = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and then
	 * resumes the pending set-as request with pendingPermission and pendingItemIndex.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;

	/**
	 * Managed dialog ids. showDialog with these ids reaches onCreateDialog once and
	 * onPrepareDialog on every showing, and that is how the track info fetch and display are
	 * driven.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
	 * position and the playback state go to the activity's own getPreferences file instead, so the
	 * two sets of keys never mix.
	 */
	private static final String AUDIO_PREFS_NAME = "com.elvelix.dj.remix.house.AudioActivity";

	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Keys in the activity's getPreferences file that saveListPosition writes. refreshList reads
	 * LIST_INDEX_KEY back to scroll to the saved row.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";

	private static final String PLAYLIST_PLAYER_STATE_KEY = "playerState";

	private static final String PLAYLIST_CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Shared by all instances of this activity. isParentReachable asks it whether the navigation
	 * parent can be reached.
	 */
	private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

	private static boolean sFirstRun = true;

	/**
	 * Theme colour passed to AppInfo.getAppName when share text falls back to the app name. -1
	 * means it has not been looked up yet, and onCreate fills it from AppInfo.getThemeColor.
	 */
	int fallbackColor = -1;

	protected RecyclerView recyclerView;

	/** The layout manager used with the RecyclerView */

	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's current Playlist. A loaded or expanded list can replace it, and so can the
	 * service's own list when both are the same playlist. Code should therefore read this field
	 * each time instead of holding an older reference.
	 */
	private Playlist playlist;

	/**
	 * Filled from the binder in playbackConnection and set to null in onDestroy. Every use checks
	 * it for null, because buttons, menus and receivers can act before the bind completes.
	 */
	@Nullable
	private AudioService audioService;

	@Nullable
	private AudioCacheStore cacheClient;

	/**
	 * Filled when cacheConnection connects. The cache context-menu actions send intents to
	 * AudioCacheService when it is null, except cancel, which needs the bound service.
	 */
	@Nullable
	private AudioCacheService cacheService;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and set to null in onStop. So each is registered at most once for each start.
	 */
	private AudioServiceReceiver serviceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	// True if we've bound the playback service.
	private boolean serviceBound = false;

	// True if we've bound the cache service.
	private boolean cacheBound;

	/**
	 * Set when bindService is called and cleared only in onStop. It differs from serviceBound
	 * because onServiceConnected arrives later. It lets onStart avoid a second bind while the
	 * first one is pending, and it lets onStop unbind even if the service never connected.
	 */
	private boolean bindRequested = false;

	/**
	 * The permission we're currently waiting for the result of. When the
	 * permission is granted, this tells us which "set as" option was
	 * requested.
	 */
	private int pendingPermission = -1;

	/**
	 * Playlist position that a pending set-as request targets. It is reset to -1 together with
	 * pendingPermission when the request ends or is abandoned, so an old index is never used by a
	 * later result.
	 */
	private int pendingItemIndex = -1;

	/**
	 * True only for a brand-new activity instance. The first time both the playlist and the
	 * service are available, refreshList or onServiceConnected may start track 0 and then clear
	 * this flag.
	 */
	private boolean pendingRefresh;

	// Current Now Playing text
	private String statusText;

	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds.
	 * onContextItemSelected checks them again before acting, so turning one off disables both the
	 * entry and its handling.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * When true, onCreateOptionsMenu forces the Share item into the action bar with an icon. When
	 * false, the item is removed from the menu.
	 */
	private boolean shareInActionBar = true;

	/**
	 * Vibrant colour from onToolbarSwatchReady. It becomes the background of the music control
	 * bar.
	 */
	private int toolbarColor;

	// The current stream mode preference
	private PlayerType streamMode = PlayerType.STREAM;

	// Track info dialog vars
	boolean showingTrackInfo;

	/**
	 * The dialog texts are kept in fields as well as in views. onSaveInstanceState can then store
	 * them, and onPrepareDialog can rebuild the dialog content after the activity is recreated.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
	 * screen instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tint for active controls. applyToolbarColors recomputes it from the swatch text colour or
	 * the toolbar theme, and inactiveTint is derived from it for the shuffle and repeat indicators
	 * when they are off.
	 */
	private int activeTint = 0xdfffffff;

	private int inactiveTint = 0xdfffffff;

	/**
	 * Item whose track info is being fetched. It is set by the track info menu entry and cleared
	 * by showTrackInfo, a cancel or onDestroy. It is saved in the instance state so a fetch can
	 * restart once the playlist arrives after recreation.
	 */
	AudioItem trackInfoItem;

	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The running track info task. onDestroy and the progress dialog's cancel listener cancel it.
	 * While it is null, PlaylistManagerReceiver may restart a restored fetch, so a fetch in flight
	 * is not started twice.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of a stream whose metadata came back empty. isNewStatus compares against it so the same
	 * stream is not fetched again in this activity, and it survives recreation through the saved
	 * state. As a volatile field, a write on one thread is visible to reads on other threads.
	 */
	volatile String lastBadHtml;

	// True if the Playlist can be expanded
	private boolean playlistExpandable;

	// Menu item
	private MenuItem refreshItem;

	/**
	 * Set while the framework asks for a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Scroll position of the track info dialog
	int trackInfoScrollY;

	/**
	 * True when a spinner was requested before the Refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner when it sees the flag, and the flag survives recreation through the saved
	 * state.
	 */
	private boolean refreshSpinning;

	/**
	 * Decides whether the options menu keeps the Refresh item. onCreate sets it only for an
	 * expandable playlist, and the saved state carries it across recreation.
	 */
	private boolean needRefresh;

	/**
	 * The control views below are looked up lazily and cached. onStop clears titleView and
	 * seekBar, and playTrackAt clears titleView, so those are found again from the current layout.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView titleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private SeekBar seekBar;

	/**
	 * Background task that checks the cache entries against the playlist. onStop cancels it and
	 * drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Makes the currently visible time indicator blink */

	private boolean blinkVisible = false;

	/**
	 * Main-thread handler. Track info results are posted to it, so dialog changes run on the
	 * thread that owns the dialogs, whichever thread delivered the result.
	 */
	private final Handler handler = new Handler();

	/** The last known display rotation */

	private int displayRotation = -1;

	/**
	 * Creates a string like "title (artist, album, year)" with as much
	 * information as is available.
	 */
	private String formatNowPlaying(AudioItem i) {

		// Starts empty, so a null item gives an empty string and the wrap step below is skipped.
		String nowPlaying = "";

		if (i != null) {
			nowPlaying = i.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {

				String artist = i.artist;
				String album = i.album;
				String year = i.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title Song, artist Ann, no album and year 1999 gives Song (Ann, 1999).
				// Title Song with only album Best gives Song (Best). Parts are joined by a comma
				// and a space only after the first part that is present, and no parentheses appear
				// when artist, album and year are all empty.
				if (hasArtist || hasAlbum || hasYear) {

					nowPlaying += " (";

					if (hasArtist) {

						nowPlaying += artist;

						if (hasAlbum) {
							nowPlaying += ", " + album;
						}

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {

						if (hasYear) {
							nowPlaying += year;
						}
					}

					nowPlaying += ")";
				}

				// A remote item also gets its location after a space, for example Song (Ann)
				// followed by the uri. The length check always passes here because this branch
				// needs a non-empty title.
				if (i.isRemote()) {

					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += i.uri;
				}
			} else {
				// Without a title, the uri alone becomes the text. An item with neither a title
				// nor a uri gives an empty string, and the share handler then replaces it with the
				// app name.
				String u = i.uri;
				if (u != null && u.length() > 0) {

					nowPlaying = i.uri;
				} else {
					nowPlaying = "";
				}
			}
		}

		// A text is wrapped in listening_to. An empty one stays empty, and callers then share the
		// app's name.
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}

		return nowPlaying;
	}

	/**
	 * Records the request in the pending fields first, because asynchronous answers read those
	 * fields instead of the arguments. If write-external-storage is already granted, the sound is
	 * set at once and the fields are cleared. Otherwise it asks for the permission, showing a
	 * rationale dialog first if the platform says one is due. The permission code doubles as the
	 * request code, so onRequestPermissionsResult can finish the job with pendingItemIndex.
	 */
	private void requestStorageAndSet(int permission, int index) {
		pendingPermission = permission;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// We don't have storage permission, so ask the user for it.

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Yes, so present the rationale and request the permission
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermission is used here rather than the parameter. It
									// holds the same code unless another request replaced it while
									// the rationale dialog was open.
									ActivityCompat.requestPermissions(
											Audio242940.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermission);
									break;

								// Declining or dismissing the rationale abandons the request. Both
								// pending fields go back to -1, so no later permission result acts
								// on an old index.
								case DialogInterface.BUTTON_NEUTRAL:
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermission = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermission = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No, so we must request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permission);
			}
		} else {
			// We have the needed permissions, so do it
			switch (permission) {
			case SET_RINGTONE_PERMISSIONS:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_SOUND_PERMISSIONS:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_SOUND_PERMISSIONS:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Cleared on the synchronous path as well, because no asynchronous result will need
			// these values.
			pendingPermission = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved Playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes
		// the receiver expand the list instead. maxAgeMillis limits how old an accepted saved file
		// may be. onCreate passes one day normally and 0 while track info is shown or being
		// fetched.
		Intent intent = new Intent(
				"com.elvelix.dj.remix.house.Audio242940.PlaylistManager.action.LOAD", null,
				this, Audio242940_PlaylistManager.class);
		// This file name must match the one in savePlaylist and expandPlaylist, so the file that
		// is saved is the file that is loaded.
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
				"Audio242940_playlist.json");
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows track info for the indicated AudioItem.
	 * 
	 * @param item
	 *            The item to show track info for
	 * @param metadata
	 *            The SHOUTcast metadata for the item, if any.
	 */
	private void showTrackInfo(@NonNull final AudioItem item,
			@Nullable final ResolvedTrack metadata) {
		// Clear task and item because we're done
		trackInfoTask = null;
		trackInfoItem = null;

		// Show info if the handler still exists
		if (handler != null) {
			// Posted to the handler so the dialog changes run on the handler's thread after the
			// current work finishes, whichever thread called this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the managed progress dialog entirely. It is then not
					// restored after recreation, and the next showDialog builds it anew.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// Get track metadata
					if (metadata != null && metadata != ResolvedTrack.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");

						// Example: item title Radio One with song title Live Set gives Radio One,
						// an empty line, then Live Set, using the platform line separator. An
						// empty song title leaves just the item title.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero status counts as online. Lines for current and unique
						// listeners, peak listeners, maximum listeners and bitrate follow, each on
						// its own line.
						trackInfoShoutcast = metadata.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						trackInfoShoutcast += lineSeparator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners);

						trackInfoShoutcast += lineSeparator + getString(
								R.string.metadata_peak_listeners, metadata.peakListeners);

						trackInfoShoutcast += lineSeparator + getString(
								R.string.metadata_max_listeners, metadata.maxListeners);

						trackInfoShoutcast += lineSeparator + getString(
								R.string.metadata_bitrate, metadata.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						// A stream without status is not fetched again
						if (item.type.isStream()) {
							// After this, isNewStatus is false for the uri. The next request for
							// the same stream therefore goes straight to showTrackInfo with an
							// empty result in onPrepareDialog.
							lastBadHtml = item.uri;
						}
					}
					// Artist, album and year are always set to empty here, so onPrepareDialog
					// hides their heading, divider and text rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog opens scrolled to the top. A saved offset is only used when
					// onCreate restores it from the bundle.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the indicator for the playlist mode (shuffle on/off).
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE only changes the tint to active. SEQUENTIAL and the default also reset the
		// drawable to the plain shuffle icon with the inactive tint.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton
						.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the playlist mode and updates the indicator for the playlist mode
	 * (shuffle on/off).
	 * 
	 * @param mode
	 *            The new shuffle mode
	 * @param message
	 *            The text of a toast to show, or null to not show a toast
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The activity's list is reshuffled when SHUFFLE is chosen. The service's list is shuffled
		// separately only when hasSameOrder reports an order different from the activity's list,
		// or when the activity has no list. Both lists always receive the new mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList =
				(audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!serviceList.hasSameOrder(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Store playlist mode setting
		SharedPreferences prefs = this.getSharedPreferences(
				AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		// A null or empty message changes the mode without a toast, as the options menu entries
		// do.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the indicator for the repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF and the default show the plain repeat icon with the inactive tint. ONE_TRACK
			// switches to the repeat-one icon with the active tint. ALL_TRACKS keeps the plain
			// icon with the active tint, so the icon shape tells the two active modes apart.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the playlist repeat mode and updates the indicator for the playlist
	 * mode (repeat off/one track/all tracks).
	 * 
	 * @param mode
	 *            The new repeat mode
	 * @param message
	 *            The text of a toast to show, or null to not show a toast
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Both the service and the activity's list get the mode, because they may hold different
		// Playlist objects until onServiceConnected or syncServicePlaylist aligns them.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Store repeat mode setting
		SharedPreferences prefs = this.getSharedPreferences(
				AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a confirmation dialog with the indicated message. The click
	 * listener receives the button taps.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so it must switch on the which argument. A dismissal
		// by back or by touching outside goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Updates the visibility state of the play and pause buttons.
	 * 
	 * @param playing
	 *            True if the player is currently playing or preparing to play
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only when it holds this activity's playlist. Example: if the
		// service is playing another screen's list, playing becomes false and Play stays visible,
		// so the user can start this list.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null uri or for the uri stored in lastBadHtml. Stream metadata is
	 * therefore fetched once for each stream that failed.
	 */
	private boolean isNewStatus(String html) {

		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user to grant us the system settings permissions we need in
	 * order to set the indicated type of ringtone.
	 * 
	 * @param permission
	 *            The permission number
	 * @param index
	 *            The index of the list item whose ringtone is being set
	 */
	private void requestWriteSettingsPermission(int permission, int index) {
		pendingPermission = permission;
		pendingItemIndex = index;

		// The positive button opens the system write-settings screen for this package.
		// onActivityResult with REQUEST_SYSTEM_SETTINGS then checks canWriteSettings again and
		// continues with the pending request. Any other button or a cancel abandons it.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
									Uri.parse("package:com.elvelix.dj.remix.house"));
							startActivityForResult(intent,
									REQUEST_SYSTEM_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEUTRAL:
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermission = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Shows a toast.
	 */
	private void showToast(String text) {
		// Null or empty text is ignored. The single Toast is created once with an empty message
		// and updated with setText each time.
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
	 * Updates the colors for the toolbar icons and texts.
	 */
	private void applyToolbarColors(int bestTextColor) {
		// -1 means no swatch text colour is available, so the active tint comes from the primary
		// text colour of the toolbar theme, and it keeps its old value if that theme attribute is
		// missing. Any other value, such as the white passed by onCreate, becomes the active tint
		// directly.
		int themeId;

		if (bestTextColor == -1) {
			themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeTint = ThemeUtils
						.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeTint = bestTextColor;
		}

		// Defaults to the active tint, so the indicators still get a colour when the toolbar theme
		// attribute is missing. With a theme, the secondary text colour derived from the active
		// tint replaces it.
		inactiveTint = activeTint;

		themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils
					.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
		}

		// Play, pause, previous, next, the title and both time labels get the active tint. The
		// shuffle and repeat indicators start with the inactive tint until their update methods
		// apply the active tint for an active mode.
		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeTint);
		}
	}

	/**
	 * Sets the ringtone for the audio item at the indicated position. If the
	 * type is TYPE_RINGTONE, the device must have a phone.
	 * 
	 * @param itemPosition
	 *            The position of the AudioItem in the Playlist
	 * @param type
	 *            One of the android.media.RingtoneManager.TYPE_ values
	 */
	private void setAsSound(int itemPosition, int type) {
		// Checks run in this order: mounted external storage, an existing playlist, a valid index,
		// a non-stream item, and for a ringtone a phone radio. Each failure shows its own long
		// toast instead of starting SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item =
						playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition)
								: null;
				if (item != null) {
					// Live streams are rejected for every sound type, and the toast names the type
					// through getSoundTypeName.
					if (!item.type.isStream()) {
						if (!hasCellularPhone() && type ==
								RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the playlist's folder and the
							// RingtoneManager type as extras. SetRingtoneReceiver listens for its
							// RINGTONE_SET and ERROR broadcasts while the activity is started.
							Intent serviceIntent =
									new Intent(this, SetRingtoneService.class);
							serviceIntent
									.putExtra(
											"com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_ITEM",
											item);
							serviceIntent.putExtra(
									"com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra(
									"com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(serviceIntent);
						}
					} else {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Updates the display of the total time for the media.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the requested track, starting the audio service if it's not already
	 * running.
	 */
	private void playTrackAt(int index) {
		// The position is set on the activity's list first, so the list handed to the service
		// carries it.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		// Playback is started only when the adapter returns an item for the index and the service
		// is bound. Otherwise only the list's current index has changed.
		final AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		// Start and connect to audio service
		if (item != null && audioService != null) {
			// The service gets this list, startIndex is reset to 0 and autoplay is turned off
			// before the play intent is sent. The intent's TRACK_INDEX extra carries the chosen
			// position.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the cached title view so it is looked up again
			titleView = null;

			// If the connection has not completed yet, the same intent is used to bind and
			// onServiceConnected refreshes the seek bar. Otherwise the seek bar is updated at
			// once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Updates the display of the current time for the media.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns the analytics event name for this activity type.
	 */
	private static String getEventName() {
		// Lower-cases the type name and appends a suffix, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the visible name for the indicated type.
	 * 
	 * @param type
	 *            One of the android.media.RingtoneManager.TYPE_ values
	 */
	private String getSoundTypeName(int type) {
		String name;

		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException, so callers must pass one of them.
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
	 * Updates the display of the current item title.
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing. onSaveInstanceState saves it, and the
		// Stopped handling compares against it.
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to expand the Playlist from the track
	 * resources and save it afterwards, and starts the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.elvelix.dj.remix.house.Audio242940.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio242940_PlaylistManager.class);

		// Hands the manager an empty Playlist carrying this activity's id, saved modes and owner
		// class, through a static setter, before the intent starts. The intent names the four
		// track arrays to expand from, the same file name as loadPlaylist, and asks for the result
		// to be saved.
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);

		builder.id = "Audio242940/playlist_723357_633959_242940";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist list = builder.build();

		Audio242940_PlaylistManager.setPlaylist(list);

		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio242940_track_files);
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio242940_track_titles);
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio242940_track_descriptions);
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio242940_track_types);
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
				"Audio242940_playlist.json");
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
		// PlaylistManagerReceiver, or in onStop.
		startRefreshSpinner();
	}

	/**
	 * Causes the RecyclerView to pick up changes to the Playlist. Creates the
	 * adapter if necessary.
	 */
	private void refreshList() {
		// Does nothing until onCreate has found the RecyclerView. The first call creates the
		// adapter, and later calls hand the current list to the existing adapter.
		if (recyclerView != null) {
			// Playlist has changed, so update the adapter.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist,
								R.layout.audio_list_row_audio242940));
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Move back to our saved position.
			SharedPreferences prefs =
					getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the position stored by saveListPosition, or to the top when none was
				// saved.
				int index = prefs.getInt(LIST_INDEX_KEY, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// If we want to start playing the new Playlist, start playing.
			if (pendingRefresh && playlist != null &&
					audioService != null) {
				boolean isPlayingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				// Example: a stopped service, or one paused on another list, starts this list at
				// track 0. A service that is playing, or one paused on this same list, is left
				// alone.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * @return The current repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference is used first, with OFF as the default name. The playlist and then
		// the service are consulted only when the preferences object is missing. valueOf throws
		// IllegalArgumentException for a stored name that matches no constant.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				AUDIO_PREFS_NAME, MODE_PRIVATE);

		// If we have a saved repeat mode preference, use that
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_KEY,
							Playlist.RepeatMode.OFF.name()));
		}

		// If there's no saved preference, use the current mode from the
		// Playlist or the service.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * @return The current playlist mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Same rule as getRepeatMode: the stored name, defaulting to SEQUENTIAL, comes first, and
		// the playlist or service mode is used only without a preferences object.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				AUDIO_PREFS_NAME, MODE_PRIVATE);

		// If we have a saved shuffle mode preference, use that
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PLAYLIST_MODE_KEY,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If there's no saved preference, use the current mode from the
		// Playlist or the service.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the current RecyclerView position in the list, along with the
	 * Playlist's player state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list, so position 0 is stored instead.
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Store current position in the list
			SharedPreferences preferences =
					getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, index);

					if (playlist != null) {
						// The playback state is stored by enum name, along with the list's current
						// index.
						editor.putString(PLAYLIST_PLAYER_STATE_KEY,
								playlist.playbackState
										.name());
						editor.putInt(PLAYLIST_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * @return True if the player is currently set to the current Playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Uses isSamePlaylist to compare the lists and ignores the playback state. A paused or
		// stopped service on this list therefore still counts.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * @return True if the app has permission to change system settings.
	 */
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for system settings, so access is assumed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * @return True if the device has a telephone network we can use.
	 */
	private boolean hasCellularPhone() {
		// A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE,
		// as on a device without a voice radio, returns false.
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts spinning the refresh menu item, or marks that it should spin
	 * when the menu item is ready. Call only from the UI thread.
	 */
	private void startRefreshSpinner() {
		// Replacing the action view with the refresh_progress layout shows the spinner.
		// refreshSpinning is cleared because the request has been carried out. Without a menu
		// item, the flag makes onCreateOptionsMenu start the spinner later.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Stops spinning the refresh menu item in the ActionBar, if it exists.
	 */
	private void stopRefreshSpinner() {
		// A null action view brings back the normal refresh icon.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		// Always set boolean to false so that we stop spinner
		refreshSpinning = false;
	}

	/**
	 * Queries the audio service for the current status and updates our
	 * display to match.
	 */
	private void updateSeekBar() {
		// Looked up again on every call, because onStop clears the cached seek bar.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only when the service is bound and holds this list. Otherwise it
			// is disabled and the play and pause buttons are left unchanged.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// Set total time
					seekBar.setMax(audioService.getDuration());

					// Set track title
					if (titleView == null) {
						// The title is set here only while titleView is null, which happens after
						// playTrackAt or onStop cleared it.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set current position
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					// Set total time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled for one second later and
						// keeps scheduling itself until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Only user drags seek the service, and only
				// when it holds this list, but the time label follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

								// Do nothing
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

								// Do nothing
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/** Sends a request to save the Playlist */

	private void savePlaylist() {

		// The manager takes the list from a static slot, so setPlaylist is called before the
		// service starts. The file name matches loadPlaylist and expandPlaylist.
		Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.action.SAVE",
				null, this, Audio242940_PlaylistManager.class);
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
				"Audio242940_playlist.json");

		Audio242940_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the audio service the indicated Playlist, keeping the current
	 * track position when the service is already on a matching Playlist.
	 */
	private void syncServicePlaylist(Playlist targetPlaylist) {
		if (audioService != null && targetPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				// When the service's list is not equal to the activity's list but is the same
				// playlist, the current track is carried over to the target. If it is a different
				// playlist, the method returns without changing the service.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(targetPlaylist)) {
						return;
					}

					// If the current track exists and is on both lists, copy
					// the track index from the old list
					int index = serviceList.getCurrentIndex();

					// The service's own index is used only while it still points at the service's
					// current item. Otherwise that item is searched in the target by object and
					// then by uri. Example: if the current track moved from position 3 to 5,
					// indexOf finds 5. Without a current item the index becomes -1 and the target
					// keeps its own index.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem indexedItem = audioService.getCurrentItem();
						if (indexedItem != null) {
							index = targetPlaylist.indexOf(indexedItem);
							if (index == -1) {
								index = targetPlaylist.indexOf(indexedItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (targetPlaylist.isValidIndex(index)) {
						targetPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied whether or not the index moved, so the list shows
				// the service as playing or paused.
				targetPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no list yet; the service then simply receives the
			// target.
			audioService.setPlaylist(targetPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static class SaveKey {

		public static final String ShowingTrackInfo = "ShowingTrackInfo";

		public static final String GettingTrackInfo = "GettingTrackInfo";

		public static final String LastBad7Html = "LastBad7Html";

		public static final String TrackInfoTitle = "TrackInfoTitle";

		public static final String TrackInfoAlbum = "TrackInfoAlbum";

		public static final String TrackInfoArtist = "TrackInfoArtist";

		public static final String TrackInfoYear = "TrackInfoYear";

		public static final String TrackInfoShoutcast = "TrackInfoShoutcast";

		public static final String TrackInfoScrollY = "TrackInfoScrollY";

		public static final String TrackInfoDescription =
				"TrackInfoDescription";

		public static final String StartProgressWhenActionReady =
				"StartProgressWhenActionReady";

		public static final String NeedRefreshAction =
				"NeedRefreshAction";

		public static final String PlaylistIsExpandable =
				"PlaylistIsExpandable";

		public static final String StatusText = "StatusText";

	}

	/** Toggles the visibility of the current time indicator */

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current time label, so it blinks while paused.
			// Preparing, Playing, Stopped and onStop stop the timer and make the label visible
			// again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Defines callbacks for service binding, passed to bindService().
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries a reference to the running service, which is stored before
			// serviceBound is set and the display is updated.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update the UI
			updateSeekBar();

			// Resume blinking if necessary. This is definitely a paused stream.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If we have a Playlist, make sure the service has the
			// same Playlist as us.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// A non-empty service list for the same playlist replaces the activity's list, so
				// both fields share one object and index or shuffle changes apply to both. A
				// missing or empty service list instead receives the activity's list.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// The lists are the same, so use the service's list
						// as our playlist.
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Refresh the list with the service's Playlist.
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView
										.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Service's Playlist does not exist, so set the service to
					// the same playlist we are using.
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// This is the deferred start for a fresh instance. refreshList clears
				// pendingRefresh only when a service was available, so if the list arrived before
				// the bind completed, playback starts here, under refreshList's rule.
				if (pendingRefresh) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					pendingRefresh = false;
				}
			}

			// The indicators are refreshed from the saved preferences after the lists are aligned.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared. audioService keeps its last value and bindRequested
			// stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for cache service binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// Switches the cache service to this activity's cache file as soon as it connects.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;

			cacheService
					.switchCache("Audio242940_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	// Seconds delay between progress updates of the playback seek bar
	private static final int PROGRESS_UPDATE_SECONDS = 1;

	// Main thread event to update the seekbar after a delay
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops scheduling itself once the service is not playing or onStop has cleared the
			// seek bar, so the loop ends without being cancelled.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								PROGRESS_UPDATE_SECONDS * 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles the service broadcasts listed in onStart's filter. All of them are ignored unless
	 * the service holds this activity's list, so another list's playback does not change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Handle broadcasts only if our Playlist is the current Playlist
			if (isPlayingCurrentPlaylist()) {
				if ("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateName = intent
							.getStringExtra("com.elvelix.dj.remix.house.extra.STATE");
					intent.getIntExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);

					// A missing or unknown state name makes valueOf throw.
					AudioService.PlaybackState state =
							AudioService.PlaybackState
									.valueOf(stateName);
					switch (state) {
					// Preparing shows the new title and the pause button, stops the blink, and
					// zeroes the bar and time before the duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(
									audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Show zeroes while preparing
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused shows Play and starts the blink of the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped zeroes the seek bar and the time, shows Play, and stops the blink.
					// The seek bar is looked up here because onStop may have cleared it.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						// Caller is stopping playback, so show zeroes
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						// Stop blinking if necessary
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// If we have a status message other than "no track",
						// clear it.

						if (statusText != null && !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
					}

					// Update status of current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.elvelix.dj.remix.house.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// An empty text becomes no_track. When the service is stopped and the title
					// shows something other than no_track, the title is cleared instead, matching
					// the Stopped handling.
					String text = intent.getStringExtra(
							"com.elvelix.dj.remix.house.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.elvelix.dj.remix.house.broadcast.ERROR".equals(action)) {
					// An error replaces the title text, and a missing message leaves the title as
					// it is.
					String errorMessage = intent.getStringExtra(
							"com.elvelix.dj.remix.house.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.elvelix.dj.remix.house.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives messages from PlaylistManager.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Refresh list on successful Playlist load
			if ("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// refreshPlayer is computed before playlist is replaced, so it compares the
				// service's list with the old activity list. It is also true when the service has
				// no list.
				boolean refreshPlayer = audioService != null &&
						(audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				// The modes are read from preferences and applied, so a loaded list keeps the
				// user's shuffle and repeat choice instead of whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist =
						Audio242940_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Order matters: syncServicePlaylist carries the service's track position over
					// first, and then refreshList may start track 0 for a fresh instance.
					syncServicePlaylist(playlist);

					// Refresh list
					refreshList();

					// Update UI to show correct values for shuffle and repeat
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Save current Playlist.
					savePlaylist();

					// Update the service to match playlist
					if (refreshPlayer) {
						// The new list goes to the service when the service was on the old list or
						// had none. syncServicePlaylist may already have done this.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update seekbar and track time in case audio
					// started
					updateSeekBar();

					// Resume blinking if necessary.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService
								.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Couldn't load a saved Playlist, so expand now
				expandPlaylist();
			} else if ("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as PLAYLIST_LOADED but without saving, because expandPlaylist asked
				// the manager to save after expanding. The spinner stops whether or not a list
				// arrived.
				boolean refreshPlayer = audioService != null &&
						(audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist =
						Audio242940_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					// Refresh list
					refreshList();

					// Update UI to show correct values for shuffle and repeat
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (refreshPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING has an effect here, which is to stop the spinner. A missing
				// status is ignored, and an unknown name makes valueOf throw.
				String statusName =
						intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}

			// A track info fetch restored before the playlist arrived starts now.
			if (playlist != null && trackInfoItem != null && trackInfoTask == null) {
				// showDialog runs onPrepareDialog again, which needs both a playlist and
				// trackInfoItem. Requiring a null trackInfoTask keeps a fetch already running from
				// starting a second time.
				showDialog(DIALOG_TRACK_INFO_PROGRESS);
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id carries the action and the item id carries the list position, which
		// onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info. Invalid positions get no menu entries.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(
							R.string.audio_context_menu_title);
				}

				// Ringtone setting requires cellular phone and enabled option
				if (ringtoneEnabled && hasCellularPhone()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}

				// Notification sound
				if (notificationEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				// Alarm sound
				if (alarmEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				// Share
				if (shareEnabled) {
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Returns the string to use for the Activity title in analytics reports.
	 * 
	 * @return The title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio242940_activity_title);
	}

	/**
	 * Returns the type string for this activity for analytics reports.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @return The array containing the navigation parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		// Only the write-settings screen is handled here. The result code is not consulted;
		// canWriteSettings is checked directly.
		switch (requestCode) {
		case REQUEST_SYSTEM_SETTINGS:
			if (canWriteSettings()) {
				// We got the permission we needed, so pick up where we left off
				if (pendingPermission != -1 && pendingItemIndex != -1) {
					// With write access granted, the flow moves on to the storage check, which may
					// still ask for a second permission.
					requestStorageAndSet(pendingPermission, pendingItemIndex);
				}
			} else {
				pendingPermission = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		// The superclass receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(@NonNull View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands the activity's list to the service and starts at its current
					// index, or at 0 without a list. Nothing happens until the service is bound.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();

					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;

			// When the service holds this list, the command goes to the service. Otherwise only
			// the activity's list moves its cursor and the rows are redrawn, without starting
			// playback.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceCause.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle: {
				// Toggles between the two shuffle modes based on the saved mode, not on the list's
				// field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}

				break;

			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}

				break;

			default:
				// Do nothing
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean bRet = true;
		int index = -1;
		// The item id is the list position set in onCreateItemContextMenu. An id of -1 goes to the
		// superclass.
		if (menuItem.getItemId() != -1) {
			index = menuItem.getItemId();
			AudioItem item;

			switch (menuItem.getGroupId()) {
			case 1: // Ringtone

				item = null;

				// System-settings access is needed before storage. Without it, the user is sent to
				// the system screen first and the request resumes in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(SET_RINGTONE_PERMISSIONS, index);
					} else {
						requestWriteSettingsPermission(
								SET_RINGTONE_PERMISSIONS,
								index);
					}
				}
				break;

			case 2: // Notification

				item = null;

				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(SET_NOTIFICATION_SOUND_PERMISSIONS,
								index);
					} else {
						requestWriteSettingsPermission(
								SET_NOTIFICATION_SOUND_PERMISSIONS,
								index);
					}
				}
				break;

			case 3: // Alarm

				item = null;

				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(SET_ALARM_SOUND_PERMISSIONS,
								index);
					} else {
						requestWriteSettingsPermission(
								SET_ALARM_SOUND_PERMISSIONS,
								index);
					}
				}
				break;

			case 4: // Share

				item = null;

				if (shareEnabled) {
					Intent sharingIntent = null;

					if (playlist != null) {
						item = playlist.getItem(index);

						if (item != null) {
							String nowPlaying = formatNowPlaying(item);

							// formatNowPlaying gives "" for an item without title or location.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo
												.getAppName(this, fallbackColor));
							}

							// The text is sent as plain text with ACTION_SEND, so any app that
							// accepts text can receive it.
							sharingIntent =
									new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						// Storing the item and showing the progress dialog is all that happens
						// here. onPrepareDialog starts the actual fetch.
						trackInfoItem = item;

						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Groups 11 and 12 download a cacheable, non-stream item, either through the bound
			// cache service or, when it is not bound, through an intent. The flag differs between
			// them and matches the AUTOPLAY extra, true for 11 and false for 12.
			case 11:

				item = null;
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null && item.isCacheable() &&
							!item.type.isStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY",
									true);
							startService(intent);
						}

						getEventName();

						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				item = null;
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null && item.isCacheable() &&
							!item.type.isStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				item = null;

				if (playlist != null) {
					if (cacheService != null) {
						item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
				}
				break;
			case 14:

				// Groups 14 and 15 both play the chosen position through playTrackAt.
				playTrackAt(index);

				getEventName();

				getActivityTitleForAnalytics();

				break;

			case 15:

				playTrackAt(index);

				getEventName();

				getActivityTitleForAnalytics();

				break;

			case 16: // Pause track if it is current audioservice track
				if (audioService != null) {
					if (playlist != null) {
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								startService(new Intent(
										audioService.getPauseAction(),
										null, this, audioService.getClass()));
							}
						}
					}
				}
				break;

			case 17: // Stop track if it is current audioservice track
				if (audioService != null) {
					if (playlist != null) {
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								startService(new Intent(
										audioService.getStopAction(),
										null, this, audioService.getClass()));
							}
						}
					}
				}
				break;

			case 18: // Clear track position
				boolean refresh = false;
				if (audioService != null) {
					if (playlist != null) {
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							// For the service's current track, the position is reset by seeking to
							// 0 and also in the cache. For any other track, only the cache
							// progress is reset, which needs the bound cache service. Rows are
							// redrawn only when something was reset.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}

							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								refresh = true;
							}
						}

						if (refresh) {
							// Update status of current track

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:

				// Deletes the cached copy of the item, through the bound service or, when it is
				// not bound, through an intent.
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item.uri);
						} else {
							Intent intent = new Intent(
									"com.elvelix.dj.remix.house.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI",
									item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				bRet = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			bRet = super.onContextItemSelected(menuItem);
		}

		return bRet;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio242940_activity_title);

		// Inflate the music controls
		ViewStub musicStub = findViewById(R.id.music_controls);
		// The control bar is inflated from a ViewStub. NO_ID keeps the inflated layout's own id,
		// and if inflation returns no view the stub is hidden.
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View musicView = musicStub.inflate();
			if (musicView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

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

		// Set prev and next listeners
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Set shuffle and repeat listeners
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Construct the RecyclerView
		recyclerView = findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on the adapter's content, so adapter changes
		// do not force it to lay itself out again.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			fallbackColor = AppInfo.getThemeColor(this);
		}

		// True when the saved state holds a track info fetch or an open dialog. In that case
		// loadPlaylist is passed 0 instead of one day.
		boolean restoredStreamShowingInfo = false;

		// Restore fields if present

		if (savedInstanceState != null) {

			// Track info
			showingTrackInfo = savedInstanceState
					.getBoolean(SaveKey.ShowingTrackInfo);
			lastBadHtml = savedInstanceState
					.getString(SaveKey.LastBad7Html);
			trackInfoItem = savedInstanceState
					.getParcelable(SaveKey.GettingTrackInfo);

			restoredStreamShowingInfo = trackInfoItem != null
					|| showingTrackInfo;

			trackInfoTitle = savedInstanceState
					.getString(SaveKey.TrackInfoTitle);
			trackInfoAlbum = savedInstanceState
					.getString(SaveKey.TrackInfoAlbum);
			trackInfoArtist = savedInstanceState
					.getString(SaveKey.TrackInfoArtist);
			trackInfoYear = savedInstanceState
					.getString(SaveKey.TrackInfoYear);
			trackInfoShoutcast = savedInstanceState
					.getString(SaveKey.TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState
					.getString(SaveKey.TrackInfoDescription);
			trackInfoScrollY = savedInstanceState
					.getInt(SaveKey.TrackInfoScrollY, 0);

			// Visible status string
			statusText = savedInstanceState.getString(SaveKey.StatusText);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Remember to spin a refresh icon if necessary
			refreshSpinning = savedInstanceState
					.getBoolean(SaveKey.StartProgressWhenActionReady);

			// Whether to show the refresh action
			needRefresh = savedInstanceState.getBoolean(SaveKey.NeedRefreshAction);

			// Remember if the Playlist is expandable
			playlistExpandable = savedInstanceState
					.getBoolean(SaveKey.PlaylistIsExpandable);
		}

		// Should we refresh the list? Only if this is a completely new
		// instance of this Activity, not if the activity has been restarted.
		pendingRefresh = savedInstanceState == null;

		// If we're not already loading or expanding the Playlist, load or
		// build it now.

		if (!Audio242940_PlaylistManager.isLoadingOrExpanding(this)) {
			// The track types and files arrays decide whether the manager must expand the playlist
			// or it can be built here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio242940_track_types,
					R.array.Audio242940_track_files);

			if (playlistExpandable) {
				// needRefresh keeps the Refresh item in the options menu for expandable lists
				// only.
				needRefresh = true;

				// Accept a saved Playlist up to a day old, unless track info
				// is being shown.
				loadPlaylist(
						!showingTrackInfo && !restoredStreamShowingInfo
								? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Playlist is built-in and not expandable, so simply build
				// the Playlist and refresh the list immediately.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);

				// Uses the same id as expandPlaylist, so both ways of building the list produce
				// the same playlist identity.
				builder.id = "Audio242940/playlist_723357_633959_242940";

				Playlist.PlaylistBuilder list =
						builder.addTracks(this,
								R.array.Audio242940_track_files,
								R.array.Audio242940_track_titles,
								R.array.Audio242940_track_descriptions,
								R.array.Audio242940_track_types);
				list.expandMode = Playlist.ExpandMode.AUTOMATIC;
				list.shuffleMode = getPlaylistMode();
				list.repeatMode = getRepeatMode();
				list.ownerClassName = getClass().getName();

				playlist = list.build();

				// Built synchronously, so the rows can be shown at once. A service that binds
				// later is aligned in onServiceConnected.
				refreshList();
			}
		} else {
			// Expandable playlist is loading or expanding.
			if (savedInstanceState == null) {
				// Only a fresh instance recomputes these values; a recreated one keeps the flags
				// restored from the bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio242940_track_types,
						R.array.Audio242940_track_files);
				needRefresh = playlistExpandable;
			}

			// Start refresh spinner if we're actually expanding a playlist.
			if (Audio242940_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad
		AdHelper.setupContentAd(this,
				findViewById(R.id.contentAdLayout));

		// Save initial rotation

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation at creation is kept in displayRotation.
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display
					.getRotation();
		}

		// White is the starting text colour until onToolbarSwatchReady supplies one.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Creates the track info dialog and the track info progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		Dialog dialog;

		switch (dialogType) {
		case DIALOG_TRACK_INFO:
			// Inflated each time the dialog is created and kept in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState work on the current view.
			trackInfoView =
					LayoutInflater.from(this).inflate(
							R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(
							trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
									// Closing by OK or by cancel clears showingTrackInfo.
									// onPrepareDialog and onSaveInstanceState then treat the
									// dialog as closed.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(
										DialogInterface dialogInterface) {
									showingTrackInfo = false;
								}
							})
					.create();
			break;

		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress
					.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Backing out of the progress dialog cancels the running task, forgets the item and
			// removes the dialog. Without a task the listener does nothing.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
		}
			break;

		default:
			dialog = super.onCreateDialog(dialogType);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);

		// Share is forced into the action bar with its icon when shareInActionBar is true.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove Share from menu
			menu.removeItem(R.id.share);
		}

		// Get Refresh item, or remove it if the refresh action isn't needed.
		if (needRefresh) {
			// refreshItem stays valid only while this menu exists. startRefreshSpinner uses it
			// directly, or sets refreshSpinning while it is null.
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The running task is cancelled so its result is not shown on a destroyed activity. The
		// item is cleared and the service reference dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		boolean bHandled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			bHandled = true;
			break;

		case R.id.share:

			String nowPlaying = "";

			// With a prepared service, its now-playing text and, for a remote item, its uri are
			// shared. Otherwise the activity's current item is formatted, and an empty result
			// falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();

				// The no_track placeholder counts as no title.
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {

					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem audio = audioService.getCurrentItem();
				if (audio != null && audio.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audio.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlaying = formatNowPlaying(currentItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying =
						getString(R.string.listening_to, AppInfo
								.getAppName(this, fallbackColor));
			}

			Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(
					android.content.Intent.EXTRA_TEXT, nowPlaying);

			startActivity(sharingIntent);

			bHandled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			bHandled = true;
			break;

		case R.id.refresh:
			// Refresh saves the scroll position so refreshList can return to it, then rebuilds the
			// list from the track resources.
			saveListPosition();
			expandPlaylist();

			getEventName();

			getActivityTitleForAnalytics();

			bHandled = true;
			break;

		// The shuffle items leave bHandled false, so the superclass also sees them. The repeat
		// items count as handled only when a list exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				bHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				bHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				bHandled = true;
			}
			break;

		default:
			break;
		}

		return bHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remember the list position and playlist state
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);
		switch (dialogType) {
		case DIALOG_TRACK_INFO: {
			// Each optional field shows its heading, divider and text only when it is non-empty. A
			// missing title shows track_has_no_title instead of hiding the row.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View textHeader;
				View line;

				text = trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				textHeader = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textHeader != null) {
						textHeader.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeader != null) {
						textHeader.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				textHeader = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textHeader != null) {
						textHeader.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeader != null) {
						textHeader.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				textHeader = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textHeader != null) {
						textHeader.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeader != null) {
						textHeader.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (textHeader != null) {
						textHeader.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeader != null) {
						textHeader.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				textHeader = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (textHeader != null) {
						textHeader.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Scroll after the view has a chance to update.

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);

						// trackInfoScrollY is the offset saved by onSaveInstanceState, or 0 for a
						// dialog opened fresh from showTrackInfo.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textHeader != null) {
						textHeader.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
			break;

		case DIALOG_TRACK_INFO_PROGRESS: {
			// This reads the item saved by onContextItemSelected or restored from the bundle. A
			// null item means there is nothing to fetch. A dialog restored before the playlist
			// arrived is prepared again by PlaylistManagerReceiver.
			final AudioItem item = trackInfoItem;

			if (item != null && playlist != null) {
				// A stream goes through isNewStatus. A new uri starts a MetadataFetchTask, while a
				// uri stored in lastBadHtml shows the dialog at once with an empty result.
				if (item.type.isStream()) {

					if (isNewStatus(item.uri)) {

						trackInfoItem = item;

						TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ResolvedTrack metadata) {
								showTrackInfo(item, metadata);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(metadataListener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ResolvedTrack.empty());
					}
				} else {
					trackInfoItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(ResolvedTrack metadata) {
							showTrackInfo(item, metadata);
						}
					};

					// A bundled asset is opened as a file descriptor, with the playlist's folder
					// in front when it has one. Example: folder music and uri a.mp3 give
					// music/a.mp3.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;

						try {
							String path = item.uri;

							// If this track has a folder, add it to the path
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(fd);
						} catch (IOException ioEx) {
							ioEx.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							// Show what we know about the track if the handler
							// still exists
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ResolvedTrack.empty());
									}
								});
							}
						}
					} else {
						// Any other local item is read by FileInfoTask from its uri.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Close the progress dialog if the handler still exists
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the saved shuffle mode; any mode other than SEQUENTIAL
		// checks the On entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				int idRes =
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);

				item = submenu.findItem(idRes);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts with Off, so an unexpected mode still checks an entry.
				int idRes = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					idRes = R.id.repeat_mode_off;
					break;

				case ALL_TRACKS:
					idRes = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					idRes = R.id.repeat_mode_single;
					break;

				default:
					break;
				}

				item = submenu.findItem(idRes);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Empty grantResults means the request was interrupted. Only a grant of the first entry
		// proceeds, using the pendingItemIndex that requestStorageAndSet recorded.
		switch (requestCode) {
		case SET_RINGTONE_PERMISSIONS:
			// If request is cancelled, result arrays are empty
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setAsSound(pendingItemIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case SET_NOTIFICATION_SOUND_PERMISSIONS:
			// If request is cancelled, result arrays are empty
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setAsSound(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case SET_ALARM_SOUND_PERMISSIONS:
			// If request is cancelled, result arrays are empty
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setAsSound(pendingItemIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}

		// The pending fields are cleared after every result, granted or not, including request
		// codes passed to the superclass.
		pendingPermission = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable list is refreshed on return. An EXPANDED status starts a new
		// expansion, a SAVED status reloads the file if it is at most a day old, and any other
		// status leaves the list as it is.
		if (playlistExpandable) {

			AdHelper.resume();

			PlaylistStatus status =
					Audio242940_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				// Reload the saved Playlist if it is up to a day old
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item of a fetch in flight is saved, so onCreate restores it and
		// PlaylistManagerReceiver can restart the fetch once the playlist is back.
		if (trackInfoItem != null) {
			outState.putParcelable(SaveKey.GettingTrackInfo, trackInfoItem);
		}
		outState.putString(SaveKey.LastBad7Html, lastBadHtml);
		outState.putBoolean(SaveKey.ShowingTrackInfo, showingTrackInfo);

		// The scroll offset is read from the dialog view only while it is showing. Otherwise no
		// offset is written and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SaveKey.TrackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(SaveKey.TrackInfoTitle, trackInfoTitle);
		outState.putString(SaveKey.TrackInfoAlbum, trackInfoAlbum);
		outState.putString(SaveKey.TrackInfoArtist, trackInfoArtist);
		outState.putString(SaveKey.TrackInfoYear, trackInfoYear);
		outState.putString(SaveKey.TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(SaveKey.TrackInfoDescription, trackInfoDescription);

		// Preserve progress for an expandable Playlist's refresh icon,
		// if necessary
		outState.putBoolean(SaveKey.StartProgressWhenActionReady, refreshSpinning);
		outState.putBoolean(SaveKey.NeedRefreshAction, needRefresh);
		outState.putBoolean(SaveKey.PlaylistIsExpandable, playlistExpandable);

		// Preserve current status text
		outState.putString(SaveKey.StatusText, statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reload the current streaming mode
		streamMode =
				PodcastPreferences.getPlayerType(this);

		// Bind to the audio service

		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bindService while the first is still pending. onStop
			// unbinds and clears it.
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected later fills
			// audioService. The player type extra is 0, as in the play button intent.
			Intent intent = new Intent("com.elvelix.dj.remix.house.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to be notified of state changes

		if (serviceReceiver == null) {
			// Each receiver's filter lists exactly the actions that its onReceive compares
			// against.
			IntentFilter filter = new IntentFilter(
					"com.elvelix.dj.remix.house.broadcast.STATE_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvelix.dj.remix.house.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvelix.dj.remix.house.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Requesting the current status
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable Playlist unless the manager is already saving
		// or expanding it.
		if (playlistExpandable) {
			// Skipped while the manager reports that it is already saving or expanding.
			if (!Audio242940_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel any outstanding sync op
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service
		if (bindRequested) {
			// This unbinds also a bind that has not connected yet, or whose service went away.
			unbindService(playbackConnection);

			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReceiver != null) {
			// Unregistered and set to null so onStart registers fresh receivers. Broadcasts sent
			// while stopped are missed, and updateSeekBar and onServiceConnected catch the display
			// up.
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear cached views
		titleView = null;
		// Cleared so the views are looked up again after a restart.
		seekBar = null;

		stopRefreshSpinner();

		// The blink starts again from onServiceConnected
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// -1 means no vibrant colour was found, and the control bar keeps its background. The text
		// colour is passed on unchanged; -1 there makes applyToolbarColors use the theme colour.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout musicControlBar = findViewById(R.id.music_controls);
			if (musicControlBar != null) {
				musicControlBar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Walks the activity's list in the background and checks each cache entry against the file
	 * system and the service's playback state. It returns whether any entry changed, so
	 * onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio242940 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;

			// Inventory cache files to remove any where meta-data
			// exists but file is missing.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled =
						CachePreferences.isCacheEnabled();
				boolean allowPrecache =
						CachePreferences.isPrecacheAllowed();
				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist =
							activity.playlist.isSamePlaylist(
									activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is used as
					// previousItem instead of the service's current item.
					AudioItem previousItem =
							isPlayingCurrentPlaylist
									? activity.audioService.getCurrentItem()
									: AudioItem.empty();

					int numItems = activity.playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item =
								activity.playlist.getItem(i);

						if (item != null) {
							String key = item.uri;
							boolean isCurrentAudioItem =
									item.matches(previousItem);

							if (activity.cacheService.contains(key)) {
								CacheItem info = activity.cacheService.getItem(key);

								// A complete entry stays complete only if caching is enabled, the
								// key is non-empty and the file exists at its cache path.
								// Otherwise it is marked incomplete.
								if (info.complete) {
									boolean okay = cacheEnabled &&
											activity.cacheService != null &&
											key != null && key.length() > 0 &&
											(new File(
													activity.cacheService.getCacheFilePath(key)))
													.exists();
									if (!okay) {
										activity.cacheService.setComplete(key, false);
										updated = true;
									}
								}

								CacheItem.CacheState state = info.state;

								// A QUEUED entry starts a download only when precaching is allowed
								// and the item is cacheable and not a stream.
								if (allowPrecache && state == CacheItem.CacheState.QUEUED) {
									// Don't cache streams
									if (item.isCacheable() && !item.type.isStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {

									// An entry marked PLAYING or STREAMING that is not the
									// service's current track on this list is set to STOPPED.
									if (!isPlayingCurrentPlaylist ||
											!isCurrentAudioItem) {
										activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Each of these writes counts as
							// an update.
							if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(key,
												CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-existence check runs for each
					// entry.
					int numItems = activity.playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.contains(key)) {
								CacheItem info = activity.cacheService.getItem(key);

								if (info.complete) {
									boolean okay = cacheEnabled &&
											activity.cacheService != null &&
											key != null && key.length() > 0 &&
											(new File(
													activity.cacheService.getCacheFilePath(key)))
													.exists();
									if (!okay) {
										activity.cacheService.setComplete(key, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService != null) {
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// A cancelled task leaves the list alone. Otherwise the rows are redrawn only when an
			// entry changed.
			if (!isCancelled()) {
				if (updated) {
					// Update status of current list
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
