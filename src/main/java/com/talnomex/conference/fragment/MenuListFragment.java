/*
 * Builds the sliding-menu panel: a header with title, logo, news and settings buttons, and a list
 * of six entries, each pairing a label with a content fragment. onCreateView inflates the header.
 * onActivityCreated builds the adapter, so onResume, changeSelection and checkBudges rely on it
 * having run first. Clicking an entry moves the highlight tracked by lastClick and hands that
 * entry's fragment to MainActivity.switchContent. Badge markers follow the preference keys
 * NEWS_EXCLAMATION and MSG_EXCLAMATION, where a value of 1 shows the marker.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.view.AutoResizeTextView;
import com.slidingmenu.lib.R;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.util.SettingsDialog;

public class MenuListFragment extends SherlockListFragment {
    /**
     * One menu entry: the label is shown as row text and also identifies the messages row, the
     * fragment is built once with the adapter and reused on every click, and isSelected drives the
     * row highlight.
     */
    public class SampleItem {
        public String tag;
        public android.support.v4.app.Fragment fragment;
        public boolean isSelected;

        public SampleItem(String tag, Fragment frag) {
            this.tag = tag;
            this.fragment = frag;
            this.isSelected = false;
        }

        public SampleItem(String tag, Fragment frag, boolean isSelected) {
            this.tag = tag;
            this.fragment = frag;
            this.isSelected = isSelected;
        }

    }

    public class MenuAdapter extends ArrayAdapter<SampleItem> {
        public MenuAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Holds the badge view from the most recently bound messages row; because rows are
         * recycled it may belong to a row that has since been rebound, and checkBudges reads it
         * directly.
         */
        public View exclamationMsg;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; new rows are inflated without a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(com.talnomex.conferencepef.R.layout.row, null);
            }
            TextView title = (TextView) convertView.findViewById(com.talnomex.conferencepef.R.id.row_title);
            title.setText(getItem(position).tag);

            // The messages row is found by comparing its label, ignoring case, with the localized
            // messages string, so any entry with that label would get the badge.
            if (getItem(position).tag.equalsIgnoreCase(getContext().getString(com.talnomex.conferencepef.R.string.messages_menu))) {
                exclamationMsg = convertView.findViewById(com.talnomex.conferencepef.R.id.row_exclamation);
                if (PreferencesUtil.getInt("MSG_EXCLAMATION") == 1) {
                    exclamationMsg.setVisibility(View.VISIBLE);
                } else {
                    exclamationMsg.setVisibility(View.GONE);
                }
            }

            // Both branches set a background so that a recycled row never keeps the highlight of
            // the item it showed before.
            if (getItem(position).isSelected) {
                convertView.setBackgroundColor(App.getContext().getResources().getColor(com.talnomex.conferencepef.R.color.menu_background_highlighted));
            } else {
                convertView.setBackgroundDrawable(App.getContext().getResources().getDrawable(com.talnomex.conferencepef.R.drawable.selector_btn_menu));
            }

            return convertView;
        }

    }

    public MenuAdapter adapter;
    /**
     * Written only by onListItemClick; changeSelection moves the highlight without updating it.
     */
    public int selectedItem = 0;
    ListView listView;
    private SlidingMenu slidingMenu;

    private View exclamationNews;

    public AutoResizeTextView menuTitle;
    public ImageView menuLogo;

    /**
     * Leaves slidingMenu null, and that null is passed to ScheduleViewPagerFragment when the
     * adapter is built.
     */
    public MenuListFragment() {}

    public MenuListFragment(SlidingMenu slidingMenu) {
        this.slidingMenu = slidingMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with slidingMenu, lastClick and the adapter, across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the sliding-menu library's resources, while the ids looked up
        // below come from the app's, so that layout must contain them.
        View view = inflater.inflate(R.layout.list, null);

        Button news = (Button) view.findViewById(com.talnomex.conferencepef.R.id.list_news_btn);

        exclamationNews = view.findViewById(com.talnomex.conferencepef.R.id.list_news__exclamation);

        menuTitle = (AutoResizeTextView) view.findViewById(com.talnomex.conferencepef.R.id.menu_title);
        menuLogo = (ImageView) view.findViewById(com.talnomex.conferencepef.R.id.menu_logo);

        menuTitle.setText(PreferencesUtil.getString("MENU_TITLE"));

        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), com.talnomex.conferencepef.R.drawable.user_picture_placeholder);

        // get menu logo
        String imgurl = Customization.STATIC_ICON + Customization.EVENT_ID + "/" + "500" + ".jpg";
        // The logo URL is the static icon base, the event id and "/500.jpg"; the stored icon
        // timestamp is passed along, and the placeholder is supplied to the image manager as well.
        ImageManager.getInstance().getImage(menuLogo, imgurl, PreferencesUtil.getInt("MENU_ICON_TIMESTAMP"), placeholder);


        news.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewsActivity.class);
                startActivity(intent);
            }
        });

        ImageButton settings = (ImageButton) view.findViewById(com.talnomex.conferencepef.R.id.list_settings_btn);

        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingsDialog sDialog = new SettingsDialog(getActivity());
                sDialog.show();
            }
        });

        return view;
    }

    private int lastClick = 0;
    /**
     * Moves the highlight only, without switching content; for example, with lastClick 0,
     * changeSelection(2) clears entry 0 and marks entry 2. pos must be a valid index.
     */
    public void changeSelection(int pos){
        adapter.getItem(lastClick).isSelected = false;
        lastClick = pos;
        adapter.getItem(lastClick).isSelected = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Redrawing the rows makes getView recompute the message badge; the news badge and any
     * captured message badge are then set from preferences.
     */
    public void checkBudges() {
        adapter.notifyDataSetChanged();
        if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) {
            exclamationNews.setVisibility(View.VISIBLE);
        } else {
            exclamationNews.setVisibility(View.GONE);
        }
        if(adapter != null && adapter.exclamationMsg != null){
            if (PreferencesUtil.getInt("MSG_EXCLAMATION") == 1) {
                adapter.exclamationMsg.setVisibility(View.VISIBLE);
            } else {
                adapter.exclamationMsg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so the message badge is re-read, then shows the news badge only when
        // its preference is exactly 1.
        adapter.notifyDataSetChanged();
        if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) {
            exclamationNews.setVisibility(View.VISIBLE);
        } else
            exclamationNews.setVisibility(View.GONE);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getListView();
        // Removes the divider lines between menu rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        adapter = new MenuAdapter(getActivity());

        // Schedule starts selected, matching lastClick's initial 0; the order of these adds fixes
        // positions 0 to 5 for clicks and changeSelection.
        adapter.add(new SampleItem(getActivity().getString(com.talnomex.conferencepef.R.string.schedule), new ScheduleViewPagerFragment(slidingMenu), true));
        adapter.add(new SampleItem(getActivity().getString(com.talnomex.conferencepef.R.string.people), new PeopleFragment()));
        adapter.add(new SampleItem(getActivity().getString(com.talnomex.conferencepef.R.string.questions), new QuestionsFragment()));
        // Uses the same string resource that getView compares against to recognise the messages
        // row.
        adapter.add(new SampleItem(App.getContext().getResources().getString(com.talnomex.conferencepef.R.string.messages_menu), new MessagesFragment()));
        adapter.add(new SampleItem(getActivity().getString(com.talnomex.conferencepef.R.string.event_info), new EventInfoFragment()));
        adapter.add(new SampleItem(getActivity().getString(com.talnomex.conferencepef.R.string.feedback), new FeedbackFragment()));

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicking the entry that is already selected does nothing, so its fragment is not
        // switched in again.
        if (position != lastClick) {

            adapter.getItem(lastClick).isSelected = false;
            lastClick = position;
            adapter.getItem(lastClick).isSelected = true;
            adapter.notifyDataSetChanged();

            // The same fragment instance is handed over on every visit to this entry.
            Fragment f = adapter.getItem(position).fragment;

            selectedItem = position;
            switchFragment(f);
        }
    }

    private OnItemSelectedListener itemSelectedListener;

    public interface OnItemSelectedListener {
        public void onItemSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Does nothing when the fragment is detached or hosted by an activity other than MainActivity.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivity) {
            MainActivity fca = (MainActivity) getActivity();
            fca.switchContent(fragment);
        }
    }

}
