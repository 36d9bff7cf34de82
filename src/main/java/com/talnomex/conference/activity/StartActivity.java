/*
 * Launch screen that decides where the user goes first. A stored user id sends it straight to
 * SplashActivity; otherwise it fetches the event config from the web service. WebServiceCallback
 * parses the reply into config. When there are several events and multi-event mode is on, it fills
 * the list; with one event it stores that event's settings in preferences and opens
 * SplashActivity. The time and service flags are shared by onResume, SplashHandler and the
 * callback, so the reply and the screen timing can arrive in either order: the callback acts only
 * once time is set, and SplashHandler acts on a reply that has already set service.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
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

public class StartActivity extends SherlockActivity {

	ListView list;
	LinearLayout loginLayout, listLayout;

	ConferenceListAdapter adapter;
	Config config;

	/**
	 * time means the screen may move on, service means a parsed config has arrived, and logged
	 * means a stored user was found; firstLoad is read and written only in onResume.
	 */
	boolean time = false, service = false, logged = false, firstLoad = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// set screen orientation
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start);

		// Whether the inflated layout contains xlarge_test sets the flag cached in Util and the
		// orientation; before the layout exists, the orientation comes from the flag cached on an
		// earlier run.
		View xlarge = findViewById(R.id.xlarge_test);
		if (xlarge != null) {
			Util.setIfXlarge(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			Util.setIfXlarge(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// A negative USER_ID is treated as no stored user, so the config is fetched; any other
		// value skips to SplashActivity.
		int userid = PreferencesUtil.getInt("USER_ID");

		if (userid < 0) {
			list = (ListView) findViewById(R.id.start_list);
			listLayout = (LinearLayout) findViewById(R.id.start_list_layout);

			adapter = new ConferenceListAdapter(this);
			list.setAdapter(adapter);

			// get list of conferences
			if (!Customization.oneEvent) {
				// Multi-event builds ask for every event of the client id, and single-event builds
				// ask for one event token. The url is passed to the callback so that Reload can
				// repeat the same request.
				String url = "https://conference-api.example/api/all/config?client_id="
						+ Customization.CLIENT_ID;
				WebServiceClient
						.doGet(url, new WebServiceCallback(url));
			} else {
				String url = "https://conference-api.example/api/all/config?token="
						+ Customization.getEventToken();
				WebServiceClient
						.doGet(url, new WebServiceCallback(url));
			}
		} else {
            // Setting logged makes onResume skip its timing logic while this activity finishes.
            logged = true;
        	Intent intent = new Intent(this, SplashActivity.class);
        	startActivity(intent);
        	this.finish();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the library's home id close the screen; returning false
		// reports the item as not consumed.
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
		// finish runs before super.onBackPressed, which also finishes the activity by default.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!logged) {
			// firstLoad starts false and is set only inside this branch, so with its initial value
			// onResume takes the else branch and sets time at once, and a later reply acts
			// immediately.
			if (firstLoad) {
				SplashHandler sh = new SplashHandler();
				// The Handler is created on the UI thread in onResume, so the message is handled
				// there after 2000 ms.
				sh.sendMessageDelayed(new Message(), 2000L);
				
				firstLoad = true;
			} else {
				time = true;
			}
		}
	}

	public class SplashHandler extends Handler {
		public void handleMessage(Message msg) {
			// If the reply came first (service true), this shows the list for several events or
			// opens SplashActivity for the single one with its usepin flag. It then sets time so
			// that a later reply acts on its own.
			if (logged) {
				Intent intent = new Intent(StartActivity.this,
						SplashActivity.class);

				startActivity(intent);
				StartActivity.this.finish();
			} else if (service) {
				if (!Customization.oneEvent
						&& config.getEventsCount() > 1) {
					adapter.setListAdapter(config.getEventsList());
					adapter.notifyDataSetChanged();

					listLayout.setVisibility(View.VISIBLE);
				} else {
					Intent intent = new Intent(StartActivity.this,
							SplashActivity.class);
					intent.putExtra("usepin", config.getEventsList()
							.get(0).isUsePin());
					startActivity(intent);
					StartActivity.this.finish();
				}
			}
			
			time = true;
		}
	}
	
	/**
	 * Keeps the request url so that the error dialog's Reload can repeat the same GET with a fresh
	 * callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}

		public void onResponseReceived(byte[] result) {
			// A null parse result or a config with zero events falls through to onError below.
			JSonParser parser = new JSonParser();
			Config configResp = parser.getConfig(result);

			if (configResp != null) {
				config = configResp;

				if (config.getEventsCount() > 0) {
					// show list page
					if (!Customization.oneEvent
							&& config.getEventsCount() > 1) {
					    // Before time is set the list stays hidden; SplashHandler shows it later
					    // from config.
					    if (time) {
						    adapter.setListAdapter(config.getEventsList());
						    adapter.notifyDataSetChanged();
	
						    listLayout.setVisibility(View.VISIBLE);
					    }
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
						// The subtitle is place, a comma, then the start date as a two-digit day,
						// the full month name in the default locale and a four-digit year.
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

						// Without time set, this waits for SplashHandler, which reads usepin from
						// config instead.
						if (time) {
							Intent intent = new Intent(StartActivity.this,
								SplashActivity.class);
						    intent.putExtra("usepin", event.isUsePin());
							startActivity(intent);
							StartActivity.this.finish();
						}
					}
				}

				// service is set for any parsed config, whatever its event count.
				service = true;
			}
			if (configResp == null || configResp.getEventsCount() == 0) {
				// An unparsable reply and an empty event list both get the same dialog as a
				// network failure.
				onError(new Exception("No event in the config reply"));
			}
		}

		public void onError(Exception ex) {
			if (ex instanceof Exception) {
				WarningDialog warningDialog = new WarningDialog(StartActivity.this,
						"Error", true, true);
				warningDialog.show();
				warningDialog.setTitle(getString(R.string.error));
				warningDialog
						.setInfoText(getString(R.string.internet_connection_error));
				warningDialog.setOkButtonText(getString(R.string.reload));
				warningDialog.setCancelButtonText(getString(R.string.cancel));
				warningDialog
						.setOkButtonOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								// load again
								WebServiceClient
										.doGet(
												url,
												new WebServiceCallback(
														url));

								warningDialog.dismiss();
							}
						});
			}
		}
	}
}
