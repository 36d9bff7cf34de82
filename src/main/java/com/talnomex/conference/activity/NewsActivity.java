/*
 * Shows a list of news items fetched from a web service, with an action-bar search that filters
 * them by content and a cached JSON file as a fallback when the request fails. onCreate shows a
 * progress dialog and starts the request through loadData. WebServiceCallback then either replaces
 * the shared news list and rebuilds the rows through initSessionGui, or on error tries
 * readOfflineState and otherwise offers a reload dialog. filterNews and initSessionGui both redraw
 * newsViews from the news field. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy shows a notification banner that NotificationHandler hides five seconds later.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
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
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.News;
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
import java.util.Date;
import java.util.List;

public class NewsActivity extends SherlockActivity {

	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;

	EditText search;
	ImageButton cancel;
	/**
	 * Starts empty and is replaced as a whole by the web response or the cached file, so until one
	 * of them arrives initSessionGui draws no rows and shows the no-data panel.
	 */
	List<News> news = new ArrayList<News>();

	LayoutInflater inflater;

	/**
	 * A value of 1 means the activity was opened from a notification; -1 is the default when the
	 * extra is absent, and runHomeOrFinish only acts on 1.
	 */
	int fromNotification;

	ViewGroup newsViews;

	/**
	 * Stops the reload button from starting a second request: loadData and the reload click set
	 * it, and onError clears it.
	 */
	boolean loading = false;

	// intial views for no Data
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	// show no data
	public void showNoData(String text, boolean noReceptionImg) {
		// The image is shown only when noReceptionImg is true; every call here passes false, so
		// only the text shows.
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(noReceptionImg ? View.VISIBLE : View.GONE);
		noDataText.setText(getString(R.string.no_news));
		
	}

	// hide no data
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The field is overwritten only when the new intent carries extras; extras without the
			// key give -1.
			fromNotification = extras.getInt("NOTIFICATION", -1);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the stored counter each time the activity comes to the foreground.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.news_menu, menu);

		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());

		// init search
		RelativeLayout v = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();

		search = (EditText) v.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) v.findViewById(R.id.search_clear_button);

		ActionBarUtil.setEditTextTheme(search, ActionBarUtil.TYPE_SEARCH);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		cancel.setVisibility(View.GONE);

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Runs after every edit, including the programmatic clear from the cancel button,
				// which takes filterNews down its empty-filter branch and restores the full list.
				filterNews(arg0.toString());

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text triggers afterTextChanged, so this click alone hides the
				// button and redraws every row.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		MenuItem searchItem = menu.findItem(R.id.news_search);
		// Expanding focuses the field and forces the keyboard open; collapsing hides it; returning
		// true in both lets the item actually expand or collapse.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
				
				return true; 
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Util.isIfXlarge())setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		ActionBarUtil.setTheme();
		// The theme is applied before super.onCreate so that it takes effect on the window being
		// created.
		this.setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
		setContentView(R.layout.news);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.news_title);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// register notification receiver
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);

		progressDialog = new ProgressDialog(this);
		// Dismissed in both callback paths, whether the response parsed into news or the request
		// failed.
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		loadData();

		initNoData();
		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("News view");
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

	private void initGui() {
		newsViews = (ViewGroup) findViewById(R.id.news_list);

		inflater = LayoutInflater.from(this);

		initSessionGui();
	}

	private void filterNews(String filter) {
		// Matching is a case-insensitive substring test on the content only, not the date; for
		// example the filter "Keynote" matches "Opening keynote at 9" but not a row whose date
		// alone contains it.
		if (filter.length() > 0 && !filter.equals("")) {
			cancel.setVisibility(View.VISIBLE);
			newsViews.removeAllViews();
			
			for (News n : news) {
				if (n.getContent().toLowerCase().contains(filter.toLowerCase())) {
					View view = inflater.inflate(R.layout.news_row, null);

					TextView content = (TextView) view.findViewById(R.id.news_row_text);
					TextView time = (TextView) view.findViewById(R.id.news_row_time);

					content.setText(n.getContent());

					time.setText(n.getDate());
					
					newsViews.addView(view);
				}
			}
		} else {
			cancel.setVisibility(View.GONE);
			// An empty filter hides the clear button and redraws the full list along with its
			// no-data state.
			initSessionGui();
		}
	}

	private void initSessionGui() {
		
		
		newsViews.removeAllViews();
		
		for (News n : news) {
			View view = inflater.inflate(R.layout.news_row, null);

			TextView content = (TextView) view.findViewById(R.id.news_row_text);
			TextView time = (TextView) view.findViewById(R.id.news_row_time);

			content.setText(n.getContent());
			time.setText(n.getDate());

			newsViews.addView(view);

		}
		
		// The no-data panel follows the size of the full list only; filterNews never touches it,
		// so a filter with no matches leaves an empty list without the panel.
		if(news.size()>0) {
			hideNoData();
		}else showNoData(getString(R.string.no_news), false) ;
	
	}

	private void runHomeOrFinish() {
		// When opened from a notification, MainActivity is started with CLEAR_TOP and SINGLE_TOP
		// so an existing instance is brought forward instead of a new one being stacked; in every
		// case this activity then finishes.
		if (fromNotification == 1) {
			Intent nextIntent = new Intent(this, MainActivity.class);
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(nextIntent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		runHomeOrFinish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			runHomeOrFinish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			runHomeOrFinish();
			break;
		default:
			break;
		}

		// Returns false for every item, after handling the two home ids the same way.
		return false;
	}

	/**
	 * Keeps the request url so the reload button can repeat the same request with a fresh
	 * callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;

		}

		ByteArrayInputStream stream = null;

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			List<News> newsList = parser.getNews(response);

			// A null or empty parse keeps the previous list and rows unchanged; the progress
			// dialog is dismissed either way.
			if (newsList != null && newsList.size() > 0) {

				App.setNews(newsList);
				news = newsList;
				initSessionGui();
			}

			progressDialog.dismiss();

		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();

			// A readable cached file takes precedence; the no-data text and the reload dialog
			// appear only when readOfflineState returns false.
			if (!readOfflineState()) {
				showNoData("No News", false);

				// The test is true for any non-null exception, so the dialog appears whenever an
				// exception is passed.
				if (exception instanceof Exception) {

					final WarningDialog dialog = new WarningDialog(NewsActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The flag ignores repeated taps while a request is running; the
							// dialog stays open until a request is actually started.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));

								dialog.dismiss();
							}

						}
					});
					
				}
			}

		}

	};

	private boolean readOfflineState() {

		boolean isOfflineRead = false;

		// The cache is the file news.json inside the content directory that SDCardUtil returns for
		// the application context.
		String eventFile = SDCardUtil.getContentDir(App.getContext()) + "/" + "news.json";

		File file = new File(eventFile);
		if (file.exists()) {

			try {
				FileInputStream ins = new FileInputStream(file);
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int readNum = 0;
				// Copies the file in 1024-byte chunks; an IOException part way through is
				// swallowed, so the parser gets whatever bytes were read before it.
				try {
					while ((readNum = ins.read(buffer)) != -1) {
						byteStream.write(buffer, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] data = byteStream.toByteArray();
				JSonParser parser = new JSonParser();

				List<News> newsList = parser.getNews(data);

				if (newsList != null && newsList.size() > 0) {

					App.setNews(newsList);
					news = newsList;
					initSessionGui();
				}
				// Set to true whenever the file exists and opens, even if parsing yields no news,
				// so onError then skips the no-data text and the reload dialog; only
				// FileNotFoundException leaves it false.
				isOfflineRead = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return isOfflineRead;
		} else {
			return isOfflineRead;
		}

	}

	private void loadData() {

		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = Calendar.getInstance().getTime();
		mSimpleDateFormat.format(date);

		String dateParam = "2012-10-10%2004:56:16";
		// Spaces in the assembled URL are replaced by %20; dateParam is already encoded, so the
		// replacement only affects the service address part.
		final String url = (NetworkUtils.NEWS_SERVICE + "?date=" + dateParam).replace(" ", "%20");

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));

	}

	@Override
	protected void onDestroy() {
		try {
			// Any exception is swallowed so that destruction still completes if the receiver is
			// not registered.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Broadcast receiver for handling notification
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// Only types 1 and 3 are handled; any other type does nothing.
			final int type = intent.getExtras().getInt("type");

			if (type == 1) {
				final String new_message = intent.getExtras().getString("message");

				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// On extra-large screens MainActivity is opened with the person id as
						// id_notification; otherwise the conversation screen is opened directly
						// and the banner is hidden first.
						if (Util.isIfXlarge()) {

							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

						} else {

							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);

							notificationBtn.setVisibility(View.GONE);

							startActivity(notificationIntent);
						}

					}
				});

				notifTitle.setText(new_message);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				// An empty message delivered after 5000 ms hides the banner; each broadcast
				// schedules its own timer and none is cancelled.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5 * 1000);

			} else if (type == 3) {

				final String new_message = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// Opens a new NewsActivity without extras, so its fromNotification is -1.
						Intent notificationIntent = new Intent(context, NewsActivity.class);

						notificationBtn.setVisibility(View.GONE);

						startActivity(notificationIntent);
					}
				});

				// For type 3 the title is a fixed header string and the broadcast message becomes
				// the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(new_message);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5 * 1000);

			}
		}
	};

	/**
	 * Created inside onReceive, which runs on the main thread, so the handler uses the main looper
	 * and handleMessage can change the view directly.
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

	};
}
