/*
 * Shows the current event's lead sponsors in a list and slides in a banner for incoming
 * private-message and news broadcasts. onCreate caches resources and a placeholder bitmap, then
 * onCreateView inflates the layout into main and initGui wires a SponsorsListAdapter with the
 * screen's display metrics, flagging the tablet layout when the hosting MainActivity has a details
 * container. The broadcast receiver looks its banner views up inside main, so it depends on
 * onCreateView having run first. Each banner is hidden again five seconds later by a
 * NotificationHandler.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conferencepef.R;

import java.util.List;

/**
 * Sponsors fragment for events
 */
public class EventInfoSponsorsFragment extends SherlockFragment {

	ViewGroup coList;
	ViewGroup leadList;
	LayoutInflater inflater;
	TextView text;
	View main;

	/**
	 * Decoded once in onCreate and reused for every image request, so no request decodes the
	 * drawable again.
	 */
	private Bitmap placeholder;
	private Resources res;

	// Shows in-app notifications for private messages (type 1) and news (type 3)
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "type" extra reads as 0, which matches neither branch, so such a broadcast
			// changes nothing on screen.
			int type = intent.getExtras().getInt("type");

			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				// Declared final so the click listener below can capture them and pass them on to
				// the conversation screen.
				final int persId = intent.getExtras().getInt("id");
				final String persName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String newMessageBody = intent.getExtras().getString("body");

				// The banner views are found anew on each broadcast, which needs main to be
				// inflated already.
				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);

				// The listener is replaced on every broadcast, so a tap opens the conversation of
				// the latest message only.
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentPrivateAct = new Intent(context,
								PrivateConversationActivity.class);
						intentPrivateAct.putExtra("id", persId);
						intentPrivateAct.putExtra("name", persName);
						intentPrivateAct.putExtra("image_timestamp",
								imageTimestamp);

						// The banner is hidden before the new activity starts, so it is not left
						// showing when the user returns.
						notificationBtn.setVisibility(View.GONE);
						startActivity(intentPrivateAct);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(newMessageBody);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation notificationAnimation = AnimationUtils.loadAnimation(
						context, R.anim.notification);
				notificationBtn.startAnimation(notificationAnimation);

				// A new handler is made per broadcast and earlier ones are not cancelled: with
				// messages at 0 s and 3 s, the first handler hides the banner at 5 s, only 2 s
				// after the second was shown.
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				// The handler binds to the looper of the thread running onReceive, so the view is
				// hidden on that thread after 5000 ms.
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentNews = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intentNews);
					}
				});

				// Only the "message" extra is read for news; the title always comes from a string
				// resource.
				notifTitle
						.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation notificationAnimation = AnimationUtils.loadAnimation(
						context, R.anim.notification);
				notificationBtn.startAnimation(notificationAnimation);

				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_sponsors, container, false);

		initGui();

		return main;
	}

	/**
	 * The theme is set before super.onCreate, and res is kept so the bitmap can be decoded from
	 * it.
	 */
	public void onCreate(Bundle savedBundle) {
		ActionBarUtil.setTheme();
		super.onCreate(savedBundle);
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);
	}

	private void initGui() {

		// The filled metrics go to the adapter, which receives the screen size this way instead of
		// measuring it itself.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		
		ListView listView = (ListView) main.findViewById(R.id.schedule_list);
		// Clearing both the divider and its height removes all separators between rows.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(),
				false, displaymetrics, true);

		// customs for tablet
		MainActivity main = (MainActivity) getActivity();
		if (main.contentDetails != null) {
			// A non-null contentDetails marks the layout with a details pane, and only there is
			// xlarge switched on.
			adapter.xlarge = true;
		}
		adapter.setMainActivity((MainActivity) getActivity());
		listView.setAdapter(adapter);

		// A process restore builds the pane before the event info is loaded; it then stays empty.
		if (App.getEventInfo() != null)
			adapter.setItems(App.getEventInfo().getLeadSponsors());
		// Kept in the field so rows can be inflated later without a parameter.
		inflater = LayoutInflater.from(getActivity());
	}

	private void initSessionGui() {

		// get screen sizes
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		leadList.removeAllViews();
		// process lead list
		for (final List<Sponsor> list : App.getEventInfo().getLeadSponsors()) {
			if (list.size() < 0)
				break;

			View sposnorHeader = inflater.inflate(R.layout.sponsors_header,
					null);
			TextView sponsorHeaderTv = (TextView) sposnorHeader
					.findViewById(R.id.sponsors_header_title);
			sponsorHeaderTv.setText(list.get(0).getGroupName());
			leadList.addView(sposnorHeader);
			for (final Sponsor sponsor : list) {
				View view = inflater.inflate(R.layout.element_sponsors_row,
						null);
				final ImageButton avatar = (ImageButton) view
						.findViewById(R.id.element_sponsors_row_image);
				final ViewTreeObserver vto = avatar.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						String url = Customization.STATIC_SPONSOR + sponsor.getId()
								+ "/" + avatar.getWidth() + "x"
								+ avatar.getHeight() + ".jpg";

						ImageManager.getInstance().getImage(avatar, url,
								1, placeholder);
						if (vto.isAlive())
							vto.removeGlobalOnLayoutListener(this);
					}
				});
				leadList.addView(view);
			}
		}

	}

	/**
	 * Hides its view on any message it handles; the message content is ignored.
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
	};
}
