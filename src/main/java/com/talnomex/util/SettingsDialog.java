/*
 * Shows a full-width dialog at the bottom of the screen that offers logout and profile editing.
 * Logout shows a progress dialog, sends a DELETE request built from NetworkUtils.DELETE_DEVICE and
 * the stored GCM_TOKEN, and hands the result to WebServiceCallback. The click handler sets
 * progressDialog and pid, and the callback reads both. It dismisses the dialog on error and, after
 * resetting the stored user data, kills the recorded process.
 */
package com.talnomex.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;

public class SettingsDialog extends Dialog {
	
	Context context;
	Button logout, edit;
	ProgressDialog progressDialog;
	int pid;

	public SettingsDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_dialog_layout);
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        
        logout = (Button) findViewById(R.id.settings_dialog_logout_btn);
        edit = (Button) findViewById(R.id.settings_dialog_edit_btn);
        
        
        logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(context);
				progressDialog.show();
				progressDialog.setMessage("Logging out...");
				
				String token = PreferencesUtil.getString("GCM_TOKEN");
				String url = NetworkUtils.DELETE_DEVICE + token;
				WebServiceClient.doDelete(url, new WebServiceCallback(url));
				
				// Records this app's own process id, which the callback later passes to
				// killProcess to end the app after logout.
				pid = android.os.Process.myPid();
			}
		});
        
        edit.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(context, EditProfileActivity.class);
        		// The "from" extra is set to 1 for EditProfileActivity, and the dialog closes once
        		// the activity is started.
        		intent.putExtra("from", 1);
        		context.startActivity(intent);
        		dismiss();
        	}
        });
        
        
	}
	
	/**
	 * Receives the delete-device result. Both outcomes log the user out; they differ only in that
	 * the error path dismisses the progress dialog.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			boolean isOk = parser.isValid(response);
			// An invalid response is handled as an error, so the user is logged out all the same.
			if (isOk) {
				System.err.println("device deleted");
				
				// Resets the user id, the token and the stored version and exclamation values,
				// then calls clearPreferences before ending the process.
				PreferencesUtil.putInt("USER_ID", -1);
				PreferencesUtil.putString("USER_TOKEN", "");
				PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
				PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				PreferencesUtil.putInt("PEOPLE_VERSION", -1);
				PreferencesUtil.clearPreferences();
				
				android.os.Process.killProcess(pid);
			} else {
				onError(new Exception("Device not deleted"));
			}
		}

		@Override
		public void onError(Exception e) {
			// The check holds for every non-null exception, so only a null argument skips the
			// logout. Any other failure still resets the user data and ends the process, as the
			// invalid-response path does.
			if (e instanceof Exception) {
				progressDialog.dismiss();
				
				PreferencesUtil.putInt("USER_ID", -1);
				PreferencesUtil.putString("USER_TOKEN", "");
				PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
				PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				PreferencesUtil.putInt("PEOPLE_VERSION", -1);
				PreferencesUtil.clearPreferences();
				
				android.os.Process.killProcess(pid);
			}
		}
	}

}
