/*
 * Command-line entry that runs the nested App as one Robolectric test through JUnitCore, prints
 * each failure's trace and exits 0 on success or 1 otherwise. App uses a radio already answering
 * on port 8000 or starts one, launches the launcher, then carries out each ;-separated command
 * from the start system property through Screen. After each command it prints the screen, plus a
 * toast only if a new one appeared. Only open sets the screen, so it must come before every other
 * command.
 */
package com.elvelix.dj.remix.house;

import android.content.DialogInterface;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, which stands in for the device: it launches the launcher
 * activity, does what the user asks in the start property (commands separated by ";"), and
 * prints what the screen shows after each.
 *
 * <pre>
 * open N                 tap the launcher's row N (1 to 6)
 * tap R                  tap the list's row R (1 is the first)
 * play, pause, prev, next, shuffle, repeat
 *                        press that button of the control bar
 * seek S                 drag the seek bar to second S
 * menu ID                choose the options menu's item: share, refresh, stop, goto_current_track,
 *                        shuffle_mode_on, shuffle_mode_off, repeat_mode_off, repeat_mode_single,
 *                        repeat_mode_all
 * hold R TEXT            long-press row R and choose the context menu's item that starts with TEXT
 * ok, cancel             press the button of the dialog on top
 * allow, deny            answer the app's permission request
 * settings allow|deny    come back from the system settings screen, having allowed the app or not
 * wait S                 let S seconds pass
 * rotate, leave, up      turn the device, leave the screen and come back, press Up
 * </pre>
 */
public class Start {
	public static void main(String[] args) {
		// JUnitCore runs App under its Robolectric runner, which provides the Android environment
		// App needs.
		Result result = JUnitCore.runClasses(App.class);
		if (!result.wasSuccessful()) {
			result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w320dp-h480dp")
	public static class App {
		private final Host host = new Host();

		private LauncherActivity launcher;

		private Screen screen;

		@Test
		public void run() throws Exception {
			// A successful connect means something already serves port 8000, so no second radio is
			// started.
			try (Socket radio = new Socket("localhost", 8000)) {
				System.out.println("(the radio stand-in answers on port 8000)");
			} catch (IOException notRunning) {
				host.startRadio();
				System.out.println("(started the radio stand-in on port 8000)");
			}
			launcher = host.launch().get();
			System.out.print("== launcher\n" + Host.describe(launcher.getWindow().getDecorView()));
			for (String command : System.getProperty("start", "").split(";")) {
				if (!command.trim().isEmpty()) {
					// The count before the command lets the loop print a toast only when this
					// command raised one.
					int toasts = ShadowToast.shownToastCount();
					System.out.println("== " + command.trim());
					// Splits into at most three words so a hold's item text may keep its spaces:
					// "hold 2 Track info" gives hold, 2 and Track info.
					run(command.trim().split("\\s+", 3));
					System.out.print(screen.show());
					if (ShadowToast.shownToastCount() > toasts) {
						System.out.println("[toast] " + screen.toast());
					}
				}
			}
			host.stopRadio();
		}

		private void run(String[] words) throws Exception {
			String verb = words[0];
			String arg = words.length > 1 ? words[1] : "";
			switch (verb) {
			case "open":
				// Users count rows from 1 and Screen from 0, so "open 1" opens the launcher's
				// first row.
				screen = host.open(launcher, Integer.parseInt(arg) - 1);
				break;
			case "tap":
				screen.tap(Integer.parseInt(arg) - 1);
				break;
			case "play":
			case "pause":
			case "prev":
			case "next":
				// The verb is also the control's id name, resolved at run time through id().
				screen.press(id(verb));
				break;
			case "shuffle":
			case "repeat":
				screen.press(id("indicator_" + verb));
				break;
			case "seek":
				// Seconds to milliseconds: "seek 12" drags to 12000.
				screen.seek(Integer.parseInt(arg) * 1000);
				break;
			case "menu":
				screen.menu(id(arg));
				// shared() removes the started activity it reads, so a send is printed once.
				String shared = screen.shared();
				if (shared != null) {
					System.out.println("[sent] " + shared);
				}
				break;
			case "hold":
				int row = Integer.parseInt(arg) - 1;
				// The first item whose lowercase title starts with the lowercase text is chosen;
				// an empty text matches the first item.
				String wanted = words.length > 2 ? words[2] : "";
				for (String item : screen.hold(row)) {
					if (item.toLowerCase().startsWith(wanted.toLowerCase())) {
						screen.chooseShown(item);
						String text = screen.shared();
						if (text != null) {
							System.out.println("[sent] " + text);
						}
						// Waits out any progress dialog the choice opened, so the printed screen
						// shows its result.
						screen.awaitWork();
						return;
					}
				}
				throw new IllegalArgumentException("No item " + wanted + " in the context menu");
			case "ok":
				screen.answer(DialogInterface.BUTTON_POSITIVE);
				break;
			case "cancel":
				screen.answer(DialogInterface.BUTTON_NEGATIVE);
				break;
			case "allow":
			case "deny":
				screen.permission(verb.equals("allow"));
				break;
			case "settings":
				// Any word other than allow counts as refused.
				screen.returnFromSettings(arg.equals("allow"));
				break;
			case "wait":
				// Multiplying by a long keeps large second counts from overflowing int.
				screen.await(Integer.parseInt(arg) * 1000L);
				break;
			case "rotate":
				screen.rotate();
				screen.awaitWork();
				break;
			case "leave":
				screen.leaveAndComeBack();
				break;
			case "up":
				screen.activity().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
				System.out.println("[started] " + org.robolectric.Shadows.shadowOf(screen.activity())
						.getNextStartedActivity().getComponent().getShortClassName());
				break;
			default:
				throw new IllegalArgumentException("Unknown command " + verb);
			}
		}

		private int id(String name) {
			// getIdentifier returns 0 when the package has no id of that name.
			return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
		}
	}
}
