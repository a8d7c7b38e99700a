/*
 * Drives one activity under Robolectric the way a user would and reads back what it shows, for the
 * tests and for the command runner. Each action finds a view through the activity the controller
 * currently holds and acts on it with a click, long click, listener call or lifecycle step. It
 * then calls host.settle() before returning, so callers read the screen only after that step.
 * Dialogs are found through Robolectric's latest shown dialog, so context menus and permission,
 * settings and info dialogs are all read through dialog(). The controller is kept rather than the
 * activity, because rotate() swaps in a new activity instance and every lookup goes through
 * activity().
 */
package com.elvelix.dj.remix.house;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One of the six audio screens, as the user sees and works it.
 */
class Screen {
	/**
	 * Shared with the test that built this screen; its app, settle, describe and broadcasts are
	 * used by the actions here and by the tests.
	 */
	final Host host;

	/**
	 * Not final and read on every call: lifecycle steps and recreate() go through it, and tests
	 * reach it directly to pause, stop, restart or destroy the activity.
	 */
	ActivityController<? extends Activity> controller;

	Screen(Host host, ActivityController<? extends Activity> controller) {
		this.host = host;
		this.controller = controller;
	}

	/**
	 * The cast holds only while the controller's activity is an AndromoActivity; because every
	 * view and menu lookup below comes through here, they see the new instance after recreate().
	 */
	AndromoActivity activity() {
		return (AndromoActivity) controller.get();
	}

	RecyclerView list() {
		return (RecyclerView) activity().findViewById(R.id.recycler);
	}

	Toolbar toolbar() {
		return (Toolbar) activity().findViewById(R.id.toolbar);
	}

	View view(int id) {
		return activity().findViewById(id);
	}

