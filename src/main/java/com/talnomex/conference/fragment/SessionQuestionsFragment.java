/*
 * Shows the questions asked in one conference session as a list of rows, with two action bar tabs
 * that reload the list sorted by newest or by popularity. Selecting a tab sets the sort type and
 * calls loadData. loadData fetches the list asynchronously, and WebServiceCallback stores the
 * result and rebuilds the rows through setViewsList. A search field in the options menu filters
 * the stored list in place. Each row's upvote label posts a vote, and WebServiceCallbackSend
 * updates that row's count and label from the server reply. A broadcast receiver shows a temporary
 * banner for incoming pushes.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionQuestionsFragment extends SherlockFragment implements ActionBar.TabListener {
	/**
	 * Rounded copy of the placeholder drawable, built in onCreateView and shown in each avatar
	 * until its image arrives.
	 */
	private Bitmap placeholder;
	/**
	 * Full list from the last load whose parse was not null; filterQuestions searches it, and an
	 * empty filter redraws it.
	 */
	List<Question> questions = new ArrayList<Question>();
	ViewGroup questionsList;
	LayoutInflater inflater;
	/**
	 * Inserted into every question and vote URL; the no-argument constructor leaves it at -1.
	 */
	int sessionId;
	String sessionName;
	View main;
	private ProgressDialog progressDialog;
	private Resources res;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	ImageButton cancel;
	EditText search;
	/**
	 * Sent as the limit query parameter of every list request.
	 */
	int limit = 500;
	/**
	 * Sort of the next request: 1 sends sort=new, 2 sends sort=popular. The tab callbacks set it
	 * just before calling loadData.
	 */
	int type = 1;
	/**
	 * Tab that onCreateView selects first: 1 is Recent and 2 is Best.
	 */
	int initType = 1;
	boolean loading = false;
	/**
	 * Set in onViewCreated; until then filterQuestions ignores search text.
	 */
	boolean viewCreated = false;
	
	public ActionBar.Tab tabPopular;
    public ActionBar.Tab tabRecent;
	
	/**
	 * Keeps initType at 1, so the Recent tab is selected first.
	 */
	public SessionQuestionsFragment() {
		sessionId = -1;
	}
	
	public SessionQuestionsFragment(int id, String name) {
		sessionId = id;
		sessionName = name;
	}
	
	/**
	 * The selected type maps crosswise: slectedType 1 gives initType 2, so the Best tab opens
	 * first, and slectedType 2 opens Recent. Any other value keeps the default of 1.
	 */
	public SessionQuestionsFragment(int id, String name, int slectedType) {
		sessionId = id;
		sessionName = name;
		if (slectedType==1) initType = 2;
		else if (slectedType==2) initType = 1;
	}
	
	/**
	 * Lets initGui skip its tab reselection on the first view creation only.
	 */
	boolean firstLoad = true;
	
	/**
	 * Must run before showNoData or hideNoData, so onCreateView calls it before any tab selection
	 * starts a load whose callback uses these views.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}
	
	/**
	 * The message text is replaced every time; showImg only toggles the picture.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility((showImg) ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Called because onCreate calls setHasOptionsMenu(true). The search field and clear button
	 * live inside the search item's action view, so they can only be found after inflation.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		System.err.println("oncreateoptionsmenu");
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.question_menu, menu);
		menu.findItem(R.id.question_search).setIcon(ActionBarUtil.getSearchIcon());
		menu.findItem(R.id.question_add).setIcon(ActionBarUtil.getComposeIcon());
		
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.question_search).getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		
		ActionBarUtil.setEditTextTheme(search, ActionBarUtil.TYPE_SEARCH);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		cancel.setVisibility(View.GONE);
		// Emptying the field fires afterTextChanged with empty text, which redraws the full list
		// and hides this button again.
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0); 
			}
		});
		
		// Runs on every edit, including the programmatic clear above, so the list always follows
		// the field's current text.
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				filterQuestions(arg0.toString());
			}
		});
		
		MenuItem menuItem =  menu.findItem(R.id.question_search);
		// Both handlers return true so the item still expands or collapses: expanding focuses the
		// field and collapsing hides the keyboard.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0); 
				return true;
			}
		});
	}
	
	/**
	 * Matches a case-insensitive substring of the first name, the last name or the message. For
	 * example, "ann" keeps a question from "Anna" as well as one whose message contains
	 * "announcement". Non-empty text shows the clear button.
	 */
	private void filterQuestions(String text) {
		System.err.println("filterconversations");
		if (viewCreated) {
			if (text.length() > 0 && !text.equals("")) {
				cancel.setVisibility(View.VISIBLE);
				List<Question> filteredList = new ArrayList<Question>();
				
				for (Question c : questions) {
					if ((c.getPerson().getFirstName().toLowerCase().contains(text.toLowerCase())) ||
						(c.getPerson().getLastName().toLowerCase().contains(text.toLowerCase())) ||
						(c.getMessage().toLowerCase().contains(text.toLowerCase()))) {
						filteredList.add(c);
					}
				}
				setViewsList(filteredList);
			} else {
				setViewsList(questions);
				cancel.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Rebuilds every row from scratch and does nothing once the fragment is detached from its
	 * activity. An empty list shows the no-data message instead of rows.
	 */
	public void setViewsList(List<Question> result) {
		final Activity act = this.getActivity();
		if (act != null) {
			if (result.size()>0) {
				hideNoData();
				
				if (questionsList != null) {
	    			questionsList.removeAllViews();
					int i=0;
					for (final Question q:result) {
						View view = inflater.inflate(R.layout.element_question_row, null);
						
						ImageView avatar = (ImageView) view.findViewById(R.id.element_question_avatar);
							TextView name = (TextView) view.findViewById(R.id.element_question_name);
							TextView time = (TextView) view.findViewById(R.id.element_question_time);
							final TextView message = (TextView) view.findViewById(R.id.element_question_message);
							final TextView rate = (TextView) view.findViewById(R.id.element_question_rate);
							final TextView up = (TextView) view.findViewById(R.id.element_question_up);
						View line = view.findViewById(R.id.element_question_bottomline);
						
						// Hides the separator under the last row only: with 3 results, the row at
						// i = 2 has none.
						if (i==result.size()-1) line.setVisibility(View.GONE);
						else line.setVisibility(View.VISIBLE);
						
						// The avatar is requested at 50dp converted to pixels. At density 1.5 that
						// is 75, so the URL ends in the person id followed by "/75x75.jpg".
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
						String url = Customization.STATIC_USER + q.getPerson().getId() + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(avatar, url, q.getPerson().getImageTimestamp(), placeholder, true);
	    				name.setText(q.getPerson().getFirstName()+" "+q.getPerson().getLastName());
	    				time.setText(Calculation.changeSecondsToDate((int) q.getSecondsago(), act));
	    				message.setText(Html.fromHtml(q.getMessage()));
	    				// The singular label is used only for exactly one vote, so 0 votes reads
	    				// with the plural.
	    				if (q.getVotes()==1) rate.setText(String.valueOf(q.getVotes())+getResources().getString(R.string._vote_));
	    				else rate.setText(String.valueOf(q.getVotes())+getResources().getString(R.string._votes));
	    				// Any nonzero stored vote counts as already upvoted.
	    				if (q.getMyVote()!=0) {
	    					up.setText(R.string.upvoted);
	    					up.setTextColor(getResources().getColor(R.color.light));
	    				} else {
	    					up.setText(R.string.upvote_question);
	    					up.setTextColor(Color.parseColor("#4C5D7F"));
	    				}
	    				
	    				// The click reads the label's current text, not q.getMyVote(). Because the
	    				// reply callback flips the label, a second tap sends the opposite vote:
	    				// "upvoted" posts myvote 0 and anything else posts myvote 1. The row's
	    				// rate and up views go to the callback so only this row changes.
	    				up.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (up.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.upvoted))) {
									progressDialog.show();
									progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_vote_));
									String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
									Map<String, String> params = new HashMap<String,String>();
									params.put("myvote", String.valueOf(0));
									WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 0, rate, up));
								} else {
									progressDialog.show();
									progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_vote_));
									String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
									Map<String, String> params = new HashMap<String,String>();
									params.put("myvote", String.valueOf(1));
									WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 1, rate, up));
								}
							}
						});
	    				questionsList.addView(view);
	        			i++;
    				}
    			}
			} else {
				showNoData("No Questions", false);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.err.println("oncreateview");
		main = inflater.inflate(R.layout.session_questions, container, false);
		// Keeps the keyboard closed when the screen opens, even though the search field can take
		// focus.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
		// Must exist before a tab is selected, because selection calls loadData, which shows this
		// dialog at once.
		progressDialog = new ProgressDialog(getActivity());
		
		// Tabs are cleared before tab mode is set and before adding, so tabs left on the shared
		// action bar by an earlier screen or view are neither selected again nor duplicated.
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		tabRecent = getSherlockActivity().getSupportActionBar().newTab();
        tabRecent.setText(R.string.recent);
        tabRecent.setTabListener(this);
        tabPopular = getSherlockActivity().getSupportActionBar().newTab();
        tabPopular.setText(R.string.best);
        tabPopular.setTabListener(this);
        // The tabs are added unselected, so only the selection below, by initType, loads the list.
        getSherlockActivity().getSupportActionBar().addTab(tabRecent, false);
        getSherlockActivity().getSupportActionBar().addTab(tabPopular, false);
        
		// The no-data views, questionsList and inflater are set before the tab selection below,
		// since the load it starts renders through them.
		initNoData(main);
		initGui();
		System.err.println("typ "+type);
		// Selecting the tab fires onTabSelected, which sets type and starts the first load.
		if (initType==1) getSherlockActivity().getSupportActionBar().selectTab(tabRecent);
		else if (initType==2) getSherlockActivity().getSupportActionBar().selectTab(tabPopular);
		
		return main;
	}
	
	@Override
	public void onViewCreated(View arg0, Bundle arg1) {
		// Enables search filtering from now on.
		viewCreated = true;
		super.onViewCreated(arg0, arg1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Caches the list container and an inflater for setViewsList. On the first call it only clears
	 * firstLoad; on later view creations it asks the action bar to select the tab it reports as
	 * selected, which starts a reload through the tab callbacks.
	 */
	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.session_questions_list);
		inflater = LayoutInflater.from(getActivity());
		
		if (firstLoad) firstLoad = false;
		else getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getSelectedTab());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Only the add item is handled, and every path returns false.
		 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		 Intent intent;
		
		switch (item.getItemId()) {
		case R.id.question_add:
			// Closes the keyboard left open by the search field, then opens the question form with
			// this session's id under the "id" extra.
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0); 
			intent = new Intent(getActivity(),SendQuestionActivity.class);
			intent.putExtra("id", sessionId);
			startActivity(intent);
			return false;
		}
		return false;
	}
	
	/**
	 * The dialog is shown only if not already showing, so a reselect or retry during a load does
	 * not open it twice. For session 7 with type 2, the URL ends in
	 * "/7/questions?limit=500&sort=popular". The reply arrives asynchronously in
	 * WebServiceCallback.
	 */
	private void loadData() {
		System.err.println("loaddata");
		if (!progressDialog.isShowing()) {
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_questions_));
		}
		String sorttype = "new";
		if (type==2) sorttype = "popular";
		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions" + "?limit=" + limit + "&sort=" + sorttype;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	
	/**
	 * Keeps the request URL so a retry repeats exactly the same sort and limit.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		public WebServiceCallback(String url) { this.url = url; }
		
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			List<Question> result = parser.getQuestions(response);
			// A null parse result changes nothing but the progress dialog, which closes either way.
			if (result!=null) {
				// The whole list is replaced, and the full list is drawn regardless of any text
				// still in the search field.
				questions = result;
				if (questions.size()>0) {
					hideNoData();
					setViewsList(questions);
				} else {
					showNoData("No Questions", false);
				}
			}
			progressDialog.dismiss();
		}
		
		@Override
		public void onError(Exception exception) {
			// A failed load keeps the previous list: the no-data message appears only if nothing
			// was ever loaded.
			if (questions.size()>0) hideNoData();
			else showNoData("No Questions", false);
			progressDialog.dismiss();
			// A detached fragment shows no dialog, since the dialog needs the activity and
			// getString needs attachment.
			if (exception instanceof Exception && getActivity() != null) {
				final WarningDialog dialog = new WarningDialog(getActivity(),"Error",true,true);
		    	dialog.show();
		    	dialog.setTitle(getString(R.string.error));
		    	dialog.setInfoText(getString(R.string.internet_connection_error));
		    	dialog.setOkButtonText(getString(R.string.reload));
		    	dialog.setCancelButtonText(getString(R.string.cancel));
		    	// Reload reuses the stored URL, so it fetches the original sort even if the tab
		    	// changed since.
		    	dialog.setOkButtonOnClickListener(new View.OnClickListener() {
		    		@Override
		             public void onClick(View v) {
		    			progressDialog.show();
		    			WebServiceClient.doGet(url, new WebServiceCallback(url));
		    			dialog.dismiss();
		             }
		        });
			} 
		}
	}
	
	/**
	 * Tabs are matched by their label text against the string resources, not by identity; a tab
	 * with any other text loads nothing.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.best))) {
			System.err.println("ontabselected best");
			type =  2;
			loadData();
		} else if (tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.recent))) {
			System.err.println("ontabselected recent");
			type =  1;
			loadData();
		}
	}
	
	/**
	 * Nothing to undo here, because the newly selected tab's callback starts its own load.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

	}
	
	/**
	 * Reselecting the current tab repeats the load with the same sort, which serves as a manual
	 * refresh.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.best))) {
			System.err.println("ontabreselected best");
			type = 2;
			loadData();
		} else if (tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.recent))) {
			System.err.println("ontabreselected recent");
			type = 1;
			loadData();
		}
	}
	
	/**
	 * Holds the target row's rate and up views plus the sent vote value, so a retry can resend it
	 * and the reply updates that same row.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		int vote;
		TextView rate;
		TextView up;
		public WebServiceCallbackSend(String url, int vote, TextView rate, TextView up) { this.url = url; this.vote = vote; this.rate = rate; this. up = up; }
		
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Closed before the validity check, so an invalid reply also closes it while leaving
			// the row unchanged.
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				Question questionResult = parser.getQuestionResult(response);
				// The count comes from the server's reply rather than being adjusted locally.
				if (questionResult.getVotes()==1) rate.setText(String.valueOf(questionResult.getVotes())+rate.getResources().getString(R.string._vote));
					else rate.setText(String.valueOf(questionResult.getVotes())+rate.getResources().getString(R.string._votes));
				// Flips the label by comparing its text with the literal "Upvoted", ignoring case:
				// "Upvoted" goes back to the upvote prompt, and any other text becomes upvoted.
				if ((up.getText().toString().equalsIgnoreCase("Upvoted"))) {
					up.setText(R.string.upvote_question);
    				up.setTextColor(Color.parseColor("#4C5D7F"));
				} else {
					up.setText(R.string.upvoted);
					up.setTextColor(getResources().getColor(R.color.light));
				}
			}
		}
		
		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			if (exception instanceof Exception && getActivity() != null) {
				final WarningDialog dialog = new WarningDialog(getActivity(),"Error",true,true);
		    	dialog.show();
		    	dialog.setTitle(getString(R.string.error));
		    	dialog.setInfoText(getString(R.string.internet_connection_error));
		    	dialog.setOkButtonText(getString(R.string.reload));
		    	dialog.setCancelButtonText(getString(R.string.cancel));
		    	dialog.setOkButtonOnClickListener(new View.OnClickListener() {
		    		@Override
		             public void onClick(View v) {
		    			progressDialog.show();
		    			Map<String, String> params = new HashMap<String,String>();
						params.put("myvote", String.valueOf(vote));
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote, rate, up));
						dialog.dismiss();
		             }
		        });
			} 
		}
	}
	
	/**
	 * Hides the given view when any message arrives; the receiver posts one with a 5000 ms delay,
	 * so each banner disappears after five seconds.
	 */
	public class NotificationHandler extends Handler  {
		View v;
		public NotificationHandler(View v) { this.v = v; }
        @Override
        public void handleMessage(Message msg) {
             v.setVisibility(View.GONE);
        } 
	}
	
	/**
	 * Branches on the int "type" extra, which shadows the field of the same name. Every branch
	 * reuses the same banner views in main: it replaces their click listener, shows the banner
	 * with an animation and schedules its hiding.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(final Context context, Intent intent) {
        	int type = intent.getExtras().getInt("type");
        	// Type 1: the title and body come from the extras, and a tap opens
        	// PrivateConversationActivity with the id, name and image_timestamp extras.
        	if (type==1) {
	        	final String newMessage = intent.getExtras().getString("message");
	        	final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("timestamp");
				final String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
					 
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
					
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
        	} else if (type==3) {
	        	String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				 
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
        	} else if (type==2) {
				 String newMessage = intent.getExtras().getString("message");
				 final int pushType = intent.getExtras().getInt("pushtype");
				 final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.button_notification_ll);
				 TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				 TextView view = (TextView) main.findViewById(R.id.button_notification_body);
				 
				 notificationBtn.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View arg0) {
						 if (pushType==2) {
							getSherlockActivity().getSupportActionBar().selectTab(tabRecent);
						 } else if (pushType==1) {
							 getSherlockActivity().getSupportActionBar().selectTab(tabPopular);
						 }
						 notificationBtn.setVisibility(View.GONE);
					 }
				 });
				 notificationBtn.setVisibility(View.VISIBLE);
				 notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				 notifTitle.setText(newMessage);
				 NotificationHandler h = new NotificationHandler(notificationBtn);
				 h.sendMessageDelayed(new Message(), 5000);
        	 }
        }
    };
    
	/**
	 * Only affects the next loadData; any tab selection overwrites it first.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	
}
