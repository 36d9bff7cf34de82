/*
 * Shows a list of attendees loaded page by page from the people service, with a name search box
 * whose hits replace the list while it holds text. loadPeople asks for the page numbered by page,
 * and WebServiceCallback2 appends the reply to attendees, advances page and marks the end once a
 * page is short. searchPeople sends one request per edit and records its URL in searchUrl, and
 * WebServiceCallback shows a reply only when its URL still matches. The loading flag keeps page
 * requests from overlapping, and a broadcast receiver shows a short-lived banner for incoming
 * private messages or news.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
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

public class PrivateMessageRecipientFragment extends SherlockFragment {
	
	View main;
	
	PersonSearchListAdapter adapter;
	
	LoadMoreListView list;
	EditText search;
	ImageButton cancel;
	
	/**
	 * Page size for attendee requests and the cap on search hits; page is the 1-based number of
	 * the next page to ask for.
	 */
	int limit = 10;
	int page = 1;
	/**
	 * loading is true from loadPeople until its reply or error arrives. allLoaded is set once a
	 * page comes back short. firstLoaded is set after the first valid page, so a recreated view
	 * reuses attendees instead of loading again.
	 */
	boolean loading = false;
	boolean allLoaded = false;
	boolean firstLoaded = false;
	
	/**
	 * Holds every attendee page received so far, in arrival order; nothing here clears it.
	 */
	List<Person> attendees = new ArrayList<Person>();
	/**
	 * The search whose hits are shown or awaited; null while the paged attendees are shown.
	 */
	String searchUrl;
	
	private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    
    private ProgressDialog progressDialog;
	
	private void initNoData() {
		noDataLL = (LinearLayout) main.findViewById(R.id.no_data_ll);
        noDataImg = main.findViewById(R.id.no_data_img);
        noDataText = (TextView) main.findViewById(R.id.no_data_text);
    }

    /**
     * Requires initNoData to have run, so it is only usable after onCreateView.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility((showImg) ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// main must be set before initNoData and initGui, because both look up their views in it.
		main = inflater.inflate(R.layout.private_conversation_recipient, container, false);
		
		initNoData();
		initGui();
		
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void initGui() {


		list = (LoadMoreListView) main.findViewById(R.id.listview);
		search = (EditText) main.findViewById(R.id.private_conversation_recipient_name);
		cancel = (ImageButton) main.findViewById(R.id.private_conversation_recipient_clear_button);

		// The clear button stays hidden until the search box holds text; searchPeople switches it
		// on and off.
		cancel.setVisibility(View.GONE);
		

		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Every edit starts a new search request; nothing cancels the earlier ones, so
				// only the response to the latest text is shown.
				searchPeople(arg0.toString());
				
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged, so searchPeople("") runs and the
				// attendee list comes back.
				search.setText("");
			}
		});

		adapter = new PersonSearchListAdapter(getActivity(), true);
		list.setAdapter(adapter);
		
		// Scrolling to the list end asks for the next page unless a page request is still in
		// flight.
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				System.err.println("onLoadMore");
				if (!loading)
					loadPeople();
	
			}
		});
		
		// Only the first view creation triggers a load; later loads come from scrolling to the
		// list end, and a recreated view shows the kept attendees.
		if (!firstLoaded)
			loadPeople();
		else
			adapter.setItems(attendees);
	
		
	}
	
	/**
	 * Hides the given view when any message arrives. Handler() binds to the looper of the thread
	 * that creates it.
	 */
	public class NotificationHandler extends Handler
    {
        View v;

        public NotificationHandler(View v) {
            super();
            this.v = v;
        }
        
        @Override
        public void handleMessage(Message msg) {

            v.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Type 1 shows a private message banner whose tap opens the conversation with the sender's id,
	 * name and image timestamp. Type 3 shows a news banner that opens the news screen. Any other
	 * type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	int type = intent.getExtras().getInt("type");
            
            if (type == 1) {
            	
            	final int personId;
        		final String personName;
        		final int imageTimestamp;
                String newMessage = intent.getExtras().getString("message");
        		personId = intent.getExtras().getInt("id");
        		personName = intent.getExtras().getString("name");
        		imageTimestamp = intent.getExtras().getInt("image_timestamp");
        		String msgBody = intent.getExtras().getString("body");
                
        		// The banner views are looked up on each broadcast, and the click listener is
        		// replaced, so a tap acts on the latest message.
        		LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
        		TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
        		TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                	
                	@Override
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
                
                // Each broadcast posts its own hide 5000 ms later; a tap also hides the banner at
                // once.
                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
            
            } else if (type == 3) {
            	
            	String newMessage = intent.getExtras().getString("message");
                
        		LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
        		TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
        		TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
        		
        		notificationBtn.setOnClickListener(new View.OnClickListener() {
                	
                	@Override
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
                
                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
            	
            }
        }
    };
    
    @Override
    public void onPause() {
        // Takes the soft keyboard down before the screen is left.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        super.onPause();
        
    }
	
	/**
	 * Handles a name search result; replaces the shown items with the search hits and does not
	 * touch attendees or paging state. Only the reply to the latest search is shown.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(final String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			
			// A reply to an earlier text, or one for a screen already left, is not shown.
			if (!url.equals(searchUrl) || !isAdded())
				return;
			
			JSonParser parser = new JSonParser();
			
			if (parser.isValid(response)) {
				
				List<Person> resultList = parser.getPeopleSearch(response);
				adapter.setItems(resultList);
				adapter.notifyDataSetInvalidated();
				
				getSherlockActivity().invalidateOptionsMenu();
				
				if (resultList.size() > 0) {
					hideNoData();
				} else{
					// An empty hit list leaves attendees and paging untouched and only shows the
					// no-data text.
					showNoData("No People", false);
				}
			} else {
				
				ConnectionError error = parser.getError(response);
				
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// Returning early avoids getActivity and getString calls on a fragment that is no
			// longer attached.
			if (!isAdded())
				return;
			showNoData("No People", false);
			
			if (exception instanceof Exception) {
				
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Reload sends the same URL with a fresh callback; if the text changed
						// meanwhile, the reply is still dropped by the searchUrl check.
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
						
					}
				});
				
			}
			
		}
	}
	
	/**
	 * Handles an attendee page reply: it appends the reply to attendees, advances paging and tells
	 * the list whether more pages exist.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback2(final String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {

															
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {

				List<Person> result = parser.getPeopleSearch(response);

				// Pages are appended even while search hits are shown, so the list is complete
				// when the search is cleared.
				attendees.addAll(result);

				// The adapter is given the accumulated list unless a search's hits are shown; the
				// cleared search shows it again.
				if (searchUrl == null) {
					adapter.setItems(attendees);

					if (attendees.size() > 0) {
						hideNoData();
					} else {
						showNoData("No People", false);
					}
				}

				list.onLoadMoreComplete();

				// With limit 10, a page of 7 ends paging. A last page of exactly 10 causes one
				// more request, which returns 0 and then ends paging.
				if (result.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}

				// page advances only after a valid reply, so a failed page is asked for again.
				page++;
				loading = false;
				
				if (!firstLoaded)
					firstLoaded = true;
			} else {
				// the failed request is over, so the next scroll to the end may ask again
				loading = false;
				list.onLoadMoreComplete();

				ConnectionError error = parser.getError(response);

				// A screen already left shows no message.
				if (isAdded())
					Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT)
							.show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// the failed request is over, so the reload button may start a new one
			loading = false;
			if (!isAdded())
				return;

			if (exception instanceof Exception) {

				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();

				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Starts a new request only if none is running, for example one started by
						// a scroll after the error.
						if (!loading) {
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
     * Sends the first limit hits for the text, with no paging. For "Ann Lee" it sends
     * PEOPLE_SEARCH_SERVICE?text=Ann+Lee&limit=10. For empty text it drops the search and shows
     * attendees again.
     */
    private void searchPeople(String search) {
    	if (search.length() > 0) {
			cancel.setVisibility(View.VISIBLE);

			try {
				search = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			final String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text="
					+ search + "&limit=" + limit;
			// The URL is recorded before the request, so the callback can tell whether its reply
			// is the latest.
			searchUrl = url;
			
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		} else {
			cancel.setVisibility(View.GONE);
			searchUrl = null;
			
			// Puts the list's end-of-data state back to match allLoaded, since pages may have
			// ended while hits were shown.
			if (!allLoaded)
				list.setAllLoaded(false);
			else
				list.setAllLoaded(true);

			adapter.setItems(attendees);
			adapter.notifyDataSetInvalidated();
			if (attendees.size() > 0) {
				hideNoData();
			} else {
				showNoData(getSherlockActivity().getString(R.string.no_people),
						false);
			}
		}
	}

	/**
	 * Sets loading before the request, so onLoadMore ignores the end of the list until the reply
	 * arrives. With page 1 and limit 10 the query is ?page=1&limit=10&person_type=attendee.
	 */
	private void loadPeople() {
		System.err.println("loadPeople");
		loading = true;
		
		final String url = NetworkUtils.PEOPLE_SERVICE + "?page="
				+ page + "&limit=" + limit + "&person_type=attendee";
								
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	} 
}
