/*
 * Tests of Playlist on its own. They cover moving with advance and previous under each repeat and
 * shuffle mode, comparing shuffled orders, detecting and expanding station files in .pls and .m3u
 * form, and a save-then-load round trip through PlaylistLoader, including a file that fails to
 * open.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		// The id's folder part, Audio242940, is what the round-trip test expects to read back.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio242940/list", "List");
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "track" + i + ".wav";
		}
		// The file names double as titles; no descriptions or types are given.
		builder.addTracks(files, files, null, null);
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		return builder.build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertTrue(off.advance(Playlist.AdvanceCause.COMPLETED));
		assertEquals(1, off.getCurrentIndex());
		off.setCurrentIndex(2);
		// With OFF, neither a completion nor a manual next wraps past the last track, and both
		// leave the index at 2.
		assertFalse(off.advance(Playlist.AdvanceCause.COMPLETED));
		assertFalse(off.advance(Playlist.AdvanceCause.MANUAL));
		assertEquals(2, off.getCurrentIndex());
		assertTrue(off.previous());
		assertEquals(1, off.getCurrentIndex());
		off.setCurrentIndex(0);
		// At the first track previous returns false and stays at 0.
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 0 on completion, but a manual advance still moves on to 1.
		assertTrue(one.advance(Playlist.AdvanceCause.COMPLETED));
		assertEquals(0, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceCause.MANUAL));
		assertEquals(1, one.getCurrentIndex());

		Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertTrue(all.advance(Playlist.AdvanceCause.COMPLETED));
		// ALL_TRACKS wraps both ways: 2 to 0 on completion, then back from 0 to 2 on previous.
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffledPlaylistVisitsEveryTrackOnceInItsOwnOrder() {
		Playlist shuffled = playlist(20, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		boolean[] seen = new boolean[20];
		// A shuffled playlist may start at any of the 20 indexes.
		int start = shuffled.getCurrentIndex();
		// Walks back to the start of the shuffled order, so the forward walk below covers the
		// whole order once.
		while (shuffled.previous()) {
			// back to the first of the shuffled order
		}
		int steps = 0;
		do {
			assertFalse(seen[shuffled.getCurrentIndex()]);
			seen[shuffled.getCurrentIndex()] = true;
			steps++;
		} while (shuffled.advance(Playlist.AdvanceCause.MANUAL));
		// Twenty steps with no index seen twice means every track was visited exactly once, the
		// starting one included.
		assertEquals(20, steps);
		assertTrue(seen[start]);

		Playlist other = playlist(20, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		assertTrue(shuffled.hasSameOrder(shuffled));
		assertFalse(shuffled.hasSameOrder(other)); // 1 in 20! that they match
		// Same tracks in a different order still count as the same playlist.
		assertTrue(shuffled.isSamePlaylist(other));
		assertFalse(shuffled.isEqualTo(other)); // only the very same object is
	}

	@Test
	public void sequentialNextAndPrevAfterAShuffleAreTheNeighbours() {
		Playlist playlist = playlist(20, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// Switching to sequential after shuffling makes next and previous follow list order
		// instead of the shuffled order.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(0);
		for (int i = 1; i < 20; i++) {
			assertTrue(playlist.advance(Playlist.AdvanceCause.MANUAL));
			assertEquals(i, playlist.getCurrentIndex());
		}
		// Walks back from index 19 to 0, one step at a time.
		for (int i = 18; i >= 0; i--) {
			assertTrue(playlist.previous());
			assertEquals(i, playlist.getCurrentIndex());
		}
	}

	/** The playlist's track URIs, in list order */
	static List<String> uris(Playlist playlist) {
		List<String> uris = new java.util.ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getUri(i));
		}
		return uris;
	}

	@Test
	public void onlyArraysWithAStationFileAreExpandable() {
		// The types array marks a station-file entry; the titles array, passed as both arguments,
		// marks none.
		assertTrue(Playlist.isExpandable(context, R.array.Audio242940_track_types,
				R.array.Audio242940_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio242940_track_titles,
				R.array.Audio242940_track_titles));
	}

	@Test
	public void stationFilesExpandIntoTheirStreams() throws IOException {
		AudioItem entry = new AudioItem("http://host/listen.pls", "", "Live", AudioItem.TrackType.PLAYLIST);
		List<AudioItem> pls = Playlist.PlaylistBuilder.expand(entry,
				"[playlist]\nFile1=http://host/a\nTitle1=Station A\nFile2=http://host/b\nTitle2=Station B\n");
		assertEquals(2, pls.size());
		assertEquals("http://host/b", pls.get(1).uri);
		assertTrue(pls.get(1).type.isStream());

		// In .m3u, the EXTINF title becomes the item's title, and the station entry's own title,
		// "Live", becomes its description.
		List<AudioItem> m3u = Playlist.PlaylistBuilder.expand(entry, "#EXTM3U\n#EXTINF:-1,Station C\nhttp://host/c\n");
		assertEquals("Station C", m3u.get(0).title);
		assertEquals("Live", m3u.get(0).description);

		try {
			// Content in neither format must throw IOException rather than give an empty list.
			Playlist.PlaylistBuilder.expand(entry, "<html>not found</html>");
			throw new AssertionError("a file without streams was expanded");
		} catch (IOException expected) {
			// no streams in it
		}
	}

	@Test
	public void aSavedPlaylistReadsBackWhole() throws IOException {
		// Shuffle, repeat, author, favorite and a per-track artist are all set so that each can be
		// checked after reading back.
		Playlist playlist = playlist(2, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		playlist.author = "DJ";
		playlist.favorite = true;
		playlist.getItem(1).artist = "Artist";
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "list.json");
		// open reads the timestamp that save wrote, before the playlist itself is read.
		assertEquals(saver.timestamp, loader.timestamp);
		Playlist read = loader.readPlaylist(context);
		assertEquals(uris(playlist), uris(read));
		assertEquals("Audio242940", read.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals("DJ", read.author);
		assertTrue(read.favorite);
		assertEquals("Artist", read.getItem(1).artist);
	}

	@Test
	public void aFileThatIsNoSavedPlaylistFailsToOpen() throws IOException {
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes());
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// open does not throw on content that is not JSON; it marks the loader as failed, and
		// readPlaylist then returns null.
		loader.open(context, "bad.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.readPlaylist(context));
	}
}
