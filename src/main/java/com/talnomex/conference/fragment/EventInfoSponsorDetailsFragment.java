/*
 * Shows one lead sponsor: a logo, a description, and a tappable row for each of website, email and
 * phone that is non-empty. The id constructor resolves the sponsor across the nested lead-sponsor
 * lists. onCreate retains the instance, decodes a placeholder bitmap and logs a Flurry page view.
 * onCreateView inflates the layout, and initGui fills it only when the sponsor was found. The logo
 * is requested after the first layout pass, and the listener then removes itself. The same banner
 * receiver and auto-hide handler as the place screen are also declared here.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conferencepef.R;

import java.util.List;

public class EventInfoSponsorDetailsFragment extends SherlockFragment {

	View main;
	LayoutInflater inflater;
	ViewGroup infoList;
	TextView text;
	Sponsor sponsor;
	int sponsorId;

	/**
	 * Both fields are filled in onCreate, which runs before onCreateView, so the layout listener
	 * can use the placeholder.
	 */
	private Resources res;
	private Bitmap placeholder; 
	
	/**
	 * For the system's re-instantiation after a process restore; a rotation keeps the retained
	 * instance instead. Sponsor stays null, so the pane waits empty until another one replaces it.
	 */
	public EventInfoSponsorDetailsFragment() {
	}

	/**
	 * Searches every group of lead sponsors; with no match, sponsor stays null and the pane stays
	 * empty. With duplicate ids the last match wins.
	 */
	public EventInfoSponsorDetailsFragment(int sid) {
		this.sponsorId = sid;
		// Lead sponsors come as a list of groups; every group is scanned, not just the first.
		for(List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors())
			for(Sponsor s : listSponsor) {
				if(s.getId() == sponsorId) {
					sponsor = s;
				}
			}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflates without attaching; the container only supplies layout parameters.
		main = inflater.inflate(R.layout.event_info_sponsor_details, container, false);
		initGui();
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);	
		// Retained across configuration changes, so the sponsor looked up in the constructor
		// survives rotation.
		setRetainInstance(true);
		res = getResources();
		// For a retained fragment, onCreate is not repeated on rotation, so the placeholder is
		// decoded once per instance.
		placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);   
		
		// Logged only in onCreate, so a rotation of the retained instance does not count a second
		// view.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");
	}

	private void initGui() {
		infoList = (ViewGroup) main.findViewById(R.id.event_info_sponsor_details_list);
		// Kept in a field so each detail row is inflated with the activity's context.
		inflater = LayoutInflater.from(getActivity());
		if (sponsor != null)
			initSessionGui();
	}

	private void initSessionGui() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final ImageButton avatar = (ImageButton) main.findViewById(R.id.event_info_sponsor_details_avatar);
		final ViewTreeObserver vto = avatar.getViewTreeObserver();
        // A global layout listener fires on every layout pass until it is removed. Removing it
        // after the first run requests the logo once per created view.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() 
            {
				// Builds the logo URL from the sponsor base address, the id and a fixed size: id
				// 42 gives base + "42/300x300.jpg".
				String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/"
						+ "300"
						+ "x" + "300"
						+ ".jpg";
				
				// Shows the placeholder bitmap for this request.
				ImageManager.getInstance().getImage(
						avatar,
						url,
						2, placeholder);
               // The observer captured earlier may no longer be alive by now, and removing a
               // listener from a dead observer throws IllegalStateException.
               if(vto.isAlive()) {
					vto.removeGlobalOnLayoutListener(this);
				}
            }
       });
		
		final TextView description = (TextView) main.findViewById(R.id.event_info_sponsor_details_info);
		description.setText(sponsor.getDescription());

		// Clears any children the list holds. Rows are then appended in fixed order: website,
		// email, phone, each only when non-empty.
		infoList.removeAllViews();

		if (sponsor.getUrl().length() > 0) {
			// Inflated with a null root, so the row's own layout parameters are dropped and
			// addView applies the list's defaults.
			final View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
			((TextView) view.findViewById(R.id.element_sponsor_details_row_title)).setText("Website");
			final Button text = ((Button) view.findViewById(R.id.element_sponsor_details_row_btn));
			text.setText(sponsor.getUrl());
			text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						// A URL that no activity can open makes startActivity throw; the exception
						// is only logged.
						browserIntent.setData(Uri.parse(sponsor.getUrl()));
						startActivity(browserIntent);
					} catch (final Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
			infoList.addView(view);
		}

		if (sponsor.getEmail().length() > 0) {
			final View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
			((TextView) view.findViewById(R.id.element_sponsor_details_row_title)).setText("E-mail");
			final Button text = ((Button) view.findViewById(R.id.element_sponsor_details_row_btn));
			text.setText(sponsor.getEmail());
			text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					try {
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sponsor.getEmail() });
						// Addresses the message to the sponsor's single email; failures, such as
						// no sending app, are logged.
						emailIntent.setType("plain/text");
						startActivity(emailIntent);
					} catch (final Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
			infoList.addView(view);
		}

		if (sponsor.getPhone().length() > 0) {
			final View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
			((TextView) view.findViewById(R.id.element_sponsor_details_row_title)).setText("Phone");
			final Button text = ((Button) view.findViewById(R.id.element_sponsor_details_row_btn));
			text.setText(sponsor.getPhone());
			text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					try {
						String number = "";
						// Strips everything except digits and a leading plus before dialing, so
						// "+1 (555) 010" becomes "+1555010".
						for (int i = 0; i < sponsor.getPhone().length(); i++) {
							// Only the first kept character may be '+'; a later plus is dropped
							// along with spaces and punctuation.
							if (Character.isDigit(sponsor.getPhone().charAt(i)) || (number.length() == 0 && sponsor.getPhone().charAt(i) == '+')) {
								number += sponsor.getPhone().charAt(i);
							}
						}
						System.err.println(number);
						// Dials immediately and needs the CALL_PHONE permission; a
						// SecurityException or a missing dialer is caught and logged.
						final Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (final Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}

				}
			});
			infoList.addView(view);
		};

	}
	
	/**
	 * Hides its view on any message after the delay chosen by the sender; it runs on the thread
	 * whose looper it was created on.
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
	
	/**
	 * A broadcast without a type reads as 0 and matches neither branch. Each shown banner starts
	 * its own 5000 ms hide timer.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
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

				// Opens the private conversation with the sender's id, name and image timestamp,
				// hiding the banner before leaving.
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
						// The news banner opens the news screen with no extras.
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn)
						.sendMessageDelayed(new Message(), 5000);
				
				
			}
		}
	};
	
}
