/*
 * Shows a one-to-one message thread with a single recipient, loading it page by page from a web
 * service and posting new messages to it. onCreate reads the user's id and avatar timestamp,
 * onCreateView inflates the layout, and initGui wires the views and calls loadData for the first
 * page. Scrolling to the top asks for older pages with older_than set to lastMessageId.
 * WebServiceCallback merges each response into messages and inserts rows at the top, or appends
 * them for a refresh. A push broadcast either refreshes this thread or shows a banner that hides
 * itself after five seconds. The loading flag lets only one fetch run at a time, and a failed
 * fetch for an empty thread falls back to a cached messages.json.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateConversationFragment extends SherlockFragment implements
		ScrollViewListener {

	/**
	 * Receives push broadcasts. Type 1 from another person shows a banner that opens that
	 * conversation. Type 1 from the current recipient clears the unread flag and fetches the
	 * newest page. Type 3 shows a banner that leads to the news screen.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.err.println("mhandlemessagereceiver");

			// Bundle.getInt returns 0 when "type" is absent, so such a broadcast matches neither
			// branch and is ignored.
			int type = intent.getExtras().getInt("type");

			// type 1: new private message, type 3: news
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");

				// The sender id decides between a banner and an in-place refresh of this thread.
				if (personId != recipientId) {

					String msgBody = intent.getExtras().getString("body");

					final LinearLayout notificationBtn = (LinearLayout) main
							.findViewById(R.id.button_notification_ll);

					TextView notifTitle = (TextView) main
							.findViewById(R.id.button_notification_title);

					TextView notifBody = (TextView) main
							.findViewById(R.id.button_notification_body);

					// The listener captures the sender's id, name and image timestamp and passes
					// them as the same extras a conversation screen is started with. It hides the
					// banner before leaving.
					notificationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(context,
									PrivateConversationActivity.class);
							intent.putExtra("id", personId);
							intent.putExtra("name", personName);
							intent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(LinearLayout.GONE);
							startActivity(intent);
						}
					});

					notifTitle.setText(newMessage);
					notifBody.setText(msgBody);
					notificationBtn.setVisibility(LinearLayout.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils
							.loadAnimation(context, R.anim.notification));
					// A new handler and timer are created for each broadcast, and none is
					// cancelled. Any pending timer hides the banner whatever it shows at that
					// moment.
					new NotificationHandler(notificationBtn).sendMessageDelayed(
							new android.os.Message(), 5000);
				} else {
					// The message is being viewed here, so the unread marker is cleared before the
					// newer messages are fetched.
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					loadNewerData();
				}
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);

				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);

				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(LinearLayout.GONE);
						startActivity(intent);
					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(LinearLayout.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new android.os.Message(), 5000);
			}
		}
	};

	/**
	 * Root view from onCreateView. The receiver and initGui look up their views inside it.
	 */
	View main;

	Button send;

	LayoutInflater inflater;

	EditText messageText;

	public int offset;
	/**
	 * Page size sent as the limit query parameter. An older-page response with fewer items than
	 * this ends paging.
	 */
	final int limit = 25;
	/**
	 * Whether older pages may still exist. While it is false, loadData only clears the loading
	 * flag. readOfflineState sets it false and every successful response sets it true again.
	 */
	boolean isScrollable = true;

	/**
	 * Every message loaded so far. Older pages go in front of it and newer messages after it.
	 */
	List<com.talnomex.conference.model.Message> messages = new ArrayList<>();

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	ObservableScrollView messageScroll;
	/**
	 * Holds one row per message. Index 0 is also where the loading footer is put.
	 */
	ViewGroup customMessages;

	/**
	 * Rounded default avatar that ImageManager shows until the real picture arrives.
	 */
	private Bitmap placeholder;
	private ProgressDialog progressDialog;

	private Resources res;

	/**
	 * Flags read by the global layout listener set up in initGui.
	 */
	boolean scrollMessages = false;
	boolean setScrollHeight = false;

	/**
	 * Id of the first message in the latest non-empty older page. It stays negative until a load
	 * succeeds, and loadData uses that to tell the first load from paging.
	 */
	int lastMessageId = -1;
	int firstMessageId = -1;

	/**
	 * Content height after the last handled layout pass. It is used to keep the view's position
	 * when rows are inserted above it.
	 */
	int lastScrollHeight = 0;

	boolean fromList = true;
	String recipientName;
	public int recipientId;
	/**
	 * A value of 1 means the screen was opened from a notification, so leaving it also starts
	 * MainActivity.
	 */
	int fromNotification;
	/**
	 * When false, the message input row is hidden.
	 */
	boolean chatEnabledWith;

	int discussionId;

	int userId;

	public PrivateConversationFragment() {
		userId = -1;
	}

	/**
	 * Stores the conversation arguments. userId stays -1 until onCreate reads USER_ID.
	 */
	public PrivateConversationFragment(String name, int id, boolean fromL,
			int timestamp, int fromNot, boolean chatEnabledWith) {

		userId = -1;
		recipientName = name;
		recipientId = id;
		fromList = fromL;
		recipientImageTimestamp = timestamp;

		fromNotification = fromNot;
		System.err.println("chatenabledwith: " + chatEnabledWith);
		this.chatEnabledWith = chatEnabledWith;
	}

	private void initNoData(View view) {
		noDataLL = (LinearLayout) view.findViewById(R.id.no_data_ll);
		noDataImg = view.findViewById(R.id.no_data_img);
		noDataText = (TextView) view.findViewById(R.id.no_data_text);
	}

	/**
	 * Shows the empty-state area with the given text, with the image shown or hidden as asked.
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
	 * The footer goes at index 0, the top of the list, which is where older messages will arrive.
	 */
	private void addLoadingFooter() {
		View loadFooter = LayoutInflater.from(getActivity()).inflate(
				R.layout.load_more_footer, null);
		System.err.println("addloadingfooter");
		loadFooter.setVisibility(View.VISIBLE);
		customMessages.addView(loadFooter, 0);
	}

	/**
	 * Removes whatever child sits at index 0, so it relies on a footer having been added there.
	 * The count check only stops it failing on an empty container.
	 */
	private void removeLoadingFooter() {
		if(customMessages.getChildCount()>0)
		customMessages.removeViewAt(0);
	}

	/**
	 * Requests the next older page. For recipient 42 the first call asks for MESSAGES_SERVICE +
	 * "42/?limit=25". Once lastMessageId is 310, it adds "&older_than=310".
	 */
	public void loadData() {
		if (!loading) {
			loading = true;

			// If no older pages remain, the flag is cleared here so that later calls are not
			// blocked.
			if (isScrollable) {
				addLoadingFooter();

				String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/"
						+ "?limit=" + limit;
				if(lastMessageId>=0){
				  url+="&older_than="+lastMessageId;
				} else {
					// Only the first load shows a progress dialog. Later pages are signalled by
					// the footer.
					progressDialog = new ProgressDialog(getActivity());
			 		progressDialog.show();
			 		progressDialog.setMessage(getSherlockActivity().getString(
						R.string.getting_messages_));
				}
				
				
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			} else {
				loading = false;
			}
		}
	}
	
	/**
	 * Requests the newest page without older_than. The isNew callback appends only the messages
	 * after the last one held. It uses the same loading gate, so it is skipped while another fetch
	 * is running.
	 */
	public void loadNewerData() {
		if (!loading) {
			loading = true;

				String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/"
						+ "?limit=" + limit;
				WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}

	
	/**
	 * Posts the typed text as the "message" field to MESSAGES_SERVICE plus the recipient id. Empty
	 * input shows a toast instead. The callback dismisses the dialog.
	 */
	public void sendData() {
		if (messageText.getText().toString().length() > 0) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(
					R.string.sending_message_));

			String url = NetworkUtils.MESSAGES_SERVICE + recipientId;

			Map<String, String> params = new HashMap<String, String>();
			params.put("message", messageText.getText().toString());

			WebServiceClient.doPost(url, params,
					new WebServiceCallbackSend(url));
		} else {
			Toast.makeText(getActivity(), "Type in message", Toast.LENGTH_SHORT)
					.show();
		}

	}

	

	@Override
	public void onResume() {
		super.onResume();
		// Opening or returning to the thread clears the unread-message marker.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.main = inflater.inflate(R.layout.private_messages_fragment,
				container, false);

		// initGui needs main to be set, and it also starts the first load.
		initNoData(main);
		initGui();
		return this.main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();

		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the recipient and flags, across configuration changes.
		// The rebuilt view loads the thread again.
		setRetainInstance(true);
		ActionBarUtil.setTheme();

		// These values are read here, before onCreateView, so every row built later has the user's
		// id, avatar timestamp and placeholder.
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		res = getResources();

		placeholder = ImageUtil
				.getRoundedSquareBitmap(BitmapFactory.decodeResource(res,
						R.drawable.user_picture_placeholder));
		userId = PreferencesUtil.getInt("USER_ID");
	}

	private void initGui() {
		messageText = (EditText) main
				.findViewById(R.id.private_conversation_edit_text);
		send = (Button) main.findViewById(R.id.private_conversation_send_btn);
		customMessages = (ViewGroup) main
				.findViewById(R.id.private_conversation_message_list);
		messageScroll = (ObservableScrollView) main
				.findViewById(R.id.private_conversation_scroll);
		messageScroll.setScrollViewListener(this);

		RelativeLayout msgLayout = (RelativeLayout) main
				.findViewById(R.id.private_conversation_text);
		if (!chatEnabledWith) {
			msgLayout.setVisibility(View.GONE);
		}
		// When rows are inserted above, the content grows. This listener scrolls to the new height
		// minus the old height minus 48dp, so the old top row stays just below the top edge. For
		// example, heights of 2000 and 3200 px with 48dp equal to 96 px give scrollTo(0, 1104). A
		// lastScrollHeight of 0 on the first pass means no jump.
		ViewTreeObserver vto = messageScroll.getChildAt(0)
				.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int height = messageScroll.getChildAt(0).getMeasuredHeight();
				if (scrollMessages) {
					if (lastScrollHeight > 0) {
						int scrollPadding = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 48,
								getResources().getDisplayMetrics());
						messageScroll.scrollTo(0, height - lastScrollHeight
								- scrollPadding);
					}

					lastScrollHeight = height;
					scrollMessages = false;
				}
				// Only records the current height, without scrolling.
				if (setScrollHeight) {
					lastScrollHeight = height;
					setScrollHeight = false;
				}
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendData();
			}
		});

		// Kept for building message rows in readOfflineState and in the callbacks.
		inflater = LayoutInflater.from(getActivity());

		// keep the soft keyboard hidden when opened from the list
		if (fromList) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else {
			// focus it and open keyboard
			messageText.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(messageText,
					InputMethodManager.SHOW_FORCED);
		}

		// A rebuilt view holds no rows, so the thread starts again from its newest page.
		messages = new ArrayList<com.talnomex.conference.model.Message>();
		lastMessageId = -1;
		isScrollable = true;
		// Called last because it adds the footer to customMessages, which must already be found.
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * When the screen was opened from a notification, MainActivity is started with CLEAR_TOP and
	 * SINGLE_TOP so the user returns to it. The hosting activity is finished in every case.
	 */
	private void runHomeOrFinish() {
		if (fromNotification == 1) {
			Intent tntent = new Intent(getActivity(), MainActivity.class);
			tntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(tntent);
		}

		getActivity().finish();
	}

	/**
	 * Runs the same exit path and then passes on to the activity's own back handling.
	 */
	public void onBackPressed() {
		runHomeOrFinish();
		super.getActivity().onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids take the same exit path. The method always returns false.
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked
			runHomeOrFinish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			// app icon in action bar clicked
			runHomeOrFinish();
			break;
		}
		return false;
	}

	/**
	 * Single in-flight gate shared by loadData, loadNewerData, the scroll trigger and the retry
	 * dialog. The response callbacks clear it.
	 */
	private boolean loading;
	int recipientImageTimestamp = 0;
	int userImageTimestamp;

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// Fires only when y crosses from 10 or more to below 10. For example, a move from 14 to 6
		// loads, but a move from 8 to 3 does not, so one approach to the top makes one request.
		if (y < 10 && oldy >= 10 && !loading) {
			loadData();
		}
	}

	/**
	 * Builds the thread from the cached messages.json in the content directory and replaces
	 * messages with its contents. It returns true once the file has been read, and false if the
	 * file is missing, cannot be opened or cannot be parsed. Paging is turned off first, since the
	 * cache has no older pages.
	 */
	private boolean readOfflineState() {

		isScrollable = false;
		FileInputStream fis;

		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/messages.json";

		File file = new File(filename);

		if (file.exists()) {
			try {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// A read error ends the loop silently, and whatever bytes were read so far are
					// parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				List<com.talnomex.conference.model.Message> cached = parser.getMessages(bytes);
				if (cached == null)
					return false;
				messages = cached;

				if (messages.size() > 0)
					hideNoData();
				else
					showNoData(
							getSherlockActivity().getString(R.string.no_messages),
							false);

				View v;
				int i = 0;
				// Rows go in at increasing indices from 0, so they keep the list's order above any
				// rows already there.
				for (com.talnomex.conference.model.Message msg : messages) {
					v = new View(getActivity());
					if (msg.isToMe()) {
						v = inflater.inflate(
								R.layout.element_private_message_left_row, null);
					} else {
						v = inflater.inflate(
								R.layout.element_private_message_right_row, null);
					}
					ImageView img = ((ImageView) v
							.findViewById(R.id.element_private_message_avatar));
					TextView date = (TextView) v
							.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) v
							.findViewById(R.id.element_private_message_text);

					// The 50dp avatar size in pixels also picks the image variant. At density 2
					// the URL ends in "/100x100.jpg".
					int px = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
									.getDisplayMetrics());

					// Messages to the user go in a left row with the recipient's avatar. The
					// user's own messages go in a right row with the user's avatar.
					if (msg.isToMe()) {// picture of the recipient
						String url = Customization.STATIC_USER + recipientId
								+ "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, url,
								recipientImageTimestamp, placeholder, true);
					} else {
						String url = Customization.STATIC_USER + userId + "/"
								+ px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, url,
								userImageTimestamp, placeholder, true);
					}

					date.setText(Calculation.changeSecondsToDateFull(
							(int) msg.getSecondsAgo(), getActivity()));
					text.setText(Html.fromHtml(msg.getMessage()));

					scrollMessages = true;
					customMessages.addView(v, i);
					i++;
				}

				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Handles both older-page loads and newest-page refreshes (isNew). It keeps the url so the
	 * retry dialog can repeat the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		boolean isNew = false;

		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		public WebServiceCallback(String url, boolean isNew) {
			this.isNew = isNew;
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Paging is enabled again here. A short page further down can turn it off.
			isScrollable = true;
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			List<com.talnomex.conference.model.Message> respMessages = parser.getMessages(response);

			if (respMessages != null) {
				List<com.talnomex.conference.model.Message> newMessages = new ArrayList<com.talnomex.conference.model.Message>();
				
				// Walks the response from its end towards its start, collecting messages until it
				// reaches the id of the last message held. Those messages are appended in time order
				// after the existing ones, and only they are rendered.
				if(isNew){
					List<com.talnomex.conference.model.Message> onlyNewMsg = new ArrayList<com.talnomex.conference.model.Message>();
					if (!messages.isEmpty())
						System.err.println("last message: "+messages.get(messages.size()-1).getMessage());
					for (int i = respMessages.size()-1; i>=0; i--){
						com.talnomex.conference.model.Message msg = respMessages.get(i);
						
						System.err.println(msg.getMessage());
						if(!messages.isEmpty() && msg.getId()==messages.get(messages.size()-1).getId())
							break;
						onlyNewMsg.add(0, msg);
					}
				
					newMessages.addAll(messages);
					newMessages.addAll(onlyNewMsg);
					respMessages = onlyNewMsg;
					System.err.println("respmessages: "+onlyNewMsg.size());
				}else{
					// An older page is put in front of the messages already held.
					newMessages.addAll(respMessages);
					newMessages.addAll(messages);
				}
				messages = newMessages;
				
				if (messages.size() > 0)
					hideNoData();
				else
					showNoData(res.getString(R.string.no_messages), false);



				View v;
				int i = 0;
				// The footer must leave index 0 before the rows are inserted there. A refresh adds
				// no footer, so index 0 then holds a message row.
				if (!isNew)
					removeLoadingFooter();
				for (com.talnomex.conference.model.Message msg : respMessages) {
					// After the fragment is detached, no rows are built, although messages has
					// already been updated.
					if (getActivity() != null) {
						v = new View(getActivity());
						if (msg.isToMe()) {
							v = inflater
									.inflate(R.layout.element_private_message_left_row,
											null);
						} else {
							v = inflater
									.inflate(R.layout.element_private_message_right_row,
											null);
						}
						ImageView img = ((ImageView) v
								.findViewById(R.id.element_private_message_avatar));
						TextView date = (TextView) v
								.findViewById(R.id.element_private_message_time);
						TextView text = (TextView) v
								.findViewById(R.id.element_private_message_text);

						int px = (int) TypedValue
								.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										50,
										getResources().getDisplayMetrics());

						if (msg.isToMe()) {// picture of the recipient
							String url = Customization.STATIC_USER + recipientId
									+ "/" + px + "x" + px + ".jpg";
							ImageManager.getInstance().getImage(img, url,
									recipientImageTimestamp, placeholder, true);
						} else {
							String url = Customization.STATIC_USER + userId
									+ "/" + px + "x" + px + ".jpg";
							ImageManager.getInstance().getImage(img, url,
									userImageTimestamp, placeholder, true);
						}

						date.setText(Calculation.changeSecondsToDateFull(
								(int) msg.getSecondsAgo(), getActivity()));
						text.setText(Html.fromHtml(msg.getMessage()));

						scrollMessages = true;

						// A refresh appends at the bottom and scrolls down after layout. An older
						// page goes in at indices 0, 1, 2 and so on at the top.
						if (isNew) {
							customMessages.addView(v);
							messageScroll.post(new Runnable() {
								@Override
								public void run() {
									messageScroll
											.fullScroll(ScrollView.FOCUS_DOWN);
								}
							});
							
							
						} else {
							customMessages.addView(v, i);
						}

						i++;
					}
				}

				// An older page shorter than the limit means the history is complete. For example,
				// asking for 25 and getting 18 stops further paging.
				if (!isNew && respMessages.size() < limit) {
					isScrollable = false;
				}

				// The first successful load scrolls to the bottom to show the latest messages.
				if (lastMessageId < 0) {
					messageScroll.post(new Runnable() {
						@Override
						public void run() {
							messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}

				// The first id of an older page becomes the older_than value for the next page.
				if (!isNew && respMessages.size() > 0)
					lastMessageId = respMessages.get(0).getId();

				loading = false;
			} else {
				if (!isNew)
					removeLoadingFooter();
				loading = false;
			}
		}

		/**
		 * Clears the gate, the footer and the dialog, then tries the cache if no message is shown.
		 * Only if messages are shown or there is no cache does it show a retry dialog, and the empty
		 * state if nothing is shown.
		 */
		@Override
		public void onError(Exception exception) {
			loading = false;

			if (!isNew)
				removeLoadingFooter();
			progressDialog.dismiss();
			// A thread that has left the screen shows neither the cache nor a dialog.
			if (getActivity() == null)
				return;

			// fall back to the cached messages file while the thread is empty
			if (!messages.isEmpty() || !readOfflineState()) {
				if (messages.isEmpty())
					showNoData(getString(R.string.no_messages), false);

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
							// A retry respects the loading gate and repeats the same load, an
							// older page with its footer or a refresh.
							if (!loading) {
								loading = true;
								progressDialog.show();
								if (!isNew)
									addLoadingFooter();
								WebServiceClient.doGet(url, new WebServiceCallback(
										url, isNew));
								dialog.dismiss();
							}
						}
					});

				}
			}
		}
	}

	/**
	 * On a valid response, builds a right-hand row from the input field's current text, with the
	 * returned id and zero seconds ago. It then clears the input, hides the keyboard, scrolls down
	 * and asks MainActivity to refresh, so the hosting activity must be a MainActivity.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		String url;

		public WebServiceCallbackSend(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// The message is sent, but a thread that has left the screen shows nothing more.
			if (getActivity() == null)
				return;

			if (parser.isValid(response)) {
				int id = parser.getSentMessageId(response);

				View v = new View(getActivity());
				v = inflater
						.inflate(R.layout.element_private_message_right_row, null);

				ImageView img = ((ImageView) v
						.findViewById(R.id.element_private_message_avatar));
				TextView date = (TextView) v
						.findViewById(R.id.element_private_message_time);
				TextView text = (TextView) v
						.findViewById(R.id.element_private_message_text);

				int px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
								.getDisplayMetrics());

				String url = Customization.STATIC_USER + userId + "/" + px + "x"
						+ px + ".jpg";

				ImageManager.getInstance().getImage(img, url,
						userImageTimestamp, placeholder, true);

				date.setText(Calculation.changeSecondsToDateFull(0,
						getActivity()));
				text.setText(Html.fromHtml(messageText.getText().toString()));

				com.talnomex.conference.model.Message message = new com.talnomex.conference.model.Message();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setToMe(false);
				message.setSecondsAgo(0);
				// The sent message goes at the end, so a later refresh stops at its id.
				messages.add(message);

				if (messages.size() > 0)
					hideNoData();
				else
					showNoData(getString(R.string.no_messages), false);

				customMessages.addView(v);

				// The input is cleared only after its text has been copied into the row and the
				// model.
				messageText.setText("");

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);

				messageScroll.post(new Runnable() {
					@Override
					public void run() {
						messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});

				((MainActivity) getActivity()).refreshMessages();
			}
		}

		/**
		 * The retry posts whatever the input field now holds. It still holds the failed text,
		 * because the field is cleared only on success.
		 */
		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				if (getActivity() == null)
					return;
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
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", messageText.getText().toString());

						WebServiceClient.doPost(url, params,
								new WebServiceCallbackSend(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Hides the given view when any message reaches it. It is bound to the looper of the thread
	 * that creates it.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			v.setVisibility(View.GONE);
		}
	};
}
