/*
 * Lets the user write a question for one conference session and posts it to that session's
 * questions endpoint. The screen also shows short banners for incoming message and news
 * broadcasts. onCreate reads the session id from the launching intent. On phones it sets up the
 * action bar and registers the broadcast receiver; on extra-large screens it uses a dialog-styled
 * window with its own exit and send buttons. Both paths call saveData, which rejects empty text,
 * shows a progress dialog and passes a WebServiceCallback to WebServiceClient. The callback closes
 * the screen on success, shows the server's error as a toast, or offers a retry dialog. A
 * NotificationHandler hides each banner again after five seconds.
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
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SendQuestionActivity extends SherlockActivity {
	
	EditText question;
	int sessionId;
	/**
	 * Created by saveData and used by the callback, which dismisses it and shows the same instance
	 * again when the user retries.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Reads an int "type" from the intent extras; only 1 and 3 show a banner, and other values are
	 * ignored. Both cases use the same banner views and replace its click listener each time, so a
	 * click always acts on the newest broadcast.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = 
		    new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final int type = intent.getExtras().getInt("type");
			// Type 1 is a person's message: "message" becomes the title and "body" the text, and
			// the person's id, name and image timestamp are kept for the click.
			if(type == 1){
		        String newMessage = intent.getExtras().getString("message");
		        final int personId = intent.getExtras().getInt("id");
		        final String personName = intent.getExtras().getString("name");
		        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
		        String msgBody = intent.getExtras().getString("body");
		        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
		        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
		        final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
		        notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// On extra-large screens the click opens MainActivity with CLEAR_TOP and
						// passes only the person id, as "id_notification". Elsewhere it hides the
						// banner and opens PrivateConversationActivity with the id, name and
						// timestamp.
						if(Util.isIfXlarge()){
							final Intent notificationIntent = new Intent(context, MainActivity.class);
							notificationIntent.putExtra("id_notification", personId);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(notificationIntent);
						}else{
							final Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
						
					}
				});
		        notifTitle.setText(newMessage);
		        notifBody.setText(msgBody);
		        notificationBtn.setVisibility(View.VISIBLE);
		        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
		        // After the banner appears with its animation, an empty message is delivered 5000
		        // ms later, and the handler then sets the banner to GONE.
		        NotificationHandler nHandler = new NotificationHandler(notificationBtn);
		        nHandler.sendMessageDelayed(new Message(), 5000);
			}else if(type == 3){
				 String newMessage = intent.getExtras().getString("message");
			        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
			        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
			        final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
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
			        NotificationHandler nHandler = new NotificationHandler(notificationBtn);
			        nHandler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme and requestWindowFeature come before super.onCreate and setContentView; the
		// window feature must be requested before content is added, or the platform throws.
		if(Util.isIfXlarge()) {
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.send_question);
	    // The receiver is registered only on this path, so banners appear only on screens that are
	    // not extra-large.
	    if(!Util.isIfXlarge()) {
		    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    getSupportActionBar().setTitle(R.string.new_question);
		    registerReceiver(mHandleMessageReceiver,
			        new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
			getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
	    } else {
	    	// With the dialog layout, the exit button hides the keyboard before finishing, and the
	    	// send button calls the same saveData as the menu's send item.
	    	ImageButton exit = (ImageButton) findViewById(R.id.exit);
	    	exit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
					finish();
				}
			});
	    	Button send = (Button) findViewById(R.id.send_question_send_btn);
	    	send.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveData();					
				}
			});
	    }
	    // Defaults to -1 when the intent has no "id"; the value is placed into the request URL as
	    // is.
	    sessionId = getIntent().getIntExtra("id", -1);
	    initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Send question view");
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
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.send_question_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void initGui() {
		
		question = (EditText) findViewById(R.id.send_question_message);
		question.requestFocus();
		
		// Posted to the field so it runs on the UI thread 200 ms after requestFocus and opens the
		// keyboard for the question.
		question.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager keyboard=
		            (InputMethodManager) getSystemService(
		                Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(question, 0);
		    }
		},200);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every branch returns false, so the framework treats the item as not handled even after
		// sending or finishing.
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// The keyboard is hidden through the field's window token before finishing, so it does
			// not stay on screen over the previous activity.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;
		case R.id.send:
			saveData();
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
	
	private void saveData() {
		
		// Only an empty field is rejected; text made only of spaces is still sent.
		if(question.getText().toString().length() > 0) {
			
			progressDialog = new ProgressDialog(SendQuestionActivity.this);
	        progressDialog.show();
	        progressDialog.setMessage(getString(R.string.sending_question_));
			
			// For example, session 42 posts to SESSION_SERVICE + "/42/questions" with a single
			// "message" parameter.
			String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions";
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("message", question.getText().toString());
			WebServiceClient.doPost(url, params, new WebServiceCallback(url));
			
		} else {
			Toast.makeText(SendQuestionActivity.this, R.string.type_in_question, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering a receiver that was never registered, as on extra-large screens, throws
		// IllegalArgumentException; the empty catch lets super.onDestroy still run.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
	
	/**
	 * A Handler made with the no-argument constructor uses the looper of the thread that creates
	 * it. Here it is created inside onReceive, which runs on the main thread, so handleMessage may
	 * change the view. The content of the message is ignored.
	 */
	public class NotificationHandler extends Handler{
		View v;
		
		public NotificationHandler(View v){
			this.v = v;
		}
		
		@Override
		public void handleMessage(Message msg){
			v.setVisibility(View.GONE);
		}
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			
			// Dismissed before the response is checked, so neither branch leaves the spinner
			// showing.
			progressDialog.dismiss();
			
			if(parser.isValid(response)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
				// On success the keyboard is hidden first, then the activity closes and the user
				// returns to the previous screen.
				finish();
			} else {
			    // The toast text comes from the ConnectionError that the parser reads from the
			    // same response.
			    ConnectionError error = parser.getError(response);
				Toast.makeText(SendQuestionActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// This check passes for any non-null exception, so every reported failure shows the
			// retry dialog.
			if(exception instanceof Exception) {
				progressDialog.dismiss();
				
				final WarningDialog dialog = new WarningDialog(SendQuestionActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload builds the URL and message again from the current sessionId and field
				// text, so edits made before retrying are sent.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						progressDialog.show();
						
						String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions";
				        Map<String, String> params = new HashMap<String, String>();
				        params.put("message",question.getText().toString());
				        WebServiceClient.doPost(url, params, new WebServiceCallback(url));
				        
						dialog.dismiss();
					}
				});
			}
		}
	}
	 
}
