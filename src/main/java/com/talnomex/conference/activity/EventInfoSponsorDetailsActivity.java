/*
 * Shows a lead sponsor's details: a logo loaded asynchronously, a description, and one tappable
 * row each for website, e-mail and phone when those fields are non-empty. onCreate finds the
 * Sponsor whose id matches the sponsor_id extra inside the nested lead-sponsor lists and decodes a
 * placeholder bitmap. initGui then resolves the row container and inflater, and initSessionGui
 * builds the screen. A receiver registered in onCreate and unregistered in onDestroy shows chat
 * (type 1) or news (type 3) broadcasts as a banner that disappears after five seconds.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conferencepef.R;

import java.util.List;

public class EventInfoSponsorDetailsActivity extends SherlockActivity {
	
	/**
	 * Each matching broadcast refills the banner and replaces its click listener, so only the
	 * newest message is acted on. Types other than 1 and 3 leave the screen unchanged.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			int type = intent.getExtras().getInt("type");

			if (type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View view) {

						// Large screens route the sender's id to MainActivity with
						// FLAG_ACTIVITY_CLEAR_TOP. Other screens open the conversation directly
						// and hide the banner first.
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
				// The Handler binds to the main thread that runs onReceive, so the hide posted
				// after 5000 ms runs where the view can be touched.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View view) {

						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}

	};

	TextView text;
	
	/**
	 * Set from the sponsor_id extra, or 0 when it is absent.
	 */
	int sponsorId;
	Sponsor sponsor;
	ViewGroup infoList;
	LayoutInflater inflater;
	
	private Resources res;
	/**
	 * Decoded once in onCreate and shown by ImageManager until the sponsor image arrives.
	 */
	private Bitmap placeholder;
	
	// Hides the notification view when the delayed message arrives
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only extra-large screens may rotate; everything else is held in portrait.
		if(Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBarUtil.setTheme();

		// The theme is applied before super.onCreate and setContentView, otherwise the views would
		// inflate with the default theme.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.event_info_sponsor_details);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.info_sponosor_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Delivery is limited to senders holding the package's C2D_MESSAGE permission. The
		// matching unregister is in onDestroy.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		
		sponsorId = getIntent().getIntExtra("sponsor_id", 0);
		
		// Only the lead-sponsor groups are searched, and a later duplicate id overwrites an
		// earlier match. With no match, sponsor stays null, so the id must be present before
		// initSessionGui reads it.
		for (List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()) {
			for (Sponsor s : listSponsor) {
				if (s.getId() == sponsorId) {
					sponsor = s;
				}
			}
		}
		
		res = getResources();
		// Must be decoded before initGui, which hands it to the image request.
		placeholder = BitmapFactory.decodeResource(res, R.drawable.empty_placeholder);
		
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void initGui() {
		
		infoList = (ViewGroup) findViewById(R.id.event_info_sponsor_details_list);
		inflater = LayoutInflater.from(this);
		
		initSessionGui();
	}
	
	private void initSessionGui() {
		
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		FrameLayout layout = (FrameLayout) findViewById(R.id.event_info_sponsor_details_avatar_layout);
		// The logo area is 60% of the screen width, truncated: a 1080 px wide display gives a
		// height of 648 px.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (metrics.widthPixels * 0.6)));
		
		ImageButton avatar = (ImageButton) findViewById(R.id.event_info_sponsor_details_avatar);
		// The image URL is built from the static sponsor base, the sponsor id and "/300.jpg".
		String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + 300 + ".jpg";
		ImageManager.getInstance().getImage(avatar, url, 2, placeholder);	
		
		TextView description = (TextView) findViewById(R.id.event_info_sponsor_details_info);
		description.setText(sponsor.getDescription());
		
		// Clears the container first, so building the rows again does not duplicate them.
		infoList.removeAllViews();
		
		// Rows are added in a fixed order (website, e-mail, phone), each only when its string is
		// non-empty. The getters must not return null.
		if (sponsor.getUrl().length() > 0) {
			View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
			
			TextView header = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
			header.setText("Website");
			Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
			text.setText(sponsor.getUrl());
			text.setOnClickListener(new OnClickListener() {
				  public void onClick(View v) {
				      try {
							String url = sponsor.getUrl();
							if (!url.startsWith("http://") && !url.startsWith("https://"))
							   url = "http://" + url;
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						  	startActivity(browserIntent);
					} catch (Exception e) {
						  Log.e("com.talnomex.conference",  "Error", e);
					}
				  }
			});
			
			infoList.addView(view);
		}
		if (sponsor.getEmail().length() > 0) {
			View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
			
			TextView header = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
			header.setText("E-mail");
			Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
			text.setText(sponsor.getEmail());
			text.setOnClickListener(new OnClickListener() {
				  public void onClick(View v) {
				      try {
						  Intent emailIntent = new Intent(Intent.ACTION_SEND);
						  // The recipient goes in as a one-element EXTRA_EMAIL array. A missing
						  // mail app throws ActivityNotFoundException, which is logged below.
						  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sponsor.getEmail() });
						  emailIntent.setType("plain/text");
						  startActivity(emailIntent);
					} catch (Exception e) {
						  Log.e("com.talnomex.conference",  "Error", e);
					}
				  }
				});
			
			infoList.addView(view);
		}
		if (sponsor.getPhone().length() > 0) {
			View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
			
			TextView header = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
			header.setText("Phone");
			Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
			text.setText(sponsor.getPhone());
			text.setOnClickListener(new OnClickListener() {
				  public void onClick(View v) {
				      try {
				    	  
				    	  // keep the digits of the phone number, and a leading plus, for dialing
				    	  String number = "";
				    	  // A '+' survives only while number is still empty. "+44 20 7946 0000"
				    	  // becomes "+442079460000", and "ext+5" keeps just the "5".
				    	  for (int i = 0; i < sponsor.getPhone().length(); i++) {
				    		  if (Character.isDigit(sponsor.getPhone().charAt(i)) || (number.length() == 0 && sponsor.getPhone().charAt(i) == '+')) {
				    			  number += (sponsor.getPhone().charAt(i));
				    		  }
				    	  }
				    	  System.err.println(number);
	   		    	  
						  Intent intent = new Intent(Intent.ACTION_CALL);
						  // ACTION_CALL places the call without confirmation and needs CALL_PHONE.
						  // A refusal or a missing dialer is caught and logged.
						  intent.setData(Uri.parse("tel:" + number.trim()));
						  startActivity(intent);
					} catch (Exception e) {
						  Log.e("com.talnomex.conference",  "Error", e);
					}
				  }
				});
			
			infoList.addView(view);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Either home id finishes the activity, and false is returned whatever the item.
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
	  	// unregisterReceiver throws IllegalArgumentException if the receiver is already gone. The
	  	// empty catch keeps super.onDestroy reachable.
	  	try {
	  		unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

	  	}
		super.onDestroy();
	}

}
