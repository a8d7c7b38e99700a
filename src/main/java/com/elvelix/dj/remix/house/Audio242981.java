/*
 * Runs a screen that lists audio tracks and drives a separate playback service, both through start
 * intents carrying actions and through a bound connection that gives direct method access. The
 * track list is either built in place from resource arrays or supplied by the
 * Audio242981_PlaylistManager service, whose load, expand and save results arrive as broadcasts.
 * Each arriving list is reconciled with whatever the playback service already holds before the
 * RecyclerView adapter is pointed at it. Playback state, position and now-playing text flow back
 * as broadcasts that update the seek bar, play and pause buttons, title line and the blinking
 * elapsed time. Shuffle and repeat choices persist in shared preferences and are pushed onto both
 * the activity's playlist and the service's. Binding and receiver registration happen in onStart
 * and are undone in onStop, so every service reference is null-checked between those points.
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
 * Serves as the click listener for the control buttons and as both listener interfaces
 * PlaylistAdapter calls back through, so row taps and row context menus land in onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio242981
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    /**
     * Every load, save and expand request names this same file, so a list saved after expanding is
     * what a later load reads back.
     */
    private static final String PLAYLIST_FILENAME = "Audio242981_playlist.json";
    private static boolean sFirstRun = true;
    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Holds the vibrant colour from onToolbarSwatchReady, which becomes the background of the
     * music controls.
     */
    private int toolbarSwatch;
    /**
     * Mirrors the last text given to setTrackTitleText, even when no title view exists. It
     * survives recreation through the saved bundle, and the broadcast handlers compare it with the
     * no_track placeholder.
     */
    private String statusText;
    /**
     * Set only once onServiceConnected runs and cleared in onDestroy; binding is asynchronous, so
     * each use checks for null first.
     */
    private AudioService playbackService;
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. Context-menu cache actions call it directly when present and fall
     * back to start intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Any running cache sync is cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the content of the track info dialog. They are filled by
     * populateTrackInfo for streams or by the file listener for files and assets, read by
     * onPrepareDialog, and round-tripped through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before dialog 3 is shown and cleared on
     * result, error or cancel. It is parcelled on save, so a fetch interrupted by recreation
     * starts again once a playlist exists.
     */
    AudioItem pendingTrackItem;
    /**
     * Set when a fetch starts in onPrepareDialog and nulled on its result, error or cancel. The
     * playlist receiver reopens dialog 3 only while this is null, so a fetch already under way is
     * not started twice.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch reported an error. isNewBadHtml compares against
     * it, so asking again for that stream opens the dialog with empty stream data instead of
     * fetching. It is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays can be expanded by the playlist manager. It decides whether
     * onCreate loads through the manager, whether onRestart reloads and whether onStop saves.
     */
    private boolean mPlaylistExpandable;
    /**
     * True only after a fresh launch with no saved bundle. Whichever of refreshTrackList and
     * onServiceConnected first finds both a playlist and a service consumes it and may start track
     * 0.
     */
    private boolean mNeedsInitialRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean mRetainingConfig;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh action item; it exists only after the menu has been created with the refresh entry
     * kept.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Records that a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it then. The flag is saved across recreation.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set when the playlist is expandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel listeners reset
     * it, and onPrepareDialog fills nothing when it is false.
     */
    boolean mShowingTrackInfo;
    /**
     * The playlist the list shows. After onServiceConnected adopts the service's instance it may
     * be the same object as the service's playlist, in which case index and state changes are
     * shared.
     */
    private Playlist mPlaylist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore cacheHandle;
    /**
     * seekBar and titleView are nulled in onStop and found again on demand. Nulling titleView also
     * makes updateSeekBar rewrite the title, since it only does so when no title view is cached.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the theme colour as unresolved; onCreate fills it from AppInfo. It is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Sound-type request code (1 ringtone, 2 notification, 3 alarm) and the row waiting for a
     * permission outcome. -1 in either means nothing is pending, and the two are set and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * ARGB defaults with 0xDF alpha over white, kept until applyThemeColors resolves the toolbar
     * theme. themeTextColor tints active controls; accentColor tints idle indicators.
     */
    private int themeTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks, while bindRequested records that bindService
     * was called. onStart therefore does not bind twice, and onStop unbinds only what it bound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context menu entries and the toolbar share action.
     * onContextItemSelected checks them again, so a disabled entry does nothing even if selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flip-flop state of the blink: each tick shows the time when true and hides it when false,
     * then inverts the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so Runnables posted to it run on that thread's
     * looper; the fetch listeners post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Connection to the playback service. On connect it reconciles playlists and refreshes the
     * controls; on disconnect only the flag is cleared and the service reference is kept.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through its serviceReference, whose get() yields the
            // instance.
            playbackService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            Audio242981.this.updateSeekBar();
            if (playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio242981.this.startBlinking();
            }
            // Three outcomes follow. If the service already holds a non-empty copy of the same
            // playlist, that instance replaces mPlaylist so both sides share one object. If it
            // holds a different playlist, it is left alone. If it holds none or an empty one, ours
            // is handed over. Wherever the service is touched, startIndex is zeroed and autoplay
            // is turned off.
            if (mPlaylist != null && Audio242981.this.playbackService != null) {
                Playlist playlist = Audio242981.this.playbackService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(playlist)) {
                        mPlaylist = playlist;
                        Audio242981.this.playbackService.startIndex = 0;
                        Audio242981.this.playbackService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio242981.this.mRecyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio242981.this.playbackService.setPlaylist(mPlaylist);
                    Audio242981.this.playbackService.startIndex = 0;
                    Audio242981.this.playbackService.setAutoPlay(false);
                }
                // Consumes the first-launch flag here when the service connects before
                // refreshTrackList had a service to check. Track 0 is started under the same rule
                // and the flag is cleared, so the start happens once.
                if (mNeedsInitialRefresh) {
                    // && binds tighter than ||, so this reads as: stopped, or paused on a
                    // different playlist. For example, a service paused on this same list is left
                    // untouched, while a stopped service starts track 0.
                    if (playbackService.isStopped() || playbackService.isPaused()
                            && !mPlaylist.isSamePlaylist(playbackService.getPlaylist())) {
                        Audio242981.this.playTrackAt(0);
                    }
                    mNeedsInitialRefresh = false;
                }
            }
            // The indicators come from preferences, not from the service, so the stored choice is
            // what shows after each connection.
            Audio242981.this.updateShuffleIndicator(getShuffleMode());
            Audio242981.this.updateRepeatIndicator(Audio242981.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it switches the service to this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio242981_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Blink tick for the paused state. It alternates the elapsed-time view between visible and
     * invisible. Invisible keeps its layout space, so the controls do not shift.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio242981.this.blinkVisible = !Audio242981.this.blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling tick started by updateSeekBar. Every second it copies the service position
     * into the seek bar and elapsed text. It stops rescheduling once the service is not playing,
     * so a later updateSeekBar call is needed to restart it.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio242981.this.playbackService == null) return;
            if (Audio242981.this.seekBar == null) return;
            int position = Audio242981.this.playbackService.getPosition();
            // -1 means the service has no position yet; the text then falls back to 0:00.
            if (position != -1) {
                Audio242981.this.seekBar.setProgress(position);
                Audio242981.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio242981.this.seekBar.setProgress(position);
                Audio242981.this.setCurrentTimeText("0:00");
            }
            if (!Audio242981.this.playbackService.isPlaying()) return;
            Audio242981.this.seekBar.postDelayed(Audio242981.this.progressUpdater, 1000L);
        }
    };

    /**
     * Asks the playlist manager to read the saved list, passing the age limit as an extra. The
     * outcome comes back as a broadcast: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist. onCreate passes one day or 0, onRestart one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.LOAD", null, this, Audio242981_PlaylistManager.class);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", Audio242981.PLAYLIST_FILENAME);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The stored preference wins, with SEQUENTIAL as the default name; the playlist and service
     * are consulted only when no preferences object comes back. valueOf throws
     * IllegalArgumentException if the stored string names no constant, so the key must only ever
     * hold ShuffleMode names, which is what setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.mPlaylist != null) {
                shuffleMode = this.mPlaylist.shuffleMode;
            } else if (this.playbackService != null) {
                shuffleMode = this.playbackService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the request, then takes one of three routes. If the storage permission is missing
     * and a rationale is due, a confirm dialog comes first. If it is missing without a rationale,
     * the system prompt is requested directly. If it is granted, the sound is set at once. The
     * first two routes finish later in onRequestPermissionsResult, which reads the pending row.
     */
    private void checkPermissionAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // On the positive button the stored request code is reused as the
                            // permission request code, so onRequestPermissionsResult can map it
                            // back to a sound type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio242981.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio242981.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // requestCode doubles as the permission request code, so onRequestPermissionsResult
            // can tell 1, 2 and 3 apart.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Those are
        // the only values getSoundTypeName accepts. Any other code does nothing.
        switch (requestCode) {
            case 1: {
                this.setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // Only the immediate path clears here; the other routes clear when their dialog or prompt
        // completes.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Fills the dialog fields for a stream. With metadata, the current song follows the item title
     * after two line separators, for example "Radio One", a blank line, then "Song X". The
     * Shoutcast block then lists online status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Without metadata only the item title is used and the Shoutcast
     * text is empty, which hides that section. Artist, album and year are blanked here, so their
     * sections stay hidden for streams.
     */
    private void populateTrackInfo(AudioItem audioItem, ResolvedTrack resolvedTrack) {
        // Compared by reference with ResolvedTrack.empty(), the value passed when a stream fetch
        // is skipped.
        if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (resolvedTrack.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + resolvedTrack.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // Any nonzero status counts as online.
            String onlineStatus = resolvedTrack.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline);
            this.trackInfoShoutcast = onlineStatus + lineSeparator + this.getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Builds the share text. For example, title "T", artist "A", album "B" gives "T (A, B)". Album
     * alone gives "T (B)". The URI is appended after a space when the item allows it. A missing
     * title falls back to the bare URI, and a label is wrapped in the listening_to string; without
     * either the result is "".
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label;
        if (audioItem != null) {
            label = audioItem.title;
            if (label != null && label.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With a year, each present part follows the one before it after ", ": title "T",
                // artist "A" and year "Y" give "T (A, Y)", and year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String tagged = label + " (";
                    if (hasArtist) {
                        tagged = tagged + artist;
                        if (hasAlbum) {
                            tagged = tagged + ", " + album;
                        }
                        if (hasYear) {
                            tagged = tagged + ", " + year;
                        }
                    } else if (hasAlbum) {
                        tagged = tagged + album;
                        if (hasYear) {
                            tagged = tagged + ", " + year;
                        }
                    } else if (hasYear) {
                        tagged = tagged + year;
                    }
                    label = tagged + ")";
                }
                // Remote items get their URI appended after a space, so "T (A)" becomes "T (A) "
                // followed by the URI.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else {
                // With no title the bare URI is used; with neither title nor URI the label is
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        // An empty label stays empty, so callers can substitute the app name.
        return label.length() == 0 ? "" : this.getString(R.string.listening_to, label);
    }

    /**
     * Ends a fetch successfully. The task and pending item are cleared first, so the playlist
     * receiver will not start another fetch, and the dialog switch is then posted to the handler.
     * The posted block removes progress dialog 3, fills the fields, resets the scroll and shows
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedTrack resolvedTrack) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        Handler handler = this.handler;
        if (handler == null) return;
        handler.post(new Runnable(){

            @Override
            public final void run() {
                Audio242981.this.removeDialog(3);
                Audio242981.this.populateTrackInfo(audioItem, resolvedTrack);
                Audio242981.this.trackInfoScrollY = 0;
                Audio242981.this.mShowingTrackInfo = true;
                Audio242981.this.showDialog(2);
                Audio242981.this.isNewBadHtml(audioItem.uri);
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back
     * presses and outside taps go to the cancel listener. Each caller clears its pending request
     * in both the negative and the cancel path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Applies the mode to both playlists, draws the indicator, persists the mode and optionally
     * toasts. The service's playlist is reshuffled only when its order then differs from ours.
     * When onServiceConnected has made them one object, the single shuffle already changed both,
     * and hasSameOrder prevents a second shuffle. commit writes synchronously, so the next
     * getShuffleMode sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.mPlaylist != null) {
            this.mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.mPlaylist.shuffle();
            }
        }
        Playlist playlist = this.playbackService != null ? this.playbackService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.mPlaylist == null || !playlist.hasSameOrder(this.mPlaylist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu items pass null here, so they change the mode without a toast.
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * SEQUENTIAL and any unlisted mode draw the shuffle icon in the accent colour. SHUFFLE leaves
     * the switch with the current drawable and only retints it with the theme text colour, so "on"
     * shows in the stronger colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        switch (shuffleMode) {
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: 
        }
        imageButton.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same lookup as getShuffleMode with OFF as the default. The stored name must be a RepeatMode
     * constant, or valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.mPlaylist != null) {
                repeatMode = this.mPlaylist.repeatMode;
            } else if (this.playbackService != null) {
                repeatMode = this.playbackService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service receives the mode through its setter, while our playlist's field is assigned
     * directly; the steps after that match setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.playbackService != null) {
            this.playbackService.setRepeatMode(repeatMode);
        }
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in the accent colour. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS uses the plain icon, both in the theme text colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        switch (repeatMode) {
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ALL_TRACKS: 
        }
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True only for a non-null URI that differs from the last failing one. Example: after stream
     * "s" fails, "s" gives false and any other URI gives true.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri == null) return false;
        if (uri.equals(this.lastBadHtml)) return false;
        return true;
    }

    /**
     * False while the cache service is unbound or the URI is null or empty; otherwise it asks the
     * service for the cache path and checks that the file exists on disk.
     */
    private boolean isCacheFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Creates the adapter on first use with this activity as both listeners, and on later calls
     * only swaps the playlist so the adapter object is kept. The scroll index comes from
     * getPreferences, the activity's own store that saveListPosition writes, not the shared
     * AudioActivity store used for modes. The tail handles the first-launch autostart and returns
     * early while the playlist or service is missing, which leaves it to onServiceConnected.
     */
    private void refreshTrackList() {
        if (this.mRecyclerView == null) return;
        if (this.mRecyclerView.getAdapter() == null) {
            this.mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist, R.layout.audio_list_row_audio242981));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.mRecyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.mPlaylist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (this.mLayoutManager != null) {
                this.mLayoutManager.scrollToPosition(index);
            }
        }
        if (!this.mNeedsInitialRefresh) return;
        if (this.mPlaylist == null) return;
        if (this.playbackService == null) return;
        boolean matches = this.mPlaylist.isSamePlaylist(this.playbackService.getPlaylist());
        // Same precedence as in onServiceConnected: stopped, or paused on another playlist, starts
        // track 0.
        if (this.playbackService.isStopped() || this.playbackService.isPaused() && !matches) {
            this.playTrackAt(0);
        }
        this.mNeedsInitialRefresh = false;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, the row exists, the
     * item is not a live stream, and for ringtones the device has telephony. Only then is
     * the work handed to SetRingtoneService, together with the playlist folder.
     */
    private void setAsSystemSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.mPlaylist.isValidIndex(position)) {
            audioItem = this.mPlaylist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, its folder and the RingtoneManager type travel as extras; the service reports
        // its outcome with a RINGTONE_SET or ERROR broadcast, which SetRingtoneReceiver listens
        // for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
        intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException, so callers must pass the mapped type, not the request code.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Evaluates to "audio_event", the literal lower-cased with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshTrackList can
     * scroll back to it. When a playlist exists it also stores the playback state name and current
     * index. Nothing is written without a layout manager.
     */
    private void saveListPosition() {
        if (this.mLayoutManager != null) {
            int index = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.mPlaylist != null) {
                        editor.putString("playerState", this.mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks row index as current on our list before handing the whole list to the service. The
     * start intent then carries index. Nothing is sent when the adapter has no item at index or
     * there is no service yet.
     */
    private void playTrackAt(int index) {
        if (this.mPlaylist != null) {
            this.mPlaylist.setCurrentIndex(index);
        }
        // mRecyclerView is assigned in onCreate, so this relies on creation having run.
        PlaylistAdapter adapter = (PlaylistAdapter)this.mRecyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null) return;
        if (this.playbackService == null) return;
        // The whole list replaces the service's playlist on every call. The track is named by the
        // TRACK_INDEX extra, while startIndex is zeroed and autoplay turned off as at the other
        // hand-overs.
        this.playbackService.setPlaylist(this.mPlaylist);
        this.playbackService.startIndex = 0;
        this.playbackService.setAutoPlay(false);
        Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
        intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Dropping the cached title view makes the next updateSeekBar rewrite the title with the
        // new now-playing text.
        this.titleView = null;
        // The start intent doubles as the bind intent when not yet bound. BIND_AUTO_CREATE
        // creates the service on bind.
        if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }
    }

    /**
     * Builds an empty playlist shell with the fixed id, the current modes and the owner class, and
     * passes it through the manager's static slot. The manager is then asked to fill it from the
     * four track resource arrays and save the result to the shared file. The spinner starts at
     * once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio242981_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id string as the in-place build in onCreate.
        playlistBuilder.id = "Audio242981/playlist_723357_633959_242981";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio242981_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242981_track_files);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242981_track_titles);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio242981_track_descriptions);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio242981_track_types);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", Audio242981.PLAYLIST_FILENAME);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The playlist goes through the manager's static slot rather than through the intent, and it
     * is placed there before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.SAVE", null, this, Audio242981_PlaylistManager.class);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", Audio242981.PLAYLIST_FILENAME);
        Audio242981_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
        this.startService(intent);
    }

    /**
     * True only when the service is bound and its playlist is the same as ours. Broadcasts, the
     * seek bar and prev/next all use this check, so playback of another list does not move these
     * controls.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.playbackService == null) return false;
        if (this.mPlaylist == null) return false;
        if (this.mPlaylist.isSamePlaylist(this.playbackService.getPlaylist())) return true;
        return false;
    }

    /**
     * The menu is created after onCreate, so when the refresh item is not there yet the request is
     * remembered and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        if (this.mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(this.mRefreshMenuItem, R.layout.refresh_progress);
            this.mStartProgressWhenReady = false;
            return;
        }
        this.mStartProgressWhenReady = true;
    }

    /**
     * Also clears the deferred flag, so an earlier request cannot start the spinner late.
     */
    private void stopRefreshAnimation() {
        if (this.mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(this.mRefreshMenuItem, (View) null);
        }
        this.mStartProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop drops it. The bar is enabled only
     * while this playlist plays. Once the service is prepared, the max is the duration, progress
     * and both times come from the service, and the once-a-second tick starts if it is playing.
     * Example: position 65000 of duration 180000 sets progress 65000 with max 180000, and both
     * times are formatted by TimeFormatter. In every other case the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        if (this.playbackService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.playbackService.isPrepared()) {
                this.seekBar.setMax(this.playbackService.getDuration());
                // The title is written only when no title view is cached, which playTrackAt and
                // onStop arrange by nulling it.
                if (this.titleView == null) {
                    this.setTrackTitleText(this.playbackService.getNowPlayingText());
                }
                int position = this.playbackService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = this.playbackService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }
                if (this.playbackService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is installed on every call and replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls also reach this callback, so only user drags
                    // seek the service.
                    if (!fromUser) return;
                    if (Audio242981.this.playbackService == null) return;
                    // Seeking needs this playlist to be playing; the elapsed text follows the
                    // thumb either way.
                    if (Audio242981.this.isPlayingThisPlaylist()) {
                        Audio242981.this.playbackService.seekTo(progress);
                    }
                    Audio242981.this.setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayButtons(this.playbackService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
    }

    /**
     * Exactly one of the two buttons is shown: pause when playing and the service plays this
     * playlist, play otherwise. Views are looked up lazily and skipped if the layout has none.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Forces the time visible after stopping, so it is not left hidden mid-blink. Nothing happens
     * before the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: zero progress and 0:00, finding the seek bar again if onStop
     * dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Finds the view lazily and skips quietly when the layout lacks it; setTotalTimeText and
     * setTrackTitleText follow the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView == null) return;
        this.currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView == null) return;
        this.totalTimeView.setText(text);
    }

    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView == null) return;
        this.titleView.setText(text);
    }

    /**
     * Aligns an incoming playlist with what the service plays, then hands it over. If the service
     * holds nothing, the list goes straight across. If it holds an equal list, only the playback
     * state is copied. If it holds the same playlist in another form, the current index is
     * recovered: the service's own index is kept when it points at the current item, otherwise the
     * current item is searched for by item and then by URI. Example: the service plays "b.mp3" and
     * the new list has it at 2, so index 2 becomes current.
     */
    private void syncWithService(Playlist playlist) {
        if (this.playbackService == null) return;
        if (playlist == null) return;
        Playlist servicePlaylist = this.playbackService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(this.mPlaylist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.playbackService.getCurrentItem())) {
                    AudioItem audioItem = this.playbackService.getCurrentItem();
                    if (audioItem != null) {
                        index = playlist.indexOf(audioItem);
                        if (index == -1) {
                            index = playlist.indexOf(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves the list's current index
                // unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playbackState = this.playbackService.getPlaybackState();
        }
        this.playbackService.setPlaylist(playlist);
        this.playbackService.startIndex = 0;
    }

    /**
     * -1 means the text colour is derived from the toolbar theme's primary text colour; any other
     * value is used as given. The accent starts equal to the text colour and becomes the theme's
     * secondary text colour when a toolbar theme exists. Controls and times take the text colour
     * and the two indicators the accent; their update methods later retint them per mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                this.themeTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            this.themeTextColor = textColor;
        }
        this.accentColor = this.themeTextColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeTextColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeTextColor);
        }
        TextView timeCurrent = this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeTextColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = this.findViewById(R.id.time_total);
        if (timeTotal == null) {
            return;
        }
        timeTotal.setTextColor(this.themeTextColor);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE
     * returns false. In that case the ringtone menu entry is hidden and ringtone requests are
     * refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    /**
     * Writing system settings needs a special grant only from Android M on; older versions always
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Opens the system screen that grants settings-write access to this package, with request code
     * 50, and onActivityResult resumes the pending request if access was granted. Declining or
     * cancelling the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elvelix.dj.remix.house"));
                        Audio242981.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null) return;
        if (text.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(text);
        this.toast.show();
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            Audio242981.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row, so onContextItemSelected
     * recovers both from the chosen item. An invalid row gets no entries. The info entry needs a
     * real item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.mPlaylist != null && this.mPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.mPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio242981_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. With access granted and a request
     * pending, the flow continues into the storage permission check; without access the request is
     * dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.checkPermissionAndSet(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts it at our current index, or at 0 without a
     * playlist; it needs a bound service. Prev and next send service actions when this playlist is
     * playing, and otherwise only move our cursor and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.playbackService != null) {
                this.playbackService.setPlaylist(this.mPlaylist);
                this.playbackService.startIndex = 0;
                Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
                intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", this.mPlaylist != null ? this.mPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio242981.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.playbackService != null) {
                this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.playbackService != null) {
                this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only with a bound service, so playbackService is
            // non-null in this branch.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.playbackService.getPreviousAction(), null, this, this.playbackService.getClass()));
            } else if (this.mPlaylist != null) {
                this.mPlaylist.previous();
                RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.playbackService.getNextAction(), null, this, this.playbackService.getClass()));
            } else if (this.mPlaylist != null) {
                this.mPlaylist.advance(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row, as set in onCreateItemContextMenu, and -1 goes to the superclass.
     * Groups 1 to 3 set system sounds, detouring through the write-settings screen first when that
     * access is missing. Each listed group returns true even when it ends up doing nothing;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(1, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, position);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(2, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, position);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(3, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, position);
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent;
                    if (this.mPlaylist != null) {
                        AudioItem audioItem = this.mPlaylist.getItem(position);
                        if (audioItem != null) {
                            String label = this.buildTrackLabel(audioItem);
                            // An empty label falls back to the listening_to text around the app
                            // name.
                            String text = label.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : label;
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
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.mPlaylist != null) {
                    AudioItem audioItem = this.mPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        // Stored before dialog 3 is shown, because onPrepareDialog reads it to
                        // start the fetch.
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 and 12 download a cacheable, non-stream row, 11 with autoplay and 12
            // without. With no bound cache service the same request goes to AudioCacheService as a
            // DOWNLOAD intent.
            case 11: {
                if (this.mPlaylist != null) {
                    AudioItem audioItem = this.mPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        Audio242981.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.mPlaylist != null) {
                    AudioItem audioItem = this.mPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.mPlaylist != null && this.cacheService != null) {
                    AudioItem audioItem = this.mPlaylist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14: {
                this.playTrackAt(position);
                Audio242981.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(position);
                Audio242981.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop (groups 16, 17) act only when the service plays this playlist and
                // the row is playable.
                if (this.playbackService != null && this.mPlaylist != null && this.mPlaylist.isSamePlaylist(this.playbackService.getPlaylist()) && this.mPlaylist.isValidIndex(position)) {
                    this.playbackService.startIndex = 0;
                    this.playbackService.setAutoPlay(false);
                    this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.playbackService != null && this.mPlaylist != null && this.mPlaylist.isSamePlaylist(this.playbackService.getPlaylist()) && this.mPlaylist.isValidIndex(position)) {
                    this.playbackService.startIndex = 0;
                    this.playbackService.setAutoPlay(false);
                    this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                }
                break;
            }
            // Resets progress. When this playlist plays and the row is valid, the service seeks to
            // 0 and the row's cached progress is zeroed. Otherwise only the cached progress is
            // zeroed, and only if the cache service is bound. The list is redrawn when either
            // happened.
            case 18: {
                if (this.playbackService != null && this.mPlaylist != null) {
                    boolean changed;
                    if (this.mPlaylist.isSamePlaylist(this.playbackService.getPlaylist()) && this.mPlaylist.isValidIndex(position)) {
                        this.playbackService.startIndex = 0;
                        this.playbackService.setAutoPlay(false);
                        this.playbackService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.mPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.mPlaylist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, either directly or through a DELETE intent when the
            // cache service is unbound.
            case 19: {
                if (this.mPlaylist != null) {
                    AudioItem audioItem = this.mPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the controls, restores saved state and decides where the playlist comes from. The
     * controls are inflated from a ViewStub before any button lookups, since those views exist
     * only after inflation.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio242981_activity_title);
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.mRecyclerView = this.findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes do not relayout the parent.
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // Keys must match the ones written in onSaveInstanceState. A pending fetch or an open
        // dialog marks track info as being restored.
        if (bundle != null) {
            boolean showing = this.mShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackItem != null || showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.mStartProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.mNeedRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.mPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.mNeedsInitialRefresh = bundle == null;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // reaches the receiver registered in onStart. A fresh launch still works out
        // expandability, and a running expansion gets the spinner.
        if (!Audio242981_PlaylistManager.isLoadingOrExpanding(this)) {
            this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio242981_track_types, R.array.Audio242981_track_files);
            if (this.mPlaylistExpandable) {
                this.mNeedRefreshAction = true;
                // Normal loads accept a saved playlist up to one day old. When track info is being
                // restored, a max age of 0 is passed instead.
                this.loadPlaylist(!this.mShowingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that is not expandable is built here from the four resource arrays with
                // the current modes and shown at once, without a round trip through the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio242981/playlist_723357_633959_242981";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio242981_track_files, R.array.Audio242981_track_titles, R.array.Audio242981_track_descriptions, R.array.Audio242981_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.mPlaylist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            if (bundle == null) {
                this.mNeedRefreshAction = this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio242981_track_types, R.array.Audio242981_track_files);
            }
            if (Audio242981_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a text
        // colour.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is created once and then reused, and onPrepareDialog runs before
     * every show. removeDialog discards a dialog, so the next showDialog creates it again. Id 2 is
     * the track info sheet and id 3 the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio242981.this.mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio242981.this.mShowingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Cancelling interrupts the running fetch, forgets the pending item and discards
                // the dialog, so a reopened dialog starts fresh.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    Audio242981.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS shows the share action in the toolbar at all times. When sharing
        // is off, the item is removed.
        if (this.shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for an expandable playlist. A spinner deferred by
        // startRefreshAnimation is started now that the item exists.
        if (this.mNeedRefreshAction) {
            this.mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (this.mStartProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * After the superclass runs, cancels a running fetch and drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.playbackService = null;
    }

    /**
     * Share prefers the service's now-playing text when the service is prepared, skipping the
     * no_track placeholder, and appends the URI of a remote item. Example: now-playing "Song" on a
     * remote stream gives listening_to("Song"), a space and the URI. Without a prepared service
     * the label of our current item is used. An empty result becomes listening_to around the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if (this.playbackService != null && this.playbackService.isPrepared()) {
                    String trackTitle = this.playbackService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.playbackService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildTrackLabel(this.mPlaylist.getCurrentItem());
                }
                String text = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.playbackService != null) {
                    this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                }
                handled = true;
                break;
            }
            // The scroll position is saved first, so refreshTrackList can restore it when the
            // expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio242981.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle items leave the result false, so the superclass also sees them.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass runs only for items not handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Saves the scroll position on every pause, so the list comes back to it after recreation.
        super.onPause();
        this.saveListPosition();
        this.mRetainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 from the trackInfo fields each time it is shown. Every section whose
            // text is empty or null is set to GONE along with its heading and divider.
            if (!this.mShowingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View view = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Posted, so the saved offset is applied after the new text has been measured.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio242981.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Handles progress dialog 3: it starts the fetch for pendingTrackItem. When no item is
            // pending, for example after the task was cancelled, or no playlist has arrived yet, the
            // dialog is removed again; PlaylistManagerReceiver shows it once the playlist arrives.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null && this.mPlaylist != null) {
                // A stream is fetched unless the same URI failed last time, in which case the
                // dialog opens at once with the empty result.
                if (trackItem.type.isStream()) {
                    if (this.isNewBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener(){

                            @Override
                            public final void onTrackInfo(ResolvedTrack results) {
                                Audio242981.this.showTrackInfo(trackItem, results);
                            }

                            @Override
                            public final void onError(String uri, int code) {
                                Audio242981.this.trackInfoTask = null;
                                Audio242981.this.pendingTrackItem = null;
                                // remember the failing stream so the next request skips the fetch
                                Audio242981.this.lastBadHtml = trackItem.uri;
                                if (Audio242981.this.handler != null) {
                                    Audio242981.this.handler.post(new Runnable(){

                                        @Override
                                        public final void run() {
                                            Audio242981.this.removeDialog(3);
                                        }
                                    });
                                }
                            }

                            public final void onTrackInfoProgress(int progress) {
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(trackItem.uri);
                    } else {
                        this.showTrackInfo(trackItem, ResolvedTrack.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener fileListener = new TrackInfoListener(){

                        @Override
                        public final void onTrackInfo(final TrackInfo fileInfoResults) {
                            // Clears the fetch state before posting, so the playlist receiver
                            // cannot start the fetch again in between.
                            Audio242981.this.trackInfoTask = null;
                            Audio242981.this.pendingTrackItem = null;
                            if (Audio242981.this.handler == null) return;
                            Audio242981.this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio242981.this.removeDialog(3);
                                    // Null results fall back to the item title with empty tags;
                                    // the Shoutcast text stays empty for files.
                                    if (fileInfoResults != null) {
                                        Audio242981.this.trackInfoTitle = fileInfoResults.title;
                                        Audio242981.this.trackInfoArtist = fileInfoResults.artist;
                                        Audio242981.this.trackInfoAlbum = fileInfoResults.album;
                                        Audio242981.this.trackInfoYear = fileInfoResults.year;
                                    } else {
                                        Audio242981.this.trackInfoTitle = trackItem.title;
                                        Audio242981.this.trackInfoArtist = "";
                                        Audio242981.this.trackInfoAlbum = "";
                                        Audio242981.this.trackInfoYear = "";
                                    }
                                    Audio242981.this.trackInfoShoutcast = "";
                                    Audio242981.this.trackInfoDescription = trackItem.description;
                                    Audio242981.this.trackInfoScrollY = 0;
                                    Audio242981.this.mShowingTrackInfo = true;
                                    Audio242981.this.showDialog(2);
                                }
                            });
                        }

                        @Override
                        public final void onError(String uri, int code) {
                            Audio242981.this.trackInfoTask = null;
                            Audio242981.this.pendingTrackItem = null;
                            if (Audio242981.this.handler != null) {
                                Audio242981.this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio242981.this.removeDialog(3);
                                    }
                                });
                            }
                        }

                        public final void onTrackInfoProgress(int progress) {
                        }
                    };
                    // Assets are opened under the playlist folder: folder "music" and uri "a.mp3"
                    // give "music/a.mp3", while a null or empty folder uses the uri alone. If the
                    // asset cannot be opened, the fetch state is cleared and the progress dialog
                    // discarded.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = this.mPlaylist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(this.getAssets().openFd(path));
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio242981.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files hand their URI to FileInfoTask.
                        FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(trackItem.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio242981.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                // Any mode not listed checks the OFF entry.
                switch (this.getRepeatMode()) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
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
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array means the request was interrupted. It is treated as
                // denied. Code 3 is the alarm.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSystemSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSystemSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSystemSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        // Cleared for every request code, whether granted or not.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only expandable playlists react to a restart. The manager's last status decides: EXPANDED
     * expands again, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.mPlaylistExpandable) return;
        AdHelper.resume();
        PlaylistStatus playlistStatus = Audio242981_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it.
        this.mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is up. The dialog strings and flags
     * are always written, so onCreate can rebuild the dialog and the controls.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        if (this.mShowingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.mStartProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.mNeedRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.mPlaylistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback service at most once per start, using a START intent with player type
     * 0, and registers each of the three receivers if it is not registered; onStop undoes each
     * step. The seek bar is refreshed last, which disables it until a service playing this list is
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.elvelix.dj.remix.house.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        if (this.stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elvelix.dj.remix.house.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.registerReceiver(this.stateReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elvelix.dj.remix.house.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds if a bind was requested, unregisters each receiver and drops the cached
     * views, so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.mPlaylistExpandable && !Audio242981_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.bindRequested) {
            // onServiceDisconnected is not called for a deliberate unbind, so both flags are reset
            // here.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.stateReceiver != null) {
            this.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // The blink starts again from onServiceConnected.
        this.stopBlinking();
    }

    /**
     * A vibrant colour of -1 means there is none, so the controls keep their background. The text
     * colour goes on to applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            this.toolbarSwatch = vibrantColor;
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvelix.dj.remix.house.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs the lists the playlist manager produces. For LOADED and EXPANDED, whether the
     * service should receive the new list is decided before mPlaylist is replaced, because that
     * check compares against the old list; the stored modes then overwrite the ones the list
     * carried. LOADED also saves the list, while EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding, and ERROR stops the spinner only for ERROR_EXPANDING. The STATUS extra must
     * name a PlaylistStatus constant, or valueOf throws.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no list or its list is the same as the current one;
                // otherwise the service keeps its own list.
                boolean refreshPlayer = Audio242981.this.playbackService != null && (Audio242981.this.playbackService.getPlaylist() == null || Audio242981.this.playbackService.getPlaylist().isSamePlaylist(Audio242981.this.mPlaylist));
                Playlist.RepeatMode repeatMode = Audio242981.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio242981.this.getShuffleMode();
                Playlist playlist = Audio242981_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio242981.this.mPlaylist = playlist;
                    Audio242981.this.mPlaylist.repeatMode = repeatMode;
                    Audio242981.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio242981.this.syncWithService(Audio242981.this.mPlaylist);
                    Audio242981.this.refreshTrackList();
                    Audio242981.this.updateShuffleIndicator(Audio242981.this.getShuffleMode());
                    Audio242981.this.updateRepeatIndicator(Audio242981.this.getRepeatMode());
                    Audio242981.this.savePlaylist();
                    if (refreshPlayer) {
                        Audio242981.this.playbackService.setPlaylist(Audio242981.this.mPlaylist);
                        Audio242981.this.playbackService.startIndex = 0;
                    }
                    Audio242981.this.updateSeekBar();
                    if (Audio242981.this.playbackService != null && Audio242981.this.isPlayingThisPlaylist() && Audio242981.this.playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio242981.this.startBlinking();
                    }
                }
            } else if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio242981.this.expandPlaylist();
            } else if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshPlayer = Audio242981.this.playbackService != null && (Audio242981.this.playbackService.getPlaylist() == null || Audio242981.this.playbackService.getPlaylist().isSamePlaylist(Audio242981.this.mPlaylist));
                Playlist.RepeatMode repeatMode = Audio242981.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio242981.this.getShuffleMode();
                Playlist playlist = Audio242981_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio242981.this.mPlaylist = playlist;
                    Audio242981.this.mPlaylist.repeatMode = repeatMode;
                    Audio242981.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio242981.this.syncWithService(Audio242981.this.mPlaylist);
                    Audio242981.this.refreshTrackList();
                    Audio242981.this.updateShuffleIndicator(Audio242981.this.getShuffleMode());
                    Audio242981.this.updateRepeatIndicator(Audio242981.this.getRepeatMode());
                    if (refreshPlayer) {
                        Audio242981.this.playbackService.setPlaylist(Audio242981.this.mPlaylist);
                        Audio242981.this.playbackService.startIndex = 0;
                    }
                }
                Audio242981.this.stopRefreshAnimation();
            } else if (!"com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio242981.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            // A track info fetch restored before the playlist arrived starts now.
            if (mPlaylist != null && pendingTrackItem != null && trackInfoTask == null) {
                Audio242981.this.showDialog(3);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service plays this playlist. A state change updates title,
     * buttons, blink and progress for that state and then redraws the list. Position changes move
     * the bar, text changes update the title, and errors show their message as the title. The
     * STATE extra must name a PlaybackState constant, or valueOf throws.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio242981.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elvelix.dj.remix.house.extra.STATE");
                intent.getIntExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio242981.this.playbackService != null) {
                            Audio242981.this.setTrackTitleText(Audio242981.this.playbackService.getNowPlayingText());
                        }
                        Audio242981.this.updatePlayButtons(true);
                        Audio242981.this.stopBlinking();
                        if (Audio242981.this.seekBar != null) {
                            Audio242981.this.seekBar.setProgress(0);
                        }
                        Audio242981.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio242981.this.resetProgress();
                        Audio242981.this.updatePlayButtons(false);
                        Audio242981.this.stopBlinking();
                        // When stopped, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (Audio242981.this.statusText != null && !Audio242981.this.statusText.equals(Audio242981.this.getString(R.string.no_track))) {
                            Audio242981.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio242981.this.updateSeekBar();
                        Audio242981.this.updatePlayButtons(true);
                        Audio242981.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio242981.this.updatePlayButtons(false);
                        Audio242981.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio242981.this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio242981.this.seekBar != null) {
                    int position = intent.getIntExtra("com.elvelix.dj.remix.house.extra.SEEK_POSITION", 0);
                    Audio242981.this.seekBar.setProgress(position);
                    Audio242981.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title is not the placeholder, so a stopped player
                // does not show the previous song name.
                String text = intent.getStringExtra("com.elvelix.dj.remix.house.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio242981.this.playbackService != null && Audio242981.this.playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio242981.this.statusText != null && !Audio242981.this.statusText.equals(Audio242981.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio242981.this.getString(R.string.no_track);
                }
                Audio242981.this.setTrackTitleText(text);
            } else if (!"com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED".equals(action) && "com.elvelix.dj.remix.house.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elvelix.dj.remix.house.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio242981.this.setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles cache records with playback and with the files on disk, off the main thread,
     * reading the host activity's fields directly. For each track, a record marked complete is
     * unmarked when caching is off or its file is missing. A QUEUED record starts downloading when
     * precaching is allowed, and a PLAYING or STREAMING record for a track that is not current
     * becomes STOPPED. The current track gets STREAMING, PLAYING or PAUSED from the service.
     * Without a service only the completeness check runs.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Audio242981 host;

        @Override
        protected final Boolean doInBackground(Void ... params) {
            boolean changed;
            if (this.host.mPlaylist != null && this.host.cacheService != null) {
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean queueDownloads = CachePreferences.isPrecacheAllowed();
                if (this.host.playbackService != null) {
                    boolean playingThisPlaylist = this.host.mPlaylist.isSamePlaylist(this.host.playbackService.getPlaylist());
                    // isCurrent matters only while this playlist is playing; each use also tests
                    // playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? this.host.playbackService.getCurrentItem() : AudioItem.empty();
                    int count = this.host.mPlaylist.size();
                    changed = false;
                    // Stops between items once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.host.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.host.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                // Example: a complete record with caching on and its file present
                                // is left alone; with caching off it is marked incomplete even
                                // though the file exists.
                                if (cacheItem.complete && !(keepCache && this.host.isCacheFilePresent(uri))) {
                                    this.host.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        this.host.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.host.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                if (this.host.playbackService.isPlaying()) {
                                    if (this.host.playbackService.isStreaming()) {
                                        this.host.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.host.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.host.playbackService.isPaused()) {
                                    this.host.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.host.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.host.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.host.cacheService.contains(uri) && this.host.cacheService.getItem(uri).complete && !(keepCache && this.host.isCacheFilePresent(uri))) {
                                this.host.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.host.mPlaylist != null) {
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task finished without being cancelled and reported
            // a change.
            if (!this.isCancelled() && result && this.host.mRecyclerView != null) {
                RecyclerView.Adapter adapter = this.host.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
