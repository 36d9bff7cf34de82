/*
 * Shows one conference session, chosen by the "ID" intent extra, with its speakers. onCreate looks
 * that session up in the App session list, collects its speakers from the person map into
 * panelist, and then initGui builds a list with a header and a footer that initSessionGui fills
 * and wires up. The favourite button posts to a per-session URL, and WebServiceCallback stores the
 * returned state through SessionFactory and refreshes the star and button label. A broadcast
 * receiver is registered in onCreate and unregistered in onDestroy. It turns private-message and
 * news broadcasts into a banner, and a NotificationHandler hides that banner after a delay.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SessionActivity extends SherlockActivity{

	private Fragment mContent;
	public SlidingMenu sm;
	private ListView listView;
	private UsersListAdapter adapter;
	private Context con;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	/**
	 * Speakers of the shown session, in the order of its speaker ids. Ids with no entry in the
	 * person map are skipped. The item click listener indexes this list by list position minus
	 * header count, so it must stay the adapter's backing list.
	 */
	private List<Person> panelist = new ArrayList<Person>();
	private TextView title;
	private TextView subtitle;
	private TextView desc;
	private TextView panelistText;
	private Session session;
	private int sessionId; 
	protected ListFragment mFrag;
	/**
	 * Guards the retry button of the error dialog against a second post while one is running. It
	 * is cleared whenever an error arrives.
	 */
	private boolean loading;
	/**
	 * Built in initGui from sessionId, so it is only valid after onCreate has read the extra.
	 */
	private String url;
	private ImageView isFavouriteImg;
	private Button addFavouritesBtn;
	private Button addCalendarBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Large screens may rotate freely and all others stay in portrait. The theme is applied
		// before super.onCreate so that the first inflated views already use it.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);  
		super.onCreate(savedInstanceState);


		setContentView(R.layout.session);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.info_title);


		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		con = this;

		// Only senders holding the app's C2D_MESSAGE permission can deliver this broadcast. The
		// receiver stays registered until onDestroy.
		registerReceiver(mHandleMessageReceiver,new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);

		sessionId = getIntent().getIntExtra("ID", -1);
		// The scan does not stop at a match. If two sessions shared the id, the later one would
		// become session and both would add speakers to panelist.
		if (sessionId != -1) {	
			for (Session ses : App.getSessionList()) {
				if (ses.getId() == sessionId) {
					session=ses;
					for(int i=0; i< ses.getSpeakersIds().size(); i++) {
						Person p = App.getPersonMap().get(ses.getSpeakersIds().get(i));
						if (p!=null) {
							panelist.add(p);
						}
					}
				}
			}
		}
		
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session View");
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



	// CLICKLISTENERS & OBSERVERS & INNERCLASSES
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the library's home id close the screen. The method returns
		// false in every case, so the item is never reported as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			// app icon in action bar clicked; close this screen
			finish();
			break;
		default:
			break;
		}
		return false;
	}

		
	private void initGui() {
		listView = (ListView)findViewById(R.id.listview); 
		LayoutInflater inflater = getLayoutInflater();
		// Header and footer are added before initSessionGui calls setAdapter, which older platform
		// versions require. Passing false makes them not selectable. The header also shifts item
		// positions by one.
		ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.session_header, listView, false);
		listView.addHeaderView(mTop, null, false);
		
		ViewGroup mBottom = (ViewGroup) inflater.inflate(R.layout.session_footer, listView, false);
		listView.addFooterView(mBottom, null, false);
		
		title = (TextView) mTop.findViewById(R.id.session_name);
		subtitle = (TextView) mTop.findViewById(R.id.session_address);
		desc = (TextView) mTop.findViewById(R.id.session_description);
		panelistText = (TextView) mTop.findViewById(R.id.session_section_panelist);
		addFavouritesBtn = (Button) mBottom.findViewById(R.id.session_btn_add_favourites);
		addCalendarBtn = (Button) mBottom.findViewById(R.id.session_btn_add_calendar);
		isFavouriteImg = (ImageView) mTop.findViewById(R.id.session_favorite);
		
		// For example, sessionId 42 gives SESSION_SERVICE + "/42/favourite". The same URL is
		// reused for every retry.
		url = NetworkUtils.SESSION_SERVICE +  "/" + sessionId + "/favourite";
		initSessionGui();
		
	}

	private void checkSessionFavourite() {
		// Called at setup and after each server response, so the star and the button label always
		// reflect the stored state. INVISIBLE keeps the star's layout space when it is hidden.
		if (SessionFactory.isSessionFavourite(session))  {
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_remove_from_favourites));
		} else {
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_add_to_favourites));
		}

	}

	private void initSessionGui() {
		title.setText(session.getTitle());

		// An empty subtitle or address hides its view instead of leaving a blank line. Note that
		// the address is shown in the desc view.
		if (session.getSubtitle().equalsIgnoreCase("")) subtitle.setVisibility(View.GONE);
		else subtitle.setText(session.getSubtitle());
		
		if (session.getAddress().equalsIgnoreCase("")) desc.setVisibility(View.GONE);
		else desc.setText(session.getAddress());

		checkSessionFavourite();
		
		adapter = new UsersListAdapter(this, panelist);
		listView.setAdapter(adapter);		
		// The speakers heading is hidden when no speaker was found in the person map.
		if (panelist.size()==0) panelistText.setVisibility(View.GONE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				Intent intent = new Intent(con, ProfileActivity.class);
				// Positions count the header rows, so with one header, tapping position 1 opens
				// panelist entry 0. Entries flagged as a category build the intent but never start
				// it.
				intent.putExtra("ID", panelist.get(position - listView.getHeaderViewsCount()).getId());
				if (!panelist.get(position - listView.getHeaderViewsCount()).isCategory()) con.startActivity(intent);

			}
		});

		addFavouritesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends an empty form. The favourite state shown afterwards comes only from the
				// parsed response in WebServiceCallback, not from the current label.
				WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));

			}
		});
		
		addCalendarBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				
				// Hands the session to a calendar app as an event to edit. Start and end are epoch
				// milliseconds from the session dates, the address becomes the location and the
				// subtitle the description. The user confirms in that app.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", session.getStartDate().getTime());
				intent.putExtra("allDay", false);
				intent.putExtra("eventLocation", session.getAddress());
				intent.putExtra("endTime", session.getEndDate().getTime());
				intent.putExtra("title", session.getTitle());
				intent.putExtra("description", session.getSubtitle());
				startActivity(intent);

			}
		});


	}



	/**
	 * 
	 * Webservice callbacks
	 *
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
		/**
		 * The url is kept per callback so a retry from the error dialog posts to the same address.
		 */
		ByteArrayInputStream stream= null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser= new JSonParser();
			// A parsed value of 1 marks the session as a favourite, and any other value clears it.
			int favourite = parser.getFavouriteResponse(response);
			SessionFactory.setSessionFavourite(session,favourite == 1);
			checkSessionFavourite();
			
		}

		@Override
		public void onError(final Exception exception) {
			// Clearing loading lets the dialog's retry post again. Each retry creates a new
			// callback, so a failed retry opens a further dialog.
			loading = false;
			if(exception instanceof Exception){
				final WarningDialog dialog = new WarningDialog(con, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!loading){
							// Set before posting, with the dialog dismissed right after, so
							// repeated taps on the same dialog send only one request.
							loading = true;
							WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
							dialog.dismiss();
						}

					}
				});
			}
		}

	}	



	@Override
	protected void onDestroy() {
		try{
			// Exceptions are swallowed so that a receiver which is not registered does not stop
			// super.onDestroy from running.
			unregisterReceiver(mHandleMessageReceiver);
		}catch(Exception e){

		}
		super.onDestroy();
	}

	private final BroadcastReceiver mHandleMessageReceiver = 
			new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// Both branches reuse the same banner views and replace their listener and texts, so a
			// newer broadcast overrides any banner still showing.
			int type  = intent.getExtras().getInt("type");

			// 1: private message, 3: news
			if(type == 1){
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");


				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On large screens MainActivity is brought forward with the activities
						// above it cleared and receives the sender id. Otherwise the conversation
						// opens directly and the banner is hidden first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,MainActivity.class );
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

				NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
				// Each broadcast schedules its own hide after 5000 ms. A handler from an earlier
				// broadcast can therefore hide a newer banner before that banner's full delay has
				// passed.
				notificationHandler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3){
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						Intent notificationIntent = new Intent(context, NewsActivity.class);;
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});
				// News banners use a fixed header string and put the message text in the body
				// line.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * Hides the view it was given on any message, whatever the message holds. It runs on the
	 * looper of the thread that created it, here the receiver's main thread.
	 */
	public class NotificationHandler extends Handler{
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
