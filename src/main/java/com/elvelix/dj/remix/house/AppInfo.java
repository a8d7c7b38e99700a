/*
 * Reads two app facts for screens: the theme's colorPrimary through ThemeUtils, and the
 * application label from the package manager.
 */
package com.elvelix.dj.remix.house;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
final class AppInfo {
	private AppInfo() {
	}

	/** Returns the theme's primary colour. */
	static int getThemeColor(Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/**
	 * Returns the app's name.
	 *
	 * @param themeColor the caller's theme colour; the plain name needs none
	 */
	static String getAppName(Context context, int themeColor) {
		// themeColor is unused; the result is the application's label converted to a String.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
