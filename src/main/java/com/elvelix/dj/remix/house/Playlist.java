/*
 * Holds a read-only list of AudioItems, the modes and metadata that control how it plays, and a
 * current index that moves through it. PlaylistBuilder gathers tracks from resource arrays, and
 * its build() fetches station files and expands them into streams on the calling thread.
 * PlaylistLoader writes a built playlist as JSON and reads it back by way of a PlaylistBuilder.
 * advance() and previous() walk either in item order or through the shuffled order array, and the
 * repeat mode decides what lies past either end. Both nested classes publish a volatile state that
 * another thread may set to cancel work in progress.
 */
package com.elvelix.dj.remix.house;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks. The screen, its adapter and the playback service hold the same
 * object, so they share one current index, shuffle order and playback state.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** AUTOMATIC: the playlist manager expands the station files as the playlist is built. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked for the next track, or the track ended. */
	public enum AdvanceCause {
		MANUAL, COMPLETED
	}

	public final String id;

	public final String name;

	/** The asset folder of the playlist's files: the part of the id before its first "/". */
	public final String folder;

	public String ownerClassName;

	public ExpandMode expandMode;

	public ShuffleMode shuffleMode;

	public RepeatMode repeatMode;

	/** The playback service's state while it plays this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	public String description;

	public String author;

	public long created;

	public long modified;

	public String category;

	public String coverArt;

	public int trackCount;

	public int totalRed;

	public int totalYellow;

	public boolean favorite;

	private final List<AudioItem> items;

	/** The shuffled play order: positions of items. Only SHUFFLE follows it. */
	private int[] order;

	private int currentIndex;

	private Playlist(PlaylistBuilder builder, List<AudioItem> items) {
		// A null id or name becomes "", so id.equals and the folder split never meet null; two
		// playlists built without ids therefore count as the same in isSamePlaylist.
		id = builder.id != null ? builder.id : "";
		name = builder.name != null ? builder.name : "";
		// The test is slash > 0, not >= 0, so an id that starts with "/" has no folder: "rock/top"
		// gives "rock", while "/top" and "top" both give "".
		int slash = id.indexOf('/');
		folder = slash > 0 ? id.substring(0, slash) : "";
		ownerClassName = builder.ownerClassName;
		expandMode = builder.expandMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		description = builder.description;
		author = builder.author;
		created = builder.created;
		modified = builder.modified;
		category = builder.category;
		coverArt = builder.coverArt;
		trackCount = builder.trackCount;
		totalRed = builder.totalRed;
		totalYellow = builder.totalYellow;
		favorite = builder.favorite;
		// The list is copied and wrapped, so later changes to the caller's list, such as the
		// builder's, can't change the tracks. The index checks below therefore stay valid for the
		// object's whole life.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		// Starts as the identity order 0..n-1. That is the play order under SEQUENTIAL, and it is
		// what shuffle() permutes in place.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// -1 marks an empty playlist; every accessor passes it through isValidIndex, so
		// getCurrentItem() then returns null.
		currentIndex = items.isEmpty() ? -1 : 0;
		// Shuffling here means a playlist built or read in SHUFFLE mode starts in random order;
		// the current index stays 0, the first item, wherever that item lands in the order.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	/** Marks the start of a sync between a screen's playlist and the playback service's. */
	public static void prepare() {
		Log.d(TAG, "Syncing a playlist with the playback service");
	}

	/**
	 * True when the track arrays hold a station playlist file (.pls or .m3u), which only
	 * expansion turns into tracks.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		// Type entries are checked before file names, and either marker alone is enough: a type
		// that parses to PLAYLIST, or a .pls or .m3u file name.
		for (String type : res.getStringArray(typesRes)) {
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		for (String file : res.getStringArray(filesRes)) {
			if (isStationFile(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the lower-cased ending is compared, so "Radio.PLS" counts but "list.pls?x=1" does not.
	 */
	private static boolean isStationFile(String file) {
		String lower = file.toLowerCase();
		return lower.endsWith(".pls") || lower.endsWith(".m3u");
	}

	public int size() {
		return items.size();
	}

	/** Returns the item at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The valid-index check keeps -1 from matching the current index of -1 that an empty playlist
	 * holds.
	 */
	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** Returns the current index, or -1 when the playlist is empty. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes the index current. An index outside the playlist changes nothing. */
	public void setCurrentIndex(int index) {
		// Because out-of-range values, -1 included, are ignored, currentIndex never leaves
		// -1..size()-1, and it is -1 only while the playlist is empty.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Returns the URI of the item at the index, or null when there is none. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Returns the index of the first item that is the same track, or -1. */
	public int indexOf(AudioItem item) {
		// Compares with AudioItem.matches rather than equals; when the same track appears twice,
		// the first one wins.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first item with the URI, or -1. */
	public int indexOf(String uri) {
		// A null argument matches nothing, since String.equals(null) is false; with duplicate URIs
		// the first index is returned.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a new random play order. The current item stays current. */
	public void shuffle() {
		// A Fisher–Yates shuffle: each position from the end swaps with a random position at or
		// before it, which makes every permutation equally likely. Only order changes, and
		// currentIndex is an item index, so the same item stays current at its new play position.
		Random random = new Random();
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	/**
	 * Moves to the next track in play order. A track that ended plays again under ONE_TRACK;
	 * after the last track the first follows only under ALL_TRACKS.
	 *
	 * @return false when there is no next track; the current index is then unchanged
	 */
	public boolean advance(AdvanceCause cause) {
		// The guard keeps step() away from an empty order, where wrapping under ALL_TRACKS would
		// compute % 0.
		if (items.isEmpty()) {
			return false;
		}
		// Returning true without moving makes the caller replay the current track; a MANUAL skip
		// under ONE_TRACK still moves on.
		if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		return step(1);
	}

	/**
	 * Moves to the previous track in play order; before the first comes the last only under
	 * ALL_TRACKS.
	 *
	 * @return false when there is no previous track; the current index is then unchanged
	 */
	public boolean previous() {
		// The same empty guard as advance(), for the same % 0 reason.
		return !items.isEmpty() && step(-1);
	}

	private boolean step(int direction) {
		// Works in play positions, not item indices. With order [2,0,1] and current item 0, the
		// position is 1; +1 gives position 2, which is item order[2] = 1.
		int position = playPosition(currentIndex) + direction;
		if (position < 0 || position >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wraps only under ALL_TRACKS. With 3 tracks, position 3 becomes (3+3)%3 = 0 and
			// position -1 becomes (-1+3)%3 = 2; adding the length first keeps -1 from giving a
			// negative remainder.
			position = (position + order.length) % order.length;
		}
		// Under SEQUENTIAL, play position and item index are the same number, so order is ignored
		// even if shuffle() has permuted it.
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return true;
	}

	/** Returns where the index stands in play order. */
	private int playPosition(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == index) {
					return i;
				}
			}
		}
		// Under SEQUENTIAL the index is its own position. Under SHUFFLE a valid index is always
		// found above, because order is a permutation of 0..size()-1.
		return index;
	}

	/** True only when the other is this very object, not another copy of the same tracks. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** True when the other is the same playlist: it has the same id, whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** True when the other plays its tracks in the same order as this one. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Builds a playlist from the track arrays. build() expands each station file into the
	 * streams it names, which reads the network, so a manager calls it on its worker thread and
	 * may cancel() it from the main thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * PENDING until build() starts, then RUNNING, ending in DONE or CANCELLED. CANCELLED can
		 * also be set before build() runs, and build() then returns null at once.
		 */
		private enum BuildState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		/**
		 * Used as both the connect and the read timeout in fetch(); a connection that stays silent
		 * this many milliseconds fails with an IOException.
		 */
		private static final int TIMEOUT_MILLIS = 10000;

		public String id;

		public String name;

		public String ownerClassName;

		public ExpandMode expandMode = ExpandMode.AUTOMATIC;

		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		public String description;

		public String author;

		public long created;

		public long modified;

		public String category;

		public String coverArt;

		public int trackCount;

		public int totalRed;

		public int totalYellow;

		public boolean favorite;

		/**
		 * The tracks as added, with station files not yet expanded; build() reads this list but
		 * never changes it.
		 */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * Volatile because cancel() writes it from another thread while build() polls it between
		 * tracks.
		 */
		private volatile BuildState state = BuildState.PENDING;

		/** The station file being read, if any */
		private volatile HttpURLConnection connection;

		/**
		 * The context isn't kept. id and name stay null here and become "" in the Playlist.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four parallel string-array resources. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Adds one track per file; a missing title, description or type is left empty. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// One track per file. Titles, descriptions or types beyond files.length are ignored,
			// and files itself must not be null.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.TrackType.parse(at(types, i))));
			}
			return this;
		}

		/**
		 * A null or short array gives "", so parallel arrays of unequal length still line up by
		 * index: 3 files and 2 titles leave the third title empty.
		 */
		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : "";
		}

		/**
		 * Builds the playlist, expanding each station file. It can be built once.
		 *
		 * @return the playlist, or null when it was cancelled or a station file could not be
		 *         read
		 */
		public Playlist build() {
			// A cancel() that came before build() wins here; without this check, RUNNING would
			// overwrite CANCELLED.
			if (state == BuildState.CANCELLED) {
				return null;
			}
			state = BuildState.RUNNING;
			List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				for (AudioItem track : tracks) {
					// This is the same test isExpandable uses: a declared PLAYLIST type or a
					// .pls/.m3u name. Every other track is kept as it is.
					if (track.type == AudioItem.TrackType.PLAYLIST || isStationFile(track.uri)) {
						// fetch blocks on the network. One station file can add several streams in
						// place of its entry, and the tracks keep their order.
						items.addAll(expand(track, fetch(track.uri)));
					} else {
						items.add(track);
					}
					// Checked after each track, so a cancel takes effect at the next boundary
					// rather than partway through the list.
					if (state == BuildState.CANCELLED) {
						return null;
					}
				}
			} catch (IOException e) {
				// One unreadable or stream-less station file fails the whole build: items becomes
				// null and no partial playlist is made.
				Log.w(TAG, "Can't read a station file", e);
				items = null;
			}
			// A cancel that broke off a read comes out as an IOException. This check reports that
			// case as cancelled rather than failed, though both return null.
			if (state == BuildState.CANCELLED) {
				return null;
			}
			// DONE is set even when a read error left items null, so only the return value tells
			// failure from success.
			state = BuildState.DONE;
			return items != null ? new Playlist(this, items) : null;
		}

		/** Stops a build that has not finished, breaking off a read that is under way. */
		public void cancel() {
			// The state is set before disconnecting, so a build loop that sees its read break off
			// already finds CANCELLED.
			state = BuildState.CANCELLED;
			// Copied to a local so that the null check and disconnect() act on the same connection
			// even if fetch() replaces the field meanwhile.
			HttpURLConnection reading = connection;
			if (reading != null) {
				reading.disconnect();
			}
		}

		public boolean isPending() {
			return state == BuildState.PENDING;
		}

		public boolean isRunning() {
			return state == BuildState.RUNNING;
		}

		public boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}

		private String fetch(String url) throws IOException {
			// Stored in the field before any network call, so cancel() can disconnect it while
			// getResponseCode or the read is blocked.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any response but 200 counts as unreadable, and the IOException fails the build.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				return readText(connection.getInputStream());
			} catch (RuntimeException e) {
				// What HttpURLConnection throws when cancel() disconnects it mid-read
				throw new IOException("Reading " + url + " broke off", e);
			} finally {
				// Runs on success and on failure alike, after readText has already closed the
				// input stream.
				connection.disconnect();
			}
		}

		/**
		 * Turns a .pls or .m3u file into its streams, each titled by the entry's own title, or
		 * else by the file's title for it.
		 */
		static List<AudioItem> expand(AudioItem entry, String text) throws IOException {
			// Static and free of network access, so it can be given text directly. It handles .pls
			// and .m3u in one pass by the shape of each line rather than by file type.
			List<AudioItem> streams = new ArrayList<AudioItem>();
			// Splits on LF or CRLF, so either line ending parses the same; the trim below removes
			// stray spaces.
			String[] lines = text.split("\r?\n");
			String fileTitle = "";
			for (String raw : lines) {
				String line = raw.trim();
				String lower = line.toLowerCase();
				// A title line only sets fileTitle, which applies to the URL lines after it until
				// another title replaces it. "#EXTINF:-1,Jazz FM" gives "Jazz FM", and
				// "Title1=Jazz" gives "Jazz".
				if (lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
					fileTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if (lower.startsWith("title") && line.indexOf('=') > 0) {
					fileTitle = line.substring(line.indexOf('=') + 1).trim();
				}
				String url = null;
				if (lower.startsWith("file") && line.indexOf('=') > 0) {
					url = line.substring(line.indexOf('=') + 1).trim();
				} else if (lower.startsWith("http://") || lower.startsWith("https://")) {
					url = line;
				}
				if (url != null) {
					// A non-empty title on the entry overrides every per-stream title. The
					// description always comes from the entry, and each stream is typed STREAM.
					streams.add(new AudioItem(url, entry.title.length() > 0 ? entry.title
							: fileTitle, entry.description, AudioItem.TrackType.STREAM));
				}
			}
			// A file with no URL lines fails like an unreadable one, so build() returns null
			// instead of dropping the entry without notice.
			if (streams.isEmpty()) {
				throw new IOException("No streams in " + entry.uri);
			}
			return streams;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private storage. Setting state to
	 * CANCELLED stops a read.
	 */
	public static class PlaylistLoader {
		/**
		 * A read goes PENDING, READING, then DONE or FAILED; a save goes WRITING, then DONE or
		 * FAILED. CANCELLED is only ever set from outside.
		 */
		public enum StorageState {
			PENDING, READING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile and public so another thread can set CANCELLED. open() checks it at its start,
		 * and readPlaylist() checks it between tracks.
		 */
		public volatile StorageState state = StorageState.PENDING;

		/** When the file was saved, in milliseconds since the epoch; set by open() and save(). */
		public long timestamp;

		private final Playlist playlist;

		/**
		 * The parsed file, set by open() and used by readPlaylist(); it stays null until an open
		 * succeeds.
		 */
		private JSONObject json;

		/**
		 * A loader for reading only; save() needs the playlist that the other constructor takes.
		 */
		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Opens the file and reads its save time. A file that isn't a saved playlist makes
		 * hasFailed() true.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void open(Context context, String filename) throws IOException {
			// A cancel set before open() leaves the state CANCELLED and json null, so
			// readPlaylist() then returns null.
			if (state == StorageState.CANCELLED) {
				return;
			}
			state = StorageState.READING;
			// openFileInput reads the app's private files directory, the same place save() writes
			// through getFilesDir().
			String text = readText(context.openFileInput(filename));
			try {
				json = new JSONObject(text);
				// The file must be a JSON object with a numeric timestamp. If either check fails,
				// the state becomes FAILED and readPlaylist() returns null.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				Log.w(TAG, "Not a saved playlist: " + filename, e);
				state = StorageState.FAILED;
			}
		}

		/** Reads the playlist of the opened file; null when cancelled or nothing is open. */
		public Playlist readPlaylist(Context context) throws IOException {
			// Only a successful open() leaves the state READING. A read after a failed or
			// cancelled open, or a second read once DONE, returns null.
			if (state != StorageState.READING) {
				return null;
			}
			try {
				// id and the three mode names are required and throw when absent. The other fields
				// use opt* defaults, so a missing name gives "" and missing numbers give 0.
				PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"),
						json.optString("name"));
				// optString with a null default keeps absent fields null. This matches save(),
				// where JSONObject.put with a null value stores nothing.
				builder.ownerClassName = json.optString("ownerClassName", null);
				// valueOf throws IllegalArgumentException on an unknown name; the catch below
				// turns that into an IOException and sets FAILED.
				builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.created = json.optLong("created");
				builder.modified = json.optLong("modified");
				builder.category = json.optString("category", null);
				builder.coverArt = json.optString("coverArt", null);
				builder.trackCount = json.optInt("trackCount");
				builder.totalRed = json.optInt("totalRed");
				builder.totalYellow = json.optInt("totalYellow");
				builder.favorite = json.optBoolean("favorite");

				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					// A cancel is checked before each track, and the partly read list is dropped.
					if (state == StorageState.CANCELLED) {
						return null;
					}
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"),
							track.optString("title"), track.optString("description"),
							AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				state = StorageState.DONE;
				// The builder is never built here, so no station files are fetched. The Playlist
				// constructor reshuffles when the saved mode is SHUFFLE, so a reload gets a new
				// random order.
				return new Playlist(builder, items);
			} catch (JSONException | IllegalArgumentException e) {
				state = StorageState.FAILED;
				throw new IOException("Can't read the saved playlist", e);
			}
		}

		/** Writes the playlist, its modes and metadata with a new save time. */
		public void save(Context context, String filename) throws IOException {
			// Needs a loader made with a playlist. Without one, the NullPointerException falls
			// into the RuntimeException catch and the state ends FAILED.
			state = StorageState.WRITING;
			try {
				JSONObject out = new JSONObject();
				// The time written to the file is also kept in the field, so it equals what open()
				// would read back.
				timestamp = System.currentTimeMillis();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("expandMode", playlist.expandMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("created", playlist.created);
				out.put("modified", playlist.modified);
				out.put("category", playlist.category);
				out.put("coverArt", playlist.coverArt);
				out.put("trackCount", playlist.trackCount);
				out.put("totalRed", playlist.totalRed);
				out.put("totalYellow", playlist.totalYellow);
				out.put("favorite", playlist.favorite);
				// Only the items are written; the play order and current index are not, so a
				// reloaded playlist starts at its first item.
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album)
							.put("year", item.year));
				}
				out.put("tracks", tracks);

				// Written beside the file, then moved over it, so a reader never sees half a file.
				File file = new File(context.getFilesDir(), filename);
				File temp = new File(context.getFilesDir(), filename + ".tmp");
				FileOutputStream stream = new FileOutputStream(temp);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				// renameTo reports failure by returning false, so it is turned into an exception
				// here. DONE is set only once the new file is in place.
				if (!temp.renameTo(file)) {
					throw new IOException("Can't replace " + file);
				}
				state = StorageState.DONE;
			} catch (JSONException | RuntimeException e) {
				state = StorageState.FAILED;
				throw new IOException("Can't write the playlist", e);
			}
		}

		public boolean hasFailed() {
			return state == StorageState.FAILED;
		}

		public boolean isReading() {
			return state == StorageState.READING;
		}

		public boolean isWriting() {
			return state == StorageState.WRITING;
		}

		public boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}
	}

	/**
	 * Reads the whole stream into memory and decodes it as UTF-8. Both fetch() and
	 * PlaylistLoader.open() use it, and it closes the stream even when a read throws.
	 */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
