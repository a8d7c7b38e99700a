/*
 * Fixed description of one track (URI, title, description, type) plus tag fields that can be
 * filled in later, passed between components as a Parcelable. The constructor turns null strings
 * into empty ones so comparisons never meet null. The URI prefix alone decides whether a track is
 * remote, an asset or cacheable.
 */
package com.elvelix.dj.remix.house;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream, or a station playlist
 * file (.pls or .m3u) that expansion turns into the streams it names.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of track, as the screens' track-type arrays write it: "audio", "stream" or
	 * "playlist".
	 */
	public enum TrackType {
		AUDIO, STREAM, PLAYLIST;

		/** True for a live stream, which has no end and no length. */
		public boolean isStream() {
			return this == STREAM;
		}

		/** Reads a type as the track-type arrays write it. Anything unknown is a plain file. */
		static TrackType parse(String name) {
			for (TrackType type : values()) {
				// Case and surrounding spaces are ignored, so " Stream " gives STREAM; null or an
				// unknown name falls through to AUDIO.
				if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
					return type;
				}
			}
			return AUDIO;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

	/** An asset path relative to the playlist's folder, or an http(s) URL */
	public final String uri;

	public final String title;

	public final String description;

	public final TrackType type;

	public String artist;

	public String album;

	public String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		// type is kept as given and must not be null, since writeToParcel calls type.name().
		this.type = type;
	}

	/** The item that stands for "no item". Callers compare with it by reference. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when the track is fetched from the network; its URL is then worth sharing. */
	public boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** True when the track is a file in the app's assets. */
	public boolean isAsset() {
		return !isRemote();
	}

	/** True when the track is a remote file that can be downloaded and kept. */
	public boolean isCacheable() {
		// Only remote AUDIO items qualify; remote streams and playlist files do not.
		return isRemote() && type == TrackType.AUDIO;
	}

	/** True when the other item is the same track: the same URI, title and type. */
	public boolean matches(AudioItem other) {
		// description, artist, album and year are not compared, so two items differing only in
		// those fields match.
		return other != null && uri.equals(other.uri) && title.equals(other.title)
				&& type == other.type;
	}

	/** True when both are null, or both are the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// a == b covers both null and the same instance; a null a with a non-null b gives false.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// createFromParcel reads the strings back in exactly this order, so both sides must change
		// together.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads fill uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
