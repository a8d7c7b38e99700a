package com.elvelix.dj.remix.house;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import radio.RadioServer;

/**
 * Plays the system's part that Robolectric leaves out: it launches the manifest's launcher
 * activity, opens the screens that the app starts, and shows what a screen shows.
 */
class Host {
	final Application app = RuntimeEnvironment.getApplication();

	private RadioServer radio;

	/** Starts the radio stand-in where the track data looks for it. */
	RadioServer startRadio() throws IOException {
		if (radio == null) {
			radio = new RadioServer(RadioServer.DEFAULT_PORT, new File("src/main/assets/Audio242940/tone.wav"));
		}
		return radio;
	}

	/** Stops the radio stand-in, as a server that goes away. */
	void stopRadio() {
		if (radio != null) {
			radio.stop();
			radio = null;
		}
	}

	/** Runs a started IntentService's work for the intent, as the system's worker thread would. */
	void handle(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> cls =
				(Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
		settle();
	}

	/** The broadcasts sent so far with the action. */
	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Launches the launcher activity as the system would. */
	ActivityController<LauncherActivity> launch() {
		ActivityController<LauncherActivity> launcher =
				Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup();
		settle();
		return launcher;
	}

	/** The launcher intent that the manifest declares. */
	Intent launcherIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the activity that the given activity asked for, and resumes it. */
	ActivityController<? extends Activity> follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
		settle();
		return controller;
	}

	/** Runs what is posted to the main thread. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Returns the text of every shown TextView under the view, one per line. */
	static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}
}
