/*
 * Lets a user ask for a password reset by typing an email address and posting it to the
 * password-reminder service. A text watcher sets the shared menuHide flag and calls
 * invalidateOptionsMenu, so onCreateOptionsMenu rebuilds the menu and shows the done item only
 * while the text matches a simple address pattern. Pressing done checks the address again and
 * calls sendData, which opens a progress dialog and passes a WebServiceCallback to
 * WebServiceClient. The callback dismisses that dialog and then shows a confirmation dialog that
 * closes the screen, a wrong-email toast, or a retry dialog after a connection error.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends SherlockActivity {

	/**
	 * Starts true, so the done item stays hidden until a matching address is typed; it is read
	 * again on every menu rebuild.
	 */
	boolean menuHide = true;
	EditText email;

	/**
	 * Created by sendData and used again by the callback, which dismisses it on every outcome and
	 * shows the same instance again on retry.
	 */
	private ProgressDialog progressDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Runs again after each invalidateOptionsMenu call from the text watcher, so the done
		// item's visibility always follows the current menuHide value.
		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		if(menuHide){
			menu.findItem(R.id.done).setVisible(false);
		}else{
			menu.findItem(R.id.done).setVisible(true);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Extra-large screens may rotate freely; all other screens are locked to portrait before
		// the layout is set.
		if(Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.reset_password);
	    
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setTitle(R.string.reset_password_title);
	    ActionBarUtil.initActionBar(getSupportActionBar());
	    getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
	    initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Reset password view");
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
		
		email = (EditText) findViewById(R.id.reset_password_email);
		
		// Only afterTextChanged does any work; it checks the whole field after every edit, so
		// deleting characters can hide the done item again.
		TextWatcher tw = new TextWatcher(){  
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}  
		    @SuppressLint("NewApi")
			public void afterTextChanged(Editable arg0) {  
				if(email.getText().toString().length() > 0  && email.getText().toString().matches("[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")){
					menuHide = false;
					invalidateOptionsMenu();
				}else{
					menuHide = true;
					invalidateOptionsMenu();
				}
		    }  
		};
		email.addTextChangedListener(tw);
		
		email.requestFocus();
		
		// Runs on the UI thread 200 ms later, after requestFocus, and then asks the input method
		// to show the keyboard for the email field.
		email.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager keyboard=
		            (InputMethodManager)getSystemService(
		                Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(email, 0);
		    }
		},200);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The two home ids both close the screen but return false; only done reports the item as
		// handled.
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case R.id.done:
			resetPassword();
			return true;
		default:
			break;
		}
		return false;
	}
	
	public void resetPassword(){
		// Uses the same pattern as the watcher; on a mismatch nothing is sent and a toast asks for
		// an email.
		if(email.getText().toString().length() > 0  && email.getText().toString().matches("[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")){
			sendData();
		}else{
			Toast.makeText(ResetPasswordActivity.this, "Fill in email field", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	private void sendData() {
		
		// Each call makes a new dialog, shows it, and only then sets its message text.
		progressDialog = new ProgressDialog(ResetPasswordActivity.this);
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.authorizing_pin_));
		
        String url = NetworkUtils.PW_REMIND_SERVICE;
        Map<String, String> params = new HashMap<String, String>();
        // The typed address is the only request parameter.
        params.put("email", email.getText().toString());
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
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
			
			// The dialog is dismissed before the response is checked, so neither branch leaves the
			// spinner on screen.
			progressDialog.dismiss();
			
			if(parser.isValid(response)) {
				
				// The ok button closes the dialog and then finishes the activity, so the user goes
				// back only after confirming.
				final WarningDialog wDialog = new WarningDialog(ResetPasswordActivity.this, getString(R.string.check_box_new_password), true,false);
				wDialog.show();
				wDialog.setTitle(getString(R.string.password_reset));
				wDialog.setOkButtonText(getString(R.string.great_thanks));
				wDialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						wDialog.dismiss();
						finish();
					}
				});
			} else {
				// Any response the parser does not accept is reported as a wrong email, without
				// reading error details from it.
				Toast.makeText(ResetPasswordActivity.this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// This check passes for any non-null exception, so every reported error shows the
			// retry dialog.
			if(exception instanceof Exception) {
				progressDialog.dismiss();
				
				final WarningDialog dialog = new WarningDialog(ResetPasswordActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle("Error");
				dialog.setInfoText("Internet connection error");
				dialog.setOkButtonText("Reload");
				dialog.setCancelButtonText("Cancel");
				// Reload posts the field's current text again with a new callback and shows the
				// dismissed progress dialog again.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						progressDialog.show();
				        
				        String url = NetworkUtils.PW_REMIND_SERVICE;
				        Map<String, String> params = new HashMap<String, String>();
				        params.put("email", email.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

}
