/*
 * Shows the event's title and details, rendered from HTML, in a fragment pane that is filled from
 * the app-wide event info when its view is created. It also defines a broadcast receiver for
 * private message and news broadcasts. On either one, the receiver fills an in-page notification
 * banner, animates it in and schedules it to hide after five seconds through NotificationHandler.
 * Tapping the banner hides it and opens the conversation or news screen. The receiver looks the
 * banner up in the inflated root, so it works only once onCreateView has run.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conferencepef.R;

public class EventInfoAboutFragment extends SherlockFragment {

	View main;

	TextView title;
	TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_about, container, false);
		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

	private void initGui() {
		title = (TextView) main.findViewById(R.id.event_info_about_title);
		text = (TextView) main.findViewById(R.id.event_info_about_text);
		// A process restore builds the pane before the event info is loaded; it then stays empty.
		if (App.getEventInfo() != null)
			initSessionGui();
	}

	private void initSessionGui() {
		// Html.fromHtml turns the stored markup into styled text, so tags in the title and details
		// show as formatting rather than as raw text.
		title.setText(Html.fromHtml(App.getEventInfo().getTitle()));
		text.setText(Html.fromHtml(App.getEventInfo().getDetails()));
	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// getExtras must be non-null. The "type" value selects the banner: 1 is a private
			// message, 3 is news, and any other value is ignored.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				// These values are final because the banner's click listener captures them to open
				// the conversation.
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
						// The banner is hidden before the new screen starts, so it is not still
						// showing on return.
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				// Each broadcast schedules its own hide 5000 ms later; a hide still pending from
				// an earlier broadcast fires at its own time and also hides a newer banner.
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
				
				// News banners use a fixed localized header and put the message in the body.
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
		 * It is created inside onReceive, so it is bound to the looper of the thread that delivers
		 * the broadcast, and handleMessage runs there.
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
