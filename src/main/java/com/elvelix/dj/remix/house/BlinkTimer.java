/*
 * Repeats a task every 500 ms on the main thread by reposting one Runnable after each run; the
 * first run comes one interval after start, and stop clears the flag and removes the pending post.
 */
package com.elvelix.dj.remix.house;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread about twice a second between start() and stop().
 */
class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable task;

	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The flag check ends the chain even when a tick was already posted.
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts the ticks. Starting a running timer changes nothing. */
	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
