/*
 * Lists slide decks under time-slot headers, using the same two row layouts and Boolean view tags
 * as the schedule list. Each deck's session supplies the row text and favourite icon. setItems
 * inserts a generated header deck whenever the session's start or end time changes, and getView
 * refills recycled views of the same kind or inflates the other layout. Clicking a deck row opens
 * SessionActivity for the deck's session.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conferencepef.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SlideDecksListAdapter extends BaseAdapter {

	/**
	 * Decks interleaved with generated header decks whose session holds only a slot title and a
	 * start date.
	 */
	List<SlideDeck> items = new ArrayList<SlideDeck>();
	LayoutInflater mInflater;
	Context context;	

	public SlideDecksListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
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
	 * A null convertView is inflated and tagged, then also refilled by the tag branch below.
	 */
	public View getView(int pos, View convertView, ViewGroup parent) {

		final SlideDeck item = items.get(pos);

		if (convertView == null) {
			if (item.isCategory()) {
				convertView = inflateAndSetCategory(convertView, item);
			} else {
				convertView = inflateAndSetItem(convertView, item);
			}
		}
		// The tag tells whether a recycled view was inflated as a category row
		if (convertView.getTag() != null) {
			// A header view is reused only for another header and a deck row only for another
			// deck; otherwise the other layout is inflated.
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
			// Set again on each call since a recycled view keeps the previous deck's listener. The
			// "ID" extra carries the session id, not a deck id, and the activity opens whatever
			// the screen layout.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
							Intent intent = new Intent(context,
									SessionActivity.class);
							intent.putExtra("ID", item.getSessionId());
							context.startActivity(intent);
						
					
				}
			});
		}
		

		return convertView;
	}

	private View inflateAndSetCategory(View convertView, SlideDeck listText) {
		convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
		convertView.setTag(true);
		setCategory(convertView, listText);

		return convertView;
	}

	private View inflateAndSetItem(View convertView, final SlideDeck item) {
	

		convertView = mInflater.inflate(R.layout.element_schedule_row, null);		
		convertView.setTag(false);
		setItem(convertView, item);		

		return convertView;
	}

	private void setItem(View convertView, final SlideDeck item) {
		ImageView icon = (ImageView) convertView.findViewById(R.id.element_schedule_row_icon);
		TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_subtitle);
		TextView title = (TextView) convertView.findViewById(R.id.element_schedule_row_title);	

		// The favourite state comes from the deck's session, so each real deck needs a non-null
		// session.
		if(SessionFactory.isSessionFavourite(item.getSession())){
			icon.setImageResource(R.drawable.favorite_session);
		}else{
			icon.setImageResource(R.drawable.schedule_star_empty);
		}
		
			// The subtitle is set as plain text even when empty; nothing is hidden here.
			subtitle.setText(item.getSession().getSubtitle());
		
		title.setText(item.getSession().getTitle());

	}

	private void setCategory(View convertView, SlideDeck listText) {
		TextView category = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
		// Headers show the slot title stored on their generated session.
		category.setText(listText.getSession().getTitle());
	}

	/**
	 * Groups decks by their session's start and end hour and minute; input is expected to be
	 * sorted.
	 */
	public void setItems(List<SlideDeck> items) {

		this.items.clear();
		
		
			// Sessions 11:00-12:00, 11:00-12:00 and 11:00-13:00 in that order give header, deck,
			// deck, header, deck. Dates are ignored, so neighbouring decks with the same times on
			// different days share a header.
			SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
			if (items != null && items.size() > 0) {
				Calendar cal = Calendar.getInstance();
				Calendar calEnd = Calendar.getInstance();
				cal.setTime(items.get(0).getSession().getStartDate());
				calEnd.setTime(items.get(0).getSession().getEndDate());
				SlideDeck s = new SlideDeck();
				// A header deck gets a new Session holding the slot label and start date; no end
				// date is copied.
				Session sesja = new Session();
				s.setSession(sesja);
				s.getSession().setTitle(dateFormat.format(items.get(0).getSession().getStartDate()) + " - " + dateFormat.format(items.get(0).getSession().getEndDate()));
				s.getSession().setStartDate(items.get(0).getSession().getStartDate());				
				s.setCategory(true);
				this.items.add(s);
				this.items.add(items.get(0));
				for (int i = 1; i < items.size(); i++) {
					Calendar itemcal = Calendar.getInstance();
					Calendar itemcalEnd = Calendar.getInstance();
					itemcal.setTime(items.get(i).getSession().getStartDate());
					itemcalEnd.setTime(items.get(i).getSession().getEndDate());

					if (itemcal.get(Calendar.HOUR_OF_DAY) != cal.get(Calendar.HOUR_OF_DAY) 
							|| itemcal.get(Calendar.MINUTE) != cal.get(Calendar.MINUTE)
							|| itemcalEnd.get(Calendar.HOUR_OF_DAY) != calEnd.get(Calendar.HOUR_OF_DAY) 
							|| itemcalEnd.get(Calendar.MINUTE) != calEnd.get(Calendar.MINUTE)) {
						// Later decks are compared against this new slot.
						cal = itemcal;
						calEnd = itemcalEnd;
						SlideDeck s1 = new SlideDeck();
						Session s2 = new Session();
						s1.setSession(s2);
						s1.getSession().setTitle(dateFormat.format(items.get(i).getSession().getStartDate()) + " - " + dateFormat.format(items.get(i).getSession().getEndDate()));
						s1.getSession().setStartDate(items.get(i).getSession().getStartDate());						
						s1.setCategory(true);
						this.items.add(s1);
					}

					this.items.add(items.get(i));
				}		
				
		}		
		
		// The attached list redraws with the rebuilt rows.
		this.notifyDataSetChanged();
		}

}
