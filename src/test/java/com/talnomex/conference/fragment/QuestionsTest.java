/*
 * Robolectric tests for the question screens. They cover the sessions list grouped into Now,
 * Recently ended and Soon, the recent and best tabs of one session's questions, vote toggling,
 * asking, and the large-screen details pane with its push refresh. Before each test FeedbackTest
 * signs in. openLiveQa opens SessionQuestionsActivity directly for session 4, and stored() reads
 * that session's questions back from the server to check what a vote changed there. The last two
 * tests use the sessions adapter alone, with sessions built relative to the current time.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.Screens.item;
import static com.talnomex.conference.Screens.lastToast;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.type;
import static com.talnomex.conference.fragment.FeedbackTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.adapter.QuestionSessionsListAdapter;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Questions from the sliding menu: the sessions by now, recently ended and soon, a session's questions on its two tabs,
 * votes and asking.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionsTest {

	/**
	 * The three questions of session 4, named for the checks below.
	 */
	private static final String SLIDES = "Will the slides be online?", TOOLS = "Which tools do you use every day?",
			CONFLICTS = "How do you test sync conflicts?";

	@Before
	public void signedIn() throws Exception {
		FeedbackTest.signIn();
	}

	/** The questions of the session that is on now, as its row in the sessions list opens them on a phone. */
	private static Host openLiveQa() {
		// Forces the phone behaviour, so the activity shows its own list instead of handing over
		// to a details pane.
		Util.setIfXlarge(false);
		Host host = new Host(new Intent().setClassName("com.talnomex.conferencepef", SessionQuestionsActivity.class.getName())
				.putExtra("id", 4).putExtra("name", "Live Q&A with the speakers"));
		assertTrue(host.runUntil(() -> shows(host.current, SLIDES)));
		return host;
	}

	/**
	 * Reads the message of each laid-out child row only, so rows scrolled out of view are not
	 * included.
	 */
	private static List<String> messages(View list) {
		List<String> texts = new ArrayList<String>();
		ViewGroup group = (ViewGroup) list;
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((TextView) group.getChildAt(i).findViewById(R.id.element_question_message)).getText().toString());
		}
		return texts;
	}

	private static Question stored(int id) throws Exception {
		// Fetches up to 500 of session 4's questions, newest first, and returns the one with the
		// given id, or null if none matches.
		for (Question q : new JSonParser().getQuestions(WebServiceClient.doGet(NetworkUtils.SESSION_SERVICE + "/4/questions?limit=500&sort=new"))) {
			if (q.getId() == id) {
				return q;
			}
		}
		return null;
	}

	private static Session session(String title, long start, long end) {
		// A session with id 0 and only a title and times set, enough for the adapter's grouping.
		return new Session(0, title, "", false, new Date(start), new Date(end), "", new ArrayList<Integer>(), 0);
	}

	@Test
	public void theSessionOnNowOpensItsQuestions() throws Exception {
		Host host = FeedbackTest.openFromMenu(FeedbackTest.QUESTIONS);
		MainActivity main = (MainActivity) host.current;
		// Waits for the question count on the live session's row.
		assertTrue(host.runUntil(() -> shows(main, "3 questions")));
		View list = main.findViewById(R.id.schedule_list);
		// Row 0 is the "Now" group header and row 1 is the session running now.
		assertTrue(shows(((ViewGroup) list).getChildAt(0), "Now"));
		assertTrue(shows(((ViewGroup) list).getChildAt(1), "Live Q&A with the speakers"));
		host.picture("questions-sessions");
		row(list, "Live Q&A with the speakers").performClick();
		SessionQuestionsActivity questions = host.runUntilShown(SessionQuestionsActivity.class);
		assertTrue(host.runUntil(() -> shows(questions, SLIDES)));
		assertEquals(4, questions.getIntent().getIntExtra("id", 0));
	}

	@Test
	public void recentAndBestTabsOrderTheQuestions() throws Exception {
		Host host = openLiveQa();
		SessionQuestionsActivity questions = (SessionQuestionsActivity) host.current;
		View list = questions.findViewById(R.id.session_questions_list);
		// The recent tab shows the questions newest first.
		assertEquals(Arrays.asList(SLIDES, TOOLS, CONFLICTS), messages(list));
		View slides = row(list, SLIDES);
		assertTrue(shows(slides, "Olga Sadowska") && shows(slides, "5 min") && shows(slides, "0 votes"));
		host.picture("questions-recent");

		questions.getSupportActionBar().selectTab(questions.tabPopular);
		assertTrue(host.runUntil(() -> messages(list).get(0).equals(CONFLICTS)));
		// The best tab orders the same three by votes, with CONFLICTS first at 2 votes and SLIDES
		// last at 0.
		assertEquals(Arrays.asList(CONFLICTS, TOOLS, SLIDES), messages(list));
		View conflicts = row(list, CONFLICTS);
		assertTrue(shows(conflicts, "Ewa Kowalska") && shows(conflicts, "20 min") && shows(conflicts, "2 votes"));
	}

	@Test
	public void upvotingTwiceTakesTheVoteBack() throws Exception {
		Host host = openLiveQa();
		View slides = row(host.current.findViewById(R.id.session_questions_list), SLIDES);
		TextView up = (TextView) slides.findViewById(R.id.element_question_up);
		assertEquals("Upvote", up.getText().toString());

		up.performClick();
		assertTrue(host.runUntil(() -> shows(slides, "1 vote")));
		assertEquals("Upvoted", up.getText().toString());
		// The vote is also stored on the server: question 3 now has this user's vote as 1.
		assertEquals(1, stored(3).getMyVote());
		host.picture("questions-voted");

		up.performClick();
		// A second tap on the same button withdraws the vote, taking the count back to 0 locally
		// and on the server.
		assertTrue(host.runUntil(() -> shows(slides, "0 votes")));
		assertEquals("Upvote", up.getText().toString());
		assertEquals(0, stored(3).getVotes());
	}

	@Test
	public void asksAQuestionThatThenLeadsTheRecentTab() throws Exception {
		Host host = openLiveQa();
		SessionQuestionsActivity questions = (SessionQuestionsActivity) host.current;
		questions.onOptionsItemSelected(item(R.id.question_add));
		SendQuestionActivity ask = host.runUntilShown(SendQuestionActivity.class);
		ask.onOptionsItemSelected(item(R.id.send));
		// Sending with an empty message shows a toast and sends nothing.
		assertEquals("Type in your question", lastToast());

		type(ask, R.id.send_question_message, "   ");
		ask.onOptionsItemSelected(item(R.id.send));
		// A message of spaces only is rejected too. The wait checks that a second toast appeared,
		// so the assertion does not just see the first one again.
		assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 2));
		assertEquals("Type in your question", lastToast());
		// A rejected send leaves the ask screen open.
		assertFalse(ask.isFinishing());

		type(ask, R.id.send_question_message, "Is there a recording?");
		host.picture("questions-ask");
		ask.onOptionsItemSelected(item(R.id.send));
		// A valid send closes the ask screen and returns to the questions. The recent tab then
		// holds four questions, with the new one first.
		host.runUntilShown(SessionQuestionsActivity.class);
		View list = questions.findViewById(R.id.session_questions_list);
		assertTrue(host.runUntil(() -> messages(list).size() == 4));
		assertEquals("Is there a recording?", messages(list).get(0));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void largeScreensSwitchSessionsAndVoteInTheDetailsPane() throws Exception {
		Host host = FeedbackTest.openFromMenu(FeedbackTest.QUESTIONS);
		MainActivity main = (MainActivity) host.current;
		// On xlarge the details pane shows the live session's questions without a tap.
		assertTrue(host.runUntil(() -> shows(main.contentDetails, SLIDES)));
		row(main.findViewById(R.id.schedule_list), "Designing for small screens").performClick();
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "Do you design for tablets first?")));
		View tablets = row(main.findViewById(R.id.session_questions_list), "Do you design for tablets first?");
		TextView up = (TextView) tablets.findViewById(R.id.element_question_up);
		// This question already carries the user's vote, so tapping takes it back and the count
		// falls to 2.
		assertEquals("Upvoted", up.getText().toString());
		up.performClick();
		assertTrue(host.runUntil(() -> shows(tablets, "2 votes")));
		assertEquals("Upvote", up.getText().toString());
		host.picture("questions-xlarge");

		// A question push's banner reloads the sessions and opens the chosen session's best tab, asking only for it
		QuestionsFragment sessions = (QuestionsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
		// Marks the log position, so only the requests made by this refresh are counted.
		int before = ShadowLog.getLogs().size();
		sessions.refresh(1);
		assertTrue(host.runUntil(() -> shows(main.contentDetails, "Do you design for tablets first?") && !FeedbackTest.progressShown()));
		int recent = 0;
		for (ShadowLog.LogItem log : ShadowLog.getLogs().subList(before, ShadowLog.getLogs().size())) {
			// Counts logged requests for the recent ordering. Zero means the refresh asked only
			// for the best tab.
			recent += log.msg.contains("sort=new") ? 1 : 0;
		}
		assertEquals(0, recent);

		// Tapped twice before the sessions arrive, the banner leaves no progress showing
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is held in a list instead of run, so both banner taps happen before any
		// sessions reply arrives.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		sessions.refresh(1);
		shadowOf(Looper.getMainLooper()).idle();
		sessions.refresh(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Restores the normal executor, then runs the held requests in order. Progress must still
		// end hidden after both replies.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable request : held) {
			request.run();
		}
		assertTrue(host.runUntil(() -> !FeedbackTest.progressShown()));

		// Turning the tablet rebuilds the panes
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sessionsGroupUnderNowRecentlyEndedAndSoon() {
		QuestionSessionsListAdapter adapter = new QuestionSessionsListAdapter(RuntimeEnvironment.getApplication(), false);
		// An empty list yields false.
		assertFalse(adapter.setItems(new ArrayList<Session>()));
		long now = System.currentTimeMillis(), minute = 60000;
		// Keynote started a minute ago and ends in an hour, so it is Now. Workshop ended a minute
		// ago, so it is Recently ended. Panel starts in a minute, so it is Soon. Each group gets a
		// header session titled with its label.
		assertTrue(adapter.setItems(Arrays.asList(session("Panel", now + minute, now + 60 * minute),
				session("Workshop", now - 60 * minute, now - minute), session("Keynote", now - minute, now + 60 * minute))));
		List<String> titles = new ArrayList<String>();
		for (Session s : adapter.items) {
			titles.add(s.getTitle());
		}
		assertEquals(Arrays.asList("Now", "Keynote", "Recently ended", "Workshop", "Soon", "Panel"), titles);

		// The static selected index 5 is beyond the new two-row list of header plus Panel. The
		// test still expects getSelectedSession to give Panel.
		QuestionSessionsListAdapter.selected = 5;
		adapter.setItems(Arrays.asList(session("Panel", now + minute, now + 60 * minute)));
		assertEquals(2, adapter.items.size());
		assertEquals("Soon", adapter.items.get(0).getTitle());
		assertEquals("Panel", adapter.getSelectedSession().getTitle());
	}

	@Test
	public void aRecycledRowShowsTheNextSessionsSubtitleAndPlace() {
		QuestionSessionsListAdapter adapter = new QuestionSessionsListAdapter(RuntimeEnvironment.getApplication(), false);
		long now = System.currentTimeMillis(), minute = 60000;
		adapter.setItems(Arrays.asList(session("Panel", now + minute, now + 60 * minute), new Session(1, "Keynote", "Where mobile goes next",
				false, new Date(now + 2 * minute), new Date(now + 60 * minute), "Hall A", new ArrayList<Integer>(), 0)));
		// Position 0 is the "Soon" header and position 1 is Panel, which has no subtitle.
		View row = adapter.getView(1, null, null);
		assertFalse(shows(row, "Where mobile goes next"));
		// Reusing Panel's row for Keynote must fill in the subtitle and place that Panel's row
		// left empty.
		row = adapter.getView(2, row, null);
		assertTrue(shows(row, "Where mobile goes next") && shows(row, "Hall A"));
	}
}
