/*
 * Runs the same user-level checks against each of the six audio screens, opened from the launcher
 * row given by the parameter. Before each test host.startRadio() runs, the launcher is launched
 * and this row's screen is opened; stopRadio runs after each test. The tests act only through
 * Screen and read results from the views, Host's recorded broadcasts, the AudioService from
 * host.audio() and the adapter's playlist read by reflection. The name parameter scopes the
 * broadcast actions to this screen and labels each run.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each audio screen's jobs, as the user does them from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp")
public class ScreenTest {
	/**
	 * Each entry is the launcher row index, 0 to 5, passed to host.open, and the screen name;
	 * "{1}" labels each run by the name.
	 */
	@Parameters(name = "{1}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { 0, "Audio242940" }, { 1, "Audio242964" }, { 2, "Audio242974" }, { 3, "Audio242981" },
				{ 4, "Audio242988" }, { 5, "Audio242991" } });
	}

	private final int row;

	private final String name;

	/**
	 * JUnit makes a new test instance for every test, so each test gets its own Host.
	 */
	private final Host host = new Host();

	private LauncherActivity launcher;

	private Screen screen;

	public ScreenTest(int row, String name) {
		this.row = row;
		this.name = name;
	}

	@Before
	public void open() throws Exception {
		host.startRadio();
		launcher = host.launch().get();
		// Opening before every test means each test starts with one screen showing, and broadcast
		// counts in the tests include this opening's.
		screen = host.open(launcher, row);
	}

	@After
	public void close() {
		// Runs after every test, including those that already stopped the radio themselves.
		host.stopRadio();
	}

	private String string(int res, Object... args) {
		return host.app.getString(res, args);
	}

	private String text(int id) {
		return ((TextView) screen.view(id)).getText().toString();
	}

	private String broadcast(String what) {
		// For row 0 the expanded action is
		// com.elvelix.dj.remix.house.Audio242940.PlaylistManager.broadcast.PLAYLIST_EXPANDED, so
		// counts see only this screen's broadcasts.
		return "com.elvelix.dj.remix.house." + name + ".PlaylistManager.broadcast." + what;
	}

	@Test
	public void opensWithItsTitleUpArrowAndExpandedList() throws Exception {
		// A first open with nothing saved is checked to give one each of NOT_LOADED, EXPANDED and
		// SAVED, to leave refresh without an action view, and to list three rows, the third being
		// the live station.
		assertEquals(string(LauncherActivity.TITLES[row]), screen.toolbar().getTitle());
		assertTrue((screen.activity().getSupportActionBar().getDisplayOptions()
				& android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_NOT_LOADED")).size());
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_EXPANDED")).size());
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_SAVED")).size());
		assertNull(MenuItemCompat.getActionView(screen.menuItem(R.id.refresh)));
		assertEquals(3, screen.list().getAdapter().getItemCount());
		String shown = Host.describe(screen.row(2));
		assertTrue(shown, shown.contains("House Radio") && shown.contains("The live house station"));

		// Up goes back to the launcher
		screen.activity().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(screen.activity()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.activity().isFinishing());
	}

	@Test
	public void refreshExpandsAgainWhileTheActionSpins() throws Exception {
		// The second open of the same row finds the list saved during setup, so it is loaded and
		// the expanded count stays at 1.
		Screen again = host.open(launcher, row);
		// A fresh saved file is loaded, not expanded again
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_LOADED")).size());
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_EXPANDED")).size());

		android.view.MenuItem refresh = again.menuItem(R.id.refresh);
		// The action is performed without settling so the spinning action view can be seen
		// mid-refresh; after the settle, the list has been expanded a second time and the spinner
		// is gone.
		again.toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		host.settle();
		assertEquals(2, host.broadcasts(broadcast("PLAYLIST_EXPANDED")).size());
		assertNull(MenuItemCompat.getActionView(refresh));
	}

	@Test
	public void leavingAndComingBackKeepsTheListAndItsPlace() {
		// Scrolling to row 2 fixes a first fully visible position; after coming back the list must
		// be loaded rather than expanded, keep its three rows and show the same first row.
		LinearLayoutManager layout = (LinearLayoutManager) screen.list().getLayoutManager();
		screen.row(2);
		int first = layout.findFirstCompletelyVisibleItemPosition();
		screen.leaveAndComeBack();
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_LOADED")).size());
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertEquals(first, ((LinearLayoutManager) screen.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void tapPlaysAndTheControlsFollow() {
		AudioService audio = host.audio();
		// A fresh screen starts its first track
		assertEquals("House Tone", audio.getCurrentItem().title.substring(0, 10));

		// Tapping row 1 plays index 1 and the control bar swaps play for pause.
		screen.tap(1);
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals(audio.getCurrentItem().title, text(R.id.track_title));
		assertFalse(screen.view(R.id.play).isShown());
		assertTrue(screen.view(R.id.pause).isShown());
		// After 2.5 s of main-looper time the label reads 0:02 of 0:30; the bar's progress is
		// checked as a range of 2000 to 2500 ms rather than an exact value.
		screen.await(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("0:30", text(R.id.time_total));
		int progress = ((SeekBar) screen.view(R.id.seekbar)).getProgress();
		assertTrue(progress >= 2000 && progress <= 2500);

		// Each control is pressed in turn: next takes index 1 to 2, prev brings it back, and stop
		// from the menu leaves play shown.
		screen.press(R.id.pause);
		assertTrue(audio.isPaused());
		assertTrue(screen.view(R.id.play).isShown());
		screen.press(R.id.play);
		assertTrue(audio.isPlaying());
		screen.press(R.id.next);
		assertEquals(2, audio.getPlaylist().getCurrentIndex());
		screen.press(R.id.prev);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		screen.menu(R.id.stop);
		assertTrue(audio.isStopped());
		assertTrue(screen.view(R.id.play).isShown());
	}

	@Test
	public void nextFromRowTwoPlaysRowThreeAfterShuffleIsOffAgainAndAfterARefresh() {
		AudioService audio = host.audio();
		// Eight rounds: whatever order shuffle picked, once it is off again, row 1 followed by
		// next must land on index 2, the list's own order.
		for (int i = 0; i < 8; i++) { // a new random order each time shuffle goes on
			screen.press(R.id.indicator_shuffle);
			screen.press(R.id.next);
			screen.press(R.id.indicator_shuffle);
			screen.tap(1);
			screen.press(R.id.next);
			assertEquals(2, audio.getPlaylist().getCurrentIndex());
		}

		// After a refresh expands the list a second time, the adapter's playlist keeps index 1 and
		// next reaches index 2, the live station.
		screen.tap(1);
		screen.menu(R.id.refresh);
		assertEquals(2, host.broadcasts(broadcast("PLAYLIST_EXPANDED")).size());
		assertEquals(1, playlistOf(screen).getCurrentIndex());
		screen.press(R.id.next);
		assertEquals("House Radio", audio.getCurrentItem().title.substring(0, 11));
		assertEquals(2, playlistOf(screen).getCurrentIndex());
	}

	@Test
	public void prevAndNextOnlyMoveTheMarkWhileAnotherScreenPlays() throws Exception {
		// This screen is stopped before the other opens; row ^ 1 picks its pair, 0 and 1, 2 and 3,
		// 4 and 5, so the other is always a different screen.
		screen.controller.pause().stop();
		Screen other = host.open(launcher, row ^ 1);
		other.tap(1);
		Playlist playing = host.audio().getPlaylist();
		other.controller.pause().stop();
		screen.controller.restart().resume();
		host.settle();

		// Back on this screen, next and prev move only this list's index by one; the service keeps
		// the other screen's playlist, still playing at index 1.
		Playlist mine = playlistOf(screen);
		int index = mine.getCurrentIndex();
		screen.press(R.id.next);
		assertEquals(index + 1, mine.getCurrentIndex());
		screen.press(R.id.prev);
		assertEquals(index, mine.getCurrentIndex());
		assertSame(playing, host.audio().getPlaylist());
		assertEquals(1, playing.getCurrentIndex());
		assertTrue(host.audio().isPlaying());
	}

	/**
	 * Reads PlaylistAdapter's private playlist field by reflection; if the field is renamed, the
	 * test fails with an AssertionError wrapping the reflection error.
	 */
	private static Playlist playlistOf(Screen screen) {
		try {
			java.lang.reflect.Field field = PlaylistAdapter.class.getDeclaredField("playlist");
			field.setAccessible(true);
			return (Playlist) field.get(screen.list().getAdapter());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		// Seeking to 12000 ms must put the service at exactly that position and show 0:12.
		screen.seek(12000);
		assertEquals(12000, host.audio().getPosition());
		assertEquals("0:12", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeShowAndStay() throws Exception {
		// The shuffle indicator's color filter before the press is kept to show that its look
		// changed.
		ImageView shuffle = (ImageView) screen.view(R.id.indicator_shuffle);
		android.graphics.ColorFilter off = shuffle.getColorFilter();
		screen.press(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_on), screen.toast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(screen).shuffleMode);
		assertFalse(off.equals(shuffle.getColorFilter()));
		assertTrue(screen.menuItem(R.id.shuffle_mode_on).isChecked());

		// The repeat indicator's press sets ONE_TRACK in the service; the menu then sets
		// ALL_TRACKS on the playlist.
		screen.press(R.id.indicator_repeat);
		assertEquals(string(R.string.repeating_current_song), screen.toast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
		screen.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(screen).repeatMode);
		assertTrue(screen.menuItem(R.id.repeat_mode_all).isChecked());
		screen.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlistOf(screen).shuffleMode);

		// The next visit keeps the modes
		screen.controller.pause().stop().destroy();
		// The old screen was destroyed first, so the new one can only get the modes from what was
		// saved.
		Screen again = host.open(launcher, row);
		assertTrue(again.menuItem(R.id.repeat_mode_all).isChecked());
		assertTrue(again.menuItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(again).repeatMode);
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		// The expected text is "House Tone " followed by the toolbar title from index 10 on.
		screen.menu(R.id.share);
		assertEquals(string(R.string.listening_to, "House Tone " + screen.toolbar().getTitle().toString().substring(10)),
				screen.shared());
		// Sharing row 1 from its context menu must send its title and end with its file address on
		// the local radio.
		screen.choose(1, R.string.audio_context_menu_share);
		String shared = screen.shared();
		assertTrue(shared, shared.startsWith(string(R.string.listening_to, "Remote Mix"))
				&& shared.endsWith(" http://localhost:8000/tone.wav"));
	}

	@Test
	public void setAsSoundGoesThroughSettingsAndStorage() {
		// With writing settings refused, the ringtone item first shows an explanation; OK leads to
		// settings, returning allowed leads to the storage request, and granting it lets the
		// service set the default ringtone.
		Screen.allowSettings(host.app, false);
		screen.choose(0, R.string.audio_context_menu_ringtone);
		assertTrue(screen.show(), screen.show().contains(string(R.string.write_settings_permission_request)));
		screen.answer(DialogInterface.BUTTON_POSITIVE);
		screen.returnFromSettings(true);
		screen.permission(true);

		assertEquals(1, host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET").size());
		assertEquals(string(R.string.ringtone_set), screen.toast());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setAsSoundIsRefusedForALiveStreamOrWithoutAPhoneOrPermission() {
		// With settings allowed, denying storage sets nothing; the alarm item on the live row is
		// refused with a toast even when granted; with no phone type, the ringtone item is dropped
		// while alarm remains.
		Screen.allowSettings(host.app, true);
		screen.choose(0, R.string.audio_context_menu_notification_sound);
		screen.permission(false);
		assertTrue(host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET").isEmpty());

		screen.choose(2, R.string.audio_context_menu_alarm_sound);
		screen.permission(true);
		assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)), screen.toast());

		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<String> items = screen.hold(0);
		assertFalse(items.toString(), items.contains(string(R.string.audio_context_menu_ringtone)));
		assertTrue(items.contains(string(R.string.audio_context_menu_alarm_sound)));
	}

	@Test
	public void trackInfoShowsTheStationsStatusAndSurvivesARotation() throws Exception {
		// The online status depends on the radio started in setup; after a rotation the same
		// dialog must come back with the bitrate.
		screen.choose(2, R.string.audio_context_menu_track_info);
		screen.awaitDialog(string(R.string.metadata_status_online));
		String info = screen.show();
		assertTrue(info, info.contains("The live house station"));
		assertTrue(info, info.contains(string(R.string.metadata_bitrate, 64)));

		screen.rotate();
		screen.awaitDialog(string(R.string.metadata_bitrate, 64));
	}

	@Test
	public void trackInfoOfAFileShowsWhatTheListKnows() throws Exception {
		// OK closes the first info dialog before row 1's opens, so the second wait sees only the
		// new one.
		screen.choose(0, R.string.audio_context_menu_track_info);
		screen.awaitDialog("A short tone that comes with the app");
		screen.answer(DialogInterface.BUTTON_POSITIVE);
		screen.choose(1, R.string.audio_context_menu_track_info);
		screen.awaitDialog("A mix fetched from the radio server");
		assertTrue(screen.show().contains("Remote Mix"));
	}

	@Test
	public void trackInfoOfAFileStillBeingReadSurvivesARotation() throws Exception {
		// The paused executor holds the file read until after the rotation, so its result arrives
		// only once the activity has been recreated.
		PausedExecutorService reads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(reads);
		screen.choose(0, R.string.audio_context_menu_track_info);
		screen.rotate();
		reads.runAll();
		screen.awaitDialog("A short tone that comes with the app");
	}

	@Test
	public void trackInfoWithoutTheStationShowsNoStatus() throws Exception {
		// With the radio stopped, the work must end without a ProgressDialog left and show no
		// online status.
		host.stopRadio();
		screen.choose(2, R.string.audio_context_menu_track_info);
		screen.awaitWork();
		assertFalse(screen.dialog() instanceof android.app.ProgressDialog);
		assertFalse(screen.show().contains(string(R.string.metadata_status_online)));
	}

	@Test
	public void setAsSoundStopsWhereTheUserSaysNoAndAsksAgainWithAReason() {
		// Cancel ends the first try; the second ends without a storage request when settings come
		// back refused; after a denial and the rationale flag, the explanation shows, and granting
		// with storage unmounted ends in a toast and nothing set.
		Screen.allowSettings(host.app, false);
		screen.choose(0, R.string.audio_context_menu_ringtone);
		screen.answer(DialogInterface.BUTTON_NEGATIVE);
		screen.choose(0, R.string.audio_context_menu_ringtone);
		screen.answer(DialogInterface.BUTTON_POSITIVE);
		screen.returnFromSettings(false);
		assertNull(shadowOf(screen.activity()).getLastRequestedPermission());

		screen.choose(0, R.string.audio_context_menu_alarm_sound);
		screen.answer(DialogInterface.BUTTON_POSITIVE);
		screen.returnFromSettings(true);
		screen.permission(false);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		screen.choose(0, R.string.audio_context_menu_alarm_sound);
		assertTrue(screen.show().contains(string(R.string.file_save_permission_request)));
		screen.answer(DialogInterface.BUTTON_POSITIVE);
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		screen.permission(true);
		assertEquals(string(R.string.unable_to_set_no_external_storage, string(R.string.alarm_sound)), screen.toast());
		assertTrue(host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET").isEmpty());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		// The toast is the only effect checked.
		screen.menu(R.id.goto_current_track);
		assertEquals(string(R.string.no_current_track), screen.toast());
	}

	@Test
	public void aFailedRefreshStopsTheSpinner() {
		// With the radio stopped the refresh fails: the first ERROR carries ERROR_EXPANDING, the
		// spinner is removed and the three loaded rows stay.
		host.stopRadio();
		screen.menu(R.id.refresh);
		assertEquals("ERROR_EXPANDING", host.broadcasts(broadcast("ERROR")).get(0)
				.getStringExtra("com.elvelix.dj.remix.house.PlaylistManager.extra.STATUS"));
		assertNull(MenuItemCompat.getActionView(screen.menuItem(R.id.refresh)));
		assertEquals(3, screen.list().getAdapter().getItemCount());
	}
}
