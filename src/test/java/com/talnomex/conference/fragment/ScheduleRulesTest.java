/*
 * Checks the schedule's rules without opening any screen. The list adapter inserts header rows,
 * either 12-hour time slots or, for favourites, day names. SessionFactory splits sessions into one
 * page per day. The parser's version check compares a reply with stored versions.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.adapter.ScheduleListAdapter;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the schedule screens rest on: time-slot and day headers, one page per day, and the
 * version check.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleRulesTest {

	/** A session on 20 May 2014 plus the given days. */
	private static Session at(int id, int day, int startHour, int endHour) {
		// GregorianCalendar months are zero-based, so month 4 is May, and day 0 is 20 May 2014.
		return new Session(id, "S" + id, "", false, new GregorianCalendar(2014, 4, 20 + day, startHour, 0).getTime(),
				new GregorianCalendar(2014, 4, 20 + day, endHour, 0).getTime(), "", new ArrayList<Integer>(), 0);
	}

	/**
	 * Returns every adapter row's title, header rows included, so the order of headers can be
	 * checked.
	 */
	private static List<String> rows(boolean favourites, Session... sessions) {
		ScheduleListAdapter adapter = new ScheduleListAdapter(RuntimeEnvironment.getApplication(), favourites);
		adapter.setItems(Arrays.asList(sessions));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((Session) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void slotsSplitAtNoonAndFavouritesByDay() {
		// Two sessions in the same slot share one header. The 21:00 session gets its own header in
		// 12-hour form, "09:00 PM - 10:00 PM".
		assertEquals(Arrays.asList("09:00 AM - 10:00 AM", "S1", "S2", "09:00 PM - 10:00 PM", "S3"),
				rows(false, at(1, 0, 9, 10), at(2, 0, 9, 10), at(3, 0, 21, 22)));
		// With favourites, the rows are grouped under one header per day instead of per time slot.
		assertEquals(Arrays.asList("Tuesday, 20 May", "S1", "S3", "Wednesday, 21 May", "S4"),
				rows(true, at(1, 0, 9, 10), at(3, 0, 21, 22), at(4, 1, 9, 10)));
	}

	@Test
	public void eachDayIsOnePageEvenOutOfOrder() {
		List<List<Session>> pages = SessionFactory.getSortSession(Arrays.asList(at(1, 0, 9, 10), at(2, 0, 21, 22), at(3, 1, 9, 10), at(4, 0, 11, 12)));

		assertEquals(2, pages.size());
		assertEquals(3, pages.get(0).size());
		// Session 4 at 11:00 comes third on day 0, after 1 at 09:00 and 2 at 21:00, so the day
		// keeps the input order and is not sorted by time.
		assertEquals(4, pages.get(0).get(2).getId());
		ScheduleViewPagerAdapter pager = new ScheduleViewPagerAdapter(RuntimeEnvironment.getApplication(), pages);
		assertEquals("Tuesday, 20 May", pager.getPageTitle(0));
		assertEquals("Wednesday, 21 May", pager.getPageTitle(1));
	}

	@Test
	public void theStoredListStaysOnlyWhileBothVersionsMatch() {
		PreferencesUtil.putInt("SESSION_VERSION", 4);
		PreferencesUtil.putInt("PEOPLE_VERSION", 7);
		JSonParser parser = new JSonParser();
		String reply = "{\"success\":1,\"session_version\":%d,\"people_version\":%d,\"data\":{\"session\":[],\"people\":[]}}";

		// The check passes only when the reply succeeds and both versions equal the stored 4 and
		// 7. A change in either version, or an error reply, gives false.
		assertTrue(parser.isActualScheduleVersion(String.format(reply, 4, 7).getBytes(StandardCharsets.UTF_8)));
		assertFalse(parser.isActualScheduleVersion(String.format(reply, 5, 7).getBytes(StandardCharsets.UTF_8)));
		assertFalse(parser.isActualScheduleVersion(String.format(reply, 4, 8).getBytes(StandardCharsets.UTF_8)));
		assertFalse(parser.isActualScheduleVersion("{\"success\":0,\"error\":{\"code\":3,\"message\":\"\"}}".getBytes(StandardCharsets.UTF_8)));
	}
}
