/*
 * Shows private conversations, one row per conversation partner, with avatar, full name, elapsed
 * time and an HTML-rendered last message. The click and load behaviour depends on the host. When
 * the context is a MainActivity whose contentDetails is non-null, selecting a row or loading the
 * list puts a PrivateConversationFragment into the details pane. Otherwise a tap starts
 * PrivateConversationActivity. The row highlight depends on selected (a position), selectedId (a
 * partner id) and xlarge. setItems resets the selection and opens the first conversation, while
 * setItemsNoSelect and addItems only change the data.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conferencepef.R;

import java.util.ArrayList;
import java.util.List;

public class ConversationsListAdapter extends BaseAdapter {

    /**
     * The adapter's own list; the setters copy into it rather than keeping the caller's list.
     */
    List<Conversation> items = new ArrayList<Conversation>();
    LayoutInflater mInflater;
    Context context;
    /**
     * Position of the highlighted row, used only while selectedId is negative.
     */
    int selected = 0;
    /**
     * Partner id of the highlighted row. The value -1 means "highlight by position", -2 means
     * "highlight nothing", and any other value is a partner id.
     */
    int selectedId = -1;
    /**
     * Highlighting is applied only when this is true; nothing in this adapter sets it.
     */
    public boolean xlarge = false;
    /**
     * The fragment most recently put into the details pane by a click or by setItems.
     */
    public PrivateConversationFragment fragment;
    private Resources res;
    private Bitmap placeholder;

    public ConversationsListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        selected = 0;
        res = ctx.getResources();
        placeholder = ImageUtil
                .getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
    }

    /**
     * Switches the highlight to the row whose partner has this id, and redraws the rows so it
     * shows at once.
     */
    public void checkAndSetId(int id) {
        selectedId = id;
        this.notifyDataSetChanged();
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
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Conversation item = items.get(pos);

        // Every view this adapter inflates is tagged Boolean false. A fresh view is therefore
        // bound here and then bound again by the tag check below.
        if (convertView == null) {
            convertView = inflateAndSetItem(convertView, item);
        }

        if (convertView.getTag() != null) {
            // A tag of true marks a view of another kind, so a new row is inflated. A false tag
            // means a row of this kind, which is just rebound to the new item.
            if ((Boolean) convertView.getTag()) {
                convertView = inflateAndSetItem(convertView, item);
            } else {
                setItem(convertView, item);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks do nothing unless the adapter was built with a MainActivity.
                if (context instanceof MainActivity) {
                    MainActivity main = (MainActivity) context;
                    if (main.contentDetails != null) {
                        // Clearing the id makes the highlight follow the tapped position on the
                        // next redraw.
                        selectedId = -1;
                        selected = pos;
                        ConversationsListAdapter.this.notifyDataSetChanged();
                        // The arguments are the partner's full name, id, the flag true, the image
                        // timestamp, -1 and whether the partner's private messages are public.
                        fragment = new PrivateConversationFragment(item.getWith().getFirstName() + " "
                                + item.getWith().getLastName(), item.getWith().getId(), true, item.getWith()
                                .getImageTimestamp(), -1, item.getWith().isPrivateMsgPublic());

                        main.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_main_details, fragment).commit();
                        main.setMessageUserName(item.getWith().getFirstName() + " "
                                + item.getWith().getLastName());
                    } else {
                        // Single-pane path. The extras carry the partner data, and from_list is
                        // true to mark that the screen was opened from this list.
                        Intent intent = new Intent(context, PrivateConversationActivity.class);
                        intent.putExtra("id", item.getWith().getId());
                        intent.putExtra("name", item.getWith().getFirstName() + " " + item.getWith().getLastName());
                        intent.putExtra("from_list", true);
                        intent.putExtra("enabled", item.getWith().isPrivateMsgPublic());
                        intent.putExtra("image_timestamp", item.getWith().getImageTimestamp());
                        context.startActivity(intent);

                    }
                }
            }
        });

        // Example: with selectedId -1, selected 2 and xlarge true, only row 2 gets the grey
        // colour. With selectedId 17, only the row whose partner id is 17 does. With -2, or with
        // xlarge false, every row keeps the normal selector.
        if (selectedId < 0) {
            if (selectedId == -2) {
                convertView.setBackgroundResource(R.drawable.selector_background);
            } else {
                if (selected == pos && xlarge) {
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
                } else {
                    convertView.setBackgroundResource(R.drawable.selector_background);
                }
            }
        } else {
            if (selectedId == item.getWith().getId() && xlarge) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
            } else {
                convertView.setBackgroundResource(R.drawable.selector_background);
            }
        }

        return convertView;
    }

    /**
     * The passed view is not used; a new row is always inflated.
     */
    private View inflateAndSetItem(View convertView, Conversation item) {
        View view = mInflater.inflate(R.layout.element_private_conversation_row, null);
        view.setTag(Boolean.valueOf(false));

        setItem(view, item);

        return view;
    }

    private void setItem(View convertView, Conversation item) {

        ImageView icon = (ImageView) convertView.findViewById(R.id.element_private_conversation_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.element_private_conversation_name);
        TextView time = (TextView) convertView.findViewById(R.id.element_private_conversation_time);
        TextView message = (TextView) convertView.findViewById(R.id.element_private_conversation_message);
        // 50 dp in pixels. At a density of 2.0 this is 100, so the avatar URL ends in
        // "/100x100.jpg" after the partner id.
        int px = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
        String url = Customization.STATIC_USER + item.getWith().getId() + "/" + px
                + "x" + px + ".jpg";
        ImageManager.getInstance().getImage(icon, url, item.getWith().getImageTimestamp(), placeholder, true);
        name.setText(item.getWith().getFirstName() + " " + item.getWith().getLastName());
        // The elapsed seconds are narrowed to int before being turned into display text.
        time.setText(Calculation.changeSecondsToDate((int) item.getSecondsAgo(), context));

        // The message is parsed as HTML, so its markup is rendered rather than shown as text.
        message.setText(Html.fromHtml(item.getMessage()));

    }

    /**
     * Replaces the data and resets the highlight to position 0, matching the conversation that is
     * opened below.
     */
    public void setItems(List<Conversation> items) {
        this.items.clear();
        this.items.addAll(items);
        selected = 0;
        selectedId = -1;
        if (context instanceof MainActivity) {
            MainActivity main = (MainActivity) context;
            // In two-pane mode, a non-empty list opens its first conversation in the details pane,
            // and an empty list shows NextFragment there instead.
            if (this.items.size() > 0) {
                if (main.contentDetails != null) {
                    fragment = new PrivateConversationFragment(this.items.get(0).getWith().getFirstName() + " "
                            + this.items.get(0).getWith().getLastName(), this.items.get(0).getWith().getId(), true,
                            this.items.get(0).getWith().getImageTimestamp(), -1, this.items.get(0).getWith()
                                    .isPrivateMsgPublic());
                    main.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main_details, fragment).commit();
                    main.setMessageUserName(this.items.get(0).getWith().getFirstName() + " "
                            + this.items.get(0).getWith().getLastName());
                }
            } else {
                if (main.contentDetails != null) {
                    Fragment temp = new NextFragment();
                    main.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main_details, temp).commit();
                }
            }

        }
        this.notifyDataSetChanged();

    }

    /**
     * Replaces the data but keeps the current highlight and leaves the details pane alone.
     */
    public void setItemsNoSelect(List<Conversation> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();

    }

    /**
     * Appends to the current list without touching the selection.
     */
    public void addItems(List<Conversation> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

}
