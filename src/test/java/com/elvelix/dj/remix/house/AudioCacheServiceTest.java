/*
 * Robolectric tests of AudioCacheService. The first downloads a real file over HTTP from a local
 * RadioServer, then checks the cached copy, the saved playback position, the separation between
 * cache files and deletion. The second checks that a download that cannot succeed still records
 * the uri but leaves no file on disk.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Host host = new Host();

	/**
	 * Polls up to 100 times at 50 ms, about five seconds. On timeout it returns quietly, so a slow
	 * download shows up as a failed assertion afterwards rather than as an exception here.
	 */
	private static void awaitComplete(AudioCacheService cache, String uri) throws InterruptedException {
		for (int i = 0; i < 100 && !(cache.contains(uri) && cache.getItem(uri).complete); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void downloadsKeepsAndDeletesACopy() throws Exception {
		RadioServer radio = new RadioServer(0, new File("src/main/assets/Audio242940/tone.wav"));
		// The uri takes whatever port the server reports, so the test never depends on a fixed
		// port being free.
		String uri = "http://localhost:" + radio.getPort() + "/tone.wav";
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		try {
			// Every check below runs against this named cache file, so the checks after the second
			// switchCache show what that file kept.
			cache.switchCache("Audio242940_cache.dat");
			// AUTOPLAY true is what makes the service start AudioService once the copy is
			// complete, checked through the shadow application's started services.
			cache.onStartCommand(new Intent("com.elvelix.dj.remix.house.AudioCache.action.DOWNLOAD")
					.putExtra("com.elvelix.dj.remix.house.extra.FROM_URI", uri)
					.putExtra("com.elvelix.dj.remix.house.extra.AUTOPLAY", true), 0, 1);
			awaitComplete(cache, uri);
		} finally {
			// Stopping the server in finally frees its port even when the download times out or
			// throws.
			radio.stop();
		}
		assertTrue(cache.getItem(uri).complete);
		assertEquals(8044, new File(cache.getCacheFilePath(uri)).length());
		assertEquals(AudioService.class.getName(),
				shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		cache.setProgress(uri, 1500);
		// Switching to the same file again and still reading 1500 shows that setProgress kept the
		// position across the reload.
		cache.switchCache("Audio242940_cache.dat");
		assertEquals(1500, cache.getItem(uri).position);
		// A second service instance sees the completed item in the same cache file, so the state
		// is not held only by the first instance.
		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.switchCache("Audio242940_cache.dat");
		assertTrue(again.getItem(uri).complete);
		// A different cache file does not list the uri: each file name keeps its own set of items.
		again.switchCache("Audio242964_cache.dat");
		assertFalse(again.contains(uri));

		// Deleting removes both the record and the file on disk.
		cache.deleteCached(uri);
		assertNull(cache.getItem(uri));
		assertFalse(new File(cache.getCacheFilePath(uri)).exists());
	}

	@Test
	public void aFailedDownloadLeavesNoCopy() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = "http://localhost:1/missing.wav";
		// Nothing is listening at this uri, so the download fails.
		cache.startDownload(uri, false, false);
		// A fixed half-second wait, not a poll, because a failed download never becomes complete.
		Thread.sleep(500);
		// The item is still recorded, since getItem returns it, but it stays incomplete.
		assertFalse(cache.getItem(uri).complete);
		assertFalse(new File(cache.getCacheFilePath(uri)).exists());
	}
}
