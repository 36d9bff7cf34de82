/*
 * Tests JSonParser under Robolectric by feeding it server replies built from single-quoted JSON
 * and checking both the parsed model objects and the parser's side effects. The checked side
 * effects are the lists and objects left in App, the versions and favourite flags written through
 * PreferencesUtil, and the cache files on external storage. reset clears the preferences and App's
 * person map before each test, so every test starts from the same state. The helpers json, bytes,
 * person, schedule and session build the payloads. Only a few of their fields vary, so each test
 * asserts on values it knows.
 */
package com.talnomex.conference.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.Sponsor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test writes the server's JSON (single quotes stand for double quotes) and reads the parsed
 * result the way the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class JSonParserTest {

	/**
	 * The failure envelope, with success 0 and error code 3. envelope and config use it to check
	 * that a parse method gives no data, rather than data, for a failed reply.
	 */
	private static final String ERROR = "{'success':0,'error':{'code':3,'message':'Session expired'}}";

	private final JSonParser parser = new JSonParser();

	// PreferencesUtil and App keep their preferences and person map from one test to the next
	// (the external storage, and so the cached JSON files, is new for each test).
	@Before
	public void reset() {
		PreferencesUtil.clearPreferences();
		App.getPersonMap().clear();
	}

	private static String json(String s) {
		// Every single quote becomes a double quote, so {'id':4} turns into {"id":4}; a payload
		// value can therefore never contain an apostrophe.
		return s.replace('\'', '"');
	}

	private static byte[] bytes(String s) {
		// UTF-8 bytes feed the byte[] overloads of the parser, which most tests call.
		return json(s).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Only the id and names vary; image_timestamp 77 and is_privatemsg_public 1 are the fixed
	 * values that questions and conversations assert on.
	 */
	private static String person(int id, String first, String last) {
		return "{'person_id':" + id + ",'person_first_name':'" + first + "','person_last_name':'" + last
				+ "','person_position':'CTO','person_company_name':'Acme','person_description':'Talks',"
				+ "'person_type':1,'person_email':'a@b.c','person_phone':'123','is_avatar_set':1,"
				+ "'image_timestamp':77,'is_privatemsg_public':1}";
	}

	@Test
	public void envelope() {
		String ok = "{'success':1,'data':{}}";
		// Each envelope check runs on both the String and the byte[] overload, so the two must
		// agree.
		assertTrue(parser.isValid(json(ok)));
		assertTrue(parser.isValid(bytes(ok)));
		assertNull(parser.isError(json(ok)));
		assertNull(parser.isError(bytes(ok)));

		assertFalse(parser.isValid(json(ERROR)));
		assertFalse(parser.isValid(bytes(ERROR)));
		// A non-JSON body, such as an HTML error page, must read as invalid on both overloads
		// rather than throw.
		assertFalse(parser.isValid("<html>500</html>"));
		assertFalse(parser.isValid("<html>500</html>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(3, parser.isError(json(ERROR)).getCode());
		assertEquals(3, parser.isError(bytes(ERROR)).getCode());
		// getError returns the same error object that isError finds, here read for its message
		// text.
		assertEquals("Session expired", parser.getError(bytes(ERROR)).getMessage());
		// A list parser given a failed envelope returns null, not an empty list.
		assertNull(parser.getMessages(bytes(ERROR)));
	}

	@Test
	public void config() {
		String event = "{'id':4,'token':'tk','api_version':'v2','title':'Conf','color':{'rgb':{'r':10,'g':20,'b':30}},"
				+ "'usepin':1,'menu':{'title':'Menu','icon_timestamp':5},'start_date':'2014-05-20 09:30','place':'Hall'}";
		// The second event differs only in usepin, so that the 0 branch of isUsePin is covered
		// too.
		String other = event.replace("'usepin':1", "'usepin':0");
		Config config = parser.getConfig(bytes("{'success':1,'data':{'events_list':[" + event + "," + other + "]}}"));

		assertEquals(2, config.getEventsCount());
		ConfigEvent ev = config.getEventsList().get(0);
		assertEquals(4, ev.getId());
		assertEquals("tk", ev.getToken());
		assertEquals("v2", ev.getApiVersion());
		// The nested r, g and b values must be packed into one colour int, the same int that
		// Color.rgb(10, 20, 30) gives.
		assertEquals(Color.rgb(10, 20, 30), ev.getColor());
		assertTrue(ev.isUsePin());
		assertFalse(config.getEventsList().get(1).isUsePin());
		// "2014-05-20 09:30" is read in the default time zone; GregorianCalendar months count from
		// zero, so 4 is May.
		assertEquals(new GregorianCalendar(2014, 4, 20, 9, 30).getTime(), ev.getStartDate());
		assertEquals("Menu", ev.getMenuTitle());
		assertEquals(5, ev.getIconTimestamp());
		assertNull(parser.getConfig(bytes(ERROR)));
	}

	/**
	 * The two versions sit at the top level beside data, not inside it; getSessionList compares
	 * them with the stored ones.
	 */
	private static String schedule(int sessionVersion, int peopleVersion, String sessions, String people) {
		return "{'success':1,'session_version':" + sessionVersion + ",'people_version':" + peopleVersion
				+ ",'data':{'session':[" + sessions + "],'people':[" + people + "]}}";
	}

	private static String session(int id, int favourite) {
		// The title carries "&amp;" to check entity decoding, and the speakers come as strings
		// (['3']) that must become the Integer list [3].
		return "{'session_id':" + id + ",'session_title':'Talk " + id + " &amp; more','session_subtitle':'Sub',"
				+ "'session_is_favourite':" + favourite + ",'session_start_date':'2014-05-20 10:00',"
				+ "'session_end_date':'2014-05-20 11:15','session_address':'Room A','session_speakers':['3'],"
				+ "'session_questions_count':2}";
	}

	@Test
	public void sessionList() {
		List<Session> sessions = parser.getSessionList(bytes(schedule(5, 9,
				session(7, 1) + "," + session(8, 0), person(3, "Ada", "Lovelace"))));

		assertEquals(2, sessions.size());
		// The parser must also keep the very list it returns in App, not a copy.
		assertSame(sessions, App.getSessionList());
		Session s = sessions.get(0);
		assertEquals(7, s.getId());
		assertEquals("Talk 7 & more", s.getTitle());
		assertTrue(s.isFavourite());
		assertFalse(sessions.get(1).isFavourite());
		assertEquals(new GregorianCalendar(2014, 4, 20, 11, 15).getTime(), s.getEndDate());
		assertEquals(Arrays.asList(3), s.getSpeakersIds());
		assertEquals(2, s.getQuestions());
		// The versions are stored under SESSION_VERSION and PEOPLE_VERSION. Each session's
		// favourite flag is stored as SESS_<id>: 1 for session 7 and 0 for session 8.
		assertEquals(5, PreferencesUtil.getInt("SESSION_VERSION"));
		assertEquals(9, PreferencesUtil.getInt("PEOPLE_VERSION"));
		assertEquals(1, PreferencesUtil.getInt("SESS_7"));
		assertEquals(0, PreferencesUtil.getInt("SESS_8"));
		assertEquals("Lovelace", App.getPersonMap().get(3).getLastName());
		// person_type 1 in the payload is expected to map to Person.PersonTypeSpeaker.
		assertEquals(Person.PersonTypeSpeaker, App.getPersonMap().get(3).getType());

		// Same versions again: the schedule and people come from the cached files, the favourites
		// from the preferences the user changed since.
		PreferencesUtil.putInt("SESS_8", 1);
		// Clearing the map proves that the speakers below are read back from the cached people
		// file, not left over from the first call.
		App.getPersonMap().clear();
		// The versions are unchanged and the lists are empty, so any sessions returned must come
		// from the cache.
		sessions = parser.getSessionList(bytes(schedule(5, 9, "", "")));
		assertEquals(2, sessions.size());
		// Session 8 was cached with favourite 0, yet it reads as favourite because SESS_8 was set
		// to 1 above.
		assertTrue(sessions.get(1).isFavourite());
		assertEquals("Ada", App.getPersonMap().get(3).getFirstName());

		// Only the people changed: the schedule stays cached, the speakers are the server's
		sessions = parser.getSessionList(bytes(schedule(5, 10, "", person(3, "Ada", "King"))));
		// The session list is empty in this reply, so the two sessions still come from the cached
		// schedule; the new people list replaces the speakers.
		assertEquals(2, sessions.size());
		assertEquals("King", App.getPersonMap().get(3).getLastName());
		assertEquals(10, PreferencesUtil.getInt("PEOPLE_VERSION"));
	}

	@Test
	public void aFullCacheLosesItsOldestFilesFirst() throws Exception {
		File dir = SDCardUtil.getContentDir(App.getContext());
		File old = new File(dir, "old"), recent = new File(dir, "recent");
		for (File f : new File[] { old, recent }) {
			// setLength grows each file to its size (60 MB and 45 MB) without writing its
			// contents.
			try (RandomAccessFile sparse = new RandomAccessFile(f, "rw")) {
				sparse.setLength((f == old ? 60 : 45) * 1024 * 1024);
			}
			// The old file is dated 7200000 ms (two hours) back and the recent one 3600000 ms (one
			// hour) back, so their ages order them.
			f.setLastModified(System.currentTimeMillis() - (f == old ? 7200000 : 3600000));
		}
		SDCardManager.manager = null; // counts the files now in the directory
		// Writing the new cache files is expected to delete only the oldest file, the 60 MB one,
		// and to leave the 45 MB file that is an hour newer.
		parser.getSessionList(bytes(schedule(5, 9, session(7, 1), person(3, "Ada", "Lovelace"))));
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void eventInfo() {
		String data = "{'about':{'title':'Conf &amp; Expo','details':'Two days'},"
				+ "'directions':{'places_info':'Getting there','places':[{'place_id':1,'place_name':'Hall',"
				+ "'place_description':'Main hall','place_address':'Street 1','place_lat':'52.1','place_lon':'21.0',"
				+ "'place_email':'h@x.y','place_phone':'555','place_url':'http://h.example'}]},"
				+ "'contacts':{'contact_info':'Call us','contacts':[{'contact_id':2,'contact_name':'Bob',"
				+ "'contact_email':'bob@x.y','contact_phone':'666'}]},"
				+ "'sponsors':[{'name':'Gold','list':[{'sponsor_id':11,'sponsor_name':'Acme','sponsor_description':'D',"
				+ "'sponsor_email':'s@x.y','sponsor_phone':'777','sponsor_url':'http://s.example','sponsor_is_main':1}]}]}";
		// As in the schedule, the version lies outside data; it is expected under
		// EVENT_INFO_VERSION.
		EventInfo info = parser.getEventInfo(bytes("{'success':1,'version':4,'data':" + data + "}"));

		assertSame(info, App.getEventInfo());
		assertEquals(4, PreferencesUtil.getInt("EVENT_INFO_VERSION"));
		// The title comes from about.title, with "&amp;" decoded to "&".
		assertEquals("Conf & Expo", info.getTitle());
		assertEquals("Getting there", info.getPlacesInfo());
		assertEquals("Hall", info.getPlaces().get(0).getName());
		// The latitude stays the string "52.1"; it is not turned into a number.
		assertEquals("52.1", info.getPlaces().get(0).getLat());
		assertEquals("Bob", info.getContacts().get(0).getName());
		// Sponsors are parsed into a list of groups, and each sponsor keeps the name of its group
		// ("Gold").
		Sponsor sponsor = info.getLeadSponsors().get(0).get(0);
		assertEquals(11, sponsor.getId());
		assertEquals("Gold", sponsor.getGroupName());
		assertEquals(1, sponsor.getIsMain());
	}

	@Test
	public void feedback() {
		String questions = "{'closed_questions':[{'question_id':1,'question_text':'Venue?','question_answer':4}],"
				+ "'open_questions':[{'question_id':2,'question_text':'Why?','question_answer':'Good'}]}";
		// Both groups use the same question block, with the closed text swapped to "Food?", so a
		// mix-up between the two groups would fail the text checks.
		Feedback feedback = parser.getFeedback(bytes("{'success':1,'data':{'overall_assessment':" + questions
				+ ",'additional_questions':" + questions.replace("Venue?", "Food?")
				+ ",'rate_panels':[{'session_id':7,'question_rate':5}]}}"));

		assertSame(feedback, App.getFeedback());
		assertEquals("Venue?", feedback.getOverallAssessmentClosedQuestions().get(0).getText());
		// A closed answer is read as the number 4, while an open answer stays the string "Good".
		assertEquals(4, feedback.getOverallAssessmentClosedQuestions().get(0).getAnswer());
		assertEquals("Good", feedback.getOverallAssessmentOpenQuestions().get(0).getAnswer());
		assertEquals("Food?", feedback.getAdditionalClosedQuestions().get(0).getText());
		assertEquals(2, feedback.getAdditionalOpenQuestions().get(0).getId());
		// Each rate panel takes its id from session_id and its rate from question_rate.
		assertEquals(7, feedback.getRatePanels().get(0).getId());
		assertEquals(5, feedback.getRatePanels().get(0).getRate());
	}

	@Test
	public void questions() {
		List<Question> questions = parser.getQuestions(bytes("{'success':1,'data':[{'id':9,'secondsago':120,"
				+ "'message':'Slides?','votes':3,'myvote':1,'person':" + person(3, "Ada", "Lovelace") + "}]}"));

		Question q = questions.get(0);
		assertEquals(9, q.getId());
		assertEquals(120, q.getSecondsago());
		assertEquals("Slides?", q.getMessage());
		assertEquals(3, q.getVotes());
		assertEquals(1, q.getMyVote());
		assertEquals("Ada", q.getPerson().getFirstName());
		assertEquals(77, q.getPerson().getImageTimestamp());
	}

	@Test
	public void messages() {
		// tome 1 and 0 map to isToMe true and false. The first message also checks that "&amp;" is
		// decoded.
		List<Message> messages = parser.getMessages(bytes("{'success':1,'data':[{'id':1,'secondsago':30,'tome':1,"
				+ "'message':'Hi &amp; bye'},{'id':2,'secondsago':90,'tome':0,'message':'Hello'}]}"));

		assertEquals(2, messages.size());
		assertTrue(messages.get(0).isToMe());
		assertFalse(messages.get(1).isToMe());
		assertEquals("Hi & bye", messages.get(0).getMessage());
		assertEquals(90, messages.get(1).getSecondsAgo());
		assertEquals(2, messages.get(1).getId());
	}

	@Test
	public void conversations() {
		// status 1 and a full person under 'with' make up one conversation row.
		List<Conversation> conversations = parser.getConversations(bytes("{'success':1,'data':[{'secondsago':60,"
				+ "'status':1,'message':'See you','with':" + person(3, "Ada", "Lovelace") + "}]}"));

		Conversation c = conversations.get(0);
		assertEquals(60, c.getSecondsAgo());
		assertEquals("See you", c.getMessage());
		assertEquals(3, c.getWith().getId());
		assertEquals("Lovelace", c.getWith().getLastName());
		assertEquals(77, c.getWith().getImageTimestamp());
		assertTrue(c.getWith().isPrivateMsgPublic());
	}
}
