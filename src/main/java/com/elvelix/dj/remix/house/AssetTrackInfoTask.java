/*
 * Background task that points a MediaMetadataRetriever at a slice of an asset file and returns
 * readTags' result; any RuntimeException while reading becomes fail with ERROR_UNREADABLE.
 */
package com.elvelix.dj.remix.house;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset file. execute(AssetFileDescriptor); the task closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	/** The file could not be read. */
	public static final int ERROR_UNREADABLE = -1;

	public AssetTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	public AssetTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor fd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset inside the packed file that the descriptor
			// opens.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			Log.w("AssetTrackInfoTask", "Can't read the tags", e);
			return fail(null, ERROR_UNREADABLE);
		} finally {
			// Runs on success and failure alike, so the descriptor is always closed; an
			// IOException from close is ignored.
			try {
				retriever.release();
				fd.close();
			} catch (IOException e) {
				// It was only read
			}
		}
	}
}
