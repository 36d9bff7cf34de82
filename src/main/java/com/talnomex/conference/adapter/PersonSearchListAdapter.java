/*
 * Shows person search results as a mix of header rows and person rows, chosen by
 * Person.isCategory. Header rows reuse the schedule day layout and show "Featured speakers" or
 * "Speakers". Person rows show avatar, name, description and company. Each view's Boolean tag
 * records its kind, true for a header and false for a person, so getView can tell whether a
 * recycled view can be rebound. Tapping a person opens a private conversation in one of two ways.
 * With fromFragment set, it goes into MainActivity's details pane. Otherwise it starts
 * PrivateConversationActivity and finishes the hosting PrivateMessageRecipientActivity.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.conferencepef.R;

import java.util.ArrayList;
import java.util.List;

public class PersonSearchListAdapter extends BaseAdapter {

    List<Person> items = new ArrayList<Person>();
    LayoutInflater mInflater;
    Context context;
    boolean isFavourite = false;
    /**
     * Chooses the click path. When true the context must be a MainActivity; when false it must be
     * a PrivateMessageRecipientActivity, because each path casts it.
     */
    boolean fromFragment = false;
    private Bitmap placeholder;

    public PersonSearchListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        placeholder = ImageUtil
                .getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.user_picture_placeholder));
    }
    
    public PersonSearchListAdapter(Context ctx, boolean fromFrag) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        placeholder = ImageUtil
                .getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.user_picture_placeholder));
        this.fromFragment = fromFrag;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final Person item = items.get(pos);

        // A fresh view is inflated for the item's kind. It is then bound a second time by the tag
        // check below, because its tag is never null.
        if (convertView == null) {
            if (item.isCategory())
                convertView = inflateAndSetCategory(convertView, item);
            else
                convertView = inflateAndSetItem(convertView, item);
        }

        if (convertView.getTag() != null) {
            // CATEGORY
            if ((Boolean) convertView.getTag()) {
                // A recycled header view is rebound if the item is a header, and replaced by a new
                // person row otherwise. For example, a header view scrolled into a person's slot
                // is swapped for a new row.
                if (item.isCategory())
                    setCategory(convertView, item);
                else
                    convertView = inflateAndSetItem(convertView, item);

                // ITEM
            } else {
                // A recycled person view is replaced by a new header view if the item is a header,
                // and rebound otherwise.
                if (item.isCategory())
                    convertView = inflateAndSetCategory(convertView, item);
                else
                    setItem(convertView, item);
            }
        }

        // Header rows get no click listener, and header views are only ever reused for headers, so
        // they stay unclickable.
        if (!item.isCategory())
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(fromFragment){
                        MainActivity main = (MainActivity) context;
                        // Same argument order as in ConversationsListAdapter, and the chosen
                        // person also becomes MainActivity's message recipient.
                        PrivateConversationFragment fragment  = new PrivateConversationFragment(item.getFirstName() + " "
                                + item.getLastName(), item.getId(), true, item.getImageTimestamp(), -1, item.isPrivateMsgPublic());
                            main.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main_details, fragment).commit();
                            main.setMessageUserName(item.getFirstName() + " "
                                    + item.getLastName());
                            main.setMessageUserId(item.getId());
                    }else{
                    
                        Intent intent = new Intent(context, PrivateConversationActivity.class);
                        intent.putExtra("id", item.getId());
                        intent.putExtra("name", item.getFirstName() + " " + item.getLastName());
                        // false here, where the conversation list passes true, marks that the
                        // screen was opened from the recipient search.
                        intent.putExtra("from_list", false);
                        intent.putExtra("enabled", item.isPrivateMsgPublic());
                        intent.putExtra("image_timestamp", item.getImageTimestamp());
                        context.startActivity(intent);
                        // The picker screen is closed after the conversation starts, so going back
                        // skips it.
                        PrivateMessageRecipientActivity  activity = (PrivateMessageRecipientActivity) context;
                        activity.finish();
                    }
                }
            });

        return convertView;
    }

    /**
     * The passed view is not used; each call inflates a new header row tagged true.
     */
    private View inflateAndSetCategory(View convertView, Person item) {
        View view = mInflater.inflate(R.layout.element_schedule_row_day, null);
        view.setTag(Boolean.valueOf(true));

        setCategory(view, item);

        return view;
    }

    /**
     * The passed view is not used; each call inflates a new person row tagged false.
     */
    private View inflateAndSetItem(View convertView, Person item) {
        View view = mInflater.inflate(R.layout.element_user_section_row, null);
        view.setTag(Boolean.valueOf(false));

        setItem(view, item);

        return view;
    }

    private void setItem(View convertView, Person item) {

        ImageButton avatar = (ImageButton) convertView.findViewById(R.id.element_user_avatar_img_btn);
        TextView nickname = (TextView) convertView.findViewById(R.id.element_user_nick_text);
        TextView desc = (TextView) convertView.findViewById(R.id.element_user_desc_text);
        TextView company = (TextView) convertView.findViewById(R.id.element_user_company_text);

        // 50 dp converted to pixels fixes the avatar size requested in the URL. At a density of
        // 3.0 the URL ends in "/150x150.jpg".
        int px = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        String url = Customization.STATIC_USER + item.getId() + "/" + px
                + "x" + px + ".jpg";
        ImageManager.getInstance().getImage(avatar, url,item.getImageTimestamp(), placeholder, true);
        nickname.setText(item.getFirstName() + " " + item.getLastName());
        desc.setText(item.getDesc());
        company.setText(item.getCompany());

    }

    private void setCategory(View convertView, Person item) {
        TextView category = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
        // Only the two speaker types set a title; any other type leaves the text as it was on the
        // view.
        if (item.getType() == Person.PersonTypeSpeakerFeatured)
            category.setText("Featured speakers");
        if (item.getType() == Person.PersonTypeSpeaker)
            category.setText("Speakers");
    }

    /**
     * Copies the given list into the adapter and redraws; the list must not be null.
     */
    public void setItems(List<Person> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

}
