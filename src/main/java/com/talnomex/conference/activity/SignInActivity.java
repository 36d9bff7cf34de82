/*
 * Signs the user in with email and password, sending along the pin passed in the launching Intent,
 * and stores the returned user id and token in preferences. The sign-in action lives in the
 * options menu. onCreateOptionsMenu hides it while menuHide is true, and initGui clears the flag
 * and invalidates the menu once the fields are bound, so the action cannot run before email and
 * password exist. saveData posts the request and the inner WebServiceCallback reads the reply,
 * closing the shared progress dialog. Result code 1 is set when the user leaves by home or back,
 * and 2 after a successful sign-in.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SignInActivity extends SherlockActivity {

    /**
     * Bound in initGui and read again by the retry in the callback, so every post uses the fields'
     * current text.
     */
    EditText email, password;

    /**
     * Starts true so that the first menu creation hides the sign-in action; initGui sets it to
     * false.
     */
    boolean menuHide = true;
    /**
     * Taken from the launching Intent's pin extra; it is null if the extra is absent and is sent
     * unchanged with each request.
     */
    String pin;

    private ProgressDialog progressDialog;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.sign_in_menu, menu);

        if (menuHide) {
            menu.findItem(R.id.sign_in).setVisible(false);
        } else {
            menu.findItem(R.id.sign_in).setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in);
        ActionBarUtil.initActionBar(getSupportActionBar());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sign_in_title);

        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        pin = getIntent().getStringExtra("pin");

        initGui();
    }

    private void initGui() {
        email = (EditText) findViewById(R.id.sign_in_email);
        password = (EditText) findViewById(R.id.sign_in_password);

        TextView resetPassword = (TextView) findViewById(R.id.sign_in_text);

        // Opens ResetPasswordActivity without finishing this activity, so pressing back returns
        // here.
        resetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });

        email.requestFocus();
        // The keyboard is requested 200 ms after focus, because showSoftInput may be ignored for a
        // view not yet attached to the window.
        email.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(email, 0);
            }
        }, 200);

        // Only from this point are email and password non-null. invalidateOptionsMenu makes
        // onCreateOptionsMenu run again with menuHide false, which shows the sign-in action.
        menuHide = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Result 1 is set on leaving by home or back, while 2 is set only after a
                // successful sign-in, so the caller can tell the two apart.
                setResult(1);
                finish();
                break;
            case com.slidingmenu.lib.R.id.abs__home:
                setResult(1);
                finish();
                break;
            case R.id.sign_in:

                // An empty email or password shows a long toast and returns true without sending.
                // Text of only spaces passes this check and is sent.
                if (email.getText().toString().length() == 0 || email.getText().toString().equals("") || password.getText().toString().length() == 0
                        || password.getText().toString().equals("")) {
                    Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
                    return true;
                }
                saveData();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {

        setResult(1);
        finish();

        super.onBackPressed();
    }

    /**
     * Posts pin, email and the Sha1.getHash value of the password to NetworkUtils.SIGNIN_SERVICE
     * behind a new progress dialog. The retry in onError builds the same map again from the
     * fields.
     */
    private void saveData() {

        progressDialog = new ProgressDialog(SignInActivity.this);
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.signing_in_));

        String url = NetworkUtils.SIGNIN_SERVICE;
        Map<String, String> params = new HashMap<String, String>();

        params.put("pin", pin);
        params.put("email", email.getText().toString());
        params.put("password", Sha1.getHash(password.getText().toString()));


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

            // The reply is parsed into SignData before the dialog closes. If getSignData returns
            // null, nothing further happens: no message is shown and the user stays on the form.
            SignData result = parser.getSignData(response);
            progressDialog.dismiss();

            System.err.println("result: " + result);

            if (result != null) {
                // A valid reply stores USER_ID and USER_TOKEN, sets result 2 and replaces this
                // screen with MainActivity. SplashActivity later treats a stored USER_ID of zero
                // or more as signed in. An invalid reply shows the incorrect email or password
                // warning instead.
                if (parser.isValid(response)) {

                    PreferencesUtil.putInt("USER_ID", result.getId());
                    PreferencesUtil.putString("USER_TOKEN", result.getToken());
                    Toast.makeText(SignInActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();
                    setResult(2);
                    startActivity(new Intent(SignInActivity.this, MainActivity.class));
                    finish();

                } else {
                    WarningDialog wDialog = new WarningDialog(SignInActivity.this, getString(R.string.incorrect_email_or_password_), true, false);
                    wDialog.show();
                }
            }
        }

        @Override
        public void onError(Exception exception) {

            if (exception instanceof Exception) {
                progressDialog.dismiss();

                final WarningDialog dialog = new WarningDialog(SignInActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));

                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The retry reuses the dismissed progress dialog and reads email and
                        // password again at the moment reload is pressed, so it sends whatever the
                        // fields hold then.
                        progressDialog.show();
                        String url = NetworkUtils.SIGNIN_SERVICE;

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("pin", pin);
                        params.put("email", email.getText().toString());
                        params.put("password", Sha1.getHash(password.getText().toString()));
                        WebServiceClient.doPost(url, params, new WebServiceCallback(url));
                        dialog.dismiss();
                    }
                });

            }
        }
    }
}
