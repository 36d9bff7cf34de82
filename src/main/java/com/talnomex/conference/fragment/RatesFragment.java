/*
 * Shows the conference sessions grouped by day, each with a rating bar seeded from the app-wide
 * feedback's rate panels, and sends the whole feedback form plus these ratings to the feedback
 * service when the save menu item is chosen. Sessions come from the list cached in App; if none is
 * cached, they are requested from the schedule service, and if that fails a session.json in the
 * content directory is read instead, or else a retry dialog appears. Rating edits go only into the
 * fragment's own copy, which replaces App's rate panels after the server returns a valid reply. A
 * broadcast receiver also shows a short-lived notification banner for private messages (type 1)
 * and news (type 3).
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesFragment extends SherlockFragment{

	/**
	 * Set when a rating bar moves. It is only a quick gate; saveData still compares each rate
	 * against App before posting.
	 */
	boolean changed = false;

	LayoutInflater inflater;
	ViewGroup questionsList;
	/**
	 * One inner list per day, as returned by SessionFactory.getSortSession. initSessionGui reads
	 * the first entry of each inner list for the day header, so inner lists must not be empty.
	 */
	private List<List<Session>> sessions;

	private ProgressDialog progressDialog;
	/**
	 * Working copy of App's rate panels, built from new Rate objects in onCreateView. This is what
	 * the listeners edit and what saveData posts as rate_panels.
	 */
	private List<Rate> rates = new ArrayList<Rate>();
	/**
	 * True while a schedule request is in flight; the retry button checks it so repeated taps do
	 * not start more requests.
	 */
	private boolean loading = false;
	View main;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Must run before initGui, because initSessionGui ends by calling showNoData or hideNoData,
	 * which use these views.
	 */
	private void initNoData(){
		noDataLL = (LinearLayout)main.findViewById(R.id.no_data_ll);
		noDataImg = main.findViewById(R.id.no_data_img);
		noDataText = (TextView)main.findViewById(R.id.no_data_text);
    }
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feedback_menu, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.feedback_rates, container, false);
		// A process restore builds the pane before the feedback is loaded; it then stays empty.
		if(App.getFeedback() == null)
			return main;
		// When no session list is cached, the schedule request is asynchronous, and its callback
		// draws the list once the sessions have arrived.
		if(App.getSessionList() == null){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
			loadData();
		}else{
			sessions = SessionFactory.getSortSession(App.getSessionList());
		}
		// Copies id and rate into new Rate objects so rating edits do not touch App's panels until
		// the server accepts them.
		for(Rate r : App.getFeedback().getRatePanels()){
			rates.add(new Rate(r.getId(), r.getRate()));
		}
		
		initNoData();
		initGui();
		return main;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Without this, Android does not call onCreateOptionsMenu, so the save item would never
		// appear.
		setHasOptionsMenu(true);
	}
	private void initGui() {
		questionsList = (ViewGroup)main.findViewById(R.id.feedback_rates_list);
		inflater = LayoutInflater.from(getActivity());

		if(sessions != null)
			initSessionGui();
	}
	/**
	 * Rebuilds the whole list: for each day, a header row, then one rating row and a 1px light
	 * gray divider for each session.
	 */
	private void initSessionGui() {
		questionsList.removeAllViews();
		int i = 0;
		// A second snapshot of App's ratings, separate from rates. The listeners look up each
		// session's panel in it; it stays the snapshot taken when the list was built.
		final List<Rate> localRates = new ArrayList<Rate>();
		for(Rate r : App.getFeedback().getRatePanels()){
			localRates.add(new Rate(r.getId(), r.getRate()));
		}
		for(List<Session> ls: sessions) {
			//add day separator
			View separator = inflater.inflate(R.layout.element_schedule_row_day, null);
			TextView tv = (TextView)separator.findViewById(R.id.element_schedule_row_day_title);
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM");
			// The header shows the start date of the day's first session, formatted as short
			// weekday, day number and short month name.
			tv.setText(dateFormat.format(ls.get(0).getStartDate()));
			questionsList.addView(separator);
			
			for(final Session session : ls){
				View view = inflater.inflate(R.layout.feedback_rate_row, null);
				TextView text = (TextView)view.findViewById(R.id.feedback_rate_text);
				TextView text2 = (TextView)view.findViewById(R.id.feedback_rate_text2);
				RatingBar rating = (RatingBar)view.findViewById(R.id.feedback_rate_ratingbar);
				Rate rate = null;
				// There is no break, so if two panels share an id the last one wins.
				for(Rate r : localRates){
					if(session.getId() == r.getId()){
						rate = r;
					}
				}
				text.setText(session.getTitle());
				text2.setText(session.getSubtitle());
				rating.setRating(rate.getRate());
				rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					public void onRatingChanged(RatingBar arg0, float arg1,boolean arg2) {
						Rate rrate = null;
						for(Rate r : localRates){
							if(session.getId() == r.getId()){
								rrate = r;
							}
						}
						// The float is cut to an int on store, so a bar value of 3.5 is saved as 3.
						changed = true;
						for(int i=0; i<rates.size(); i++){
							if(rates.get(i).getId() == rrate.getId()){
								rates.get(i).setRate((int)arg1);
							}
						}
					}
				});
				questionsList.addView(view);
				LinearLayout line = new LinearLayout(getActivity());
				line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
				line.setBackgroundColor(Color.LTGRAY);
				questionsList.addView(line);
				// Counts session rows across all days; zero means the no-rates message is shown
				// instead of the list.
				i++;
			}
		}
		if(i > 0){
			hideNoData();
		}else{
			showNoData(getSherlockActivity().getString(R.string.no_rates), false);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
	    case R.id.save:
	    	saveData();
	    	break;
	    default:
	        break;
	    }

		// Returning false tells the menu system the item was not consumed, even after a save has
		// started.
		return false;
	}

	/**
	 * Posts only if changed is set and at least one entry of rates differs from App's panel with
	 * the same id. Example: rates {5:4} against App {5:3} sets reallyChanged, while {5:3} against
	 * {5:3} sends nothing.
	 */
	private void saveData(){
		if(changed){
			boolean reallyChanged = false;
			for(Rate r : rates){
				for(Rate rapp : App.getFeedback().getRatePanels()){
					if(r.getId() == rapp.getId()){
						if(r.getRate() != rapp.getRate()){
							reallyChanged = true;
						}
					}
				}
			}
			if(reallyChanged){
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_answers_));
				String url = NetworkUtils.FEEDBACK_SERVICE;
				JSONObject data = new JSONObject();
				try {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
					JSONArray answers = new JSONArray();
					// Answers are appended in a fixed order: overall closed, overall open,
					// additional closed, additional open. Closed answers are sent as strings,
					// while open answers are put as returned.
					for(QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()){
						JSONObject jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}
					for(QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()){
						JSONObject jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}
					for(QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()){
						JSONObject jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}
					for(QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()){
						JSONObject jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}
					data.put("answers", answers);
					JSONArray ratepanels = new JSONArray();
					// Each entry of rates becomes {"session_id": id, "question_rate": rate}.
					for(Rate rate : rates){
						JSONObject jRate = new JSONObject();
						jRate.put("session_id", rate.getId());
						jRate.put("question_rate", rate.getRate());
						ratepanels.put(jRate);
					}
					data.put("rate_panels", ratepanels);
					WebServiceClient.doPost(url, data, new WebServiceCallback(url));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A stored version of -1 is sent as 0. For example, stored versions 4 and -1 give
	 * "?list_version_session=4&list_version_people=0".
	 */
	private void loadData(){
		int sessionVer = 0;
		if(PreferencesUtil.getInt("SESSION_VERSION") == PreferencesUtil.DEFAULT_INT){
			sessionVer = 0;
		}else{
			sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		}
		int peopleVer = 0;
		if(PreferencesUtil.getInt("PEOPLE_VERSION") == PreferencesUtil.DEFAULT_INT){
			peopleVer = 0;
		}else{
			peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		}
	
		String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="+ sessionVer +"&list_version_people="+peopleVer;

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback2(url));		
	};
	
	/**
	 * Handles the reply to the feedback POST that saveData builds, and the repeat sent by its own
	 * retry button.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		public WebServiceCallback(String url) {
			this.url = url;
		}

		ByteArrayInputStream stream = null;
		@Override
		public void onResponseReceived(byte[] data) {
			JSonParser parser = new JSonParser();
			boolean isOk = parser.isValid(data);
			if(isOk){
				// Only a reply that JSonParser.isValid accepts replaces App's panels with the
				// entries of rates; after that, saveData compares edits against the values just
				// sent.
				App.getFeedback().getRatePanels().clear();
				for(Rate r : rates){
					App.getFeedback().getRatePanels().add(new Rate(r.getId(), r.getRate()));
				}
				progressDialog.dismiss();
			}else{
				progressDialog.dismiss();
				Toast.makeText(App.getContext(), parser.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(final Exception e) {
			progressDialog.dismiss();
			if (e instanceof Exception && getActivity() != null) {
	    		final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
	    		dialog.show();
	    		dialog.setTitle(getString(R.string.error));
	    		dialog.setInfoText(getString(R.string.internet_connection_error));
	    		dialog.setOkButtonText(getString(R.string.reload));
	    		dialog.setCancelButtonText(getString(R.string.cancel));
	    		// The reload button rebuilds the same payload from the current App state and
	    		// rates, with a fresh date, and posts it with a new callback of this class.
	    		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			    		progressDialog.show();
						String url = NetworkUtils.FEEDBACK_SERVICE;
						JSONObject data = new JSONObject();
						try {
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
							JSONArray answers = new JSONArray();
							for(QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()){
								JSONObject jQuestionClosed = new JSONObject();
								jQuestionClosed.put("question_id", questionClosed.getId());
								jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
								answers.put(jQuestionClosed);
							}
							for(QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()){
								JSONObject jQuestionOpen = new JSONObject();
								jQuestionOpen.put("question_id", questionOpen.getId());
								jQuestionOpen.put("question_answer", questionOpen.getAnswer());
								answers.put(jQuestionOpen);
							}
							for(QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()){
								JSONObject jQuestionClosed = new JSONObject();
								jQuestionClosed.put("question_id", questionClosed.getId());
								jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
								answers.put(jQuestionClosed);
							}
							for(QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()){
								JSONObject jQuestionOpen = new JSONObject();
								jQuestionOpen.put("question_id", questionOpen.getId());
								jQuestionOpen.put("question_answer", questionOpen.getAnswer());
								answers.put(jQuestionOpen);
							}
							data.put("answers", answers);
							JSONArray ratepanels = new JSONArray();
							for(Rate rate : rates){
								JSONObject jRate = new JSONObject();
								jRate.put("session_id", rate.getId());
								jRate.put("question_rate", rate.getRate());
								ratepanels.put(jRate);
							}
							data.put("rate_panels", ratepanels);
							WebServiceClient.doPost(url, data, new WebServiceCallback(url));
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    		dialog.dismiss();
					}					
				});
			}				
		}

	}
	/**
	 * Handles the schedule GET from loadData and from its own retry button; a successful reply
	 * re-sorts the parsed sessions into the field and draws the list.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

		String url;
		public WebServiceCallback2(String url) {
			this.url = url;
		}

		ByteArrayInputStream stream = null;
		@Override
		public void onResponseReceived(byte[] data) {
			JSonParser parser = new JSonParser();
			sessions= SessionFactory.getSortSession(parser.getSessionList(data));
			initSessionGui();
			progressDialog.dismiss();
		}

		@Override
		public void onError(final Exception e) {
			// Clearing the flag first lets the retry button send a new request.
			loading = false;
			// The error dialog appears only when no usable offline file exists; if
			// readOfflineState parses session.json, its sessions are drawn instead.
			if(readOfflineState()){
				initSessionGui();
				progressDialog.dismiss();
			}else
			if (e instanceof Exception && getActivity() != null) {
				progressDialog.dismiss();
	    		final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
	    		dialog.show();
	    		dialog.setTitle(getString(R.string.error));
	    		dialog.setInfoText(getString(R.string.internet_connection_error));
	    		dialog.setOkButtonText(getString(R.string.reload));
	    		dialog.setCancelButtonText(getString(R.string.cancel));
	    		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(!loading){
							loading = true;
				    		progressDialog.show();
							// The retry sends both list versions as 0 instead of the stored
							// preference values.
							int sessionVer = 0;
							int peopleVer = 0;
							String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="+ sessionVer +"&list_version_people="+peopleVer;
							loading = true;
							WebServiceClient.doGet(url, new WebServiceCallback2(url));
				    		dialog.dismiss();
						}
					}
				});
			}				
		}

	}
	/**
	 * Returns true after parsing content-dir/session.json into sessions. It returns false when the
	 * file is missing or cannot be opened. An IOException while reading ends the loop, and the
	 * bytes read so far are still parsed.
	 */
	private boolean readOfflineState(){
		boolean loaded = false;
    	String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
    	File file = new File(filename);
    	byte[] bytes = null;
    	
        if (file.exists()) {
        	try {
        		FileInputStream fis = new FileInputStream(file);

        		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		// Reads in 1024-byte chunks; a 2500-byte file takes three reads of 1024, 1024 and
        		// 452 bytes.
        		byte[] buf = new byte[1024];
        		try {
        		    for (int readNum; (readNum = fis.read(buf)) != -1;) {
        		        bos.write(buf, 0, readNum);
        		        System.out.println("read " + readNum + " bytes,");
        		    }
        		} catch (IOException ex) {
        		}
        		bytes = bos.toByteArray();
        		JSonParser parser = new JSonParser();
        		sessions = SessionFactory.getSortSession(parser.getSessionList(bytes));
        		return true;
        	} catch (FileNotFoundException e) {
        		e.printStackTrace();
        	}
        }
		return loaded;
	}

	/**
	 * Hides the given view on any message; the receiver posts one with a 5000 ms delay to dismiss
	 * the banner.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v){
			this.v = v;
		}
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Type 1 is a private message and type 3 is news; any other type is ignored. Both
			// reuse the same banner view and replace its click listener on every broadcast.
			int type = intent.getExtras().getInt("type");
			if(type == 1){
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = ((LinearLayout)main.findViewById(R.id.button_notification_ll));
				TextView notifTitle = ((TextView)main.findViewById(R.id.button_notification_title));
				TextView notifBody = ((TextView)main.findViewById(R.id.button_notification_body));
				// The click passes on the sender's id, name and image timestamp from the
				// broadcast, and hides the banner before opening the conversation.
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(context, PrivateConversationActivity.class);
						intent.putExtra("id", personId);
						intent.putExtra("name", personName);
						intent.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation shake = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(shake);
				Handler h = new NotificationHandler(notificationBtn);			
				Message msg = new Message();
				// A new handler is created per broadcast, so two quick broadcasts schedule two
				// hides; the first one to fire hides the banner.
				h.sendMessageDelayed(msg, 5000);
			}else if(type == 3){
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = ((LinearLayout)main.findViewById(R.id.button_notification_ll));
				TextView notifTitle = ((TextView)main.findViewById(R.id.button_notification_title));
				TextView notifBody = ((TextView)main.findViewById(R.id.button_notification_body));
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});
				// News uses a fixed header string as the title, and the broadcast message as the
				// body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation shake = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(shake);
				Handler h = new NotificationHandler(notificationBtn);			
				Message msg = new Message();
				h.sendMessageDelayed(msg, 5000);
			}
		}
	};

}
