/*
 * Drives a list of sessions for choosing whose questions to view, grouped under Now, Recently
 * ended and Soon headers. setItems sorts the given sessions into those groups by the current time,
 * drops empty groups and moves the selected index past leading headers. getView binds each row,
 * reusing convertView when it is of the same kind. Tapping a session either replaces the detail
 * pane with a SessionQuestionsFragment, kept in the public fragment field, or starts
 * SessionQuestionsActivity with the session's id and title. Because selected is static, the
 * highlighted position is shared by every instance and outlives any one adapter.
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
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.fragment.SessionQuestionsFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conferencepef.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class QuestionSessionsListAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    Context context;
    public List<Session> items = new ArrayList<Session>();
    boolean isFavourite=false;
    /**
     * Static, so a new adapter starts with the position left by an earlier one; setItems brings it
     * back inside the new list.
     */
    public static int selected=0;
    /**
     * The highlight of the selected row is drawn only while this is true.
     */
    public boolean xlarge =false;

    public QuestionSessionsListAdapter(Context context, boolean isFavourite) {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.isFavourite=isFavourite;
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

    public SessionQuestionsFragment fragment;

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent){

        final Session item = items.get(pos);

        // A freshly inflated view also carries a tag, so it goes through the check below and is
        // bound a second time.
        if (convertView == null) {
            if (item.isCategory()) {

                convertView=inflateAndSetCategory(convertView, item);
            } else {

                convertView=inflateAndSetItem(convertView, item);
            }
        }

        // The tag records whether the view was built as a header (true) or a session row (false).
        // A view of the wrong kind is replaced by a new inflation; one of the right kind is only
        // rebound.
        if (convertView.getTag() != null) {
            boolean oldWasCategory = (Boolean) convertView.getTag();


            if (oldWasCategory) {
                if (item.isCategory()) {
                    setCategory(convertView, item);
                } else {
                    convertView=inflateAndSetItem(convertView, item);
                }
            } else {
                if (item.isCategory()) {
                    convertView=inflateAndSetCategory(convertView, item);
                } else {
                    setItem(convertView,item);
                }
            }
        }
        if(!item.isCategory()){
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    if (context instanceof MainActivity) {
                        MainActivity main =((MainActivity)context);
                        // With the detail pane present, the selection and fragment are updated and
                        // the list is redrawn so the highlight follows the tap. Without it, a new
                        // activity is started and selected is left as it was.
                        if(main.contentDetails!=null){

                            selected=pos;
                            fragment = new SessionQuestionsFragment(item.getId(),item.getTitle());
                            main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            notifyDataSetChanged();
                        }else {
                            Intent intent = new Intent(context, SessionQuestionsActivity.class);
                            intent.putExtra("id", item.getId());
                            intent.putExtra("name", item.getTitle());
                            context.startActivity(intent);
                        }
                    }

                }
            });

            // Only session rows get a background here; header rows keep the layout's own.
            if(selected==pos && xlarge){
                convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
            }else {
                convertView.setBackgroundResource(R.drawable.selector_background);
            }
        }



        return convertView;
    }

    private View inflateAndSetCategory(View convertView, Session listText) {
        View view = mInflater.inflate(R.layout.element_schedule_row_day, null);
        view.setTag(true);
        setCategory(view, listText);
        return view;
    }



    private View inflateAndSetItem(View convertView, Session item) {
        View view = mInflater.inflate(R.layout.element_schedule_row, null);
        view.setTag(false);
        setItem(view, item);
        return view;
    }

    private void setItem(View convertView, Session item) {
        ImageView image = (ImageView) convertView.findViewById(R.id.element_schedule_row_icon);
        TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_subtitle);
        TextView place = (TextView) convertView.findViewById(R.id.element_schedule_row_place);


        TextView title= (TextView) convertView.findViewById(R.id.element_schedule_row_title);
        TextView hour= (TextView) convertView.findViewById(R.id.element_schedule_row_hour);
        TextView questions= (TextView) convertView.findViewById(R.id.element_schedule_row_questions);

        // The start time is shown only in the favourites list, formatted in the default locale,
        // e.g. a 14:05 start becomes "02:05 PM".
        if(isFavourite) {

            hour.setVisibility(View.VISIBLE);
        }else {

            hour.setVisibility(View.GONE);
        }

        if(isFavourite){
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            hour.setText(sdf.format(item.getStartDate()));
        }

        title.setSingleLine(false);
        subtitle.setSingleLine(false);

        // The star reflects the favourite state that SessionFactory reports at bind time.
        if(SessionFactory.isSessionFavourite(item)){
            image.setImageResource(R.drawable.favorite_session);
        }else {
            image.setImageResource(R.drawable.schedule_star_empty);
        }



        title.setText(item.getTitle());
        // getSubtitle() and getAddress() must not be null.
        if(item.getSubtitle().equalsIgnoreCase("")){
            subtitle.setVisibility(View.GONE);
        }else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(Html.fromHtml(item.getSubtitle()));
        }

        if(item.getAddress().equalsIgnoreCase("")){
            place.setVisibility(View.GONE);
        }else {
            place.setVisibility(View.VISIBLE);
            place.setText(item.getAddress());
        }

        questions.setVisibility(View.VISIBLE);
        // A count of exactly 1 takes the singular string; 0 and anything above 1 take the plural
        // one.
        if(item.getQuestions()==1){
            questions.setText(Html.fromHtml("<b>"+item.getQuestions()+"</b> ")+context.getResources().getString(R.string.question_count_one));
        }else {
            questions.setText(Html.fromHtml("<b>"+item.getQuestions()+"</b> ")+context.getResources().getString(R.string.question_count_more));
        }



    }

    private void setCategory(View convertView, Session listText) {
        TextView title = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
        title.setText(listText.getTitle());

    }

    /**
     * Returns the first row that is not a header, or null when the list is empty or holds only
     * headers.
     */
    public  Session getFirstSession(){
        if(items!=null && items.size()>0){

                for(Session s:items){
                    if(s.isCategory()){
                        continue;
                    }else{
                        return s;
                    }
                }

        }

        return null;
    }

    /**
     * Returns whatever row sits at selected, which can be a header. setItems keeps selected inside
     * the list.
     */
    public  Session getSelectedSession(){
        if(items!=null && items.size()>0){

            return items.get(selected);


        }

        return null;
    }

    /**
     * Rebuilds the rows from elements and returns true when at least one row results; null or
     * empty input leaves the list empty and returns false.
     */
    public boolean setItems(List<Session> elements) {
        items.clear();


        List<Session> now = new ArrayList<Session>();
        List<Session> recentlyEnded = new ArrayList<Session>();
        List<Session> soon = new ArrayList<Session>();

        // Each group list starts with its own header row, so a group with sessions has a size
        // above 1.
        Session categoryNew = new Session();
        categoryNew.setTitle(context.getString(R.string.now));
        categoryNew.setCategory(true);
        now.add(categoryNew);

        Session categoryEnded = new Session();
        categoryEnded.setTitle(context.getString(R.string.recently_ended));
        categoryEnded.setCategory(true);
        recentlyEnded.add(categoryEnded);

        Session categorySoon = new Session();
        categorySoon.setTitle(context.getString(R.string.soon));
        categorySoon.setCategory(true);
        soon.add(categorySoon);

        Calendar cal;
        if(elements!=null && elements.size()>0) {
            // Comparisons use the Date instants from getTime(), so the calendars' time zones do
            // not change which group a session falls into.
            cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"));
            for (int t = 0; t < elements.size(); t++)
            {
                Calendar calStart = Calendar.getInstance();
                Calendar calEnd = Calendar.getInstance();

                calStart.setTime(elements.get(t).getStartDate());
                calEnd.setTime(elements.get(t).getEndDate());
                // A session is current when it has started and not yet ended. Example with start
                // 10:00 and end 11:00: at 10:30 it goes to Now, at 11:00 or later to Recently
                // ended, and at 09:00 to Soon.
                if(!(calStart.getTime().after(cal.getTime())) && cal.getTime().before(calEnd.getTime())){
                    now.add(elements.get(t));
                }else if(!(cal.getTime().before(calEnd.getTime()))){

                    recentlyEnded.add(elements.get(t));
                }else {
                    soon.add(elements.get(t));
                }
            }

            // A group holding only its header is left out; the remaining groups keep the order
            // Now, Recently ended, Soon.
            if(now.size()>1)
            items.addAll(now);
            if(recentlyEnded.size()>1)
                items.addAll(recentlyEnded);
            if(soon.size()>1)
                items.addAll(soon);

        }

        // A selection past the end of a shorter list starts again at 0. Only a zero selection is
        // moved past the leading headers, e.g. to 1 when "now" has sessions. Any other stored
        // selection is kept as it is.
        if(selected >= items.size())
            selected = 0;
        if(selected ==0) {
            for (Session item : items) {
                if (item.isCategory()) {
                    selected++;
                } else {
                    break;
                }
            }
        }


        notifyDataSetChanged();
        if(items.size()>0){
            return true;
        }else {
            return false;
        }

    }
}
