/*
 * Service that plays one playlist track at a time through a MediaPlayer it makes anew for each
 * track. Start intents carry the commands (play, pause, stop, previous, next); bound callers read
 * state and set the playlist. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it to this app only. A track goes from Preparing to Playing in
 * onPrepared, then on completion to the next track or to Stopped, and on error to Stopped with an
 * error broadcast.
 */
package com.elvelix.dj.remix.house;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset files, remote files and live streams.
 * Screens bind it to read its state and send it commands by Intent; it tells them what happens
 * by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "AudioService";

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.elvelix.dj.remix.house.";

	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";

	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";

	static final String ACTION_STOP = PREFIX + "audio.action.STOP";

	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";

	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";

	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";

	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";

	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** Where in the track, in milliseconds, the next track that plays starts. */
	public int startIndex;

	private boolean autoPlay;

	private final ServiceBinder binder = new ServiceBinder(this);

	private MediaPlayer player;

	private Playlist playlist;

	private AudioItem currentItem;

	private PlaybackState state = PlaybackState.Stopped;

	/**
	 * Kept from the last start intent that carried EXTRA_PLAYER_TYPE and sent in every state
	 * broadcast.
	 */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Read before the action so the state broadcast that the action causes carries the new
			// type; an intent without it keeps the old one.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				// -1 means the playlist's current track.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				// The new track starts only when previous or advance returns true; otherwise the
				// current playback is left as it is.
				if (playlist != null && playlist.previous()) {
					startCurrentTrack();
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL)) {
					startCurrentTrack();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the given playlist object itself, so that the screen that gave it shares its current
	 * index. With auto-play on, the playlist's current track starts at once.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// Synced here because setState only updates the playlist held when it runs.
			playlist.playbackState = state;
			// A playlist set while Playing does not interrupt the track; with autoPlay off it
			// waits for ACTION_PLAY.
			if (autoPlay && state != PlaybackState.Playing) {
				startCurrentTrack();
			}
		}
	}

	/** Whether setPlaylist starts the new playlist's current track by itself. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True once the current track is ready: it plays or is paused. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** True while the current track comes from the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped;
	}

	/** Returns the position in the current track in milliseconds, or -1 when unknown. */
	public int getPosition() {
		// The player is queried only once prepared; Preparing and Stopped give -1.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Returns the length of the current track in milliseconds, or -1 when unknown. */
	public int getDuration() {
		// Live streams have no length, and a player reporting zero or less also gives -1.
		if (!isPrepared() || currentItem.type.isStream()) {
			return -1;
		}
		int duration = player.getDuration();
		return duration > 0 ? duration : -1;
	}

	/** Returns the item being played, or null when none is. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Returns the title of the track being played, or the no_track text. */
	public String getNowPlayingText() {
		if (currentItem == null || state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** Moves playback to the position, in milliseconds, of a prepared track. */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
			broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			sendBroadcast(broadcast);
		}
	}

	/** Plays the track at the index; a paused track at that index resumes. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		// Resumes only when paused on the same index and the playlist still holds the same track
		// as currentItem; otherwise the track is prepared again from the start.
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startCurrentTrack();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** Prepares the playlist's current track; it starts once it is prepared. */
	private void startCurrentTrack() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			return;
		}
		// The old player is released before the new one is made, so two never play at once.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// State, track change and now-playing text are all broadcast before the source is set, so
		// screens update even if opening the source then fails.
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);
		try {
			if (item.isRemote()) {
				player.setDataSource(item.uri);
			} else {
				// Example: folder audio and uri a.mp3 give audio/a.mp3; an empty folder uses the
				// uri alone.
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri
						: item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
							fd.getLength());
				} finally {
					fd.close();
				}
			}
			// prepareAsync returns at once; playback starts in onPrepared, and the state stays
			// Preparing until then.
			player.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "Can't play " + item.uri, e);
			fail(item);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player already replaced are ignored by comparing with the current one.
		if (mp == player) {
			// A pending start position is applied once and cleared, so only the next prepared
			// track uses it; startIndex 30000 starts that track 30 seconds in.
			if (startIndex > 0) {
				player.seekTo(startIndex);
				startIndex = 0;
			}
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			// When the playlist gives no next track, playback stops and the player is released.
			if (playlist != null && playlist.advance(Playlist.AdvanceCause.COMPLETED)) {
				startCurrentTrack();
			} else {
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail(currentItem);
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Stops, and tells the screens that the item can't be played. */
	private void fail(AudioItem item) {
		// stop runs first, so screens receive the Stopped broadcast before the error.
		stop();
		Intent error = broadcast(BROADCAST_ERROR);
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE",
				getString(R.string.error_playing, item.title.length() > 0 ? item.title : item.uri));
		sendBroadcast(error);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent broadcast = broadcast(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(PREFIX + "extra.STATE", newState.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(broadcast);
	}

	/** A broadcast for this app's screens alone. */
	private Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		return intent;
	}
}
