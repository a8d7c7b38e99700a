/*
 * An IntentService that loads a playlist from a file, expands it with tracks read from string
 * array resources, and saves it back to a file. onHandleIntent runs each request in turn on a
 * worker thread, and onStartCommand handles cancel requests on the main thread as soon as they
 * arrive. The instance fields are volatile because both threads use them. Each step records its
 * status in a field and in SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper, and each outcome is broadcast. The working playlist lives in a static field, so
 * EXPAND and SAVE act on whatever LOAD or setPlaylist last stored there.
 */
package com.elvelix.dj.remix.house;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist in the background.
 * The status of the most recent operation is kept in SharedPreferences,
 * and the outcome of each operation is broadcast.
 */
public class Audio242940_PlaylistManager extends IntentService {
	/**
	 * readStatus and setStatus must use this same preferences file name and key, or readStatus
	 * falls back to UNKNOWN.
	 */
	private static final String PREF_FILENAME	= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager";
	private static final String PREF_STATUS		= "STATUS";

	private static final String ACTION_LOAD		= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND	= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE		= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL	= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED		= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR		= "com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.ERROR";

	/**
	 * These keys are read from request intents and also written to result broadcasts;
	 * EXTRA_FILENAME and EXTRA_STATUS are used in both directions.
	 */
	private static final String EXTRA_FILENAME				= "com.elvelix.dj.remix.house.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS				= "com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID			= "com.elvelix.dj.remix.house.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS		= "com.elvelix.dj.remix.house.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID			= "com.elvelix.dj.remix.house.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.elvelix.dj.remix.house.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.elvelix.dj.remix.house.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.elvelix.dj.remix.house.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.elvelix.dj.remix.house.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000, the default age limit when a LOAD intent gives no
	 * max age.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	/**
	 * Used as the resource ID when an EXPAND intent omits one of the array extras.
	 */
	private static final int RES_ID_NULL = 0;
	
