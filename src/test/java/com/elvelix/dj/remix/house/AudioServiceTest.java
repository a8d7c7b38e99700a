/*
 * Drives AudioService through its start-command intents on Robolectric's ShadowMediaPlayer, where
 * every source lasts 3000 ms and takes 100 ms to prepare. It checks state broadcasts, positions,
 * repeat handling and error reporting. Time moves only when play idles the main looper, so each
 * assertion sees the player exactly where the fake clock has put it.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The Host field initializer runs before setUp, so its 30000 ms media provider is in place
	 * first and is then replaced by the 3000 ms one below.
	 */
	private final Host host = new Host();

	private AudioService service;

	private Playlist playlist;

	@Before
	public void setUp() {
		// MediaInfo takes the duration, then the preparation delay: 3000 ms of track and 100 ms of
		// preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist.PlaylistBuilder("Audio242940/list", "List").addTracks(
				new String[] { "tone.wav", "http://localhost:8000/b.wav", "http://localhost:8000/c.wav" },
				new String[] { "A", "B", "C" }, null, null).build();
		// Autoplay is switched off before the playlist is set, so playback starts only from each
		// test's own commands.
		service.setAutoPlay(false);
		service.setPlaylist(playlist);
	}

	private void command(String action, int index) {
		// Actions that need no track are sent with index -1.
		service.onStartCommand(new Intent(action).putExtra("com.elvelix.dj.remix.house.extra.TRACK_INDEX", index), 0, 1);
	}

	private void play(long millis) {
		// idleFor advances the fake clock and runs every message that falls due within that span,
		// including preparation and completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : host.broadcasts("com.elvelix.dj.remix.house.broadcast.STATE_CHANGED")) {
			states.add(intent.getStringExtra("com.elvelix.dj.remix.house.extra.STATE"));
		}
		return states;
	}

	@Test
	public void playsATrackAndReportsIt() {
		command(service.getPlayAction(), 0);
		// Straight after the command only Preparing has been broadcast, because preparing takes
		// 100 ms of fake time.
		assertEquals(List.of("Preparing"), states());
		play(1100);

		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertEquals("A", service.getCurrentItem().title);
		assertEquals("A", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());
		// 1100 ms of idling minus 100 ms of preparing leaves the track 1000 ms in.
		assertEquals(1000, service.getPosition());
		assertFalse(service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		service.seekTo(2000);
		assertEquals(2000, host.broadcasts("com.elvelix.dj.remix.house.broadcast.POSITION_CHANGED").get(0)
				.getIntExtra("com.elvelix.dj.remix.house.extra.SEEK_POSITION", -1));
	}

	@Test
	public void pauseResumeNextPreviousAndStop() {
		command(service.getPlayAction(), 1);
		play(600);
		command(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		play(1000);
		// Track 1 prepares for 100 ms of the 600 and plays 500. The 1000 ms spent paused do not
		// move it.
		assertEquals(500, service.getPosition());
		command(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(500, service.getPosition());
		// Track 1 has an http uri, so it counts as streaming, unlike the asset tone.wav.
		assertTrue(service.isStreaming());

		command(service.getNextAction(), -1);
		play(200);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("C", service.getCurrentItem().title);
		command(service.getPreviousAction(), -1);
		// Previous changes the index at once, with no idling in between.
		assertEquals(1, playlist.getCurrentIndex());

		command(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// After stopping, the position reads -1 and the text falls back to the no_track string.
		assertEquals(-1, service.getPosition());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void atATracksEndTheRepeatModeChoosesWhatFollows() {
		command(service.getPlayAction(), 0);
		// Track 0 ends at 3100 ms, after 100 ms preparing and 3000 ms playing. By 3200 ms the
		// default repeat mode has moved play on to track 1.
		play(3200);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays the same index when the track completes.
		play(3100);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command(service.getPlayAction(), 2);
		play(3200);
		// With OFF, completing the last track stops playback and leaves the index on it.
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(service.getPlayAction(), 2);
		play(3200);
		// ALL_TRACKS wraps from the last index back to 0 and keeps playing.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aSourceThatFailsBroadcastsAnError() {
		// addException makes setting this uri as a data source throw, so preparing never begins.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/c.wav"), new IOException("gone"));
		command(service.getPlayAction(), 2);

		// The failure is handled synchronously inside the command, so no idling is needed before
		// checking the stop and the error text.
		assertTrue(service.isStopped());
		assertEquals("Can't play C", host.broadcasts("com.elvelix.dj.remix.house.broadcast.ERROR").get(0)
				.getStringExtra("com.elvelix.dj.remix.house.extra.ERROR_MESSAGE"));
	}
}
