/*
 * A subclass does its lookup in doInBackground and either returns the result or returns fail(uri,
 * code). onPostExecute then sends the outcome to whichever of the two listeners the constructor
 * set. A non-zero errorCode is the only sign of failure, so an error code of 0 would be reported
 * as a success. readTags is a shared helper for subclasses that read a file's tags into a
 * TrackInfo.
 */
package com.elvelix.dj.remix.house;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and answers its listener once, on the main thread;
 * a cancelled task answers nothing. A stream listener gets a stream's status; a tag listener
 * gets a file's tags. A task that reads tags answers a stream listener with ResolvedTrack.empty(),
 * since a file has no station status.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
	/** Gets a live stream's status. */
	public interface Listener {
		void onTrackInfo(ResolvedTrack track);

		/**
		 * The status could not be read, for the reason that the code gives (see the task's
		 * ERROR_ constants). Unless overridden, the stream counts as one without status.
		 */
		default void onError(String uri, int code) {
			onTrackInfo(ResolvedTrack.empty());
		}
	}

	/**
	 * Exactly one of the two listeners is non-null, depending on the constructor used, and
	 * onPostExecute checks streamListener first.
	 */
	private final Listener streamListener;

	private final TrackInfoListener tagListener;

	/**
	 * Set by fail on the background thread and read in onPostExecute, which AsyncTask runs only
	 * after doInBackground has returned.
	 */
	private String failedUri;

	private int errorCode;

	TrackInfoTask(Listener listener) {
		streamListener = listener;
		tagListener = null;
	}

	TrackInfoTask(TrackInfoListener listener) {
		streamListener = null;
		tagListener = listener;
	}

	/** Records why the lookup of the uri failed; the listener hears of it instead of a result. */
	protected Object fail(String uri, int code) {
		failedUri = uri;
		errorCode = code;
		// Returning null lets a subclass end doInBackground with "return fail(...)". The null is
		// never delivered, because errorCode now routes the listener to onError.
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (streamListener != null) {
			if (errorCode != 0) {
				streamListener.onError(failedUri, errorCode);
			} else {
				// Any result that isn't a ResolvedTrack, including null or a TrackInfo from a
				// tag-reading task, reaches a stream listener as ResolvedTrack.empty().
				streamListener.onTrackInfo(result instanceof ResolvedTrack ? (ResolvedTrack) result
						: ResolvedTrack.empty());
			}
		} else if (errorCode != 0) {
			tagListener.onError(failedUri, errorCode);
		} else {
			tagListener.onTrackInfo((TrackInfo) result);
		}
	}

	/** Reads the tags of the retriever's source; null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		// One present tag is enough to keep the TrackInfo. For example, a file with only a genre
		// gives four null fields and a non-null result.
		if (info.title == null && info.artist == null && info.album == null && info.year == null
				&& info.genre == null) {
			return null;
		}
		return info;
	}
}
