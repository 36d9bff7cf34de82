/*
 * Feeds a ViewPager with one page per inner list of sessions, each page being a ListView with a
 * ScheduleListAdapter in time-slot mode. A page's title is the date of its list's first session.
 * instantiateItem records each page's ListView by position, so getActualElement can find today's
 * page and setActualListElement can scroll that page to its current slot. The context constructor
 * builds three fixed sample days, and the other constructor uses the caller's lists.
 * getItemPosition returns POSITION_NONE, so every page is rebuilt on notifyDataSetChanged.
 */
package com.talnomex.conference.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.conferencepef.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class ScheduleViewPagerAdapter extends PagerAdapter {
	
	Context context;	
	/**
	 * Each inner list is one page and must not be empty, because getPageTitle and getActualElement
	 * read its first element.
	 */
	List<List<Session>> listPager;
	private int mCount = 5;	
	LayoutInflater mInflater;
	/**
	 * Page position to its ListView, filled by instantiateItem and read by setActualListElement.
	 */
	HashMap<Integer, ListView> lists = new HashMap<Integer, ListView>();
	List<Session> listFavouritesPager;
	
	boolean isFavouriteList;
	
	@Override
	public CharSequence getPageTitle(int position) {
		
        // Formats the full weekday, day number and short month name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMM");

		return dateFormat.format(listPager.get(position).get(0).getStartDate());
	}
	
	
	
	
	public ScheduleViewPagerAdapter(Context con){
		context = con;
		listPager = new ArrayList<List<Session>>();
		List<Session> items = new ArrayList<Session>();
		
		// The pattern reads hour, minute, day, month and year separated by colons, so each literal
		// below gives the time before the day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:dd:MM:yyyy");
		
		try{
		items.add(new Session(1,"Nowy wyklad", "subtitle", true, dateFormat.parse("11:00:13:10:2012"), dateFormat.parse("12:00:13:10:2012"),"address", null, 0));
		items.add(new Session(2,"Nowy wyklad2", "subtitle", false, dateFormat.parse("11:00:13:10:2012"), dateFormat.parse("13:00:13:10:2012"),"address",null, 0));
		items.add(new Session(3,"Nowy wyklad3", "subtitle", true, dateFormat.parse("09:00:13:10:2012"), dateFormat.parse("11:00:13:10:2012"),"address",null, 0));
		items.add(new Session(4,"Nowy wyklad4", "subtitle", true, dateFormat.parse("11:00:13:10:2012"), dateFormat.parse("15:00:13:10:2012"),"address", null, 0));		

		}
		catch(Exception e){}
		List<Session> items2 = new ArrayList<Session>();
		
		
		try{
			items2.add(new Session(5,"Nowy wyklad", "subtitle", true, dateFormat.parse("11:00:15:10:2012"), dateFormat.parse("12:00:15:10:2012"),"address",null, 0));
			items2.add(new Session(6,"Nowy wyklad2", "subtitle", true, dateFormat.parse("11:00:15:10:2012"), dateFormat.parse("13:00:15:10:2012"),"address",null, 0));
			items2.add(new Session(7,"Nowy wyklad3", "subtitle", false, dateFormat.parse("09:00:15:10:2012"), dateFormat.parse("11:00:15:10:2012"),"address",null, 0));
			items2.add(new Session(8,"Nowy wyklad4", "subtitle", true, dateFormat.parse("11:00:15:10:2012"), dateFormat.parse("15:00:15:10:2012"),"address",null, 0));
			
			}
			catch(Exception e){}
		List<Session> items3 = new ArrayList<Session>();
		
		try{
			items3.add(new Session(9,"Nowy wyklad", "subtitle", false, dateFormat.parse("11:00:16:10:2012"), dateFormat.parse("12:00:16:10:2012"),"address",null, 0));
			items3.add(new Session(10,"Nowy wyklad2", "subtitle", true, dateFormat.parse("11:00:16:10:2012"), dateFormat.parse("13:00:16:10:2012"),"address",null, 0));
			items3.add(new Session(11,"Nowy wyklad3", "subtitle", false, dateFormat.parse("09:00:16:10:2012"), dateFormat.parse("11:00:16:10:2012"),"address",null, 0));
			items3.add(new Session(13,"Nowy wyklad4", "subtitle", true, dateFormat.parse("11:00:16:10:2012"), dateFormat.parse("15:00:16:10:2012"),"address",null, 0));
			
			}
			catch(Exception e){}
		
		listPager.add(items);
		listPager.add(items2);
		listPager.add(items3);
		
		
	}
	
	public ScheduleViewPagerAdapter(Context con, List<List<Session>> listPager){
		context = con;
		this.listPager = listPager;

	}
	
	
	   
	@Override
	public int getCount() {
		return listPager.size();
	}
	
	public void setCount(int count) {
		// Counts outside 1 to 10 are ignored.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

	/**
	 * Compares year, month and day of each page's first start with the current time and returns
	 * the first match, or 0 when no page is today.
	 */
	public int getActualElement(){
		Calendar c = Calendar.getInstance();
		for(int i = 0; i<listPager.size(); i++){
			Date d = listPager.get(i).get(0).getStartDate();			
			if(d.getYear() == c.getTime().getYear() 
					&& d.getMonth() == c.getTime().getMonth()
					&& d.getDate() == c.getTime().getDate()){
				return i;
			}
			
		}	
		
		return 0;
	}
	
	/**
	 * act must be a page that has already been instantiated, because its ListView is read from
	 * lists. On Honeycomb and later the list scrolls smoothly, on older versions it jumps; an
	 * empty list is left as it is.
	 */
	public void setActualListElement(int act){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			if(lists.get(act).getAdapter().getCount()>0){
				lists.get(act).smoothScrollToPositionFromTop(((ScheduleListAdapter)lists.get(act).getAdapter()).getActualListElement(), 0);
			}
		}
		else{
			if(lists.get(act).getAdapter().getCount()>0){
				lists.get(act).setSelectionFromTop(((ScheduleListAdapter)lists.get(act).getAdapter()).getActualListElement(), 0);;
			}
		}
	}
	
	   
	
	 
	@Override
	public void destroyItem(View container, int position, Object object) {
		
		((ViewPager) container).removeView((View) object);
						
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
		
	}

	@Override
	public Object instantiateItem(View container, int position) {
		
		// The page is inflated without a parent and attached by addView below.
		View v = ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.schedule_new, null);		
		ListView list = (ListView) v.findViewById(R.id.schedule_list);
		lists.put(position, list);
		// false selects time-slot headers. The context is cast to MainActivity, so this adapter
		// must be created with a MainActivity.
		ScheduleListAdapter adapter = new ScheduleListAdapter(context, false);
		MainActivity main = (MainActivity)context;
		if(main.contentDetails!=null){
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);					
		((ScheduleListAdapter)list.getAdapter()).setItems(listPager.get(position));
		
		// Preselects the first real session of the page so the two-pane highlight has a row; -1
		// when the page has none.
		int sessionId = -1;
		
		for(Session s : listPager.get(position)){
			if(!s.isCategory()){
				sessionId = s.getId();
				break;
			}				
		}
		
		adapter.setSelectedItemId(sessionId);
		adapter.notifyDataSetChanged();
		((ViewPager) container).addView(v,0);		
		

		return v;
	}
	
	@Override
	public int getItemPosition(Object object){
	    // Forces the pager to recreate every page on a data change instead of keeping old views.
	    return PagerAdapter.POSITION_NONE;
	}

}
