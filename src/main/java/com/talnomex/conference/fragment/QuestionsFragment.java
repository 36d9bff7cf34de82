/*
 * Shows a list of sessions fetched from the schedule web service and keeps it in sync with a
 * details pane on two-pane layouts. Every onResume shows a progress dialog and starts a request,
 * and WebServiceCallback2 then fills the adapter or shows the no-data panel. When the activity has
 * a details pane, the callback selects a session and puts a SessionQuestionsFragment there. On a
 * network error it falls back to a cached session.json and offers a reload dialog only if that
 * cache cannot be read.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.QuestionSessionsListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class QuestionsFragment extends SherlockFragment {
	
	public QuestionSessionsListAdapter adapter;
	/**
	 * A tab index requested through refresh(); -1 means none is pending, and the success callback
	 * resets it to -1 after building the details fragment.
	 */
	int tabAfterRefresh = -1;
	private List<Session> sessions;
	
	private ProgressDialog progressDialog;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	/**
	 * Set when a request starts and cleared in onError, so the reload button cannot start a second
	 * request while one is in flight.
	 */
	private boolean loading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}
	 
	/**
	 * Depends on initNoData having run in onCreateView. The image is set to GONE rather than
	 * hidden, so it takes no space.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_sessions_available);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	public void refresh(int tab) {
		//we must not invoke the loadData() here because it will be invoked at onResume()
		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		// commit() only schedules the detach/attach, so this field is already set when the
		// resulting onResume reloads data.
		tabAfterRefresh = tab;
	}
	
	@Override
	public void onResume() {
		// A new dialog is created on every resume, and the callbacks dismiss whichever dialog the
		// field holds at that moment, so the one an earlier resume showed is dismissed here.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		loadData();
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.schedule_new, container, false); 
		
		initNoData(v);
		
		ListView list = (ListView) v.findViewById(R.id.schedule_list);
		adapter = new QuestionSessionsListAdapter(getActivity(), false);
		
		MainActivity main = (MainActivity) getActivity();
		// A non-null contentDetails marks the two-pane layout. The same check in the callback
		// decides whether a session is auto-selected.
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		
		list.setAdapter(adapter);
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void loadData() {
		int sessionVer = 0;
		int peopleVer = 0;
			
		// Both versions are 0, so each request asks for the full lists: SCHEDULE_SERVICE +
		// "?list_version_session=0&list_version_people=0".
		String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
		this.loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}
	
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;
		
		public WebServiceCallback2(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			
			sessions = parser.getSessionList(response, true);
			
			// setItems reports whether anything can be shown; false switches to the no-data panel.
			boolean itemsShowed = adapter.setItems(sessions);
			
			if (!itemsShowed) {
				showNoData("No Sessions Available", false);
			}
			else {
				hideNoData();
				
				if (QuestionsFragment.this.getActivity() instanceof MainActivity) {
					// auto-select questions session (tablets only)
					MainActivity main = (MainActivity) QuestionsFragment.this.getActivity();
					if (main.contentDetails != null) {
						// The first non-category row is chosen only when no tab is pending; after
						// a refresh the existing selection is kept. Example: items [category,
						// category, session] leave selected at 2.
						if (tabAfterRefresh < 0) {
							// select first session
							adapter.selected = 0;
							// however, skip over categories
							for (Session s : adapter.items) {
								if (s.isCategory()) {
									adapter.selected++;
								}
								else {
									break;
								}
							}
							adapter.notifyDataSetChanged();
						}
						Session first = null;
						// A selection of 0 reads the adapter's first session instead of the
						// selected one.
						if (adapter.selected == 0) {
							first = adapter.getFirstSession();
						}
						else {
							first = adapter.getSelectedSession();
						}

						// Passing the pending tab lets the details fragment reopen on the tab that
						// refresh() recorded.
						if (tabAfterRefresh >= 0) {
							adapter.fragment = new SessionQuestionsFragment(first.getId(),
									first.getTitle(), tabAfterRefresh);
						}
						else {
							adapter.fragment = new SessionQuestionsFragment(first.getId(),
									first.getTitle());
						}
						main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, adapter.fragment).commit();
						tabAfterRefresh = -1;
					}
				}
			}
			
			// Reached on both the empty and the non-empty path, so the dialog shown in onResume is
			// always closed on success.
			progressDialog.dismiss();
		}

		
		public void onError(Exception exception) 
		{
			progressDialog.dismiss();
			loading = false;
			// The cached file is tried first; the no-data panel and the error dialog appear only
			// when it is missing or cannot be opened.
			if (!readOfflineState())
			{
				showNoData("No Sessions Available", false);
				
				if (exception instanceof Exception && getActivity() != null) {
			      	final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			      	dialog.show();
			      	dialog.setTitle(getString(R.string.error));
			      	dialog.setInfoText(getString(R.string.internet_connection_error));
			      	dialog.setOkButtonText(getString(R.string.reload));
			      	dialog.setCancelButtonText(getString(R.string.cancel));
			      	dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			      		@Override
			            public void onClick(View v) {
			      			// Reload reuses the existing progress dialog and issues the same
			      			// full-list URL with a new callback. The warning dialog closes only
			      			// when a request actually starts.
			      			if(!loading){
			      				loading =true;
			      				progressDialog.show();
			      				int sessionVer = 0;
			      				int peopleVer = 0;
			      					
			      				String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
			      				loading = true;
			      				WebServiceClient.doGet(url, new WebServiceCallback2(url));
			      				dialog.dismiss();
			      			}
			      		}
			      	});
			    } 
			}
		}
	}
	
	/**
	 * Returns true whenever the cache file opens, even if it yields no sessions; in that case the
	 * no-data panel is shown instead.
	 */
	private boolean readOfflineState() {
		boolean result = false;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
		
		File f = new File(filename);
		
		if (f.exists()) {
		    FileInputStream fis;
			try {
				fis = new FileInputStream(f);
			
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		        byte[] buf = new byte[1024];
		        try {
		            // Reads in 1024-byte chunks; an IOException ends the loop, and whatever bytes
		            // were read so far are still parsed.
		            for (int readNum; (readNum = fis.read(buf)) != -1;) {
		                bos.write(buf, 0, readNum);
		                System.out.println("read " + readNum + " bytes,");
		            }
		        } catch (IOException ex) {
		        }
		        byte[] bytes = bos.toByteArray();
		        
		        JSonParser parser = new JSonParser();
				// Unlike the network path, the parser is called here without the boolean flag.
				sessions = parser.getSessionList(bytes);
				boolean itemsShowed = adapter.setItems(sessions);
				if (!itemsShowed) {
					showNoData(getSherlockActivity().getString(R.string.no_sessions_available), false);
				}
				else {
					hideNoData();
				}
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
