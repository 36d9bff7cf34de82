/*
 * Shows the user's private conversations as a paged list fetched from the messages service, with a
 * search box in the action bar that filters the loaded conversations by the other party's name.
 * onCreateView requests the first page of up to 25 items, and the list's load-more callback then
 * asks for later pages. Each response goes through WebServiceCallback, which appends to the
 * conversations field, feeds the adapter and advances page. The flags loading, firstLoaded and
 * allLoaded are shared by the view, the callbacks and the reset methods, and load-more, updateList
 * and the reload button start a request only when loading is false. When a request fails, a cached
 * conversations.json is shown instead if it can be read.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.adapter.ConversationsListAdapter;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends SherlockFragment {

	LoadMoreListView list;
	/**
	 * Static, so search mode survives the menu being rebuilt by invalidateOptionsMenu;
	 * onOptionsItemSelected sets it and onPause clears it.
	 */
	public static boolean searchEnabled = false;
	/**
	 * Page size sent as the limit parameter; a response shorter than this marks the end of the
	 * data.
	 */
	final int limit = 25;
	/**
	 * True while a request is in flight; load-more, updateList and the reload button check it so
	 * that their requests do not overlap.
	 */
	boolean loading;
	/**
	 * Set by the first parsed response; until then load-more does nothing, and the first page
	 * replaces the adapter's items rather than being added to them.
	 */
	boolean firstLoaded = false;
	/**
	 * Set once a response returns fewer than limit items; filterConversations reads it to restore
	 * the load-more footer.
	 */
	boolean allLoaded = false;
	/**
	 * Next page to request; the first request carries no page parameter and the first parsed
	 * response advances this to 2, so the next load-more asks for page=2.
	 */
	int page = 1;
	/**
	 * Every conversation fetched since the last reset, in arrival order; the filter searches this
	 * list and the adapter is reset to it when the search text is cleared.
	 */
	List<Conversation> conversations = new ArrayList<Conversation>();
	/**
	 * Handed to the adapter through checkAndSetId when the view is built, but only when it is zero
	 * or more; -1 means none.
	 */
	int idFromNotification = -1;
	RelativeLayout nameLayout;
	RelativeLayout searchLayout;
	public ConversationsListAdapter adapter;
	public EditText search;
	ImageButton cancel;
	MenuItem item;
	private ProgressDialog progressDialog;
	/**
	 * Shown in the custom action bar view on extra-large screens; cleared when a new message is
	 * started in the details pane.
	 */
	public String nameText = "";
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	public MessagesFragment(int id) {
		idFromNotification = id;
	}

	public MessagesFragment() {
		idFromNotification = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so the paging fields keep their
		// values when the view is rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);

	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	/**
	 * Resets all paging state and detaches and reattaches the fragment, which rebuilds the view
	 * through onCreateView; with firstLoaded false that call shows the progress dialog and fetches
	 * the first page again.
	 */
	public void refreshMessages() {
		this.firstLoaded = false;
		this.allLoaded = false;
		this.loading = false;
		this.page = 1;
		this.conversations = new ArrayList<Conversation>();
		hideNoData();
		getFragmentManager().beginTransaction().detach(this).attach(this)
				.commit();

	}

	/**
	 * Resets paging state and fetches the first page directly, without rebuilding the view or
	 * showing a progress dialog; the false flag makes the callback use setItemsNoSelect. Unlike
	 * refreshMessages it leaves loading as it is, so while a request is running it skips the new
	 * request.
	 */
	public void updateList() {
		this.firstLoaded = false;
		this.allLoaded = false;
		this.page = 1;
		this.conversations = new ArrayList<Conversation>();
		hideNoData();
		if (!loading) {
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, false));
		}

	}

	@Override
	public void onResume() {

		// Resets the stored MSG_EXCLAMATION value to 0 whenever this screen comes to the front.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);

		if (!isDetached()) {
			// A resume after data was loaded reloads from page 1 by rebuilding the view, so
			// returning to the screen fetches the conversations again.
			if (this.firstLoaded) {

				firstLoaded = false;
				allLoaded = false;
				loading = false;
				page = 1;
				conversations = new ArrayList<Conversation>();

				getFragmentManager().beginTransaction().detach(this).attach(this)
				.commit();

			}
		}

		// search is only set once the options menu has been created, hence the null check.
		if (search != null) {
			search.setText("");
		}
		super.onResume();
	}

	@Override
	public void onPause() {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		// Leaving the screen drops search mode, so the next menu build shows the normal action
		// bar.
		searchEnabled = false;
		super.onPause();

	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Only the chat-disabled message is shown as given; any other text shows the no_messages
	 * string resource, so callers passing "No Messages" get that resource.
	 */
	public void showNoData(String text, boolean showImg) {

		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(!showImg ? View.GONE : View.VISIBLE);
		if (text.equalsIgnoreCase(getString(R.string.chat_disabled))) {
			noDataText.setText(text);
		} else {
			noDataText.setText(R.string.no_messages);
		}

	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.private_conversations, container,
				false);
		initNoData(v);
		list = (LoadMoreListView) v.findViewById(R.id.private_messages_list);

		adapter = new ConversationsListAdapter(getActivity());

		// A non-null contentDetails on MainActivity means a details pane is present, and the
		// adapter is told so through xlarge.
		MainActivity main = (MainActivity) getActivity();
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		if (idFromNotification >= 0) {
			adapter.checkAndSetId(idFromNotification);

		}
		list.setAdapter(adapter);

		// With chat turned off in preferences no request is made and only the chat-disabled
		// message is shown.
		boolean chatEnabled = PreferencesUtil.getBoolean("USER_CHAT");
		if (chatEnabled) {
			// When the retained instance already reached the end, the footer is put straight into
			// its finished state instead of wiring load-more.
			if (!this.allLoaded) {

				list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {

						// Load-more is ignored until the first page has arrived and while a
						// request is running, so scrolling cannot fire duplicate page requests.
						if (MessagesFragment.this.firstLoaded) {
							if (!loading) {
								loading = true;

								String url = NetworkUtils.MESSAGES_SERVICE
										+ "?limit=" + limit + "&page="
										+ MessagesFragment.this.page;

								WebServiceClient.doGet(url,
										new WebServiceCallback(url));

							}
						}
					}
				});
			} else {
				list.allLoaded();
			}

			// First load shows a progress dialog that the callback dismisses, and requests the
			// first page without a page parameter.
			if (!firstLoaded) {

				progressDialog = new ProgressDialog(MessagesFragment.this
						.getActivity());
				progressDialog.show();
				progressDialog
						.setMessage(getSherlockActivity().getString(R.string.getting_messages_));
				this.loading = true;
				String url = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
				WebServiceClient.doGet(url, new WebServiceCallback(url));

			}
		} else {
			System.err.println("chat disabled");
			showNoData(getSherlockActivity().getString(R.string.chat_disabled), false);
		}

		return v;

	}

	/**
	 * Filters only the conversations already fetched, matching the text case-insensitively as a
	 * substring of the other party's first or last name; for example "an" matches first name Anna
	 * and last name Jordan.
	 */
	private void filterConversations(String text) {
		if (text.length() > 0 && !text.equals("")) {
			cancel.setVisibility(View.VISIBLE);

			List<Conversation> filteredList = new ArrayList<Conversation>();
			// Load-more is switched off while filtering, so new pages are not appended to a
			// filtered view.
			list.setAllLoaded(true);

			for (Conversation c : conversations) {
				if (c.getWith().getFirstName().toLowerCase()
						.contains(text.toLowerCase())
						|| c.getWith().getLastName().toLowerCase()
								.contains(text.toLowerCase())) {
					filteredList.add(c);
				}
			}
			adapter.setItems(filteredList);

			if (filteredList.size() > 0) {
				hideNoData();
			} else {
				System.err.println("filterconversations nomessages");
				showNoData("No Messages", false);
			}
		} else {

			// Empty text restores the full list and sets the footer back to match allLoaded.
			adapter.setItems(conversations);
			if (conversations.size() > 0) {
				hideNoData();
			} else {
				System.err.println("filterconversations2 nomessages");
				showNoData("No Messages", false);
			}
			if (allLoaded) {
				list.setAllLoaded(true);
			} else {
				list.setAllLoaded(false);
			}
			cancel.setVisibility(View.GONE);

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Both action bar layouts are inflated anew on each menu build, so search and cancel below
		// refer to the views of the latest build.
		nameLayout = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.collapsible_textview, null);
		searchLayout = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.collapsible_edittext, null);
		inflater.inflate(R.menu.messages_menu, menu);
		menu.findItem(R.id.messages_add).setIcon(
				ActionBarUtil.getComposeIcon());
		menu.findItem(R.id.messages_search).setIcon(
				ActionBarUtil.getSearchIcon());

		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);

		// In search mode the search box replaces the action bar content, the compose and search
		// items are hidden and the keyboard is forced open.
		if (searchEnabled) {

			getSherlockActivity().getSupportActionBar().setCustomView(
					searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);

			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			menu.findItem(R.id.messages_add).setVisible(false);
			menu.findItem(R.id.messages_search).setVisible(false);

			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
		} else {
			// Extra-large screens show nameText and a fixed Messages title in a custom view; other
			// screens drop the custom view and close the keyboard.
			if (Util.isIfXlarge()) {
				menu.findItem(R.id.messages_add).setVisible(true);
				menu.findItem(R.id.messages_search).setVisible(true);
				getSherlockActivity().getSupportActionBar().setCustomView(nameLayout);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
				nameLayout.setVisibility(View.VISIBLE);
				TextView tv=(TextView)nameLayout.findViewById(R.id.textView);
				tv.setText(nameText);
				((TextView)nameLayout.findViewById(R.id.textView_title)).setText("Messages");
				
				
			} else {
				nameLayout.setVisibility(View.GONE);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				menu.findItem(R.id.messages_add).setVisible(true);
				menu.findItem(R.id.messages_search).setVisible(true);

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}

		boolean chatEnabled = PreferencesUtil
				.getBoolean("USER_CHAT");

		// Chat off hides and disables both items whatever mode was chosen above.
		if (!chatEnabled) {
			menu.findItem(R.id.messages_add).setVisible(false);
			menu.findItem(R.id.messages_search).setVisible(false);
			menu.findItem(R.id.messages_add).setEnabled(false);
			menu.findItem(R.id.messages_search).setEnabled(false);
		}

		cancel = (ImageButton) searchLayout
				.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search,ActionBarUtil.TYPE_SEARCH);
		cancel.setImageResource(ActionBarUtil.getXIcon());

		cancel.setVisibility(View.GONE);

		// Clearing the text fires the watcher below, which restores the full list and hides this
		// button again.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");

				InputMethodManager imm = (InputMethodManager) MessagesFragment.this
						.getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

			}
		});

		if (chatEnabled) {

			search.setText("");

			// Every edit re-runs the filter against the full list, so deleting characters widens
			// the result again.
			search.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					MessagesFragment.this.filterConversations(arg0.toString());
				}
			});

		}

		if (searchEnabled) {
			search.requestFocus();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		switch (item.getItemId()) {
		case android.R.id.home:
		
			result =super.onOptionsItemSelected(item);
		
			break;
		case R.id.messages_search:
			// Sets the static flag and rebuilds the menu, which then switches the action bar to
			// the search box.
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
			break;
		case R.id.messages_add:

			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			MainActivity main = (MainActivity) getActivity();
			// With a details pane the recipient picker replaces that pane in place and the menu is
			// rebuilt with an empty name; otherwise the picker opens as its own activity.
			if (main.contentDetails != null) {
				PrivateMessageRecipientFragment fragment = new PrivateMessageRecipientFragment();
				main.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_main_details, fragment)
				.commit();
				nameText="";
				getSherlockActivity().invalidateOptionsMenu();
				adapter.checkAndSetId(-2);
			} else {
				Intent intent = new Intent(getActivity(),
						PrivateMessageRecipientActivity.class);
				startActivity(intent);
			}

			break;
		default:
			result = super.onOptionsItemSelected(item);
			
		}

		return result;
	}

	@SuppressWarnings("resource")
	private boolean readOfflineState() {
		// This returns true only when the cached file exists and could be opened and parsed. In
		// that case the cached conversations replace the list and paging is marked finished,
		// because offline data has no further pages.
		boolean offline = false;
		// The cache file is conversations.json in the app's content directory.
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/conversations.json";
		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int readNum = 0;
				byte[] buf = new byte[1024];
				// A read error stops the loop, and the bytes read so far are still parsed.
				try {
					while ((readNum = fis.read(buf)) != -1) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException e) {

				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();

				// A file that does not parse is no cache.
				List<Conversation> cached = parser.getConversations(bytes);
				if (cached == null) {
					return false;
				}
				conversations = cached;
				adapter.setItems(conversations);

				if (conversations.size() > 0) {
					hideNoData();
				} else {
					System.err.println("readofflinestate nomessages");
					showNoData("No Messages", false);
				}

				list.onLoadMoreComplete();
				list.allLoaded();
				offline = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return offline;

	}

	/**
	 * Handles one messages request; the url is kept so the reload button can repeat exactly the
	 * same request, and select decides whether the first page goes to the adapter through setItems
	 * or setItemsNoSelect.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		boolean select = true;

		/**
		 * Leaves select at true, so the first page goes through setItems.
		 */
		public WebServiceCallback(String url) {
			this.url = url;
			this.select = true;
		}

		public WebServiceCallback(String url, boolean select) {
			this.url = url;
			this.select = select;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			List<Conversation> respMessages = parser.getConversations(response);

			if (respMessages != null) {

				// The page is appended after the conversations already held, so the filter and the
				// cleared search see every page fetched so far.
				List<Conversation> newMessages = new ArrayList<Conversation>();
				newMessages.addAll(conversations);
				newMessages.addAll(respMessages);
				conversations = newMessages;

				// The first page replaces the adapter's items and later pages are added to them;
				// for example pages of 25, 25 and 10 items give 60 rows.
				if (!firstLoaded) {
					if (this.select) {
						adapter.setItems(respMessages);
					} else {
						adapter.setItemsNoSelect(respMessages);
					}
					firstLoaded = true;
				} else {
					adapter.addItems(respMessages);
				}
				if (conversations.size() > 0) {
					hideNoData();
				} else {
					System.err.println("onresponsereceived nomessages");
					showNoData("No Messages", false);
				}

				// A short page ends paging: with limit 25, a response of 10 sets allLoaded and
				// finishes the footer, while a full page of 25 leaves load-more on. An empty first
				// response also counts as short.
				if (respMessages.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}


				// Advances after each parsed response, so after the first page it is 2 and the
				// next load-more asks for page=2.
				page++;

			}
			// The dialog is dismissed, the footer completed and loading cleared even when the
			// response could not be parsed. This leaves the list in its previous state and able to
			// retry.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			} 

			list.onLoadMoreComplete();
			loading = false;

		}

		@Override
		public void onError(Exception exception) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The request is over, with or without a cache to show, so a later one may start.
			MessagesFragment.this.loading = false;
			// A screen already left shows neither the cache nor the error.
			if (!isAdded()) {
				return;
			}

			boolean offline = readOfflineState();

			if (!offline) {
				System.err.println("onerror nomessages");
				showNoData("No Messages", false);
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							MessagesFragment.this.getActivity(), "Error",
							true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					// Reload repeats the failed URL with a fresh callback and closes the dialog;
					// it does nothing while another request is running.
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!loading) {
								loading = true;
								if (!progressDialog.isShowing()) {
									progressDialog.show();
								}

								WebServiceClient.doGet(url,
										new WebServiceCallback(url));

								dialog.dismiss();
							}

						}
					});
				}

			}

		}

	}

}
