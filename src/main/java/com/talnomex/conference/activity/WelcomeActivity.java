/*
 * Each sign-in screen is started for a result and receives the PIN from the extra, which is null
 * when the starting intent carried none. The terms screen is started plainly because its result is
 * not used. A result code 2 from a sign-in is passed up through setResult before this screen
 * finishes, so PinActivity closes as well.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conferencepef.R;

/**
 * Offers the ways in: sign in with e-mail and password, sign in with LinkedIn, and the terms of
 * service. The event PIN, when there is one, is handed on to the sign-ins.
 */
public class WelcomeActivity extends SherlockActivity {

    String pin;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Large screens may rotate, while others stay in portrait; this is set before
        // super.onCreate, like the theme.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.welcome_title);
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        // The PIN is read once here and reused by both sign-in buttons.
        pin = getIntent().getStringExtra("pin");

        initGui();

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Welcome view");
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

        Button signIn = (Button) findViewById(R.id.welcome_sign_in);
        Button linkedIn = (Button) findViewById(R.id.welcome_linkedin);
        Button terms = (Button) findViewById(R.id.welcome_terms);

        signIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
                intent.putExtra("pin", pin);
                // Both sign-ins share request code 0. onActivityResult looks only at the result
                // code, not at which screen returned.
                startActivityForResult(intent, 0);
            }
        });

        linkedIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LinkedInActivity.class);
                intent.putExtra("pin", pin);
                startActivityForResult(intent, 0);
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started without a result, so closing the terms screen returns here with nothing
                // changed.
                startActivity(new Intent(WelcomeActivity.this, TermsOfServiceActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {
            // Passing 2 upwards before finish lets the screen that started this one close in the
            // same chain; other results leave the choices open.
            setResult(2);
            finish();
        }
    }
}
