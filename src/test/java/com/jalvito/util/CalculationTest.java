package com.jalvito.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talnomex.conference.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

	@Test
	public void shortLabels() {
		Context c = App.getContext();
		assertEquals("", Calculation.changeSecondsToDate(-1, c));
		assertEquals("0 min", Calculation.changeSecondsToDate(30, c));
		assertEquals("5 min", Calculation.changeSecondsToDate(300, c));
		assertEquals("3 h", Calculation.changeSecondsToDate(3 * 3600 + 5, c));
	}
}
