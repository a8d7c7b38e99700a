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
 * Listens to its own control buttons through onClick, and also serves as the row click and row
 * context menu listener that PlaylistAdapter calls back into.
 */
public class Audio242991 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for the track context menu. onCreateItemContextMenu puts the row position into
     * each item's id and one of these into its group, and onContextItemSelected switches on the
     * group.
     */
    private static final int CONTEXTMENU_RINGTONE_ID = 1;
    private static final int CONTEXTMENU_NOTIFICATION_ID = 2;
    private static final int CONTEXTMENU_ALARM_ID = 3;
    private static final int CONTEXTMENU_SHARE_ID = 4;
    private static final int CONTEXTMENU_TRACKINFO_ID = 6;
    /**
     * Ids for the managed dialogs: showDialog makes onCreateDialog build the dialog once and runs
     * onPrepareDialog before every showing, and removeDialog discards it so the next showDialog
     * builds it again.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult matches on it to continue the permission
     * chain.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys in the saved instance bundle, all written in onSaveInstanceState and read back in
     * onCreate when the activity is recreated.
     */
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_GETTING = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Returned as the analytics activity type and, lowercased, turned into the event name
     * "audio_event".
     */
    private static final String analyticsPrefix = "Audio";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; it is separate
     * from getPreferences, which holds the list position and player state.
     */
    private static final String preferencesName = "com.elvelix.dj.remix.house.AudioActivity";
    /**
     * Keys in the activity's own preferences written by savePlaylistPosition; firstInList is read
     * back by refreshPlaylistView to restore the scroll position.
     */
    private static final String playerState = "playerState";
    private static final String currentTrack = "currentTrack";
    private static final String firstInList = "listIndex";
    /**
     * Keys under which the shuffle and repeat modes are stored as enum names, so getPlaylistMode
     * and getRepeatMode can restore them with valueOf.
     */
    private static final String playlistMode = "PLAYLIST_MODE";
    private static final String repeatMode = "REPEAT_MODE";

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title view. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most handlers test it for null because
     * broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the audio cache service binding; audioCacheService is set on connect and used for
     * cache lookups, downloads and progress resets.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that lines up cache states with the player; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled before showDialog and saved in the
     * instance bundle, so a recreated activity can show the same dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved in
     * the bundle so the fetch can run again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task for the progress dialog. Cancelling the dialog or destroying the activity
     * cancels it, and it is nulled once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status lookup came back empty; isNewErrorHtml compares against
     * it so the same stream is not queried again. volatile makes a write visible to other threads
     * at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is expanded and saved by the playlist manager rather than built from
     * resources. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only after a cold onCreate; whichever of onServiceConnected and refreshPlaylistView
     * first has both a playlist and a service may start track 0, and then clears it.
     */
    private boolean freshStart;
    /**
     * Set when the activity is retaining state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the playlist is not
     * expandable; the progress spinner is attached to it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * apply it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; it is cleared by the dialog's OK
     * and cancel handlers and restored from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It can be null until the playlist manager's load broadcast
     * arrives, and it may be replaced by the service's copy when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it from AppInfo once, and it
     * is passed when the app name is looked up for share text.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a permission step: the code is 1, 2 or 3 for ringtone,
     * notification or alarm, the index is the playlist row, and -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarColors recomputes both from the toolbar theme or swatch,
     * using the inactive one for shuffle and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
     * bindService is called. onStart uses both to avoid binding twice, and onStop unbinds whenever
     * a bind was requested, even one that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the track context menu entries and the toolbar share action; each is checked
     * when the menu is built and again when an entry is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the time view, false means it
     * hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so results from the fetch tasks
     * are posted through it to update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int defaultDisplayRotation = -1;

    /**
     * Reconciles the activity's playlist with the service's once binding completes, refreshes the
     * seek bar, blink and mode indicators, and may start the first track on a cold start.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service object through serviceReference. The cast only works
            // because the service runs in this process and returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist check, so the seek bar, times and play/pause buttons
            // reflect the service as soon as it is connected.
            updateSeekBar();
            // A service already paused when the screen returns starts the blinking time at once,
            // because no STATE_CHANGED broadcast will come to do it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // The playlist can still be null while the manager is loading; PLAYLIST_LOADED then
            // does this hand-over through syncPlaylistWithService.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both hold the same playlist, the service's object is adopted so the
                    // current index and play state shown in the rows match what is actually
                    // playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // freshStart is true only after a cold onCreate (no saved bundle). Track 0 starts
                // when the service is stopped or paused on another playlist, and the flag is
                // cleared so rebinding or reloading does not restart playback.
                if (freshStart) {
                    // && binds tighter than ||, so this reads as stopped, or else paused on
                    // another playlist. For example, a service paused on this same playlist is
                    // left alone, while a stopped one starts track 0.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }
            // Indicators come from stored preferences, so they are correct even when no playlist
            // has been adopted yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Binding for the audio cache service, which tracks download and playback state per track uri.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache data file, so each playlist
            // screen keeps separate cache records.
            audioCacheService.switchCache("Audio242991_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The listener goes with the connection, so it is dropped here.
            cacheListener = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTimeText and may still be null, in which
            // case the tick does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes the view show on one tick and hide on the next,
                // at whatever interval BlinkTimer runs this.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once a second and reschedules itself only while the service reports
     * playing, so pausing or stopping ends the loop. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the player has no position yet; the seek bar still gets -1, which
                    // ProgressBar clamps to its minimum of 0, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so it runs on the UI thread with that view.
                        seekBar.postDelayed(Audio242991.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then the
     * URL is appended after a space when the item shows it, and the text is wrapped in listening_to.
     * An untitled item uses its URL, or "" without one.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label;
        if (audioItem != null) {
            label = audioItem.title;
            // Titled items get details in parentheses, and remote ones get the uri appended;
            // untitled items fall to the uri-only branch below and lose artist, album and year.
            if (label != null && label.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title stays bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    // Details are joined in a fixed order, artist then album then year, with ", "
                    // between them. With no artist, album "B" and year "2001", this gives "Song
                    // (B, 2001)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                // For a remote item the uri follows after a space, for example "Song (A) "
                // followed by the item's uri.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        // An empty label returns "" rather than formatting listening_to around nothing, so callers
        // can test for length 0 and put the app name in instead.
        return label.length() == 0 ? "" : getString(R.string.listening_to, label);
    }

    /**
     * Stores the request code and playlist index because the permission result callback only
     * receives the request code. Codes 1, 2 and 3 map to the ringtone, notification and alarm
     * types.
     */
    private void requestWritePermission(int requestCode, int index) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionIndex = index;
        // If the permission is already held, the ringtone is set at once and the pending pair is
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the user then sees the explanation dialog first, and
            // the request only goes out on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Every path except positive drops the pending request, so a later
                        // result cannot act on a stale index.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter, so the result
                                // handler sees the same 1, 2 or 3 that was saved with the index.
                                ActivityCompat.requestPermissions(Audio242991.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown straight away; the pending
                // pair stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 give the ringtone, notification and alarm types, matching
            // getTypeLabel. Any other code does nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequestCode = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON file. The
     * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.action.LOAD", null, this,
                Audio242991_PlaylistManager.class);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242991_playlist.json");
        // maxAge is passed through to the manager; onCreate uses one day normally and 0 while
        // track info is being shown or restored, and onRestart uses one day.
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem audioItem, ResolvedTrack resolvedTrack) {
        // The check is by reference against ResolvedTrack.empty(), the value onPrepareDialog
        // passes for a stream that failed before, so that case takes the else branch without any
        // status text.
        if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A stream's current song goes under the playlist title after a blank line; for
            // example, title "Radio" and song "X" give "Radio", two line breaks, then "X".
            if (resolvedTrack.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + resolvedTrack.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // status 0 reads as offline and any other value as online. Current and unique
            // listeners, peak, maximum and bitrate then follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(resolvedTrack.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    resolvedTrack.currentListeners, resolvedTrack.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, resolvedTrack.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
            // A stream without status is not fetched again.
            if (audioItem.type.isStream()) {
                lastBadHtml = audioItem.uri;
            }
        }
        // Stream lookups carry no tags, so artist, album and year are blanked, and onPrepareDialog
        // then hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from a fetch task's listener, possibly off the UI thread. The task fields are cleared
     * at once, and all dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedTrack resolvedTrack) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next track info
                    // request builds it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(audioItem, resolvedTrack);
                    // A new result starts at the top of the description; only a recreated dialog
                    // restores a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the icon and tint it inactive. SHUFFLE keeps whatever
     * icon is already set and only tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the shuffle mode on both the activity's playlist and the service's copy, updates the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from this screen's
            // list, or when this screen has no list, so a service list already in the new order is
            // not reshuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getPlaylistMode reads the new value straight after this
        // call, for example in the next onClick toggle.
        SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(playlistMode, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and so show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted inactive. ONE_TRACK swaps to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, then updates the indicator,
     * stores the mode and optionally shows a toast; each step is skipped if its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio242991.repeatMode, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which must switch on the button id; dismissing by
     * back or touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist; if the service plays another screen's list, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A url counts as cached only when the cache service is bound and a file exists at the path it
     * gives for that url; a null or empty url is never cached.
     */
    private boolean isCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCacheFilePath(url)).exists();
    }

    /**
     * True for any non-null uri other than the last stream whose status lookup came back empty; a
     * null uri gives false.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app cannot yet write system settings. It asks for
     * confirmation, then opens the system screen for this package; onActivityResult continues with
     * the storage permission step using the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle, and the
                            // package: uri picks this app's page directly.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.elvelix.dj.remix.house"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the track it is currently on.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. A service with no playlist at all
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is the old playlist object's equal, the index mapping is
                // skipped and only the playback state is carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing a different playlist, so it keeps that one and the
                    // new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's own index and keeps it if that row is still
                    // the service's current item; otherwise it searches the new list for the
                    // current item, first by item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live state so rows drawn from the new list show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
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

    /**
     * Works out the active and inactive control colours and tints the controls. -1 derives the
     * active colour from the toolbar theme's primary text; any other value is used directly.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        // Inactive starts equal to active, and becomes the theme's secondary text colour when a
        // toolbar theme exists.
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted inactive here; the next updateShuffleIndicator or
        // updateRepeatIndicator call retints them according to the stored mode.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    private void startSetRingtone(int index, int type) {
        // Live streams are refused for every type, and a ringtone is also refused without
        // telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                // An out-of-range index gives null and ends in the could-not-get-item toast, which
                // covers a stale index from a permission request made against an older list.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The sound is set by SetRingtoneService from the item, the playlist's
                        // folder and the RingtoneManager type passed as extras; it reports back
                        // with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the current index, gives the list to the service and sends it a play intent carrying
     * the index. The start only goes ahead when the adapter has a row at that index and the
     * service is bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text again,
            // since it sets the title only when this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // The same play intent is used to bind, so a service not yet connected is both
                // started and bound; onServiceConnected then refreshes the seek bar.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the analytics event name from the prefix, "Audio" becoming "audio_event".
     */
    private static String getAnalyticsEventName() {
        return analyticsPrefix.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the user-facing word used in the refusal toasts.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the ringtone, notification and alarm types are valid, and every caller
                // here passes one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is stored even when the view is missing, so the text can be saved and restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Has the playlist manager build the full playlist from the four resource arrays and save it
     * to this screen's JSON file; PLAYLIST_EXPANDED later delivers it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio242991_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id string as the playlist built in onCreate, so both ways of making this screen's
        // playlist carry one id.
        playlistBuilder.id = "Audio242991/playlist_723357_633959_242991";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The empty playlist carrying id, modes and owner is handed over through a static setter,
        // not the intent; the intent carries only the resource ids and options.
        Audio242991_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242991_track_files);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242991_track_titles);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio242991_track_descriptions);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio242991_track_types);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242991_playlist.json");
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards swaps the playlist into it, restores the
     * saved scroll position, and may start the first track on a cold start.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio242991));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The first fully visible row stored by savePlaylistPosition, or 0 when nothing is
                // stored.
                int position = preferences.getInt(firstInList, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            // Same rule as onServiceConnected: whichever of the two first runs with both a
            // playlist and a service starts track 0 when the service is stopped, or paused on
            // another list, and clears freshStart.
            if (freshStart && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF. The fallback chain below only runs when
     * no preferences object is returned, and valueOf throws on a stored name that is not a
     * RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(repeatMode, Playlist.RepeatMode.OFF.name()));
        }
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
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallback chain and
     * valueOf rules as getRepeatMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(playlistMode, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Stores the first fully visible row, the playback state and the current index in the
     * activity's own preferences; it does nothing without a layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(firstInList, position);
                    if (playlist != null) {
                        editor.putString(playerState, playlist.playbackState.name());
                        editor.putInt(currentTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds this screen's playlist. Controls, seeking and
     * service broadcasts act on the player only while it holds.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Leaves the time view visible, so stopping never leaves it stuck in the hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE hides the ringtone entry
        // and refuses ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with the progress layout. Before the menu exists, the request is
     * remembered so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears any pending request, so a later menu rebuild does not bring
     * it back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up again if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service, and starts the progress
     * loop while playing. The bar is looked up fresh each call because onStop nulls it.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when the service is missing or plays another list, so a drag
            // cannot seek someone else's track.
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                // Duration and position are only meaningful once the player is prepared; before
                // that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The once-a-second poll starts only while playing; progressUpdater keeps
                        // rescheduling itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; programmatic setProgress calls from the
                        // updater come in with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            // Seeking goes to the service only while it holds this list, but the
                            // time text follows the drag either way.
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The buttons are updated only on the enabled path; the disabled path leaves them
                // as they are.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write
     * this screen's JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.action.SAVE", null, this,
                Audio242991_PlaylistManager.class);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242991_playlist.json");
        Audio242991_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both indicators are driven from stored preferences, not from the playlist or service
     * objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The track info entry appears only when the row resolves to an item; otherwise
                // the header falls back to a generic title.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXTMENU_TRACKINFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony do not get the ringtone entry, matching the refusal in
            // startSetRingtone.
            if (showRingtoneMenu && hasTelephony()) {
                contextMenu.add(CONTEXTMENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(CONTEXTMENU_NOTIFICATION_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(CONTEXTMENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(CONTEXTMENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio242991_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return analyticsPrefix;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the classes treated as parents of this screen, read from a resource array.
     */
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
        // Asks the shared helper whether the parent can be reached for the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues after the system write-settings screen: once writing is allowed, the stored code
     * and row go on to the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parts must still be set; a cancel earlier in the chain has already reset
                // them to -1.
                if (pendingPermissionRequestCode != -1 && pendingPermissionIndex != -1) {
                    requestWritePermission(pendingPermissionRequestCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This screen's list is handed over first, so play always acts on this list,
                    // starting from its current index, or from 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next drive the player only while it holds this list; otherwise only
                // the list's own cursor moves and the rows redraw, with no sound.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it follows the preference and not the
                // indicator image.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean result;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // The ringtone, notification and alarm entries first make sure system settings can
                // be written (API 23 and later), then ask for storage access. The chain then runs
                // through onActivityResult and onRequestPermissionsResult before reaching
                // startSetRingtone.
                case CONTEXTMENU_RINGTONE_ID:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestWritePermission(1, itemId);
                            // This break leaves the whole switch, so writeable settings skip the
                            // settings request below.
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case CONTEXTMENU_NOTIFICATION_ID:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case CONTEXTMENU_ALARM_ID:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case CONTEXTMENU_SHARE_ID:
                    if (showShareMenu) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Shares the track's label, or "listening to" followed by the app
                                // name when the track has neither title nor uri.
                                String label = buildTrackLabel(audioItem);
                                String text = label.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : label;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXTMENU_TRACKINFO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            // Setting the pending item before showDialog matters: onPrepareDialog
                            // starts the fetch for whatever item is pending.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Group 11 downloads the track into the cache with auto play. It is applied only
                // to cacheable items that are not live streams, and it goes through an intent when
                // the cache service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 is the same download without auto play.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                                // Leaves the switch once the bound service has started the
                                // download, so no intent is sent as well.
                                break;
                            }
                            Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Group 13 cancels a download, and only through a bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 16 pauses, and only when the player holds this list and the row index is
                // valid.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 17 stops, under the same conditions as pause.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds: when the player holds this list it seeks to 0, and in either
                // case the cache service's stored progress for the row's uri is reset to 0. Rows
                // redraw only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly through the bound service or else by
                // a DELETE intent to the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Returns straight away, so unknown groups do not report true as handled.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Steps run in order: the controls stub is inflated, listeners are attached, the list is
        // set up, saved state is restored, and then the playlist is built or loaded.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio242991_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID stops the stub from overriding the id, so the inflated controls keep the ids
            // from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is assumed present in the layout, since it is used without a null
        // check.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The theme colour is resolved only once.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Assigns the field and keeps a local copy, which onCreateDialog's OK or cancel may
            // later change on the field.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean(STATE_TRACK_INFO_SHOWING);
            lastBadHtml = bundle.getString(STATE_TRACK_INFO_LAST_BAD7_HTML);
            pendingTrackInfoItem = bundle.getParcelable(STATE_TRACK_INFO_GETTING);
            // True when a fetch was in progress or the dialog was open, which makes the playlist
            // load below use a maximum age of 0.
            restoringTrackInfo = pendingTrackInfoItem != null || wasShowing;
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(STATE_PROGRESS_ACTION_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        // Only a cold start, with no saved bundle, may start track 0 automatically.
        freshStart = bundle == null;
        // If the manager is not already loading, the playlist is either requested from the manager
        // for expandable lists or built here at once from the resource arrays.
        if (!Audio242991_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio242991_track_types,
                    R.array.Audio242991_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the maximum age. 0 is passed instead
                // while track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes, and shown immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio242991/playlist_723357_633959_242991";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio242991_track_files, R.array.Audio242991_track_titles,
                        R.array.Audio242991_track_descriptions, R.array.Audio242991_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after a recreation during a load, so its
            // broadcast will deliver the list. A cold start still has to work out the expandable
            // flags, since there is no bundle to restore them from.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio242991_track_types,
                        R.array.Audio242991_track_files);
            }
            // A recreation during an expand shows the spinner again, or defers it until the menu
            // exists.
            if (Audio242991_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            defaultDisplayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colours from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs: the track info alert around an inflated view, and an
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a closed dialog is not brought
                        // back after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling while a fetch runs stops the task and removes the dialog;
                            // with no task the dialog just closes.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * Adds the share action when enabled, and keeps the refresh item only for expandable
     * playlists, applying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is kept so showRefreshAction can put the spinner on it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch so its result does not try to show a dialog on a destroyed
     * activity.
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
     * Handles the toolbar and overflow menu. Shuffle selections return false so the superclass
     * also sees them, and an unhandled item falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                {
                    String text = "";
                    // With a prepared player the share text comes from its now-playing text, even
                    // if it plays another screen's list, plus the uri for a remote item.
                    if (audioService != null && audioService.isPrepared()) {
                        String currentTitle = audioService.getNowPlayingText();
                        if (currentTitle != null && currentTitle.length() > 0
                                && !currentTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when there is a playlist; otherwise they
                // pass to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves scroll position, playback state and current track whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configRetained = false;
    }

    /**
     * Fills the track info view before each showing, or starts the fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, divider line and text together when its value is
                // empty; the same pattern repeats for album, year, stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // The fetch starts here, so it runs each time the progress dialog is prepared.
            // pendingTrackInfoItem is kept in the saved state so a recreated activity can show the
            // dialog again and fetch again.
            // A dialog restored before the playlist arrived is prepared again by
            // PlaylistManagerReceiver.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null && playlist != null) {
                // Streams get their status from MetadataFetchTask, except a stream whose last
                // lookup came back empty, which is shown at once with empty status.
                if (audioItem.type.isStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                                new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ResolvedTrack resolvedTrack) {
                                showTrackInfo(audioItem, resolvedTrack);
                            }
                        });
                        trackInfoTask = metadataFetchTask;
                        // The stream uri is passed to execute, and showTrackInfo is called from
                        // the listener with the result.
                        metadataFetchTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ResolvedTrack.empty());
                    }
                } else {
                    // Non-stream items have their tags read: assets through their file descriptor,
                    // everything else by uri.
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoListener tagsListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Without tags the dialog shows the playlist's title and hides the rest.
                            final String title = info != null ? info.title : audioItem.title;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            // The task fields are cleared before posting, so
                            // PlaylistManagerReceiver does not start a second fetch while the
                            // dialog is being shown.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are built with the playlist folder as a prefix; for example,
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3", and with no folder the
                    // uri is opened alone.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTagTask = new AssetTrackInfoTask(tagsListener);
                        trackInfoTask = assetTagTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTagTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask streamTagTask = new FileInfoTask(tagsListener);
                        trackInfoTask = streamTagTask;
                        streamTagTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // Removal is posted so it happens after showDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Puts the check marks on the shuffle and repeat submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId;
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        // An unknown repeat mode checks the off entry, in line with the
                        // indicator's default.
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading it. The pending pair is cleared
                // afterwards whether or not permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than 1, 2 and 3 belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * For expandable lists on return to the screen: an EXPANDED status expands again, and a SAVED
     * status reloads from the file with a one-day limit. Any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio242991_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title text so onCreate can
     * restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when non-null, so a missing key reads back as null in onCreate.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(STATE_TRACK_INFO_GETTING, pendingTrackInfoItem);
        }
        bundle.putString(STATE_TRACK_INFO_LAST_BAD7_HTML, lastBadHtml);
        bundle.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The live scroll offset is captured only while the dialog is open; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(STATE_PROGRESS_ACTION_READY, startProgressWhenReady);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, registers the three broadcast receivers and refreshes the seek
     * bar. onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stays set until onStop, so a bind already waiting on its connection
        // is not repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.elvelix.dj.remix.house.audio.action.START", null, this, AudioService.class);
            // The START action and player type 0 go on the bind intent.
            intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are null after onStop unregisters them, so each start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED");
            filter.addAction("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvelix.dj.remix.house.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvelix.dj.remix.house.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs last so the bar reflects a service that was already connected before this start.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache pass, unbinds and
     * unregisters. Cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio242991_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding follows the request flag rather than serviceBound, so a bind that has not
        // connected yet is released as well.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blink starts again from onServiceConnected.
        stopBlinking();
    }

    /**
     * A background of -1 leaves the controls bar colour as it is; the foreground goes to
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls layout keeps this id because onCreate inflated the stub with NO_ID.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvelix.dj.remix.house.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists delivered by the manager, hands them to the service when it is free or
     * already on this list, and handles the expand spinner and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when bound and either empty or already on this
                // playlist, so a list loaded here never replaces another screen's playback.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap, and the stored preferences override whatever
                // modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio242991_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes first so the new list carries the service's current index and
                    // state before the rows are drawn.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // updateService is true only when audioService was non-null above, so it can
                    // be used here without a check.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A player paused on this list starts the blink once the list arrives, which
                    // onServiceConnected could not do while the playlist was still null.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager found no stored playlist to load, so it is built from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio242991_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the expand returned no list.
                hideRefreshAction();
            } else if (!"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name, since valueOf throws on
                    // anything else; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
            // A track info fetch restored before the playlist arrived starts now.
            if (playlist != null && pendingTrackInfoItem != null && trackInfoTask == null) {
                showDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service holds this screen's
     * playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.elvelix.dj.remix.house.extra.STATE");
                    intent.getIntExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
                    // The STATE extra must carry a PlaybackState name for valueOf.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player blanks the title unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after each state change so the playing marker follows the
                    // player.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.elvelix.dj.remix.house.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.elvelix.dj.remix.house.extra.NOW_PLAYING_TEXT");
                    // Text arriving while the player is stopped is blanked unless no_track is
                    // showing; for example, a title broadcast after Stopped leaves the title
                    // empty. Empty text becomes no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                } else if (!"com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED".equals(action)
                        && "com.elvelix.dj.remix.house.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.elvelix.dj.remix.house.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground uses it without a null check, so it must be set before execute.
         */
        Audio242991 activity;

        /**
         * Runs on a worker thread and reads the activity's fields directly. It returns whether any
         * cache entry changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, before the loop.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isPrecacheAllowed();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another list, AudioItem.empty() serves as the current
                    // item, so no row here counts as current.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A complete flag is cleared unless the cache setting is on and
                                // the file exists; for example, with isCacheEnabled false, every
                                // complete entry is reset.
                                if (cacheItem.complete && !(autoDelete && activity.isCached(url))) {
                                    activity.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when precaching is allowed, and
                                // never for live streams or items that cannot be cached.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!sameAsService || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the player while it
                            // plays, or PAUSED when it is paused; a stopped player leaves its mark
                            // unchanged.
                            if (sameAsService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the complete flags are checked, by the same rule
                    // as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).complete
                                    && !(autoDelete && activity.isCached(url))) {
                                activity.audioCacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            // The boolean is boxed into the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread and redraws the rows only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
