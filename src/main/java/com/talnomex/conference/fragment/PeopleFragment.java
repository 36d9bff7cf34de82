/*
 * Shows conference people under two action-bar tabs: speakers come from PersonFactory, and
 * attendees are fetched page by page from a web service. A search mode swaps the tabs for a text
 * field. onResume builds the tab host, and each tab switch calls switchPeople to swap the
 * adapter's items and, when the activity has contentDetails, open a profile for the first person
 * whose isCategory is false. loadPeople requests the next attendee page, and WebServiceCallback
 * adds the results to attendeesLoaded, advances page and sets allLoaded when a page comes back
 * shorter than limit. The static searchEnabled flag plus invalidateOptionsMenu decide which layout
 * onCreateOptionsMenu builds, and each text change in search mode sends a request answered by
 * WebServiceCallback2.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PeopleFragment extends SherlockFragment {

	/**
	 * Static, so every instance shares one value; the search menu item sets it, and
	 * onCreateOptionsMenu reads it to choose between the search field and the tabs.
	 */
	public static boolean searchEnabled = false;

	private List<Person> speakers;

	private ProgressDialog progressDialog;
	public EditText search;
	ImageButton cancel;

	/**
	 * Page size sent in both attendee and search requests; an attendee page with fewer results
	 * than this ends paging.
	 */
	final int limit = 15;

	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;

	/**
	 * Set once the first attendee page has been applied; after that, loadPeople shows no progress
	 * dialog and tab switches send no new first-page request.
	 */
	public boolean firstLoaded = false;
	/**
	 * Set when a page shorter than limit arrives, so the list is told no more pages remain.
	 */
	boolean allLoaded = false;

	LoadMoreListView list;
	private PersonWithSectionListAdapter adapter;
	/**
	 * Next attendee page to request, starting at 1: page 1 replaces attendeesLoaded, later pages
	 * are appended. With 15 per page, after pages 1 and 2 this is 3 and 30 attendees are held.
	 */
	int page = 1;
	/**
	 * True while the attendees tab is chosen; load-more only fetches then, and attendee replies
	 * are only applied then.
	 */
	boolean isAttendees = true;
	/**
	 * Set on each attach so the next menu build empties the search field instead of restoring
	 * searchString; that build then clears it.
	 */
	boolean clearSearch = false;
	/**
	 * Search text saved in onPause and written back into the rebuilt field by onCreateOptionsMenu.
	 */
	String searchString = "";
	List<Person> attendeesLoaded = new ArrayList<Person>();
	List<Person> attendeesSearched = new ArrayList<Person>();
	// the search whose hits are awaited
	String searchUrl;
	/**
	 * Set while an attendee page request is out; loadPeople sends nothing while it is true, and
	 * both reply paths clear it.
	 */
	private boolean loading;

	RelativeLayout searchLayout;
	LinearLayout tabsLayout;
	TabHost mTabHost;

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);

		// showImg picks whether the image is visible or fully removed from the layout.
		noDataImg.setVisibility((showImg == true ? View.VISIBLE : View.GONE));

		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is retained across configuration changes. Loaded attendees, the page
		// counter and the flags survive rotation, and onCreateView only refetches when nothing has
		// loaded yet. The progress dialog belongs to one activity, so onCreateView makes it.
		setRetainInstance(true);

		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		// The search field is recreated on every menu build, so its text is kept here to be
		// restored.
		searchString = search.getText().toString();
		super.onPause();
	}

	@Override
	public void onDetach() {
		// Removes the tabs or search field from the action bar so they do not stay on the activity
		// once the fragment is gone.
		getSherlockActivity().getSupportActionBar()
				.setDisplayShowCustomEnabled(false);
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		clearSearch = true;
		super.onAttach(activity);
	}

	@Override
	public void onResume() {

		// The tab host is rebuilt on each resume; the new tabsLayout is also what
		// onCreateOptionsMenu puts back when search mode is off.
		tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
				R.layout.collapsible_tabs, null);
		getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
				true);

		mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(
				R.string.speakers));

		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);

		TextView textView = (TextView) tabView.findViewById(R.id.title);
		textView.setText(R.string.speakers);
		tspec1.setIndicator(tabView);

		// TabContent id
		tspec1.setContent(android.R.id.tabcontent);
		// TabSpec title and id for TabContent
		TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(
				R.string.attendees));
		// view from layout
		View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		((TextView) tabView2.findViewById(R.id.title))
				.setText(R.string.attendees);
		tspec2.setIndicator(tabView2);

		tspec2.setContent(android.R.id.tabcontent);
		// add tabSpec to TabHost 
		mTabHost.addTab(tspec2);
		// Attendees are added first, so index 0 is attendees and index 1 is speakers, which the
		// setCurrentTab calls below rely on.
		mTabHost.addTab(tspec1);

		ActionBarUtil.setTabTheme(mTabHost);

		// The current tab is restored before the change listener is attached, so restoring it does
		// not trigger a reload.
		if (isAttendees) {
			mTabHost.setCurrentTab(0);
		} else {
			mTabHost.setCurrentTab(1);
		}

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Tab ids are the localized tab names, so the chosen tab is recognised by
				// comparing against the same string.
				if (tabId.equalsIgnoreCase(getSherlockActivity().getString(
						R.string.attendees))) {
					switchPeople(false);
					isAttendees = true;
					list.setAllLoaded(false);
					// Reinstalls the load-more handler each time attendees are chosen; it fetches
					// only when no request is out and the attendees tab is still shown.
					list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

						@Override
						public void onLoadMore() {
							System.err.println("onLoadMore");
							if (!loading && isAttendees) {
								loadPeople();
							}
						}
					});
					if (!firstLoaded) {
						loadPeople();
					}
					if (allLoaded)
						list.setAllLoaded(true);
				} else {
					switchPeople(true);
					isAttendees = false;
					// Speakers are all held locally, so the list is marked complete and asks for
					// no more pages.
					list.setAllLoaded(true);
				}
				// Rebuilds the menu so refresh is shown for attendees and the disabled empty item
				// for speakers.
				getSherlockActivity().invalidateOptionsMenu();
			}

		});

		getSherlockActivity().invalidateOptionsMenu();

		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.people, container, false);

		// Made per view because the dialog is tied to the current activity.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.getting_data_));

		speakers = PersonFactory.getSpeakers();

		initNoData(v);

		list = (LoadMoreListView) v.findViewById(R.id.listview);

		adapter = new PersonWithSectionListAdapter(getActivity());
		MainActivity main = (MainActivity) getActivity();
		// The adapter's xlarge flag is set when the main activity has contentDetails.
		if (main.contentDetails != null)
			adapter.xlarge = true;

		list.setAdapter(adapter);

		adapter.setItems(speakers, true);
		if (speakers.size() > 0)
			hideNoData();
		else
			showNoData(
					getSherlockActivity().getString(R.string.no_speakers),
					false);

		if (!allLoaded) {
			System.err.println("!allLoaded");
			list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

				@Override
				public void onLoadMore() {
					System.err.println("onLoadMore");
					if (!loading && isAttendees)
						loadPeople();
				}
			});
		} else {
			System.err.println("allLoaded");
			list.allLoaded();
		}

		if (!isAttendees) {
			list.setAllLoaded(true);
		} else {
			list.setAllLoaded(false);
		}
		
		// The view always opens on the attendees tab, with the load-more handler installed and a
		// first-page request unless one has already been applied.
		switchPeople(false);
		isAttendees = true;
		list.setAllLoaded(false);
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				System.err.println("onLoadMore");
				if (!loading && isAttendees)
					loadPeople();
			}
		});
		if (!firstLoaded) {
			loadPeople();
		}
		if (allLoaded)
			list.setAllLoaded(true);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// Inflated on every menu build, so search and cancel point at new views and their
		// listeners are attached afresh below.
		searchLayout = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.collapsible_edittext, null);

		inflater.inflate(R.menu.people_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.people_search);
		searchItem.setIcon(ActionBarUtil.getSearchIcon());

		MenuItem refresh = menu.findItem(R.id.people_refresh);
		refresh.setIcon(ActionBarUtil.getRefreshIcon());

		MenuItem empty = menu.findItem(R.id.people_empty);
		empty.setIcon(R.drawable.icon_empty);

		if (isAttendees) {
			refresh.setVisible(true);
			empty.setVisible(false);
		} else {
			refresh.setVisible(false);
			empty.setVisible(true);
		}

		// The empty item stands where refresh would be on the speakers tab, but it is disabled, so
		// tapping it does nothing.
		empty.setEnabled(false);

		this.search = (EditText) searchLayout
				.findViewById(R.id.search_edit_text);

		// Search mode hides refresh, empty and the search item, shows the text field with up
		// navigation, starts from an empty result list and forces the keyboard open.
		if (searchEnabled) {

			refresh.setVisible(false);
			empty.setVisible(false);

			getSherlockActivity().getSupportActionBar().setCustomView(
					searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
					true);

			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(
					true);

			menu.findItem(R.id.people_search).setVisible(false);

			// Results are emptied on each rebuild; they come back only when a text change,
			// including the restore below, sends a new search.
			this.attendeesSearched.clear();
			if (adapter != null) {
				adapter.setItems(attendeesSearched, false);
				list.setAllLoaded(true);
			}

			if (this.attendeesSearched.size() > 0)
				hideNoData();
			else
				showNoData(
						getSherlockActivity().getString(R.string.no_attendees),
						false);

			search.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);

		} else {

			getSherlockActivity().getSupportActionBar().setCustomView(
					tabsLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
					true);

			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(
					false);

			menu.findItem(R.id.people_search).setVisible(true);

			// The adapter is null when the menu is built before onCreateView has run.
			if (adapter != null) {
				if (isAttendees) {
					adapter.setItems(attendeesLoaded, false);
					list.setAllLoaded(allLoaded);
					if (attendeesLoaded.size() > 0)
						hideNoData();
					else
						showNoData(
								getSherlockActivity().getString(
										R.string.no_attendees), false);
				} else {
					adapter.setItems(speakers, true);
					if (speakers.size() > 0)
						hideNoData();
					else
						showNoData(
								getSherlockActivity().getString(
										R.string.no_speakers), false);
				}
			}

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is closed when returning to the tabs, using the search field's window
			// token.
			imm.hideSoftInputFromWindow(search.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		cancel = (ImageButton) searchLayout
				.findViewById(R.id.search_clear_button);

		ActionBarUtil.setEditTextTheme(search, ActionBarUtil.TYPE_SEARCH);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PeopleFragment.this.search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PeopleFragment.this.search.getWindowToken(), 0);
			}
		});

		// Emptied before the watcher is attached, so clearing the text sends no search request.
		if (clearSearch) {
			search.setText("");
		}

		// Every edit, typed or set in code after this point, calls searchPeople, which ignores it
		// unless search mode is on.
		search.addTextChangedListener(new TextWatcher() {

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
				searchPeople(arg0.toString());
			}
		});

		if (clearSearch) {
			clearSearch = false;
		} else {
			// Restored after the watcher is attached, so in search mode the saved text immediately
			// runs its search again.
			search.setText(searchString);
			Editable etext = search.getText();
			// Puts the cursor at the end of the restored text.
			Selection.setSelection(etext, etext.length());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		InputMethodManager systemService = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		switch (item.getItemId()) {

		case android.R.id.home:
			handled = super.onOptionsItemSelected(item);
			break;

		case com.slidingmenu.lib.R.id.abs__home:
			handled = super.onOptionsItemSelected(item);
			break;

		case R.id.people_refresh:
			// Refresh starts paging again from page 1, and that first page replaces the attendees
			// held so far.
			loadPeople(true);
			break;

		case R.id.people_search:
			// The menu rebuild that follows replaces the tabs with the search field.
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(PeopleFragment.this.search.getWindowToken(), 0);
	}

	/**
	 * Changes the current list with the attendees or speakers
	 * 
	 * @param isSpeakers
	 */
	public void switchPeople(boolean isSpeakers) {
		
		// Nothing to show until onCreateView has made the adapter and read the speakers.
		if (adapter == null || speakers == null) {
			return;
		}
		
		if (isSpeakers) {
			
			adapter.setItems(speakers, isSpeakers);

			if (speakers.size() > 0) {
				hideNoData();
				
				// When the activity has contentDetails, the details area is replaced with the
				// profile of the first speaker whose isCategory is false.
				if(getActivity() instanceof MainActivity) {
	            	MainActivity main = (MainActivity) getActivity();
	            	if (main.contentDetails!=null) {
                		int speakerId = -1;
                    	for (Person p : speakers) {
                    		if (p.isCategory() == false) {
                    			speakerId = p.getId();
                    			break;
                    		}
                    	}
                    	if (speakerId>=0) {
                    		ProfileFragment fragment = new ProfileFragment(speakerId);
                    		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                    	}
                    	return;
	            	}
	            }
			} else {
				showNoData(
						getSherlockActivity().getString(R.string.no_speakers),
						false);
			}

		} else {
			
			adapter.setItems(attendeesLoaded, isSpeakers);

			if (attendeesLoaded.size() > 0) {
				hideNoData();
				
				if(getActivity() instanceof MainActivity) {
	            	MainActivity main = (MainActivity) getActivity();
	            	if (main.contentDetails!=null) {
                		boolean found = false;
                    	for (Person p : attendeesLoaded) {
                    		if (p.isCategory() == false) {
                    			// The chosen attendee is passed to the new ProfileFragment through
                    			// its static attendee field, which is set before the fragment is
                    			// created.
                    			ProfileFragment.attendee = p;
                    			found = true;
                    			break;
                    		}
                    	}
                    	if (found) {
                    		ProfileFragment fragment = new ProfileFragment(-5);
                    		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                    	}
                    	return;
	            	}
	            }
			} else {
				showNoData(getSherlockActivity()
						.getString(R.string.no_attendees), false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * With refreshAll, paging state and loading are reset, so a new first-page request is sent
	 * even if an earlier one is still out.
	 */
	public void loadPeople(boolean refreshAll) {
		System.err.println("dsad refresh loadpeople");
		if(refreshAll) {
			loading = false;
			firstLoaded = false;
			page = 1;
			list.setAllLoaded(false);
			allLoaded = false;
		}
		loadPeople();
	}

	public void loadPeople() {

		if (!loading) {
			loading = true;
			if (!firstLoaded) {
				// The progress dialog is shown only while the first page is loading; later pages
				// load without it.
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					System.err.println("progress show");
				}
				progressDialog.setMessage(getSherlockActivity().getString(
						R.string.getting_data_));
			}

			// For example, page 2 gives PEOPLE_SERVICE followed by
			// ?page=2&limit=15&person_type=attendee.
			String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page
					+ "&limit=" + limit + "&person_type=attendee";

			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}

	}

	/**
	 * Handles one attendee page reply and keeps the url so the reload button can send the same
	 * page again.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				System.err.println("progress dismiss");
			}
			// The request is over whatever came back, so the next load-more may send one.
			loading = false;

			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {

				List<Person> resultList = parser.getPeopleSearch(response);

				// Results are applied only while the attendees tab is shown; otherwise the page is
				// asked for again when the attendees come back.
				if (isAttendees) {
					if (page == 1) {
						// The parser's list becomes attendeesLoaded itself, and later pages are
						// added to it.
						attendeesLoaded = resultList;
					} else {
						attendeesLoaded.addAll(resultList);
					}

					adapter.setItems(attendeesLoaded, false);

					if (attendeesLoaded.size() > 0)
						hideNoData();
					else
						showNoData(getSherlockActivity().getString(
								R.string.no_attendees), false);

					// Lets the list ask for another page.
					list.onLoadMoreComplete();

					// With limit 15, a 7-item page marks everything loaded; a full 15-item page
					// leads to one more request, which may come back empty.
					if (resultList.size() < limit) {
						list.allLoaded();
						allLoaded = true;
					}
					// The page advances only when a valid reply arrives while the attendees tab is
					// shown.
					page++;
					if (!firstLoaded)
						firstLoaded = true;
				}
			} else {
				// An invalid reply still finishes the list's load-more state, so another page can
				// be requested.
				list.onLoadMoreComplete();
				ConnectionError error = parser.getError(response);
				// A screen already left shows no message.
				if (isAdded())
					Toast.makeText(getActivity(), error.getMessage(),
							Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {

			// The no-data message is shown before the error dialog.
			showNoData("No Attendees", false);

			if (exception instanceof Exception) {
				loading = false;
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					System.err.println("progress dismiss");
				}
				// A screen already left shows no error.
				if (!isAdded())
					return;

				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);

				dialog.show();

				dialog.setTitle(PeopleFragment.this.getString(R.string.error));
				dialog.setInfoText(PeopleFragment.this
						.getString(R.string.internet_connection_error));
				dialog.setOkButtonText(PeopleFragment.this
						.getString(R.string.reload));
				dialog.setCancelButtonText(PeopleFragment.this
						.getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Reload sends the same url, and therefore the same page, and is ignored
						// while another request is out.
						if (!loading) {
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url,
									new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}

	}
	
	/**
	 * Handles search replies, keeping the url to compare against the latest search and to resend
	 * on reload.
	 */
	private class WebServiceCallback2 implements
	WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			// A reply to an earlier text, or one that comes after the search was left, is not
			// shown.
			if (!searchEnabled || !url.equals(searchUrl) || !isAdded())
				return;

			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {

				List<Person> resultList = parser.getPeopleSearch(response);

				// The contents of the shared list are replaced in place, so the adapter keeps the
				// same list object.
				PeopleFragment.this.attendeesSearched.clear();
				PeopleFragment.this.attendeesSearched.addAll(resultList);

				adapter.setItems(attendeesSearched, false);

				if (attendeesSearched.size() > 0)
					hideNoData();
				else
					showNoData(getSherlockActivity().getString(
							R.string.no_attendees), false);

			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {

			// A screen already left shows no error.
			if (exception instanceof Exception && isAdded()) {

				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);

				dialog.show();

				dialog.setTitle(PeopleFragment.this.getString(R.string.error));
				dialog.setInfoText(PeopleFragment.this
						.getString(R.string.internet_connection_error));
				dialog.setOkButtonText(PeopleFragment.this
						.getString(R.string.reload));
				dialog.setCancelButtonText(PeopleFragment.this
						.getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A reloaded search is still dropped if newer text has changed searchUrl
						// before its reply arrives.
						WebServiceClient.doGet(url, new WebServiceCallback2(url));
						dialog.dismiss();
					}
				});
			}
		}

	}

	/**
	 * Runs on every text change while search mode is on. Each keystroke sends its own request with
	 * no paging, and only the reply to the latest one is shown. Text outside search mode is
	 * ignored, which includes text restored while the tabs are shown.
	 */
	private void searchPeople(String search) {
		if (searchEnabled) {

			String searchText = search;

			try {
				// The text is percent-encoded for the query string, so "a b" becomes "a+b"; if
				// encoding fails, the raw text is sent.
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text="
					+ searchText + "&limit=" + limit;
			// Recorded before sending, so WebServiceCallback2 applies only the reply whose url
			// matches the latest text.
			searchUrl = url;

			WebServiceClient.doGet(url, new WebServiceCallback2(url));

		}
	}

}
