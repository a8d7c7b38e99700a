/*
 * Shows one fixed playlist of audio tracks in a list and drives playback through a bound
 * AudioService, sending it play, pause, stop, previous and next commands as service intents and
 * reading its state directly. The playlist is built from resource arrays, or is loaded and
 * expanded by Audio242988_PlaylistManager, which reports back by broadcast to
 * PlaylistManagerReceiver. That receiver replaces the activity's playlist and reconciles it with
 * the one the service holds. AudioServiceReceiver turns the service's state, position and title
 * broadcasts into updates of the play/pause buttons, seek bar, time labels and title. Shuffle and
 * repeat modes are kept in a named preferences file and mirrored onto both playlists. A per-track
 * context menu sets sounds, shares, caches through AudioCacheService, and fetches track info in a
 * background task shown through managed dialogs. onStart binds the service and registers the
 * receivers, and onStop undoes both.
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
 * The activity is the playlist adapter's item click and context menu listener and the click
 * listener of every control button. As a result, list taps, long presses and control taps all
 * arrive in this class. Two playlists are in play: the playlist field and the one held by
 * audioService. Much of the code keeps their shuffle mode, repeat mode, current index and playback
 * state in step.
 */
public class Audio242988 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    // Context menu group ids; the sound-setting ones double as permission request codes.
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 describe cache and player actions. onContextItemSelected reads each selected
     * item's group id to choose the action and its item id as the track index.
     */
    private static final int CONTEXT_MENU_STREAM = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_CONTINUE = 15;
    private static final int SUB_MENU_PAUSE = 16;
    private static final int SUB_MENU_STOP = 17;
    private static final int SUB_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * Ids for the managed dialogs passed to showDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog fills it on every show. Dialog ids and menu group ids are separate
     * namespaces, so sharing the value 2 with a menu group does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It lies
     * outside 1 to 3, which are reused as runtime permission request codes, so the two kinds of
     * result cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sFlagEnabled = true;

    /**
     * Static, so one helper serves every instance. It is used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the colour has not been resolved yet; onCreate fills it from AppInfo. It is later
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    private int toolbarSwatchColor;
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until the
     * first bind completes, so most uses check it first. serviceBound tracks the connection
     * separately.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * startProgressWhenReady records that the refresh spinner was requested before the options
     * menu existed, so onCreateOptionsMenu can show it. needRefreshAction decides whether the
     * refresh item stays in the menu at all. Both survive recreation through the saved instance
     * state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * True only when the activity is created without saved state. Whichever of onServiceConnected
     * and refreshPlaylistView first has both a playlist and a service consumes it, so track 0 is
     * prepared at most once per fresh start.
     */
    private boolean needsInitialSeek;
    private boolean retainingInstance;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheStore cacheRequest;
    /**
     * The track info fields are written to the saved state and read back in onCreate. An open info
     * dialog therefore reappears after recreation with the same text and scroll offset, without
     * fetching again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched or waits to be fetched. onPrepareDialog
     * starts the lookup from it, and PlaylistManagerReceiver reopens the progress dialog when it
     * is still set once a playlist arrives.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose status lookup returned nothing; differsFromLastBadHtml compares
     * against it so that stream is not queried again. volatile makes a write visible to other
     * threads without locking.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no request is pending. The pair carries the menu group and track index across the
     * storage permission dialog and the system settings screen, since those answers arrive in
     * separate callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView; 
    private SeekBar seekBar;
    /**
     * Default tint for the controls until applyColorTheme resolves the real colours from the
     * toolbar theme or the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceStarting is set as soon as bindService is called, and is what onStop checks before
     * unbinding. serviceBound is set only once the connection arrives, and onStart checks both so
     * it binds only once.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on each blink tick; the time label is shown when it was true and hidden when it was
     * false.
     */
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so work posted to it
     * can touch views and dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to the service instance. The cast works only for a service running in this
            // process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the activity binds would otherwise show a steady time
            // label, so the pause blink starts here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance so both share one object. If the service
            // holds none or an empty one, it receives the activity's list. A different non-empty
            // list in the service is left alone, so playback of another playlist is not disturbed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service resets startIndex to 0 and
                        // turns autoplay off. The same pair of calls recurs wherever the activity
                        // gives the service a list.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Set only on a fresh create. Track 0 is started once, when the service is stopped
                // or paused on another playlist, and the flag is then cleared, so binding again
                // later does not restart playback.
                if (needsInitialSeek) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsInitialSeek = false;
                }
            }
            // Shuffle and repeat icons are refreshed from the stored preferences, which may have
            // changed while the activity had no service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As with the player, the binder yields the local service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this activity's own cache file, so cache entries and
            // progress are kept per playlist.
            audioCacheService.switchCache("Audio242988_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending cache request belongs to the lost connection, so it is dropped with it.
            cacheRequest = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer pauseBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while playing and mirrors it into the seek bar and
     * time label. It reschedules itself only while isPlaying is true, so it stops by itself on
     * pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given the value, and
                    // the label falls back to "0:00" rather than formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio242988.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the playlist saved under the JSON file name,
     * passing the age limit through. onCreate passes one day (24 × 60 × 60 × 1000 = 86,400,000
     * ms), or 0 while a track info dialog is being restored. The outcome arrives later as a
     * broadcast to PlaylistManagerReceiver.
     */
    private void refreshPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.action.LOAD", null, this, Audio242988_PlaylistManager.class);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242988_playlist.json");
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist into it afterwards, so the
     * list keeps its layout manager state. It then scrolls to the row saved by savePlaylistState
     * under "listIndex", defaulting to the top.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio242988));
            } else {
                PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int lastListIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastListIndex);
                }
            }
            // Same first-start rule as in onServiceConnected. Track 0 is prepared when the service
            // is stopped, or paused on a different playlist, and the flag is cleared either way
            // once both objects exist.
            if (needsInitialSeek) {
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(0);
                    }
                    needsInitialSeek = false;
                }
            }
        }
    }

    /**
     * The current index is set first, so the list highlights the chosen row even when nothing can
     * be sent yet. A play command is sent only when the adapter has an item at the index and the
     * service is known. Clearing trackTitleView makes updateSeekBar look the view up again and
     * rewrite the title from the service's now-playing text, because it sets the title only when
     * that field is null. Without a bound connection the call binds, and onServiceConnected then
     * updates the seek bar.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reports whether the service holds this activity's playlist according to isSamePlaylist,
     * whatever its play state. Callers use it to decide whether the service's position and
     * controls apply to this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Carries the service's current track across when a freshly loaded or expanded playlist
     * replaces the old one. At both call sites the playlist field already points at newPlaylist. A
     * service playlist that isSamePlaylist does not match causes an early return, so another
     * playlist keeps playing untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist that isEqualTo reports equal to playlist,
                // the index is not recomputed. Only the player state is copied across.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that code reading it from the playlist, such as
                // savePlaylistState, sees the service's real state. This happens even when the
                // index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this playlist. Playback of
        // another list shows play here. When both views exist, exactly one of them is visible.
        boolean showPause = playing && isPlaylistPlaying();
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

    private void startTimeBlink() {
        if (pauseBlinker != null) {
            pauseBlinker.start();
        }
    }

    /**
     * Nothing is stopped before the time view has been found. On stop the label is forced visible,
     * so it is not left hidden halfway through a blink.
     */
    private void stopTimeBlink() {
        if (pauseBlinker != null && currentTimeView != null) {
            pauseBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Runs even without a seek bar, so the label is reset in any case.
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isCachedFileExists(String uri) {
        // Needs a bound cache service to map the URI to its cache path. A null or empty URI counts
        // as not cached, and so does an unbound service.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Called with -1 from onCreate and with the swatch colour from onToolbarSwatchReady. -1 means
     * the primary colour comes from the toolbar theme's primary text colour. The secondary colour
     * is derived from the primary and dims the shuffle and repeat icons when their mode is off. If
     * no toolbar theme is found (id 0), the secondary colour equals the primary.
     */
    private void applyColorTheme(int primaryColor) {
        int themeID;
        if (primaryColor == -1) {
            themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeID));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeID), this.primaryColor);
        }
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView  titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and shows it in the primary colour. SEQUENTIAL and any
     * other value reset the drawable and dim it with the secondary colour, so the icon's tint
     * carries the on or off state.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes onto both the activity's playlist and the service's playlist, then into the
     * shared "AudioActivity" preferences under PLAYLIST_MODE. getPlaylistMode, and so every later
     * build of the playlist, reads it from there. commit writes synchronously. A null or empty
     * toast suppresses the message, which the options menu path relies on.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports that
                    // its order differs from the one just made, so an instance shared by both is
                    // not shuffled twice.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // Without an activity playlist to compare against, the service's list is
                    // always reshuffled.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, told apart by the secondary versus primary tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode rather than through its playlist object,
     * and the local playlist gets the field directly. The value is stored under REPEAT_MODE in the
     * same preferences file as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the last title even when the view is missing. It is saved in the
        // instance state and re-applied in onCreate, and the receivers compare against it.
        statusText = text;
        if (trackTitleView == null) {
           trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the cached view. It
        // is enabled only when the service holds this playlist. The maximum, position and time
        // labels are filled only once the service is prepared, and the once-a-second updater is
        // started only while playing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Because the title is written only when trackTitleView is null, playTrack and
                    // onStop clear that field to force a title refresh on the next call.
                    if (trackTitleView == null) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress changes caused by setProgress from the updater or the receivers
                        // report fromUser false, so they never seek. Only a user's drag moves
                        // playback, and only when the service plays this playlist. The time label
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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

    /**
     * Both time setters look their view up once and reuse it; onStop does not clear these two
     * fields.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
         }
         if (currentTimeView != null) {
             currentTimeView.setText(text);
         }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
         }
         if (totalTimeView != null) {
             totalTimeView.setText(text);
         }
    }


    private boolean differsFromLastBadHtml(final String htmlSrc) {
        boolean result = false;
        if (htmlSrc != null) {
            if (!htmlSrc.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The stored name defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a
     * name that is not a constant of the enum. The fallback to the playlist, then the service,
     * then SEQUENTIAL is used only when the preferences object is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getPlaylistMode for the repeat mode, defaulting to OFF, with the same valueOf
     * behaviour on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.elvelix.dj.remix.house.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), in the activity's
     * own preferences. refreshPlaylistView scrolls back to it. The playback state and current
     * track are written alongside when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }           
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through a static setter before the service starts, because the
     * intent carries only the file name. The manager answers with PLAYLIST_SAVED, which the
     * receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.action.SAVE", null, this, Audio242988_PlaylistManager.class);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242988_playlist.json");
        Audio242988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell carrying the id, expand mode, stored modes and owner class,
     * and registers it as the manager's current playlist. The service then fills it from the four
     * resource arrays and, because of SAVE_AFTER_EXPANDING, saves the result to the JSON file. The
     * refresh spinner runs until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
     * reaches PlaylistManagerReceiver. The application context is used for the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio242988_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio242988/playlist_723357_633959_242988";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist tempPlaylist = builder.build();
        Audio242988_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242988_track_files);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242988_track_titles);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio242988_track_descriptions);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio242988_track_types);
        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", "Audio242988_playlist.json");

        intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Title "Song" with album "Live" and artist "Band" gives "Song (Live, Band)". A remote item
     * also gets " " plus its URI. Without a title only the URI is used, or "" when that is empty
     * too. A text is passed through the listening_to string.
     */
    private String buildTrackLabel(final AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String text = label + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    label = text + ")";
                }
                // A remote track gets its URI appended after the metadata, so a share carries a
                // playable link.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return label.length() == 0 ? "" : getString(R.string.listening_to, label);
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored rather than
     * passed on as a track index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the track position and its group id is the action.
     * onContextItemSelected recovers both from the chosen MenuItem. Invalid positions produce an
     * empty menu. The ringtone entry also needs a device with a phone radio, as judged by
     * isPhoneCapable.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view during super.onCreate, so the stub and views can be
        // looked up afterwards.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio242988_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub must be inflated before the control buttons exist. Every findViewById below
            // depends on this order.
            viewStub.setLayoutResource(R.layout.music_controls);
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
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, which
        // saves layout passes when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean showingOrGettingTrackInfo = false;
        // Restores the track info dialog state, the stream to skip, the title and the refresh
        // flags. The keys match those written in onSaveInstanceState. showingOrGettingTrackInfo is
        // true when a dialog was open or a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingOrGettingTrackInfo = showingTrackInfo;
            if (pendingTrackInfoItem != null) {
                showingOrGettingTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsInitialSeek = savedInstanceState == null;
        // While the manager is already loading, no second load starts; the pending broadcast
        // delivers the playlist. Otherwise an expandable playlist is loaded from its JSON file. A
        // fixed one is built at once from the resource arrays, with the stored modes, and shown.
        if (!Audio242988_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio242988_track_types, R.array.Audio242988_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day (86,400,000 ms) normally and 0 while a track info
                // dialog is being restored.
                refreshPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio242988/playlist_723357_633959_242988";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio242988_track_files, R.array.Audio242988_track_titles, R.array.Audio242988_track_descriptions, R.array.Audio242988_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored expandable and refresh flags are kept. Only a fresh start
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio242988_track_types, R.array.Audio242988_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A recreated activity whose expansion is still running shows the spinner again,
            // because the spinner lives on a menu item that recreation rebuilt.
            if (Audio242988_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies theme-based colours now; onToolbarSwatchReady may replace them later with swatch
        // colours.
        applyColorTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns false only when a TelephonyManager reports PHONE_TYPE_NONE. A device where the
     * service is missing counts as phone capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    @Override
    protected void onStart() {
        // onStart starts the player binding and registers the service, ringtone and playlist
        // receivers, each at most once thanks to the null checks. onStop unregisters them and
        // clears the fields. The final updateSeekBar refreshes the controls when the service
        // connection from an earlier start is still in place.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting keeps a second onStart, before the connection arrives, from binding
        // twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
                Intent intent = new Intent("com.elvelix.dj.remix.house.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The receiver takes state, now-playing text, position, track and error broadcasts
            // from the service; AudioServiceReceiver sorts them by action.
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
            // SetRingtoneService reports success or failure with these two actions after
            // setTrackAsSound starts it.
            IntentFilter filter = new IntentFilter("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvelix.dj.remix.house.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The five playlist manager outcomes all go to one receiver, which distinguishes them
            // by action.
            IntentFilter filter = new IntentFilter("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, rather than in onStop, records the list position and current track before
        // any chance of the process being killed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task with interruption stops a lookup for a destroyed activity.
        // pendingTrackInfoItem was already written to the saved state, so a recreated activity
        // starts the lookup again.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is written back to its file unless a save is already running. The
        // cache sync task is cancelled, and its loop checks isCancelled on each item.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio242988_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only if onStart or playTrack actually called bindService, since unbindService on
        // a connection that was never bound throws IllegalArgumentException.
        if (serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Cached views are dropped so the next start looks them up again; updateSeekBar and
        // setTrackTitle do that lazily.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blink starts again from onServiceConnected.
        stopTimeBlink();
    }

    @Override
    protected void onRestart() {
        // Back from the stopped state, an expandable playlist is refreshed. A manager status of
        // EXPANDED triggers a new expansion, and SAVED triggers a reload limited to one day.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio242988_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backdropColor, int primaryColor) {
        // A backdrop of -1 means no swatch colour, and the controls keep their background. The
        // primary colour is applied in either case.
        if (backdropColor != -1) {
            toolbarSwatchColor = backdropColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(primaryColor);
    }

    /**
     * Removing the action view restores the plain refresh icon. The flag is cleared so a later
     * onCreateOptionsMenu does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the menu item exists, the spinner layout goes on at once. Otherwise the request is
     * remembered, and onCreateOptionsMenu replays it once refreshMenuItem is set.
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
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * hold an item, the item must not be a live stream, and a ringtone needs a phone radio. Each
     * failure shows a long toast naming the sound type where relevant. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException. Callers pass only those three constants.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * typeAndMenuId is both the menu group and the permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type. Without storage
     * permission, the rationale dialog or the system prompt comes first, and the pending pair
     * carries the request across. With the permission granted, the group is mapped to its
     * RingtoneManager type at once and the pending pair is cleared.
     */
    private void setTrackAsSoundWithPermission(int typeAndMenuId, int trackIndex) {
        pendingPermissionType = typeAndMenuId;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending type as the request code. It
                                        // equals typeAndMenuId unless something reset it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio242988.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeAndMenuId);
            }
        } else {
            // Groups other than the three sound groups fall through without action, but the
            // pending pair is still cleared.
            switch (typeAndMenuId) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 (Build.VERSION_CODES.M) the write-settings permission is granted at
        // install, so the check is skipped and the result is true. From API 23 on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package, whose return is handled in onActivityResult under
     * REQUEST_WRITE_SETTINGS. Cancel, back or dismiss clear the pending pair.
     */
    private void requestWriteSettingsPermission(int typeAndMenuId, int trackIndex) {
        pendingPermissionType = typeAndMenuId;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is built from this class's Java package, which
                                // the settings screen uses to show this app's toggle.
                                intent.setData(Uri.parse("package:" + Audio242988.class.getPackage().getName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder = builder.setMessage(message);
        // The same listener serves both buttons and tells them apart by the which argument.
        builder = builder.setPositiveButton(android.R.string.ok, listener);
        builder = builder.setNegativeButton(android.R.string.cancel, listener);
        builder = builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code says nothing about the grant, so canWrite is checked
        // again. When granted, the storage permission step follows with the remembered group and
        // track.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts the current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so a tap switches shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id carries the track index set in onCreateItemContextMenu. -1 and unknown
        // groups go to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            String shareText;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Sound groups run in two steps: the write-settings permission first,
                        // through the system screen if needed, then storage permission in
                        // setTrackAsSoundWithPermission.
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(CONTEXT_MENU_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                // The text comes from buildTrackLabel. An item with neither title
                                // nor URI gives an empty label, and the share then names the app
                                // instead.
                                shareText = buildTrackLabel(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_CONTINUE:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds. For any other row nothing is sent.
                case SUB_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case SUB_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current track, playback rewinds to 0 and the cached progress
                // is cleared. For another track only the cached progress is cleared, which needs a
                // bound cache service. The list is redrawn unless nothing could be reset.
                case SUB_MENU_RESET:
                    boolean refreshView = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            } else {
                                refreshView = false;
                            }
                        }
                        if (refreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Streaming and caching both download only cacheable, non-stream items; the last
                // startDownload argument and the AUTOPLAY extra are true here, so playback follows
                // the download. Without a bound cache service the same request is sent as a
                // DOWNLOAD intent to AudioCacheService.
                case CONTEXT_MENU_STREAM:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(playlistItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(playlistItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.elvelix.dj.remix.house.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            playlistItem.type.isStream();
                            // The item must be stored before showDialog, because onPrepareDialog
                            // reads pendingTrackInfoItem to choose and start the lookup.
                            pendingTrackInfoItem = playlistItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Clears the task and pending item first, so PlaylistManagerReceiver does not start the lookup
     * again. The dialog work is then posted to the main thread through handler, as callers may run
     * elsewhere. The result is compared by reference with ResolvedTrack.empty().
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if (resolvedTrack == null || resolvedTrack == ResolvedTrack.empty()) {
                        trackInfoTitle = item.title;
                        // An empty status leaves the stream section blank, and onPrepareDialog
                        // then hides it.
                        trackInfoShoutcast = "";
                        // A stream without status is not fetched again.
                        if (item.type.isStream()) {
                            lastBadHtml = item.uri;
                        }
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (resolvedTrack.getSongTitle().length() > 0) {
                            // A found song title goes below the item title after a blank line,
                            // using the platform line separator.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + resolvedTrack.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. Listener counts and bitrate follow on
                        // separate lines.
                        trackInfoShoutcast = (resolvedTrack.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and forgets the item. It
                // also removes the dialog, so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier would be clamped to the old, shorter content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The lookup depends on the item type. Streams query stream status unless the URI
            // matches lastBadHtml. Assets read an AssetFileDescriptor. Everything else uses the
            // remote lookup. Every path ends in showTrackInfo. A dialog restored before the
            // playlist arrived is prepared again by PlaylistManagerReceiver.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null && playlist != null) {
                if (item.type.isStream()) {
                    // A stream equal to lastBadHtml skips the network lookup and shows the
                    // title-only result at once.
                    if (differsFromLastBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ResolvedTrack resolvedTrack) {
                                showTrackInfo(item, resolvedTrack);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ResolvedTrack resolvedTrack) {
                            showTrackInfo(item, resolvedTrack);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is joined with "/". Folder "tracks" and
                            // URI "a.mp3" open "tracks/a.mp3", and a null or empty folder opens
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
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
                        FileInfoTask remoteTask = new FileInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio242988_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One Toast is created lazily and reused. A quick series of mode changes replaces the text
     * instead of queueing several toasts.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                String mutableMessage = message;
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (mutableMessage.length() > 0) {
                    if (toast != null) {
                        toast.setText(mutableMessage);
                        toast.show();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed entirely when the
        // share action is hidden.
        if (shareActionVisible) {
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
        // The refresh item is kept only for an expandable playlist and is remembered, so the
        // spinner can be attached to it. A spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's overload takes the inflater, the menu and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shuffle items return false after applying the mode, so the base class still sees the
            // selection. Repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                handled = false;
                // Stop counts as handled even without a service, so the base class never sees it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                handled = false;
                String shareText = "";
                // With a prepared service the text is built from its now-playing text, unless that
                // is the "no track" string, and a remote item's URI is added. Without one it comes
                // from the local current item through buildTrackLabel. An empty result falls back
                // to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playlistItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(playlistItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before expanding, so refreshPlaylistView can scroll back
                // after PLAYLIST_EXPANDED.
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the radio item matching the stored shuffle and repeat modes each time the menu
        // opens. Menus changed elsewhere, such as by the control buttons, then stay in step.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem selectedShuffleMode = shuffleModeSubmenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleMode != null) {
                    selectedShuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int selectedRepeatModeId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        selectedRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedRepeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeatMode = repeatModeSubmenu.findItem(selectedRepeatModeId);
                if (selectedRepeatMode != null) {
                    selectedRepeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
     * Applies the manager's outcome. A loaded or expanded playlist replaces the activity's list,
     * takes the stored modes, is reconciled with the service through syncServicePlaylist, and is
     * redrawn. NOT_LOADED falls back to expanding from the resource arrays. ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||. The service is left alone when it is missing, or when
                // it holds a different non-null playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes its result through a static getter rather than the
                // broadcast's extras.
                Playlist loadedPlaylist = Audio242988_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved straight back with the stored modes applied. The
                    // service is updated afterwards only when it was already on this playlist or
                    // had none.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list gets the blinking time label once the loaded
                    // playlist is in place.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio242988_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // No save follows an expansion, because expandPlaylist asked the manager to
                    // save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvelix.dj.remix.house.Audio242988.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not a constant of the enum.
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
                showDialog(GETTING_TRACK_INFO_DIALOG);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so its state never
            // changes this screen's controls.
            if (isPlaylistPlaying()) {
                if ("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.elvelix.dj.remix.house.extra.STATE");
                    intent.getIntExtra("com.elvelix.dj.remix.house.extra.PLAYER_TYPE", 0);
                    // AudioService.PlaybackState.valueOf throws NullPointerException when the STATE extra
                    // is missing and IllegalArgumentException on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's now-playing text, shows pause, stops the
                        // blink and resets the time. Stopped resets the bar, shows play and clears
                        // the title. Playing refreshes the bar through updateSeekBar. Paused shows
                        // play and starts the blink. Every state change redraws the list.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // The title is blanked on stop unless it already shows the "no track"
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.elvelix.dj.remix.house.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.elvelix.dj.remix.house.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.elvelix.dj.remix.house.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the "no track" string. Text arriving after a
                    // stop is blanked unless the title already reads "no track".
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.elvelix.dj.remix.house.broadcast.TRACK_CHANGED".equals(action)
                        && "com.elvelix.dj.remix.house.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.elvelix.dj.remix.house.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio242988 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isPrecacheAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so it matches nothing.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item marked complete counts as stale when caching is disabled
                                // or its file has gone from disk. For example, a deleted cache
                                // file turns complete back to false.
                                if (cacheItem.complete && !(storageAvailable && activity.isCachedFileExists(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs after the reset above, so the current item's state always
                            // ends up matching the player: streaming, playing or paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound only the completeness check runs, since there is no
                    // current item to compare.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).complete
                                    && !(storageAvailable && activity.isCachedFileExists(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean, autoboxed to Boolean, so the cast holds. The list
            // is redrawn only if the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
