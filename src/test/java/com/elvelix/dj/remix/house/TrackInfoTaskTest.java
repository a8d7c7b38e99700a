/*
 * Runs the track-information tasks under Robolectric against local HTTP servers, shadowed media
 * metadata and the bundled tone asset, and checks what each hands its listener. Every answer (a
 * ResolvedTrack, a TrackInfo, null or an error code) goes into one list, so the assertions read
 * answers by the order the tasks ran.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<Object> answers = new ArrayList<>();

	private final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
		@Override
		public void onTrackInfo(ResolvedTrack track) {
			answers.add(track);
		}

		@Override
		public void onError(String uri, int code) {
			answers.add(code);
		}
	};

	private final TrackInfoListener tagListener = answers::add;

	/** Runs the task to its end and delivers its answer, as the main thread would. */
	@SafeVarargs
	private final <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
		// get() blocks until the background work has finished, so the listener call is already
		// queued on the main thread.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get();
		// AsyncTask results reach the listener on the main looper, so without draining it here the
		// list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStationsOwnStatusLine() throws Exception {
		// The commas in the name check that the title is the whole last field of the
		// comma-separated status line, not cut at the next comma.
		File song = folder.newFile("Deep, Soulful, House.wav");
		Files.copy(new File("src/main/assets/Audio242940/tone.wav").toPath(), song.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		RadioServer radio = new RadioServer(0, song);
		// read() returns only after the server has sent data, and it counts this connection before
		// sending, so current, unique and peak listeners are all 1 when the task asks.
		try (InputStream listener = new URL("http://localhost:" + radio.getPort() + "/stream").openStream()) {
			listener.read();
			run(new MetadataFetchTask(streamListener), "http://localhost:" + radio.getPort() + "/stream");
		} finally {
			radio.stop();
		}

		ResolvedTrack track = (ResolvedTrack) answers.get(0);
		assertEquals("Deep, Soulful, House.wav", track.getSongTitle());
		assertEquals(1, track.status);
		assertEquals(1, track.currentListeners);
		assertEquals(1, track.uniqueListeners);
		assertEquals(1, track.peakListeners);
		assertEquals(RadioServer.MAX_LISTENERS, track.maxListeners);
		// RadioServer divides with integers, so a header byte rate of 8000 per second gives 8000 ×
		// 8 / 1000 = 64.
		assertEquals(64, track.bitrate);
	}

	@Test
	public void failuresAnswerTheirCodes() throws Exception {
		// Binding port 0 and closing the socket at once leaves a port with no listener, so a
		// connection there is refused.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		run(new MetadataFetchTask(streamListener), "http://localhost:" + freePort + "/stream");

		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>Welcome</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			run(new MetadataFetchTask(streamListener), "http://localhost:" + server.getAddress().getPort() + "/");
		} finally {
			server.stop(0);
		}
		// The codes arrive in the order of the two runs, since run waits for each task to finish.
		assertEquals(List.of(MetadataFetchTask.ERROR_UNREACHABLE, MetadataFetchTask.ERROR_NOT_STATUS), answers);

		// Without its own onError, a listener is answered with the empty status
		List<ResolvedTrack> plain = new ArrayList<>();
		run(new MetadataFetchTask(plain::add), "http://localhost:" + freePort + "/stream");
		// assertSame requires the one shared ResolvedTrack.empty() instance, not an equal copy.
		assertSame(ResolvedTrack.empty(), plain.get(0));
	}

	@Test
	public void fileTasksAnswerTheTagsTheFileHas() throws Exception {
		// The shadow looks metadata up by data source alone, so nothing needs to serve this URL.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/tone.wav",
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/tone.wav",
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		run(new FileInfoTask(tagListener), "http://localhost:8000/tone.wav");
		// No metadata was added for this path, so the listener is expected to get null.
		run(new FileInfoTask(tagListener), "/sdcard/untagged.wav");

		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio242940/tone.wav");
		// The key combines descriptor, offset and length, so the artist is found only if the task
		// sets this same range of the asset.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
				fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ");
		run(new AssetTrackInfoTask(tagListener), fd);
		run(new AssetTrackInfoTask(streamListener),
				RuntimeEnvironment.getApplication().getAssets().openFd("Audio242940/tone.wav"));

		assertEquals("Tone", ((TrackInfo) answers.get(0)).title);
		assertEquals("2026", ((TrackInfo) answers.get(0)).year);
		assertNull(answers.get(1));
		assertEquals("DJ", ((TrackInfo) answers.get(2)).artist);
		assertSame(ResolvedTrack.empty(), answers.get(3));
	}

	@Test
	public void aCancelledTaskIsSilentAndAnUnreadableFileAnError() throws Exception {
		// The shadow throws when this path is set as the source, so the retriever cannot read it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.wav"),
				new IllegalArgumentException("unreadable"));
		FileInfoTask task = new FileInfoTask(tagListener);
		// Cancelling before execute sends the result to onCancelled instead, so the listener stays
		// silent even after the looper is drained.
		task.cancel(true);
		task.execute("/sdcard/untagged.wav");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.isEmpty());

		List<Object> errors = new ArrayList<>();
		run(new FileInfoTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				errors.add(info);
			}

			@Override
			public void onError(String uri, int code) {
				errors.add(uri + " " + code);
			}
		}), "/sdcard/broken.wav");
		// onError receives the path the task ran with and code -1.
		assertEquals(List.of("/sdcard/broken.wav -1"), errors);
	}
}
