/*
 * Shows one conference person's profile. onCreate resolves the person from the intent's "ID"
 * extra, using either the static attendee field or the App person map. initGui then binds the
 * views, and initProfileGui fills the text, wires the email, call, add-contact and private-message
 * buttons, and loads the avatar. While the activity lives, a broadcast receiver registered in
 * onCreate and unregistered in onDestroy shows an animated in-app banner for incoming private
 * messages and news, and NotificationHandler hides it five seconds later. Flurry analytics
 * sessions open in onStart and close in onStop.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Person;
import com.talnomex.conferencepef.R;

public class ProfileActivity extends SherlockActivity {

    /**
     * Read from the intent's "ID" extra: -1 means no id was passed, -5 selects the static
     * attendee, and any other value is a key into App.getPersonMap().
     */
    private int userId;
    private Bitmap placeholder;
    private Person person;
    private TextView nick;
    private TextView desc;
    private TextView position;
    private TextView company;
    private TextView avatarLabel;
    private Button emailBtn;
    private Button phoneBtn;
    private Button addContactBtn;
    private Button privateMsgBtn;
    private ImageButton avatarImgBtn;
    /**
     * Image version passed to ImageManager; it comes from the intent's "timestamp" extra (default
     * 0) and is replaced by the attendee's own timestamp in the -5 case.
     */
    private int userImageTimestamp;
    public SlidingMenu sm;
    protected ListFragment mFrag;
    private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
    private Fragment mContent;
    /**
     * Consulted only when the intent's ID is -5, in place of the person map lookup.
     */
    public static Person attendee;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Extra-large screens may rotate freely; all others are locked to portrait before the
        // layout is created.
        if (Util.isIfXlarge())
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The theme is applied before super.onCreate and setContentView so the action bar and
        // inflated views pick it up.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_profile);

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.action_bar_bcg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profile_title);
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        // Only broadcasts from senders holding this package's C2D_MESSAGE permission are
        // delivered; the registration is undone in onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);

        // Decoded once and handed to ImageManager as the image shown until the avatar arrives.
        placeholder = BitmapFactory.decodeResource(getResources(),
                R.drawable.user_picture_placeholder);

        userId = this.getIntent().getIntExtra("ID", -1);
        userImageTimestamp = getIntent().getIntExtra("timestamp", 0);
        // With no "ID" extra, or with an id missing from the map, person stays null, initGui is
        // skipped, and the layout is shown unfilled.
        if (userId != -1) {
            if (userId == -5) {
                person = attendee;
                // the static attendee is gone when the process was recreated
                if (person != null)
                    userImageTimestamp = person.getImageTimestamp();
            } else
                person = App.getPersonMap().get(userId);
        }
        if (person != null)
            initGui();
        // Counted on every creation, including recreation after rotation on extra-large screens.
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Profile view");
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the library's abs__home id close the screen as up
        // navigation; the method returns false in every case.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case com.slidingmenu.lib.R.id.abs__home:
                finish();
                break;
        }
        return false;
    }

    /**
     * Method initialize GUI.
     */
    private void initGui() {

        // Lookups are valid only after setContentView in onCreate, which is why initGui runs after
        // it.
        nick = (TextView) findViewById(R.id.user_profile_nick_text);
        desc = (TextView) findViewById(R.id.user_profile_desc_text);
        position = (TextView) findViewById(R.id.user_profile_position_text);
        company = (TextView) findViewById(R.id.user_profile_company_text);
        avatarLabel = (TextView) findViewById(R.id.user_profile_avatar_label);
        emailBtn = (Button) findViewById(R.id.user_profile_email_btn);
        phoneBtn = (Button) findViewById(R.id.user_profile_phone_btn);
        addContactBtn = (Button) findViewById(R.id.user_profile_add_contact_btn);
        privateMsgBtn = (Button) findViewById(R.id.user_profile_private_msg_btn);
        avatarImgBtn = (ImageButton) findViewById(R.id.user_profile_avatar_img_btn);

        System.err.println("person isprivatemsgpublic: "+person.isPrivateMsgPublic());
        // The message button follows the person's privacy flag here; initProfileGui can still hide
        // it again for speakers.
        if (!person.isPrivateMsgPublic()) {
            privateMsgBtn.setVisibility(View.GONE);
        }else{
            privateMsgBtn.setVisibility(View.VISIBLE);
        }
        initProfileGui();
    }

    /**
     * Method initialize the current Person's (user) info.
     */
    private void initProfileGui() {

        nick.setText(person.getFirstName() + " " + person.getLastName());
        desc.setText(person.getDesc());
        position.setText(person.getPosition());
        company.setText(person.getCompany());

        // An empty email hides the button instead of leaving a blank, clickable one.
        if (person.getEmail().length() > 0) {

            emailBtn.setText(person.getEmail());
            emailBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    try {
                        // Any exception from starting the chooser target, such as no activity
                        // handling the intent, is caught and logged, so the tap then does nothing.
                        Intent emailIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[] { person.getEmail() });
                        emailIntent.setType("plain/text");

                        startActivity(emailIntent);

                    } catch (Exception e) {
                        Log.e("com.talnomex.conference", "Error", e);
                    }
                }
            });
        } else {
            emailBtn.setVisibility(View.GONE);
        }

        if (person.getPhone().length() > 0) {

            phoneBtn.setText(person.getPhone());
            phoneBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // On devices without telephony the tap does nothing, because no call intent is
                    // built.
                    PackageManager pm = getPackageManager();
                    boolean hasTelephony = pm
                            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

                    try {
                        if (hasTelephony) {
                            String number = "";
                            // Keeps digits, and a '+' only if nothing has been kept yet. For
                            // example, "+48 (12) 345-67" gives "+481234567", and "1+2" gives "12".
                            for (int i = 0; i < person.getPhone().length(); i++) {
                                if (Character
                                        .isDigit(person.getPhone().charAt(i))
                                        || (person.getPhone().charAt(i) == '+' && number.length() == 0)) {
                                    number += person.getPhone().charAt(i);
                                }
                            }

                            // ACTION_CALL places the call directly and needs the CALL_PHONE
                            // permission; a refusal surfaces as an exception, which is caught
                            // below.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + number.trim()));
                            startActivity(intent);

                        }

                    } catch (Exception e) {
                        Log.e("com.talnomex.conference", "Error", e);
                    }
                }
            });
        } else {
            phoneBtn.setVisibility(View.GONE);
        }

        addContactBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uses the same digit filter as the call button. This button is wired even when
                // the phone is empty, in which case an empty number is inserted.
                String number = "";
                for (int i = 0; i < person.getPhone().length(); i++) {
                    if (Character.isDigit(person.getPhone().charAt(i))
                            || (person.getPhone().charAt(i) == '+' && number.length() == 0)) {
                        number += person.getPhone().charAt(i);
                    }
                }

                // Opens the system contact editor prefilled with name, email, phone, company and
                // job title; nothing is saved until the user confirms there.
                Intent addContactIntent = new Intent(Intents.Insert.ACTION,
                        Contacts.CONTENT_URI);
                addContactIntent.putExtra(Intents.Insert.NAME, person
                        .getFirstName() + " " + person.getLastName());
                addContactIntent.putExtra(Intents.Insert.EMAIL, person
                        .getEmail());
                addContactIntent
                        .putExtra(Intents.Insert.PHONE, number);
                addContactIntent.putExtra(Intents.Insert.COMPANY, person
                        .getCompany());
                addContactIntent.putExtra(Intents.Insert.JOB_TITLE, person
                        .getPosition());
                startActivity(addContactIntent);
            }
        });

        // Any type other than attendee is labeled as a speaker.
        if (person.getType() == Person.PersonTypeAttendee) {
            avatarLabel.setText(getResources().getString(R.string.attendee));
        } else {
            avatarLabel.setText(getResources().getString(R.string.speaker));
        }

        // For both speaker types every contact action is hidden, overriding the visibility set
        // earlier for email, phone and private messages.
        if (person.getType() == Person.PersonTypeSpeaker
                || person.getType() == Person.PersonTypeSpeakerFeatured) {
            addContactBtn.setVisibility(View.GONE);
            phoneBtn.setVisibility(View.GONE);
            emailBtn.setVisibility(View.GONE);
            privateMsgBtn.setVisibility(View.GONE);
        }

        // Requests an avatar sized 50dp in pixels. At density 2.0 this gives 100, so the URL ends
        // in "/100x100.jpg".
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, getResources().getDisplayMetrics());
        String url = Customization.STATIC_USER + person.getId() + "/" + px
                + "x" + px + ".jpg";
        // The avatar is fetched through ImageManager into the image button, with the placeholder
        // and the resolved timestamp passed along.
        ImageManager.getInstance().getImage(avatarImgBtn, url,
                userImageTimestamp, placeholder, true);

        privateMsgBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The conversation screen receives the same "id", "name" and "image_timestamp"
                // extras that the message banner sends.
                Intent intent = new Intent(ProfileActivity.this,
                        PrivateConversationActivity.class);
                intent.putExtra("id", person.getId());
                intent.putExtra("name", person.getFirstName() + " "
                        + person.getLastName());
                intent.putExtra("image_timestamp", person.getImageTimestamp());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Exceptions from unregistering are swallowed, so super.onDestroy always runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Broadcast receiver showing in-app notifications for incoming messages.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // Type 1 is a private message and type 3 is news; any other type is ignored. The
            // extras bundle must be present.
            int msgType = intent.getExtras().getInt("type");

            // Private messages
            if (msgType == 1) {

                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt(
                        "image_timestamp");
                String msgBody = intent.getExtras().getString("body");

                // The same banner views serve both message types, and the click listener is
                // replaced on each broadcast, so a tap acts on the latest message.
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Extra-large screens route through MainActivity with the sender id and
                        // CLEAR_TOP and leave the banner as it is. Other screens open the
                        // conversation directly and hide the banner first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context,
                                    MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent notificationIntent = new Intent(context,
                                    PrivateConversationActivity.class);
                            notificationIntent.putExtra("id", personId);
                            notificationIntent.putExtra("name", personName);
                            notificationIntent.putExtra("image_timestamp",
                                    imageTimestamp);
                            notificationBtn.setVisibility(View.GONE);
                            startActivity(notificationIntent);
                        }
                    }
                });

                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.notification));
                // A new handler per broadcast hides the banner 5000 ms after this message arrives.
                // It is created on the receiver's main thread, so the hide runs on the UI thread.
                NotificationHandler nh = new NotificationHandler(
                        notificationBtn);
                nh.sendMessageDelayed(new Message(), 5000);

            }

            // News
            else if (msgType == 3) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent notificationIntent = new Intent(context,
                                NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });

                // News banners use a fixed header from resources, with the broadcast message as
                // the body.
                notifTitle.setText(context.getResources().getString(
                        R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.notification));
                NotificationHandler nh = new NotificationHandler(
                        notificationBtn);
                nh.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    /**
     * Handler bound to the creating thread's looper; any message it receives hides the single view
     * it was built with.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
        }

        @Override
        public void handleMessage(Message msg) {
            this.v.setVisibility(View.GONE);
        }
    }
}
