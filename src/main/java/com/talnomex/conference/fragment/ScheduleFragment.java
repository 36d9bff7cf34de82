/*
 * Shows the user's favourite sessions as a list and, while the fragment is resumed, puts a two-tab
 * strip (schedule and favourites) in the action bar. onCreateView builds the list view and its
 * adapter from the favourites found in list. onResume relies on that adapter and on the no-data
 * views already existing: it rebuilds the tabs, filters again and refreshes the list. Choosing the
 * schedule tab hands the content area to MainActivity's schedule pager fragment, and onPause takes
 * the tab strip out of the action bar again.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.slidingmenu.lib.R;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ScheduleListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleFragment extends SherlockFragment {

	/**
	 * Set again from a freshly inflated layout on every onResume, so it only refers to the tabs
	 * currently shown in the action bar.
	 */
	TabHost mTabHost;

	ScheduleListAdapter adapter;

	/**
	 * Passed to the adapter's constructor in onCreateView; nothing in this class changes it.
	 */
	boolean isFavourite = true;

	/**
	 * Full session set that the favourites are filtered from; each filter pass reads
	 * SessionFactory again, so favourite changes show up on the next resume.
	 */
	List<Session> list;
	public ScheduleFragment(List<Session> list) {
		this.list = list;
	}
	
	/**
	 * Fills list with four sessions whose start dates are parsed with dateFormat; if a parse
	 * throws, the exception is swallowed and list keeps only the sessions added before it.
	 */
	public ScheduleFragment() {
		this.list = new ArrayList<Session>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("ss:mm:dd:MM:yyyy");
		try {
			list.add(new Session(1,"Nowy wyklad","subtitle",true,dateFormat.parse("11:00:13:10:2012"),new Date(),"address",null,0));
			list.add(new Session(1,"Nowy wyklad2","subtitle",true,dateFormat.parse("11:00:15:10:2012"),new Date(),"address",null,0));
			list.add(new Session(1,"Nowy wyklad3","subtitle",true,dateFormat.parse("11:00:17:10:2012"),new Date(),"address",null,0));
			list.add(new Session(1,"Nowy wyklad4","subtitle",true,dateFormat.parse("11:00:17:10:2012"),new Date(),"address",null,0));
		} catch (Exception e) {
		}

	}

	@Override
	public void onPause() {
		// Hides the custom tab strip installed in onResume, so it does not stay in the action bar
		// once this fragment is no longer in front.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, and the fall-through, returns the superclass result, so the fragment
		// handles no menu item itself.
		switch (item.getItemId()) {
		case android.R.id.home:
			return super.onOptionsItemSelected(item);
		case R.id.abs__home:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Inflated with a null parent because it becomes the action bar's custom view, not part of
		// this fragment's layout.
		LinearLayout tabsLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(com.talnomex.conferencepef.R.layout.collapsible_tabs, null);
		getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);

		mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added, since the TabHost is looked up by id rather
		// than hosted by a TabActivity.
		mTabHost.setup();

		// The tag is the localized schedule title; the tab listener later compares tab ids against
		// this same string.
		TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(com.talnomex.conferencepef.R.string.schedule));

		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		((TextView) tabView.findViewById(com.talnomex.conferencepef.R.id.title)).setText(com.talnomex.conferencepef.R.string.schedule);
		tspec1.setIndicator(tabView);
		tspec1.setContent(android.R.id.tabcontent);
		mTabHost.addTab(tspec1);

		tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(com.talnomex.conferencepef.R.string.favorites));
		View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		((TextView) tabView2.findViewById(com.talnomex.conferencepef.R.id.title)).setText(com.talnomex.conferencepef.R.string.favorites);
		tspec1.setIndicator(tabView2);
		tspec1.setContent(android.R.id.tabcontent);


		mTabHost.addTab(tspec1);

		ActionBarUtil.setTabTheme(mTabHost);
		// Selecting favourites before the listener is attached on the next step means this initial
		// switch away from the first-added schedule tab never calls switchContent.
		mTabHost.setCurrentTabByTag(getSherlockActivity().getString(com.talnomex.conferencepef.R.string.favorites));

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Only the schedule tab triggers navigation; selecting favourites again does
				// nothing because this fragment already shows them.
				if (tabId.equalsIgnoreCase(getSherlockActivity().getString((com.talnomex.conferencepef.R.string.schedule)))) {
					Fragment f = ((MainActivity) getSherlockActivity()).getScheduleViewPagerFragment();
					((MainActivity) getSherlockActivity()).switchContent(f);
				}
			}
		});
		
		List<Session> favoritedList=new ArrayList<Session>();
		for(Session s:list)
		{
			if(SessionFactory.isSessionFavourite(s))
				favoritedList.add(s);
		}
		// adapter exists here because onCreateView, which creates it, runs before onResume.
		adapter.setItems(favoritedList);
		adapter.notifyDataSetChanged();
		// contentDetails being non-null marks the two-pane layout; the first favourite then opens
		// in the details pane. The activity is asked for now, as a retained instance outlives the
		// one that created it.
		if(((MainActivity) getActivity()).contentDetails!=null)
		{
			adapter.notifyDataSetChanged();
			if(favoritedList.size()>0)
			{
				// Opens the same session that onCreateView marked as selected in the adapter, so
				// the list highlight and the details pane agree.
				SessionFragment fragment=new SessionFragment(favoritedList.get(0).getId());
				getActivity().getSupportFragmentManager().beginTransaction().replace(com.talnomex.conferencepef.R.id.content_main_details, fragment).commit();
			}
			else
				showNoData(getSherlockActivity().getString(com.talnomex.conferencepef.R.string.no_favorites), true);
		}
		// Runs in both layouts; in two-pane mode with no favourites the message was already shown
		// above, and showing it again leaves the same state.
		if(favoritedList.size()==0)
		{
			showNoData(getSherlockActivity().getString(com.talnomex.conferencepef.R.string.no_favorites), true);
		}
		else
			hideNoData();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps list across configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Must run before showNoData or hideNoData; onCreateView calls it for each new view, so the
	 * fields always point at the current layout.
	 */
	private void initNoData(View v)
	{
		noDataLL=(LinearLayout) v.findViewById(com.talnomex.conferencepef.R.id.no_data_ll);
		noDataImg=v.findViewById(com.talnomex.conferencepef.R.id.no_data_img);
		noDataText=(TextView) v.findViewById(com.talnomex.conferencepef.R.id.no_data_text);
	}

	public void showNoData(String text,boolean showImg)
	{
		noDataLL.setVisibility(View.VISIBLE);
		// GONE rather than INVISIBLE, so a hidden image takes no space in the layout.
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(com.talnomex.conferencepef.R.string.no_favorites);

	}

	public void hideNoData()
	{
		noDataLL.setVisibility(View.GONE);
	}

	private void checkNotNull(Object reference, String errorMessage) {
		if (reference == null) {
			throw new NullPointerException("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(com.talnomex.conferencepef.R.layout.schedule_new, container, false);
		initNoData(v);
		ListView listView = (ListView) v.findViewById(com.talnomex.conferencepef.R.id.schedule_list);
		// A new adapter is made for each created view; onResume then refills this instance.
		adapter = new ScheduleListAdapter(getActivity(), isFavourite);

		MainActivity main = (MainActivity) getActivity();
		if (main.contentDetails != null) {
			// Two-pane mode is detected the same way onResume does, by contentDetails being
			// non-null.
			adapter.xlarge = true;
		}

		listView.setAdapter(adapter);


		List<Session> items = new ArrayList<Session>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:dd:MM:yyyy");
		try {
			items.add(new Session(1,"Nowy wyklad","subtitle",true,dateFormat.parse("11:00:13:10:2012"),new Date(),"address",null,0));
			items.add(new Session(1,"Nowy wyklad2","subtitle",true,dateFormat.parse("12:00:15:10:2012"),new Date(),"address",null,0));
			items.add(new Session(1,"Nowy wyklad3","subtitle",true,dateFormat.parse("09:00:17:10:2012"),new Date(),"address",null,0));
			items.add(new Session(1,"Nowy wyklad4","subtitle",true,dateFormat.parse("15:00:17:10:2012"),new Date(),"address",null,0));
		} catch (Exception e) {
		}
		
		List<Session> favoritedList=new ArrayList<Session>();
		for(Session s:this.list)
		{
			if(SessionFactory.isSessionFavourite(s))
				favoritedList.add(s);
		}
		// An empty favourites list leaves the adapter's selected id unchanged.
		if(favoritedList.size()>0)
			adapter.setSelectedItemId(favoritedList.get(0).getId());
		adapter.setItems(favoritedList);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
