/*
 * Robolectric tests drive the app's private messages through its real screens: PIN sign-in, the
 * sliding menu, the conversation list fragment, the recipient picker and the conversation, on
 * phone and xlarge layouts. Each test starts from cleared preferences and a reset backend. Both
 * users' sessions live in the one process's preferences, so signedInAs swaps the stored id and
 * token to act as the other user, and the olga fields carry state from twelveNotesFromOlga into
 * olgaSends. Screens are read as strings by thread() and rows() and polled with Host.runUntil.
 * Failures come from turning the network off, writing broken cache files or storing an "expired"
 * token; reload() then clicks the error dialog's button with the network back on.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.Screens.lastToast;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static com.talnomex.conference.Screens.type;
import static com.talnomex.conference.activity.SignInJobsTest.network;
import static com.talnomex.conference.Screens.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvito.gcm.CommonUtilities;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PinActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.activity.SignInActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.model.Notification;
import com.talnomex.conferencepef.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/**
 * Private messages from the menu's Messages screen: the conversation list, choosing a recipient and a
 * conversation. Two users, Ewa and Olga, sign in through the app, so that one reads what the other sends.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

	/** Olga, on her own phone, and the thread in which she writes to Ewa; both sessions' tokens. */
	private Host olga;
	/**
	 * Olga's open conversation with Ewa, set in twelveNotesFromOlga; olgaSends types into it
	 * later, so it must be set first.
	 */
	private PrivateConversationActivity olgasThread;
	/**
	 * Each token is captured just after its sign-in, because the next sign-in overwrites
	 * USER_TOKEN in the shared preferences.
	 */
	private String olgasToken, ewasToken;

	/**
	 * Preferences and the backend are cleared before startApp, so the first start always sees a
	 * fresh install. The static searchEnabled is reset too, or one test's value would carry into
	 * the next.
	 */
	@Before
	public void freshInstall() {
		PreferencesUtil.clearPreferences();
		MessagesFragment.searchEnabled = false;
		Backend.reset();
		startApp();
	}

	@Test
	public void ewaWritesToOlgaAndOlgaReadsIt() throws Exception {
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		MessagesFragment list = openMessages(ewa);
		ewa.picture("messages-list");
		// The seeded conversations come newest first, each row read as name|age|last message.
		assertEquals(Arrays.asList("Piotr Lis|1 h|Are you coming to the panel tomorrow?", "Anna Nowak|2 h|Sure, see you at Hall A at 12:30."),
				rows(list.list));

		PrivateConversationActivity thread = writeTo(ewa, "olg", "Olga Sadowska");
		// A new partner's thread shows the empty state; sending with no text only raises a toast.
		assertTrue(shows(thread, "No Messages"));
		tap(thread, R.id.private_conversation_send_btn);
		assertEquals("Type in a message", lastToast());
		send(ewa, thread, "Hello Olga, lunch at 12?");
		ewa.picture("thread");
		assertEquals(Arrays.asList("> Hello Olga, lunch at 12?"), thread(thread));
		thread.onBackPressed();
		// Back on the list, a refresh moves the new conversation to the top; the loop polls until
		// the first row is Olga's.
		ewa.runUntil(() -> rows(list.list).toString().startsWith("[Olga Sadowska"));
		assertEquals("Olga Sadowska|0 min|Hello Olga, lunch at 12?", rows(list.list).get(0));
		// Karol takes no private messages: his thread has no input row
		PrivateConversationActivity karol = writeTo(ewa, "karol", "Karol Nowicki");
		// A partner with private messages off gets a thread without a visible input field.
		assertTrue(!karol.findViewById(R.id.private_conversation_text).isShown());

		// A second sign-in in the same process: the preferences now hold Olga's session, so her
		// list is loaded as Olga.
		Host olga = signIn("8642", "olga@example.com", "olga");
		MessagesFragment olgasList = openMessages(olga);
		assertEquals("Ewa Kowalska|0 min|Hello Olga, lunch at 12?", rows(olgasList.list).get(0));
		tapRow(olgasList.list, "Ewa Kowalska");
		PrivateConversationActivity olgasThread = olga.runUntilShown(PrivateConversationActivity.class);
		// "footer" marks a row without message text, so waiting for it to go waits until only
		// messages are listed.
		olga.runUntil(() -> thread(olgasThread).size() == 1 && !thread(olgasThread).contains("footer"));
		assertEquals(Arrays.asList("< Hello Olga, lunch at 12?"), thread(olgasThread));
	}

	@Test
	public void newerMessagesMergeInTimeOrderAndOlderPagesLoadWithoutRepeatsToTheEnd() throws Exception {
		// Of twelve notes only the latest ten (3 to 12) come in the first page.
		Host ewa = twelveNotesFromOlga();
		MessagesFragment list = openMessages(ewa);
		tapRow(list.list, "Olga Sadowska");
		PrivateConversationActivity thread = ewa.runUntilShown(PrivateConversationActivity.class);
		ewa.runUntil(() -> thread(thread).size() == 10 && !thread(thread).contains("footer"));
		assertEquals(notes(3, 12), thread(thread));

		// Olga, on her own phone, writes twice; Ewa's phone gets the push for the second one
		olgaSends("Are you there?", "Lunch?");
		// Only the second message has a push, yet both appear in order, so the push makes the
		// thread fetch everything newer rather than append the push's body.
		CommonUtilities.displayMessage(thread, push("Lunch?"));
		ewa.runUntil(() -> thread(thread).size() == 12 && !thread(thread).contains("footer"));
		List<String> expected = notes(3, 12);
		expected.addAll(Arrays.asList("< Are you there?", "< Lunch?"));
		assertEquals(expected, thread(thread));

		// Reaching the top loads the older page, and notes 1 and 2 are put before note 3.
		scrollToTop(ewa, thread);
		ewa.runUntil(() -> thread(thread).size() == 14 && !thread(thread).contains("footer"));
		expected.addAll(0, notes(1, 2));
		assertEquals(expected, thread(thread));
		ewa.picture("thread-older");
		// A second scroll to the top adds nothing, so the end of the history was reached and no
		// note repeats.
		scrollToTop(ewa, thread);
		assertEquals(expected, thread(thread));
	}

	@Test
	public void aFailedLoadKeepsTheThreadAndItsReloadRepeatsTheSameLoad() throws Exception {
		Host ewa = twelveNotesFromOlga();
		MessagesFragment list = openMessages(ewa);
		// No network and a broken offline file: the thread opens empty, with a reload
		Files.write(new File(SDCardUtil.getContentDir(App.getContext()), "messages.json").toPath(), "{".getBytes());
		network(false);
		tapRow(list.list, "Olga Sadowska");
		PrivateConversationActivity thread = ewa.runUntilShown(PrivateConversationActivity.class);
		// The error comes while the thread is still empty; after the reload the first ten notes
		// arrive.
		reload(ewa, thread, new ArrayList<String>());
		assertTrue(shows(thread, "No Messages"));
		ewa.runUntil(() -> thread(thread).size() == 10 && !thread(thread).contains("footer"));
		List<String> expected = notes(3, 12);
		assertEquals(expected, thread(thread));

		// Olga writes again; the refresh for her push fails, and its reload appends her message
		olgaSends("Are you there?");
		// olgaSends sent with the network on; it is cut only for the refresh that Ewa's push
		// starts.
		network(false);
		CommonUtilities.displayMessage(thread, push("Are you there?"));
		reload(ewa, thread, expected);
		// The reload repeats the failed newer-messages load, so 10 rows become 11 with Olga's new
		// message last.
		ewa.runUntil(() -> thread(thread).size() == 11);
		expected.add("< Are you there?");
		assertEquals(expected, thread(thread));

		// The older page fails, then comes with the reload
		network(false);
		scrollToTop(ewa, thread);
		// The failed older page left the thread as it was; its reload prepends notes 1 and 2,
		// giving 13.
		reload(ewa, thread, expected);
		ewa.runUntil(() -> thread(thread).size() == 13 && !thread(thread).contains("footer"));
		expected.addAll(0, notes(1, 2));
		assertEquals(expected, thread(thread));
	}

	/** Olga writes twelve notes to Ewa, then Ewa signs in. */
	private Host twelveNotesFromOlga() {
		// Olga signs in first and writes; each send waits for its row, so all twelve are stored
		// before Ewa signs in.
		olga = signIn("8642", "olga@example.com", "olga");
		openMessages(olga);
		olgasThread = writeTo(olga, "kowalska", "Ewa Kowalska");
		for (int i = 1; i <= 12; i++) {
			send(olga, olgasThread, "Note " + i);
		}
		olgasToken = PreferencesUtil.getString("USER_TOKEN");
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		ewasToken = PreferencesUtil.getString("USER_TOKEN");
		return ewa;
	}

	/** Olga writes to Ewa again, signed in on her own phone. */
	private void olgaSends(String... bodies) {
		// Olga's id and token are put back only for her sends; without the switch back, Ewa's
		// later loads would run as Olga.
		signedInAs(8, olgasToken);
		for (String body : bodies) {
			send(olga, olgasThread, body);
		}
		signedInAs(5, ewasToken);
	}

	/** Waits for the connection error, checks what the thread shows, and taps reload with the network back. */
	private static void reload(Host host, Activity screen, List<String> shown) {
		// Waits for the shown dialog to hold the connection error; runUntil's result is asserted,
		// so a dialog that never comes fails here.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Internet connection error")));
		// While the error is up the thread must still show what it had before the failure.
		assertEquals(shown, thread(screen));
		// The network comes back before the click, so the repeated load can succeed.
		network(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
	}

	/** The push that a new message from Olga brings. */
	private static Notification push(String body) {
		Notification push = new Notification();
		// Person id 8 and the name match Olga, as olgaSends signs in as 8; type 1 is also used by
		// the push in the offline cache test.
		push.setType(1);
		push.setPersonId(8);
		push.setPersonName("Olga Sadowska");
		push.setMessageBody(body);
		return push;
	}

	@Test
	public void theSearchFiltersOnceForEachChangeAndChatOffHidesTheList() throws Exception {
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		MessagesFragment list = openMessages(ewa);
		// A one-slot array, so the observer's anonymous class can count the adapter's change
		// notices.
		final int[] changes = { 0 };
		list.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		tap(ewa.current, R.id.messages_search);
		ewa.runUntil(() -> list.search.isShown());
		list.search.setText("nowak");
		// Setting the text once must notify exactly once, so the filter does not run twice for one
		// change.
		assertEquals(1, changes[0]);
		ewa.runUntil(() -> rows(list.list).size() == 1);
		assertEquals(Arrays.asList("Anna Nowak|2 h|Sure, see you at Hall A at 12:30."), rows(list.list));
		// "nowakx" matches no one: the empty text shows and the count reaches 2.
		list.search.setText("nowakx");
		ewa.runUntil(() -> shows(ewa.current, "No messages"));
		assertEquals(2, changes[0]);
		tap(ewa.current, R.id.search_clear_button);
		assertTrue(ewa.runUntil(() -> rows(list.list).size() == 2));
		assertTrue(!shows(ewa.current, "No messages"));
		// Back closes the search field while the list stays open.
		ewa.current.onBackPressed();
		assertTrue(ewa.runUntil(() -> !list.search.isShown()));

		// Olga, on her phone, turns private messages off in her profile, then opens Messages
		Host olga = signIn("8642", "olga@example.com", "olga");
		tap(olga.current, R.id.list_settings_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_edit_btn).performClick();
		EditProfileActivity profile = olga.runUntilShown(EditProfileActivity.class);
		olga.runUntil(() -> shows(profile, "Sadowska"));
		// Toggling chat off and saving with done; afterwards Messages shows the disabled text and
		// has no new-message item.
		tap(profile, R.id.edit_profile_chat_enabled);
		profile.onOptionsItemSelected(item(R.id.done));
		olga.runUntilShown(MainActivity.class);
		openMessages(olga);
		assertTrue(shows(olga.current, "Chat is disabled"));
		olga.picture("chat-off");
		assertTrue(olga.current.findViewById(R.id.messages_add) == null);
	}

	@Test
	public void thePickerShowsTheLatestSearchAndPagesOnAfterAFailedPage() throws Exception {
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		openMessages(ewa);
		tap(ewa.current, R.id.messages_add);
		PrivateMessageRecipientActivity picker = ewa.runUntilShown(PrivateMessageRecipientActivity.class);
		ListView people = (ListView) picker.findViewById(R.id.listview);
		// The first page gives the ListView 11 items; the second brings it to 19.
		ewa.runUntil(() -> people.getCount() == 11);
		// the server refuses the second page once; the next scroll to the end asks again
		String token = PreferencesUtil.getString("USER_TOKEN");
		// An expired token makes the server refuse the second page with the session toast; the
		// real token is then put back so the next scroll to the end asks again.
		PreferencesUtil.putString("USER_TOKEN", "expired");
		PeopleTest.scrollToEnd(ewa, people);
		assertEquals("Session expired, please sign in again", lastToast());
		PreferencesUtil.putString("USER_TOKEN", token);
		PeopleTest.scrollToEnd(ewa, people);
		assertTrue(ewa.runUntil(() -> people.getCount() == 19));

		// a search cleared before its reply comes leaves the attendees shown
		tap(picker, R.id.news_search);
		ewa.runUntil(() -> picker.findViewById(R.id.search_edit_text) != null);
		type(picker, R.id.search_edit_text, "olg");
		// The search is cleared at once; the scroll afterwards shows the count stays 19, so the
		// stale reply did not replace the attendees.
		type(picker, R.id.search_edit_text, "");
		PeopleTest.scrollToEnd(ewa, people);
		assertEquals(19, people.getCount());
	}

	@Test
	public void offlineACutCacheShowsTheErrorAndAnOldCacheGivesWayToTheNextUpdate() throws Exception {
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		MessagesFragment list = openMessages(ewa);
		Path cache = new File(SDCardUtil.getContentDir(ewa.current), "conversations.json").toPath();
		String saved = new String(Files.readAllBytes(cache), StandardCharsets.UTF_8);
		// a cut-off cache is no cache, so the error with its reload is shown
		network(false);
		// The first 40 characters of the saved cache are unparseable, so it counts as no cache:
		// the empty text and the error dialog are shown.
		Files.write(cache, saved.substring(0, 40).getBytes(StandardCharsets.UTF_8));
		list.refreshMessages();
		assertTrue(ewa.runUntil(() -> shows(ewa.current, "No messages") && ShadowDialog.getLatestDialog().isShowing()));
		ShadowDialog.getLatestDialog().dismiss();

		// an older cache is shown until the next push's update
		Files.write(cache, saved.replace("Are you coming to the panel tomorrow?", "Old note").getBytes(StandardCharsets.UTF_8));
		list.refreshMessages();
		assertTrue(ewa.runUntil(() -> rows(list.list).size() == 2 && rows(list.list).get(0).endsWith("Old note")));
		network(true);
		Notification push = new Notification();
		push.setType(1);
		// Person id 7 pushes as Piotr Lis; with the network back, the push's update replaces the
		// cached "Old note".
		push.setPersonId(7);
		push.setPersonName("Piotr Lis");
		push.setMessageBody("Are you coming to the panel tomorrow?");
		CommonUtilities.displayMessage(ewa.current, push);
		assertTrue(ewa.runUntil(() -> rows(list.list).get(0).endsWith("Are you coming to the panel tomorrow?")));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onALargeScreenThePickerShowsTheLatestSearchAndMayBeLeftWhileSearching() throws Exception {
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		MessagesFragment list = openMessages(ewa);
		// On xlarge the picker and the conversation open in the details pane beside the list.
		View details = ewa.current.findViewById(R.id.content_main_details);
		tap(ewa.current, R.id.messages_add);
		ewa.runUntil(() -> shows(details, "Zofia Krol"));
		type(ewa.current, R.id.private_conversation_recipient_name, "kowal");
		// The recipient field sits in the activity itself; typing then clearing must leave the
		// full attendee list after scrolling to its end.
		type(ewa.current, R.id.private_conversation_recipient_name, "");
		PeopleTest.scrollToEnd(ewa, (ListView) details.findViewById(R.id.listview));
		assertTrue(shows(details, "Zofia Krol"));

		// a conversation chosen while a search is on its way
		type(ewa.current, R.id.private_conversation_recipient_name, "olg");
		// A conversation tapped while the "olg" search is pending must still open in the details
		// pane with its one message.
		tapRow(list.list, "Piotr Lis");
		assertTrue(ewa.runUntil(() -> thread(details).size() == 1 && !thread(details).contains("footer")));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onALargeScreenTheConversationOpensBesideTheList() throws Exception {
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		MessagesFragment list = openMessages(ewa);
		View details = ewa.current.findViewById(R.id.content_main_details);
		// Without any tap, the first conversation (Piotr Lis) opens beside the list.
		ewa.runUntil(() -> thread(details).size() == 1 && !thread(details).contains("footer"));
		assertEquals(Arrays.asList("< Are you coming to the panel tomorrow?"), thread(details));

		type(ewa.current, R.id.private_conversation_edit_text, "Yes, see you there");
		tap(ewa.current, R.id.private_conversation_send_btn);
		// One send updates both panes: the list's top row and the thread.
		ewa.runUntil(() -> rows(list.list).size() == 2 && rows(list.list).get(0).endsWith("Yes, see you there"));
		ewa.runUntil(() -> thread(details).size() == 2 && !thread(details).contains("footer"));
		assertEquals(Arrays.asList("< Are you coming to the panel tomorrow?", "> Yes, see you there"), thread(details));
		ewa.picture("messages-xlarge");

		tap(ewa.current, R.id.messages_add);
		ewa.runUntil(() -> shows(details, "Zofia Krol"));
		type(ewa.current, R.id.private_conversation_recipient_name, "olg");
		// Waits until the search result replaces the first page, so the only row shown is Olga.
		ewa.runUntil(() -> shows(details, "Olga Sadowska") && !shows(details, "Zofia Krol"));
		tapRow((ViewGroup) details.findViewById(R.id.listview), "Olga Sadowska");
		ewa.runUntil(() -> shows(details, "No messages"));
		send(ewa, ewa.current, "Hi Olga");
		ewa.runUntil(() -> rows(list.list).toString().startsWith("[Olga Sadowska") && thread(details).equals(Arrays.asList("> Hi Olga")));
		assertEquals(Arrays.asList("> Hi Olga"), thread(details));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onALargeScreenFailedLoadsKeepTheThreadAndOlderPagesLoadWithoutRepeats() throws Exception {
		// Olga, on her phone, writes 51 notes to Ewa
		signIn("8642", "olga@example.com", "olga");
		// Posted straight to the service for Ewa (id 5) with Olga's session, much faster than
		// typing 51 notes.
		for (int i = 1; i <= 51; i++) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", "Note " + i);
			WebServiceClient.doPost(NetworkUtils.MESSAGES_SERVICE + 5, params);
		}
		Host ewa = signIn("2468", "ewa@example.com", "conference");
		String ewasToken = PreferencesUtil.getString("USER_TOKEN");
		MessagesFragment list = openMessages(ewa);
		Activity main = ewa.current;
		// On xlarge a page holds 25 messages, so notes 27 to 51 come first.
		ewa.runUntil(() -> thread(main).size() == 25 && !thread(main).contains("footer"));
		List<String> expected = notes(27, 51);
		assertEquals(expected, thread(main));

		ScrollView scroll = main.findViewById(R.id.private_conversation_scroll);
		// The session has expired: the older page is refused; signed in again, it loads
		signedInAs(5, "expired");
		toTop(scroll);
		ewa.runUntil(() -> !thread(main).contains("footer"));
		assertEquals(expected, thread(main));
		signedInAs(5, ewasToken);
		toTop(scroll);
		ewa.runUntil(() -> thread(main).size() == 50 && !thread(main).contains("footer"));
		expected.addAll(0, notes(2, 26));
		assertEquals(expected, thread(main));

		network(false);
		toTop(scroll);
		// Offline, the last older page fails; its reload prepends note 1, giving 51.
		reload(ewa, main, expected);
		ewa.runUntil(() -> thread(main).size() == 51 && !thread(main).contains("footer"));
		expected.add(0, "< Note 1");
		assertEquals(expected, thread(main));

		// No network and a broken offline file: another thread opens empty, with a reload
		Files.write(new File(SDCardUtil.getContentDir(App.getContext()), "messages.json").toPath(), "{".getBytes());
		network(false);
		// The broken offline file and no network make Piotr Lis's thread open empty with a reload.
		tapRow(list.list, "Piotr Lis");
		reload(ewa, main, new ArrayList<String>());
		ewa.runUntil(() -> thread(main).size() == 1 && !thread(main).contains("footer"));
		assertEquals(Arrays.asList("< Are you coming to the panel tomorrow?"), thread(main));
	}

	/** A scroll a little down and back to the top of the thread. */
	private static void toTop(ScrollView scroll) {
		// Going down first makes the return to 0 a real scroll change even when the view already
		// sits at the top.
		scroll.scrollTo(0, 500);
		scroll.scrollTo(0, 0);
	}

	/** The first start on this device: the event's configuration and colours, up to the PIN screen. */
	private static void startApp() {
		// Runs StartActivity until the PIN screen opens.
		new Host(StartActivity.class).runUntilShown(PinActivity.class);
	}

	private static Host signIn(String pin, String email, String password) {
		// Starts SignInActivity directly, with the event PIN as an extra, then signs in from the
		// menu item and waits for MainActivity.
		Host host = new Host(new Intent(Intent.ACTION_MAIN).setClassName("com.talnomex.conferencepef", SignInActivity.class.getName())
				.putExtra("pin", pin));
		type(host.current, R.id.sign_in_email, email);
		type(host.current, R.id.sign_in_password, password);
		((SignInActivity) host.current).onOptionsItemSelected(item(R.id.sign_in));
		host.runUntilShown(MainActivity.class);
		return host;
	}

	/** The same phone's app as used by the other user (each user has a phone of their own). */
	private static void signedInAs(int id, String token) {
		// Both values are read from the shared preferences, so writing them switches whose session
		// the app's requests use.
		PreferencesUtil.putInt("USER_ID", id);
		PreferencesUtil.putString("USER_TOKEN", token);
	}

	/** Chooses Messages in the sliding menu and waits for the list. */
	private static MessagesFragment openMessages(Host host) {
		MainActivity main = (MainActivity) host.current;
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Clicks the menu list's position 3 with a null view, then waits for MessagesFragment to
		// fill content_main.
		menu.getListView().performItemClick(null, 3, 3);
		host.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MessagesFragment);
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
		// Waits for the first load and the new-message item, or for the disabled-chat text, which
		// has no such item.
		host.runUntil(() -> (messages.firstLoaded && main.findViewById(R.id.messages_add) != null) || shows(main, "Chat is disabled"));
		return messages;
	}

	/** The new-message item, a search in the recipient picker and a tap on the person found. */
	private static PrivateConversationActivity writeTo(Host host, String query, String name) {
		tap(host.current, R.id.messages_add);
		PrivateMessageRecipientActivity picker = host.runUntilShown(PrivateMessageRecipientActivity.class);
		// "Kowalska" in the picker shows its first page has come before searching.
		host.runUntil(() -> shows(picker, "Kowalska"));
		// A phone searches from the action bar only
		assertNull(picker.findViewById(R.id.private_conversation_recipient_name));
		tap(picker, R.id.news_search);
		host.runUntil(() -> picker.findViewById(R.id.search_edit_text) != null);
		type(picker, R.id.search_edit_text, query);
		// Waits for the search to narrow the list to one row before tapping the name.
		host.runUntil(() -> rows((ViewGroup) picker.findViewById(R.id.listview)).size() == 1);
		tapRow((ViewGroup) picker.findViewById(R.id.listview), name);
		PrivateConversationActivity thread = host.runUntilShown(PrivateConversationActivity.class);
		// The thread is ready once it shows either its empty state or at least one message.
		host.runUntil(() -> thread.findViewById(R.id.no_data_ll).isShown() || thread(thread).size() > 0);
		return thread;
	}

	private static void send(Host host, Activity screen, String text) {
		// The row count before sending; the wait then ends when exactly one row has been added and
		// no footer is left.
		int before = thread(screen.getWindow().getDecorView()).size();
		type(screen, R.id.private_conversation_edit_text, text);
		tap(screen, R.id.private_conversation_send_btn);
		host.runUntil(() -> thread(screen).size() == before + 1 && !thread(screen).contains("footer"));
	}

	private static void scrollToTop(Host host, Activity screen) {
		ScrollView scroll = screen.findViewById(R.id.private_conversation_scroll);
		// Scrolls down first and waits for a real offset, so the later jump to 0 is a change the
		// thread can react to.
		scroll.fullScroll(View.FOCUS_DOWN);
		host.runUntil(() -> scroll.getScrollY() > 10);
		scroll.scrollTo(0, 0);
	}

	private static List<String> notes(int from, int to) {
		List<String> notes = new ArrayList<String>();
		// Both ends are inclusive, so notes(3, 12) gives ten entries, "< Note 3" to "< Note 12",
		// as the partner's messages.
		for (int i = from; i <= to; i++) {
			notes.add("< Note " + i);
		}
		return notes;
	}

	/** The thread as shown: "<" for the partner's messages on the left, ">" for one's own on the right. */
	private static List<String> thread(Activity screen) {
		return thread(screen.getWindow().getDecorView());
	}

	private static List<String> thread(View root) {
		List<String> shown = new ArrayList<String>();
		// A missing list yields an empty result instead of failing.
		ViewGroup rows = root.findViewById(R.id.private_conversation_message_list);
		for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			TextView text = row.findViewById(R.id.element_private_message_text);
			// A row whose first child is an ImageView is marked as the partner's ("< "), any other
			// as one's own ("> ").
			shown.add(text == null ? "footer" : (((ViewGroup) row).getChildAt(0) instanceof ImageView ? "< " : "> ") + text.getText());
		}
		return shown;
	}

	/** The texts of a list's rows, each row's texts joined by "|". */
	private static List<String> rows(ViewGroup list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String text = text(list.getChildAt(i));
			// Rows with no visible text, such as hidden ones, are skipped.
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		return texts;
	}

	private static String text(View view) {
		// A hidden view and all of its children count as empty.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder joined = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = text(((ViewGroup) view).getChildAt(i));
			// The bar goes only between non-empty texts: children "Piotr Lis", "" and "1 h" give
			// "Piotr Lis|1 h". A view that is neither TextView nor ViewGroup gives "".
			joined.append(joined.length() > 0 && !text.isEmpty() ? "|" : "").append(text);
		}
		return joined.toString();
	}

	private static void tapRow(ViewGroup list, String text) {
		// Clicks the first row showing the text; if none shows it, the test fails with the text it
		// looked for.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}
}
