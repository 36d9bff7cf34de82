/*
 * Builds the rows of a people list that shows either speakers under a featured header and a plain
 * speakers header, or attendees with no headers. setItems splits the given people by type and
 * fills the row list. When MainActivity has a detail pane, it also opens the first person's
 * profile there and picks the highlighted row. getView then inflates a header or person row for
 * each position. Tapping a person either replaces the detail fragment or starts ProfileActivity;
 * attendees are handed over through static attendee fields with the id -5, speakers by their id.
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
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.conferencepef.R;

import java.util.ArrayList;
import java.util.List;

public class PersonWithSectionListAdapter extends BaseAdapter {


    LayoutInflater mInflater;
    Context context;
    private Bitmap placeholder;

    List<Person> items = new ArrayList<Person>();
    boolean isFavourite=false;
    boolean isSpeakers=false;

    public PersonWithSectionListAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        // The placeholder is decoded and rounded once here and handed to every avatar request in
        // setItem.
        this.placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.user_picture_placeholder));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Position of the highlighted row; setItems resets it and a tap sets it.
     */
    int selected=0;
    /**
     * Enables the highlight of the selected row; while false every person row gets the normal
     * selector background.
     */
    public boolean xlarge=false;

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent){

        final Person item = items.get(pos);
        View view = null;

        // A new view is inflated on every call and convertView is not reused, so a recycled header
        // is never bound as a person row or the reverse.
        if (item.isCategory()) {
            view=inflateAndSetCategory(convertView, item);
        } else {
            view=inflateAndSetItem(convertView, item);
        }

        if(!item.isCategory()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored before the detail pane is replaced so that notifyDataSetChanged below
                    // redraws the highlight on this row.
                    selected=pos;
                    Intent intent = new Intent(context, ProfileActivity.class);
                    if(!isSpeakers) {
                        // Attendees are not looked up by id: the Person object itself goes through
                        // the static field, and -5 is passed in place of an id.
                        intent.putExtra("ID", -5);
                        ProfileActivity.attendee=item;
                    }
                    else {
                        intent.putExtra("ID", item.getId());
                    }

                    // When context is not a MainActivity, the tap changes selected but opens
                    // nothing.
                    if (context instanceof MainActivity) {
                        MainActivity main =((MainActivity)context);
                        // A non-null contentDetails means the detail pane is on screen, so the
                        // profile opens beside the list instead of in a new activity.
                        if(main.contentDetails!=null) {
                            if(!isSpeakers) {
                                ProfileFragment.attendee=item;
                                ProfileFragment fragment = new ProfileFragment(-5);
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            }else{
                                ProfileFragment fragment = new ProfileFragment(item.getId());
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            }
                            notifyDataSetChanged();
                        }else {
                            context.startActivity(intent);
                        }
                    }
                }
            });

        }
        // Headers keep the layout's own background; only person rows get the highlight or the
        // selector.
        if(!item.isCategory() && pos==selected && xlarge){
            view.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
        }else if(!item.isCategory()) {
            view.setBackgroundResource(R.drawable.selector_background);
        }



        return view;
    }

    private View inflateAndSetCategory(View convertView, Person listText) {
        View view = mInflater.inflate(R.layout.element_schedule_row_day, null);
        view.setTag(true);
        setCategory(view, listText);
        return view;
    }

    private View inflateAndSetItem(View convertView, Person item) {
        View view = mInflater.inflate(R.layout.element_user_section_row, null);
        view.setTag(false);
        setItem(view, item);
        return view;
    }

    private void setItem(View convertView, Person item) {

        ImageButton image = (ImageButton) convertView.findViewById(R.id.element_user_avatar_img_btn);
        TextView title = (TextView) convertView.findViewById(R.id.element_user_nick_text);
        TextView subtitle = (TextView) convertView.findViewById(R.id.element_user_desc_text);
        TextView company = (TextView) convertView.findViewById(R.id.element_user_company_text);

        // 50 dp in pixels for this screen, e.g. 100 at a density of 2.0, so the requested image
        // ends in /<id>/100x100.jpg.
        final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());


        String url=Customization.STATIC_USER + item.getId() + "/" + px + "x" + px + ".jpg";
        ImageManager.getInstance().getImage(image, url, item.getImageTimestamp(), placeholder, true);

        title.setText(item.getFirstName()+" "+item.getLastName());
        subtitle.setText(item.getPosition());
        company.setText(item.getCompany());

    }

    private void setCategory(View convertView, Person listText) {
        TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
        // Each speaker header type shows its own string; the titles passed to the header Person
        // objects in setItems are not shown.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
            subtitle.setText(context.getResources().getString(R.string.featured_speakers));
        }
        if (listText.getType() == Person.PersonTypeSpeaker) {
            subtitle.setText(context.getResources().getString(R.string.speakers));
        }
    }


    /**
     * With isSpeakers true, people of neither speaker type are dropped, and a header row is added
     * only before a group that has members. With isSpeakers false, only those other people are
     * shown, without headers. Example: two featured speakers and three speakers give seven rows:
     * header, 2, header, 3.
     */
    public void setItems(List<Person> elements, boolean isSpeakers) {
        this.isSpeakers=isSpeakers;
        items.clear();

        List<Person> featuredSpeakers = new ArrayList<Person>();
        List<Person> speakers = new ArrayList<Person>();
        List<Person> attendees = new ArrayList<Person>();

        for (Person p : elements) {
            if (p.getType()==Person.PersonTypeSpeakerFeatured) {
                featuredSpeakers.add(p);
            } else if (p.getType()==Person.PersonTypeSpeaker) {
                speakers.add(p);
            } else {
                attendees.add(p);
            }
        }

        if(isSpeakers){
            if ( featuredSpeakers.size()>0 ) {
                items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured, true));
                items.addAll(featuredSpeakers);
            }
            if ( speakers.size()>0 ) {
                items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker, true));
                items.addAll(speakers);
            }
        }else {
            items.addAll(attendees);
        }

        // The cast needs the adapter to have been built with a MainActivity as its context.
        MainActivity main =((MainActivity)context);
        if(main.contentDetails!=null){
                if(!isSpeakers){
                    // The first person row is opened in the detail pane so the pane is filled
                    // after a reload; with no person rows no fragment is committed.
                    boolean itemSelected=false;
                    for(Person p:items){
                        if(!p.isCategory()){
                            ProfileFragment.attendee=p;
                            itemSelected=true;
                            break;
                        }
                    }
                    if(itemSelected){
                        ProfileFragment fragment = new ProfileFragment(-5);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                    }

                }else{
                    // id stays -1 when there are no speaker rows, which skips the commit below.
                    int id=-1;
                    for(Person p:items){
                        if(!p.isCategory()){
                            id=p.getId();
                            break;
                        }
                    }

                    if(id>=0) {
                        ProfileFragment fragment = new ProfileFragment(id);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                    }


                }

        }

        // selected is moved past the leading headers, e.g. to 1 for a list that starts with the
        // featured header, so the highlight matches the profile opened above. Attendee lists have
        // no headers and start at 0.
        if(isSpeakers) {
            selected = 0;
            for (Person item : items) {
                if (item.isCategory()) {
                    selected++;
                } else {
                    break;
                }
            }
        }else{
            selected=0;
        }
        notifyDataSetChanged();

    }
}
