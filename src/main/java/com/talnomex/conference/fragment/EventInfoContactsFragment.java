/*
 * Fills a contacts pane from the app-wide event info: first the general contact text, then one
 * inflated row per contact in a container that is cleared beforehand. Each row's email button
 * starts a send intent addressed to the contact, and its phone button places a call to the digits
 * of the number; a failure in either is only logged. Like the about pane, the fragment carries a
 * broadcast receiver that shows a message or news banner for five seconds and opens the matching
 * screen when tapped. The receiver reads views from the inflated root, so it depends on
 * onCreateView having run.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Contact;
import com.talnomex.conferencepef.R;

/**
 * Shows the contact text and one row per contact, each with email and phone buttons that appear
 * only when that value is not empty.
 */
public class EventInfoContactsFragment extends SherlockFragment {

	View main;

	TextView text;
	ViewGroup placeList;

	LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_contacts, container, false);
		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

	private void initGui() {
		text = (TextView) main.findViewById(R.id.event_info_contacts_text);
		placeList = (ViewGroup) main.findViewById(R.id.event_info_contacts_list);

		// Kept as a field because initSessionGui uses it to inflate one row per contact.
		inflater = LayoutInflater.from(getActivity());

		// A process restore builds the pane before the event info is loaded; it then stays empty.
		if (App.getEventInfo() != null)
			initSessionGui();
	}

	private void initSessionGui() {
		// Empty contact text hides the text view rather than leaving a blank gap.
		if (App.getEventInfo().getContactInfo().equalsIgnoreCase("")) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(App.getEventInfo().getContactInfo());
		}
		// Clearing first keeps a rebuild from stacking a second copy of every contact row.
		placeList.removeAllViews();
		for (final Contact contact : App.getEventInfo().getContacts()) {
			View view = inflater.inflate(R.layout.element_contacts_row, null);

			Button email = (Button) view.findViewById(R.id.element_contacts_row_email);
			Button phone = (Button) view.findViewById(R.id.element_contacts_row_phone);

			TextView txt = (TextView) view.findViewById(R.id.element_contacts_row_title);
			txt.setText(contact.getName());

			boolean isEmail = false;
			boolean isPhone = false;
			// getEmail and getPhone must be non-null; an empty string counts as absent.
			if (contact.getEmail().length() > 0) {
				isEmail = true;
			}
			if (contact.getPhone().length() > 0) {
				isPhone = true;
			}
			
			// When only one of the two buttons is shown, that button takes the single-cell shape;
			// when both are shown, each keeps the background from the row layout.
			if(isEmail && !isPhone){
				email.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}
			if(!isEmail && isPhone){
				phone.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}
			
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

			// The listener is attached even to a hidden button, but a GONE button cannot be
			// tapped.
			email.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// ACTION_SEND with the address in EXTRA_EMAIL lets the user pick a mail
						// app; if no app can handle it, startActivity throws and the catch below
						// logs the error.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
						emailIntent.setType("plain/text");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
			
			phone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// keep only the digits of the displayed number
						String number = "";
						// Digits and a leading plus: "+48 (12) 345" dials "+4812345".
						for (int i = 0; i < contact.getPhone().length(); i++) {
							// The plus is kept only while number is still empty, so a plus after
							// any digit is dropped: "12+3" becomes "123".
							if (Character.isDigit(contact.getPhone().charAt(i)) || (number.length() == 0 && contact.getPhone().charAt(i) == '+'))
								number += contact.getPhone().charAt(i);
						}
						System.err.println(number);
						// ACTION_CALL places the call directly rather than opening the dialer, and
						// it needs the call permission; a refused permission throws, and the catch
						// below logs it.
						Intent intent = new Intent(Intent.ACTION_CALL);
						// A number with no digits, such as "n/a", produces a bare "tel:" URI.
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
			
			// Rows are added in the order in which the event info lists the contacts.
			placeList.addView(view);
		}
	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Type 1 fills the banner from a private message and links it to that conversation;
			// type 3 shows a news item and links to the news screen; other types leave the banner
			// untouched.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)main.findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);	
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				// The banner is hidden 5000 ms after this broadcast, and tapping it hides it
				// sooner; each broadcast posts a separate delayed hide.
				NotificationHandler nh = new NotificationHandler(notificationBtn);
				Message m = new Message();
				nh.sendMessageDelayed(m, 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)main.findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				// News banners use a fixed localized header, with the message as the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler nh = new NotificationHandler(notificationBtn);
				Message m = new Message();
				nh.sendMessageDelayed(m, 5000);
			}
		}
	};
	
	/**
	 * Hides the given view when the delayed message arrives.
	 */
	public class NotificationHandler extends Handler {

		View v; 
		/**
		 * Built inside onReceive, so it is bound to the looper of the thread that delivers the
		 * broadcast, and handleMessage then runs there.
		 */
		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
}
