/*
 * Checks the two elapsed-time formatters of Calculation with one sample per unit, in a short form
 * such as "5 min" and a full form such as "5 minutes ago". A negative input gives an empty string
 * in both. The samples show that counts round down within the largest unit that fits.
 */
package com.jalvito.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talnomex.conference.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

	/**
	 * Seconds in one day.
	 */
	private static final int DAY = 24 * 3600;

	// One value per range; a month counts 4 weeks and a year 12 such months.
	@Test
	public void shortLabels() {
		Context c = App.getContext();
		// -1 yields an empty string, not a label.
		assertEquals("", Calculation.changeSecondsToDate(-1, c));
		assertEquals("0 min", Calculation.changeSecondsToDate(30, c));
		// 90 s is 1.5 minutes, shown as 1 min.
		assertEquals("1 min", Calculation.changeSecondsToDate(90, c));
		assertEquals("5 min", Calculation.changeSecondsToDate(300, c));
		// 5000 s is about 1.39 h, shown as 1 h.
		assertEquals("1 h", Calculation.changeSecondsToDate(5000, c));
		assertEquals("3 h", Calculation.changeSecondsToDate(3 * 3600 + 5, c));
		// 30 h is 1.25 days, shown as 1 d.
		assertEquals("1 d", Calculation.changeSecondsToDate(30 * 3600, c));
		assertEquals("3 d", Calculation.changeSecondsToDate(3 * DAY, c));
		// 10 days is about 1.43 weeks, shown as 1 w.
		assertEquals("1 w", Calculation.changeSecondsToDate(10 * DAY, c));
		assertEquals("3 w", Calculation.changeSecondsToDate(21 * DAY, c));
		// 30 days is just over one 28-day month, shown as 1 mo.
		assertEquals("1 mo", Calculation.changeSecondsToDate(30 * DAY, c));
		// 50 days gives 1.5 mo, while 100 days below gives a whole 3 mo.
		assertEquals("1.5 mo", Calculation.changeSecondsToDate(50 * DAY, c));
		assertEquals("3 mo", Calculation.changeSecondsToDate(100 * DAY, c));
		// 700 days over a 336-day year is about 2.08, shown as 2 y.
		assertEquals("2 y", Calculation.changeSecondsToDate(700 * DAY, c));
	}

	@Test
	public void fullLabels() {
		Context c = App.getContext();
		assertEquals("", Calculation.changeSecondsToDateFull(-1, c));
		// Only zero gives Now; from 1 s on the seconds are counted.
		assertEquals("Now", Calculation.changeSecondsToDateFull(0, c));
		// A count of 1 takes the singular form.
		assertEquals("1 second ago", Calculation.changeSecondsToDateFull(1, c));
		assertEquals("45 seconds ago", Calculation.changeSecondsToDateFull(45, c));
		assertEquals("1 minute ago", Calculation.changeSecondsToDateFull(90, c));
		assertEquals("5 minutes ago", Calculation.changeSecondsToDateFull(300, c));
		assertEquals("1 hour ago", Calculation.changeSecondsToDateFull(5000, c));
		assertEquals("3 hours ago", Calculation.changeSecondsToDateFull(3 * 3600 + 5, c));
		assertEquals("1 day ago", Calculation.changeSecondsToDateFull(30 * 3600, c));
		assertEquals("3 days ago", Calculation.changeSecondsToDateFull(3 * DAY, c));
		assertEquals("1 week ago", Calculation.changeSecondsToDateFull(10 * DAY, c));
		assertEquals("3 weeks ago", Calculation.changeSecondsToDateFull(21 * DAY, c));
		assertEquals("1 month ago", Calculation.changeSecondsToDateFull(30 * DAY, c));
		assertEquals("1.5 months ago", Calculation.changeSecondsToDateFull(50 * DAY, c));
		assertEquals("3 months ago", Calculation.changeSecondsToDateFull(100 * DAY, c));
		// 400 days is about 1.19 years, shown as 1 year.
		assertEquals("1 year ago", Calculation.changeSecondsToDateFull(400 * DAY, c));
		// 1000 days is about 2.98 years, still shown as 2 years.
		assertEquals("2 years ago", Calculation.changeSecondsToDateFull(1000 * DAY, c));
	}
}
