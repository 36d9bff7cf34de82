/*
 * Shows the conference schedule as a swipeable pager of session pages with a title indicator, and
 * puts a Schedule/Favorites tab bar into the action bar while the fragment is resumed. On the
 * first resume loadData asks the schedule service for sessions, sending the stored session and
 * people list versions. Later resumes call checkVersion instead, whose callback first asks the
 * parser whether the cached schedule is still current. WebServiceCallback parses the reply, stores
 * each session's favourite state, groups the sessions through SessionFactory and rebuilds the
 * pager with switchToViewPager. When the request fails, session.json in the content directory is
 * read instead, and a reload dialog appears only if that file cannot be opened.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ScheduleViewPagerFragment extends SherlockFragment {
	ViewPager vp;
	ScheduleViewPagerAdapter adapter;
	TitlePageIndicator mIndicator;
	/**
	 * Flat list from the latest parse of a reply or of session.json. It survives recreation
	 * because the instance is retained, and it is reused as is when the parser reports the
	 * schedule as current.
	 */
	List<Session> sessionList = null;
	TabHost mTabHost;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Created in loadData and dismissed by the callback and by readOfflineState; checkVersion
	 * creates none and reuses this one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True while a request is in flight; the reload button checks it so a second tap does not
	 * start a second request.
	 */
	private boolean loading = false;
	
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Makes the empty-state layout visible; showImg chooses whether its image is shown or removed
	 * from layout.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_scheduled);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Set only after a reply yields a non-empty list; onResume uses it to choose between a full
	 * loadData with a progress dialog and a quiet checkVersion.
	 */
	public boolean isFirstLoaded = false;
	
	SlidingMenu slidingMenu;
	/**
	 * The sliding menu reference is held in this field. onCreateView takes it from the activity
	 * again, for the no-argument constructor and after the activity was recreated.
	 */
	public ScheduleViewPagerFragment(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}
	
	public ScheduleViewPagerFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps sessionList, isFirstLoaded and the loading flag across configuration
		// changes, while onCreateView still runs again for the new activity.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_view_pager, container,
				false);
		initNoData(v);
		slidingMenu = ((MainActivity) getActivity()).sm;
		// The old adapter belonged to the previous views. Clearing it means a later reply with an
		// unchanged version builds a fresh pager from the retained sessionList instead of only
		// notifying a stale adapter.
		adapter = null;

	
		vp = (ViewPager) v.findViewById(R.id.viewPager);
		mIndicator = (TitlePageIndicator) v.findViewById(R.id.indicator);
		mIndicator.setTextColor(0xAA000000);
		mIndicator.setSelectedColor(0xFF595959);
		// 18 dp converted to pixels for the current screen density.
		mIndicator.setTextSize(Calculation.convertDpToPixel(18, getActivity()));
		mIndicator.setSelectedBold(true);
		mIndicator.setFooterColor(ActionBarUtil.getFooterColor());


		return v;
	}
	
	
	
	@Override
	public void onPause() {
		// The tab bar belongs to this screen only; onResume installs it again.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onPause();
	}

	@Override
	public void onResume() {

		// The tab layout is inflated anew on each resume, so tabs are never added twice to the
		// same TabHost.
		LinearLayout tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_tabs, null);
		getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// The tab tag is the localized title, which the change listener below compares against.
		TabSpec tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.schedule));
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		TextView textView       = (TextView)tabView.findViewById(R.id.title);
		textView.setText(R.string.schedule);
		tspec1.setIndicator(tabView);
		
		tspec1.setContent(android.R.id.tabcontent);

		mTabHost.addTab(tspec1);
		TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.favorites));
		View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		TextView textView2       = (TextView)tabView2.findViewById(R.id.title);
		textView2.setText(R.string.favorites);
		tspec2.setIndicator(tabView2);
		tspec2.setContent(android.R.id.tabcontent);
		mTabHost.addTab(tspec2);
		ActionBarUtil.setTabTheme(mTabHost);
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Only a change to Favorites is acted on; it replaces the main content, and the
				// favorites screen gets the app-wide session list when one is cached. Switching to
				// Schedule has no handler here.
				if(tabId.equalsIgnoreCase(getSherlockActivity().getString(R.string.favorites))) {
					Fragment f;
					if (App.getSessionList()!=null) {
						f = new ScheduleFragment(App.getSessionList());
					}
					else f = new ScheduleFragment();
					((MainActivity)getSherlockActivity()).switchContent(f);
					
				}
			}
		});
		super.onResume();
		
		// Refreshes existing pages on return from another screen; adapter is null after view
		// recreation or before any list has arrived.
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}
		// First visit: full load with a progress dialog. Later visits: a version check, so an
		// unchanged schedule keeps the current list.
		if(!isFirstLoaded) loadData();
		else checkVersion();
	}
	/**
	 * Asks the service whether the schedule changed, without a progress dialog. A stored value
	 * equal to DEFAULT_INT counts as never loaded and is sent as 0; for example, stored versions 5
	 * and 3 give ?list_version_session=5&list_version_people=3.
	 */
	public void checkVersion() {
		int sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		if ( PreferencesUtil.getInt("SESSION_VERSION") == PreferencesUtil.DEFAULT_INT )
		{
			sessionVer = 0;
		}
		else
		{
			sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		}

		int peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		if ( peopleVer == PreferencesUtil.DEFAULT_INT )
		{
			peopleVer = 0;
		}
		else
		{
			peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		}
		String url = NetworkUtils.SCHEDULE_SERVICE + "?" + "list_version_session=" + sessionVer + "&" + "list_version_people=" + peopleVer;
		loading = true;
		// isFirstLoaded is true whenever onResume reaches this call, so the callback runs in check
		// mode.
		WebServiceClient.doGet(url, new WebServiceCallback(url, isFirstLoaded));
	}
	/**
	 * Same version query as checkVersion, but it also drops a stored version to 0 when its cached
	 * file is missing or empty, so a version is never sent for data that is not on disk. It also
	 * shows the progress dialog.
	 */
	private void loadData() {
		int sessionVer;
		if (PreferencesUtil.getInt("SESSION_VERSION") == PreferencesUtil.DEFAULT_INT) {
			sessionVer = 0;
		} else {
			sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		}

		int peopleVer;
		if (PreferencesUtil.getInt("PEOPLE_VERSION") == PreferencesUtil.DEFAULT_INT) {
			peopleVer = 0;
		} else {
			peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		}
		
		String filename = SDCardUtil.getContentDir(App.getContext())+ "/session.json";
		File file = new File(filename);
	    if(!file.exists() || file.length()<=0){
	    	System.err.println("pusty plik");
	    	sessionVer=0;
	    	PreferencesUtil.putInt("SESSION_VERSION", sessionVer);
	    } 
	    filename = SDCardUtil.getContentDir(App.getContext())+ "/speakers.json";
	    file = new File(filename);
	    if(!file.exists()|| file.length()<=0){
	    	peopleVer=0;
	    	PreferencesUtil.putInt("PEOPLE_VERSION", peopleVer);
	    }
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));

		String url = NetworkUtils.SCHEDULE_SERVICE + "?" + "list_version_session=" + sessionVer + "&" + "list_version_people=" + peopleVer;
		loading = true;
		// This callback has check=false, so the reply is always parsed as a session list.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	/**
	 * Fallback after a failed request: reads all of session.json into memory and, if it parses to
	 * a non-empty list, shows it in the pager. Returns true whenever the file exists and opens,
	 * even if reading stops part way or the list is empty; false when it is missing or cannot be
	 * opened.
	 */
	private boolean readOfflineState() {
		String filename = SDCardUtil.getContentDir(App.getContext())+ "/session.json";
		
		progressDialog.dismiss();
		File infoFile = new File(filename);
		boolean loaded = false;
		if(infoFile.exists()){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(infoFile);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			try {
				// Copies in 1024-byte chunks until read returns -1 at the end of the file.
				for (int readNum; (readNum = fis.read(buf)) != -1;) {
					bos.write(buf, 0, readNum);
					System.out.println("read " + readNum + " bytes,");
				}
			} catch (IOException ex) {

			}
			byte[] bytes = bos.toByteArray();
			
			
			JSonParser parser = new JSonParser();
			sessionList = parser.getSessionList(bytes);
			if(sessionList!=null && sessionList.size()>0) {
				
				hideNoData();
				 
			
				switchToViewPager(SessionFactory.getSortSession(sessionList));
			}
			loaded = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				// Runs for every path that opened the stream, including when parsing throws.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return loaded;
		
		
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.schedule_menu, menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		System.err.println("onoptionsitemselected");
		switch (item.getItemId())
		{
		// Jumps the pager to the page the adapter reports as current; every other item goes to the
		// superclass.
		case R.id.schedule_now:
			setActualElement();
			return true;
		// Respond to the action bar's Up/Home button
		case com.slidingmenu.lib.R.id.abs__home:
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	public void setActualElement() {
		// The index of the "now" page comes from the adapter. The pager only moves when it already
		// has child views, so an empty pager is left alone, as is a schedule not shown yet.
		if (adapter == null) {
			return;
		}
		int act = adapter.getActualElement();
		if (vp.getChildCount()>0) {
			vp.setCurrentItem(act, true);
			adapter.setActualListElement(act);
			
		}
		
		
		
	}
	public void switchToViewPager() {
		vp.setId("VP".hashCode());
		
		// Built without a session list, so the page content comes from the adapter alone.
		adapter = new ScheduleViewPagerAdapter(getActivity());
			
	
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageSelected(int position) {
				// Swiping anywhere opens the sliding menu only on the first page; on later pages
				// only the edge does, leaving swipes to the pager.
				switch(position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
				
			}
		});
		vp.setCurrentItem(0);
		// In the page indicator library, setViewPager makes the indicator the pager's page
		// listener and forwards events to the listener set on the indicator, which is why the
		// touch-mode logic is repeated there.
		mIndicator.setViewPager(vp);
		
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				switch(position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		
				
		mIndicator.setViewPager(vp);
		


		
		
	}
	/**
	 * Builds pages from pre-grouped sessions, one inner list per page; the outer list must hold at
	 * least one page because page 0 is read directly. In a layout with a details pane, each page
	 * change shows the first non-category session of that page there.
	 */
	public void switchToViewPager(final List<List<Session>> sessionList) {
		vp.setId("VP".hashCode());
		
		adapter = new ScheduleViewPagerAdapter(getActivity(), sessionList);
		vp.setAdapter(adapter);
		
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// Stays -1 when the page holds only category rows, and then the details pane is
				// left unchanged.
				int sessionId=-1;
				List<Session> l = sessionList.get(position);
				for(Session s:l) {
					if(!s.isCategory()) {
						sessionId=s.getId();
						break;
					}
				}
				if (getActivity() instanceof MainActivity) {
					MainActivity main = ((MainActivity) getActivity());
					// A non-null contentDetails marks the two-pane layout; on a single pane
					// nothing is opened.
					if (main.contentDetails != null && sessionId>=0) {
						SessionFragment fragment = new SessionFragment(sessionId);

						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_main_details, fragment).commit();
					}
				}
				switch(position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
				
			}
		});
		vp.setCurrentItem(0);
		// Fills the details pane for page 0 directly, so a session shows as soon as the pager is
		// built and not only after the first swipe.
		int sessionId=-1;
		List<Session> l = sessionList.get(0);
		for(Session s:l) {
			if(!s.isCategory()) {
				sessionId=s.getId();
				break;
			}
		}
		if (getActivity() instanceof MainActivity) {
			MainActivity main = ((MainActivity) getActivity());
			if (main.contentDetails != null && sessionId>=0) {
				SessionFragment fragment = new SessionFragment(sessionId);

				main.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_main_details, fragment).commit();
			}
		}
		
		
		
				
		mIndicator.setViewPager(vp);
		// Same behavior as the pager listener above; this is the copy the indicator forwards
		// events to.
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				int sessionId=-1;
				List<Session> l = sessionList.get(position);
				for(Session s:l) {
					if(!s.isCategory()) {
						sessionId=s.getId();
						break;
					}
				}
				if (getActivity() instanceof MainActivity) {
					MainActivity main = ((MainActivity) getActivity());
					if (main.contentDetails != null && sessionId>=0) {
						SessionFragment fragment = new SessionFragment(sessionId);

						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_main_details, fragment).commit();
					}
				}
				switch(position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
	
		mIndicator.setViewPager(vp);
		


		
		
	}
	/**
	 * Serves both the first load and version checks; check tells onResponseReceived to ask the
	 * parser whether the schedule is current before replacing it.
	 */
	private class WebServiceCallback implements IWebserviceCallback
	{
		String url;
		ByteArrayInputStream stream = null;
		boolean check = false;

		public WebServiceCallback(String url)
		{
			this.url = url;
		}
		public WebServiceCallback(String url, boolean check)
		{
			this.url = url;
			this.check = check;
		}
		@Override
		public void onError(Exception exception)
		{
			// Cleared first so the reload button can start a new request.
			loading = false;
			progressDialog.dismiss();
			showNoData("No Scheduled", false);
			// The warning appears only when no cached session.json could be opened.
			if(!readOfflineState()) {
				if(exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Ignores taps while a request is running; the new callback has
							// check=false, so its reply always replaces the list.
							if (!loading)
							{
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				} 
			} 
		}

		@Override
		public void onResponseReceived(byte[] response){
			boolean isActualVersion = false;
		
			JSonParser parser = new JSonParser();
			
			// Error code 3 resets the stored user id, token and versions, clears all preferences,
			// then opens StartActivity and finishes this activity.
			if (parser.isError(response)!=null) {
				Err err = parser.isError(response);
				
				if (err.getCode()==3) {
					
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt( "NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt( "MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.clearPreferences();
					

					startActivity(new Intent(getSherlockActivity(), StartActivity.class));
					getSherlockActivity().finish();
				} 
				
			}
			// Outside check mode isActualVersion stays false and the reply is always parsed as a
			// new list.
			if(check) isActualVersion = parser.isActualScheduleVersion(response);
			
			if(!isActualVersion) { 
				sessionList = parser.getSessionList(response);
			
				if(sessionList!=null && sessionList.size()>0) {
					
					hideNoData();
					for(Session s: sessionList) { // store the favourite state of each session
						if(s.isFavourite()) SessionFactory.setSessionFavourite(s, true);
						else SessionFactory.setSessionFavourite(s, false);
						
					}
					// A new adapter is built for the new list, also when one already exists.
					switchToViewPager(SessionFactory.getSortSession(sessionList));
					
					progressDialog.dismiss();
					// Only a non-empty list marks the first load as done; an empty reply leaves
					// onResume doing full loads.
					isFirstLoaded = true;
				}
				else // no schedules
				{
					showNoData("No Scheduled", false);
				}
			} else {
				// The schedule is current, so the retained list is kept: an existing adapter is
				// refreshed, or else a pager is built from the list, as after view recreation.
				if(sessionList!=null) {
					if(adapter!=null) adapter.notifyDataSetChanged();
					else switchToViewPager(SessionFactory.getSortSession(sessionList));
				}
				
			}
			// Dismissed on every reply, including an empty list that skipped the earlier dismiss.
			progressDialog.dismiss();
		}
	}

}
