/*
 * Turns a list of sessions into list rows, inserting generated header sessions whose isCategory is
 * true between groups. setItems builds that flat list: in favourites mode it adds one header per
 * calendar day, and otherwise one header per distinct start and end time. getView inflates one of
 * two row layouts and tags each view with a Boolean, so a recycled view is reused for a row of the
 * same kind and replaced for the other kind. Clicking a session row either swaps a detail fragment
 * into MainActivity's detail pane and records the selection, or starts SessionActivity with the
 * session id. selectedId and xlarge together decide which row gets the grey background.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conferencepef.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleListAdapter extends BaseAdapter {

	/**
	 * Real sessions interleaved with generated header entries; setItems clears and rebuilds it,
	 * and getView reads it by position.
	 */
	List<Session> items = new ArrayList<Session>();
	LayoutInflater mInflater;
	Context context;
	/**
	 * Selects both the grouping in setItems (by day or by time slot) and whether each session row
	 * shows its own start hour.
	 */
	boolean isFavourite = false;
	/**
	 * Id of the session row to highlight; -1 by default.
	 */
	public int selectedId = -1;
	/**
	 * When true, the row whose id equals selectedId gets the grey colour instead of the selector
	 * drawable; the pager adapter sets it when MainActivity has a detail pane.
	 */
	public boolean xlarge = false;

	public ScheduleListAdapter(Context ctx, boolean isFavourite) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavourite;		
	}
	
	public ScheduleListAdapter(Context ctx, boolean isFavourite, int selectedId) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavourite;	
		this.selectedId = selectedId;		
	}
	
	public void setSelectedItemId(int id){
		selectedId = id;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	/**
	 * Finds the first header whose end date is after now, so a caller can scroll to the running
	 * slot. In time-slot mode a header keeps the end of its group's first session, so at 11:30 the
	 * header for 09:00 - 11:00 is skipped and the one for 11:00 - 12:00 is returned. Returns 0
	 * when no header qualifies or the list is empty.
	 */
	public int getActualListElement(){
		Calendar c = Calendar.getInstance();
		for(int i = 0; i<items.size(); i++){
			if(items.get(i).isCategory()){	
				if(items.get(i).getEndDate().after(c.getTime())){
					System.err.println(i);
					return i;	
				}			
			}			
		}		
		
		return 0;
	}

	/**
	 * A null convertView is inflated and tagged, then also passes through the tag branch below,
	 * which fills the same row a second time.
	 */
	public View getView(int pos, View convertView, ViewGroup parent) {

		final Session item = items.get(pos);

		if (convertView == null) {
			if (item.isCategory()) {
				convertView = inflateAndSetCategory(convertView, item);
			} else {
				convertView = inflateAndSetItem(convertView, item);
			}
		}
		// The tag tells whether a recycled view was inflated as a category row
		if (convertView.getTag() != null) {
			// A header view can only be refilled for another header, and a session row only for
			// another session; otherwise the matching layout is inflated anew.
			if ((Boolean) convertView.getTag()) {
				if (item.isCategory()) {
					setCategory(convertView, item);
				} else {
					convertView = inflateAndSetItem(convertView, item);
				}
			} else {
				if (item.isCategory()) {
					convertView = inflateAndSetCategory(convertView, item);
				} else {
					setItem(convertView, item);
				}
			}
		}
		
		
		// Listener for whole item
		if (!item.isCategory()) {
			// The listener is set again on every call because a recycled view still holds the
			// previous item's listener.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (context instanceof MainActivity) {
						MainActivity main = (MainActivity) context;
						// A non-null contentDetails marks the two-pane layout, where details open
						// in place rather than in a new activity.
						if (main.contentDetails != null) {
							SessionFragment fragment = new SessionFragment(
									item.getId());
							main.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.content_main_details,
											fragment).commit();
							// Storing the id and redrawing moves the highlight applied below onto
							// the clicked row.
							selectedId = item.getId();
							notifyDataSetChanged();
						} else {
							Intent intent = new Intent(context,
									SessionActivity.class);
							intent.putExtra("ID", item.getId());
							context.startActivity(intent);
						}
					}
				}
			});
		}
		
		// The background is set on every call because a recycled row may still carry another
		// session's highlight; header rows keep their layout's own background.
		if(!item.isCategory() && item.getId()==selectedId && xlarge){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
		}
		else if(!item.isCategory()){
			convertView.setBackgroundResource(R.drawable.selector_background);
			
		}

		return convertView;
	}

	private View inflateAndSetCategory(View convertView, Session listText) {
		// The true tag marks the header layout for the recycling checks in getView.
		convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
		convertView.setTag(true);
		setCategory(convertView, listText);

		return convertView;
	}

	private View inflateAndSetItem(View convertView, final Session item) {
	

		convertView = mInflater.inflate(R.layout.element_schedule_row, null);		
		convertView.setTag(false);
		setItem(convertView, item);		

		return convertView;
	}

	private void setItem(View convertView, final Session item) {
		ImageView icon = (ImageView) convertView.findViewById(R.id.element_schedule_row_icon);
		TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_subtitle);
		TextView place = (TextView) convertView.findViewById(R.id.element_schedule_row_place);
		TextView title = (TextView) convertView.findViewById(R.id.element_schedule_row_title);
		TextView hour = (TextView) convertView.findViewById(R.id.element_schedule_row_hour);

		
		
		// The hour shows only in favourites mode, where headers hold the date rather than the time
		// slot.
		if(isFavourite){
			hour.setVisibility(View.VISIBLE);
		}
		else{
			hour.setVisibility(View.GONE);
		}
		if(isFavourite){
			SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
			hour.setText(dateFormat.format(item.getStartDate()));
		}

		if(SessionFactory.isSessionFavourite(item)){
			icon.setImageResource(R.drawable.favorite_session);
		}else{
			icon.setImageResource(R.drawable.schedule_star_empty);
		}
		
		// An empty subtitle or address hides its view. Subtitle and title are rendered as HTML;
		// the address is plain text.
		if(item.getSubtitle().equalsIgnoreCase("")){
			subtitle.setVisibility(View.GONE);
		}else{
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(Html.fromHtml(item.getSubtitle()));
		}
		
		if(item.getAddress().equalsIgnoreCase("")){
			place.setVisibility(View.GONE);
		}
		else{
			place.setVisibility(View.VISIBLE);
			place.setText(item.getAddress());
		}
		
		title.setText(Html.fromHtml(item.getTitle()));

	}

	private void setCategory(View convertView, Session listText) {
		TextView category = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
		category.setText(listText.getTitle());
	}

	/**
	 * Rebuilds items from the input, comparing only neighbouring sessions, so the input must be
	 * sorted by start time for groups to stay together. Null or empty input leaves the list empty.
	 */
	public void setItems(List<Session> items) {

		this.items.clear();
		
		if(isFavourite){
			// In favourites mode a new header starts when the day of month or the month differs
			// from the current group's; the year is not compared. Sessions on the 13th at 09:00,
			// the 13th at 11:00 and the 15th at 11:00 give header, session, session, header,
			// session.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
			if (items != null && items.size() > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(items.get(0).getStartDate());
				// Each header is a new Session copying the first session's start and end, so
				// getActualListElement can test its end date.
				Session s = new Session();
				s.setTitle(dateFormat.format(items.get(0).getStartDate()));
				s.setStartDate(items.get(0).getStartDate());
				s.setEndDate(items.get(0).getEndDate());
				s.setCategory(true);
				this.items.add(s);
				this.items.add(items.get(0));
				for (int i = 1; i < items.size(); i++) {
					Calendar itemcal = Calendar.getInstance();
					itemcal.setTime(items.get(i).getStartDate());

					if ((itemcal.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)) 
							|| (itemcal.get(Calendar.MONTH) != cal.get(Calendar.MONTH))) {
						cal = itemcal;
						Session s1 = new Session();
						s1.setTitle(dateFormat.format(items.get(i).getStartDate()));
						s1.setStartDate(items.get(i).getStartDate());
						s1.setEndDate(items.get(i).getEndDate());
						s1.setCategory(true);
						this.items.add(s1);
					}
					this.items.add(items.get(i));
				}
			}
		}
		else{
			// In time-slot mode a header opens whenever the start or end hour or minute differs
			// from the group's, and the day is ignored. Sessions 11:00-12:00 and 11:00-13:00 get
			// two headers, "11:00 AM - 12:00 PM" and "11:00 AM - 01:00 PM", in 12-hour form.
			SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
			if (items != null && items.size() > 0) {
				Calendar cal = Calendar.getInstance();
				Calendar calEnd = Calendar.getInstance();
				cal.setTime(items.get(0).getStartDate());
				calEnd.setTime(items.get(0).getEndDate());
				Session s = new Session();
				s.setTitle(dateFormat.format(items.get(0).getStartDate()) + " - " + dateFormat.format(items.get(0).getEndDate()));
				s.setStartDate(items.get(0).getStartDate());
				s.setEndDate(items.get(0).getEndDate());
				s.setCategory(true);
				this.items.add(s);
				this.items.add(items.get(0));
				for (int i = 1; i < items.size(); i++) {
					Calendar itemcal = Calendar.getInstance();
					Calendar itemcalEnd = Calendar.getInstance();
					itemcal.setTime(items.get(i).getStartDate());
					itemcalEnd.setTime(items.get(i).getEndDate());

					// Sessions are grouped by identical start and end times.
					if (itemcal.get(Calendar.HOUR_OF_DAY) != cal.get(Calendar.HOUR_OF_DAY) 
							|| itemcal.get(Calendar.MINUTE) != cal.get(Calendar.MINUTE)
							|| itemcalEnd.get(Calendar.HOUR_OF_DAY) != calEnd.get(Calendar.HOUR_OF_DAY) 
							|| itemcalEnd.get(Calendar.MINUTE) != calEnd.get(Calendar.MINUTE)) {
						// Later sessions are compared against this new slot.
						cal = itemcal;
						calEnd = itemcalEnd;
						Session s1 = new Session();
						
						s1.setTitle(dateFormat.format(items.get(i).getStartDate()) + " - " + dateFormat.format(items.get(i).getEndDate()));
						s1.setStartDate(items.get(i).getStartDate());
						s1.setEndDate(items.get(i).getEndDate());
						s1.setCategory(true);
						this.items.add(s1);
					}

					this.items.add(items.get(i));
				}		
				
			}
		}		
		
		// The attached list redraws with the rebuilt rows.
		this.notifyDataSetChanged();
	}

}
