/*
 * Shows one conference session's details (title, subtitle, address and speaker list) with a button
 * that toggles it as a favourite over the web service and one that opens the device calendar
 * prefilled with the session. onCreate looks up the session by id in App's lists and builds the
 * speaker list, and onCreateView then inflates the layout and lets initGui fill it. The favourite
 * reply is parsed in WebServiceCallback, stored through SessionFactory and reflected in the star
 * and button label. On a failed request a dialog offers to repeat the same post, guarded by the
 * loading flag.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SessionFragment extends SherlockFragment {

	/**
	 * Root view from onCreateView; initGui finds every other view through it, so it must be set
	 * before initGui runs.
	 */
	View main;
	private ListView listView;
	private UsersListAdapter adapter;
	private Session session;
	private List<Person> panelist;
	private TextView subtitle;
	private TextView title;
	private ImageView isFavouriteImg;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	private TextView desc;
	/**
	 * -1 means no session; otherwise it is matched against Session ids in onCreate.
	 */
	private int sessionId;
	private Fragment mContent;
	protected ListFragment mFrag;
	public SlidingMenu sm;
	private Button addFavouritesBtn;
	private String url;
	private Button addCalendarBtn;
	private TextView panelistText;
	private boolean loading;

	/**
	 * Leaves sessionId at -1, so onCreate finds no session and the view stays empty until the
	 * schedule puts a session in its pane.
	 */
	public SessionFragment(){
		this.panelist= new ArrayList<Person>();
		this.sessionId=-1;
	}
	
	/**
	 * Stores only the id; the Session object and its speakers are resolved later in onCreate.
	 */
	public SessionFragment(int ses){
		this.panelist= new ArrayList<Person>();
		this.sessionId=ses;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Runs after onCreate, so session and panelist are already resolved when initGui fills the
		// views.
		main = inflater.inflate(R.layout.session, container, false);
		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Retained, the fragment keeps its session and panelist across configuration changes while
		// onCreateView rebuilds the views.
		this.setRetainInstance(true);
		// The scan does not stop at a match, so if two sessions share the id the last one becomes
		// session and panelist holds the speakers of both.
		if (sessionId!=-1){
			for (Session ses : App.getSessionList()) {
				if (ses.getId()==sessionId) {
					session=ses;
					for (int i=0;i<ses.getSpeakersIds().size();i++){
						// Speakers are added in the order of getSpeakersIds, which is the order
						// the list shows them.
						panelist.add(App.getPersonMap().get(ses.getSpeakersIds().get(i)));
					}
				}
			}
		}
	}

	private void initGui() {
		listView=(ListView)main.findViewById(R.id.listview);
		LayoutInflater inflater = getActivity().getLayoutInflater();

        // Header and footer are added as non-selectable views before initSessionGui sets the
        // adapter.
        ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.session_header, listView, false);
        listView.addHeaderView(mTop, null, false);
        
        ViewGroup mBottom = (ViewGroup) inflater.inflate(R.layout.session_footer, listView, false);
        listView.addFooterView(mBottom, null, false);
        
        title = (TextView) mTop.findViewById(R.id.session_name);
        subtitle = (TextView) mTop.findViewById(R.id.session_address);
        desc = (TextView) mTop.findViewById(R.id.session_description);
        panelistText=(TextView)mTop.findViewById(R.id.session_section_panelist);
        addFavouritesBtn=(Button)mBottom.findViewById(R.id.session_btn_add_favourites);
        addCalendarBtn=(Button)mBottom.findViewById(R.id.session_btn_add_calendar);
        isFavouriteImg = (ImageView) mTop.findViewById(R.id.session_favorite);


        // One URL serves both adding and removing; with id 12 it is SESSION_SERVICE +
        // "/12/favourite", and the server's reply decides the new state.
        url=NetworkUtils.SESSION_SERVICE+"/"+sessionId+"/favourite";
        
        // With no session the views keep their layout defaults and neither button gets a listener.
        if (session!=null)
        	initSessionGui();
	}

	/**
	 * Star and button label both follow SessionFactory's stored flag, so this runs after every
	 * change to it.
	 */
	private void checkSessionFavourite() {
		if (SessionFactory.isSessionFavourite(session)){
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_remove_from_favourites));
		}else{
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_add_to_favourites));
		}
	}
	
	private void initSessionGui() {
		title.setText(session.getTitle());
		// An empty subtitle hides its view instead of leaving a blank line.
		if (session.getSubtitle().equalsIgnoreCase("")){
			subtitle.setVisibility(View.GONE);
		}else {
			subtitle.setText(session.getSubtitle());
		}
		
		// The address is shown in the description view and is hidden the same way when empty.
		if (session.getAddress().equalsIgnoreCase("")){
			desc.setVisibility(View.GONE);
		}else {
			desc.setText(session.getAddress());
		}
		checkSessionFavourite();
		adapter = new UsersListAdapter(getActivity(), panelist);
		listView.setAdapter(adapter);
		
		// Hides the speakers heading, so the list shows only header and footer.
		if(panelist.size()==0)
			panelistText.setVisibility(View.GONE);
		
		addFavouritesBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Posts an empty parameter map; the reply is handled by WebServiceCallback.
				WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
				
			}
		});
		
		addCalendarBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar cal = Calendar.getInstance();                              
				// An edit intent with the event item type opens the calendar's event screen; start
				// and end are passed as getTime() values.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", session.getStartDate().getTime());
				intent.putExtra("allDay", false);
				intent.putExtra("eventLocation", session.getAddress());
				intent.putExtra("endTime", session.getEndDate().getTime());
				intent.putExtra("title", session.getTitle());
				intent.putExtra("description", session.getSubtitle());
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Keeps the url so a retry from the error dialog posts to the same address.
	 */
	private class WebServiceCallback implements IWebserviceCallback{
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		ByteArrayInputStream stream = null;
		
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			
			int favourite = parser.getFavouriteResponse(response);
			// Only a parsed value of 1 marks the session as favourite; any other value clears it.
			SessionFactory.setSessionFavourite(session,favourite==1);
			// The screen may have been left while the request ran.
			if (isAdded())
				checkSessionFavourite();
		}

		@Override
		public void onError(Exception exception) {
			// Clears loading so the reload button is accepted again after a failure. No dialog once
			// the screen was left; the activity is asked for now, as a retained instance outlives
			// the one that created it.
			loading=false;
			if (exception instanceof Exception && isAdded()) {
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						 // The loading check drops extra taps on reload while a retried request is
						 // running.
						 if (!loading) {
							 loading =true; 
							 // A fresh callback is used, so another failure opens a new dialog.
							 WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
							 dialog.dismiss();
							 }
						
					}
				});
					
			}
			
		}
	}
}
