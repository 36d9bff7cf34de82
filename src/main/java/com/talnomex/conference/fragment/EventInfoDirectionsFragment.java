/*
 * Shows the event's directions text and one row per place, both taken from App.getEventInfo();
 * each row's button swaps the details pane for that place's EventInfoPlaceFragment. onCreateView
 * inflates the root view into main and only then calls initGui, which needs main to find its
 * children. A broadcast receiver reuses a banner in the same root view to show a private message
 * (type 1) or a news item (type 3). NotificationHandler hides that banner 5000 ms after each
 * broadcast, and a tap on the banner hides it and opens the matching activity.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.talnomex.conference.model.Place;
import com.talnomex.conferencepef.R;

public class EventInfoDirectionsFragment extends SherlockFragment {

	/**
	 * Root view from onCreateView; initGui and the receiver look up child views here, so both need
	 * onCreateView to have run first.
	 */
	View main;

	TextView text;
	ViewGroup placeList;

	/**
	 * Built from the activity in initGui and used only to inflate place rows; it is separate from
	 * the onCreateView parameter of the same name.
	 */
	LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		main = inflater.inflate(R.layout.event_info_directions, container, false);

		initGui();

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

	private void initGui() {

		text = (TextView) main.findViewById(R.id.event_info_directions_text);
		placeList = (ViewGroup) main.findViewById(R.id.event_info_directions_list);

		inflater = LayoutInflater.from(getActivity());

		// A process restore builds the pane before the event info is loaded; it then stays empty.
		if (App.getEventInfo() != null)
			initSessionGui();

	}

	private void initSessionGui() {

		text.setText(App.getEventInfo().getPlacesInfo());

		// Clears old rows so that filling the list again does not duplicate places.
		placeList.removeAllViews();

		for (final Place place : App.getEventInfo().getPlaces()) {
			// With a null parent the row's own root layout params are dropped, and addView below
			// gives it the group's defaults.
			View view = inflater.inflate(R.layout.element_directions_row, null);

			Button btn = (Button) view
					.findViewById(R.id.element_directions_row_btn);
			TextView txt = (TextView) view
					.findViewById(R.id.element_directions_row_title);
			
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each listener keeps its own final place, so a tap opens that row's place. No
					// addToBackStack call is made, so Back does not bring this pane back.
					EventInfoPlaceFragment fragment = new EventInfoPlaceFragment(place.getId());
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_main_details, fragment).commit();
				}
			});

			txt.setText(place.getName());
			btn.setText(place.getDescription());

			placeList.addView(view);
		}

	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The type extra picks the banner kind; values other than 1 and 3 do nothing.
			int type = intent.getExtras().getInt("type");

			if (type == 1) {
				
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				
				String msgBody=intent.getExtras().getString("body");
				
				// Both branches reuse the same banner views and set a new click listener, so the
				// latest broadcast decides where a tap leads.
				LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra(
								"image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						EventInfoDirectionsFragment.this.startActivity(notificationIntent);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// Each broadcast schedules its own hide 5000 ms later. With broadcasts at 0 s and
				// 3 s, the first hide at 5 s also removes the second banner.
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} 
			else if (type == 3) {
				
				final String newMessage = intent.getExtras().getString("message");
				
				LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						EventInfoDirectionsFragment.this.startActivity(notificationIntent);
					}
				});

				// News banners use a fixed header from resources, and the broadcast's message goes
				// in the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	
	/**
	 * Hides the view given to its constructor on any message it handles; the message's contents
	 * are ignored.
	 */
	public class NotificationHandler extends Handler {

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
