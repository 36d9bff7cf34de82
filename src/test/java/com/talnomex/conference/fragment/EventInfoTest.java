/*
 * Tests the event information reached from row 4 of MainActivity's sliding menu, and the news
 * opened from it, against the Backend. Most tests start through openEventInfo, which stores an
 * event token, runs start-up until the PIN or welcome screen, signs in through the app's own web
 * client and opens MainActivity on the event info. They then tap buttons and check the text,
 * pictures, map and started intents of each screen. Helpers write the cached eventinfo.json copy
 * with its version, cut the network, turn or restore the activity, and find views by text, while
 * large-screen tests check that the same screens open in the content_main_details pane.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static com.talnomex.conference.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoContactsActivity;
import com.talnomex.conference.activity.EventInfoDirectionsActivity;
import com.talnomex.conference.activity.EventInfoPlaceActivity;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PinActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * The event information from the menu (the hub, about, directions and places, contacts and sponsors) and the news.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventInfoTest {

	/**
	 * Each test starts with empty preferences and a reset Backend, so cached versions, tokens and
	 * the user id from another test cannot steer it.
	 */
	@Before
	public void freshInstall() {
		PreferencesUtil.clearPreferences();
		Backend.reset();
	}

	@Test
	public void hubShowsTheMainSponsorAndAboutShowsTheEvent() throws Exception {
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		ImageView avatar = host.view(R.id.event_info_sponsor_avatar);
		// Brightline (id 1) is the main sponsor; its picture is asked for at the avatar's width
		String key = (Customization.STATIC_SPONSOR + "1/" + avatar.getWidth() + ".jpg").hashCode() + "1";
		// The key is the hash of the sponsor picture's path for sponsor 1 at the avatar's measured
		// width, followed by "1"; comparing with == waits until the avatar shows the very bitmap
		// object held in ImageManager's memory cache, not merely an equal image.
		assertTrue(host.runUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() == ImageManager.getInstance().getBitmapFromMemCache(key)));
		host.picture("event-info");

		tap(host.current, R.id.event_info_sponsor_avatar_clickable);
		EventInfoSponsorDetailsActivity sponsor = host.runUntilShown(EventInfoSponsorDetailsActivity.class);
		assertTrue(host.runUntil(() -> shows(sponsor, "Mobile platforms for banks and shops.")));
		withText(sponsor, "+48 22 400 40 40").performClick();
		// The number is shown with spaces but dialled as a tel: URI without them; started() takes
		// the intent the screen launched.
		assertEquals("tel:+48224004040", started(sponsor).getDataString());
		sponsor.finish();
		host.runUntilShown(MainActivity.class);
		tap(host.current, R.id.event_info_about_btn);
		EventInfoAboutActivity about = host.runUntilShown(EventInfoAboutActivity.class);
		assertTrue(shows(about, "Mobile Dev Days"));
		assertTrue(shows(about, "Two days of talks, panels and workshops"));
		host.picture("event-info-about");
	}

	@Test
	public void directionsListThePlacesAndAPlaceShowsItsButtonsAndMap() throws Exception {
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		tap(host.current, R.id.event_info_directions_btn);
		EventInfoDirectionsActivity directions = host.runUntilShown(EventInfoDirectionsActivity.class);
		assertTrue(shows(directions, "The conference takes place in two buildings"));
		assertTrue(shows(directions, "Riverside Hotel"));
		host.picture("event-info-directions");

		withText(directions, "Main stage, Hall A and Room B").performClick();
		EventInfoPlaceActivity place = host.runUntilShown(EventInfoPlaceActivity.class);
		assertTrue(shows(place, "Expo Hall"));
		assertTrue(shows(place, "Marszalkowska 1, Warsaw"));
		// The map must show its single pin at the centre, checked by drawing the map into a bitmap
		// in assertPinAtTheCentre.
		assertPinAtTheCentre(host.view(R.id.mapview));
		host.picture("event-info-place");

		tap(place, R.id.directions_info_www);
		assertEquals("http://www.example.com/venue", started(place).getDataString());
		tap(place, R.id.directions_info_email);
		assertArrayEquals(new String[] { "venue@example.com" }, started(place).getStringArrayExtra(Intent.EXTRA_EMAIL));
		tap(place, R.id.directions_info_open_in_maps);
		Intent maps = started(place);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// Opening in maps sends a VIEW intent whose destination parameter is the place's latitude
		// and longitude.
		assertEquals("http://maps.google.com/maps?daddr=52.2297,21.0122", maps.getDataString());

		// The hotel has neither e-mail nor website
		place.finish();
		// Finishing the place returns to the same directions activity, so its list can be clicked
		// again for the second place.
		host.runUntilShown(EventInfoDirectionsActivity.class);
		withText(directions, "Partner hotel and evening party").performClick();
		place = host.runUntilShown(EventInfoPlaceActivity.class);
		assertTrue(shows(place, "Wybrzeze 5, Warsaw"));
		// A place without e-mail shows no e-mail label, and one without a website hides that
		// button as GONE rather than leaving it empty.
		assertFalse(shows(place, "E-mail"));
		assertEquals(View.GONE, place.findViewById(R.id.directions_info_www).getVisibility());
		tap(place, R.id.directions_info_phone);
		assertEquals("tel:+48222002020", started(place).getDataString());
	}

	@Test
	public void withOnePlaceDirectionsOpensThatPlace() throws Exception {
		Host host = openEventInfo("WORKSHOP_EVENT_TOKEN");
		tap(host.current, R.id.event_info_directions_btn);
		// This event has only one place, so the directions button goes straight to that place's
		// screen instead of the list.
		EventInfoPlaceActivity place = host.runUntilShown(EventInfoPlaceActivity.class);
		assertTrue(shows(place, "Tech Campus"));
		assertTrue(shows(place, "Rynek 1, Krakow"));
		assertPinAtTheCentre(host.view(R.id.mapview));
	}

	@Test
	public void contactsShowTheContactTextAndTheirButtons() throws Exception {
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		tap(host.current, R.id.event_info_contact_btn);
		EventInfoContactsActivity contacts = host.runUntilShown(EventInfoContactsActivity.class);
		assertEquals("Questions? Our team is here to help.", ((TextView) host.view(R.id.event_info_contacts_text)).getText().toString());
		assertTrue(shows(contacts, "Registration desk"));
		assertTrue(shows(contacts, "Press office"));
		assertTrue(shows(contacts, "press@example.com"));
		host.picture("event-info-contacts");

		withText(contacts, "+48 22 300 30 30").performClick();
		Intent call = started(contacts);
		// Contacts place a call with ACTION_CALL, and an address opens ACTION_SEND with the
		// address in EXTRA_EMAIL as a one-element array.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+48223003030", call.getDataString());
		withText(contacts, "press@example.com").performClick();
		Intent mail = started(contacts);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "press@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void sponsorsShowTheGroupsAndASponsorItsDetails() throws Exception {
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		tap(host.current, R.id.event_info_sponsors_btn);
		EventInfoSponsorsActivity sponsors = host.runUntilShown(EventInfoSponsorsActivity.class);
		ListView list = host.view(R.id.schedule_list);
		// The count includes group headings as well as sponsors: row 0 is a heading, so child 1 is
		// the first gold sponsor and child 2 the second.
		assertEquals(6, list.getCount());
		assertTrue(shows(sponsors, "Gold sponsors"));
		host.picture("event-info-sponsors");

		// Syncly, the second of the gold sponsors: a website only
		list.getChildAt(2).findViewById(R.id.element_sponsors_row_image).performClick();
		EventInfoSponsorDetailsActivity details = host.runUntilShown(EventInfoSponsorDetailsActivity.class);
		assertTrue(shows(details, "Data sync for offline apps."));
		// This sponsor has only a website, so only that contact row is shown.
		assertTrue(shows(details, "Website"));
		assertTrue(shows(details, "www.example.org"));
		assertFalse(shows(details, "E-mail"));
		assertFalse(shows(details, "Phone"));
		host.picture("event-info-sponsor");
	}

	@Test
	public void cachedCopyIsUsedOnlyWhenTheVersionMatches() throws Exception {
		// A copy from an older version is replaced by the server's data
		cacheEventInfo("Old title", 0);
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		// The copy's version 0 differs from the server's, so the reply's data is used and
		// EVENT_INFO_VERSION is raised to 1.
		assertEquals("Mobile Dev Days", App.getEventInfo().getTitle());
		assertEquals(1, PreferencesUtil.getInt("EVENT_INFO_VERSION"));

		// The copy of the version the server still has is read instead of the reply's data
		cacheEventInfo("Cached title", 1);
		ListView menu = menu(host);
		// Menu row 0 leaves the event info; waiting for the about button to disappear makes sure
		// the screen was really replaced before row 4 loads it again.
		menu.performItemClick(null, 0, 0);
		host.runUntil(() -> host.view(R.id.event_info_about_btn) == null);
		menu.performItemClick(null, 4, 4);
		// After the reload the title must come from the file, since its version 1 matches the
		// server's, and the button must be ready before the tap.
		assertTrue(host.runUntil(() -> "Cached title".equals(App.getEventInfo().getTitle()) && host.view(R.id.event_info_about_btn) != null
				&& host.view(R.id.event_info_about_btn).isClickable()));
		tap(host.current, R.id.event_info_about_btn);
		assertTrue(shows(host.runUntilShown(EventInfoAboutActivity.class), "Cached title"));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void largeScreenShowsTheScreensInTheDetailsPane() throws Exception {
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		// With the xlarge qualifier the event info screens open inside content_main_details
		// instead of as new activities.
		View details = host.view(R.id.content_main_details);
		assertTrue(host.runUntil(() -> shows(details, "Two days of talks")));

		tap(host.current, R.id.event_info_directions_btn);
		assertTrue(host.runUntil(() -> shows(details, "Riverside Hotel")));
		withText(details, "Main stage, Hall A and Room B").performClick();
		assertTrue(host.runUntil(() -> shows(details, "Marszalkowska 1, Warsaw")));
		assertPinAtTheCentre((MapView) details.findViewById(R.id.mapview));
		assertFalse(shows(details, "Website"));
		host.picture("event-info-xlarge-place");
		withText(details, "+48 22 100 10 10").performClick();
		// On a large screen the call is started by the main activity that hosts the pane.
		assertEquals("tel:+48221001010", started(host.current).getDataString());
		// Turning the screen rebuilds it with the place in the pane; the schedule then opens beside its first session
		View turned = rotate(host);
		assertTrue(host.runUntil(() -> shows(turned, "Where mobile goes next")));

		menu(host).performItemClick(null, 0, 0);
		menu(host).performItemClick(null, 4, 4);
		assertTrue(host.runUntil(() -> host.view(R.id.event_info_contact_btn) != null && host.view(R.id.event_info_contact_btn).isClickable()));
		tap(host.current, R.id.event_info_contact_btn);
		View pane = host.view(R.id.content_main_details);
		assertTrue(host.runUntil(() -> shows(pane, "Questions? Our team is here to help.")));
		// Contacts replace the directions in the pane: the directions text is gone while the
		// contact address is shown.
		assertFalse(shows(pane, "two buildings"));
		assertTrue(shows(pane, "registration@example.com"));
		host.picture("event-info-xlarge-contacts");
		withText(pane, "+48 22 300 30 30").performClick();
		assertEquals("tel:+48223003030", started(host.current).getDataString());

		tap(host.current, R.id.event_info_sponsors_btn);
		assertTrue(host.runUntil(() -> shows(pane, "Gold sponsors")));
		((ListView) pane.findViewById(R.id.schedule_list)).getChildAt(1).findViewById(R.id.element_sponsors_row_image).performClick();
		// Child 1 of the sponsors list is the main sponsor, whose details open in the same pane.
		assertTrue(host.runUntil(() -> shows(pane, "Mobile platforms for banks and shops.")));
		withText(pane, "+48 22 400 40 40").performClick();
		assertEquals("tel:+48224004040", started(host.current).getDataString());
		// A second turn, now with sponsor details in the pane, also rebuilds it around the
		// schedule.
		View again = rotate(host);
		assertTrue(host.runUntil(() -> shows(again, "Where mobile goes next")));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void aNewProcessBringsEachPaneBackWithoutTheEventInfoAndTheScheduleFillsIt() throws Exception {
		// Each screen of the pane is rebuilt after restoreInANewProcess, which drops the event
		// info held in App; every restore must end with the schedule in the pane, and the hub
		// buttons must still open their screens afterwards.
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		assertTrue(host.runUntil(() -> shows(host.view(R.id.content_main_details), "Two days of talks")));
		restoreInANewProcess(host);
		openPane(host, R.id.event_info_directions_btn, "Riverside Hotel");
		restoreInANewProcess(host);
		withText(openPane(host, R.id.event_info_directions_btn, "Riverside Hotel"), "Main stage, Hall A and Room B").performClick();
		assertTrue(host.runUntil(() -> shows(host.view(R.id.content_main_details), "Marszalkowska 1, Warsaw")));
		restoreInANewProcess(host);
		openPane(host, R.id.event_info_contact_btn, "Questions? Our team is here to help.");
		restoreInANewProcess(host);
		openPane(host, R.id.event_info_sponsors_btn, "Gold sponsors");
		restoreInANewProcess(host);
		((ListView) openPane(host, R.id.event_info_sponsors_btn, "Gold sponsors").findViewById(R.id.schedule_list)).getChildAt(1).findViewById(R.id.element_sponsors_row_image).performClick();
		assertTrue(host.runUntil(() -> shows(host.view(R.id.content_main_details), "Mobile platforms for banks and shops.")));
		restoreInANewProcess(host);
	}

	/**
	 * Chooses menu row 4, waits for the given hub button to be clickable, taps it and waits until
	 * the details pane shows the text; returns that pane so callers can click inside it.
	 */
	private static View openPane(Host host, int button, String text) {
		menu(host).performItemClick(null, 4, 4);
		assertTrue(host.runUntil(() -> host.view(button) != null && host.view(button).isClickable()));
		tap(host.current, button);
		assertTrue(host.runUntil(() -> shows(host.view(R.id.content_main_details), text)));
		return host.view(R.id.content_main_details);
	}

	/** The system brings the screen back in a new process, which has no event info yet. */
	private static void restoreInANewProcess(Host host) {
		// Clearing App's event info before the restore gives the rebuilt fragments the state of a
		// fresh process.
		App.setEventInfo(null);
		host.restore();
		assertTrue(host.runUntil(() -> shows(host.view(R.id.content_main_details), "Where mobile goes next")));
	}

	@Test
	public void aRefusedOrFailedRequestFallsBackToAReadableCopyOrShowsTheError() throws Exception {
		Host host = signedInMain("YOUR_EVENT_TOKEN");
		assertTrue(host.runUntil(() -> shows(host.current, "Opening keynote")));
		// The session ended on the server: its refusal is a failed request, and there is no copy yet
		Backend.reset();
		// Row 4 now asks for the event info with a session the server no longer has; with no file
		// cached, a WarningDialog appears and the progress dialog must already be closed.
		menu(host).performItemClick(null, 4, 4);
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog));
		assertFalse(progress().isShowing());

		// Offline, a copy that does not parse is no copy: the error again
		offline();
		// The file holds only an opening brace, which fails to parse, so it counts as no copy.
		try (FileOutputStream out = new FileOutputStream(new File(SDCardUtil.getContentDir(App.getContext()), "eventinfo.json"))) {
			out.write("{".getBytes(StandardCharsets.UTF_8));
		}
		Dialog error = ShadowDialog.getLatestDialog();
		error.findViewById(R.id.warning_dialog_ok_btn).performClick();
		// OK on the warning retries; the retry must raise a new WarningDialog instance rather than
		// leave the old one, and the hub buttons must stay unclickable.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog() instanceof WarningDialog));
		assertFalse(progress().isShowing() || host.view(R.id.event_info_about_btn).isClickable());

		// A copy that parses fills the screen and the progress closes
		cacheEventInfo("Cached title", 1);
		// With a parseable version 1 copy on disk, the next retry falls back to it while offline.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertTrue(host.runUntil(() -> host.view(R.id.event_info_about_btn).isClickable() && !progress().isShowing()));
	}

	@Test
	public void newsFromTheMenuListTheNewsAndTheSearchFiltersThem() throws Exception {
		Host host = openEventInfo("YOUR_EVENT_TOKEN");
		tap(host.current, R.id.list_news_btn);
		NewsActivity news = host.runUntilShown(NewsActivity.class);
		assertTrue(host.runUntil(() -> shows(news, "The Live Q&A has started in Hall A.")));
		ViewGroup rows = host.view(R.id.news_list);
		assertEquals(3, rows.getChildCount());
		// Each row's time is shown as year-month-day and 24-hour time with seconds.
		assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.news_row_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertFalse(shows(news, news.getString(R.string.no_news)));
		host.picture("news");

		// The search ignores case
		tap(news, R.id.news_search);
		assertTrue(host.runUntil(() -> news.findViewById(R.id.search_edit_text) != null));
		type(news, R.id.search_edit_text, "HALL");
		// Filtering follows the typed text at once: "HALL" keeps only the row containing "Hall",
		// and clearing the text brings back all three rows.
		assertEquals(1, rows.getChildCount());
		assertTrue(shows(news, "The Live Q&A has started in Hall A."));
		// Waits for the filtered row to be laid out so the picture is not taken of an empty row.
		host.runUntil(() -> rows.getChildAt(0).getHeight() > 0);
		host.picture("news-search");
		type(news, R.id.search_edit_text, "");
		assertEquals(3, rows.getChildCount());

		// Offline, the copy of the last news is shown and the progress closes
		news.finish();
		host.runUntilShown(MainActivity.class);
		offline();
		tap(host.current, R.id.list_news_btn);
		NewsActivity offline = host.runUntilShown(NewsActivity.class);
		// Offline, the news screen reads its stored copy of the last news and must close its
		// progress dialog.
		assertTrue(host.runUntil(() -> shows(offline, "The Live Q&A has started in Hall A.") && !progress().isShowing()));
	}

	/** Starts the app for the event, signs in as its returning attendee Ewa and opens the event info from the menu. */
	private Host openEventInfo(String eventToken) throws Exception {
		Host host = signedInMain(eventToken);
		menu(host).performItemClick(null, 4, 4);
		assertTrue(host.runUntil(() -> host.view(R.id.event_info_about_btn) != null && host.view(R.id.event_info_about_btn).isClickable()));
		return host;
	}

	/**
	 * Runs the real start-up so the event is stored, then signs in by posting straight to the
	 * sign-in service with an empty pin and the Sha1 hash of the password, storing the reply's
	 * user id and token in preferences; MainActivity is then started in a new Host.
	 */
	private Host signedInMain(String eventToken) throws Exception {
		PreferencesUtil.putString("EVENT_TOKEN", eventToken);
		Host start = new Host(StartActivity.class);
		// Start-up counts as done once either the PIN screen or the welcome screen is current.
		assertTrue(start.runUntil(() -> start.current instanceof PinActivity || start.current instanceof WelcomeActivity));
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", "");
		params.put("email", "ewa@example.com");
		params.put("password", Sha1.getHash("conference"));
		SignData data = new JSonParser().getSignData(post(NetworkUtils.SIGNIN_SERVICE, params));
		PreferencesUtil.putInt("USER_ID", data.getId());
		PreferencesUtil.putString("USER_TOKEN", data.getToken());

		return new Host(MainActivity.class);
	}

	/** Turns the screen: the activity is made again, with the fragments it held; returns its details pane. */
	private static View rotate(Host host) {
		Activity turned = host.current;
		// recreate() produces a new activity instance; waiting until host.current changes makes
		// sure the returned pane belongs to the new one.
		turned.recreate();
		host.runUntil(() -> host.current != turned);
		return host.view(R.id.content_main_details);
	}

	/** The progress dialog shown last. */
	private static Dialog progress() {
		// Searches from the newest shown dialog backwards and returns the first ProgressDialog,
		// showing or not; a ProgressDialog must have been shown before this is called.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; ; i--) {
			if (shown.get(i) instanceof ProgressDialog) {
				return shown.get(i);
			}
		}
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, so its requests fall back to
		// cached copies or errors.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static ListView menu(Host host) {
		// The sliding menu is the ListFragment in content_frame; its ListView lets tests choose
		// rows with performItemClick, row 4 opening the event info and row 0 leaving it.
		return ((ListFragment) ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
	}

	private static void cacheEventInfo(String title, int version) throws Exception {
		// Writes the version to EVENT_INFO_VERSION and a matching JSON reply with that title and
		// empty directions, contacts and sponsors to eventinfo.json in the content directory,
		// where the app reads its copy.
		PreferencesUtil.putInt("EVENT_INFO_VERSION", version);
		String json = "{\"success\":1,\"version\":" + version + ",\"data\":{\"about\":{\"title\":\"" + title + "\",\"details\":\"\"},"
				+ "\"directions\":{\"places_info\":\"\",\"places\":[]},\"contacts\":{\"contact_info\":\"\",\"contacts\":[]},\"sponsors\":[]}}";
		try (FileOutputStream out = new FileOutputStream(new File(SDCardUtil.getContentDir(App.getContext()), "eventinfo.json"))) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The map is centred on its one pin: the marker stands just above the middle of the map. */
	private static void assertPinAtTheCentre(MapView map) {
		// The map is drawn into a bitmap of its own size; the pixel at (5,5) is taken as
		// background, the pixel 10 above the centre must differ because the marker rises above its
		// anchor point, the one 10 below must match, and exactly one overlay must exist.
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		int background = bitmap.getPixel(5, 5);
		assertNotEquals(background, bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2 - 10));
		assertEquals(background, bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2 + 10));
		assertEquals(1, map.getOverlays().size());
	}

	/** The intent the screen started last (a mail, call or browser intent: no screen of the app follows). */
	private static Intent started(Activity activity) {
		// getNextStartedActivityForResult removes the intent it returns from Robolectric's record,
		// so each call yields an intent not seen before; tests call it right after each click.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The shown view whose text is the given one. */
	private static View withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search in child order: a view that is not VISIBLE hides its whole subtree, a
	 * TextView whose text equals the given text exactly is returned, and null means no match, on
	 * which callers that click at once fail with a NullPointerException.
	 */
	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Posts through WebServiceClient and waits for the callback; the one-element array lets the
	 * anonymous callback hand the reply back.
	 */
	private static byte[] post(String url, Map<String, String> params) throws Exception {
		final byte[][] reply = new byte[1][];
		WebServiceClient.doPost(url, params, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				reply[0] = response;
			}

			@Override
			public void onError(Exception exception) {
			}
		});
		// Polls up to 1000 times, sleeping 20 ms and running the main looper so the callback can
		// be delivered, about 20 seconds in all; on error or timeout reply[0] stays null and null
		// is returned.
		for (int i = 0; i < 1000 && reply[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reply[0];
	}
}
