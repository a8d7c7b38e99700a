/*
 * Binds a three-track playlist into a RecyclerView laid out at 480 by 800 pixels, tall enough for
 * every row to exist. It then checks the bound texts, that only the current row shows the playback
 * state, and that a tap and a long press reach the two callbacks with the row position.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	@Test
	public void bindsRowsAndPassesOnTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistBuilder("Audio242940/list", "List").addTracks(
				new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" },
				new String[] { "First", "Second", "Third" }, null).build();
		playlist.setCurrentIndex(1);
		// The current index is 1 and the state is Paused, which row 1's state text must show.
		playlist.playbackState = AudioService.PlaybackState.Paused;

		List<Integer> taps = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		// Taps are collected by position, and the long-press callback keeps only the position and
		// ignores the menu.
		PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
				(menu, position) -> menus.add(position), playlist, R.layout.audio_list_row_audio242940);
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// Measuring and laying out at a fixed size makes the RecyclerView create its row views,
		// which the assertions below read.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		assertEquals(3, recycler.getChildCount());
		View row = recycler.getChildAt(1);
		assertEquals("B", ((TextView) row.findViewById(R.id.row_title)).getText());
		assertEquals("Second",
				((TextView) row.findViewById(R.id.row_description)).getText());
		assertEquals("Paused", ((TextView) row.findViewById(R.id.row_state)).getText());
		// Row 0 is not the current track, so its state view is gone.
		assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());

		recycler.getChildAt(2).performClick();
		recycler.getChildAt(1).performLongClick();
		assertEquals(List.of(2), taps);
		assertEquals(List.of(1), menus);
		// Position 3 is one past the end and gives null rather than an exception.
		assertNull(adapter.getItem(3));
	}
}
