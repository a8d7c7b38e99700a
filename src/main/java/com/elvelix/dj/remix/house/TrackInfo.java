/*
 * A plain holder of five tag strings, any of which may be null.
 */
package com.elvelix.dj.remix.house;

/**
 * A file's tags.
 */
public class TrackInfo {
	public String title;

	public String artist;

	public String album;

	public String year;

	public String genre;
}
