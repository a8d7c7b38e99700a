/*
 * Global static flags for the cache, volatile so a value set on one thread is seen by the others;
 * both stay false until code sets them.
 */
package com.elvelix.dj.remix.house;

/**
 * The audio cache's two switches, both off unless set.
 */
final class CachePreferences {
	/** Whether cached files are kept and used */
	static volatile boolean cacheEnabled;

	/** Whether queued tracks are downloaded ahead of playing them */
	static volatile boolean precacheAllowed;

	private CachePreferences() {
	}

	static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	static boolean isPrecacheAllowed() {
		return precacheAllowed;
	}
}
