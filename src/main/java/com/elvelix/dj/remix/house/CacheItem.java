/*
 * Mutable record of one cache entry whose fields AudioCacheStore writes and reads one by one; a
 * new entry starts QUEUED, incomplete, at position 0.
 */
package com.elvelix.dj.remix.house;

/**
 * The audio cache's entry for one track.
 */
public class CacheItem {
	/**
	 * QUEUED: waiting to be downloaded. The others follow the track's playback: PLAYING from
	 * the cached file, STREAMING from the network, PAUSED or STOPPED.
	 */
	public enum CacheState {
		QUEUED, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.QUEUED;

	/** True once the whole file is in the cache */
	public boolean complete;

	/** The saved playback position, in milliseconds */
	public int position;
}
