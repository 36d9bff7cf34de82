/*
 * Tests push handling on the main screen of a signed-in attendee, run against the local test
 * backend under Robolectric. signedInMain signs in over the app's own web client, stores the
 * session in preferences and opens MainActivity. push hands a GCM message intent straight to
 * GCMBroadcastReceiver and drains the main looper, so each assertion sees the banner, badge or
 * notification the payload produced. devicesWithOneMore registers a throwaway device and reads the
 * backend's device count from its reply, before and after logout. messagesBadge finds the menu's
 * Messages row by its title rather than by position.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.jalvito.gcm.CommonUtilities;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/**
 * Push: the device's registration with the server, and the banners and badges of pushed messages and news, on the
 * main screen of a signed-in attendee.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

	/** Piotr's message to Ewa in the seed, as its push. */
	private static final String MESSAGE = "{\"type\":1,\"person_id\":7,\"person_name\":\"Piotr Lis\","
			+ "\"message_body\":\"Are you coming to the panel tomorrow?\",\"avatar_timestamp\":0}";

	@Before
	public void freshInstall() {
		// Clearing preferences and resetting the backend gives every test a fresh install with
		// only the seed data, so device counts and badges do not carry over between tests.
		PreferencesUtil.clearPreferences();
		Backend.reset();
	}

	@Test
	public void signedInDeviceIsRegisteredAndLogOutDeletesIt() throws Exception {
		Host host = signedInMain();
		String regId = GCMRegistrar.getRegistrationId(host.current);
		assertFalse(regId.isEmpty());
		assertEquals(regId, PreferencesUtil.getString("GCM_TOKEN"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(host.current));
		// The returned number counts the event's devices; 2 means the app's own registration plus
		// the probe just added.
		assertEquals("the app's device and this one", 2, devicesWithOneMore());

		tap(host.current, R.id.list_settings_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_logout_btn).performClick();
		// Logout ends by killing the app's process, so the test waits on that rather than on a
		// screen.
		assertTrue(host.runUntil(() -> ShadowProcess.wasKilled(Process.myPid())));
		// Still 2 after logout: the app's device was deleted, leaving the first probe plus this
		// second one.
		assertEquals("the last one and this one", 2, devicesWithOneMore());
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
	}

	@Test
	public void messageShowsTheBannerAndTheBadgeUntilTheConversationOpens() throws Exception {
		Host host = signedInMain();
		MainActivity main = (MainActivity) host.current;
		push(main, MESSAGE);

		View banner = main.findViewById(R.id.button_notification_ll);
		assertTrue(shows(banner, "New message from Piotr Lis"));
		assertTrue(shows(banner, "Are you coming to the panel tomorrow?"));
		assertEquals(View.VISIBLE, messagesBadge(main).getVisibility());
		// Advancing the clock by 400 ms lets the banner settle before the picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		host.picture("push-message");

		tap(main, R.id.button_notification_ll);
		PrivateConversationActivity conversation = host.runUntilShown(PrivateConversationActivity.class);
		assertTrue(host.runUntil(() -> shows(conversation, "Are you coming to the panel tomorrow?")));
		conversation.finish();
		host.runUntilShown(MainActivity.class);
		// The badge is read from the same main screen, which is resumed rather than recreated once
		// the conversation closes.
		assertTrue(host.runUntil(() -> messagesBadge(main).getVisibility() == View.GONE));
	}

	@Test
	public void messageInTheBackgroundPostsANotificationThatOpensTheConversation() throws Exception {
		Host host = signedInMain();
		// With the app sent home, the same payload must post a system notification instead of an
		// in-app banner.
		host.home();
		push(host.current, MESSAGE);

		NotificationManager manager = (NotificationManager) host.current.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("New message from Piotr Lis", shadowOf(posted.get(0)).getContentTitle().toString());
		// The notification's pending intent is unwrapped to the Intent it would start, so the host
		// can open it as a tap would.
		Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		host.open(opens);
		PrivateConversationActivity conversation = host.runUntilShown(PrivateConversationActivity.class);
		assertTrue(host.runUntil(() -> shows(conversation, "Are you coming to the panel tomorrow?")));
		conversation.onBackPressed();
		// Opened from a notification, the conversation has no main screen beneath it, so Back has
		// to start MainActivity explicitly.
		assertEquals(MainActivity.class.getName(), shadowOf(conversation).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newsShowsTheBannerForFiveSecondsAndTheBadgeUntilNewsOpens() throws Exception {
		Host host = signedInMain();
		MainActivity main = (MainActivity) host.current;
		String news = "{\"type\":3,\"news_id\":1,\"body\":\"Lunch is served on the first floor from 12:00.\"}";
		push(main, news);

		View banner = main.findViewById(R.id.button_notification_ll);
		assertTrue(shows(banner, "News"));
		assertTrue(shows(banner, "Lunch is served on the first floor from 12:00."));
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_news__exclamation).getVisibility());
		// At 4.5 s the banner must still show and at 5.1 s it must be gone, which brackets the
		// five-second display time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_news__exclamation).getVisibility());

		// The banner is gone by now, so a second push is needed before there is a banner to tap.
		push(main, news);
		tap(main, R.id.button_notification_ll);
		NewsActivity newsScreen = host.runUntilShown(NewsActivity.class);
		assertTrue(host.runUntil(() -> shows(newsScreen, "Lunch is served on the first floor from 12:00.")));
		// A message pushed while the news screen is in front must raise its banner there too.
		push(newsScreen, MESSAGE);
		assertTrue(shows(newsScreen.findViewById(R.id.button_notification_ll), "New message from Piotr Lis"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		host.picture("push-news-message");
		newsScreen.finish();
		host.runUntilShown(MainActivity.class);
		// Opening the news screen clears the news badge, which was still visible after the banner
		// timed out.
		assertEquals(View.GONE, main.findViewById(R.id.list_news__exclamation).getVisibility());
	}

	@Test
	public void bannersComeOnlyFromHoldersOfTheAppsPermission() throws Exception {
		Host host = signedInMain();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installing a second package and creating its context gives a real sender without the
		// app's permission.
		shadowOf(host.current.getPackageManager()).installPackage(other);
		Context otherApp = host.current.createPackageContext(other.packageName, 0);
		Intent[] screens = {
				new Intent(host.current, ProfileActivity.class).putExtra("ID", 7),
				new Intent(host.current, SessionActivity.class).putExtra("ID", 4) };
		// Both screens are checked because each registers its own receiver for the display action.
		for (Intent screen : screens) {
			host.open(screen);
			Activity shown = host.current;
			Intent banner = new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION).putExtra("type", 1).putExtra("id", 7)
					.putExtra("name", "Piotr Lis").putExtra("message", "New message from Piotr Lis").putExtra("body", "Hi");
			// another app, which lacks the app's C2D_MESSAGE permission
			otherApp.sendBroadcast(banner);
			// Broadcasts are delivered through the main looper, so it is drained before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(shown.getClass().getSimpleName(), shows(shown, "New message from Piotr Lis"));
			// The same intent, sent from the app's own context, must reach the receiver and show
			// the banner.
			shown.sendBroadcast(banner);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shown.getClass().getSimpleName(), shows(shown, "New message from Piotr Lis"));
		}
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void questionUpdateOnTheQuestionsScreenRefreshesItsQuestions() throws Exception {
		Host host = signedInMain();
		MainActivity main = (MainActivity) host.current;
		ListView menu = menu(main);
		// The third menu row opens the questions list; its fragment is kept so the check after the
		// tap can see it replaced.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		assertTrue(host.runUntil(() -> shows(main, "How do you test sync conflicts?")));
		Fragment questions = main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
		assertEquals("Recent", main.getSupportActionBar().getSelectedTab().getText());
		// The update's banner, once tapped, reloads the questions with the Best tab selected
		// instead of Recent.
		push(main, "{\"type\":2,\"session_id\":4,\"push_type\":1}");

		View banner = main.findViewById(R.id.button_notification_ll);
		assertTrue(shows(banner, "A question has new votes"));
		tap(main, R.id.button_notification_ll);
		assertTrue(host.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_main_details) != questions
				&& shows(main, "How do you test sync conflicts?")));
		assertEquals("Best", main.getSupportActionBar().getSelectedTab().getText());
		host.picture("push-question-best");
		// The banner hides once it has been tapped.
		assertEquals(View.GONE, banner.getVisibility());
	}

	/** Signs Ewa in through the app's WebServiceClient, as SignInActivity keeps it, and opens the main screen. */
	private Host signedInMain() throws Exception {
		// The password goes to the sign-in service as its SHA-1 hash, as it does from the sign-in
		// screen.
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", "2468");
		params.put("email", "ewa@example.com");
		params.put("password", Sha1.getHash("conference"));
		SignData data = new JSonParser().getSignData(WebServiceClient.doPost(NetworkUtils.SIGNIN_SERVICE, params));
		PreferencesUtil.putInt("USER_ID", data.getId());
		PreferencesUtil.putString("USER_TOKEN", data.getToken());
		// Event, API version and XLARGE are set by hand because signing in through the service
		// stores only what it returns.
		PreferencesUtil.putInt("EVENT_ID", 1);
		PreferencesUtil.putString("API_VERSION", "v1");
		PreferencesUtil.putBoolean("XLARGE", false);
		Host host = new Host(MainActivity.class);
		// The schedule's first session appearing marks the main screen as loaded.
		host.runUntil(() -> shows(host.current, "Opening keynote"));
		return host;
	}

	private static ListView menu(MainActivity main) {
		return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
	}

	/** The badge on the menu's Messages row. */
	private static View messagesBadge(MainActivity main) {
		ListView menu = menu(main);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			// Rows are matched by their title string, so reordering the menu does not break the
			// lookup; only rows currently laid out are searched.
			if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals(main.getString(R.string.messages_menu))) {
				return row.findViewById(R.id.row_exclamation);
			}
		}
		// Reaching this line means no laid-out row had the Messages title.
		throw new AssertionError("no Messages row in the menu");
	}

	/** The push service's part: GCM's receiver gets the message intent with the payload. */
	private static void push(Activity screen, String payload) {
		// The RECEIVE action and the message extra form the intent GCM delivers; calling onReceive
		// directly skips the real service.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra(CommonUtilities.EXTRA_MESSAGE, payload);
		new GCMBroadcastReceiver().onReceive(screen.getApplicationContext(), intent);
		// Draining the main looper runs the work the receiver posted, so the banner or
		// notification exists when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers one more device without a user; the backend's reply numbers it among the event's devices. */
	private static int devicesWithOneMore() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", "other-device");
		// Posting a registration id with no user token adds a device the app does not know about,
		// which makes the count observable.
		byte[] reply = WebServiceClient.doPost(CommonUtilities.SERVER_URL, params, false);
		return new JSONObject(new String(reply, "UTF-8")).getJSONObject("data").getInt("id");
	}
}
