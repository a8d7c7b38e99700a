/*
 * Static ad hooks for the screens: one empties the given ad slot, the other does nothing; the
 * class cannot be instantiated.
 */
package com.elvelix.dj.remix.house;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it leaves the ad slot empty.
 */
final class AdHelper {
	private AdHelper() {
	}

	/** Sets up the content ad in the given slot. The stand-in leaves the slot empty. */
	static void setupContentAd(Activity activity, LinearLayout adLayout) {
		// A null slot is skipped, so a screen without one may still call this.
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	/** Resumes the ads after the screen restarts. The stand-in has none. */
	static void resume() {
	}
}
