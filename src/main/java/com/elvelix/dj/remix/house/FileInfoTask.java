/*
 * Background task that opens a path or URL in a MediaMetadataRetriever and returns readTags'
 * result, or fail with ERROR_UNREADABLE when the retriever throws.
 */
package com.elvelix.dj.remix.house;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a file, local or at a URL. execute(pathOrUrl).
 */
public class FileInfoTask extends TrackInfoTask<String> {
	/** The file could not be read. */
	public static final int ERROR_UNREADABLE = -1;

	public FileInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	public FileInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// http and https URLs use the overload that takes a header map; anything else is
				// passed on as a local path.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			Log.w("FileInfoTask", "Can't read the tags of " + uri, e);
			return fail(uri, ERROR_UNREADABLE);
		} finally {
			try {
				// Guarded because it runs in finally, where an exception would replace the result.
				retriever.release();
			} catch (Exception e) {
				// Nothing is left to free
			}
		}
	}
}
