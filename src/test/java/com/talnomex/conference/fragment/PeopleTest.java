/*
 * Robolectric tests that drive the People screen through the real app. Each test starts from
 * cleared preferences and a reset backend. It then signs in with a PIN POST through
 * WebServiceClient, launches the splash screen, picks People from the sliding menu and waits for
 * the first attendee page before it checks paging, search, profile intents or the large-screen
 * pane. Most waits poll with Host.runUntil. The exception is scrollToEnd, which always waits a
 * fixed 1.5 s, so a page request that must not happen has time to show. names() skips category
 * rows, so every count here is of people only.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.Screens.item;
import static com.talnomex.conference.Screens.lastToast;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract.Intents;
import android.view.View;
import android.widget.ListView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The people of the event from the sliding menu: attendees page by page, speakers by group, the search and a profile.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleTest {

	@Before
	public void freshInstall() {
		// Stored tokens and versions from an earlier test would otherwise carry over, so each test
		// begins with no signed-in user.
		PreferencesUtil.clearPreferences();
		// Resets the backend's data, so votes or other changes made by an earlier test do not
		// shift the counts asserted below.
		Backend.reset();
	}

	@Test
	public void attendeesPageAsTheListScrollsAndSpeakersComeByGroup() throws Exception {
		Host host = signedIn("2468");
		PeopleFragment people = openPeople(host);
		host.picture("people");
		// The first attendee page holds 15 people.
		assertEquals(15, names(people.list).size());

		// 18 attendees: the second page is short and ends the paging
		scrollToEnd(host, people.list);
		// The second page adds 3, giving 15 + 3 = 18.
		assertTrue(host.runUntil(() -> names(people.list).size() == 18));
		assertEquals("Robert Zurek", names(people.list).get(17));
		// Scrolling to the end again must not ask for a third page, so attendeesLoaded stays at
		// 18.
		scrollToEnd(host, people.list);
		assertEquals(18, people.attendeesLoaded.size());

		// Tab 1 lists speakers under the headers "Speakers" and "Featured speakers". Those header
		// rows are category rows, so names() leaves them out and the list below has four people.
		people.mTabHost.setCurrentTab(1);
		assertTrue(host.runUntil(() -> shows(host.current, "Anna Nowak")));
		assertEquals(Arrays.asList("Anna Nowak", "Marek Zielinski", "Laura Chen", "Tomasz Wojcik"), names(people.list));
		assertTrue(shows(host.current, "Speakers") && shows(host.current, "Featured speakers"));
		host.picture("people-speakers");

		people.mTabHost.setCurrentTab(0);
		// A refresh on the attendee tab starts again from the first page, so the list drops back
		// from 18 to 15.
		people.onOptionsItemSelected(item(R.id.people_refresh));
		assertTrue(host.runUntil(() -> names(people.list).size() == 15));
	}

	@Test
	public void searchReplacesTheListAndBackReturnsToTheAttendees() throws Exception {
		Host host = signedIn("2468");
		PeopleFragment people = openPeople(host);
		people.onOptionsItemSelected(item(R.id.people_search));
		// The search field exists only once the search item has been chosen, so the wait checks
		// for null before isShown.
		assertTrue(host.runUntil(() -> people.search != null && people.search.isShown()));

		people.search.setText("kite");
		// The matches replace the attendee list.
		assertTrue(host.runUntil(() -> names(people.list).equals(Arrays.asList("Ewa Kowalska", "Olga Sadowska", "Ewelina Zawadzka"))));
		host.picture("people-search");
		// the end of the matches loads no attendee page over them
		scrollToEnd(host, people.list);
		// Still 3 rows, so reaching the end of the matches started no paging.
		assertEquals(3, names(people.list).size());

		people.search.setText("ola");
		assertTrue(host.runUntil(() -> names(people.list).equals(Arrays.asList("Ola Zajac"))));
		people.search.setText("nobody");
		// With no match the screen shows the empty-list text instead of rows.
		assertTrue(host.runUntil(() -> shows(host.current, "No attendees")));

		// Back closes the search, clears the static searchEnabled flag and restores the first
		// attendee page. Paging then works again, so one scroll reaches 18.
		host.current.onBackPressed();
		assertTrue(host.runUntil(() -> names(people.list).size() == 15));
		assertFalse(PeopleFragment.searchEnabled);
		scrollToEnd(host, people.list);
		assertTrue(host.runUntil(() -> names(people.list).size() == 18));
	}

	@Test
	public void aProfileShowsThePersonAndItsButtonsSendTheirIntents() throws Exception {
		// The device is told it has telephony, because the test below taps the phone button.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Host host = signedIn("2468");
		PeopleFragment people = openPeople(host);

		tapRow(host, people.list, "Olga Sadowska");
		ProfileActivity profile = host.runUntilShown(ProfileActivity.class);
		host.picture("profile");
		for (String text : new String[] { "Olga Sadowska", "QA Analyst", "Kite Software", "Attendee", "+48 600 100 208" }) {
			assertTrue(text, shows(profile, text));
		}
		// This person has no email, so the email button is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.user_profile_email_btn).getVisibility());
		tap(profile, R.id.user_profile_phone_btn);
		Intent call = started(profile);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The shown number "+48 600 100 208" reaches the dial intent with its spaces removed, as
		// "tel:+48600100208".
		assertEquals("tel:+48600100208", call.getDataString());
		// ACTION_CALL starts a call without a dialer, so the manifest must request CALL_PHONE.
		assertTrue(Arrays.asList(profile.getPackageManager().getPackageInfo(profile.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).contains(Manifest.permission.CALL_PHONE));
		tap(profile, R.id.user_profile_add_contact_btn);
		Intent contact = started(profile);
		assertEquals(Intents.Insert.ACTION, contact.getAction());
		assertEquals("Olga Sadowska", contact.getStringExtra(Intents.Insert.NAME));
		assertEquals("QA Analyst", contact.getStringExtra(Intents.Insert.JOB_TITLE));
		assertEquals("+48600100208", contact.getStringExtra(Intents.Insert.PHONE));
		tap(profile, R.id.user_profile_private_msg_btn);
		Intent message = started(profile);
		assertEquals(PrivateConversationActivity.class.getName(), message.getComponent().getClassName());
		// The private-message intent carries the person's id as the "id" extra, here 8.
		assertEquals(8, message.getIntExtra("id", -1));
		assertEquals("Olga Sadowska", message.getStringExtra("name"));
		profile.finish();
		host.runUntilShown(MainActivity.class);

		tapRow(host, people.list, "Piotr Lis");
		profile = host.runUntilShown(ProfileActivity.class);
		// The reverse case: no phone number hides the phone button, and the email button sends
		// ACTION_SEND with the address in EXTRA_EMAIL.
		assertEquals(View.GONE, profile.findViewById(R.id.user_profile_phone_btn).getVisibility());
		tap(profile, R.id.user_profile_email_btn);
		Intent email = started(profile);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "piotr.lis@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		profile.finish();
		host.runUntilShown(MainActivity.class);

		// a speaker gets none of the four buttons
		people.mTabHost.setCurrentTab(1);
		host.runUntil(() -> shows(host.current, "Anna Nowak"));
		tapRow(host, people.list, "Anna Nowak");
		profile = host.runUntilShown(ProfileActivity.class);
		assertTrue(shows(profile, "Speaker") && shows(profile, "Brightline"));
		// All four contact buttons are checked one by one for a speaker's profile.
		for (int id : new int[] { R.id.user_profile_email_btn, R.id.user_profile_phone_btn, R.id.user_profile_add_contact_btn, R.id.user_profile_private_msg_btn }) {
			assertEquals(View.GONE, profile.findViewById(id).getVisibility());
		}
	}

	@Test
	public void aFailedOrDroppedPageIsAskedForAgainAndARecycledPanelistRowOpensItsPerson() throws Exception {
		Host host = signedIn("2468");
		PeopleFragment people = openPeople(host);
		String token = PreferencesUtil.getString("USER_TOKEN");
		// An invalid token makes the next page request fail with the session-expired toast instead
		// of loading rows.
		PreferencesUtil.putString("USER_TOKEN", "expired");
		scrollToEnd(host, people.list);
		assertEquals("Session expired, please sign in again", lastToast());
		// Once the token is restored, the same scroll asks for the failed page again and reaches
		// 18.
		PreferencesUtil.putString("USER_TOKEN", token);
		scrollToEnd(host, people.list);
		assertTrue(host.runUntil(() -> names(people.list).size() == 18));

		// the refreshed first page comes while the speakers are shown, so it is asked for again on the way back
		people.onOptionsItemSelected(item(R.id.people_refresh));
		people.mTabHost.setCurrentTab(1);
		scrollToEnd(host, people.list);
		people.mTabHost.setCurrentTab(0);
		assertTrue(host.runUntil(() -> names(people.list).size() == 15));

		// a session's panelists: the second row is drawn in the first one's recycled view
		UsersListAdapter panel = new UsersListAdapter(host.current, Arrays.asList(
				new Person(1, "Anna", "Nowak", "", "", "", Person.PersonTypeSpeaker, "", ""),
				new Person(2, "Marek", "Zielinski", "", "", "", Person.PersonTypeSpeaker, "", "")));
		// The view built for position 0 is passed back as convertView for position 1. The recycled
		// row must rebind its click to the second panelist, so the intent carries id 2.
		View row = panel.getView(1, panel.getView(0, null, people.list), people.list);
		row.findViewById(R.id.element_user_panelists_bg).performClick();
		// The panelist row uses the upper-case "ID" extra, not the "id" used by the
		// private-message intent.
		assertEquals(2, started(host.current).getIntExtra("ID", -1));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onALargeScreenTheProfileOpensInTheDetailsPane() throws Exception {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Host host = signedIn("2468");
		MainActivity main = (MainActivity) host.current;
		PeopleFragment people = openPeople(host);
		// On xlarge screens the details pane fills with a profile before any row is tapped.
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "Mobile Developer")));

		tapRow(host, people.list, "Olga Sadowska");
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "QA Analyst")));
		assertTrue(shows(main.contentDetails, "+48 600 100 208"));
		main.contentDetails.findViewById(R.id.user_profile_phone_btn).performClick();
		assertEquals("tel:+48600100208", started(main).getDataString());
		// The profile opened in the pane, not in a new activity, so the host still follows the
		// same MainActivity.
		assertTrue(host.current == main);
		host.picture("people-xlarge");
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in with a PIN through the app's own client, as the PIN screen does, and stores what the start screens store. */
	public static void signIn(String pin) throws Exception {
		// Stores the event settings the start screens would store, so MainActivity can start
		// directly after sign-in.
		PreferencesUtil.putInt("EVENT_ID", 1);
		PreferencesUtil.putString("EVENT_TOKEN", "YOUR_EVENT_TOKEN");
		PreferencesUtil.putString("API_VERSION", "v1");
		PreferencesUtil.putInt("COLOR", Color.rgb(50, 36, 11));
		ActionBarUtil.analizeColor(Color.rgb(50, 36, 11));
		// XLARGE is stored as false even in the xlarge test. There the layout comes from the
		// "xlarge" resource qualifier.
		PreferencesUtil.putBoolean("XLARGE", false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		JSonParser parser = new JSonParser();
		// The reply is parsed twice, once for the user id and once for the token.
		byte[] reply = post(NetworkUtils.PIN_SERVICE, params);
		PreferencesUtil.putInt("USER_ID", parser.getSignData(reply).getId());
		PreferencesUtil.putString("USER_TOKEN", parser.getSignData(reply).getToken());
	}

	/** Signs in and opens the app at its splash, which goes on to the schedule. */
	public static Host signedIn(String pin) throws Exception {
		signIn(pin);
		Host host = new Host(SplashActivity.class);
		MainActivity main = host.runUntilShown(MainActivity.class);
		assertTrue(host.runUntil(() -> shows(main, "Opening keynote")));
		return host;
	}

	/** A POST through the app's WebServiceClient, waiting for its reply. */
	public static byte[] post(String url, Map<String, String> params) throws Exception {
		// A one-element array lets the anonymous callback hand its result back to this method.
		final byte[][] reply = new byte[1][];
		WebServiceClient.doPost(url, params, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				reply[0] = response;
			}

			@Override
			public void onError(Exception exception) {
				// On error an empty array is stored instead of null, so the loop ends at once. A
				// timeout leaves null instead.
				reply[0] = new byte[0];
			}
		});
		// Polls up to 1000 × 20 ms, about 20 s, and idles the main looper each time because the
		// callback may be posted to the main thread. The method returns null if no reply arrives.
		for (int i = 0; i < 1000 && reply[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reply[0];
	}

	/** Chooses People in the sliding menu and waits for the first attendees. */
	public static PeopleFragment openPeople(Host host) {
		MainActivity main = (MainActivity) host.current;
		// The sliding menu lives in content_frame, and the chosen screen replaces whatever is in
		// content_main.
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Menu position 1 is People.
		menu.getListView().performItemClick(null, 1, 1);
		host.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof PeopleFragment);
		PeopleFragment people = (PeopleFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
		// Waits until the list exists and holds at least one person, so callers can assert on the
		// first page at once.
		assertTrue(host.runUntil(() -> people.list != null && names(people.list).size() > 0));
		return people;
	}

	/**
	 * Jumps to the last row, then waits the full 1.5 s. Callers check both that a page does load
	 * and that one does not, and a poll could not show that nothing happened.
	 */
	static void scrollToEnd(Host host, ListView list) {
		list.setSelection(list.getCount() - 1);
		long end = System.currentTimeMillis() + 1500;
		host.runUntil(() -> System.currentTimeMillis() > end);
	}

	/** Scrolls the person's row into view and taps it. */
	static void tapRow(Host host, ListView list, String name) {
		// Linear search over the adapter items for the first Person whose first and last name
		// joined by a space equal name.
		int at = 0;
		while (!(list.getItemAtPosition(at) instanceof Person) || !name.equals(((Person) list.getItemAtPosition(at)).getFirstName() + " " + ((Person) list.getItemAtPosition(at)).getLastName())) {
			at++;
		}
		final int position = at;
		// a list rebuilt as the screen comes back keeps its old scroll, so the scroll is repeated until the row is in view
		assertTrue(host.runUntil(() -> {
			// getChildAt takes an index among the laid-out rows, so the adapter position is
			// shifted by the first visible position.
			boolean shown = shows(list.getChildAt(position - list.getFirstVisiblePosition()), name);
			if (!shown) {
				list.setSelection(position);
			}
			return shown;
		}));
		list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
	}

	/** The intent the screen started, taken from the host, which follows only the app's own screens. */
	public static Intent started(android.app.Activity activity) {
		// Each call takes the next started intent off the shadow's queue, so consecutive calls
		// return the intents in the order they were started.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/**
	 * Collects "first last" for every non-category Person in adapter order, including rows not
	 * laid out on screen.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof Person && !((Person) o).isCategory()) {
				names.add(((Person) o).getFirstName() + " " + ((Person) o).getLastName());
			}
		}
		return names;
	}
}
