/*
 * Login screen used when no user is stored. Each resume waits two seconds, then reveals the email
 * and password form and raises the keyboard. Login checks that both fields are filled and that the
 * email has a valid shape. It then posts the email and the Sha1.getHash value of the password to
 * the sign-in endpoint while a progress dialog shows. WebServiceCallback reads the reply as a
 * Config: several events fill the list and hide the form, a single event is written to preferences
 * and opens SplashActivity, and no events shows the server's error message or a default text.
 * Network failures offer a Reload that repeats the same POST.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.ConferenceListAdapter;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class StartLoginActivity extends SherlockActivity {

	ListView list;
	LinearLayout loginLayout, listLayout;

	Button login;
	EditText email, password;

	ConferenceListAdapter adapter;
	Config config;

	/**
	 * Set when a stored user is found, so that onResume skips revealing the form.
	 */
	boolean logged = false;

	/**
	 * A single dialog is reused for each attempt and each retry, and both callback paths dismiss
	 * it.
	 */
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// set screen orientation
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_login);

		View xlarge = findViewById(R.id.xlarge_test);
		if (xlarge != null) {
			Util.setIfXlarge(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			Util.setIfXlarge(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		progressDialog = new ProgressDialog(this);
		int userid = PreferencesUtil.getInt("USER_ID");

		if (userid < 0) {
			list = (ListView) findViewById(R.id.start_list);
			listLayout = (LinearLayout) findViewById(R.id.start_list_layout);

			adapter = new ConferenceListAdapter(this);
			list.setAdapter(adapter);

			email = (EditText) findViewById(R.id.start_email);
			password = (EditText) findViewById(R.id.start_password);
			login = (Button) findViewById(R.id.start_login);

			loginLayout = (LinearLayout) findViewById(R.id.start_login_layout);

			email.requestFocus();

			login.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					String loginUrl;
					Map<String, String> reqEntity;

					// Empty fields are checked first; whitespace counts as content here. Then the
					// email must be a local part of letters, digits or ._+- characters, an @, and
					// a host followed by at least one dot-separated part, so a host with no dot
					// fails because the group ending in + needs one match.
					if (!(password.getText().toString().length() > 0 && 
						email.getText().toString().length() > 0)) {
						Toast.makeText(StartLoginActivity.this, "Fill in all fields", Toast.LENGTH_LONG).show();
					} else
					if (!email.getText().toString().matches("[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
						Toast.makeText(StartLoginActivity.this, "Wrong e-mail", Toast.LENGTH_LONG).show();		
					} else {
	
						loginUrl = "https://conference-api.example/api/all/auth/signin";					
						// The map holds the email and the hashed password; the callback keeps the
						// same map so that Reload can resend it unchanged.
						reqEntity = new HashMap<String, String>();
	
						reqEntity.put("email", email.getText().toString());
						reqEntity.put("password",
								Sha1.getHash(password.getText().toString()));

						progressDialog.show();
						progressDialog.setMessage("Logging in...");

						WebServiceClient.doPost(loginUrl, reqEntity,
								new WebServiceCallback(loginUrl, reqEntity));
					}
				}
			});

		} else {
			// Setting logged stops onResume from posting the delayed form reveal while this
			// activity finishes.
			logged = true;
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			this.finish();
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!logged) {
			// Each resume posts a new message, so the form appears two seconds after every return
			// to this screen.
			SplashHandler sh = new SplashHandler();
			sh.sendMessageDelayed(new Message(), 2000L);
		}
	}

	public class SplashHandler extends Handler {
		public void handleMessage(Message msg) {
			if (logged) {
				Intent intent = new Intent(StartLoginActivity.this,
						SplashActivity.class);

				startActivity(intent);
				StartLoginActivity.this.finish();
			} else {
				// The form is made visible first, then 200 ms later the soft keyboard is requested
				// for the email field.
				loginLayout.setVisibility(View.VISIBLE);
				
				email.postDelayed(new Runnable() {

					public void run() {
						InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
						keyboard.showSoftInput(email, 0);
					}
					
				}, 200);
			}
		}
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		Map<String, String> params;

		public WebServiceCallback(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		public void onResponseReceived(byte[] result) {
			// The progress dialog is closed and the keyboard is hidden through the focused view's
			// window token before the reply is parsed.
			progressDialog.dismiss();
			
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);  
			
			JSonParser parser = new JSonParser();
			Config configResp = parser.getConfig(result);

			if (configResp != null) {
				config = configResp;

				if (config.getEventsCount() > 0) {
					// show list page
					if (config.getEventsCount() > 1) {
						adapter.setListAdapter(config.getEventsList());
						adapter.notifyDataSetChanged();

						listLayout.setVisibility(View.VISIBLE);
						loginLayout.setVisibility(View.GONE);
					} else {
						// log in
						ConfigEvent event = configResp.getEventsList().get(
								0);

						// put into preferences
						PreferencesUtil.putInt("EVENT_ID",
								event.getId());
						PreferencesUtil.putString(
								"EVENT_TOKEN",
								event.getToken());
						PreferencesUtil.putString(
								"API_VERSION",
								event.getApiVersion());
						PreferencesUtil.putString("TITLE",
								event.getTitle());
						// The subtitle is built as place, comma, then the date as day, full month
						// name in the default locale and year.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd MMMM yyyy");
						String subtitle = event.getPlace() + ", "
								+ sdf.format(event.getStartDate());
						PreferencesUtil.putString("SUBTITLE",
								subtitle);
						PreferencesUtil.putInt("COLOR",
								event.getColor());
						PreferencesUtil.putString(
								"MENU_TITLE",
								event.getMenuTitle());
						PreferencesUtil.putInt(
								"MENU_ICON_TIMESTAMP",
								event.getIconTimestamp());

						// Unlike the list case, a single event opens SplashActivity at once and
						// passes whether it uses a PIN.
						Intent intent = new Intent(
								StartLoginActivity.this,
								SplashActivity.class);
						intent.putExtra("usepin", event.isUsePin());
						startActivity(intent);
						StartLoginActivity.this.finish();
					}
				}
			}
			if (configResp == null || configResp.getEventsCount() == 0) {
				// A reply that is not a Config or has no events is parsed again as an error; its
				// message is shown, or the no_events string when the message is null.
				String message = parser.getError(result).getMessage();
				Toast.makeText(StartLoginActivity.this, message != null ? message : getString(R.string.no_events), Toast.LENGTH_LONG).show();
			}
		}

		public void onError(Exception ex) {
			progressDialog.dismiss();

			if (ex instanceof Exception) {
				WarningDialog warningDialog = new WarningDialog(StartLoginActivity.this,
						"Error", true, true);
				warningDialog.show();
				warningDialog.setTitle("Error");
				warningDialog
						.setInfoText("Internet connection error");
				warningDialog.setOkButtonText("Reload");
				warningDialog.setCancelButtonText("Cancel");
				warningDialog
						.setOkButtonOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								// load again
								progressDialog.show();
								WebServiceClient
										.doPost(
												url,
												params,
												new WebServiceCallback(
														url, params));

								warningDialog.dismiss();
							}
						});
			}
		}
	}
}
