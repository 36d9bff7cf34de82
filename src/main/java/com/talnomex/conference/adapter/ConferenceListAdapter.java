/*
 * Feeds a list of conference events to a list view, one row per event with its icon, its title and
 * a subtitle made of the place and the formatted start date. The event list is held in the
 * adapter, and getView reads it through getListAdapter. Tapping a row writes that event's settings
 * into PreferencesUtil, starts SplashActivity and finishes the hosting screen. That last step
 * casts the context to Activity, so the adapter must be built with an Activity.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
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
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conferencepef.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConferenceListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ConfigEvent> listAdapter;
    private Context context;
    private Resources res;
    private BaseAdapter ownAdapter;
    /**
     * Decoded once per adapter and passed to ImageManager as the fallback image for every row
     * icon.
     */
    private Bitmap placeholder;
    private int listType;

    public ConferenceListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        listAdapter = new ArrayList<ConfigEvent>();
        res = ctx.getResources();
        context = ctx;
        ownAdapter = this;
        placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored here, because BaseAdapter's observable list throws on a null
        // observer.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public ConferenceListAdapter(Context ctx, List<ConfigEvent> list) {
        res = ctx.getResources();
        // The list must not be null, since setListAdapter iterates over it; null events are
        // dropped while it is copied.
        setListAdapter(list);
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        ownAdapter = this;
        placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
    }

    @Override
    public int getCount() {
        return getListAdapter().size();
    }

    @Override
    public ConfigEvent getItem(int position) {
        return listAdapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list is replaced.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The pattern gives a two-digit day, the full month name and a four-digit year in the
        // default locale. The click listener below reuses this same formatter.
        final SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy");
        final ConfigEvent temp = getListAdapter().get(position);

        if (getListAdapter().size() == 0)
            return new TextView(mInflater.getContext());

        ViewHolder holder;
        if (convertView == null) {
            // This a new view we inflate the new layout
            convertView = mInflater.inflate(R.layout.element_conference_row, null);
            // Now we create the ViewHolder object
            holder = new ViewHolder();
            // Set up the ViewHolder
            holder.avatar = (ImageButton) convertView.findViewById(R.id.element_conference_img_btn);
            holder.title = (TextView) convertView.findViewById(R.id.element_conference_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.element_conference_subtitle);
            // Store the holder with the view.
            convertView.setTag(holder);
        } else {
            // We recycle a View that already exists
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener captures this row's event, so a recycled view always gets a new listener
        // for its current event. The preference keys written here are the values SplashActivity's
        // flow can read, and "usepin" goes along as an intent extra.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PreferencesUtil.putInt("EVENT_ID", temp.getId());
                PreferencesUtil.putString("EVENT_TOKEN", temp.getToken());
                PreferencesUtil.putString("API_VERSION", temp.getApiVersion());
                PreferencesUtil.putString("TITLE", temp.getTitle());
                // Built the same way as the row subtitle below, so the stored subtitle matches
                // what the user tapped.
                String subtitle = temp.getPlace() + ", " + format.format(temp.getStartDate());
                PreferencesUtil.putString("SUBTITLE", subtitle);
                PreferencesUtil.putInt("COLOR", temp.getColor());
                PreferencesUtil.putString("MENU_TITLE", temp.getMenuTitle());
                PreferencesUtil.putInt("MENU_ICON_TIMESTAMP", temp.getIconTimestamp());
                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra("usepin", listAdapter.get(position).isUsePin());
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        });

        if (temp == null)
            return convertView;

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources()
                .getDisplayMetrics());
        // The icon URL depends only on the event id. The event's icon timestamp is passed along
        // with it, and the placeholder is shown as the fallback.
        String imgurl = "http://i.events.example/menuicon/" + temp.getId() + "/1/150.jpg";
        ImageManager.getInstance().getImage(holder.avatar, imgurl,temp.getIconTimestamp(), placeholder);
        holder.title.setText(temp.getTitle());
        String subtitle = temp.getPlace() + ", " + format.format(temp.getStartDate());
        holder.subtitle.setText(subtitle);

        return convertView;
    }

    /**
     * Copies into a new list rather than keeping the caller's list, so later changes to the
     * caller's list don't reach the adapter. It does not call notifyDataSetChanged, so a caller
     * replacing the data of a displayed adapter must do that itself.
     */
    public void setListAdapter(List<ConfigEvent> listAdapter) {
        List<ConfigEvent> withoutNull = new ArrayList<ConfigEvent>();
        for (ConfigEvent p : listAdapter) {
            if (p != null) {
                withoutNull.add(p);
            }
        }

        this.listAdapter = withoutNull;
    }

    /**
     * Stored as the row view's tag, so recycled rows reuse the looked-up child views instead of
     * calling findViewById again.
     */
    static class ViewHolder {
        ImageButton avatar;
        TextView title;
        TextView subtitle;
    }

    public List<ConfigEvent> getListAdapter() {
        return listAdapter;
    }
}
