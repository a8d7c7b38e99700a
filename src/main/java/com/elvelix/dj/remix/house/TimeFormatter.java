/*
 * Splits a millisecond count into whole minutes and zero-padded seconds and drops leftover
 * milliseconds, so 1999 shows as "0:01".
 */
package com.elvelix.dj.remix.house;

/**
 * Formats a playback time for the control bar.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Formats milliseconds as "m:ss", e.g. 75000 as "1:15". A negative time shows as "0:00". */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