	/**
	 * Static, so the playlist outlives this service instance for as long as the process runs.
	 */
	private static Playlist currentPlaylist = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by an ACTION_CANCEL request and never cleared, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Return the current playlist, if in memory
	 * @return the current playlist, or null if there isn't one in memory
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus writes only enum name() values,
	 * so valueOf receives a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences
			(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus
				.valueOf
					(settings.getString
							(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Set the current playlist
	 * @param playlist the new playlist
	 */

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Like the two helpers below, this reads the persisted status rather than the field, so it
	 * works from components that have no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	    
	public Audio242940_PlaylistManager() {
		super("Audio242940_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or builder
	 * still busy in onHandleIntent. The super call still queues the cancel intent, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	        	if (playlistStorage != null) {
	        		playlistStorage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	 }

	/**
	 * Leaves a save in progress alone and cancels any other read or write, so teardown doesn't
	 * leave a half-written playlist file.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
			&& (playlistStorage != null)
			&& (playlistStorage.isReading() || playlistStorage.isWriting()))
			playlistStorage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		if ((playlistExpander != null) 
			&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra
		        	(EXTRA_FILENAME);
		        final long maxAgeMillis = intent.getLongExtra
		        	(EXTRA_MAX_AGE_MILLISECS, 
		        	DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
		        // A missing or empty filename skips loading, sets ERROR_LOADING and broadcasts the
		        // filename as given.
		        if (filename != null && !"".equals(filename)) {
			        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			        // if a cancel was requested, don't set the current 
			        // playlist or broadcast that we've loaded it
			        if (!cancelled
			        	&& ((playlistStorage == null) || !playlistStorage.isCancelled()) 
			        	&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
				        // On the NOT_LOADED path, the status is whatever loadPlaylist left: STALE,
				        // NOT_FOUND or ERROR_LOADING.
				        if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction
					        	(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The playlist is stored before the broadcast is sent, so a receiver
				        	// calling getPlaylist sees the new one.
				        	setPlaylist(playlist);
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(broadcast);
			        	}
			        	else {
				        	Intent broadcast = new Intent();
					        broadcast.setAction
					        	(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcast.putExtra(EXTRA_STATUS, status.name());
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(broadcast);
			        	}
			        }
			        else {
			        	// A cancel replaces whatever status loadPlaylist recorded, including
			        	// FRESH, and any playlist it read is discarded.
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        }
		        }
		        else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        }
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist loaded = getPlaylist();
		    	if (loaded != null) {
			        // the tracks come from string array resources whose IDs
			        // are given in the intent
			        Playlist playlist = null;
			        // The id is captured first so error broadcasts can name the playlist even when
			        // expansion builds nothing.
			        String id = loaded.id; 
			        int filesResId = intent.getIntExtra
			        	(EXTRA_FILES_RES_ID, RES_ID_NULL);
			        int titlesResId = intent.getIntExtra
			        	(EXTRA_TITLES_RES_ID, RES_ID_NULL);
			        int descriptionsResId = intent.getIntExtra
			        	(EXTRA_DESCRIPTIONS_RES_ID, RES_ID_NULL);
			        int trackTypesResId = intent.getIntExtra
			        	(EXTRA_TRACK_TYPES_RES_ID, RES_ID_NULL);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Saving requires the flag and a non-empty filename. A missing filename still
			        // passes this check, because "".equals(null) is false, and savePlaylist then
			        // reports ERROR_SAVING.
			        boolean save = (!"".equals(filename) 
			        	&& intent.getBooleanExtra
			        		(EXTRA_SAVE_AFTER_EXPANDING, false));
			        if (cancelled) {
			        	// Reported once, below
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        }
			        else if (loaded != null) {
			        	Resources res = getResources();
			        	if (res != null) {
			        		// Kept in a field so onStartCommand and onDestroy can cancel the build
			        		// while it runs.
			        		playlistExpander = 
			        			new Playlist.PlaylistBuilder(loaded.id, loaded.name);
			        		if (playlistExpander != null) {
						    	String[] files = res.getStringArray
						    		(filesResId);
						    	String[] titles = res.getStringArray
						    		(titlesResId);
			        		    String[] descriptions = res.getStringArray
								    (descriptionsResId);
					    		String[] trackTypes = res.getStringArray
				    				(trackTypesResId);
				    			// The id and name go to the constructor; the other metadata is
				    			// copied from the loaded playlist so the expanded playlist keeps
				    			// it.
				    			Playlist.PlaylistBuilder expander = playlistExpander;
				    			expander.author = loaded.author;
				    			expander.trackCount = loaded.trackCount;
				    			expander.created = loaded.created;
				    			expander.modified = loaded.modified;
					    		playlist = expander.addTracks
					    			(files, titles, descriptions, trackTypes)
					    			.build();
	    	    			}
	    	    		}
	    	    	}
	    	    	
			        // if a cancel was requested, don't set the current 
			        // playlist or broadcast that we've expanded it
			    	if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
			    	else if (playlist != null) {
			    		// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING
			    		// if a save follows, so an EXPANDED broadcast can arrive before the file
			    		// is written.
			    		setStatus(PlaylistStatus.EXPANDED);
				        if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction
					        	(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	setPlaylist(playlist);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        sendBroadcast(broadcast);
			        	}
					    if (save) { 
					    	savePlaylist(playlist, filename);
					    }
			        }
			        else { 
			        	// Reached when getResources returned null or the builder produced no
			        	// playlist.
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, id);
			        }
		    	}
		    	else {
		    		// Expanding needs a playlist already in memory from an earlier LOAD or
		    		// setPlaylist call.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    }
		    else if (ACTION_SAVE.equals(action)) {
		    	// Saves whatever getPlaylist returns; a null playlist or missing filename ends in
		    	// ERROR_SAVING inside savePlaylist.
		    	setStatus(PlaylistStatus.SAVING);
		        // write the list out to the file specified in the intent
		        savePlaylist(
		        	getPlaylist(), 
		        	intent.getStringExtra(EXTRA_FILENAME));
		    }
		    else if (ACTION_CANCEL.equals(action)) {
		    	// handled as soon as it's received in onStartCommand
		    }
		}
	}

   /**
    * Create a {@link Playlist} instance from the information stored in 
    * the file specified, provided the file is not older than maxAgeMillis
    * (when that is positive). The outcome is recorded with setStatus().
    * @param filename
    * @return a Playlist instance with the data parsed from the file, or 
    * null if it couldn't be loaded 
    */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field so a cancel can mark this loader while open or readPlaylist runs.
		Playlist result = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
	        	// The time is taken before open, so time spent opening the file doesn't add to the
	        	// playlist's age.
	        	long now = System.currentTimeMillis();
				playlistStorage.open(this, filename);
				// A cancelled open sets no status here, and null is returned.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// Example: with the default limit of 86400000 and a timestamp 90000000 ms
					// before now, age is 90000000, which exceeds the limit, so the result is
					// STALE. A timestamp in the future gives a negative age, also STALE, unless
					// maxAgeMillis is 0 or less, which disables the check.
					long age = now - playlistStorage.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) 
				        && (age <= maxAgeMillis))) {
						result = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}				
	    return result;
	}
 
	/**
	 * Writes the playlist to the file specified by filename and broadcasts
	 * that it was saved. If the playlist or filename is missing, or writing
	 * fails, the status becomes ERROR_SAVING and an error is broadcast.
	 * @param playlist the tracks items to be written to the file
	 * @param filename the name of the file to which to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
 			setStatus(PlaylistStatus.SAVING);
 			// The loader is stored in the field, so onStartCommand can mark it cancelled;
 			// onDestroy skips it while the status is SAVING.
 			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
    			playlistStorage.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(intent);
		        return;
    		} catch (IOException e) {
		        e.printStackTrace();
			}
    	}
		// Reached only when input is missing or save threw; the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	/**
	 * The field is updated first so broadcastError reads the new status. commit() writes
	 * synchronously, which for calls from onHandleIntent blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences
			(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first; the filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction
        	(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast); 
	}
    }
