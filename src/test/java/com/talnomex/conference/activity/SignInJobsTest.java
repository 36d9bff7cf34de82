/*
 * Tests the flows around sign-in against the local test backend: password reset, first password
 * after a PIN, LinkedIn sign-in, terms of service, the client's event list and the splash's server
 * check. afterPin drives the PIN screen, signIn fills the client form, dialog waits for a dialog
 * with given text and network toggles connectivity through the connectivity manager's shadow.
 * allowOnLinkedIn stands in for the user on LinkedIn's page by fetching it over HTTP and handing
 * the resulting callback to the screen's WebViewClient. network(false) must come before
 * network(true), since only the former saves the network info the latter restores.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.Screens.item;
import static com.talnomex.conference.Screens.lastToast;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static com.talnomex.conference.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conferencepef.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/**
 * The sign-in jobs: a forgotten password, the first password, LinkedIn, the terms of service, the
 * client's sign-in with its event list, and the splash that asks the server whether the event uses PINs.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobsTest {

	@Before
	public void freshInstall() {
		PreferencesUtil.clearPreferences();
		// XLARGE is forced off so every screen takes its phone layout.
		PreferencesUtil.putBoolean(PreferencesUtil.XLARGE, false);
		Backend.reset();
	}

	@Test
	public void forgottenPasswordGoesToAKnownAddressOnly() throws Exception {
		Host host = new Host(SignInActivity.class);
		tap(host.current, R.id.sign_in_text);
		ResetPasswordActivity reset = host.runUntilShown(ResetPasswordActivity.class);
		type(reset, R.id.reset_password_email, "ewa@example");
		// An always-true condition, used here only to let the host run before checking that Done
		// is still hidden for an incomplete address.
		host.runUntil(() -> true);
		assertFalse(shows(reset, "Done"));

		// This address passes the form's check, so Done appears, but the server knows no such
		// account and answers with the Wrong e-mail toast.
		type(reset, R.id.reset_password_email, "nobody+talks@mail.event-host.example.com");
		assertTrue(host.runUntil(() -> shows(reset, "Done")));
		reset.onOptionsItemSelected(item(R.id.done));
		assertTrue(host.runUntil(() -> "Wrong e-mail".equals(lastToast())));

		type(reset, R.id.reset_password_email, "ewa@example.com");
		reset.onOptionsItemSelected(item(R.id.done));
		Dialog sent = dialog(host, "Check your mailbox for your new password.");
		host.picture("reset-password-sent");
		sent.findViewById(R.id.warning_dialog_ok_btn).performClick();
		host.runUntilShown(SignInActivity.class);
		// Closing the sent dialog must finish the reset screen and return to sign-in.
		assertTrue(reset.isFinishing());
	}

	@Test
	public void firstUseSetsThePasswordAndOpensTheSchedule() {
		Host host = afterPin("1357");
		SetPasswordActivity set = host.runUntilShown(SetPasswordActivity.class);
		tap(set, R.id.set_password_ok);
		// An empty password is refused on the screen with a toast, without leaving it.
		assertEquals("Fill in the field", lastToast());
		type(set, R.id.set_password_password, "jan-secret");
		tap(set, R.id.set_password_ok);
		MainActivity main = host.runUntilShown(MainActivity.class);
		assertTrue(host.runUntil(() -> shows(main, "Opening keynote")));
		assertTrue(set.isFinishing());

		// The PIN's holder now has an account, so the PIN leads to the sign-in choices.
		PreferencesUtil.clearPreferences();
		afterPin("1357").runUntilShown(WelcomeActivity.class);
	}

	@Test
	public void linkedInSignsInAndAsksToCompleteTheProfile() throws Exception {
		Host host = afterPin("9753");
		WelcomeActivity welcome = host.runUntilShown(WelcomeActivity.class);
		tap(welcome, R.id.welcome_linkedin);
		allowOnLinkedIn(host, "Piotr");
		EditProfileActivity profile = host.runUntilShown(EditProfileActivity.class);
		assertTrue(host.runUntil(() -> shows(profile, "Northwind Apps")));
		// The profile editor is told, through both extras set to 1, that it was reached from
		// LinkedIn sign-in, and the stored user id is that of the member who allowed access.
		assertEquals(1, profile.getIntent().getIntExtra("from", 0));
		assertEquals(1, profile.getIntent().getIntExtra("linkedin", 0));
		assertEquals(7, PreferencesUtil.getInt("USER_ID"));
		assertEquals("Signed in", lastToast());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void refusedLinkedInAccountAndReloadAfterAConnectionError() throws Exception {
		Host host = afterPin("9753");
		WelcomeActivity welcome = host.runUntilShown(WelcomeActivity.class);
		tap(welcome, R.id.welcome_linkedin);
		allowOnLinkedIn(host, "Nina");
		dialog(host, "Cannot sign in with this LinkedIn account.").findViewById(R.id.warning_dialog_ok_btn).performClick();
		// A refused account leaves no user stored: USER_ID reads -1, as after the fresh install.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		host.current.onBackPressed();
		host.runUntilShown(WelcomeActivity.class);

		tap(welcome, R.id.welcome_linkedin);
		// Going offline after the screen opens makes the callback's exchange with the server fail
		// instead of the page load.
		network(false);
		allowOnLinkedIn(host, "Piotr");
		Dialog error = dialog(host, "Internet connection error");
		network(true);
		// OK on the error dialog retries the sign-in, which now succeeds and opens the profile
		// editor.
		error.findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertFalse(error.isShowing());
		EditProfileActivity profile = host.runUntilShown(EditProfileActivity.class);
		assertTrue(host.runUntil(() -> shows(profile, "Northwind Apps")));
	}

	@Test
	public void welcomeShowsTheTermsOfService() throws Exception {
		Host host = new Host(WelcomeActivity.class);
		tap(host.current, R.id.welcome_terms);
		TermsOfServiceActivity terms = host.runUntilShown(TermsOfServiceActivity.class);
		TextView text = (TextView) terms.findViewById(R.id.terms_of_service_text);
		// The full text is compared with the string resource, and one sentence is checked as shown
		// on screen.
		assertEquals(terms.getString(R.string.terms_of_service_text), text.getText().toString());
		assertTrue(shows(terms, "By signing in you accept the event organiser's terms of service."));
		host.picture("terms-of-service");
	}

	@Test
	public void clientSignsInAndPicksAnEventFromTheList() throws Exception {
		Host host = new Host(StartLoginActivity.class);
		StartLoginActivity start = (StartLoginActivity) host.current;
		// The form only becomes visible after the start screen has loaded, so typing before this
		// would hit a hidden form.
		assertTrue(host.runUntil(() -> start.findViewById(R.id.start_login_layout).getVisibility() == View.VISIBLE));
		tap(start, R.id.start_login);
		assertEquals("Fill in all fields", lastToast());
		signIn(host, "organiser@example", "organiser");
		assertEquals("Wrong e-mail", lastToast());
		signIn(host, "organiser@example.com", "wrong");
		// A server-checked sign-in shows a progress dialog; its closing marks the server's answer
		// as in.
		assertTrue(host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("Incorrect e-mail or password", lastToast());
		assertEquals(View.VISIBLE, start.findViewById(R.id.start_login_layout).getVisibility());
		// The last toast still reads the same failure, so it is cleared for the next wait to see a
		// fresh one.
		ShadowToast.reset();
		signIn(host, "organiser+events@mail.event-host.example.com", "organiser");
		// A well-formed but unknown address gets the same answer as a wrong password.
		assertTrue(host.runUntil(() -> "Incorrect e-mail or password".equals(lastToast())));

		signIn(host, "organiser@example.com", "organiser");
		ListView list = (ListView) start.findViewById(R.id.start_list);
		assertTrue(host.runUntil(() -> list.getChildCount() == 2));
		assertEquals(View.GONE, start.findViewById(R.id.start_login_layout).getVisibility());
		assertTrue(shows(list.getChildAt(0), "Mobile Dev Days"));
		// The date is formatted with the default locale and today's date, matching the first event
		// in the seed.
		assertTrue(shows(list.getChildAt(0), "Warsaw, " + new SimpleDateFormat("dd MMMM yyyy").format(new Date())));
		assertTrue(shows(list.getChildAt(1), "Mobile Workshop Day"));
		assertTrue(shows(list.getChildAt(1), "Krakow, "));
		host.picture("client-event-list");

		// Picking the second event stores its id and token, shows its name on the splash and moves
		// on to Welcome.
		list.getChildAt(1).performClick();
		host.runUntilShown(SplashActivity.class);
		assertTrue(shows(host.current, "Mobile Workshop Day"));
		host.runUntilShown(WelcomeActivity.class);
		assertEquals(2, PreferencesUtil.getInt("EVENT_ID"));
		assertEquals("WORKSHOP_EVENT_TOKEN", PreferencesUtil.getString("EVENT_TOKEN"));
	}

	@Test
	public void splashWithoutTheUsepinExtraAsksTheServer() {
		// The event without PINs, as its row in the client's list stores it.
		PreferencesUtil.putString("EVENT_TOKEN", "WORKSHOP_EVENT_TOKEN");
		// The stored token belongs to the event without PINs, so the server's answer sends the
		// splash straight to Welcome.
		new Host(SplashActivity.class).runUntilShown(WelcomeActivity.class);
	}

	@Test
	public void splashReloadAsksTheServerAgain() {
		// Going offline before the splash starts makes its first server call fail.
		network(false);
		Host host = new Host(SplashActivity.class);
		Dialog error = dialog(host, "Internet connection error");
		network(true);
		error.findViewById(R.id.warning_dialog_ok_btn).performClick();
		// OK retries the call; once online, the server's answer leads to the PIN screen.
		host.runUntilShown(PinActivity.class);
	}

	@Test
	public void splashShowsAnUnknownEventAsAnErrorAndReloads() {
		// An unknown token gets the same connection-error dialog as a network failure.
		PreferencesUtil.putString("EVENT_TOKEN", "NO_SUCH_EVENT_TOKEN");
		Host host = new Host(SplashActivity.class);
		Dialog error = dialog(host, "Internet connection error");
		// The stored token is replaced before OK, so the retried call succeeds and leads to the
		// PIN screen.
		PreferencesUtil.putString("EVENT_TOKEN", "");
		error.findViewById(R.id.warning_dialog_ok_btn).performClick();
		host.runUntilShown(PinActivity.class);
	}

	@Test
	public void linkedInUnreachableOrRefusingTheVerifierLeadsBackToWelcome() throws Exception {
		Host host = afterPin("9753");
		WelcomeActivity welcome = host.runUntilShown(WelcomeActivity.class);
		String error = welcome.getString(R.string.internet_connection_error);
		// LinkedIn out of reach: its connections go to a closed port
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		try {
			tap(welcome, R.id.welcome_linkedin);
			assertTrue(host.runUntil(() -> host.current == welcome && error.equals(lastToast())));
		} finally {
			// The proxy settings are cleared in finally so later connections in the JVM are not
			// routed to the closed port.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// The failure left a toast with the same text, so it is cleared before the second
		// attempt's check.
		ShadowToast.reset();
		tap(welcome, R.id.welcome_linkedin);
		LinkedInActivity linkedIn = host.runUntilShown(LinkedInActivity.class);
		WebView web = (WebView) linkedIn.findViewById(R.id.linkedin_webview);
		assertTrue(host.runUntil(() -> shadowOf(web).getWebViewClient() != null));
		// A callback whose token and verifier the backend refuses must bring the user back to
		// Welcome with the connection-error toast.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "oauth://linkedin?oauth_token=expired&oauth_verifier=expired");
		assertTrue(host.runUntil(() -> host.current == welcome && error.equals(lastToast())));
	}

	/**
	 * The caller waits for whichever screen the PIN leads to, which depends on whether its holder
	 * already has an account.
	 */
	private static Host afterPin(String pin) {
		Host host = new Host(StartActivity.class);
		host.runUntilShown(PinActivity.class);
		type(host.current, R.id.pin_pin, pin);
		tap(host.current, R.id.pin_ok);
		return host;
	}

	/** Types into the client's form (a tap on the e-mail field focuses it) and taps Sign in. */
	private static void signIn(Host host, String email, String password) {
		View field = host.current.findViewById(R.id.start_email);
		// The field is given real focus as well as Robolectric's reported focus before typing.
		field.requestFocus();
		shadowOf(host.current).setCurrentFocus(field); // Robolectric's getCurrentFocus reports only this
		type(host.current, R.id.start_email, email);
		type(host.current, R.id.start_password, password);
		tap(host.current, R.id.start_login);
	}

	/** The shown dialog with the text, once it is up. */
	private static Dialog dialog(Host host, String text) {
		// The latest dialog must be up and its decor view must contain the text; the assertion
		// fails if the host stops before then.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Holds the network info active when network(false) was called, so network(true) can put it
	 * back; before any network(false) it is null and network(true) leaves the device offline.
	 */
	private static NetworkInfo connected;

	/** Takes the device off the network, or puts it back. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			connected = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
	}

	/**
	 * The user's part on LinkedIn's page, which the WebView does not load here: the page is read over HTTP, its
	 * "Allow as" link followed, and the callback it redirects to handed to the screen's WebViewClient.
	 */
	private static void allowOnLinkedIn(Host host, String member) throws Exception {
		LinkedInActivity linkedIn = host.runUntilShown(LinkedInActivity.class);
		WebView web = (WebView) linkedIn.findViewById(R.id.linkedin_webview);
		// The URL is only read once the screen has set its WebViewClient, since the callback is
		// later handed to that client.
		assertTrue(host.runUntil(() -> shadowOf(web).getWebViewClient() != null));
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The link is taken from the href just before the member's Allow as text, so each member
		// on the page has its own link.
		Matcher allow = Pattern.compile("href=\"([^\"]+)\">Allow as " + member).matcher(html);
		assertTrue(html, allow.find());
		// HTML escapes & in attributes, so a link with a=1&amp;b=2 is requested as a=1&b=2; it is
		// resolved against the page URL in case it is relative.
		HttpURLConnection c = (HttpURLConnection) new URL(page, allow.group(1).replace("&amp;", "&")).openConnection();
		// With redirects off, the redirect itself is the response, and its Location header is the
		// callback the WebView would have loaded.
		c.setInstanceFollowRedirects(false);
		String callback = c.getHeaderField("Location");
		assertNotNull(callback);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
	}
}
