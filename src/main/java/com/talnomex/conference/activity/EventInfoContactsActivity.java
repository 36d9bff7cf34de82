/*
 * Shows the event's contact text and builds one row per contact from App.getEventInfo(), each row
 * with an email button and a phone button that are hidden when the value is empty and start a send
 * or call intent when tapped. onCreate sets the orientation and theme, inflates the layout,
 * registers a broadcast receiver and then fills the list through initGui and initSessionGui. While
 * the activity lives, the receiver turns incoming broadcasts into a banner at the top of the
 * screen. A NotificationHandler hides that banner 5000 ms later, or a tap on it hides it and opens
 * the matching screen. onStart and onStop open and close a Flurry analytics session, and onDestroy
 * unregisters the receiver.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Contact;
import com.talnomex.conferencepef.R;

public class EventInfoContactsActivity extends SherlockActivity {

	/**
	 * Text, inflater and list container are cached by initGui and read by initSessionGui, so
	 * initGui must run first.
	 */
	TextView text;
	LayoutInflater inflater;
	ViewGroup contactList;

	// Shows an in-app banner for incoming private messages (type 1) and news (type 3)
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Only types 1 and 3 are handled; any other type leaves the banner as it is.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				// The listener is replaced on each broadcast, so a tap acts on the latest message
				// only.
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On extra-large screens MainActivity is brought forward with CLEAR_TOP,
						// dropping the activities above it, and gets the sender id; on other
						// screens the private conversation opens with id, name and image
						// timestamp, and only this branch hides the banner itself.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				// Each broadcast starts its own 5000 ms timer on a new handler; earlier timers are
				// not cancelled and also hide this same view when they fire.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// News banners take their title from a string resource and show the message text
				// as the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation and theme are set before super.onCreate and setContentView so the theme is
		// in place when the window and views are created.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info_contacts);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.contact);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Only senders holding the package's C2D_MESSAGE permission can reach the receiver; it
		// stays registered until onDestroy, so banners can also be set while the activity is
		// stopped.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);

		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info contacts view");

	};

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period counts as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	};

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	};

	private void initGui() {
		text = (TextView) findViewById(R.id.event_info_contacts_text);
		contactList = (ViewGroup) findViewById(R.id.event_info_contacts_list);
		inflater = LayoutInflater.from(this);
		initSessionGui();

	}

	private void initSessionGui() {
		text.setText(App.getEventInfo().getContactInfo());

		// Clearing first keeps a repeated call from adding duplicate rows.
		contactList.removeAllViews();
		for (final Contact contact : App.getEventInfo().getContacts()) {
			View view = inflater.inflate(R.layout.element_contacts_row, null);
			Button email = (Button) view.findViewById(R.id.element_contacts_row_email);
			Button phone = (Button) view.findViewById(R.id.element_contacts_row_phone);
			TextView txt = (TextView) view.findViewById(R.id.element_contacts_row_title);

			txt.setText(contact.getName());
			boolean isEmail = false;
			boolean isPhone = false;

			// An empty string means the value is absent; calling length() needs both values to be
			// non-null.
			if (contact.getEmail().length() > 0)
				isEmail = true;
			if (contact.getPhone().length() > 0)
				isPhone = true;

			// A lone button gets the single-cell background
			if (isEmail && !isPhone) {
				email.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}
			if (!isEmail && isPhone) {
				phone.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}
			// When both values are present, each button keeps the background set in the row
			// layout.
			if (isEmail) {
				email.setVisibility(View.VISIBLE);
				email.setText(contact.getEmail());
			} else {
				email.setVisibility(View.GONE);
			}

			if (isPhone) {
				phone.setText(contact.getPhone());
				phone.setVisibility(View.VISIBLE);
			} else {
				phone.setVisibility(View.GONE);
			}

			// The listener is attached even when the button is GONE; a GONE view cannot be tapped.
			email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// Only the recipient is filled in; if no app can take the intent, the
						// exception is logged and nothing is shown to the user.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
						emailIntent.setType("plain/text");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				};
			});
			phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// Keep only the digits of the phone number and a plus before them
						String number = "";
						// For example "+1 (555) 010-2000" becomes "+15550102000"; a plus that
						// comes after a kept digit is dropped.
						for (int i = 0; i < contact.getPhone().length(); i++) {
							if (Character.isDigit(contact.getPhone().charAt(i)) || (number.length() == 0 && contact.getPhone().charAt(i) == '+')) {
								number += contact.getPhone().charAt(i);
							}
						}
						System.err.println(number);
						// ACTION_CALL dials at once and needs the CALL_PHONE permission; a failure
						// to start is caught and logged.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				};
			});
			contactList.addView(view);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Both the platform home id and the library's home id close the screen; the method returns
		// false in every case.
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;

		default:
			break;
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver is not registered; the catch lets
			// onDestroy still reach super.onDestroy.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
	}
		super.onDestroy();
	}

	// Hides the notification banner when its delayed message arrives
	public class NotificationHandler extends Handler {

		/**
		 * The banner view this handler hides; each handler is bound to one view when it is
		 * created.
		 */
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}

}
