/*
 * Runs the app's start-up and sign-in requests end to end through WebServiceClient and JSonParser,
 * against the backend that AppTestRunner starts. Each request goes through get or post, which give
 * the client a Callback and block in await until the reply comes. The parsed objects are then
 * checked field by field.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start-up and sign-in path through the app's own WebServiceClient and JSonParser, against the backend stand-in.
 */
@RunWith(AppTestRunner.class)
public class BackendPathTest {

	private final JSonParser parser = new JSonParser();

	@Test
	public void configOfTheSeedTokenNamesTheEvent() throws Exception {
		// The config is fetched with the event token built into Customization, and the reply must
		// list exactly one event.
		Config config = parser.getConfig(get("https://conference-api.example/api/all/config?token=" + Customization.getEventToken()));

		assertNotNull(config);
		assertEquals(1, config.getEventsList().size());
		ConfigEvent event = config.getEventsList().get(0);
		assertEquals(1, event.getId());
		assertEquals("YOUR_EVENT_TOKEN", event.getToken());
		assertEquals("v1", event.getApiVersion());
		assertTrue(event.isUsePin());
		// The colour is compared as a packed ARGB int.
		assertEquals(Color.rgb(50, 36, 11), event.getColor());
		// Only the date and minute are compared, with today's date on both sides, so the check
		// holds on any day as long as the event starts today at 09:00.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:00",
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(event.getStartDate()));
	}

	@Test
	public void theSeedEventUsesPins() throws Exception {
		// Before an event is chosen the service paths name the built-in API version.
		PreferencesUtil.clearPreferences();
		assertEquals("v1", Customization.getAPI_VERSION());
		// An empty parameter map still sends a POST.
		byte[] response = post(NetworkUtils.USE_PIN_SERVICE, new HashMap<String, String>());

		// isValid checks the raw bytes before usePin reads them as text.
		assertTrue(parser.isValid(response));
		assertTrue(parser.usePin(WebServiceClient.convertResponseToString(response)));
	}

	@Test
	public void rightSignInGivesASessionAndWrongOneAMessage() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", "2468");
		params.put("email", "ewa@example.com");
		// The password is sent as its SHA-1 hash, not as plain text.
		params.put("password", Sha1.getHash("conference"));
		byte[] response = post(NetworkUtils.SIGNIN_SERVICE, params);

		assertTrue(parser.isValid(response));
		SignData data = parser.getSignData(response);
		assertEquals(5, data.getId());
		// The returned token is stored under USER_TOKEN so that the profile request that follows
		// is made as the signed-in user.
		PreferencesUtil.putString("USER_TOKEN", data.getToken());
		assertEquals("Ewa", parser.getPerson(get(NetworkUtils.PROFILE_SERVICE)).getFirstName());

		// Same pin and e-mail with another password hash must fail.
		params.put("password", Sha1.getHash("wrong"));
		response = post(NetworkUtils.SIGNIN_SERVICE, params);

		assertFalse(parser.isValid(response));
		// A failed reply is read with getError instead of getSignData.
		ConnectionError error = parser.getError(response);
		assertEquals("Incorrect e-mail or password", error.getMessage());
	}

	/**
	 * Both helpers block the test thread until a reply or an error arrives.
	 */
	private byte[] get(String url) throws Exception {
		Callback callback = new Callback();
		WebServiceClient.doGet(url, callback);
		return callback.await();
	}

	private byte[] post(String url, Map<String, String> params) throws Exception {
		Callback callback = new Callback();
		WebServiceClient.doPost(url, params, callback);
		return callback.await();
	}

	/** Waits for the AsyncTask's background request, then lets the main looper deliver the result. */
	private static class Callback implements WebServiceClient.IWebserviceCallback {
		private byte[] response;
		private Exception error;

		@Override
		public void onResponseReceived(byte[] response) {
			this.response = response;
		}

		@Override
		public void onError(Exception exception) {
			error = exception;
		}

		byte[] await() throws Exception {
			// Polls every 20 ms, up to 1500 times or about 30 s; idling the main looper each round
			// lets the AsyncTask deliver its result, which sets response or error.
			for (int i = 0; i < 1500 && response == null && error == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// A request error is thrown again, so the test fails with its cause.
			if (error != null) {
				throw error;
			}
			// Fails only when neither callback ran within the limit.
			assertNotNull("no reply within 30 s", response);
			return response;
		}
	}
}
