/*
 * Shows one venue from the event data: its name, address, e-mail, phone and website, plus a map
 * pinned at its coordinates. onCreate picks the Place whose id matches the place_id extra. initGui
 * then looks up the views, and initSessionGui fills them, hides empty contact rows and wires taps
 * to the mail app, dialer, browser and map navigation. A receiver registered in onCreate and
 * unregistered in onDestroy turns chat (type 1) and news (type 3) broadcasts into a tappable
 * banner, which NotificationHandler hides five seconds later.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.jalvito.map.PostOverlay;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;
import com.talnomex.conferencepef.R;

public class EventInfoPlaceActivity extends SherlockMapActivity {
	
	/**
	 * Turns the app's display-message broadcasts into a banner on this screen. Any type other than
	 * 1 or 3 is ignored. Each broadcast replaces the banner's click listener and text, so a tap
	 * always acts on the latest message.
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

						// On extra-large screens the sender's id goes to MainActivity instead of
						// the conversation screen. FLAG_ACTIVITY_CLEAR_TOP reuses an instance
						// already in the task and drops the activities above it.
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
							// The banner is hidden before leaving, so it is gone when the user
							// comes back.
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				// The handler is created on the main thread, where this receiver runs, so the hide
				// message posted 5000 ms later reaches the same thread that owns the view.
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

				// News banners take a fixed header from resources and show the broadcast message
				// as the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}

	};

	TextView title;
	TextView address;
	Button email;
	TextView emailText;
	Button phone;
	TextView phoneText;
	Button www;
	TextView wwwText;
	Button openInMaps;
    MapView map;
    MapController mc;
	
	Place place;
	/**
	 * Holds the place_id extra, or 0 when the intent does not carry it.
	 */
	int placeId;
	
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
		// Extra-large screens may rotate freely, while other devices are locked to portrait.
		if(Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBarUtil.setTheme();

		// The theme has to be applied before super.onCreate and setContentView, so the layout and
		// action bar inflate with it.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.directions_info);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.info_place_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Only senders holding this package's C2D_MESSAGE permission can deliver to the receiver,
		// which must be unregistered in onDestroy.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);

		placeId = getIntent().getIntExtra("place_id", 0);
		
		// This is a linear scan in which the last matching place wins. If no id matches, place
		// stays null, so the id has to exist before initSessionGui dereferences it.
		for (Place p : App.getEventInfo().getPlaces()) {
			if (p.getId() == placeId) {
				place = p;
			}
		}
		
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info place view");

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Opened here and closed in onStop, so the analytics session spans the time the screen is
		// visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void initGui() {
		title = (TextView) findViewById(R.id.directions_info_title);
		address = (TextView) findViewById(R.id.directions_info_address);
		email = (Button) findViewById(R.id.directions_info_email);
		phone = (Button) findViewById(R.id.directions_info_phone);
		www = (Button) findViewById(R.id.directions_info_www);
		emailText = (TextView) findViewById(R.id.directions_info_email_header);
		phoneText = (TextView) findViewById(R.id.directions_info_phone_header);
		wwwText = (TextView) findViewById(R.id.directions_info_www_header);
		openInMaps = (Button) findViewById(R.id.directions_info_open_in_maps);
		map = (MapView) findViewById(R.id.mapview);
		
		// Must run after the lookups above, because it writes into those fields.
		initSessionGui();
	}
	
	private void initSessionGui() {
		title.setText(place.getName());
		address.setText(place.getAddress());
		www.setText(place.getUrl());
		
		boolean isEmail = false;
		boolean isPhone = false;
		boolean isWww = false;
		
		// The getters must return non-null strings. An empty value hides both the button and its
		// header; a present value leaves the header at its layout visibility.
		if (place.getEmail().length() > 0) isEmail = true;
		if (place.getPhone().length() > 0) isPhone = true;
		if (place.getUrl().length() > 0) isWww = true;
		
		if (isEmail) {
			email.setVisibility(View.VISIBLE);
			email.setText(place.getEmail());
		} else {
			email.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}
		if (isPhone) {
			phone.setText(place.getPhone());
			phone.setVisibility(View.VISIBLE);
		} else {
			phone.setVisibility(View.GONE);
			phoneText.setVisibility(View.GONE);
		}
		if (isWww) {
			www.setText(place.getUrl());
			www.setVisibility(View.VISIBLE);
		} else {
			www.setVisibility(View.GONE);
			wwwText.setVisibility(View.GONE);
		}
		
		www.setOnClickListener(new OnClickListener() {
			 
			  public void onClick(View v) {
			      try {
						String url = place.getUrl();
						if (!url.startsWith("http://") && !url.startsWith("https://"))
						   url = "http://" + url;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					  	startActivity(browserIntent);
				} catch (Exception e) {
					  Log.e("com.talnomex.conference",  "Error", e);
				}
			  }
		});
		
		email.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
			      try {
					  Intent emailIntent = new Intent(Intent.ACTION_SEND);
					  // EXTRA_EMAIL takes an array of recipients, here just the place's address.
					  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { place.getEmail() });
					  emailIntent.setType("plain/text");
					  startActivity(emailIntent);
				} catch (Exception e) {
					  Log.e("com.talnomex.conference",  "Error", e);
				}
			  }
			});
		
		phone.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
			      try {
			    	  
			    	  // keep the digits of the phone number, and a leading plus, for dialing
			    	  String number = "";
			    	  // Keeps only digits, plus a '+' seen while nothing has been collected yet.
			    	  // For example, "+1 (555) 010-2030" becomes "+15550102030", and a '+' after
			    	  // any digit is dropped.
			    	  for (int i = 0; i < place.getPhone().length(); i++) {
			    		  if (Character.isDigit(place.getPhone().charAt(i)) || (number.length() == 0 && place.getPhone().charAt(i) == '+')) {
			    			  number += (place.getPhone().charAt(i));
			    		  }
			    	  }
			    	  System.err.println(number);
   		    	  
					  Intent intent = new Intent(Intent.ACTION_CALL);
					  // ACTION_CALL dials directly and needs the CALL_PHONE permission. A
					  // SecurityException or a missing handler ends up in the catch below.
					  intent.setData(Uri.parse("tel:" + number.trim()));
					  startActivity(intent);
				} catch (Exception e) {
					  Log.e("com.talnomex.conference",  "Error", e);
				}
			  }
			});
		
		// parseDouble throws NumberFormatException for text that is not a number, and nothing here
		// catches it.
		final double lat = Double.parseDouble(place.getLat());
		final double lng = Double.parseDouble(place.getLon());
		
		// GeoPoint takes microdegrees: latitude 52.2297 becomes 52229700. The cast truncates
		// toward zero.
		GeoPoint p = new GeoPoint((int) (1E6 * lat), (int) (1E6 * lng));
        mc = map.getController();
        mc.setCenter(p);
        mc.setZoom(17);
        
        map.invalidate();
        
        Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
        // The overlay holds a single item, the venue pin, and is added to the map's overlays.
        PostOverlay itemizedoverlay = new PostOverlay(drawable, this);
        OverlayItem overlayitem = new OverlayItem(p, "", "");
        itemizedoverlay.addOverlay(overlayitem);
        map.getOverlays().add(itemizedoverlay);
        
        openInMaps.setOnClickListener(new OnClickListener() {
			  public void onClick(View view) {
				  // The coordinates are concatenated through Double.toString, giving for example
				  // daddr=52.2297,21.0122 as the navigation destination.
				  Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));
   		    	  startActivity(navigation);
			  }
			});

	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Both home ids close the screen. The method returns false in every case, including after
		// finish().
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
	protected boolean isRouteDisplayed() {
		// Required by MapActivity. Returning false declares that no route is shown on the map.
		return false;
	}
	
	@Override
	protected void onDestroy() {
	  	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
	  	// registered. The empty catch still lets super.onDestroy run.
	  	try {
	  		unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

	  	}
		super.onDestroy();
	}

}
