package com.elvelix.dj.remix.house;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.elvelix.dj.remix.house.Playlist.PlaylistBuilder;
import com.elvelix.dj.remix.house.Playlist.PlaylistLoader;
import com.elvelix.dj.remix.house.Playlist.PlaylistLoader.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand, on the main thread, so it reaches work already running. Each step
 * is reported by broadcast and mirrored to a shared preference that readStatus reads.
 */
public class Audio242981_PlaylistManager extends IntentService {
	
	/**
	 * The currently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader fileHandler;
	private volatile PlaylistBuilder expandTask;
	/**
	 * Never reset: after a CANCEL, every LOAD or EXPAND this instance still handles ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio242981_PlaylistManager() {
		super("Audio242981_PlaylistManager");
	}
	
	/**
	 * Expose the {@link #currentPlaylist} (read-only).
	 * 
	 * @return The currently loaded or expanded {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Expose the current {@link PlaylistStatus} (read-only).
	 * 
	 * @return One of the {@link PlaylistStatus} codes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context_wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference name must match the one in setStatus.
		SharedPreferences status_preference = //
		context_wrapper.getSharedPreferences(
				"com.elvelix.dj.remix.house.Audio242981.PlaylistManager",
				Context.MODE_PRIVATE);
		if (status_preference != null) {
			/*
			 * If the status has been stored previously, return it now.
			 */
			if (status_preference.contains("STATUS")) {
				// valueOf throws for a name that is no PlaylistStatus constant, so renaming a
				// constant breaks reading a status stored under the old name.
				status = PlaylistStatus.valueOf(status_preference.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * True when the Audio242981_PlaylistManager is currently expanding the
	 * playlist. The information is held in a shared preference.
	 * 
	 * @return Whether or not an EXPAND intent is currently being processed.
	 */
	static boolean isExpanding(final ContextWrapper context_wrapper) {
		return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True when the Audio242981_PlaylistManager is currently loading or
	 * expanding the playlist. The information is held in a shared preference.
	 * 
	 * @return Whether or not a LOAD or EXPAND intent is currently being
	 *         processed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True when the Audio242981_PlaylistManager is currently saving or
	 * expanding the playlist. The information is held in a shared preference.
	 * 
	 * @return Whether or not a SAVE or EXPAND intent is currently being
	 *         processed.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Update the {@link #currentPlaylist} with a newly created or loaded one. This method is not
	 * thread-safe but it only translates to a pointer move.
	 * 
	 * @param playlist A new {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Load a {@link Playlist} object from a local data file and return it.
	 * 
	 * @param filename The {@link String} containing the target filename or file path.
	 * @param max_age_millis The maximum age in milliseconds of the saved file;
	 *            older files are reported as stale. Zero or less accepts any
	 *            age.
	 * @return The loaded {@link Playlist}, or null.
	 */
	private Playlist loadPlaylist(final String filename,
			final long max_age_millis) {
		Playlist playlist = null;
		
		// Always start with a new loader
		fileHandler = new PlaylistLoader();
		
		if (fileHandler != null) {
			try {
				long now = System.currentTimeMillis();
				fileHandler.open(this, filename);
				// Returns null; a cancel leaves the status as the caller set it.
				if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
					// Nothing is read when the loader was cancelled or closed
					if (fileHandler.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// If the last save was older than the max age specified,
					// and a max age is set, report the file as stale
					long age = now - fileHandler.timestamp;
					// Example: with max_age_millis 86400000 (24 hours) and a file saved 25 hours
					// ago, age is 90000000, so the file is stale and nothing is read. A save time
					// later than now also counts as stale.
					if (max_age_millis > 0 && (age < 0 || age > max_age_millis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Save content of a given {@link Playlist} object to a local data file, then send a PLAYLIST_SAVED broadcast
	 * {@link Intent}.
	 * <p>
	 * If the playlist passed is null, the filename is blank or saving fails,
	 * an ERROR broadcast with the current status is sent instead.
	 * 
	 * @param playlist An instance of the {@link Playlist} object which should
	 *            be saved to filename.
	 * @param filename The {@link String} containing the target filename or file
	 *            path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips saving and goes straight to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Always start with a new loader for this playlist
			fileHandler = new PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, filename);
				// SAVED is stored before the broadcast, so receivers calling readStatus already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				
				// Create an updated intent
				Intent savedPlaylistIntent = new Intent();
				savedPlaylistIntent
						.setAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedPlaylistIntent.putExtra(
						"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(savedPlaylistIntent);
				
				// Returning here keeps the success path out of the error broadcast below; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Default to an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Store the current loading status inside a shared preference.
	 * 
	 * @param status One of the {@link PlaylistStatus} constants.
	 */
	private void setStatus(final PlaylistStatus status) {
		// broadcastError reads this field, so setStatus must come before each broadcastError call.
		this.status = status;
		SharedPreferences status_preference = getSharedPreferences(
				"com.elvelix.dj.remix.house.Audio242981.PlaylistManager",
				Context.MODE_PRIVATE);
		if (status_preference != null) {
			SharedPreferences.Editor editor = status_preference.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// method returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an ERROR with the current {@link #status} as the STATUS extra.
	 * <p>
	 * - Also include the filename and {@link Playlist#id} if either was provided
	 * 
	 * @param filename The filename, or null.
	 * @param playlist_id The playlist ID, or null.
	 */
	private void broadcastError(final String filename,
			final String playlist_id) {
		// Broadcast an updated intent
		Intent intent = new Intent();
		intent.setAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlist_id != null) {
			intent.putExtra(
					"com.elvelix.dj.remix.house.PlaylistManager.extra.PLAYLIST_ID",
					playlist_id);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the file handler is left running; otherwise an active read or
		// write is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null && (fileHandler.isReading() || fileHandler.isWriting())) {
				fileHandler.state = StorageState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Ignore a null intent
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Load a new Playlist from the passed filename
				final String filename = intent
						.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME");
				
				// Defaults to one day; zero or less accepts a file of any age.
				final long max_age_millis = intent
						.getLongExtra(
								"com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Set currentPlaylist using the loadPlaylist() response
					Playlist playlist = loadPlaylist(filename, max_age_millis);
					// Checked after loading because CANCEL can arrive through onStartCommand while
					// loadPlaylist runs; a cancelled load never replaces currentPlaylist.
					if (!cancelled
							&& ((fileHandler == null || !fileHandler.isCancelled()) && (expandTask == null || !expandTask
									.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast PLAYLIST_LOADED intent
								Intent loaded_intent = new Intent();
								loaded_intent
										.setAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the loaded playlist.
								currentPlaylist = playlist;
								// Include the filename in the message
								loaded_intent
										.putExtra(
												"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(loaded_intent);
							}
							
						} else {
							// Broadcast PLAYLIST_NOT_LOADED intent
							Intent loaded_intent = new Intent();
							loaded_intent
									.setAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS holds what loadPlaylist last set, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							loaded_intent
									.putExtra(
											"com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS",
											status.name());
							loaded_intent
									.putExtra(
											"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(loaded_intent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				/*
				 * Retrieve the source playlist
				 */
				final Playlist source_playlist = currentPlaylist;
				if (source_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				/*
				 * Prepare variables for later use
				 */
				Playlist new_playlist = null;
				String playlist_id_to_expand = null;
				if (source_playlist != null) {
					playlist_id_to_expand = source_playlist.id;
				}
				
				/*
				 * Resource ids of the string arrays describing the tracks to add
				 */
				final int files_res_id = intent
						.getIntExtra(
								"com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titles_res_id = intent
						.getIntExtra(
								"com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptions_res_id = intent
						.getIntExtra(
								"com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int track_types_res_id = intent
						.getIntExtra(
								"com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				
				/*
				 * Prepare to save the playlist locally after expanding it
				 */
				final String filename = intent
						.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME");
				// A missing filename gives null here, which passes this check; savePlaylist then
				// rejects it and broadcasts ERROR_SAVING.
				boolean autosave = intent
						.getBooleanExtra(
								"com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false)
						&& !"".equals(filename);
				
				if (cancelled) {
					// Reported once, below
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				} else if (source_playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the source's id and name and copies its
						// description, created, author and modified values.
						expandTask = new PlaylistBuilder(source_playlist.id,
								source_playlist.name);
						if (expandTask != null) {
							final String[] files = res
									.getStringArray(files_res_id);
							final String[] titles = res
									.getStringArray(titles_res_id);
							final String[] descriptions = res
									.getStringArray(descriptions_res_id);
							final String[] track_types = res
									.getStringArray(track_types_res_id);
							final PlaylistBuilder builder = expandTask;
							builder.description = source_playlist.description;
							builder.created = source_playlist.created;
							builder.author = source_playlist.author;
							builder.modified = source_playlist.modified;
							new_playlist = builder
									.addTracks(files, titles, descriptions, track_types)
									.build();
						}
					}
				}
				
				// The expansion may have been cancelled before or while it was running
				if (cancelled || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id_to_expand);
				} else {
					// Make sure the operation was completed
					if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast PLAYLIST_EXPANDED intent
						if (new_playlist != null) {
							Intent expanded_intent = new Intent();
							expanded_intent
									.setAction("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = new_playlist;
							// Include only the playlist ID in the message
							expanded_intent
									.putExtra(
											"com.elvelix.dj.remix.house.PlaylistManager.extra.PLAYLIST_ID",
											new_playlist.id);
							sendBroadcast(expanded_intent);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVED or ERROR_SAVING and a second broadcast follows.
						if (autosave) {
							// Save the newly-expanded playlist
							savePlaylist(new_playlist, filename);
						}
					} else {
						// Default to an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id_to_expand);
					}
				}
			} else if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
				// broadcasts ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				
				// Get the filename from the intent extras
				final String filename = intent
						.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD
			// or EXPAND that onHandleIntent is still working on.
			if ("com.elvelix.dj.remix.house.Audio242981.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = StorageState.CANCELLED;
				}
				if (expandTask != null) {
					// Cancel the running expansion
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
