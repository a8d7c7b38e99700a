/*
 * Service that copies tracks into files under the cache folder's audio directory and records each
 * track's state, completeness and position in an AudioCacheStore, saving the metadata file after
 * every change. Start intents ask for a download or a delete; bound callers use the public
 * methods. Downloads run one at a time on a single worker thread, and a shared set of cancelled
 * URIs, checked before each buffer is written, lets cancelDownload stop one midway.
 */
package com.elvelix.dj.remix.house;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps copies of remote tracks in the app's cache folder, with an entry for each track in the
 * metadata file that switchCache names. Started with DOWNLOAD or DELETE, or bound.
 */
public class AudioCacheService extends Service {
	private static final String TAG = "AudioCacheService";

	static final String ACTION_DOWNLOAD = "com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD";

	static final String ACTION_DELETE = "com.elvelix.dj.remix.house.AudioCache.action.DELETE";

	static final String EXTRA_FROM_URI = "com.elvelix.dj.remix.house.extra.FROM_URI";

	static final String EXTRA_AUTOPLAY = "com.elvelix.dj.remix.house.extra.AUTOPLAY";

	private static final String DEFAULT_CACHE = "audio_cache.dat";

	private final ServiceBinder binder = new ServiceBinder(this);

	/**
	 * One worker thread, so queued downloads run strictly in order and two of them never write at
	 * the same time.
	 */
	private final ExecutorService downloader = Executors.newSingleThreadExecutor();

	/** URIs whose downloads were cancelled */
	private final Set<String> cancelled = new HashSet<String>();

	/**
	 * Volatile because switchCache replaces it on the caller's thread while the worker thread
	 * reads it.
	 */
	private volatile AudioCacheStore store;

	@Override
	public void onCreate() {
		super.onCreate();
		store = new AudioCacheStore(this, DEFAULT_CACHE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (ACTION_DOWNLOAD.equals(intent.getAction())) {
				// Intent downloads are always treated as remote; only a bound caller can ask for
				// an asset copy.
				startDownload(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			} else if (ACTION_DELETE.equals(intent.getAction())) {
				deleteCached(uri);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the running download and drops queued ones without running them.
		downloader.shutdownNow();
		super.onDestroy();
	}

	/** Uses the entries of the metadata file; switching to the file in use changes nothing. */
	public void switchCache(String filename) {
		// The old store is saved before it is replaced so its pending changes reach its own file;
		// filename must not be null.
		if (!filename.equals(store.getFilename())) {
			store.save();
			store = new AudioCacheStore(this, filename);
		}
	}

	public boolean contains(String uri) {
		return store.get(uri) != null;
	}

	/** Returns the uri's entry, or null when it has none. */
	public CacheItem getItem(String uri) {
		return store.get(uri);
	}

	/** Where the uri's copy is kept. */
	public String getCacheFilePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(new File(getCacheDir(), "audio"), Integer.toHexString(uri.hashCode())
				+ "_" + name).getPath();
	}

	public void setComplete(String uri, boolean complete) {
		// getOrAdd makes an entry for an unknown URI, so each of these setters also registers the
		// track.
		store.getOrAdd(uri).complete = complete;
		store.save();
	}

	public void setState(String uri, CacheItem.CacheState state) {
		store.getOrAdd(uri).state = state;
		store.save();
	}

	/** Saves the playback position, in milliseconds, of the uri's track. */
	public void setProgress(String uri, int position) {
		store.getOrAdd(uri).position = position;
		store.save();
	}

	/**
	 * Copies the track into the cache in the background: a remote file, or with isAsset an asset
	 * file. With autoPlay the playback service plays its current track once the copy is complete.
	 */
	public void startDownload(final String uri, final boolean isAsset, final boolean autoPlay) {
		// The entry is marked QUEUED and saved before the task is queued, so the metadata shows
		// the track at once.
		store.getOrAdd(uri).state = CacheItem.CacheState.QUEUED;
		store.save();
		synchronized (cancelled) {
			// Clears an earlier cancel, so the new download is not stopped at its first buffer.
			cancelled.remove(uri);
		}
		downloader.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(getCacheFilePath(uri));
				// Runs on the worker thread; on success the entry becomes complete and STOPPED,
				// and on failure or cancel the partial file is deleted.
				if (download(uri, isAsset, file)) {
					CacheItem item = store.getOrAdd(uri);
					item.complete = true;
					item.state = CacheItem.CacheState.STOPPED;
					store.save();
					if (autoPlay) {
						// ACTION_PLAY with no track index makes AudioService play its playlist's
						// current track.
						startService(new Intent(AudioService.ACTION_PLAY, null,
								AudioCacheService.this, AudioService.class));
					}
				} else {
					file.delete();
				}
			}
		});
	}

	/** Stops the uri's download and forgets it. */
	public void cancelDownload(String uri) {
		synchronized (cancelled) {
			cancelled.add(uri);
		}
		CacheItem item = store.get(uri);
		// A complete copy keeps its entry; only an unfinished download is forgotten. The flag set
		// above stops the worker before its next write.
		if (item != null && !item.complete) {
			store.remove(uri);
			store.save();
		}
	}

	/** Removes the uri's copy and entry. */
	public void deleteCached(String uri) {
		cancelDownload(uri);
		new File(getCacheFilePath(uri)).delete();
		store.remove(uri);
		store.save();
	}

	private boolean isCancelled(String uri) {
		synchronized (cancelled) {
			return cancelled.contains(uri);
		}
	}

	/** Copies the track into the file; false when it failed or was cancelled. */
	private boolean download(String uri, boolean isAsset, File file) {
		// Creates the audio folder on first use; when it already exists nothing changes.
		file.getParentFile().mkdirs();
		HttpURLConnection connection = null;
		try {
			InputStream in;
			if (isAsset) {
				in = getAssets().open(uri);
			} else {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				in = connection.getInputStream();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked before each 8192-byte write, so a cancel takes effect within one
					// buffer; the finally still closes both streams.
					if (isCancelled(uri)) {
						return false;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel that arrives after the last read still counts as a failure, so the caller
			// deletes the file.
			return !isCancelled(uri);
		} catch (IOException e) {
			Log.w(TAG, "Can't download " + uri, e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