	/** The shown dialog on top of the screen, or null */
	Dialog dialog() {
		// getLatestDialog keeps returning the last dialog created even after it is dismissed, so
		// the isShowing check turns a closed dialog into null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** What the screen shows: its toolbar, control bar and list, and a dialog on top. */
	String show() {
		// The activity's decor view is described first; a showing dialog has its own window
		// outside that view tree, so it is appended after a [dialog] marker.
		StringBuilder out = new StringBuilder(Host.describe(activity().getWindow().getDecorView()));
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("[dialog]\n").append(Host.describe(dialog.getWindow().getDecorView()));
		}
		return out.toString();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets time pass while the app runs. */
	void await(long millis) {
		// Only the main looper's clock moves, by exactly millis; work on other threads is not
		// waited for here, which awaitDialog does instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	/** Waits, in real time, for background work that ends in a dialog showing the text. */
	void awaitDialog(String text) throws InterruptedException {
		// Polls up to 200 times with 25 ms sleeps, about five seconds in all, because the dialog
		// depends on work off the main looper; settle runs before each look. On timeout the error
		// carries the whole screen text.
		for (int i = 0; i < 200; i++) {
			host.settle();
			Dialog dialog = dialog();
			if (dialog != null && Host.describe(dialog.getWindow().getDecorView()).contains(text)) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("No dialog shows " + text + "; the screen shows\n" + show());
	}

	/** The row, scrolled into view */
	View row(int position) {
		// RecyclerView only binds holders for rows in view, so it scrolls and settles first;
		// without a layout, findViewHolderForAdapterPosition gives null for an off-screen row and
		// itemView throws.
		list().scrollToPosition(position);
		host.settle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	void tap(int row) {
		row(row).performClick();
		host.settle();
	}

	void press(int id) {
		view(id).performClick();
		host.settle();
	}

	/** Drags the seek bar to the position. */
	void seek(int millis) {
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		bar.setProgress(millis);
		// setProgress reports the change as not from the user, so the listener is then called
		// directly with fromUser true, as a drag would report it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
		host.settle();
	}

	/** The options menu's item, in the toolbar or a submenu, after the app prepared it. */
	MenuItem menuItem(int id) {
		// The app's onPrepareOptionsMenu runs on the toolbar's menu before the lookup, so checked
		// states and action views match what the app would show; findItem also searches submenus.
		host.settle();
		Menu menu = toolbar().getMenu();
		activity().onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	void menu(int id) {
		// Called only for its settle and prepare step, so the action below runs against a prepared
		// menu.
		menuItem(id);
		toolbar().getMenu().performIdentifierAction(id, 0);
		host.settle();
	}

	/** Long-presses the row and returns the items of the context menu it opens. */
	List<String> hold(int row) {
		// The long press opens the context menu as an android.app.AlertDialog whose list adapter
		// holds the item titles; they are returned as strings in adapter order.
		row(row).performLongClick();
		host.settle();
		List<String> items = new ArrayList<>();
		Adapter adapter = shadowOf((android.app.AlertDialog) dialog()).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(String.valueOf(adapter.getItem(i)));
		}
		return items;
	}

	/** Long-presses the row and chooses the context menu's item. */
	void choose(int row, int titleRes) {
		hold(row);
		// The title is resolved from the resource through the current activity, so it is compared
		// with the same text the menu shows.
		chooseShown(activity().getString(titleRes));
	}

	/** Chooses the item of the context menu that is shown. */
	void chooseShown(String title) {
		// Compares whole titles exactly; the first equal item is clicked and later duplicates are
		// never reached. An absent title fails with an AssertionError rather than doing nothing.
		Adapter adapter = shadowOf((android.app.AlertDialog) dialog()).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (String.valueOf(adapter.getItem(i)).equals(title)) {
				shadowOf((android.app.AlertDialog) dialog()).clickOnItem(i);
				host.settle();
				return;
			}
		}
		throw new AssertionError(title + " is not in the context menu");
	}

	/** Waits, in real time, while a progress dialog shows that background work is under way. */
	void awaitWork() throws InterruptedException {
		// Loops while the showing dialog is a ProgressDialog, at most 200 rounds of 25 ms; it
		// returns quietly on timeout, so callers check the dialog themselves afterwards.
		for (int i = 0; i < 200 && dialog() instanceof ProgressDialog; i++) {
			Thread.sleep(25);
			host.settle();
		}
	}

	/** Presses the button (DialogInterface.BUTTON_...) of the dialog on top. */
	void answer(int which) {
		((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
		host.settle();
	}

	/** Answers the app's last permission request, as the user does in the system's dialog. */
	void permission(boolean grant) {
		// Needs the activity to have requested a permission; the request's names and code are
		// echoed back below.
		ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
		if (grant) {
			// Granting in the application's shadow first means a later permission check agrees
			// with the result delivered below; on deny, the granted state is left as it was.
			shadowOf(host.app).grantPermissions(request.requestedPermissions);
		}
		// One result per requested permission, all the same value, since the whole request is
		// answered at once.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// The reply goes through the activity's result dispatch under the key the framework uses
		// for permission requests, so onRequestPermissionsResult runs with the original request
		// code.
		shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:",
				request.requestCode, Activity.RESULT_OK, answer);
		host.settle();
	}

	/** Lets the app change system settings, or not, as the user does on the settings screen. */
	static void allowSettings(Context context, boolean allow) {
		// Static so tests can set it before any screen action; sets the write-settings app op for
		// this process's uid and package, allowed mapping to MODE_ALLOWED and refused to
		// MODE_ERRORED.
		AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
				context.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Returns from the settings screen that the app opened, having allowed it or not. */
	void returnFromSettings(boolean allow) {
		// Takes the activity the app started for result, then changes the op before replying, so
		// when the app's result handler runs it already sees the new setting.
		ShadowActivity.IntentForResult settings = shadowOf(activity()).getNextStartedActivityForResult();
		allowSettings(activity(), allow);
		shadowOf(activity()).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.settle();
	}

	/** The text of the send Intent that the screen started last, or null. */
	String shared() {
		// getNextStartedActivity removes the head of Robolectric's started list, so each started
		// activity is seen once; anything other than ACTION_SEND gives null.
		Intent next = shadowOf(activity()).getNextStartedActivity();
		return next != null && Intent.ACTION_SEND.equals(next.getAction())
				? next.getStringExtra(Intent.EXTRA_TEXT) : null;
	}

	void rotate() {
		// recreate() replaces the activity inside the same controller, as a configuration change
		// does, so later calls through activity() reach the new instance.
		controller.recreate();
		host.settle();
	}

	/** Leaves the screen for another app, and comes back to it. */
	void leaveAndComeBack() {
		// Stops and restarts without destroying, so the same activity instance and its views
		// remain; a settle runs after each half, before the next lifecycle step.
		controller.pause().stop();
		host.settle();
		controller.restart().resume();
		host.settle();
	}
}
