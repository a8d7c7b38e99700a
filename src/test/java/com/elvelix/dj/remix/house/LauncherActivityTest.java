/*
 * Launches the app through Host, checks that all six screen titles appear among the visible texts,
 * and checks that tapping row 3 asks for the Audio242981 activity.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@Test
	public void listsTheSixScreensAndOpensTheOneTapped() {
		Host host = new Host();
		LauncherActivity launcher = host.launch().get();
		String shown = Host.describe(launcher.getWindow().getDecorView());
		for (String title : new String[] { "House Mix One", "House Mix Two", "House Mix Three",
				"House Mix Four", "House Mix Five", "House Mix Six" }) {
			assertTrue(shown, shown.contains(title));
		}

		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(3);
		// Only the start request is checked here. Unlike Host.open, this test does not build the
		// activity.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.elvelix.dj.remix.house.Audio242981", started.getComponent().getClassName());
	}
}
