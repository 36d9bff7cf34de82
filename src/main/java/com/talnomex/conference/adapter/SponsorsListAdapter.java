/*
 * Turns grouped sponsors into one flat list of header rows and logo rows for a list view. setItems
 * flattens the groups, putting a header before each non-empty one, and then notifies the view;
 * getView picks the header or the logo layout from each entry's category flag. Tapping a logo
 * opens that sponsor's details, either as a fragment in the main activity's details pane or as a
 * separate activity, depending on the flag given to the constructor.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.fragment.EventInfoSponsorDetailsFragment;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conferencepef.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SponsorsListAdapter extends BaseAdapter {
	Context context;
	List<Sponsor> items = new ArrayList<Sponsor>();
	LayoutInflater mInflater;
	boolean isFavourite = false;
	public int selectedItem = -1;
	DisplayMetrics metrics;
	MainActivity act;
	boolean isFragment;
	public boolean xlarge = false;

	public SponsorsListAdapter(Context ctx, boolean isFavourite, DisplayMetrics metrics, boolean isFragment) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.isFavourite = isFavourite;
		this.metrics = metrics;
		this.isFragment = isFragment;
		// Decoded once here and reused as the placeholder for every logo while its image loads.
		this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_star_empty);
	}

	public void setMainActivity(MainActivity a) {
		this.act = a;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	// Positions index the flattened list built by setItems, so header rows take positions too.
	public View getView(int pos, View convertView, ViewGroup parent) {
		Sponsor item = items.get(pos);
		return item.isCategory() ? inflateAndSetCategory(convertView, item) : inflateAndSetItem(convertView, item);
	}

	private View inflateAndSetCategory(View convertView, Sponsor listText) {
		View view = mInflater.inflate(R.layout.sponsors_header, null);
		// The Boolean tag marks the row kind: true for a header, false for a sponsor row.
		view.setTag(Boolean.valueOf(true));
		setCategory(view, listText);
		return view;
	}

	final private Bitmap placeholder;
	
	private View inflateAndSetItem(View convertView, Sponsor item) {
		View view = mInflater.inflate(R.layout.element_sponsors_row, null);
		view.setTag(Boolean.valueOf(false));
		setItem(view, item);
		return view;
	}

	private void setItem(View convertView, final Sponsor sponsor) {
		ImageButton avatar = (ImageButton) convertView.findViewById(R.id.element_sponsors_row_image);
		// The logo address is the sponsor base address followed by the id and a fixed size, e.g.
		// id 17 gives the base followed by "17/300x300.jpg".
		String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + "300x300" + ".jpg";
		ImageManager.getInstance().getImage(avatar, url, 2, placeholder);
		avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In fragment mode act is dereferenced, so setMainActivity must have been called
				// before a logo is tapped; the transaction goes on the back stack so Back returns
				// to the list.
				if (SponsorsListAdapter.this.isFragment) {
					EventInfoSponsorDetailsFragment fragment = new EventInfoSponsorDetailsFragment(sponsor.getId());
					act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					act.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack(null)
							.commit();
				}else{
					// Outside fragment mode the id travels to the activity as the "sponsor_id"
					// extra.
					Intent intent = new Intent(context, EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", sponsor.getId());
					context.startActivity(intent);	
				}
			}
		});
	}

	private void setCategory(View convertView, Sponsor listText) {
		TextView sponsorHeaderTv = (TextView) convertView.findViewById(R.id.sponsors_header_title);
		sponsorHeaderTv.setText(listText.getGroupName());
	}

	// Rebuilds the flat list from scratch: groups [[A, B], [], [C]] become header, A, B, header,
	// C, five rows in all, because the empty group gets no header. Each header takes its name from
	// its group's first sponsor.
	public void setItems(List<List<Sponsor>> items) {
		this.items.clear();
		List<Sponsor> temp = new ArrayList<Sponsor>();
		for (List<Sponsor> listItems : items) {
			// each non-empty group is preceded by a header row carrying its name
			if (listItems.size() > 0) {
				Sponsor sHeader = new Sponsor();
				sHeader.setCategory(true);
				sHeader.setGroupName(listItems.get(0).getGroupName());
				this.items.add(sHeader);
			}
			for (Sponsor spon : listItems) {
				this.items.add(spon);
			}
		}
		// Tells the attached list view to redraw with the new rows.
		notifyDataSetChanged();
	}
}
