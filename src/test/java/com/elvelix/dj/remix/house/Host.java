/*
 * A test fixture that plays the system's role around the app. One AudioService and one
 * AudioCacheService per Host, built lazily and reused, receive every intent started for them.
 * Other started services run as IntentServices, and activities the app starts are built and
 * resumed. settle repeats idling the main looper and delivering the next started service until
 * nothing is left, so callers use launch, open or follow and then inspect a quiet app.
 */
package com.elvelix.dj.remix.house;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import radio.RadioServer;

/**
 * Plays the system's part that Robolectric leaves out: it launches the manifest's launcher
 * activity, opens the screens that the app starts, runs the services the app starts or binds,
 * and plays media.
 */
class Host {
	/** How long every track plays */
	static final int TRACK_MILLIS = 30000;

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Null until startRadio and again after stopRadio.
	 */
	private RadioServer radio;

	private AudioService audio;

	private AudioCacheService cache;

	/**
	 * One counter shared by both services, so start ids never repeat within a Host.
	 */
	private int startId;

	Host() {
		// The media info provider is set on ShadowMediaPlayer as a whole, so it covers every
		// player the test creates. A test can still replace it after building a Host.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Like a new device, it lets the app change system settings only once the user allows it
		Screen.allowSettings(app, false);
	}

	/** Starts the radio stand-in where the track data looks for it. */
	RadioServer startRadio() throws IOException {
		// A second call returns the server that is already running instead of opening the port
		// again.
		if (radio == null) {
			radio = new RadioServer(RadioServer.DEFAULT_PORT, new File("src/main/assets/Audio242940/tone.wav"));
		}
		return radio;
	}

	/** Stops the radio stand-in, as a server that goes away. */
	void stopRadio() {
		if (radio != null) {
			radio.stop();
			// Clearing the field lets a later startRadio start a fresh server.
			radio = null;
		}
	}

	/** The one playback service, which the app's binds reach. */
	AudioService audio() {
		if (audio == null) {
			audio = Robolectric.buildService(AudioService.class).create().get();
			// Registers this instance's binder, so any bindService from the app to AudioService
			// connects to this same service.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
					audio.onBind(null));
		}
		return audio;
	}

	private AudioCacheService cache() {
		if (cache == null) {
			cache = Robolectric.buildService(AudioCacheService.class).create().get();
		}
		return cache;
	}

	/** Launches the launcher activity as the system would. */
	ActivityController<LauncherActivity> launch() {
		// The audio service is created and registered before launching, so binds made while the
		// activity starts find it.
		audio();
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		settle();
		return launcher;
	}

	/** Taps the launcher's row and opens the screen it starts. */
	Screen open(LauncherActivity launcher, int row) throws ClassNotFoundException {
		// Assumes the launcher's content has a single ListView as its first child.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(row);
		// The tap only asks for an activity; follow builds and resumes it.
		return new Screen(this, follow(launcher));
	}

	/** Starts the activity that the given activity asked for, and resumes it. */
	ActivityController<? extends Activity> follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The activity class is loaded by name from the intent's component, and a missing class
		// throws ClassNotFoundException to the caller.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
		settle();
		return controller;
	}

	/**
	 * Runs what is posted to the main thread, and the services that the app started, until
	 * nothing is left to do.
	 */
	void settle() {
		// Stops after 100 rounds, so services that keep starting each other cannot hang the test.
		// Reaching the limit returns quietly.
		for (int round = 0; round < 100; round++) {
			// Idling first lets posted work run and start services before the queue is checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			String cls = next.getComponent().getClassName();
			if (cls.equals(AudioService.class.getName())) {
				// The pre-increment makes the first delivered command startId 1.
				audio().onStartCommand(next, 0, ++startId);
			} else if (cls.equals(AudioCacheService.class.getName())) {
				cache().onStartCommand(next, 0, ++startId);
			} else {
				// Any other class is handled as an IntentService.
				handle(next);
			}
		}
	}

	/** Runs a started IntentService's work for the intent, as the system's worker thread would. */
	void handle(Intent intent) {
		try {
			Class<? extends IntentService> cls =
					Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			// Creates the service, runs its work for this one intent and destroys it, all on the
			// test thread before handle returns.
			Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
		} catch (ClassNotFoundException e) {
			// An unknown class becomes a test failure rather than a checked exception.
			throw new AssertionError(e);
		}
		// Idling afterwards runs whatever the service posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts sent so far with the action. */
	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// Every broadcast since the application started, in send order, so tests index matches
		// from the first one sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Returns the text of every shown TextView under the view, one per line. */
	static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		// A view that is not visible hides its whole subtree, children included.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty text adds no line.
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			// An image shows as its content description in square brackets.
			out.append('[').append(view.getContentDescription()).append("]\n");
		}
		// Children are visited in order, so the lines follow the layout's order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}
}
