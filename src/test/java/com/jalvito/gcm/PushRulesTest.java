/*
 * Feeds push payloads through GCM's broadcast receiver under Robolectric and checks three things:
 * what the parser returns, the broadcast that the shadow application records, and the two badge
 * preferences. An unset badge reads as -1. push expects exactly one new broadcast per payload,
 * while receive asserts nothing, so it can take payloads that are rejected.
 */
package com.jalvito.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.parser.JSonParser;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a push payload becomes: getNotification's reading of each type, the DISPLAY_MESSAGE broadcast's extras that
 * displayMessage puts for it, and the unread badge that GCMIntentService sets for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This makes both badge keys start unset, so the -1 checks below see only what the current
		// test set.
		PreferencesUtil.clearPreferences();
	}

	@Test
	public void eachTypeBroadcastsItsExtrasAndSetsItsBadge() {
		Intent message = push("{'type':1,'person_id':7,'person_name':'Piotr Lis','message_body':'See you at 5?','avatar_timestamp':12}");
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, message.getAction());
		assertEquals(1, message.getIntExtra("type", 0));
		// The message extra joins the header text with the sender's name, while body carries the
		// text that was sent.
		assertEquals("New message from Piotr Lis", message.getStringExtra("message"));
		assertEquals("See you at 5?", message.getStringExtra("body"));
		assertEquals(7, message.getIntExtra("id", 0));
		assertEquals("Piotr Lis", message.getStringExtra("name"));
		assertEquals(12, message.getIntExtra("image_timestamp", 0));
		assertEquals(1, PreferencesUtil.getInt("MSG_EXCLAMATION"));
		assertEquals(-1, PreferencesUtil.getInt("NEWS_EXCLAMATION"));

		// Cleared again so that the news check sees MSG_EXCLAMATION unset, not left over from the
		// message above.
		PreferencesUtil.clearPreferences();
		Intent news = push("{'type':3,'news_id':4,'body':'Doors open at 9.'}");
		assertEquals(3, news.getIntExtra("type", 0));
		assertEquals("Doors open at 9.", news.getStringExtra("message"));
		assertEquals(1, PreferencesUtil.getInt("NEWS_EXCLAMATION"));
		assertEquals(-1, PreferencesUtil.getInt("MSG_EXCLAMATION"));

		PreferencesUtil.clearPreferences();
		// Type 2 payloads differ only in push_type, which picks the message text and is passed on
		// as the pushtype extra; neither sets a badge.
		Intent votes = push("{'type':2,'session_id':4,'push_type':1}");
		assertEquals(2, votes.getIntExtra("type", 0));
		assertEquals("A question has new votes", votes.getStringExtra("message"));
		assertEquals(1, votes.getIntExtra("pushtype", 0));
		Intent asked = push("{'type':2,'session_id':4,'push_type':2}");
		assertEquals("A new question has been asked", asked.getStringExtra("message"));
		assertEquals(2, asked.getIntExtra("pushtype", 0));
		assertEquals(-1, PreferencesUtil.getInt("MSG_EXCLAMATION"));
		assertEquals(-1, PreferencesUtil.getInt("NEWS_EXCLAMATION"));
	}

	@Test
	public void otherTypesAndIncompletePayloadsBroadcastNothing() {
		JSonParser parser = new JSonParser();
		// Type 4 is unknown, the type 1 payload lacks avatar_timestamp and the type 3 payload
		// lacks news_id, so each one parses to null.
		assertNull(parser.getNotification("{\"type\":4,\"body\":\"x\"}"));
		assertNull(parser.getNotification("{\"type\":1,\"person_id\":7,\"person_name\":\"Piotr Lis\",\"message_body\":\"Hi\"}"));
		assertNull(parser.getNotification("{\"type\":3,\"body\":\"no id\"}"));

		receive("{'type':4,'body':'x'}");
		receive("{'type':1,'person_id':7,'person_name':'Piotr Lis','message_body':'Hi'}");
		// Neither rejected payload adds a broadcast, and the message badge stays unset.
		assertTrue(broadcasts().isEmpty());
		assertEquals(-1, PreferencesUtil.getInt("MSG_EXCLAMATION"));
	}

	/** Hands GCM's receiver the message intent; the JSON's single quotes stand for double quotes. */
	private void receive(String payload) {
		// This is the action GCM uses for a delivered message.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra(CommonUtilities.EXTRA_MESSAGE, payload.replace('\'', '"'));
		new GCMBroadcastReceiver().onReceive(app, intent);
	}

	/** The broadcast that the push gave. */
	private Intent push(String payload) {
		int before = broadcasts().size();
		receive(payload);
		// Exactly one broadcast per payload; the new one sits at the index of the old list size.
		assertEquals(before + 1, broadcasts().size());
		return broadcasts().get(before);
	}

	private List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}
}
