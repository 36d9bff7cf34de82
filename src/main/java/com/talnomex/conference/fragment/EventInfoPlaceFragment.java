/*
 * Shows one conference venue: its name, address, email and phone buttons, and a map centred on it
 * with a pin. It does not inflate its own layout; it borrows the host MainActivity's map container
 * and map view. The id constructor resolves the place from the loaded event info. onCreateView
 * takes the shared views, and initGui finds the widgets and fills them only when a place was
 * found. onDestroyView detaches the shared container so the next onCreateView can return it again.
 * A broadcast receiver shows a temporary notification banner inside the pane, and a handler hides
 * it after five seconds.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.map.PostOverlay;
import com.jalvito.util.ActionBarUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.conferencepef.R;

public class EventInfoPlaceFragment extends SherlockFragment {

	/**
	 * Set in onCreateView and read again in onDestroyView, so the view must have been created
	 * before it is destroyed.
	 */
	MainActivity mainActivity;
	View main;
	TextView title;
	TextView address;
	MapView map;
	MapController mc;
	Button email;
	Button phone;
	Button openInMaps;
	Place place;
	int placeId;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mainActivity = ((MainActivity) getActivity());
		// The activity's own container becomes this fragment's view. Android refuses a view that
		// already has a parent, so this only works if onDestroyView detached it last time.
		main = mainActivity.mMapViewContainer;
		map = mainActivity.mMapView;
		initGui();
		return main;
	}

	/**
	 * For the system's re-instantiation after a process restore; a rotation keeps the retained
	 * instance instead. Place stays null, so the pane waits empty until another one replaces it.
	 */
	public EventInfoPlaceFragment() {
	}

	/**
	 * Looks the place up once from the loaded event info; if no id matches, place stays null and
	 * the pane stays empty. With duplicate ids the last match wins.
	 */
	public EventInfoPlaceFragment(final int id) {
		this.placeId = id;
		// Reads event info from App at construction time, so it has to be loaded before this
		// fragment is built.
		for (final Place p : App.getEventInfo().getPlaces()) {
			if (p.getId() == placeId) {
				place = p;
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the place looked up in the constructor
		// survives rotation.
		setRetainInstance(true);
	}

	private void initGui() {
		title = (TextView) main.findViewById(R.id.directions_info_title);
		address = (TextView) main.findViewById(R.id.directions_info_address);
		email = (Button) main.findViewById(R.id.directions_info_email);
		phone = (Button) main.findViewById(R.id.directions_info_phone);
		openInMaps = (Button)main.findViewById(R.id.directions_info_open_in_maps);
		// With no place, nothing is set here: no text, no listener and no map position.
		if (place != null)
			initSessionGui();
	}

	private void initSessionGui() {
		title.setText(place.getName());
		address.setText(place.getAddress());

		boolean isEmail = false;
		boolean isPhone = false;
		// An empty string marks a missing email or phone. The getters must not return null, or
		// length() throws here.
		if (place.getEmail().length() > 0) {
			isEmail = true;
		}
		if (place.getPhone().length() > 0) {
			isPhone = true;
		}
		// When exactly one of the two buttons will show, it gets the single-cell selector
		// background. With both present, or neither, the layout backgrounds stay.
		if (isEmail && !isPhone) {
			email.setBackgroundResource(R.drawable.selector_btn_cell_single);
		}
		if (!isEmail && isPhone) {
			phone.setBackgroundResource(R.drawable.selector_btn_cell_single);
		}
		if (isEmail) {
			email.setVisibility(View.VISIBLE);
			email.setText(place.getEmail());
		} else {
			email.setVisibility(View.GONE);
		}
		if (isPhone) {
			phone.setText(place.getPhone());
			phone.setVisibility(View.VISIBLE);
		} else {
			phone.setVisibility(View.GONE);
		}

		// Listeners are attached even to buttons that are GONE; a GONE view cannot receive clicks.
		email.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					// Any failure, for example no activity handling ACTION_SEND, is caught and
					// only logged.
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { place.getEmail() });
					emailIntent.setType("plain/text");
					startActivity(emailIntent);
				} catch (final Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}

			}
		});
		phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					String number = "";
					// Keeps digits and a leading plus, so "+48 (22) 123-45" becomes "+482212345";
					// spaces and punctuation are dropped.
					for (int i = 0; i < place.getPhone().length(); i++) {
						if (Character.isDigit(place.getPhone().charAt(i)) || (number.length() == 0 && place.getPhone().charAt(i) == '+')) {
							number += place.getPhone().charAt(i);
						}
					}
					System.err.println(number);
					// ACTION_CALL dials without confirmation and needs the CALL_PHONE permission.
					// Without it, startActivity throws a SecurityException, which is logged below.
					final Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + number.trim()));
					startActivity(intent);
				} catch (final Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}


			}
		});
		
		// Coordinates are stored as strings. A malformed one throws NumberFormatException here, so
		// no map centring, pin or maps-button listener is set.
		final double lat = Double.parseDouble(place.getLat());
		final double lng = Double.parseDouble(place.getLon());
		// GeoPoint takes integer microdegrees, so 52.2297 becomes 52229700; the cast truncates
		// toward zero.
		final GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		mc = map.getController();
		mc.setCenter(p);
		mc.setZoom(17);
		map.invalidate();
		final Drawable drawable = getResources().getDrawable(R.drawable.map_pin);
		PostOverlay itemizedoverlay = new PostOverlay(drawable,getActivity());
		final OverlayItem overlayitem = new OverlayItem(p, "", "");
		itemizedoverlay.addOverlay(overlayitem);
		// Appends to the map view's overlay list without clearing it, so pins added by earlier
		// calls stay on the map.
		map.getOverlays().add(itemizedoverlay);
		
		openInMaps.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Passes the captured coordinates as a driving destination, e.g.
				// "daddr=52.2297,21.0122", to whatever app handles the web URL.
				final Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lat + ","+ lng));
				startActivity(navigation);

			}
		});

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The same container is handed out again by the next onCreateView, so it must be removed
		// from its current parent here.
		final ViewGroup parentViewGroup = (ViewGroup) mainActivity.mMapViewContainer.getParent();
		if (null != parentViewGroup) {
			parentViewGroup.removeView(mainActivity.mMapViewContainer);
		}
	}
	
	/**
	 * Builds an in-pane banner from broadcast extras, using the banner views inside main.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getInt returns 0 when the key is absent, so a broadcast without a type matches
			// neither branch and is ignored.
			int type = intent.getExtras().getInt("type");
			// type 1: private message, type 3: news
			if(type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				
				LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);

				// The click opens the conversation with the sender's id, name and image timestamp,
				// and hides the banner first.
				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						Intent notificationIntent = new Intent(context,PrivateConversationActivity.class);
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
				// Slides the banner in; the handler below hides it 5000 ms later unless a click
				// hides it sooner.
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn)
						.sendMessageDelayed(new Message(), 5000);
			}else if(type == 3) {
				final String newMessage = intent.getExtras().getString("message");
				
				LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// News has a fixed header from resources; the broadcast message becomes the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn)
						.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Hides the view it was given when any message arrives; the message content is ignored.
	 * Created with no explicit looper, so it runs on the thread that constructs it.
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
