/*
 * Walks the app's start path under AppTestRunner: each test launches StartActivity in a Host,
 * waits for the screens it reports, and types the event PIN, then signs in or lands on setting a
 * password. Checks cover the screen reached, the USER_ID stored in preferences and the error shown
 * for a wrong PIN or an unknown event token.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.Screens.item;
import static com.talnomex.conference.Screens.lastToast;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static com.talnomex.conference.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.Host;
import com.talnomex.conferencepef.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import com.talnomex.conference.AppTestRunner;

import backend.Backend;

/**
 * From the launcher to the schedule: the event's start-up, its PIN and the sign-in.
 */
@RunWith(AppTestRunner.class)
public class StartPathTest {

	/**
	 * Clearing preferences and resetting Backend gives each test the state of a new install, with
	 * no event token or user left from another test.
	 */
	@Before
	public void freshInstall() {
		PreferencesUtil.clearPreferences();
		Backend.reset();
	}

	private Host openPinScreen() {
		Host host = new Host(StartActivity.class);
		host.runUntilShown(PinActivity.class);
		return host;
	}

	@Test
	public void returningAttendeeSignsInAndSeesTheSchedule() {
		Host host = openPinScreen();
		type(host.current, R.id.pin_pin, "2468");
		tap(host.current, R.id.pin_ok);
		WelcomeActivity welcome = host.runUntilShown(WelcomeActivity.class);
		tap(welcome, R.id.welcome_sign_in);

		SignInActivity signIn = host.runUntilShown(SignInActivity.class);
		// The PIN typed on the PIN screen reaches the sign-in screen by way of the welcome screen.
		assertEquals("2468", signIn.pin);
		type(signIn, R.id.sign_in_email, "ewa@example.com");
		type(signIn, R.id.sign_in_password, "conference");
		signIn.onOptionsItemSelected(item(R.id.sign_in));

		MainActivity main = host.runUntilShown(MainActivity.class);
		assertTrue(host.runUntil(() -> shows(main, "Opening keynote")));
		assertEquals(5, PreferencesUtil.getInt("USER_ID"));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void wrongPinShowsTheErrorAndFirstUseSetsAPassword() {
		Host host = openPinScreen();
		type(host.current, R.id.pin_pin, "0000");
		tap(host.current, R.id.pin_ok);
		// A wrong PIN changes no screen, so the wait is on the toast.
		host.runUntil(() -> lastToast() != null);
		assertTrue(host.current instanceof PinActivity);
		assertEquals("Wrong PIN", lastToast());

		type(host.current, R.id.pin_pin, "1357");
		tap(host.current, R.id.pin_ok);
		host.runUntilShown(SetPasswordActivity.class);
		// This second PIN leads to SetPasswordActivity instead of the welcome screen and stores a
		// different USER_ID.
		assertEquals(6, PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void anUnknownEventShowsTheErrorInsteadOfABlankScreen() {
		PreferencesUtil.putString("EVENT_TOKEN", "NO_SUCH_EVENT_TOKEN");
		Host host = new Host(StartActivity.class);
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Internet connection error")));
	}
}
