/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by intent action, and reports each outcome by broadcast. LOAD reads a file into the process-wide
 * current playlist unless the file is older than the allowed age. EXPAND rebuilds the current
 * playlist from four string-array resources and can chain into a save. SAVE writes the current
 * playlist. Every step records its status in a field and in a private preferences file, which the
 * static checks read; a CANCEL intent acts at once in onStartCommand.
 */
package com.elvelix.dj.remix.house;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio242964_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so every instance in the process shares it; LOAD and a successful EXPAND replace it,
	 * while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread; loader is replaced by each load or save, expander by each
	 * expansion.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere here, so once set, later LOAD and
	 * EXPAND intents handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * The name labels the worker thread that IntentService creates for onHandleIntent.
	 */
	public Audio242964_PlaylistManager() {
		super("Audio242964_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null for stale, missing, failed or cancelled reads; every outcome except a cancel
	 * leaves its own status for the caller's broadcast to read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward its age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled loader that has not failed sets no status here; onHandleIntent
				// detects the cancel and reports it.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off, and a future timestamp
					// gives a negative age, which counts as stale. With the default limit of
					// 86,400,000 ms, a file stamped 90,000,000 ms ago gives STALE and null.
					if(maxAge > 0 &&
						(age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads what setStatus last committed, so any component with a ContextWrapper can poll it
	 * without a service instance. Returns UNKNOWN when nothing is stored; valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			"com.elvelix.dj.remix.house.Audio242964.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the shared playlist that later SAVE and EXPAND intents operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The loop runs at most once and serves as a block that break can leave. A null playlist, a
	 * null or empty filename, or an IOException from save all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		while(playlist != null &&
			  filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The saved broadcast carries only the filename; receivers get the playlist
				// through getCurrentPlaylist.
				Intent msg = new Intent();
				msg.setAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_SAVED");
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msg);
				success = true;
				break;
			} catch(IOException e) {
				e.printStackTrace();
				break;
			}
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first so broadcasts read the value just set. commit writes
	 * synchronously, so the static checks see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.elvelix.dj.remix.house.Audio242964.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor preffed = preferences.edit();
			if(preffed != null) {
				preffed.putString("STATUS", status.name());
				preffed.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status before calling. A null
	 * filename or id is left out of the intent rather than put as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(msg);
	}

	/**
	 * These read the stored status, not the field, so callers need only a context, not the service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is left running so the file is not cut off mid-write; other loader reads
	 * or writes are marked cancelled, and a pending or running builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			 expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order. A CANCEL intent also
		// arrives here, but only after onStartCommand has already acted on it.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				boolean error = true;
				// Runs at most once. A null or empty filename skips the body and leaves error
				// true, giving ERROR_LOADING.
				while(filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancel during loading wins even if a
					// playlist was read. A cancelled builder left over from an earlier EXPAND also
					// counts.
					if(cancelled ||
					   (loader != null && loader.isCancelled()) ||
					   (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						// yeah, we technically had an error, but it's different
						error = false;
						break;
					}
					if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent msg = new Intent();
							msg.setAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = loadedPlaylist;
							msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(msg);
						}
					} else {
						Intent msg = new Intent();
						msg.setAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS", status.name());
						if(filename != null) {
							msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME", filename);
						}
						sendBroadcast(msg);
					}
					error = false;
					break;
				}
				if(error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.EXPAND".equals(action)) {
				boolean error = true;
				setStatus(PlaylistStatus.EXPANDING);
				// we use the current playlist
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				String filename = null;
				boolean saveAfter = false;
				// Runs at most once. With no current playlist the body is skipped, error stays
				// true, and ERROR_EXPANDING is broadcast with no playlist id.
				while(playlist != null) {
					playlistId = playlist.id;
					// Each of the four extras must name a string-array resource; an absent one
					// reads as 0.
					int filesRez = intent.getIntExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRez = intent.getIntExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descRez = intent.getIntExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesRez = intent.getIntExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfter = !"".equals(filename) &&
								intent.getBooleanExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// For the expansion entities
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] types = null;
					if(cancelled) {
						// Reported once, below
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expanded = null;
						break;
					}
					if(playlist == null) {
						break;
					}
					Resources resources = getResources();
					if(resources == null) {
						break;
					}
					// Stored in the field so onStartCommand and onDestroy can cancel it while
					// tracks are being added.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if(expander == null) {
						break;
					}
					files = resources.getStringArray(filesRez);
					titles = resources.getStringArray(titlesRez);
					descriptions = resources.getStringArray(descRez);
					types = resources.getStringArray(typesRez);
					// Copies the old playlist's counters, favorite flag and description, so only
					// the tracks come from the resources.
					Playlist.PlaylistBuilder builder = expander;
					builder.totalRed = playlist.totalRed;
					builder.totalYellow = playlist.totalYellow;
					builder.favorite = playlist.favorite;
					builder.description = playlist.description;
					expanded = builder.addTracks(files, titles, descriptions, types).build();
					error = false;
					break;
				}
				// Cancellation takes precedence over every other outcome, including a built
				// result.
				if(cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(error || expanded == null) {
					// Reached when the loop was skipped or left early, or build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// At this point we're good. We now have to:
					// 1. Set the new playlist as the current playlist, if any
					// 2. Broadcast an expanded message, if there's a new playlist
					// 3. Save the playlist after all, if there's a new playlist and a filename and an intention
					setStatus(PlaylistStatus.EXPANDED);
					if(expanded != null) {
						Intent msg = new Intent();
						msg.setAction("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						msg.putExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(msg);
					}
					// Runs on the same worker thread, so the save finishes before the next queued
					// intent starts; its status replaces EXPANDED.
					if(saveAfter) {
						savePlaylist(expanded, filename);
					}
				}
			} else if("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.SAVE".equals(action)) {
				// Set here too, so a null playlist or filename still passes through SAVING before
				// savePlaylist records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if("com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && "com.elvelix.dj.remix.house.Audio242964.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs right away, unlike onHandleIntent, which waits its turn,
			//  so a cancel request sets the flag and stops the loader and
			//  expander immediately.
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
			if(expander != null) {
				// Stops building the playlist
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels the loader and builder again if
			// they are still active.
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
