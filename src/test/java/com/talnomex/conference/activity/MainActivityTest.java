/*
 * Tests the main screen as a returning user sees it. signIn fetches the event config and a sign-in
 * reply through WebServiceClient and stores them in preferences, then a Host opens the app from
 * StartActivity and waits for the schedule. Requests go through call, which turns the callback
 * into a blocking result by sleeping and idling the main looper. Helpers find a list row by its
 * shown text and a session by id. The tests then drive the sliding menu, the day pager, "Now",
 * favourites, session details, large-screen panes, settings and log-out, and check the fragments,
 * intents, preferences and backend replies that follow.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.Screens.item;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conference.fragment.EventInfoFragment;
import com.talnomex.conference.fragment.FeedbackFragment;
import com.talnomex.conference.fragment.MessagesFragment;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.fragment.QuestionsFragment;
import com.talnomex.conference.fragment.ScheduleFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import backend.Backend;

/**
 * The main screen's jobs, from a returning attendee's start: the sliding menu, the schedule by day
 * and its version check, "Now", the favourites, a session's details, the settings dialog and a
 * session the backend no longer knows.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * One parser shared by the helpers and tests for config, sign-in and error replies.
	 */
	private final JSonParser parser = new JSonParser();

	@Before
	public void freshInstall() {
		// Each test starts with no stored event or user and a reset backend.
		PreferencesUtil.clearPreferences();
		Backend.reset();
	}

	/**
	 * Callback that keeps the reply body for call to poll; a request error is raised as an
	 * AssertionError from onError.
	 */
	private static class Reply implements WebServiceClient.IWebserviceCallback {
		byte[] body;

		@Override
		public void onResponseReceived(byte[] response) {
			body = response;
		}

		@Override
		public void onError(Exception exception) {
			throw new AssertionError(exception);
		}
	}

	private static byte[] call(String url, Map<String, String> form) throws Exception {
		Reply reply = new Reply();
		// A null form means a GET; otherwise the form is POSTed.
		if (form == null) {
			WebServiceClient.doGet(url, reply);
		} else {
			WebServiceClient.doPost(url, form, reply);
		}
		// Polls up to 1500 times at 20 ms, about 30 seconds, idling the main looper each round so
		// callbacks posted to it can run; if no reply arrives in time, null is returned.
		for (int i = 0; i < 1500 && reply.body == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reply.body;
	}

	/** Stores the event and a sign-in as the start screens store them (the app was used before). */
	private void signIn(String email, String password) throws Exception {
		// Uses the first event of the config list and stores its fields under the keys the app
		// reads.
		ConfigEvent event = parser.getConfig(call("https://conference-api.example/api/all/config?token=YOUR_EVENT_TOKEN", null)).getEventsList().get(0);
		PreferencesUtil.putInt("EVENT_ID", event.getId());
		PreferencesUtil.putString("EVENT_TOKEN", event.getToken());
		PreferencesUtil.putString("API_VERSION", event.getApiVersion());
		PreferencesUtil.putInt("COLOR", event.getColor());
		PreferencesUtil.putString("MENU_TITLE", event.getMenuTitle());
		PreferencesUtil.putInt("MENU_ICON_TIMESTAMP", event.getIconTimestamp());
		Map<String, String> form = new HashMap<String, String>();
		form.put("email", email);
		// The password goes as its SHA-1 hash. USER_ID and USER_TOKEN come from the same sign-in
		// reply, which is parsed twice.
		form.put("password", Sha1.getHash(password));
		byte[] reply = call(NetworkUtils.SIGNIN_SERVICE, form);
		PreferencesUtil.putInt("USER_ID", parser.getSignData(reply).getId());
		PreferencesUtil.putString("USER_TOKEN", parser.getSignData(reply).getToken());
	}

	/** Opens the app from its launcher screen and waits for the schedule. */
	private Host openSchedule(String email, String password) throws Exception {
		// The sign-in is stored first, so the launcher screen must lead to MainActivity without
		// any sign-in step, and the schedule shows the keynote.
		signIn(email, password);
		Host host = new Host(StartActivity.class);
		MainActivity main = host.runUntilShown(MainActivity.class);
		assertTrue(host.runUntil(() -> shows(main, "Opening keynote")));
		return host;
	}

	/** Lets the app's queued requests finish: its web calls run one after another. */
	private static void settle() throws Exception {
		// The reply is discarded; only the fact that call returned matters.
		call("https://conference-api.example/api/all/config?token=YOUR_EVENT_TOKEN", null);
	}

	private static MainActivity main(Host host) {
		return host.runUntilShown(MainActivity.class);
	}

	private static Object content(MainActivity main, int pane) {
		// Returns the fragment in the given pane, R.id.content_main or R.id.content_main_details,
		// or null when the pane is empty.
		return main.getSupportFragmentManager().findFragmentById(pane);
	}

	/** The list row (or header) that shows the text on screen. */
	private static View row(View root, String text) {
		// Searches depth first for a shown TextView with exactly this text, then climbs until the
		// parent is a ListView. The view returned is therefore the list's direct child, which can
		// be clicked or passed to getPositionForView. A match must sit inside a ListView.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
			while (!(root.getParent() instanceof ListView)) {
				root = (View) root.getParent();
			}
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = row(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Session session(List<Session> sessions, int id) {
		Session found = null;
		for (Session s : sessions) {
			// Keeps the last session with the id and returns null if none matches.
			found = s.getId() == id ? s : found;
		}
		return found;
	}

	private static void visitSession(Host host, View row) {
		// Going to a session and back with the home item makes MainActivity resume, which the
		// schedule tests use to trigger its version check.
		row.performClick();
		host.runUntilShown(SessionActivity.class).onOptionsItemSelected(item(android.R.id.home));
		host.runUntilShown(MainActivity.class);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void aMessageNotificationOpensTheMessagesOnceNotOnEveryResume() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		// The notification extra 7 opens the messages pane. After moving to People, visiting News
		// and returning must not reopen Messages, so the extra is handled once.
		host.open(new Intent().setClassName("com.talnomex.conferencepef", MainActivity.class.getName()).putExtra("id_notification", 7));
		MainActivity main = main(host);
		assertTrue(host.runUntil(() -> content(main, R.id.content_main) instanceof MessagesFragment));
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		assertTrue(host.runUntil(() -> content(main, R.id.content_main) instanceof PeopleFragment));
		tap(main, R.id.list_news_btn);
		host.runUntilShown(NewsActivity.class).finish();
		host.runUntilShown(MainActivity.class);
		// An always-true condition that only lets the host run the resumed screen's pending work
		// before the check.
		host.runUntil(() -> true);
		assertTrue(content(main, R.id.content_main) instanceof PeopleFragment);
	}

	private static String day(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	private static TabHost tabs(MainActivity main) {
		// The day and favourites tabs live in the action bar's custom view.
		return (TabHost) main.getSupportActionBar().getCustomView().findViewById(android.R.id.tabhost);
	}

	@Test
	public void homeOpensTheMenuWhoseRowsSwitchTheContent() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		MainActivity main = main(host);
		ImageView logo = (ImageView) main.findViewById(R.id.menu_logo);
		// The menu logo counts as loaded when its bitmap is 500 pixels wide.
		assertTrue(host.runUntil(() -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 500));
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		assertFalse(menu.isShown());

		main.onOptionsItemSelected(item(android.R.id.home));
		assertTrue(shows(main, "Mobile Dev Days"));
		assertTrue(shows(menu, "Feedback"));
		host.picture("main-menu");
		// The sliding menu's own home id closes the menu like the app's home item.
		main.onOptionsItemSelected(item(com.slidingmenu.lib.R.id.abs__home));
		assertFalse(menu.isShown());

		Class<?>[] screens = { PeopleFragment.class, QuestionsFragment.class, MessagesFragment.class, EventInfoFragment.class, FeedbackFragment.class };
		// Menu positions 1 to 5 map to screens[i - 1]; position 0 is not tested here. Each row
		// click must also close the menu.
		for (int i = 1; i <= screens.length; i++) {
			main.onOptionsItemSelected(item(android.R.id.home));
			menu.performItemClick(null, i, i);
			host.runUntil(() -> true);
			assertTrue(screens[i - 1].isInstance(content(main, R.id.content_main)));
			assertFalse(menu.isShown());
		}

		// Back from any menu screen returns to the schedule pager.
		main.onBackPressed();
		host.runUntil(() -> shows(main, "Opening keynote"));
		assertTrue(content(main, R.id.content_main) instanceof ScheduleViewPagerFragment);

		main.onOptionsItemSelected(item(android.R.id.home));
		tap(main, R.id.list_news_btn);
		host.runUntilShown(NewsActivity.class);
	}

	@Test
	public void theSchedulePagesByDayWithSessionsUnderTheirSlots() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		MainActivity main = main(host);
		ViewPager pager = (ViewPager) main.findViewById("VP".hashCode());
		int pages = pager.getAdapter().getCount();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The last two pages are today and tomorrow, titled with the default locale's "EEEE, d
		// MMM".
		assertEquals(day(new Date(), "EEEE, d MMM"), pager.getAdapter().getPageTitle(pages - 2));
		assertEquals(day(tomorrow.getTime(), "EEEE, d MMM"), pager.getAdapter().getPageTitle(pages - 1));
		View keynote = row(main.getWindow().getDecorView(), "Opening keynote");
		ListView list = (ListView) keynote.getParent();
		// The row above the keynote is its slot header, a Session whose title is the slot's time
		// range.
		assertEquals("09:00 AM - 09:30 AM", ((Session) list.getItemAtPosition(list.getPositionForView(keynote) - 1)).getTitle());
		assertEquals(1, PreferencesUtil.getInt("SESSION_VERSION"));
		assertEquals(1, PreferencesUtil.getInt("PEOPLE_VERSION"));
		host.picture("main-schedule");

		// A later resume (back from a session) asks with the stored versions and keeps the list.
		List<Session> shown = App.getSessionList();
		visitSession(host, keynote);
		settle();
		assertSame(shown, App.getSessionList());

		// A question changes the backend's schedule: the next resume fetches and stores it.
		Map<String, String> form = new HashMap<String, String>();
		form.put("message", "Which devices?");
		call(NetworkUtils.SESSION_SERVICE + "/1/questions", form);
		visitSession(host, row(main.getWindow().getDecorView(), "Opening keynote"));
		assertTrue(host.runUntil(() -> PreferencesUtil.getInt("SESSION_VERSION") == 2));
		assertNotSame(shown, App.getSessionList());
		assertEquals(session(shown, 1).getQuestions() + 1, session(App.getSessionList(), 1).getQuestions());
		// and the pages show the new list
		assertTrue(host.runUntil(() -> {
			View shownRow = row(main.getWindow().getDecorView(), "Opening keynote");
			ListView page = (ListView) shownRow.getParent();
			return page.getItemAtPosition(page.getPositionForView(shownRow)) == session(App.getSessionList(), 1);
		}));
	}

	@Test
	public void nowSelectsTodaysPageAndScrollsToTheCurrentSlot() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		MainActivity main = main(host);
		ViewPager pager = (ViewPager) main.findViewById("VP".hashCode());
		// Starting on the last page makes "Now" move the pager back to today.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);

		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(R.id.schedule_now));
		assertEquals(day(new Date(), "EEEE, d MMM"), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		ListView today = null;
		// Finds which of the pager's child lists starts on today's date.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.schedule_list);
			if (day(((Session) list.getItemAtPosition(0)).getStartDate(), "yyyyMMdd").equals(day(new Date(), "yyyyMMdd"))) {
				today = list;
			}
		}
		final ListView list = today;
		// The current slot is the first header whose end is after now. For example, with slots
		// ending 09:30 and 11:00, at 10:00 the first is skipped and the second is chosen.
		int slot = 0;
		while (!((Session) today.getItemAtPosition(slot)).isCategory() || !((Session) today.getItemAtPosition(slot)).getEndDate().after(new Date())) {
			slot++;
		}
		final int current = slot;
		// The slot comes to the top, or as near as the end of the list lets it.
		assertTrue(host.runUntil(() -> list.getFirstVisiblePosition() == current
				|| list.getFirstVisiblePosition() > 0 && !list.canScrollList(1) && list.getLastVisiblePosition() >= current));
	}

	@Test
	public void favouritesShowNoneUntilASessionIsMarkedInItsDetails() throws Exception {
		// This user starts with no favourites; tab 1 holds the favourites list.
		Host host = openSchedule("olga@example.com", "olga");
		MainActivity main = main(host);
		tabs(main).setCurrentTab(1);
		host.runUntil(() -> content(main, R.id.content_main) instanceof ScheduleFragment);
		assertTrue(shows(main, "No favorites yet"));
		tabs(main).setCurrentTab(0);
		host.runUntil(() -> shows(main, "Offline-first data sync"));

		row(main.getWindow().getDecorView(), "Offline-first data sync").performClick();
		SessionActivity session = host.runUntilShown(SessionActivity.class);
		tap(session, R.id.session_btn_add_favourites);
		// Marking session 3 stores SESS_3 as 1.
		host.runUntil(() -> PreferencesUtil.getInt("SESS_3") == 1);
		session.onOptionsItemSelected(item(android.R.id.home));
		host.runUntilShown(MainActivity.class);
		tabs(main).setCurrentTab(1);
		host.runUntil(() -> shows(main, "Offline-first data sync"));
		// The favourites list holds only the marked session, under today's long date and its 11:00
		// AM start.
		assertFalse(shows(main, "No favorites yet"));
		assertFalse(shows(main, "Opening keynote"));
		assertTrue(shows(main, day(new Date(), "EEEE, d MMMM")));
		assertTrue(shows(main, "11:00 AM"));
		host.picture("main-favourites");
	}

	@Test
	public void sessionDetailsToggleTheFavouriteAtTheBackendAndGoToTheCalendar() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		row(main(host).getWindow().getDecorView(), "Designing for small screens").performClick();
		SessionActivity session = host.runUntilShown(SessionActivity.class);
		// The row click passes the session id in the "ID" extra.
		assertEquals(2, session.getIntent().getIntExtra("ID", -1));
		for (String text : new String[] { "Designing for small screens", "Layouts that survive every size", "Hall A", "Marek Zielinski", "Laura Chen", "Add to favourites" }) {
			assertTrue(text, shows(session, text));
		}
		// The favourite star stays hidden until the session is marked.
		assertFalse(session.findViewById(R.id.session_favorite).isShown());

		tap(session, R.id.session_btn_add_favourites);
		assertTrue(host.runUntil(() -> shows(session, "Remove from favourites")));
		assertTrue(session.findViewById(R.id.session_favorite).isShown());
		host.picture("session");
		tap(session, R.id.session_btn_add_favourites);
		assertTrue(host.runUntil(() -> shows(session, "Add to favourites")));
		// Two taps return the session to unmarked, and SESS_2 reads 0 again.
		assertEquals(0, PreferencesUtil.getInt("SESS_2"));

		tap(session, R.id.session_btn_add_calendar);
		// The calendar intent must copy the session's times, place, title and description as an
		// event that is not all-day.
		Intent calendar = shadowOf(session).getNextStartedActivityForResult().intent;
		Session s = session(App.getSessionList(), 2);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals(s.getStartDate().getTime(), calendar.getLongExtra("beginTime", 0));
		assertEquals(s.getEndDate().getTime(), calendar.getLongExtra("endTime", 0));
		assertFalse(calendar.getBooleanExtra("allDay", true));
		assertEquals("Hall A", calendar.getStringExtra("eventLocation"));
		assertEquals("Designing for small screens", calendar.getStringExtra("title"));
		assertEquals("Layouts that survive every size", calendar.getStringExtra("description"));

		row(session.getWindow().getDecorView(), "Marek Zielinski").performClick();
		assertEquals(2, host.runUntilShown(ProfileActivity.class).getIntent().getIntExtra("ID", -1));
		// The list's own item click (keyboard, accessibility) opens the panelist of that row too.
		host.current.finish();
		host.runUntilShown(SessionActivity.class);
		ListView panelists = (ListView) session.findViewById(R.id.listview);
		View laura = row(session.getWindow().getDecorView(), "Laura Chen");
		// The id argument is 0 yet the profile opened is 3, so the panelist is chosen from the
		// row's position.
		panelists.performItemClick(laura, panelists.getPositionForView(laura), 0);
		assertEquals(3, host.runUntilShown(ProfileActivity.class).getIntent().getIntExtra("ID", -1));
	}

	@Test
	public void withoutAScheduleNowDoesNothing() throws Exception {
		signIn("ewa@example.com", "conference");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the network before the screen opens, so the schedule cannot load and the error
		// dialog shows.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host host = new Host(MainActivity.class);
		MainActivity main = main(host);
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Internet connection error")));
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(R.id.schedule_now));
		// With no schedule loaded, "Now" leaves the pager fragment in place and does nothing else.
		assertTrue(content(main, R.id.content_main) instanceof ScheduleViewPagerFragment);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onALargeScreenARestoredSessionPaneWaitsForTheSchedule() throws Exception {
		signIn("ewa@example.com", "conference");
		// The first screen is built directly so its state can be saved; the Host runs the app's
		// work until that screen's details pane shows the keynote.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		Host host = new Host(MainActivity.class);
		assertTrue(host.runUntil(() -> shows(first.get().findViewById(R.id.content_main_details), "Opening keynote")));
		Bundle state = new Bundle();
		// The saved state includes the details pane. The screen restored from it shows that pane
		// before any schedule exists, and the pane must fill once the schedule arrives.
		first.saveInstanceState(state).pause().stop().destroy();
		// The system brings the screen back from its saved state, the schedule then fills the pane.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		assertTrue(host.runUntil(() -> shows(restored.findViewById(R.id.content_main_details), "Opening keynote")));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onALargeScreenTheSessionOpensBesideTheSchedule() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		MainActivity main = main(host);
		View details = main.findViewById(R.id.content_main_details);
		// the first session of the first day
		assertTrue(host.runUntil(() -> shows(details, App.getSessionList().get(0).getTitle())));

		// A favourite changed there is kept when another session opens before the reply.
		int first = App.getSessionList().get(0).getId();
		// The favourite is toggled and another row is opened before the reply. The stored flag
		// must still end opposite to was, so the change is not lost.
		boolean was = PreferencesUtil.getInt("SESS_" + first) == 1;
		tap(main, R.id.session_btn_add_favourites);
		View row = row(main.findViewById(R.id.content_main), "Offline-first data sync");
		row.performClick();
		// Runs the pending fragment change now, so the details pane already holds the newly chosen
		// session.
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(host.runUntil(() -> shows(details, "Conflicts, queues and retries") && shows(details, "Tomasz Wojcik")));
		assertTrue(host.runUntil(() -> (PreferencesUtil.getInt("SESS_" + first) == 1) != was));
		assertTrue(content(main, R.id.content_main_details) instanceof SessionFragment);
		row = row(main.findViewById(R.id.content_main), "Offline-first data sync");
		// The chosen row is marked with the light grey selector colour.
		assertEquals(main.getResources().getColor(R.color.light_grey_selector), ((ColorDrawable) row.getBackground()).getColor());
		host.picture("main-xlarge");
	}

	@Test
	public void settingsEditTheProfileAndLogOutEndsTheSession() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		MainActivity main = main(host);
		// The token is kept to check later that the backend refuses it.
		String token = PreferencesUtil.getString("USER_TOKEN");
		main.onOptionsItemSelected(item(android.R.id.home));
		tap(main, R.id.list_settings_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_edit_btn).performClick();
		// The settings dialog opens the editor with "from" set to 1.
		assertEquals(1, host.runUntilShown(EditProfileActivity.class).getIntent().getIntExtra("from", 0));
		host.current.finish();
		host.runUntilShown(MainActivity.class);

		tap(main, R.id.list_settings_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_logout_btn).performClick();
		// Log-out kills the process and clears the stored user id and token.
		assertTrue(host.runUntil(() -> ShadowProcess.wasKilled(Process.myPid())));
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
		// The backend dropped the device and its session.
		HttpURLConnection old = (HttpURLConnection) new URL(NetworkUtils.SCHEDULE_SERVICE).openConnection();
		old.setRequestProperty("Authorization", "Basic " + token);
		assertEquals(3, parser.isError(old.getInputStream().readAllBytes()).getCode());

		// A fresh launch now stops at the PIN screen.
		new Host(StartActivity.class).runUntilShown(PinActivity.class);
	}

	@Test
	public void logOutEndsTheSessionAlsoWhenTheServerRefusesIt() throws Exception {
		Host host = openSchedule("ewa@example.com", "conference");
		MainActivity main = main(host);
		settle();
		// The server no longer knows the session and answers with an error
		Backend.reset();
		tap(main, R.id.list_settings_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_logout_btn).performClick();
		assertTrue(host.runUntil(() -> ShadowProcess.wasKilled(Process.myPid())));
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
	}

	@Test
	public void aSessionTheBackendNoLongerKnowsSendsBackToTheStart() throws Exception {
		signIn("ewa@example.com", "conference");
		// The backend is reset before launch, so the schedule request is answered with code 3 and
		// the app must start again from a new StartActivity.
		Backend.reset();
		Host host = new Host(StartActivity.class);
		Activity launched = host.current;
		// the splash opens the schedule, whose request is answered with code 3
		assertTrue(host.runUntil(() -> host.current instanceof StartActivity && host.current != launched));
		// Besides restarting, the stale user id and token are cleared, and the next screen is the
		// PIN entry.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
		host.runUntilShown(PinActivity.class);
	}
}
