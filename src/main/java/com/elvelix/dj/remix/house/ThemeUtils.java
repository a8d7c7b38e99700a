/*
 * Resolves theme attributes of a context into resource ids and colours. Each lookup falls back to
 * 0, or to a given colour, when the theme lacks the attribute.
 */
package com.elvelix.dj.remix.house;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Returns the resource id that the theme attribute points at, or 0 when it has none. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references, so an attribute that points at another
		// attribute resolves to the final value.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** Returns a context that uses the given theme on top of the context's own. */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getPrimaryTextColor(Context context) {
		return getTextColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	static int getSecondaryTextColor(Context context, int fallback) {
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** Returns the colour that the theme attribute names, or 0 when it names none. */
	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			// A non-zero resourceId means the attribute names a colour resource, which is then
			// looked up; otherwise the colour is stored inline in data.
			if (value.resourceId != 0) {
				return context.getResources().getColor(value.resourceId);
			}
			return value.data;
		}
		return 0;
	}

	private static int getTextColor(Context context, int attr, int fallback) {
		// A one-element attribute array puts the attribute at index 0, and getColor returns the
		// fallback when the theme doesn't define it.
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, fallback);
		} finally {
			// TypedArrays are pooled, so recycle runs even when getColor throws.
			array.recycle();
		}
	}
}
