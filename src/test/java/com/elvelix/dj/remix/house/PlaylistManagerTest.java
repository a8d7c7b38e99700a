/*
 * Parameterized over the six screens. Each run loads the screen's <screen>_PlaylistManager class
 * by name and drives it with that screen's action strings through Host.handle, which runs the
 * IntentService synchronously. The current playlist lives behind static methods on the manager,
 * reached by reflection under either of two name pairs. The local radio server runs around each
 * test because expanding a screen's arrays fetches a station file from it. Results are read from
 * the broadcasts the manager sends, counted in send order.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Each screen's playlist manager, driven by the intents its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names share one prefix for all screens, while actions and broadcasts carry the screen
	 * name.
	 */
	private static final String EXTRA = "com.elvelix.dj.remix.house.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio242940" }, { "Audio242964" },
				{ "Audio242974" }, { "Audio242981" }, { "Audio242988" }, { "Audio242991" } });
	}

	private final String screen;

	private final Class<?> manager;

	private final String file;

	/**
	 * JUnit builds a new test instance for every test, so each test gets a fresh Host.
	 */
	private final Host host = new Host();

	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		// A missing manager class fails the run while the test instance is being constructed.
		this.manager = Class.forName("com.elvelix.dj.remix.house." + screen + "_PlaylistManager");
		this.file = screen + "_playlist.json";
	}

	@Before
	public void startRadio() throws Exception {
		host.startRadio();
	}

	@After
	public void stopRadio() {
		host.stopRadio();
	}

	private Intent intent(String action) {
		// An explicit intent for the manager class, so Host.handle can build the service from the
		// component. Every intent names the screen's own JSON file.
		return new Intent("com.elvelix.dj.remix.house." + screen + ".PlaylistManager.action." + action,
				null, host.app, manager).putExtra(EXTRA + "FILENAME", file);
	}

	private String broadcast(String name) {
		return "com.elvelix.dj.remix.house." + screen + ".PlaylistManager.broadcast." + name;
	}

	private int array(String name) {
		// getIdentifier returns 0 when the screen has no such array.
		return host.app.getResources().getIdentifier(screen + "_track_" + name, "array",
				host.app.getPackageName());
	}

	private Playlist current() throws Exception {
		Method get;
		try {
			get = manager.getDeclaredMethod("getPlaylist");
		} catch (NoSuchMethodException e) {
			get = manager.getDeclaredMethod("getCurrentPlaylist");
		}
		get.setAccessible(true);
		// Invoked with null because the accessor is static.
		return (Playlist) get.invoke(null);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		Method set;
		try {
			set = manager.getDeclaredMethod("setPlaylist", Playlist.class);
		} catch (NoSuchMethodException e) {
			set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		}
		set.setAccessible(true);
		set.invoke(null, playlist);
	}

	/** The EXPAND intent as the screen sends it, after handing over the empty shell list. */
	private Intent expand() throws Exception {
		// The shell is built from the context and then given the screen's id. It is installed as
		// current so that EXPAND fills it in.
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(host.app);
		shell.id = screen + "/playlist";
		setCurrent(shell.build());
		// SAVE_AFTER_EXPANDING is set, so a successful expansion also writes the file and
		// broadcasts PLAYLIST_SAVED.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandBuildsFromTheArraysBroadcastsAndSaves() throws Exception {
		host.handle(expand());

		// Exactly one expansion broadcast is sent for the single EXPAND.
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_EXPANDED")).size());
		Playlist expanded = current();
		assertEquals(3, expanded.size());
		assertEquals("tone.wav", expanded.getUri(0));
		// The third entry, a station file on the radio server, has become a stream uri.
		assertEquals("http://localhost:8000/stream", expanded.getUri(2));
		assertTrue(expanded.getItem(2).type.isStream());
		// The folder is expected to be the part of the id before the slash.
		assertEquals(screen, expanded.folder);
		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_SAVED")).size());
		assertTrue(new File(host.app.getFilesDir(), file).exists());
	}

	@Test
	public void loadOfAFreshFileGivesThatPlaylist() throws Exception {
		host.handle(expand());
		Playlist saved = current();
		// Clearing the current playlist makes LOAD read it from the file.
		setCurrent(null);

		// The file was written moments ago, well within the 60000 ms limit.
		host.handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));

		assertEquals(1, host.broadcasts(broadcast("PLAYLIST_LOADED")).size());
		assertEquals(PlaylistTest.uris(saved), PlaylistTest.uris(current()));
	}

	@Test
	public void loadOfAMissingBrokenOrStaleFileGivesNotLoaded() throws Exception {
		// No file has been written yet, so the result is NOT_FOUND.
		host.handle(intent("LOAD"));
		assertEquals("NOT_FOUND", host.broadcasts(broadcast("PLAYLIST_NOT_LOADED")).get(0)
				.getStringExtra(EXTRA + "STATUS"));

		// A lone brace is not valid JSON, so the file exists but cannot be read.
		java.nio.file.Files.write(new File(host.app.getFilesDir(), file).toPath(), "{".getBytes());
		host.handle(intent("LOAD"));
		assertEquals("ERROR_LOADING", host.broadcasts(broadcast("PLAYLIST_NOT_LOADED")).get(1)
				.getStringExtra(EXTRA + "STATUS"));

		host.handle(expand());
		// Sleeping 5 ms makes the fresh file older than the 1 ms limit below, so it is rejected as
		// STALE. Indexes 0, 1 and 2 count this test's three not-loaded broadcasts.
		Thread.sleep(5);
		host.handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", host.broadcasts(broadcast("PLAYLIST_NOT_LOADED")).get(2)
				.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandWithoutTheStationFileIsAnError() throws Exception {
		// With no server to serve the station file, expansion fails and nothing is expanded.
		host.stopRadio();
		host.handle(expand());
		assertEquals("ERROR_EXPANDING", host.broadcasts(broadcast("ERROR")).get(0)
				.getStringExtra(EXTRA + "STATUS"));
		assertTrue(host.broadcasts(broadcast("PLAYLIST_EXPANDED")).isEmpty());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// Stops the radio first so the silent socket can take port 8000 in its place.
		host.stopRadio();
		// A server that takes the request and never answers, so the expansion waits on it
		try (ServerSocket silent = new ServerSocket(8000)) {
			// accept gives up after 10 seconds, so a manager that never connects fails the test
			// instead of hanging it.
			silent.setSoTimeout(10000);
			Intent expand = expand();
			// The service is only created, not run; its onHandleIntent is called directly on a
			// separate thread.
			IntentService service = Robolectric
					.buildIntentService(manager.asSubclass(IntentService.class), expand).create().get();
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			// A second thread is needed because the test thread must deliver CANCEL while the
			// expansion blocks on the silent server.
			Thread worker = new Thread(() -> {
				try {
					handle.invoke(service, expand);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			});
			worker.start();
			try (Socket waiting = silent.accept()) {
				// read blocks until the request's first byte arrives, so CANCEL lands while the
				// expansion waits for a reply.
				waiting.getInputStream().read(); // the request has been sent
				service.onStartCommand(intent("CANCEL"), 0, 2);
				// Waits at most five seconds for the cancelled expansion to return; the test
				// carries on either way.
				worker.join(5000);
			}
			// An expansion that was waiting behind the cancel is cancelled too, and said so once
			handle.invoke(service, expand());
		}
		// Runs anything posted or started, so every broadcast is counted.
		host.settle();
		for (Intent error : host.broadcasts(broadcast("ERROR"))) {
			assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		}
		// Exactly two: one for the running expansion and one for the one sent after the cancel.
		assertEquals(2, host.broadcasts(broadcast("ERROR")).size());
		assertTrue(host.broadcasts(broadcast("PLAYLIST_EXPANDED")).isEmpty());
	}
}
