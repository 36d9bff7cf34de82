/*
 * Sends the entered PIN to the PIN service and acts on the reply in WebServiceCallback while a
 * progress dialog is shown. A valid reply whose checkPin is 1 opens WelcomeActivity for a result.
 * Any other valid reply stores the user id and token in the preferences and moves on to
 * SetPasswordActivity. An invalid reply shows the server's error message, and a failed request
 * offers a retry that posts the same PIN again.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the event PIN. A PIN whose holder has an account leads to the sign-in choices; a PIN
 * used for the first time signs its holder in and leads to setting the first password.
 */
public class PinActivity extends SherlockActivity {

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // setTheme comes before super.onCreate so the content view is inflated with the theme.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin);

        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.pin_title);
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        initGui();

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Pin view");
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

        final Button ok = (Button) findViewById(R.id.pin_ok);

        final EditText pin = (EditText) findViewById(R.id.pin_pin);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty field never reaches the server. The check does not trim, so a field
                // holding only spaces is still sent.
                if (pin.getText().toString().length() > 0) {
                    sendPin(pin.getText().toString());
                } else {
                    Toast.makeText(PinActivity.this, R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();
                }
            }
        });

        pin.requestFocus();

        // The keyboard request waits 200 ms so the field is laid out and focused when the keyboard
        // is asked for.
        pin.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(pin, 0);
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 from WelcomeActivity closes this screen as well; any other result leaves
        // it open for another PIN.
        if (resultCode == 2) {
            finish();
        }
    }

    private void sendPin(String pin) {

        // The dialog is kept in a field so the callback can dismiss it and the retry can show it
        // again.
        progressDialog = new ProgressDialog(PinActivity.this);
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.authorizing_pin_));

        String url = NetworkUtils.PIN_SERVICE;
        Map<String, String> params = new HashMap<String, String>();

        params.put("pin", pin);

        // The callback keeps the URL and the PIN so its retry can repeat this exact request.
        WebServiceClient.doPost(url, params, new WebServiceCallback(url, pin));
    }

    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        String url;
        String pin;

        public WebServiceCallback(String url, String pin) {
            this.url = url;
            this.pin = pin;
        }

        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();

            // The dialog is dismissed before any branch runs, so every reply ends the wait.
            progressDialog.dismiss();

            if (parser.isValid(response)) {

                if (parser.checkPin(response) == 1) {
                    Intent intent = new Intent(PinActivity.this, WelcomeActivity.class);
                    intent.putExtra("pin", pin);
                    startActivityForResult(intent, 0);
                } else {
                    // USER_ID and USER_TOKEN are stored before SetPasswordActivity opens, and
                    // finish removes the PIN screen from the back stack.
                    SignData data = parser.getSignData(response);
                    PreferencesUtil.putInt("USER_ID", data.getId());
                    PreferencesUtil.putString("USER_TOKEN", data.getToken());
                    startActivity(new Intent(PinActivity.this, SetPasswordActivity.class));
                    finish();
                }
            } else {
                Toast.makeText(PinActivity.this, parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {

            progressDialog.dismiss();

            // Both buttons are labelled, but only the ok button gets a listener here, and that
            // listener is the retry.
            final WarningDialog dialog = new WarningDialog(PinActivity.this, "Error", true, true);
            dialog.show();
            dialog.setTitle(getString(R.string.error));
            dialog.setInfoText(getString(R.string.internet_connection_error));
            dialog.setOkButtonText(getString(R.string.reload));
            dialog.setCancelButtonText(getString(R.string.cancel));

            dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The same dialog instance is shown again, because onResponseReceived and
                    // onError both dismiss it through the field.
                    progressDialog.show();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pin", pin);
                    // A fresh callback with the same URL and PIN handles the retry, so a second
                    // failure opens another warning dialog.
                    WebServiceClient.doPost(url, params, new WebServiceCallback(url, pin));
                    dialog.dismiss();
                }
            });
        }
    }
}
