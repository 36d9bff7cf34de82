/*
 * Shows the event's sponsors in a list on an Android screen, and overlays a short-lived in-app
 * banner whenever a matching message broadcast arrives while the screen is open. onCreate fixes
 * orientation and theme, builds the action bar, registers the broadcast receiver and fills the
 * list; onDestroy unregisters that receiver. The receiver, each click listener it installs and
 * NotificationHandler all act on the same banner view: the receiver fills and shows it, a tap
 * opens the matching screen, and a delayed message hides it again. initSessionGui builds an
 * alternative grouped layout by hand, with a header per sponsor group and one image row per
 * sponsor.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conferencepef.R;

import java.util.List;

public class EventInfoSponsorsActivity extends SherlockActivity {

	TextView text;
	ViewGroup leadList;
	ViewGroup coList;
	/**
	 * Decoded once in onCreate and shared by every sponsor row as the image shown while
	 * ImageManager fetches the real picture.
	 */
	private Bitmap placeholder;
	LayoutInflater inflater;
	private Resources res;

	/**
	 * Only broadcasts whose "type" extra is 1 (a private message) or 3 (a news item) change the
	 * screen; any other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				// Both branches reuse the one banner layout, replacing its click listener each
				// time, so a tap acts on the most recent broadcast.
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// On extra-large screens MainActivity is brought forward with the person
						// id, and CLEAR_TOP removes any activities stacked above it; on other
						// screens the private conversation opens directly.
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
				
				Animation notification = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(notification);
				// Each broadcast schedules its own hide 5000 ms later; a hide left pending by an
				// earlier broadcast still fires at its own time.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// News banners use a fixed header string as the title and put the message text in
				// the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				
				Animation notification = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(notification);
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Tablets may rotate freely while other devices stay in portrait; this is requested before
		// the content view is set.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme must be set before super.onCreate so the window and action bar are created
		// with it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info_sponsors);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sponsors);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Only senders holding this package's C2D_MESSAGE permission can deliver to the receiver,
		// and with no handler given, onReceive runs on the main thread.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);

		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsors view");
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

	private void initGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		ListView listView = (ListView) findViewById(R.id.schedule_list);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		// The adapter is fed the same grouped sponsor lists that initSessionGui walks.
		final SponsorsListAdapter adapter = new SponsorsListAdapter(this, false, metrics, false);
		listView.setAdapter(adapter);
		adapter.setItems(App.getEventInfo().getLeadSponsors());

		// Kept for initSessionGui, which inflates header and row layouts with it.
		inflater = LayoutInflater.from(this);
	}

	private void initSessionGui() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Clearing first means a repeated call rebuilds the list instead of appending duplicate
		// headers and rows.
		leadList.removeAllViews();

		for (List<Sponsor> sposnorList : App.getEventInfo().getLeadSponsors()) {

			if (sposnorList.size() < 0) {
				break;
			}

			View sposnorHeader = inflater.inflate(R.layout.sponsors_header, null);

			TextView sponsorHeaderTv = (TextView) sposnorHeader.findViewById(R.id.sponsors_header_title);
			// The header text is the group name stored on the first sponsor of the group.
			sponsorHeaderTv.setText(sposnorList.get(0).getGroupName());

			leadList.addView(sposnorHeader);

			for (final Sponsor sponsor : sposnorList) {

				View leadElementsView = inflater.inflate(R.layout.element_sponsors_row, null);

				FrameLayout imageLayout = (FrameLayout) leadElementsView
						.findViewById(R.id.element_sponsors_row_image_layout);
				// The image frame fills the width and is 60% of the screen width tall, e.g. 720 px
				// wide gives 432 px.
				imageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (metrics.widthPixels * 0.6)));

				final ImageButton avatar = (ImageButton) leadElementsView.findViewById(R.id.element_sponsors_row_image);
				final ViewTreeObserver vto = avatar.getViewTreeObserver();

				// Load the image once the button has been measured, so it can be requested at its exact size
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// The image is requested at the button's measured size, e.g. sponsor id 12
						// in a 600 by 432 button gives STATIC_SPONSOR + "12/600x432.jpg".
						String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + avatar.getWidth() + "x"
								+ avatar.getHeight() + ".jpg";
						ImageManager.getInstance().getImage(avatar, url, 1, placeholder);
						// The listener removes itself after the first layout pass so each row asks
						// for its image only once; isAlive guards against calling a replaced
						// observer, which would throw IllegalStateException.
						if (vto.isAlive())
							vto.removeGlobalOnLayoutListener(this);
					}
				});

				leadList.addView(leadElementsView);
			}
		}
	}

	/**
	 * Both the platform and the library home ids close the screen; false is returned in every
	 * case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the failure is swallowed and super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}
	
	/**
	 * Created on the main thread, so handleMessage hides the view there; any message, whatever its
	 * content, hides it.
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
