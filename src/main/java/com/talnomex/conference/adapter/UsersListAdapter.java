/*
 * Lists people as tappable rows that show an avatar, full name, position and company.
 * setListAdapter filters nulls out of the person list, and getView binds each row through a
 * ViewHolder kept in the row's tag, so recycled rows skip the view lookups. Both the row and its
 * inner background open the person's profile. Inside a MainActivity that has a details pane, the
 * profile replaces that pane's content; otherwise ProfileActivity is started with the id as the
 * "ID" extra. The first constructor starts with an empty list, so nothing shows until
 * setListAdapter is called.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.conferencepef.R;

import java.util.ArrayList;
import java.util.List;

public class UsersListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Person> listAdapter;
	private Resources res;
	private Context context;
	private BaseAdapter ownAdapter;
	private int listType;

	public UsersListAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		listAdapter = new ArrayList<Person>();
		res = context.getResources();
		this.context = context;
		this.ownAdapter = this;
		// The placeholder bitmap is decoded once and shared by every row while its avatar loads.
		this.placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
		this.listType = listType;
	}

	/**
	 * Null observers are dropped here because the base observable rejects null with an exception.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public UsersListAdapter(Context context, List<Person> list) {
		res = context.getResources();
		setListAdapter(list);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.ownAdapter = this;
		this.placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
		this.listType = listType;
	}
	public int getCount() {
		return getListAdapter().size();
	}
	public Person getItem(int position) {
		return listAdapter.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	final private Bitmap placeholder;
	/**
	 * The layout, holder and background listener are created only when convertView is null; data
	 * is rebound on every call, recycled or not.
	 */
	public View getView(final int position,View convertView,ViewGroup parent){
		ViewHolder holder;
		View view = convertView;
		final Person temp = getListAdapter().get(position);
		if(getListAdapter().size() == 0){
			view = new TextView(mInflater.getContext());
		}else{
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.element_user_row_panelists, null);
				holder = new ViewHolder();
				RelativeLayout bg = (RelativeLayout)convertView.findViewById(R.id.element_user_panelists_bg);
				// The background follows the row's place in a grouped cell. A lone row gets the
				// single shape; otherwise the first row gets top, the last gets bottom and the
				// others get middle. For example, with three rows, positions 0, 1 and 2 get top,
				// middle and bottom.
				if(getCount() == 1){
					bg.setBackgroundResource(R.drawable.selector_btn_cell_single);
				}else{
					if(position == 0){
						bg.setBackgroundResource(R.drawable.selector_btn_cell_top);
					}else if(position == getCount()-1){
						bg.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
					}else{
						bg.setBackgroundResource(R.drawable.selector_btn_cell_middle);
					}
				}
				// This listener is set once per row and reads the person of the row's latest
				// binding from the holder, as the row-level listener set below does.
				bg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Person temp = holder.person;
						if(UsersListAdapter.this.context instanceof MainActivity){
							MainActivity main = (MainActivity)context;
							if(main.contentDetails != null){
								ProfileFragment fragment = new ProfileFragment(temp.getId());
								main.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
								main.getSupportFragmentManager().beginTransaction()
										.replace(R.id.content_main_details, fragment).addToBackStack(null).commit();
							}else{
								Intent intent = new Intent(context, ProfileActivity.class);
								intent.putExtra("ID", temp.getId());	
								// Outside the details pane, category entries do not start the
								// activity.
								if(! temp.isCategory()) context.startActivity(intent);
							}
						}else{
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("ID", temp.getId());
							if(! temp.isCategory()) context.startActivity(intent);
						}
					}
				});
				holder.avatar = (ImageButton)convertView.findViewById(R.id.element_user_avatar_img_btn);
				holder.nickname = (TextView)convertView.findViewById(R.id.element_user_nick_text);
				holder.desc = (TextView)convertView.findViewById(R.id.element_user_desc_text);
				holder.desc2 = (TextView)convertView.findViewById(R.id.element_user_desc_text_2);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(temp == null){
				view = convertView;
			}else{
				// 50 dp is converted to pixels for this screen and truncated, e.g. 100 at density
				// 2.0 or 75 at density 1.5, so the avatar is requested at a size that matches the
				// device.
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
				String url = Customization.STATIC_USER + temp.getId() + "/" + px + "x" + px + ".jpg";
				ImageManager.getInstance().getImage(holder.avatar, url,temp.getImageTimestamp(), placeholder);
				holder.person = temp;
				holder.nickname.setText(temp.getFirstName()+" "+temp.getLastName());
				holder.desc.setText(temp.getPosition());
				holder.desc2.setText(temp.getCompany());
				view = convertView;
				// A new row listener replaces the previous one on each bind. Unlike the background
				// listener, it replaces the details pane without adding to the back stack and
				// leaves the up button as it is.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(UsersListAdapter.this.context instanceof MainActivity){
							MainActivity main = (MainActivity)context;
							if(main.contentDetails != null){
								ProfileFragment fragment = new ProfileFragment(temp.getId());
								main.getSupportFragmentManager().beginTransaction()
										.replace(R.id.content_main_details, fragment).commit();
							}else{
								Intent intent = new Intent(context, ProfileActivity.class);
								intent.putExtra("ID", temp.getId());	
								if(! temp.isCategory()) context.startActivity(intent);
							}
						}else{
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("ID", temp.getId());
							if(! temp.isCategory()) context.startActivity(intent);
						}
					}
				});
			}
		}
		return view;
	}

	/**
	 * Caches a row's views and the person last bound to it; the holder is stored as the row's tag.
	 */
	static class ViewHolder {
		Person person;
		ImageButton avatar;
		TextView nickname;
		TextView desc;
		TextView desc2;
	}

	/**
	 * Copies only the non-null persons into a new list, so later changes to the caller's list are
	 * not seen; it does not call notifyDataSetChanged itself.
	 */
	public void setListAdapter(List<Person> listAdapter) {
		List<Person> withoutNull  = new ArrayList<Person>();
		for(Person p:listAdapter)
			if(p != null)
				withoutNull.add(p);
		this.listAdapter = withoutNull;
	}

	public List<Person> getListAdapter() {
		return listAdapter;
	}
}
