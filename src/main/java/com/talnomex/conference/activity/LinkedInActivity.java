/*
 * Signs the user in with LinkedIn through OAuth 1.0a using the Scribe library, then links that
 * account to the user's pin on the app's own server. A background task gets a request token and
 * authorization URL, and a WebView shows LinkedIn's login page. When the WebView is sent to the
 * "oauth" callback URL, a worker thread swaps the verifier for an access token and posts pin and
 * token to the connect service. WebServiceCallback reads the reply: on success it saves the user
 * id and token in preferences, opens profile editing and closes; on a network error it offers a
 * reload that resends the same data. mService, mRequestToken, accessToken and progressDialog are
 * shared across these steps and threads.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.R;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LinkedInApiWithScope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class LinkedInActivity extends SherlockActivity {

	final static String APIKEY = "YOUR_LINKEDIN_API_KEY";
	final static String APISECRET = "YOUR_LINKEDIN_API_SECRET";
	/**
	 * Redirects to this callback start with "oauth", which is what shouldOverrideUrlLoading
	 * watches for.
	 */
	final static String CALLBACK = "oauth://linkedin";

	OAuthService mService;
	/**
	 * Set by LinkedInAuthTask and needed again when the verifier is exchanged, so the exchange
	 * must follow that task.
	 */
	Token mRequestToken;
	
	WebView mWebView;
	
	/**
	 * Written by the worker thread after the verifier exchange, then read by sendData and by the
	 * reload button.
	 */
	Token accessToken;
	Dialog mDialog;
	AlertDialog dialog;
	
	/**
	 * Taken from the launching intent and sent unchanged with the tokens.
	 */
	String pin;
	
	private ProgressDialog progressDialog;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.abs__home:
			finish();
			break;
		}
		return false;
	}
	
	/**
	 * The screen is closed explicitly before the default back handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(com.talnomex.conferencepef.R.layout.webview);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(com.talnomex.conferencepef.R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(com.talnomex.conferencepef.R.string.sign_in_with_linkedin_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(com.talnomex.conferencepef.R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(com.talnomex.conferencepef.R.drawable.icon_empty_ab);
		
		pin = getIntent().getStringExtra("pin");
		
		mWebView = (WebView) findViewById(com.talnomex.conferencepef.R.id.linkedin_webview);
		// Stays up through the token request; it is dismissed when the login page finishes loading
		// or when the request fails.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(com.talnomex.conferencepef.R.string.loading_));
		
		// Built before the task starts because doInBackground uses mService straight away.
		mService = new ServiceBuilder()
		.provider(LinkedInApiWithScope.class)
		.apiKey(APIKEY)
		.apiSecret(APISECRET)
		.callback(CALLBACK)
		.build();
		
		LinkedInAuthTask authTask = new LinkedInAuthTask();
		authTask.execute();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("LinkedIn view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void sendData() {

		String url = NetworkUtils.CONNECT_SERVICE;

		Map<String, String> params = new HashMap<String, String>();

		params.put("pin", pin);
		params.put("oauth_token", accessToken.getToken());
		params.put("oauth_token_secret", accessToken.getSecret());
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}
	
	private class LinkedInAuthTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			// Stays null when the request token call fails, which onPostExecute treats as a
			// connection error.
			String authURL = null;
			
			try
			{
				// Fetching the request token is a network call, which is why it runs in
				// doInBackground and not on the main thread.
				mRequestToken = mService.getRequestToken();
				authURL = mService.getAuthorizationUrl(mRequestToken);
				System.err.println("..authorization..");
			}
			catch (OAuthException e)
			{
				e.printStackTrace();
			}
			
			return authURL;
		}
		
		@Override 
		protected void onPostExecute(String authURL)
		{			
			// Without an authorization URL there is nothing to show, so the user gets an error
			// toast and the screen closes.
			if (authURL == null) {
				progressDialog.dismiss();
				Toast.makeText(LinkedInActivity.this, com.talnomex.conferencepef.R.string.internet_connection_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mWebView
			.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// onPageFinished runs for every page loaded, including after the dialog has
					// been dismissed or the screen closed, so errors here are ignored.
					try
					{
						progressDialog.dismiss();
					}
					catch (Exception e) {}
					
					try
					{
						super.onPageFinished(view, url);
					}
					catch (Exception e) {}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					super.shouldOverrideUrlLoading(view, url);

					// the OAuth callback redirect carries the verifier
					if (url.startsWith("oauth")) {
						mWebView.setVisibility(View.GONE);
						progressDialog.setTitle("Sending data...");
						progressDialog.show();
						
						final String url1 = url;

						// The access-token exchange is a network call, so it runs on a new thread
						// rather than inside this WebView callback.
						Thread t1 = new Thread() {
							public void run() {
								String verifier = Uri.parse(url1).getQueryParameter("oauth_verifier");

								// A callback with no oauth_verifier query parameter is treated as
								// a cancelled login and closes the screen.
								if (verifier == null) {
									// canceled
									finish();
								} else {
									Verifier v = new Verifier(verifier);
									try {
										// Uses the request token from doInBackground together with
										// the verifier from the callback URL.
										accessToken = mService.getAccessToken(mRequestToken, v);
									} catch (OAuthException e) {
										// The dialog and toast are UI work, so they are posted to
										// the main thread from this worker thread.
										runOnUiThread(new Runnable() {
											public void run() {
												progressDialog.dismiss();
												Toast.makeText(LinkedInActivity.this, com.talnomex.conferencepef.R.string.internet_connection_error, Toast.LENGTH_LONG).show();
												finish();
											}
										});
										return;
									}
									sendData();
									
								}
							}
						};

						t1.start();
					}
					
					// Returns false in every case, so the WebView still handles the URL itself.
					return false;
				}
			});

		// open web window
		mWebView.setBackgroundColor(Color.WHITE);

		mWebView.loadUrl(authURL);
		System.err.println("..loading url..");
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		System.err.println("..url loaded..");
		}
	}
	
	/**
	 * Keeps the target url so the reload button can repeat the same post.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The response is both parsed into SignData and checked with isValid; a null result
			// only dismisses the progress dialog.
			JSonParser parser = new JSonParser();
			SignData result = parser.getSignData(response);
				progressDialog.dismiss();
				System.err.println("result: " + result);
			
			if (result != null) {
				if (parser.isValid(response)) {
					// The saved user id and token are what the rest of the app reads under these
					// keys.
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					Toast.makeText(LinkedInActivity.this, "Signed in", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(LinkedInActivity.this, EditProfileActivity.class);
					intent.putExtra("from", 1);
					intent.putExtra("linkedin", 1);
					startActivity(intent);
					// Result code 2 goes back to whatever activity started this one for a result.
					setResult(2);
					finish();
				} else {
					
					WarningDialog wDialog = new WarningDialog(LinkedInActivity.this, getString(com.talnomex.conferencepef.R.string.cannot_sign_in_with_this_linkedin_account_),
							true, false);
					wDialog.show();
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(com.talnomex.conferencepef.R.string.error));
				dialog.setInfoText(getString(com.talnomex.conferencepef.R.string.internet_connection_error));
				dialog.setOkButtonText(getString(com.talnomex.conferencepef.R.string.reload));
				dialog.setCancelButtonText(getString(com.talnomex.conferencepef.R.string.cancel));
				// Reload shows the progress dialog again and resends pin and token with a new
				// callback, so a further error brings up a fresh dialog.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();

						params.put("pin", pin);
						params.put("oauth_token", accessToken.getToken());
						params.put("oauth_token_secret", accessToken.getSecret());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
}
