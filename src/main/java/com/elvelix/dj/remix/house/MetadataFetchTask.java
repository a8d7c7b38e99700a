/*
 * Background task that fetches /7.html from the stream's host, turns its single status line into a
 * ResolvedTrack, and reports each failure through fail with its own code: unreachable, HTTP error,
 * or not a status line.
 */
package com.elvelix.dj.remix.house;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast-style status page, /7.html: one line
 * "current listeners, status, peak, max, unique listeners, bitrate, song title".
 * execute(streamUrl).
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
	private static final String TAG = "MetadataFetchTask";

	/** The server could not be reached or read. */
	public static final int ERROR_UNREACHABLE = -1;

	/** The server answered the status page with an HTTP error. */
	public static final int ERROR_HTTP = -2;

	/** The page is not a status line. */
	public static final int ERROR_NOT_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 10000;

	public MetadataFetchTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls) {
		String streamUrl = urls[0];
		String page;
		try {
			URL status = new URL(new URL(streamUrl), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any response code but 200 is ERROR_HTTP; the finally still disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return fail(streamUrl, ERROR_HTTP);
				}
				page = Playlist.readText(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "Can't read the status of " + streamUrl, e);
			return fail(streamUrl, ERROR_UNREACHABLE);
		}
		ResolvedTrack track = parse(page);
		return track != null ? track : fail(streamUrl, ERROR_NOT_STATUS);
	}

	/** Reads the status line out of the page; null when it holds none. */
	static ResolvedTrack parse(String page) {
		// Tags are stripped first, so <html><body>5,1,9,32,7,128,Song</body></html> becomes the
		// bare line.
		String line = page.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the title: 5,1,9,32,7,128,Artist, Song splits into
		// six numbers and "Artist, Song".
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			ResolvedTrack track = new ResolvedTrack(fields[6].trim());
			track.currentListeners = Integer.parseInt(fields[0].trim());
			track.status = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.uniqueListeners = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
			return track;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
