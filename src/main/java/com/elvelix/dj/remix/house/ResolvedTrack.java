/*
 * Carries a station's listener counts, bitrate and current song; one shared instance stands for no
 * status.
 */
package com.elvelix.dj.remix.house;

/**
 * A live stream's status, as its server's status page gives it.
 */
public class ResolvedTrack {
	/**
	 * The one shared instance, with every count at 0 and an empty title.
	 */
	private static final ResolvedTrack EMPTY = new ResolvedTrack("");

	/** 1 while the station is on the air, 0 when it is not */
	public int status;

	public int currentListeners;

	public int uniqueListeners;

	public int peakListeners;

	public int maxListeners;

	/** In kbit/s */
	public int bitrate;

	private final String songTitle;

	ResolvedTrack(String songTitle) {
		// Null becomes "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The track that stands for "no status". Callers compare with it by reference. */
	public static ResolvedTrack empty() {
		return EMPTY;
	}

	/** The song the station plays now, or "" when it names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
