package com.elvelix.dj.remix.house;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which stands in for the device: it launches the launcher
 * activity and prints what the screen shows.
 */
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(App.class);
		if (!result.wasSuccessful()) {
			result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class App {
		@Test
		public void run() {
			Host host = new Host();
			Activity launcher = host.launch().get();
			System.out.print(Host.describe(launcher.getWindow().getDecorView()));
		}
	}
}
