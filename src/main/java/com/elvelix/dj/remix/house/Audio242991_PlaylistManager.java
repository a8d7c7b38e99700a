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

/**
 * Runs load, expand and save requests one at a time on a worker thread, keeping progress as a
 * PlaylistStatus in private shared preferences that the static helpers read.
 */
public class Audio242991_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances; replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;



	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.broadcast.ERROR";



	public static final String ACTION_LOAD =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.action.EXPAND";


	public static final String ACTION_CANCEL =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager.action.CANCEL";

	public static final String PREFS_NAME =
			"com.elvelix.dj.remix.house.Audio242991.PlaylistManager";


	public static final String PREF_STATUS = "STATUS";



	public static final String
	EXTRA_MAX_AGE_MILLISECS =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_FILENAME =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS",
	EXTRA_FILES_RES_ID =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING =
	"com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so later loads and expands handled by this
	 * instance also report cancelled.
	 */
	private volatile boolean cancelled;




	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status);
	}
	/**
	 * UNKNOWN if nothing was ever stored. A stored name that matches no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	} // end getStatus(ContextWrapper context)
	/**
	 * The field is set first because broadcasts read it; commit() writes synchronously, so
	 * getStatus sees the value before any following broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs =	getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			} // end if we got an editor
		} // end if we got prefs
	} // end setStatus(PlaylistStatus newStatus)
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	} // end setCurrentPlaylist(Playlist newPlaylist)



/**
 * Returns null unless the file loaded and is fresh enough.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist result = null;
	
	loader = new Playlist.PlaylistLoader();
	if (null != loader) {
		long now = 0;
		
		// FileNotFoundException is a subclass of IOException and must be caught first, or
		// NOT_FOUND would never be set.
		try {
			now = System.currentTimeMillis();
			loader.open(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Age counts from the start of loading. Example: maxAgeMillis 86400000 and a
				// timestamp 90000000 ms before now gives STALE, and the file is not read; a
				// timestamp after now is also STALE.
				long age = now - loader.timestamp;
				
				// a non-positive maximum age means any age is accepted
				if (maxAgeMillis > 0 && 
						(age < 0 || age > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
				else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} // end if stale, else fresh enough to use
	
			} // end if loading was neither cancelled nor failed
			else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // end try - catch (IO exception)

	} // end if we got a loader
	
	return result;
} // end loadPlaylist(String filename, long maxAgeMillis)

	/**
	 * No playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
	
		if (null == playlist || null == filename || "".equals(filename))
			{ setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); }
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
			
				} catch (IOException e) {
					e.printStackTrace();
	
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} // end try - catch (IO exception)
			} // end if we got a loader
		} // end if we have a playlist and non-empty filename
	} // end savePlaylist(Playlist playlist, String filename)
		
		
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	} // end broadcastError(String filename, String playlistId)
	
	
	
	/**
	 * Construct a PlaylistManager object.
	 */
	public Audio242991_PlaylistManager() {
		super("Audio242991_PlaylistManager");
	} // end constructor
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other loader read or write is marked
		// cancelled.
		if (PlaylistStatus.SAVING != status && null != loader &&
				(loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		
		if (null != expander &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Zero or negative accepts a file of any age.
				long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (null == filename || "".equals(filename))
					{ setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); }
				else {
					Playlist result = loadPlaylist(filename, maxAge);

					// Checked after loading, so a cancel that arrived during the load discards any
					// result read.
					if (cancelled || 
							(null != loader &&
							loader.isCancelled() ) ||
							(null != expander &&
									expander.isCancelled()) )
						{ setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); }
					else if (null != result) {
						if (null != result) {
							Intent result_intent = new Intent();
							result_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							result_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist get the
							// new playlist.
							setCurrentPlaylist(result);
							result_intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(result_intent);
						} // end if we got a result
					} // end if cancelled, else if we got a result
					else {
						Intent result_intent = new Intent();
						result_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is STALE, NOT_FOUND or ERROR_LOADING.
						result_intent.putExtra(EXTRA_STATUS, status.name());
						result_intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result_intent);
					} // end if we got a result, else we didn't get a result

				} // end if we have a non-empty filename, else it's empty
				
			} // end if we should load a file
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				
				if (null == oldPlaylist)
					{ setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); }
				else {
					String playlistId = oldPlaylist.id;
					
					// Each extra must name a string-array resource; a missing one gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes here; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean doSave = ! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
						{ // reported once, below
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); }
					
					else if (null == oldPlaylist) { newPlaylist = null; }
					
					else {
						Resources resources = getResources();

						if (null != resources) {
							expander =
									new Playlist.PlaylistBuilder(oldPlaylist.id,
											oldPlaylist.name);
							if (null != expander) {
								String[] tracks =
										resources.getStringArray(filesResId);
								String[] titles =
										resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								
								// Id, name and these fields are carried over so the expanded
								// playlist keeps the identity of the one it replaces.
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.coverArt = oldPlaylist.coverArt;
								newPlaylist = expander
										.addTracks(tracks, titles, descriptions, trackTypes)
										.build();

							} // end if we got a builder
						} // end if we got resources
					} // end if not cancelled


					if (cancelled || (null != expander && expander.isCancelled()))
						{ setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); }
					
					else if (null == newPlaylist)
						{ setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); }
					
					else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (null != newPlaylist) {
							Intent result_intent = new Intent();
							result_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result_intent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							result_intent
							.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(result_intent);
						} // end if we got a result
						
						// The EXPANDED broadcast has already gone out, so status moves on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (doSave)
							savePlaylist(newPlaylist, filename);
						
					} // end if we got a result, else we didn't get a result

				} // end if we got a playlist to expand, else no playlist
				
			} // end if we've been asked to expand an existing playlist
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} // end if we've been asked to save the playlist
			
			else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand()
				
			} // end if we've been asked to cancel
			
		} // end if we got an intent
		
	} // end onHandleIntent(Intent intent)
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before queueing, so a cancel reaches the
		// request already running instead of waiting behind it.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader)
					loader.state =
						Playlist.PlaylistLoader.StorageState.CANCELLED;
				if (null != expander)
					expander.cancel();
				// onDestroy then cancels anything still reading, writing or building; the cancel
				// intent is still queued below and does nothing in onHandleIntent.
				stopSelf(); 
			} // end if we've been asked to cancel
		} // end if we got an intent
		
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand(Intent intent, int flags, int startId)

} // end class PlaylistManager
