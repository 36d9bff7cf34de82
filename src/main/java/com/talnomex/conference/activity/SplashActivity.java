/*
 * Restores the saved event settings into Customization and paints the splash screen with the saved
 * colour, title, subtitle and icon, then decides where to go next. A user with a stored USER_ID of
 * zero or more goes to MainActivity. Otherwise the usepin Intent extra, or without it a post to
 * the use-pin service, chooses between PinActivity and WelcomeActivity. Two events must both
 * happen before leaving: the 2-second SplashHandler message and the pin decision. Whichever of the
 * two comes second starts the next activity, using the shared flags time, service, logged and
 * usePin.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SplashActivity extends Activity {
    /**
     * Set by SplashHandler once the delay has passed; the service callback leaves at once only if
     * this is already true.
     */
    boolean time = false;
    /**
     * True once usePin holds a decision, from either the Intent extra or the service reply;
     * SplashHandler leaves for a new user only if this is set.
     */
    boolean service = false;
    /**
     * True when a user id is stored; then no request is made and the handler goes straight to
     * MainActivity.
     */
    boolean logged = false;
    private Context con;

    /**
     * Chooses PinActivity when true and WelcomeActivity when false.
     */
    boolean usePin;

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);
        Customization.EVENT_ID = PreferencesUtil.getInt("EVENT_ID");
        Customization.setAPI_VERSION(PreferencesUtil.getString("API_VERSION"));
        int color = PreferencesUtil.getInt("COLOR");
        ActionBarUtil.analizeColor(color);

        // Integer.toHexString keeps the alpha byte but drops leading zeros. For example,
        // 0xFF3366CC gives #ff3366cc, while 0x003366CC gives #3366cc.
        Customization.setActionbarBackground("#" + Integer.toHexString(color));

        // Each base ends with CLIENT_ID and a slash, so callers append the event id and file name
        // directly.
        Customization.STATIC_USER = "http://images.event-host.example/people/"+Customization.CLIENT_ID+"/";
        Customization.STATIC_SPONSOR = "http://images.event-host.example/sponsor/"+Customization.CLIENT_ID+"/";
        Customization.STATIC_ICON = "http://images.event-host.example/menuicon/"+Customization.CLIENT_ID+"/";

        con = this;

        // requestWindowFeature must come before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash);
        LinearLayout background = (LinearLayout) findViewById(R.id.splash_background);
        TextView title = (TextView) findViewById(R.id.splash_title);
        TextView subtitle = (TextView) findViewById(R.id.splash_subtitle);
        ImageView icon = (ImageView) findViewById(R.id.splash_icon);

        background.setBackgroundColor(color);

        // A light action bar background gets the dark font, and every other theme type gets the
        // light font.
        if (Customization.getThemeType() == ActionBarUtil.LIGHT_AB_BACKGROUND) {
            title.setTextColor(getResources().getColor(R.color.actiobar_dark_font));
            subtitle.setTextColor(getResources().getColor(R.color.actiobar_dark_font));
        } else {
            title.setTextColor(getResources().getColor(R.color.actiobar_light_font));
            subtitle.setTextColor(getResources().getColor(R.color.actiobar_light_font));
        }

        title.setText(PreferencesUtil.getString("TITLE"));
        subtitle.setText(PreferencesUtil.getString("SUBTITLE"));

        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        // The icon path is STATIC_ICON, then the event id, then 150.jpg; for event 7 it ends in
        // 7/150.jpg. The bundled app icon is passed as the placeholder.
        String imgurl = Customization.STATIC_ICON + Customization.EVENT_ID
                + "/" + "150" + ".jpg";
        ImageManager.getInstance().getImage(icon, imgurl, PreferencesUtil.getInt("MENU_ICON_TIMESTAMP"), placeholder);

        SDCardManager.getInstance().removeAllOldFiles();
        //pin
        String url = NetworkUtils.USE_PIN_SERVICE;

        // A stored id below zero means no signed-in user.
        int userid = PreferencesUtil.getInt("USER_ID");
        if (userid < 0) {

            // When the Intent carries usepin, its value is used without a network call, and
            // service is set at once so the handler can leave after its delay.
            if (getIntent().hasExtra("usepin")) {
                service = true;
                usePin = getIntent().getBooleanExtra("usepin", false);
            } else {
                WebServiceClient.doPost(url, new HashMap<String, String>(),
                        new WebServiceCallback(url));
            }
        } else {
            logged = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The 2-second wait starts at each onResume, not in onCreate.
        SplashHandler mHandler = new SplashHandler();
        mHandler.sendMessageDelayed(new Message(), 2000);
    }

    public class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // A signed-in user always goes to MainActivity. A new user leaves only if the pin
            // decision has already arrived; otherwise time is set so that the callback leaves
            // instead.
            if (logged) {
                startActivity(new Intent(con, MainActivity.class));
                finish();
            } else if (service) {
                if (usePin) {
                    startActivity(new Intent(con, PinActivity.class));
                } else {
                    startActivity(new Intent(con, WelcomeActivity.class));
                }

                finish();
            }
            time = true;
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

            // A valid reply is converted to a string and parsed for the use-pin flag. An invalid
            // one goes to onError with the parser's message and ends in the same reload dialog as
            // a network failure.
            boolean isOk = parser.isValid(response);
            try {
                if (isOk) {
                    String resultString = WebServiceClient.convertResponseToString(response);

                    usePin = parser.usePin(resultString);

                    // If the delay has already passed, this reply is the second event, so it
                    // starts the next screen itself; service is set either way for the handler.
                    if (time) {

                        if (usePin) {
                            startActivity(new Intent(con, PinActivity.class));
                        } else {
                            startActivity(new Intent(con, WelcomeActivity.class));
                        }

                        finish();
                    }

                    service = true;
                } else {
                    onError(new Exception(parser.getError(response).getMessage()));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(Exception exception) {

            if (exception instanceof Exception) {

                // There is no progress dialog on this screen, so the warning opens directly.
                // Reload repeats the empty post with a fresh callback.
                final WarningDialog dialog = new WarningDialog(SplashActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));

                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
                        dialog.dismiss();
                    }
                });

            }
        }
    }
}
