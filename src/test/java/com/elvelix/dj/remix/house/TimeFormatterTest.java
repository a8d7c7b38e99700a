/*
 * Checks that a millisecond count is shown as whole minutes, never rolled into hours, and
 * two-digit seconds.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 9999 ms is 9.999 s, so the fraction is dropped, not rounded up.
		assertEquals("0:09", TimeFormatter.format(9999));
		assertEquals("1:15", TimeFormatter.format(75000));
		assertEquals("61:01", TimeFormatter.format(3661000));
	}

	@Test
	public void showsAnUnknownTimeAsZero() {
		assertEquals("0:00", TimeFormatter.format(-1));
	}
}
