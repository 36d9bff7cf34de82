/*
 * Shows the questions posted for one conference session, fetched from the session web service and
 * sorted either by recency or by votes, and lets the user filter them, vote on them and open a
 * screen to post a new one. Selecting or reselecting one of the two action-bar tabs sets type and
 * calls loadData. Its WebServiceCallback parses the reply into the shared questions list, and the
 * rows are then rebuilt by setViewsList, either directly or through the search field's text
 * watcher and filterQuestions. Each row's vote button posts to a per-question vote URL, and
 * WebServiceCallbackSend updates that row's count and label in place. A broadcast receiver shows a
 * short-lived in-app banner for incoming push messages, which NotificationHandler hides after five
 * seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionQuestionsActivity extends SherlockActivity  implements ActionBar.TabListener{
	/**
	 * Container that setViewsList clears and refills with one inflated row per question; it is
	 * looked up again in initGui on every resume.
	 */
	ViewGroup questionsList;
	LayoutInflater inflater;
	private ProgressDialog progressDialog;
	/**
	 * Last full result from the server. Filtering builds separate lists and never modifies this
	 * one, so clearing the filter restores every row.
	 */
	List<Question> questions = new ArrayList<Question>();
	/**
	 * Session id from the launching intent, or -1 when the extra is absent; it is part of every
	 * request URL built here.
	 */
	int sessionId;
	String sessionName;
	EditText search;
	ImageButton cancel;
	/**
	 * Maximum number of questions requested per load, sent as the limit query parameter.
	 */
	int limit = 500;
	/**
	 * Sort mode read by loadData: 1 requests sort=new and 2 requests sort=popular; the tab
	 * callbacks set it.
	 */
	int type = 1;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Kept as fields so the session-question push banner can switch to one of them.
	 */
	public ActionBar.Tab tabPopular,tabRecent;
	/**
	 * Rounded avatar placeholder, decoded once in onCreate and reused for every row while the real
	 * image loads.
	 */
	private Bitmap placeholder;
	private Resources res;
	
	
    /**
     * Must run after setContentView, because showNoData and hideNoData dereference these views
     * without null checks.
     */
    private void initNoData() {
    	noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
    	noDataImg = findViewById(R.id.no_data_img);
    	noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    /**
     * Reveals the empty-state block. The image is shown only when showImg is true, and the message
     * displayed is the no-questions string resource.
     */
    public void showNoData(String text, boolean showImg) {
    	noDataLL.setVisibility(View.VISIBLE);
    	noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
    	noDataText.setText(getString(R.string.no_questions));
    }

    public void hideNoData() {
    	noDataLL.setVisibility(View.GONE);
    }
    
	boolean loading = false;
	/**
	 * Lets the first resume skip reselecting the tab: in onCreate, adding the first tab already
	 * selects it and starts the first load.
	 */
	boolean firstLoad=true;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.question_menu, menu);
		menu.findItem(R.id.question_search).setIcon(ActionBarUtil.getSearchIcon());
		menu.findItem(R.id.question_add).setIcon(ActionBarUtil.getComposeIcon());
	
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.question_search).getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search,ActionBarUtil.TYPE_SEARCH);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		// Starts hidden; filterQuestions shows it only while the filter text is non-empty.
		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});
		
		search.addTextChangedListener(new TextWatcher()  {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {	
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Fires on every change, including the programmatic setText("") in the load
				// callback, so that call also redraws the full list.
				filterQuestions(arg0.toString());
				
			}
		});
		MenuItem menuItem = menu.findItem(R.id.question_search);
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

		    @Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
		    	
		    	InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		        // Returning true allows the search view to collapse.
		        return true;
		    }

		    @Override
		    public boolean onMenuItemActionExpand(MenuItem item) {
		    	
		    	search.requestFocus();
		    	
		        // Returning true allows the search view to expand.
		        return true;
		    }
		});
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Case-insensitive substring match against the author's first name, last name or the message
	 * text. For example, the filter "ANN" keeps a question whose message mentions "annual". An
	 * empty filter redraws the whole list and hides the clear button.
	 */
	private void filterQuestions(String filter) {
	    if (filter.length() > 0 && !filter.equals("")) {
		cancel.setVisibility(View.VISIBLE);
		List<Question> filteredList = new ArrayList<Question>();
		for (Question c : questions) {
		    if (c.getPerson().getFirstName().toLowerCase().contains(filter.toLowerCase()) || c.getPerson().getLastName().toLowerCase().contains(filter.toLowerCase())|| c.getMessage().toLowerCase().contains(filter.toLowerCase()))
			filteredList.add(c);
		    setViewsList(filteredList);
		}
	
	    } else {
	    setViewsList(questions);
	    cancel.setVisibility(View.GONE);
	    }
	}
	/**
	 * Hides its view when any message arrives; paired with a delayed message, it auto-dismisses
	 * the banner.
	 */
	public class NotificationHandler extends Handler 
	{
		View v;
		
		public NotificationHandler(View v)
		{
			this.v = v;
		}
		
		@Override
		public void	handleMessage(Message msg)
		{
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the single shared banner from the push extras. Each branch installs a new click
	 * listener, which replaces the previous one, so a tap always acts on the latest message.
	 */
	private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, Intent intent) {
	     
	    	int type = intent.getExtras().getInt("type");
	    	// 1: private conversation, 3: news, 2: session question
	    	if(type == 1)
	    	{
	    		// Type 1 shows the message text as the title and the body below it; the id, name
	    		// and image timestamp are kept for the conversation screen.
	    		final String newMessage = intent.getExtras().getString("message");
	    		final int personId =  intent.getExtras().getInt("id");
	    		final String personName =  intent.getExtras().getString("name");
	    		final int imageTimestamp =  intent.getExtras().getInt("image_timestamp");
	    		final String msgBody = intent.getExtras().getString("body");
	
	    		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
	    		TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
	    		TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
	    	
	    		notificationBtn.setOnClickListener(new View.OnClickListener() {
	    	
	    		    @Override
	    		    public void onClick(View view) {
	    					// On extra-large screens the conversation is opened through
	    					// MainActivity, passing the person's id as id_notification and
	    					// clearing activities above it. Other screens open
	    					// PrivateConversationActivity directly.
	    					if(Util.isIfXlarge())
	    					{
	    						Intent i = new Intent(context, MainActivity.class);
	    						i.putExtra("id_notification", personId);
	    						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    						startActivity(i);
	    					}else
	    					{
	    						Intent intent = new Intent(context, PrivateConversationActivity.class);
	    						intent.putExtra("id", personId);
	    						intent.putExtra("name", personName);
	    						intent.putExtra("image_timestamp", imageTimestamp);
	    						// Hides the banner before leaving so it is not still showing when
	    						// the user returns.
	    						notificationBtn.setVisibility(View.GONE);
	    						startActivity(intent);	
	    					}
	    					
	
	    		    	
	    		    }
	    		});
	       
	       
	    		notifTitle.setText(newMessage);	
	       
	    		notifBody.setText(msgBody);	
	       
	    		notificationBtn.setVisibility(View.VISIBLE);
	    		notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	    		// Auto-hides the banner five seconds after it appears.
	    		new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
	    	}
	    	
	    	else if(type == 3)
	    	{
				// Type 3 uses a fixed news header as the title and the message as the body; a tap
				// opens NewsActivity.
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
			
				notificationBtn.setOnClickListener(new View.OnClickListener() {
			
				    @Override
				    public void onClick(View view) {
				    	Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);	
		
				    }
				});
		   
		   
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));	
		   
				notifBody.setText(newMessage);	
		   
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
	    	}
	    	
	    	else if(type == 2)
	    	{
				final String newMessage = intent.getExtras().getString("message");
				// Chooses which tab a tap on this banner switches to.
				final int pushType = intent.getExtras().getInt("pushtype");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
			
				notificationBtn.setOnClickListener(new View.OnClickListener() {
			
				    @Override
				    public void onClick(View view) {
				    	// pushtype 1 selects the popular tab and 2 selects the recent tab. Either
				    	// selection reloads through the tab callbacks, and any other value only
				    	// hides the banner.
				    	if(pushType == 1)
				    		getSupportActionBar().selectTab(tabPopular);
				    	else if(pushType == 2)
				    		getSupportActionBar().selectTab(tabRecent);
				    	
				    	notificationBtn.setVisibility(View.GONE);
				    		
		
				    }
				});
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				notifTitle.setText(newMessage);	
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
	    	}
	    }
	};
	/**
	 * Rebuilds every row from scratch. The parameter shadows the field so filtered lists can be
	 * rendered with the same code.
	 */
	public void setViewsList(List<Question> questions)
	{
		questionsList.removeAllViews();
		int i=0;
		for (final Question q : questions) 
		{
			View v = inflater.inflate(R.layout.element_question_row, null);
			ImageView avatar= (ImageView) v.findViewById(R.id.element_question_avatar);
			TextView name= (TextView) v.findViewById(R.id.element_question_name);
			TextView time= (TextView) v.findViewById(R.id.element_question_time);
			TextView message= (TextView) v.findViewById(R.id.element_question_message);
			final TextView rate = (TextView) v.findViewById(R.id.element_question_rate);
			final TextView up = (TextView) v.findViewById(R.id.element_question_up);
			View bottomLine = v.findViewById(R.id.element_question_bottomline);
			// Only the last row hides its divider; with three questions, the row at index 2 has no
			// bottom line.
			if(i==questions.size()-1)
				bottomLine.setVisibility(View.GONE);
			else
				bottomLine.setVisibility(View.VISIBLE);
			
			// Converts 50dp to pixels for the avatar request. At density 2.0 this gives 100, so
			// the URL ends in the person's id followed by "/100x100.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
		    String url = Customization.STATIC_USER+q.getPerson().getId()+"/"+px+"x"+ px+".jpg";

		    // The image timestamp is passed along with the URL, and the placeholder is shown until
		    // the image is set.
		    ImageManager.getInstance().getImage(avatar, url, q.getPerson().getImageTimestamp(), placeholder,true);
			name.setText(q.getPerson().getFirstName()+" "+q.getPerson().getLastName());
			time.setText(Calculation.changeSecondsToDate((int)q.getSecondsago(), this));
			
			message.setText(Html.fromHtml(q.getMessage()));
			
			// The singular label is used only for exactly one vote; zero and two or more votes
			// take the plural.
			if(q.getVotes()==1)
				rate.setText(String.valueOf(q.getVotes())+getString(R.string.vote));
			else
				rate.setText(String.valueOf(q.getVotes())+getString(R.string.votes));
			
			// Any non-zero myVote counts as already voted.
			if(q.getMyVote() != 0)
			{
				up.setText(R.string.upvoted);
				up.setTextColor(getResources().getColor(R.color.light));
			}
			else
			{
				up.setText(R.string.upvote_question);
				up.setTextColor(Color.parseColor("#4C5D7F"));
			}
			
			up.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The vote state comes from the button's label, not from the Question, so it
					// reflects toggles that WebServiceCallbackSend made in place. An "upvoted"
					// label sends myvote 0 and any other label sends 1.
					if(up.getText().toString().equalsIgnoreCase(getString(R.string.upvoted)))
					{
						progressDialog.show();
						progressDialog.setMessage(getString(R.string.sending_vote));
						String url = NetworkUtils.SESSION_SERVICE+"/"+sessionId+"/questions/"+q.getId()+"/vote";
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("myvote",String.valueOf(0));
						WebServiceClient.doPost(url, parameters, new WebServiceCallbackSend(url,0,rate,up));
					
					}
					else{
						progressDialog.show();
						progressDialog.setMessage(getString(R.string.sending_vote));
						String url = NetworkUtils.SESSION_SERVICE+"/"+sessionId+"/questions/"+q.getId()+"/vote";
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("myvote",String.valueOf(1));
						WebServiceClient.doPost(url, parameters, new WebServiceCallbackSend(url,1,rate,up));
					}
				}
			});
			
			questionsList.addView(v);
			i++;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is locked to portrait except on extra-large screens.
		if(Util.isIfXlarge())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		ActionBarUtil.setTheme();		
		// The theme is applied before super.onCreate so it takes effect for this activity's views.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.session_questions);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
		// Created before the tabs are added, because adding the first tab triggers onTabSelected
		// and loadData, which show this dialog.
		progressDialog = new ProgressDialog(this);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setLogo(R.drawable.menu_icon);
		getSupportActionBar().setIcon(R.drawable.menu_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());
		// Replaces the icon and logo set above after initActionBar has run.
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		tabRecent = getSupportActionBar().newTab();
		tabRecent.setText(R.string.recent);
		tabRecent.setTabListener(this);
		
		tabPopular = getSupportActionBar().newTab();
		tabPopular.setText(R.string.best);
		tabPopular.setTabListener(this);
		
		// Recent is added first, so it becomes the selected tab and the first load requests
		// sort=new.
		getSupportActionBar().addTab(tabRecent);
		getSupportActionBar().addTab(tabPopular);
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		
		initNoData();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");
		
	
	}
	
	@Override
	protected void onStart() {
	     super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onResume() {
		// Runs before super.onResume, so the list container and inflater are ready before any
		// reload.
		initGui();

		
		super.onResume();
	}

	
	private void initGui() {

		questionsList = (ViewGroup) findViewById(R.id.session_questions_list);
		
		inflater = LayoutInflater.from(this);
		// on later resumes, reselecting the current tab reloads the questions
		if(firstLoad)
		{	
			firstLoad=false;
		}else{
		// Reselecting the current tab goes through onTabReselected and reloads the list, for
		// example after returning from SendQuestionActivity.
		getSupportActionBar().selectTab(getSupportActionBar().getSelectedTab());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each handled item hides the keyboard first, using the search field created in
		// onCreateOptionsMenu.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	
	        	imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        		finish();
	            break;
	        // The home id from the sliding-menu library's resources is handled the same way as
	        // android.R.id.home.
	        case com.slidingmenu.lib.R.id.abs__home:
	        	
	        	imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        		finish();
	            break;
	        case R.id.question_add:
	        	
	        	imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	        	Intent addQuestion = new Intent(this,SendQuestionActivity.class);
	        	// The new-question screen receives the session id under the same "id" key this
	        	// activity reads.
	        	addQuestion.putExtra("id", sessionId);
	        	this.startActivity(addQuestion);
	          
	            break;
	        default:
	    }
		// Returns false for every item, including the ones handled above.
		return false;
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	  /**
	   * Shows the progress dialog only if it is not already up, then issues an asynchronous GET.
	   * With sessionId 42 and type 2 the URL is SESSION_SERVICE +
	   * "/42/questions?limit=500&sort=popular".
	   */
	  private void loadData()
	  {
		  
		  if(!progressDialog.isShowing())
			{
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.getting_questions));
			}
			String sorttype="new";
			if(type == 2)
				sorttype="popular";
			String url = NetworkUtils.SESSION_SERVICE+"/"+sessionId+"/questions"+"?limit="+limit+"&sort="+sorttype;
			loading = true;

			WebServiceClient.doGet(url, new WebServiceCallback(url));
	  }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tabs are matched by comparing their label with the string resources, so a tab with any
		// other label does nothing.
		if(tab.getText().toString().equalsIgnoreCase(getString(R.string.best)))
		{
			type = 2;
			loadData();
		}else if(tab.getText().toString().equalsIgnoreCase(getString(R.string.recent)))
		{
			type = 1;
			loadData();
		}
	}
	
	/**
	 * Handles a question-list load. It keeps the URL so the error dialog can retry the same
	 * request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream=null;
		String url;
		public WebServiceCallback(String url)
		{
			this.url = url;
		}
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser jsonParser = new JSonParser();
			List<Question> questionsResult = jsonParser.getQuestions(response);
			// A null parse result leaves the previous list and empty state untouched; only the
			// dialog is dismissed.
			if(questionsResult != null){
				questions = questionsResult;
				if(questions.size() > 0)
				{
					hideNoData();
				}
				else
				{
					showNoData("No Questions", false);
				}
				// clearing the search field redraws the list through the text watcher; before the
				// action-bar menu holds the field, the list is drawn directly
				if(search != null)
					search.setText("");
				else
					setViewsList(questions);
			}
			progressDialog.dismiss();
		}


		@Override
		public void onError(Exception exception) {
			// The empty state reflects whatever list was loaded before, so an earlier successful
			// load stays visible behind the error.
			if (questions.size() > 0) {
				hideNoData();
			} else {
				showNoData("No Questions", false);
			}
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				
				final WarningDialog dialog = new WarningDialog(SessionQuestionsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The retry reissues the same GET with a fresh callback and reshows the
						// dialog with its previous message.
						progressDialog.show();
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
	


	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Changes the sort mode without loading; it takes effect on the next loadData.
	 */
	public void setType(int type) {
		this.type = type;
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Behaves like onTabSelected, so tapping the current tab again reloads it.
		if(tab.getText().toString().equalsIgnoreCase(getString(R.string.best)))
		{
			type = 2;
			loadData();
		}else if(tab.getText().toString().equalsIgnoreCase(getString(R.string.recent)))
		{
			type = 1;
			loadData();
		}
	}
	/**
	 * Handles a vote request for one row. It updates only that row's vote count and button, and
	 * leaves the questions list unchanged.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback 
	{
		ByteArrayInputStream stream=null;
		String url;
		TextView rate;
		TextView up;
		int vote;
		public WebServiceCallbackSend(String url, int vote, TextView rate, TextView up)
		{
			this.url = url;
			this.vote = vote;
			this.rate = rate;
			this.up = up;
		}
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser jsonParser = new JSonParser();
			// The dialog is dismissed before validation; an invalid response leaves the row as it
			// was.
			progressDialog.dismiss();
			if (jsonParser.isValid(response)) {
				Question qResult = jsonParser.getQuestionResult(response);		 
				// The count shown comes from the server's returned question, not from the locally
				// held one.
				if(qResult.getVotes()==1)
					rate.setText(String.valueOf(qResult.getVotes())+getString(R.string._vote));
				else
					rate.setText(String.valueOf(qResult.getVotes())+getString(R.string.votes));
				
				// The label toggles from its current text, not from the vote value that was sent.
				if(up.getText().toString().equalsIgnoreCase(getString(R.string.upvoted)))
				{
					up.setText(R.string.upvote_question);
					up.setTextColor(Color.parseColor("#4C5D7F"));
				}else{
					up.setText(R.string.upvoted);
					up.setTextColor(getResources().getColor(R.color.light));
				}
			}
		}


		@Override
		public void onError(Exception exception) {
			// Offers a retry that posts the same vote value to the same URL with a new callback
			// for the same row views.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SessionQuestionsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("myvote",String.valueOf(vote));
						WebServiceClient.doPost(url, parameters, new WebServiceCallbackSend(url,vote,rate,up));
						dialog.dismiss();
					}
				});
			}
		}
	}
	@Override
	protected void onDestroy() {

		// Unregistering a receiver that is not registered throws an exception, so any exception is
		// ignored and super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
