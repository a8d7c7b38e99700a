/*
 * Reads the stored PlayerType choice from the default shared preferences.
 */
package com.elvelix.dj.remix.house;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
	static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/** Returns the chosen player type, STREAM unless another was chosen. */
	static PlayerType getPlayerType(Context context) {
		// The preference holds the enum's name; a stored string that names no PlayerType makes
		// valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
	}
}
