/*
 * Tests the feedback part of MainActivity's sliding menu against the Backend: the hub, the two
 * question groups in QuestionsActivity, session ratings in RatesActivity, and the same screens as
 * fragments in the large-screen details pane. Before every test signIn configures the event and
 * signs in through the app's own WebServiceClient; tests then open the hub through openFromMenu
 * and choose, change ratings and text, save through the options menu and check what was saved by
 * reading the feedback back from the server with stored(). postedAt18 captures the posted body at
 * a fixed local hour to check its date, and the network and AsyncTask helpers drive the offline
 * and late-failure paths.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.Screens.item;
import static com.talnomex.conference.Screens.lastToast;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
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
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.QuestionsActivity;
import com.talnomex.conference.activity.RatesActivity;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Feedback from the sliding menu: the hub, the survey's two groups, rating the sessions, and the rules of their save.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

	/**
	 * FEEDBACK is the sliding-menu row of the feedback hub, passed to openFromMenu and choose.
	 */
	static final int QUESTIONS = 2, FEEDBACK = 5;

	@Before
	public void signedIn() throws Exception {
		signIn();
	}

	/** The event and the sign-in as the start screens keep them (Ewa, PIN 2468), through the app's own client. */
	static void signIn() throws Exception {
		// Fetches the config for Customization's event token and stores the first event's id,
		// token and API version, passing its colour to ActionBarUtil; the sign-in then posts the
		// PIN, e-mail and Sha1 password hash and stores the returned user id and token.
		PreferencesUtil.clearPreferences();
		Backend.reset();
		JSonParser parser = new JSonParser();
		ConfigEvent event = parser.getConfig(WebServiceClient.doGet("https://conference-api.example/api/all/config?token=" + Customization.getEventToken())).getEventsList().get(0);
		PreferencesUtil.putInt("EVENT_ID", event.getId());
		PreferencesUtil.putString("EVENT_TOKEN", event.getToken());
		PreferencesUtil.putString("API_VERSION", event.getApiVersion());
		ActionBarUtil.analizeColor(event.getColor());
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", "2468");
		params.put("email", "ewa@example.com");
		params.put("password", Sha1.getHash("conference"));
		SignData data = parser.getSignData(WebServiceClient.doPost(NetworkUtils.SIGNIN_SERVICE, params));
		PreferencesUtil.putInt("USER_ID", data.getId());
		PreferencesUtil.putString("USER_TOKEN", data.getToken());
	}

	/** Opens the main screen, waits for its schedule, and chooses a row of the sliding menu. */
	static Host openFromMenu(int position) {
		Host host = new Host(MainActivity.class);
		MainActivity main = host.runUntilShown(MainActivity.class);
		// The schedule text must appear before the menu is used, so the main screen has finished
		// loading first.
		assertTrue(host.runUntil(() -> shows(main, "Opening keynote")));
		choose(main, position);
		return host;
	}

	static void choose(MainActivity main, int position) {
		ListView menu = ((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// Passes the menu's child at the same index as the clicked view, which is that row while
		// the whole menu is visible without scrolling.
		menu.performItemClick(menu.getChildAt(position), position, position);
	}

	/** The row of a list that shows the text. */
	static View row(View list, String text) {
		ViewGroup group = (ViewGroup) list;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (shows(group.getChildAt(i), text)) {
				return group.getChildAt(i);
			}
		}
		// Only direct children are searched; no match fails the test with an AssertionError naming
		// the text.
		throw new AssertionError("no row shows " + text);
	}

	private static Host openHub() {
		Host host = openFromMenu(FEEDBACK);
		// Waiting until the overall button is clickable lets callers tap the hub's buttons
		// straight away.
		assertTrue(host.runUntil(() -> host.current.findViewById(R.id.feedback_overall).isClickable()));
		return host;
	}

	private static RatingBar stars(View list, String text, int id) {
		return (RatingBar) row(list, text).findViewById(id);
	}

	static boolean progressShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// True while any ProgressDialog ever shown is still showing, so an open progress from
			// an earlier step also counts.
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Turns the network off (null) or back on; returns the network it replaced. */
	private static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = network.getActiveNetworkInfo();
		// Returning the replaced NetworkInfo lets a test go back online with the same object.
		shadowOf(network).setActiveNetworkInfo(info);
		return before;
	}

	private static Feedback stored() throws Exception {
		// Reads the feedback back from the server through the app's client and parser, so
		// assertions see what was saved, not what the screen holds.
		return new JSonParser().getFeedback(WebServiceClient.doGet(NetworkUtils.FEEDBACK_SERVICE));
	}

	private static int rateOf(List<Rate> panels, int session) {
		for (Rate rate : panels) {
			if (rate.getId() == session) {
				return rate.getRate();
			}
		}
		// -1 marks a session with no rate entry, which differs from the 0 of an unrated session.
		return -1;
	}

	/** Runs a save at 18 o'clock local time; returns the JSON body WebServiceClient posted (it prints it), or null. */
	private static JSONObject postedAt18(Runnable save) throws Exception {
		PrintStream err = System.err;
		TimeZone zone = TimeZone.getDefault();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Picks a whole-hour offset between -12 and +11 that makes the local hour 18 now: at 10
		// UTC it gives (18 - 10 + 36) % 24 - 12 = 8, so GMT+08:00; at 20 UTC it gives 34 % 24 - 12
		// = -2, so GMT-02:00. The + 36 keeps the remainder non-negative.
		int offset = (18 - LocalTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
		// WebServiceClient prints the body to System.err, so err is redirected for the save and
		// restored, with the default time zone, in finally even when the save throws.
		System.setErr(new PrintStream(out, true));
		try {
			save.run();
		} finally {
			System.setErr(err);
			TimeZone.setDefault(zone);
		}
		for (String line : out.toString("UTF-8").split("\n")) {
			// Both survey and rates bodies carry rate_panels, so the first printed line containing
			// it is taken as the posted body; no such line means nothing was posted.
			if (line.contains("\"rate_panels\"")) {
				return new JSONObject(line);
			}
		}
		return null;
	}

	@Test
	public void answersTheSurveyAndSeesTheAnswersWhenReopening() throws Exception {
		Host host = openHub();
		MainActivity main = (MainActivity) host.current;
		host.picture("feedback-hub");
		tap(main, R.id.feedback_overall);
		QuestionsActivity survey = host.runUntilShown(QuestionsActivity.class);
		View list = survey.findViewById(R.id.feedback_questions_list);
		stars(list, "rate the event overall", R.id.feedback_question_closed_ratingbar).setRating(4);
		((TextView) row(list, "What did you like most?").findViewById(R.id.feedback_question_open_et)).setText("The talks");
		host.picture("feedback-overall");
		// Saving finishes the survey; the answers must come back after leaving with row 0 and
		// reopening the hub, which loads the feedback again.
		survey.onOptionsItemSelected(item(R.id.save));
		host.runUntilShown(MainActivity.class);

		choose(main, 0);
		assertTrue(host.runUntil(() -> main.findViewById(R.id.feedback_overall) == null));
		choose(main, FEEDBACK);
		assertTrue(host.runUntil(() -> main.findViewById(R.id.feedback_overall) != null && main.findViewById(R.id.feedback_overall).isClickable()));
		tap(main, R.id.feedback_overall);
		View again = host.runUntilShown(QuestionsActivity.class).findViewById(R.id.feedback_questions_list);
		assertEquals(4, stars(again, "rate the event overall", R.id.feedback_question_closed_ratingbar).getRating(), 0);
		assertTrue(shows(again, "The talks"));
	}

	@Test
	public void aSaveSendsEveryAnswerWithA24HourDateAndNothingWhenNothingChanged() throws Exception {
		Host host = openHub();
		tap(host.current, R.id.feedback_additional);
		QuestionsActivity survey = host.runUntilShown(QuestionsActivity.class);
		TextView topics = (TextView) row(survey.findViewById(R.id.feedback_questions_list), "Which topics").findViewById(R.id.feedback_question_open_et);
		topics.setText("Testing");
		topics.setText("");
		// Text typed and erased again counts as no change: the save posts nothing, yet the screen
		// still finishes.
		assertNull(postedAt18(() -> survey.onOptionsItemSelected(item(R.id.save))));
		assertTrue(survey.isFinishing());

		host.runUntilShown(MainActivity.class);
		tap(host.current, R.id.feedback_additional);
		QuestionsActivity again = host.runUntilShown(QuestionsActivity.class);
		stars(again.findViewById(R.id.feedback_questions_list), "How useful", R.id.feedback_question_closed_ratingbar).setRating(3);
		JSONObject body = postedAt18(() -> again.onOptionsItemSelected(item(R.id.save)));
		// The hour is 18, or 19 if the hour turned during the save; a 12-hour format would give 06
		// or 07 and fail.
		assertTrue(body.getString("date"), body.getString("date").matches("\\d{4}-\\d\\d-\\d\\d 1[89]:\\d\\d:\\d\\d"));
		JSONArray answers = body.getJSONArray("answers");
		// Every answer is sent, not only the changed one: seven answers, the unanswered first
		// question as "0" and the fifth as the new rating "3", with the eight session rates
		// alongside.
		assertEquals(7, answers.length());
		assertEquals("{\"question_id\":1,\"question_answer\":\"0\"}", answers.getJSONObject(0).toString());
		assertEquals("{\"question_id\":5,\"question_answer\":\"3\"}", answers.getJSONObject(4).toString());
		assertEquals(8, body.getJSONArray("rate_panels").length());
		host.runUntilShown(MainActivity.class);
		assertEquals(3, stored().getAdditionalClosedQuestions().get(0).getAnswer());
	}

	@Test
	public void retryingAFailedSavePostsTheAnswers() throws Exception {
		Host host = openHub();
		tap(host.current, R.id.feedback_overall);
		QuestionsActivity survey = host.runUntilShown(QuestionsActivity.class);
		stars(survey.findViewById(R.id.feedback_questions_list), "the venue", R.id.feedback_question_closed_ratingbar).setRating(2);
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		survey.onOptionsItemSelected(item(R.id.save));
		// Offline, the save fails with a WarningDialog; once back online, its OK button retries
		// the same save.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog));

		shadowOf(network).setActiveNetworkInfo(online);
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		host.runUntilShown(MainActivity.class);
		assertEquals(2, stored().getOverallAssessmentClosedQuestions().get(1).getAnswer());
	}

	@Test
	public void ratesTheSessionsOnceTheScheduleArrives() throws Exception {
		Host host = openHub();
		// Clearing App's session list makes the rates screen load the schedule itself before
		// drawing rows.
		App.setSessionList(null);
		tap(host.current, R.id.feedback_rate);
		RatesActivity rates = host.runUntilShown(RatesActivity.class);
		View list = rates.findViewById(R.id.feedback_rates_list);
		assertTrue(host.runUntil(() -> shows(list, "Opening keynote")));
		// The list groups sessions under day headings in the "EEE, d MMM" pattern of the default
		// locale: one for today and one for 86400000 ms, one day, later.
		SimpleDateFormat day = new SimpleDateFormat("EEE, d MMM");
		assertTrue(shows(list, day.format(new Date())));
		assertTrue(shows(list, day.format(new Date(System.currentTimeMillis() + 86400000L))));
		assertTrue(shows(list, "Panel: the next five years"));
		stars(list, "Opening keynote", R.id.feedback_rate_ratingbar).setRating(5);
		host.picture("feedback-rates");

		JSONObject body = postedAt18(() -> rates.onOptionsItemSelected(item(R.id.save)));
		assertTrue(body.getString("date").matches("\\d{4}-\\d\\d-\\d\\d 1[89]:\\d\\d:\\d\\d"));
		assertTrue(body.getJSONArray("rate_panels").toString().contains("{\"session_id\":1,\"question_rate\":5}"));
		host.runUntilShown(MainActivity.class);
		assertEquals(5, rateOf(stored().getRatePanels(), 1));
	}

	@Test
	public void starsChangedAndChangedBackSaveTheValueShown() throws Exception {
		Host host = openHub();
		tap(host.current, R.id.feedback_overall);
		QuestionsActivity survey = host.runUntilShown(QuestionsActivity.class);
		RatingBar venue = stars(survey.findViewById(R.id.feedback_questions_list), "the venue", R.id.feedback_question_closed_ratingbar);
		venue.setRating(1);
		venue.setRating(0);
		// Setting a rating and putting it back to 0 is no change, so nothing is posted; the same
		// holds for the session rate below.
		assertNull(postedAt18(() -> survey.onOptionsItemSelected(item(R.id.save))));

		host.runUntilShown(MainActivity.class);
		App.setSessionList(null);
		tap(host.current, R.id.feedback_rate);
		RatesActivity rates = host.runUntilShown(RatesActivity.class);
		View list = rates.findViewById(R.id.feedback_rates_list);
		assertTrue(host.runUntil(() -> shows(list, "Opening keynote")));
		stars(list, "Opening keynote", R.id.feedback_rate_ratingbar).setRating(4);
		stars(list, "Opening keynote", R.id.feedback_rate_ratingbar).setRating(0);
		assertNull(postedAt18(() -> rates.onOptionsItemSelected(item(R.id.save))));
	}

	@Test
	public void rejectedRepliesCloseTheProgressAndShowTheServersMessage() throws Exception {
		Host host = openHub();
		String expired = "Session expired, please sign in again";
		tap(host.current, R.id.feedback_overall);
		QuestionsActivity survey = host.runUntilShown(QuestionsActivity.class);
		stars(survey.findViewById(R.id.feedback_questions_list), "the venue", R.id.feedback_question_closed_ratingbar).setRating(2);
		// A token the server does not accept makes it reject the save; its message must show as a
		// toast and the progress must close.
		PreferencesUtil.putString("USER_TOKEN", "expired");
		survey.onOptionsItemSelected(item(R.id.save));
		assertTrue(host.runUntil(() -> expired.equals(lastToast()) && !progressShown()));

		survey.finish();
		tap(host.runUntilShown(MainActivity.class), R.id.feedback_rate);
		RatesActivity rates = host.runUntilShown(RatesActivity.class);
		stars(rates.findViewById(R.id.feedback_rates_list), "Opening keynote", R.id.feedback_rate_ratingbar).setRating(3);
		rates.onOptionsItemSelected(item(R.id.save));
		// The rates save adds the second toast; reopening the hub below loads the feedback with
		// the same token and adds a third with the same message.
		assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 2 && !progressShown()));

		rates.finish();
		MainActivity main = host.runUntilShown(MainActivity.class);
		choose(main, 0);
		choose(main, FEEDBACK);
		assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 3 && !progressShown()));
		assertEquals(expired, lastToast());
	}

	@Test
	public void offlineTheHubAndTheRatesShowTheCachedCopiesAndLeavingBeforeAnErrorIsSafe() throws Exception {
		Host host = openHub();
		MainActivity main = (MainActivity) host.current;
		// With the network off, leaving and reopening the hub shows the copy cached from the
		// earlier load, and the progress must close.
		network(null);
		choose(main, 0);
		assertTrue(host.runUntil(() -> main.findViewById(R.id.feedback_overall) == null));
		choose(main, FEEDBACK);
		assertTrue(host.runUntil(() -> main.findViewById(R.id.feedback_overall) != null && main.findViewById(R.id.feedback_overall).isClickable() && !progressShown()));

		App.setSessionList(null);
		tap(main, R.id.feedback_rate);
		RatesActivity rates = host.runUntilShown(RatesActivity.class);
		assertTrue(host.runUntil(() -> shows(rates.findViewById(R.id.feedback_rates_list), "Opening keynote") && !progressShown()));

		rates.finish();
		host.runUntilShown(MainActivity.class);
		// Deleting the cached feedback.json leaves nothing to fall back on, so the next offline
		// hub load ends in failure.
		new File(SDCardUtil.getContentDir(App.getContext()), "feedback.json").delete();
		choose(main, 0);
		assertTrue(host.runUntil(() -> main.findViewById(R.id.feedback_overall) == null));
		// The hub's request fails only after the user has left the hub
		List<Runnable> held = new ArrayList<Runnable>();
		// Collecting AsyncTask runnables instead of running them holds the hub's request; the test
		// leaves the hub with row 0, restores the executor and only then runs the held request, so
		// its failure arrives after the hub is gone, and the progress must still close.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		choose(main, FEEDBACK);
		shadowOf(Looper.getMainLooper()).idle();
		choose(main, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable request : held) {
			request.run();
		}
		assertTrue(host.runUntil(() -> !progressShown()));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void largeScreensAnswerAndRateInTheDetailsPane() throws Exception {
		Host host = openHub();
		MainActivity main = (MainActivity) host.current;
		// On xlarge the survey shows in the main activity's contentDetails pane beside the hub.
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "rate the event overall")));
		App.setSessionList(null);
		tap(main, R.id.feedback_rate);
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "Opening keynote")));
		host.picture("feedback-xlarge");
		stars(main.findViewById(R.id.feedback_rates_list), "Opening keynote", R.id.feedback_rate_ratingbar).setRating(4);
		stars(main.findViewById(R.id.feedback_rates_list), "Opening keynote", R.id.feedback_rate_ratingbar).setRating(0);
		// Session 1 is set to 4 and back to 0, so only session 8's rate of 1 changes; the stored
		// feedback keeps 0 for session 1.
		stars(main.findViewById(R.id.feedback_rates_list), "Closing talk", R.id.feedback_rate_ratingbar).setRating(1);
		RatesFragment fragment = (RatesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
		JSONObject body = postedAt18(() -> fragment.onOptionsItemSelected(item(R.id.save)));
		assertTrue(body.getString("date").matches("\\d{4}-\\d\\d-\\d\\d 1[89]:\\d\\d:\\d\\d"));
		// App's feedback is updated once the reply arrives, and the server holds the same value.
		assertTrue(host.runUntil(() -> rateOf(App.getFeedback().getRatePanels(), 8) == 1));
		assertEquals(1, rateOf(stored().getRatePanels(), 8));
		assertEquals(0, rateOf(stored().getRatePanels(), 1));
		// A save after a successful one sends the new edit
		stars(main.findViewById(R.id.feedback_rates_list), "Closing talk", R.id.feedback_rate_ratingbar).setRating(3);
		postedAt18(() -> fragment.onOptionsItemSelected(item(R.id.save)));
		// The second save must bring App's feedback to 3, and the third must post 5 for session 8.
		assertTrue(host.runUntil(() -> rateOf(App.getFeedback().getRatePanels(), 8) == 3 && !progressShown()));
		stars(main.findViewById(R.id.feedback_rates_list), "Closing talk", R.id.feedback_rate_ratingbar).setRating(5);
		assertTrue(postedAt18(() -> fragment.onOptionsItemSelected(item(R.id.save))).toString().contains("{\"session_id\":8,\"question_rate\":5}"));
		assertTrue(host.runUntil(() -> !progressShown()));

		tap(main, R.id.feedback_overall);
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "the venue")));
		QuestionsListFragment survey = (QuestionsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
		stars(main.findViewById(R.id.feedback_questions_list), "the venue", R.id.feedback_question_closed_ratingbar).setRating(2);
		// The survey fragment in the pane behaves the same way: two successive saves each post and
		// update App's feedback.
		assertTrue(postedAt18(() -> survey.onOptionsItemSelected(item(R.id.save))) != null);
		assertTrue(host.runUntil(() -> App.getFeedback().getOverallAssessmentClosedQuestions().get(1).getAnswer() == 2 && !progressShown()));
		stars(main.findViewById(R.id.feedback_questions_list), "the venue", R.id.feedback_question_closed_ratingbar).setRating(4);
		assertTrue(postedAt18(() -> survey.onOptionsItemSelected(item(R.id.save))) != null);
		assertTrue(host.runUntil(() -> App.getFeedback().getOverallAssessmentClosedQuestions().get(1).getAnswer() == 4 && !progressShown()));

		// Offline, the rates pane draws the cached schedule
		App.setSessionList(null);
		NetworkInfo online = network(null);
		tap(main, R.id.feedback_rate);
		// Offline, the rates pane loads the schedule from its cached copy and closes the progress;
		// the network is then restored.
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "Opening keynote") && !progressShown()));
		network(online);

		// Turning the tablet rebuilds the panes
		tap(main, R.id.feedback_overall);
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "the venue")));
		// recreate() replaces the activity; idling the main looper runs the rebuild so
		// host.current moves to the new instance.
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		// A new process brings the survey or the rates pane back before the feedback is loaded; the schedule then fills the pane
		assertTrue(host.runUntil(() -> host.current != main));
		for (int button : new int[] { R.id.feedback_overall, R.id.feedback_rate }) {
			MainActivity shown = (MainActivity) host.current;
			choose(shown, FEEDBACK);
			assertTrue(host.runUntil(() -> shown.findViewById(R.id.feedback_overall).isClickable()));
			tap(shown, button);
			assertTrue(host.runUntil(() -> shows(shown.contentDetails, button == R.id.feedback_rate ? "Opening keynote" : "the venue")));
			// Clearing App's feedback and session list before host.restore() gives the restored
			// pane the state of a new process; the pane must then hold a SessionFragment.
			App.setFeedback(null);
			App.setSessionList(null);
			host.restore();
			assertTrue(host.runUntil(() -> ((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.content_main_details) instanceof SessionFragment));
		}
	}
}
