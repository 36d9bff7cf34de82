/*
 * Lists attendees fetched page by page from the people service and lets the user search people by
 * text from an action bar field. Pages go out through loadPeople and come back in
 * WebServiceCallback2, which appends them to attendees, advances page and sets allLoaded once a
 * page is shorter than limit. The loading flag keeps a second page request from starting while one
 * is out. Each edit of the search text goes through searchPeople, and WebServiceCallback shows a
 * reply only while its url still equals searchUrl; clearing the text or collapsing the search puts
 * the attendee list back. A receiver registered in onCreate shows incoming notices as a banner
 * that NotificationHandler hides after 5000 ms
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PrivateMessageRecipientActivity extends SherlockActivity {

	/**
	 * calls onLoadMore when scrolled to its end; setAllLoaded tells it whether more pages may
	 * still come
	 */
	LoadMoreListView list;
	PersonSearchListAdapter adapter;
	
	EditText search;
	ImageButton cancel;

	
	/**
	 * page size for both requests; a page with fewer rows is taken as the last, e.g. with 10 a
	 * reply of 7 people ends paging
	 */
	int limit = 10;
	/**
	 * number of the next attendee page to ask for; it grows only after a valid reply, so a failed
	 * page is asked for again
	 */
	int page = 1;
	
	/**
	 * true from loadPeople until its reply or error arrives; onLoadMore and the reload button
	 * start no request while it is set
	 */
	boolean loading = false;
	/**
	 * set once a short page arrives; used to restore the list's paging state after a search, since
	 * opening the search forces it to true
	 */
	boolean allLoaded = false;
	boolean firstLoaded = false;

	/**
	 * every attendee page received so far, in arrival order; the adapter shows this list whenever
	 * no search is active
	 */
	List<Person> attendees = new ArrayList<Person>();
	// the search whose hits are shown or awaited; null while the attendees are shown
	String searchUrl;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;
	
	/**
	 * must run after setContentView and before any showNoData or hideNoData, which use these views
	 * unchecked
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * all calls in this class pass false, so the image stays hidden
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * search and cancel exist only once this has run, so searchPeople, which uses cancel, depends
	 * on the menu being built
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.news_menu, menu);
		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
		
		
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
		
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, ActionBarUtil.TYPE_SEARCH);
		
		cancel.setImageResource(ActionBarUtil.getXIcon());
		
		search.setHint(R.string.send_to_hint);
		
		cancel.setVisibility(View.GONE);
		search.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// every edit lands here, including the clear button's setText(""), so each keystroke
			// sends a new request and an empty text restores the attendees
			public void afterTextChanged(Editable editable) {
				searchPeople(editable.toString());
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				search.setText("");

				InputMethodManager imm = (InputMethodManager) PrivateMessageRecipientActivity.this.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});
		
		MenuItem menuItem = menu.findItem(R.id.news_search);
		
		// expanding empties the list and stops paging while the search is open; collapsing puts
		// the attendees back
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {

				search.requestFocus();

				InputMethodManager mgr = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
				
				// keeps onLoadMore from fetching attendee pages while the search view is shown
				list.setAllLoaded(true);
				
				adapter.setItems(new ArrayList<Person>());

				showNoData(getString(R.string.no_people), false);
		
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				InputMethodManager imm = (InputMethodManager) PrivateMessageRecipientActivity.this.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				// a pending search reply no longer matches and is dropped, and new attendee pages
				// may show again
				searchUrl = null;

				// expand forced the list to all-loaded, so its real state is taken back from
				// allLoaded
				if(!allLoaded) {
					list.setAllLoaded(false);
				} else {
					list.setAllLoaded(true);
				}
				
				adapter.setItems(attendees);
				
				if(attendees.size() > 0){
					hideNoData();
				} else {
					showNoData(getString(R.string.no_people), false);
				}
				
				return true;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// extra-large screens may rotate freely; all others stay in portrait
		if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ActionBarUtil.setTheme();
		// the theme is set before super.onCreate and setContentView so the inflated views use it
		setTheme(ActionBarUtil.THEME);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.private_conversation_recipient);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.new_private_message);

		
		// only broadcasts from senders holding the package's C2D_MESSAGE permission arrive;
		// onDestroy unregisters it
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);

		// comes before initGui, whose first page reply may call showNoData
		initNoData();

		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private message recipient view");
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
	
	
	/**
	 * binds the adapter to the list, wires paging and asks for the first page
	 */
	private void initGui(){
		list = (LoadMoreListView) findViewById(R.id.listview);
		adapter = new PersonSearchListAdapter(this);
		
		list.setAdapter(adapter);
		
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				System.err.println("onLoadMore");
				// a scroll to the end while a page is out is ignored, so no page is asked for
				// twice
				if(!loading) {
				     loadPeople();
				}
			}
		});
		
		if(!firstLoaded){
			loadPeople();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * stores the url in searchUrl before sending, so the reply can tell whether it is still
	 * current; typing "an" then "ann" sends two requests, and a reply for "an" that arrives after
	 * "ann" is dropped
	 */
	private void searchPeople(String search){
		
		if(search.length() > 0){
			cancel.setVisibility(View.VISIBLE);
			
			String searchText = search;
			
			try {
				// keeps spaces and separators in the text from breaking the query, e.g. "a b"
				// becomes "a+b"; if encoding fails the raw text is sent
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// the search asks for no page, only limit
			String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text="+ searchText + "&limit=" + limit;
			searchUrl = url;
			
			WebServiceClient.doGet(url, new WebServiceCallback(url));
			
		} else {
			cancel.setVisibility(View.GONE);
			searchUrl = null;
			
			if(!allLoaded) {
				list.setAllLoaded(false);
			} else {
				list.setAllLoaded(true);
			}
			
			adapter.setItems(attendees);
			adapter.notifyDataSetInvalidated();
			
			if(attendees.size() > 0){
				hideNoData();
			} else {
				showNoData(getString(R.string.no_people), false);
			}
		}
	}
	
	/**
	 * with page 1 and limit 10 the query is "?page=1&limit=10&person_type=attendee";
	 * WebServiceCallback2 clears loading again
	 */
	private void loadPeople(){
		
		System.err.println("loadPeople");
		
		loading = true;
		
				
		String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";
		
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
		
	}
	
	/**
	 * handles one search reply; url is kept to compare with searchUrl and to resend from the
	 * reload dialog
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			// a reply to an earlier text, or one that comes after the search was left, is not shown
			if (!url.equals(searchUrl)) {
				return;
			}

			JSonParser parser = new JSonParser();

			// a valid reply replaces the shown list with the hits; an invalid one only shows the
			// parser's error as a toast and leaves the list as it is
			if (parser.isValid(response)) {

				List<Person> resultList = parser.getPeopleSearch(response);
				
				adapter.setItems(resultList);
				adapter.notifyDataSetInvalidated();

				if(resultList.size() > 0){
					hideNoData();
				} else {
					showNoData("No People", false);
				}

			} else {
				ConnectionError error = parser.getError(response);

				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {

			showNoData("No People", false);
			
			// a screen already left shows no error
			if (exception instanceof Exception && !isFinishing()) {

				final WarningDialog dialog = new WarningDialog(PrivateMessageRecipientActivity.this,
								"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// the resent request gets a new callback for the same url, so its reply
						// still shows only if that search is current
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});

			}
		}
	}
	
	/**
	 * handles one attendee page reply, or the failure of its request
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();

			if (parser.isValid(response)) {

				List<Person> resultList = parser.getPeopleSearch(response);
				
				// pages are appended even during a search, so none is lost when the search ends
				attendees.addAll(resultList);
				// the search's hits stay shown over the new page
				if (searchUrl == null) {
					adapter.setItems(attendees);

					if(attendees.size() > 0){
						hideNoData();
					} else {
						showNoData("No People", false);
					}
				}
				list.onLoadMoreComplete();

				// with limit 10 a page of 10 keeps paging on, while a page of 4 marks the end in
				// both the list and allLoaded
				if(resultList.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}
				// advanced only after a valid reply, so the next request asks for the following
				// page
				page++;
				
				loading = false;
				
				if(!firstLoaded) {
					firstLoaded = true;
				}
				
			} else {
				// the failed request is over, so the next scroll to the end may ask again
				loading = false;
				list.onLoadMoreComplete();

				ConnectionError error = parser.getError(response);

				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			
			// the failed request is over, so a reload may start a new one
			loading = false;
			
			// a screen already left shows no error
			if (exception instanceof Exception && !isFinishing()) {

				final WarningDialog dialog = new WarningDialog(PrivateMessageRecipientActivity.this,
								"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// if another load started meanwhile, no second request is sent and the
						// dialog stays open
						if(!loading) {
							loading = true;
							// loading is set before the resend, as loadPeople does
							WebServiceClient.doGet(url, new WebServiceCallback2(url));
							dialog.dismiss();
						}
						
					}
				});

			}
		}
	}
	
	/**
	 * any exception from unregisterReceiver is swallowed, such as when the receiver is not
	 * registered
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * type 1 shows a message banner that opens a conversation with the sender, type 3 a news
	 * banner that opens NewsActivity; any other type is ignored
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// a missing "type" extra reads as 0, which matches neither branch
			int type = intent.getExtras().getInt("type");
		
			if(type == 1){
				final String newMessage = intent.getExtras().getString(
						"message");
				
				final int personId = intent.getExtras().getInt(
						"id");
				
				final String personName = intent.getExtras().getString(
						"name");
				
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				
				final String msgBody = intent.getExtras().getString(
						"body");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// on extra-large screens the person id goes to MainActivity with
						// CLEAR_TOP, which clears activities above an existing MainActivity in the
						// task; elsewhere the conversation opens directly and the banner is hidden
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {

							Intent intent = new Intent(context,
									PrivateConversationActivity.class);
							intent.putExtra("id", personId);
							intent.putExtra("name", personName);
							intent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(intent);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));

				(new NotificationHandler(notificationBtn)).sendMessageDelayed(
						new Message(), 5000);
				
			} else if(type == 3){
				final String newMessage = intent.getExtras().getString(
				"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					
						Intent intent = new Intent(context,
									NewsActivity.class);
							notificationBtn.setVisibility(View.GONE);
							startActivity(intent);
					}
				});
				
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				
				(new NotificationHandler(notificationBtn)).sendMessageDelayed(
				new Message(), 5000);
			}
		}
	};
	
	
	/**
	 * hides the view given at construction when any message reaches it; built inside onReceive, it
	 * is bound to that thread's looper
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
