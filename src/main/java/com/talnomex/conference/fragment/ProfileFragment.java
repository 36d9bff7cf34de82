/*
 * Shows one person's profile: name, description, position, company and avatar, plus buttons to
 * email, call, add a contact and open a private conversation. The person comes from the userId
 * given to a constructor: -5 takes the static attendee, other ids are looked up in
 * App.getPersonMap(), and -1 fills nothing. onCreateView resolves the person and only then runs
 * initGui, which finds the views and calls initProfileGui to fill them and wire the buttons.
 * Speakers get no contact or message buttons.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.conferencepef.R;

public class ProfileFragment extends SherlockFragment {
	
	View main;
	private Person person;
	/**
	 * -1 means no person is selected, and -5 selects the static attendee.
	 */
	private int userId = -1;
	/**
	 * Must be set before a fragment built with userId -5 creates its view; it is read only then.
	 */
	public static Person attendee;
	/**
	 * Passed to ImageManager with the avatar URL; it stays 0 unless a constructor or the static
	 * attendee provides it.
	 */
	private int userImageTimestamp = 0;
	
	private TextView nick;
	private TextView position;
	private TextView company;
	private TextView desc;
	
	private Button privateMsgBtn;
	private Button emailBtn;
	private Button phoneBtn;
	private Button addContactBtn;
	
	private ImageButton avatarImgBtn;
	private TextView avatarLabel;
	
	private Bitmap placeholder;
	
	protected ListFragment mFrag;
	public SlidingMenu sm;
	private Fragment mContent;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
    
    /**
     * Leaves userId at -1, so the view is inflated but never filled.
     */
    public ProfileFragment() {
    	
    }
	
	public ProfileFragment(final int userId) {
		this.userId = userId;
	}
	
	public ProfileFragment(final int userId, final int imgTimestamp) {
		this.userId = userId;
		userImageTimestamp = imgTimestamp;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.user_profile, container, false);
		
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.user_picture_placeholder);
		
		if (userId != -1) {
			// -5 selects the statically set attendee
			if (userId == -5) {
				person = attendee;
				// The timestamp from the attendee overrides any value passed to the constructor; the
				// static attendee is gone when the process was recreated.
				if (person != null)
					userImageTimestamp = person.getImageTimestamp();
			} else {
				// An id missing from the map leaves person null, and the layout is returned
				// unfilled.
				person = App.getPersonMap().get(userId);
			}
		}

		if (person != null)
			initGui();
		
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		
		// The retained instance keeps userId and person across configuration changes; onCreateView
		// still runs again and rebuilds the views.
		setRetainInstance(true);
	}
	
	private void initGui() {

		nick = (TextView) main.findViewById(R.id.user_profile_nick_text);
		desc = (TextView) main.findViewById(R.id.user_profile_desc_text);
		position = (TextView) main.findViewById(R.id.user_profile_position_text);
		company = (TextView) main.findViewById(R.id.user_profile_company_text);
		avatarLabel = (TextView) main.findViewById(R.id.user_profile_avatar_label);
		
		emailBtn = (Button) main.findViewById(R.id.user_profile_email_btn);
		phoneBtn = (Button) main.findViewById(R.id.user_profile_phone_btn);
		addContactBtn = (Button) main.findViewById(R.id.user_profile_add_contact_btn);
		privateMsgBtn = (Button) main.findViewById(R.id.user_profile_private_msg_btn);
		
		avatarImgBtn = (ImageButton) main.findViewById(R.id.user_profile_avatar_img_btn);
		
		// The message button shows only when the person allows private messages; speakers lose it
		// later anyway.
		if (!person.isPrivateMsgPublic()) {
			privateMsgBtn.setVisibility(View.GONE);
		}
		
		
		initProfileGui();
	}

	private void initProfileGui() {
		nick.setText(person.getFirstName() + " " + person.getLastName());
				
		desc.setText(person.getDesc());
		position.setText(person.getPosition());
		company.setText(person.getCompany());
		
		// Requires a non-null email; an empty one hides the button.
		if (person.getEmail().length() >0) {
			emailBtn.setText(person.getEmail());
			
			emailBtn
			.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							try {
								// Exceptions are logged and the tap does nothing; for example,
								// ActivityNotFoundException is thrown when no app handles the
								// send.
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					               emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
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
			phoneBtn
					.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								// Devices without telephony ignore the tap.
								boolean has_phone = getActivity().getPackageManager()
					                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
				                if (has_phone) {
				                    try {
				                    	String phone = "";
				                    	// Keeps digits and a leading plus, so "+48 123-456" becomes
				                    	// "+48123456".
				                    	for (int i = 0; i<person.getPhone().length(); i++) {
				                    		if (Character.isDigit(person.getPhone().charAt(i))
				                    				|| (person.getPhone().charAt(i) == '+' && phone.length() == 0))
				                    			phone += person.getPhone().charAt(i);
				                    	}
				                        // ACTION_CALL dials at once; without the call permission,
				                        // startActivity throws a SecurityException, which is
				                        // logged.
				                        Intent intent = new Intent(Intent.ACTION_CALL);
				                        intent.setData(Uri.parse("tel:"
				                                + phone.trim()));
				                        startActivity(intent);
				                    } catch (Exception e) {
				                    	Log.e("com.talnomex.conference", "Error", e);
				                    }
				                }
							} catch (Exception e) {
								Log.e("com.talnomex.conference", "Error", e);
							}
							
							
						}
					});
		} else {
			phoneBtn.setVisibility(View.GONE);
		}
			
		addContactBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same phone as the call button, digits and a leading plus; an empty phone gives an
				// empty number field.
				String phone = "";
            	for (int i = 0; i < person.getPhone().length(); i++) {
            		if (Character.isDigit(person.getPhone().charAt(i))
            				|| (person.getPhone().charAt(i) == '+' && phone.length() == 0))
            			phone += person.getPhone().charAt(i);
            	}
            	
                // Opens the system contact editor prefilled with name, email, phone, company and
                // job title.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName() + " " + person.getLastName());
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, person.getCompany());
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, person.getPosition());
                
                startActivity(intent);
			}
		});

		// Only the attendee type is labelled "Attendee"; every other type, featured speakers
		// included, gets "Speaker".
		if (person.getType() == Person.PersonTypeAttendee)
			avatarLabel.setText("Attendee");
		else
			avatarLabel.setText("Speaker");
		
		// Runs after the email and phone checks, so speakers lose these buttons whatever their
		// data.
		if (person.getType() == Person.PersonTypeSpeaker
				|| person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}
		
		// 50 dp in pixels, truncated: density 2.0 gives 100, so the URL ends in "/100x100.jpg",
		// and density 1.5 gives 75.
		final int size = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50,
				getResources().getDisplayMetrics());

		final String url = Customization.STATIC_USER + person.getId()
				+ "/" + size + "x" + size + ".jpg";
		
		// The placeholder bitmap is shown until the image is loaded.
		ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp,
				placeholder, true);
		
		privateMsgBtn
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends the id, name and image_timestamp extras that the conversation screen
					// reads.
					final Intent conversation = new Intent(getActivity(), PrivateConversationActivity.class);
					
					conversation.putExtra("id", person.getId());
					conversation.putExtra("name", person.getFirstName() + " " + person.getLastName());
					conversation.putExtra("image_timestamp", person.getImageTimestamp());
					
					startActivity(conversation);
				}
			});

	}
	
	/**
	 * Hides the given view when any message arrives, on the looper of the thread that built the
	 * handler.
	 */
	public class NotificationHandler extends Handler
    {
        View v;

        public NotificationHandler(View v) {
            super();
            this.v = v;
        }
        
        @Override
        public void handleMessage(Message msg) {

            v.setVisibility(View.GONE);
        }
    }
}
