/*
 * Receives the single answer to a tag lookup. By default an error becomes the no-tags answer, so
 * an implementer need only write onTrackInfo.
 */
package com.elvelix.dj.remix.house;

/**
 * Gets a file's tags from AssetTrackInfoTask or FileInfoTask, on the main thread.
 */
public interface TrackInfoListener {
	/** @param info the file's tags, or null when it has none */
	void onTrackInfo(TrackInfo info);

	/** The file could not be read. Unless overridden, the file counts as one without tags. */
	default void onError(String uri, int code) {
		onTrackInfo(null);
	}
}
