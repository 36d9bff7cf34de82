/*
 * Runs the app's main screen: a sliding side menu of sections next to a content area, plus a
 * details pane when the layout provides one. onCreate picks one or two panes by whether
 * content_main_details exists, sizes the menu, restores or creates the content fragment and starts
 * push registration. After startup, switchContent is where mContent changes: it resets the details
 * pane and reconfigures the action bar through initActionBar, and back, home, list navigation and
 * banner taps lead either into it or into popping the back stack. A broadcast receiver turns
 * incoming push broadcasts into a timed banner, but only while isPaused, kept by onPause and
 * onResume, is false.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.gcm.ServerUtilities;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.maps.MapView;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventInfoFragment;
import com.talnomex.conference.fragment.FeedbackFragment;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.MessagesFragment;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.fragment.QuestionsFragment;
import com.talnomex.conference.fragment.ScheduleFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conferencepef.R;

/**
 * Hosts the menu in the behind view and one content fragment in content_main, and acts as the
 * navigation, tab and push-banner controller for those fragments.
 */
public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener, ActionBar.TabListener
{
	/**
	 * Taken from getSlidingMenu in onCreate; the other methods use it without a null check, so
	 * they rely on onCreate having run.
	 */
	public SlidingMenu			sm;
	/**
	 * Fragment currently in content_main; back, home, broadcast and navigation handling all branch
	 * on its runtime type, so it must be replaced only together with the shown fragment.
	 */
	private Fragment			mContent;

	/**
	 * Menu list in the behind frame; every use casts it to MenuListFragment, so another type here
	 * would throw ClassCastException.
	 */
	protected ListFragment		mFrag;

	/**
	 * Set to this in onCreate and used as the Context inside listeners and animations.
	 */
	public Context				con;

	/**
	 * While true the receiver ignores broadcasts entirely, including the badge refresh.
	 */
	public boolean				isPaused	= false;

	/**
	 * Non-null only when the layout has the details pane; the code treats this as the two-pane
	 * large-screen flag.
	 */
	public View					contentDetails;

	/**
	 * Inflated once in onCreate without a parent and kept public along with the MapView found
	 * inside it.
	 */
	public View					mMapViewContainer;

	public MapView				mMapView;

	private LinearLayout		noDataLL;

	private View				noDataImg;

	private TextView			noDataText;

	private IcsAdapterView.OnItemSelectedListener	itemSelectedListener;

	@Override
	public void onBackPressed()
	{
		// On the schedule pager, back always goes to the default handling; the count check only
		// hides the up arrow when exactly one entry is about to be popped, e.g. count 1 hides it
		// and pops to 0. With an empty stack the default handling closes the activity, so this is
		// the only screen from which back leaves.
		if (mContent instanceof ScheduleViewPagerFragment)
		{
			if (contentDetails != null)
			{
				if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				{
					if (getSupportFragmentManager().getBackStackEntryCount() == 1)
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				}
			}
			super.onBackPressed();
		}
		else
		{
			// Event info pops a details entry only on two panes with a non-empty back stack; in
			// every other case back returns to the schedule pager and selects menu row 0.
			if (mContent instanceof EventInfoFragment)
			{
				if (contentDetails != null)
				{
					if (getSupportFragmentManager().getBackStackEntryCount() > 0)
					{
						if (getSupportFragmentManager().getBackStackEntryCount() == 1)
							getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						super.onBackPressed();
					}
					else
					{
						((MenuListFragment) mFrag).changeSelection(0);
						Fragment f = new ScheduleViewPagerFragment(sm);
						switchContent(f);
					}
				}
				else
				{
					((MenuListFragment) mFrag).changeSelection(0);
					Fragment f = new ScheduleViewPagerFragment(sm);
					switchContent(f);
				}
			}
			else
			{
				if (mContent instanceof MessagesFragment)
				{
					// With search open, the first back hides the keyboard, ends search, clears the
					// text and rebuilds the menu; only a second back returns to the schedule.
					if (MessagesFragment.searchEnabled)
					{
						((MessagesFragment) mContent).hideKeyboard();
						MessagesFragment.searchEnabled = false;
						((MessagesFragment) mContent).search.setText("");
						invalidateOptionsMenu();
					}
					else
					{
						((MenuListFragment) mFrag).changeSelection(0);
						Fragment f = new ScheduleViewPagerFragment(sm);
						switchContent(f);
					}
				}
				else if (mContent instanceof PeopleFragment)
				{
					// Same two-step back as the messages screen, using the people fragment's
					// search state.
					if (PeopleFragment.searchEnabled)
					{
						((PeopleFragment) mContent).hideKeyboard();
						PeopleFragment.searchEnabled = false;
						((PeopleFragment) mContent).search.setText("");
						invalidateOptionsMenu();
					}
					else
					{
						((MenuListFragment) mFrag).changeSelection(0);
						Fragment f = new ScheduleViewPagerFragment(sm);
						switchContent(f);
					}
				}
				else if (mContent instanceof ScheduleFragment)
				{
					// Handled like event info: pop on two panes when entries exist, else back to
					// the schedule pager.
					if (contentDetails != null)
					{
						if (getSupportFragmentManager().getBackStackEntryCount() > 0)
						{
							if (getSupportFragmentManager().getBackStackEntryCount() == 1)
								getSupportActionBar().setDisplayHomeAsUpEnabled(false);
							super.onBackPressed();
						}
						else
						{
							((MenuListFragment) mFrag).changeSelection(0);
							Fragment f = new ScheduleViewPagerFragment(sm);
							switchContent(f);
						}
					}
					else
					{
						((MenuListFragment) mFrag).changeSelection(0);
						Fragment f = new ScheduleViewPagerFragment(sm);
						switchContent(f);
					}
				}
				else
				{
					((MenuListFragment) mFrag).changeSelection(0);
					Fragment f = new ScheduleViewPagerFragment(sm);
					switchContent(f);
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stops a pending server registration so its background work does not continue after the
		// activity is gone.
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);
		try
		{
			// The receiver is registered only inside initGCM, which can be skipped or stop early,
			// so unregistering may throw; the catch keeps destruction going either way.
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(MainActivity.this);
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Recomputes the menu offset for the new width on two-pane layouts only; single-pane keeps
		// the dimension set in onCreate.
		if (contentDetails != null)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Offset is 45% of the width plus 60 px, capped so width minus offset stays at least
			// 300: width 1280 gives 576 + 60 = 636, leaving 644, kept; width 600 gives 270 + 60 =
			// 330, leaving 270, so the offset becomes 300.
			int menuOffset = (int) (metrics.widthPixels * 0.45);
			menuOffset += 60;
			if ((metrics.widthPixels - menuOffset) < 300)
				menuOffset = metrics.widthPixels - 300;
			System.err.println("menu offset: " + menuOffset);
			sm.setBehindOffset(menuOffset);
		}
	}

	public void initActionBar(Fragment f)
	{
		getSupportActionBar().getThemedContext();
		// Each content switch re-enables full-screen swiping to open the menu.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Title starts hidden; only the branches below that show a fixed title turn it back on.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		if (f instanceof ScheduleFragment)
		{
			// the list schedule keeps the current action bar setup
		}
		else if (f instanceof EventInfoFragment)
		{
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.event_info));
		}
		else if (f instanceof MessagesFragment)
		{
			// Opening messages resets the stored MSG_EXCLAMATION counter to 0 and asks the menu to
			// redraw its badges.
			PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
			((MenuListFragment) mFrag).checkBudges();
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.messages_menu));
		}
		else if (f instanceof QuestionsFragment)
		{
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.questions));
		}
		else if (f instanceof FeedbackFragment)
		{
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.feedback));
		}
		else if (f instanceof ScheduleViewPagerFragment)
		{
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// The pager runs its version check only while its isFirstLoaded flag is set.
			if (((ScheduleViewPagerFragment) f).isFirstLoaded)
				((ScheduleViewPagerFragment) f).checkVersion();

		}
		else if (f instanceof ScheduleFragment)
		{
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		else if (f instanceof PeopleFragment)
		{
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// The people screen shows no title text, with an empty string set as well as display
			// turned off.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setTitle("");
		}
	}

	/**
	 * Hides its view when any message is handled; the banners post one with a 5000 ms delay so
	 * they disappear after five seconds whether or not they are tapped.
	 */
	public class NotificationHandler extends Handler
	{
		View	v;

		public NotificationHandler(View v)
		{
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg)
		{
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the int extra "type" and acts on 1, 2 and 3; a missing type reads as 0 and only the
	 * badge refresh runs.
	 */
	private final BroadcastReceiver	mHandleMessageReceiver	= new BroadcastReceiver()
															{
																@Override
																public void onReceive(Context context, Intent intent)
																{
																	if (!isPaused)
																	{
																		((MenuListFragment) mFrag).checkBudges();
																		// getExtras is used without a null check, so the
																		// broadcast must carry extras.
																		final int type = intent.getExtras().getInt("type");
																		System.err.println("onreceive " + type);
																		if (type == 1)
																		{
																			final String newMessage = intent.getExtras().getString("message");
																			final int personId = intent.getExtras().getInt("id");
																			final String personName = intent.getExtras().getString("name");
																			final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
																			final String msgBody = intent.getExtras().getString("body");
																			// On the messages screen no banner shows on a single
																			// pane, only a list refresh; on two panes the list
																			// refreshes and, if the sender's conversation is
																			// open, the details pane is rebuilt with a fresh
																			// conversation fragment so it shows the new message.
																			if (mContent instanceof MessagesFragment)
																			{
																				if (Util.isIfXlarge())
																				{
																					((MessagesFragment) mContent).updateList();
																					// Compares the pushed id with the recipient of the
																					// conversation fragment held by the adapter; a
																					// different sender falls through to the banner.
																					if (personId == ((MessagesFragment) mContent).adapter.fragment.recipientId)
																					{
																						((MessagesFragment) mContent).adapter.fragment = new PrivateConversationFragment(personName, personId,
																								true, imageTimestamp, 1, true);
																						getSupportFragmentManager().beginTransaction().replace(
																								R.id.content_main_details, ((MessagesFragment) mContent).adapter.fragment).commit();
																					}
																					else
																					{
																						// Banner views come from the activity layout, so
																						// each new banner reuses them and replaces the click
																						// listener and texts of any banner still showing.
																						final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
																						final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
																						final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
																						notificationBtn.setOnClickListener(new View.OnClickListener()
																						{
																							@Override
																							public void onClick(View arg0)
																							{
																								Fragment f = new MessagesFragment(personId);
																								switchContent(f);
																							}
																						});
																						notifTitle.setText(newMessage);
																						notifBody.setText(msgBody);
																						notificationBtn.setVisibility(View.VISIBLE);
																						notificationBtn.startAnimation(AnimationUtils.loadAnimation(con, R.anim.notification));
																						// A new handler per banner, so two banners within
																						// five seconds give two hide messages and the first
																						// can hide the second early.
																						new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
																					}
																				}
																				else
																				{
																					((MessagesFragment) mContent).updateList();
																				}
																			}
																			else
																			{
																				// Outside the messages screen the banner opens the
																				// sender's conversation: on two panes by selecting
																				// menu row 3 and switching to messages for that id,
																				// on one pane by starting
																				// PrivateConversationActivity with id, name and
																				// image_timestamp.
																				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
																				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
																				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
																				notificationBtn.setOnClickListener(new View.OnClickListener()
																				{
																					@Override
																					public void onClick(View arg0)
																					{
																						if (Util.isIfXlarge())
																						{
																							((MenuListFragment) mFrag).changeSelection(3);
																							Fragment f = new MessagesFragment(personId);
																							switchContent(f);
																						}
																						else
																						{
																							Intent notificationIntent = new Intent(con,
																									PrivateConversationActivity.class);
																							notificationIntent.putExtra("id", personId);
																							notificationIntent.putExtra("name", personName);
																							notificationIntent.putExtra("image_timestamp",
																									imageTimestamp);
																							// Hidden before leaving so the banner is not still
																							// showing on return.
																							notificationBtn.setVisibility(View.GONE);
																							startActivity(notificationIntent);
																						}
																					}
																				});
																				notifTitle.setText(newMessage);
																				notifBody.setText(msgBody);
																				notificationBtn.setVisibility(View.VISIBLE);
																				notificationBtn.startAnimation(AnimationUtils.loadAnimation(con, R.anim.notification));
																				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
																			}
																		}
																		else if (type == 3)
																		{
																			// The news banner uses a fixed header string as
																			// title and the pushed message as body, and its tap
																			// opens NewsActivity.
																			final String newMessage = intent.getExtras().getString("message");
																			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
																			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
																			final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
																			notificationBtn.setOnClickListener(new View.OnClickListener()
																			{
																				@Override
																				public void onClick(View arg0)
																				{
																					Intent notificationIntent = new Intent(con, NewsActivity.class);
																					notificationBtn.setVisibility(View.GONE);
																					startActivity(notificationIntent);
																				}
																			});
																			notifTitle.setText(con.getResources().getString(R.string.news_notif_header));
																			notifBody.setText(newMessage);
																			notificationBtn.setVisibility(View.VISIBLE);
																			notificationBtn.startAnimation(AnimationUtils.loadAnimation(con, R.anim.notification));
																			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
																		}
																		else if (type == 2)
																		{
																			// Questions pushes are acted on only on two panes
																			// while the questions screen is shown; otherwise
																			// they are ignored apart from the badge refresh.
																			if (Util.isIfXlarge())
																			{
																				if (mContent instanceof QuestionsFragment)
																				{
																					final String newMessage = intent.getExtras().getString("message");
																					// pushtype is captured now and passed to refresh
																					// when the banner is tapped.
																					final int pushType = intent.getExtras().getInt("pushtype");
																					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
																					final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
																					final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
																					notificationBtn.setOnClickListener(new View.OnClickListener()
																					{
																						@Override
																						public void onClick(View arg0)
																						{
																							((QuestionsFragment) mContent).refresh(pushType);
																							notificationBtn.setVisibility(View.GONE);
																						}
																					});
																					notificationBtn.setVisibility(View.VISIBLE);
																					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
																					// Only the title is set here, so the body keeps
																					// whatever text the previous banner left.
																					notifTitle.setText(newMessage);
																					new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
																				}
																			}
																		}
																	}
																}
															};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// First orientation choice uses the flag stored from a previous run; the check after
		// setContentView corrects it from the real layout.
		if (Util.isIfXlarge())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Theme is applied before super.onCreate and setContentView so the inflated views use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		con = this;

		PreferencesUtil.getString("GCM_TOKEN");

		// The details pane's presence decides both orientation and the shared large-screen flag
		// that the receiver and other code read later.
		contentDetails = findViewById(R.id.content_main_details);
		if (contentDetails != null)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			Util.setIfXlarge(true);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Util.setIfXlarge(false);
		}

		// prepare the action bar logo
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setLogo(ActionBarUtil.getHomeLogo());
		getSupportActionBar().setIcon(ActionBarUtil.getHomeLogo());
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		// set the Behind View
		setBehindContentView(R.layout.content_frame);
		// Menu fragment is placed in the behind frame before content is added, so mFrag exists for
		// initActionBar and the badge calls.
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		sm = getSlidingMenu();
		mFrag = new MenuListFragment(sm);
		mMapViewContainer = LayoutInflater.from(this).inflate(R.layout.directions_info, null);
		mMapView = (MapView) mMapViewContainer.findViewById(R.id.mapview);
		t.replace(R.id.content_frame, mFrag);
		t.commit();

		// customize the SlidingMenu
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.actionbar_home_width);
		sm.setBackgroundColor(Color.WHITE);

		// A fragment saved under "mContent" is reused; otherwise the schedule pager is the start
		// screen.
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		if (mContent == null)
		{
			mContent = new ScheduleViewPagerFragment(sm);
		}
		// Same offset rule as onConfigurationChanged, applied for the initial width.
		if (contentDetails != null)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int menuOffset = (int) (metrics.widthPixels * 0.45);
			menuOffset += 60;
			if ((metrics.widthPixels - menuOffset) < 300)
				menuOffset = metrics.widthPixels - 300;
			System.err.println("menu offset: " + menuOffset);
			sm.setBehindOffset(menuOffset);
		}
		// set the Above View
		this.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, mContent).commit();
		// Runs after content is committed so the bar matches mContent; the three calls after it
		// then override the up arrow and title flags.
		initActionBar(mContent);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		try
		{
			// Push setup only runs above SDK 7, and any exception from it is caught so startup
			// continues.
			if (Build.VERSION.SDK_INT > 7)
				initGCM();
		}
		catch (Exception e)
		{
			int l = 0;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Analytics session opens in onStart and closes in onStop, so each visible period is one
		// session.
		FlurryAgent.onStartSession(MainActivity.this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(MainActivity.this);
	}

	/**
	 * Throws NullPointerException when reference is null; in initGCM that exception is swallowed
	 * by its catch and ends setup.
	 */
	private void checkNotNull(Object reference, String name)
	{
		if (reference == null)
		{
			throw new NullPointerException("");
		}
	}

	/**
	 * Background server registration; it clears itself in onPostExecute and onDestroy cancels it
	 * if still set.
	 */
	private AsyncTask<Void, Void, Void>	mRegisterTask;

	private void initGCM()
	{
		try
		{
			checkNotNull("http://conference.example/api/v1/people/device/", "SERVER_URL");
			checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// Only broadcasts from senders holding the package's C2D_MESSAGE permission reach the
			// receiver.
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
					getPackageName() + ".permission.C2D_MESSAGE", null);
			// regId is the empty string, so the register call below is the branch taken.
			final String regId = "";
			if (regId.equals(""))
			{
				// Automatically registers application on startup.
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
			else
			{
				// Device is already registered on GCM, needs to check if it is
				// registered on our server as well.
				if (GCMRegistrar.isRegisteredOnServer(this))
				{
					// Already registered with the server: re-sends only when opened after a login
					// (LOGIN extra 1) or when a stored GCM_TOKEN exists.
					if (getIntent().getIntExtra("LOGIN", 0) == 1 || !"".equalsIgnoreCase(PreferencesUtil.getString("GCM_TOKEN")))
					{
						final Context context = this;

						mRegisterTask = new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								ServerUtilities.register(context, "");
								return null;
							}

							@Override
							protected void onPostExecute(Void result)
							{
								mRegisterTask = null;
							}
						};
						mRegisterTask.execute(null, null, null);
					}
				}
				else
				{
					// Try to register again, but not on the UI thread.
					// It's also necessary to cancel the thread onDestroy(),
					// hence the use of AsyncTask instead of a raw thread.
					final Context context = this;
					mRegisterTask = new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params)
						{
							boolean registered = ServerUtilities.register(context, "");
							// Registering with the app server failed, so the
							// device is unregistered from GCM as well.
							if (!registered)
							{
								GCMRegistrar.unregister(context);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result)
						{
							mRegisterTask = null;
						}
					};
					mRegisterTask.execute(null, null, null);
				}

			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// True for both home ids so the click counts as handled; other items go to the superclass.
		boolean flag = true;
		switch (item.getItemId())
		{
			// Home toggles the menu, except that open search is closed first and, on two panes, a
			// non-empty back stack is popped one entry for event info and both schedule screens.
			case android.R.id.home:
				if (mContent instanceof EventInfoFragment)
				{
					if (contentDetails != null)
					{
						if (getSupportFragmentManager().getBackStackEntryCount() > 0)
						{
							if (getSupportFragmentManager().getBackStackEntryCount() == 1)
								getSupportActionBar().setDisplayHomeAsUpEnabled(false);
							getSupportFragmentManager().popBackStack();
						}
						else
							toggle();
					}
					else
						toggle();
				}
				else
				{
					if (mContent instanceof MessagesFragment)
					{
						if (MessagesFragment.searchEnabled)
						{
							((MessagesFragment) mContent).hideKeyboard();
							MessagesFragment.searchEnabled = false;
							((MessagesFragment) mContent).search.setText("");
							invalidateOptionsMenu();
						}
						else
						{
							toggle();
						}
					}
					else if (mContent instanceof PeopleFragment)
					{
						if (PeopleFragment.searchEnabled)
						{
							((PeopleFragment) mContent).hideKeyboard();
							PeopleFragment.searchEnabled = false;
							((PeopleFragment) mContent).search.setText("");
							invalidateOptionsMenu();
						}
						else
						{
							toggle();
						}
					}
					else if (mContent instanceof ScheduleViewPagerFragment)
					{
						if (contentDetails != null)
						{
							if (getSupportFragmentManager().getBackStackEntryCount() > 0)
							{
								if (getSupportFragmentManager().getBackStackEntryCount() == 1)
									getSupportActionBar().setDisplayHomeAsUpEnabled(false);
								getSupportFragmentManager().popBackStack();
							}
							else
								toggle();
						}
						else
							toggle();
					}
					else if (mContent instanceof ScheduleFragment)
					{
						if (contentDetails != null)
						{
							if (getSupportFragmentManager().getBackStackEntryCount() > 0)
							{
								if (getSupportFragmentManager().getBackStackEntryCount() == 1)
									getSupportActionBar().setDisplayHomeAsUpEnabled(false);
								getSupportFragmentManager().popBackStack();
							}
							else
								toggle();
						}
						else
							toggle();
					}
					else
					{
						toggle();
					}
				}
				break;
			// Same handling for the library's home id, except that event info on a single pane
			// does nothing here instead of toggling the menu.
			case com.slidingmenu.lib.R.id.abs__home:
				if (mContent instanceof EventInfoFragment)
				{
					if (contentDetails != null)
					{
						if (getSupportFragmentManager().getBackStackEntryCount() > 0)
						{
							if (getSupportFragmentManager().getBackStackEntryCount() == 1)
								getSupportActionBar().setDisplayHomeAsUpEnabled(false);
							getSupportFragmentManager().popBackStack();
						}
						else
							toggle();
					}
				}
				else
				{
					if (mContent instanceof MessagesFragment)
					{
						if (MessagesFragment.searchEnabled)
						{
							((MessagesFragment) mContent).hideKeyboard();
							MessagesFragment.searchEnabled = false;
							((MessagesFragment) mContent).search.setText("");
							invalidateOptionsMenu();
						}
						else
						{
							toggle();
						}
					}
					else if (mContent instanceof PeopleFragment)
					{
						if (PeopleFragment.searchEnabled)
						{
							((PeopleFragment) mContent).hideKeyboard();
							PeopleFragment.searchEnabled = false;
							((PeopleFragment) mContent).search.setText("");
							invalidateOptionsMenu();
						}
						else
						{
							toggle();
						}
					}
					else if (mContent instanceof ScheduleViewPagerFragment)
					{
						if (contentDetails != null)
						{
							if (getSupportFragmentManager().getBackStackEntryCount() > 0)
							{
								if (getSupportFragmentManager().getBackStackEntryCount() == 1)
									getSupportActionBar().setDisplayHomeAsUpEnabled(false);
								getSupportFragmentManager().popBackStack();
							}
							else
								toggle();
						}
						else
							toggle();
					}
					else if (mContent instanceof ScheduleFragment)
					{
						if (contentDetails != null)
						{
							if (getSupportFragmentManager().getBackStackEntryCount() > 0)
							{
								if (getSupportFragmentManager().getBackStackEntryCount() == 1)
									getSupportActionBar().setDisplayHomeAsUpEnabled(false);
								getSupportFragmentManager().popBackStack();
							}
							else
								toggle();
						}
						else
							toggle();
					}
					else
						toggle();
				}
				break;
			default:
				flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Set after super.onPause so broadcasts arriving from now on are ignored until onResume
		// clears it.
		isPaused = true;
	}

	@Override
	protected void onResume()
	{
		System.err.println("onresume start");
		super.onResume();
		isPaused = false;
		// A value of -1 means the activity was not opened from a message notification. Any id of 0
		// or more opens that conversation once: the extra is removed, so a later resume keeps the
		// screen the user went to.
		int idFromNotification = getIntent().getIntExtra("id_notification", -1);
		if (idFromNotification >= 0)
		{
			((MenuListFragment) mFrag).changeSelection(3);
			Fragment f = new MessagesFragment(idFromNotification);
			switchContent(f);
			getIntent().removeExtra("id_notification");
		}
		System.err.println("onresume end");
	}

	public ScheduleViewPagerFragment getScheduleViewPagerFragment()
	{
		// Returns a new pager each call, not the shown mContent.
		return new ScheduleViewPagerFragment(sm);
	}

	public void refreshMessages()
	{
		// Forwards only when messages are shown; on other screens the call does nothing.
		if (mContent instanceof MessagesFragment)
			((MessagesFragment) mContent).refreshMessages();
	}

	public void setMessageUserName(String name)
	{
		if (mContent instanceof MessagesFragment)
		{
			((MessagesFragment) mContent).nameText = name;
			// Rebuilds the options menu so the new name can appear.
			invalidateOptionsMenu();
		}
	}

	public void setMessageUserId(int id)
	{
		if (mContent instanceof MessagesFragment)
		{
			((MessagesFragment) mContent).adapter.checkAndSetId(id);
		}
	}

	public void switchContent(Fragment fragment)
	{
		// Logs a page view and an event named by the fragment's toString.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(fragment.toString());
		// These checks read mContent before it is replaced below, so they clean up the screen
		// being left: closing search, restoring title display, hiding the custom view and clearing
		// the exclamation counter.
		if (mContent instanceof MessagesFragment)
		{
			if (MessagesFragment.searchEnabled)
			{
				((MessagesFragment) mContent).hideKeyboard();
				MessagesFragment.searchEnabled = false;
				invalidateOptionsMenu();
			}
		}
		if (mContent instanceof MessagesFragment)
		{
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
			((MenuListFragment) mFrag).checkBudges();
		}
		// On two panes the details area is reset to a NextFragment so no detail from the old
		// section remains.
		if (contentDetails != null)
		{
			Fragment f = new NextFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, f).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// mContent is set before the transaction and initActionBar so the bar is built for the new
		// fragment.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
		initActionBar(mContent);
		// Closes the menu so the new content is visible.
		sm.showAbove();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// Position 1 on the pager switches to the list schedule, passing App's session list when
		// one exists. The second check reads the updated mContent, but with position still 1 it
		// does not switch back.
		if (mContent instanceof ScheduleViewPagerFragment)
		{
			if (itemPosition == 1)
			{
				Fragment f;
				if (App.getSessionList() != null)
					f = new ScheduleFragment(App.getSessionList());
				else
					f = new ScheduleFragment();
				switchContent(f);
			}
		}
		if (mContent instanceof ScheduleFragment)
		{
			if (itemPosition == 0)
			{
				Fragment f = new ScheduleViewPagerFragment(sm);
				switchContent(f);
			}
		}
		// Returns false in every case, reporting the event as not handled.
		return false;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		if (mContent instanceof PeopleFragment)
		{
			// A tab matching the first literal, case ignored, switches people to true; one titled
			// Attendees switches to false; other tabs, or a screen other than people, change
			// nothing.
			if (tab.getText().toString().equalsIgnoreCase("\t\t\u00a7\u00a7\u00a7"))
			{
				((PeopleFragment) mContent).switchPeople(true);
			}
			if (tab.getText().toString().equalsIgnoreCase("Attendees"))
			{
				((PeopleFragment) mContent).switchPeople(false);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

}
