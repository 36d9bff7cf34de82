/*
 * Shows the event information menu: four buttons (about, directions, contacts, sponsors) and an
 * image that shows either the main sponsor or the event icon. Creating the view disables the
 * buttons, shows a progress dialog and starts a web request whose callback parses the data with
 * JSonParser, enables the buttons, rebinds directions by place count, finds the main sponsor and
 * loads its image. A layout listener on the avatar and the response callback share imgWidth,
 * imgHeight, mainSponsorId and imageLoaded, so the image loads whichever order they arrive in.
 * When the activity has a details pane, buttons replace the fragment in it; otherwise they start a
 * separate activity.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoContactsActivity;
import com.talnomex.conference.activity.EventInfoDirectionsActivity;
import com.talnomex.conference.activity.EventInfoPlaceActivity;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class EventInfoFragment extends SherlockFragment {
	private Button about;
	private Button directions;
	private Button contacts;
	private Button sponsors;
	private ImageButton mainSponsor;
	private ImageButton avatar;
	private FrameLayout mainSponsorLayout;
	private ProgressDialog progressDialog;

	private Bitmap placeholder;
	private Resources res;
	/**
	 * Set to true when a request starts and cleared only in onError; the reload button checks it
	 * so a second tap cannot start a second request.
	 */
	private boolean loading = false;
	/**
	 * Set once an image request has gone to ImageManager, so the layout listener does not repeat
	 * it on later layout passes.
	 */
	private boolean imageLoaded = false;
	/**
	 * -1 until a response names a main sponsor; then it holds that sponsor's id, or -2 when none
	 * was found and the icon was loaded instead.
	 */
	private int mainSponsorId = -1;
	/**
	 * Both stay -1 until the first layout pass measures the avatar; the response callback loads an
	 * image only once they are 0 or more.
	 */
	private int imgWidth = -1;
	private int imgHeight = -1;
	/**
	 * Reset on each new view and set once the about fragment has been placed in the details pane,
	 * so the response does not place it again.
	 */
	private boolean aboutLoaded = false;
	/**
	 * Which button is highlighted in the details pane: 1 about, 2 directions, 3 contacts, 4
	 * sponsors, -1 none. A click on the button already selected does nothing.
	 */
	int selected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		res = getResources();
		// Decoded once here and passed to every image request as the image shown until the
		// download finishes.
		placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);
	}

	/**
	 * Shared by onCreateView and the response callback, so the handler is attached in whichever
	 * runs once mainSponsorId is positive.
	 */
	private final View.OnClickListener openMainSponsor = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), EventInfoSponsorDetailsActivity.class);
			intent.putExtra("sponsor_id", mainSponsorId);
			getActivity().startActivity(intent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.info, container, false);
		
		aboutLoaded = false;
		avatar = (ImageButton) v.findViewById(R.id.event_info_sponsor_avatar);
		mainSponsor = (ImageButton) v.findViewById(R.id.event_info_sponsor_avatar_clickable);
		mainSponsorLayout = (FrameLayout) v.findViewById(R.id.event_info_sponsor_avatar_layout);


		// mainSponsorId only becomes positive after a response has been parsed; on a fresh view the
		// response attaches the click handler.
		if (mainSponsorId > 0) {
			mainSponsor.setClickable(true);
			mainSponsor.setOnClickListener(openMainSponsor);
		}

		
		ViewTreeObserver vto = avatar.getViewTreeObserver();
		// The listener is never removed, so it runs on every layout pass; each pass refreshes the
		// stored size, but imageLoaded limits it to a single image request.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				imgWidth = avatar.getWidth();
				imgHeight = avatar.getHeight();
				// When layout comes before the response, mainSponsorId is still -1, so the event
				// icon loads here; the response then loads the sponsor image anyway, because its
				// check ignores imageLoaded.
				if (imageLoaded == false && mainSponsorId >= 0) {
					// For example, sponsor 12 on an avatar 240 pixels wide gives the
					// STATIC_SPONSOR prefix followed by 12/240.jpg.
					String url = Customization.STATIC_SPONSOR + mainSponsorId + "/"
							+ avatar.getWidth() + ".jpg";
					ImageManager.getInstance().getImage(avatar, url, mainSponsorId, placeholder);
					imageLoaded = true;
				} else if(imageLoaded == false && mainSponsorId <0){
					String imgurl = Customization.STATIC_ICON + Customization.EVENT_ID + "/" + avatar.getWidth() + ".jpg";
					ImageManager.getInstance().getImage(avatar, imgurl, PreferencesUtil.getInt("MENU_ICON_TIMESTAMP"), placeholder);
					mainSponsor.setClickable(false);
					imageLoaded = true;
				}
			}
		});
		
		about = (Button) v.findViewById(R.id.event_info_about_btn);
		
		// In two-pane mode with event info already held by App, the about page is shown right away
		// rather than after the request.
		if(getActivity() instanceof MainActivity){
			final MainActivity main = (MainActivity)getActivity();
			if(main.contentDetails !=null && App.getEventInfo()!=null && selected != 1){
				final EventInfoAboutFragment fragment = new EventInfoAboutFragment();
				main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
				aboutLoaded = true;
				about.setBackgroundResource(R.drawable.cell_top_highlighted);
				selected = 1;
			}			
		}

		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					// A non-null contentDetails means the details pane exists, so the page is
					// swapped in beside the menu; otherwise it opens full screen as an activity.
					if(main.contentDetails !=null){
						if(selected!=1){
							EventInfoAboutFragment fragment = new EventInfoAboutFragment();
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
							// The chosen button gets its highlighted background and the other
							// three get their normal selectors, according to their top, middle or
							// bottom position.
							about.setBackgroundResource(R.drawable.cell_top_highlighted);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							selected = 1;
						}	
						
					}else{
						Intent intent = new Intent(getActivity(), EventInfoAboutActivity.class);
						getActivity().startActivity(intent);
					}
				}			

			}
		});
		directions = (Button) v.findViewById(R.id.event_info_directions_btn);
		directions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails !=null){
						if(selected!=2){
							EventInfoDirectionsFragment fragment = new EventInfoDirectionsFragment();
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							selected =2;
						}						
					}else{
						Intent intent = new Intent(getActivity(), EventInfoDirectionsActivity.class);
						getActivity().startActivity(intent);
					}
				}

			}
		});
		contacts = (Button) v.findViewById(R.id.event_info_contact_btn);
		contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails !=null){
						if(selected!=3){
							EventInfoContactsFragment fragment = new EventInfoContactsFragment();
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.cell_middle_highlighted);
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							selected =3;
						}
						
					}else{
						Intent intent = new Intent(getActivity(), EventInfoContactsActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		sponsors = (Button) v.findViewById(R.id.event_info_sponsors_btn);
		sponsors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails !=null){
						if(selected!=4){
							EventInfoSponsorsFragment fragment = new EventInfoSponsorsFragment();
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();			
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							sponsors.setBackgroundResource(R.drawable.cell_bottom_highlighted);
							selected = 4;
						}									
					}else{
						Intent intent = new Intent(getActivity(), EventInfoSponsorsActivity.class);
						getActivity().startActivity(intent);					
					}
				}				
			}
		});
		// These must follow the setOnClickListener calls above, because setting a listener makes
		// an Android view clickable again; the buttons stay inert until data is parsed online or
		// read offline.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		mainSponsor.setClickable(false);
		// The dialog is dismissed in onResponseReceived when parsing succeeds, or in onError, which
		// also handles a response that does not parse.
		progressDialog = new ProgressDialog(getActivity());			
		// The message is set after show, so the dialog briefly appears before the text arrives.
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		loadData();
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.schedule_now:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadData() {
		int eventInfoVer = 1;
		// the stored version is read but the list is always requested with version 1
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT) {
			PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		// With eventInfoVer fixed at 1, the request is always NetworkUtils.EVENT_SERVICE followed
		// by ?list_version=1.
		String url =  NetworkUtils.EVENT_SERVICE + "?list_version=" + eventInfoVer;
		loading = true;
		// The callback keeps the url so the reload button in onError can repeat the same request.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(final byte[] response) {
			final JSonParser parser = new JSonParser();
			// A null result means the bytes did not parse, and is sent to onError below.
			final EventInfo eventInfo = parser.getEventInfo(response);
			
			if (eventInfo != null) {
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				mainSponsor.setClickable(true);
				
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					// The about page is placed here only if onCreateView did not already do it and
					// no other page was selected meanwhile.
					if(main.contentDetails !=null && App.getEventInfo()!=null && aboutLoaded == false && selected != 1){
						EventInfoAboutFragment fragment = new EventInfoAboutFragment();
						main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
						aboutLoaded = true;
						about.setBackgroundResource(R.drawable.cell_top_highlighted);
						selected = 1;
					}			
				}
				
				// With exactly one place, directions opens that place directly, by id in the pane
				// or as the place_id extra for EventInfoPlaceActivity. With more than one it opens
				// the list, as before. With none, the listener set in onCreateView stays.
				if (eventInfo.getPlaces().size() == 1) {

					directions.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(getActivity() instanceof MainActivity){
								MainActivity mainA = (MainActivity)getActivity();
								if(mainA.contentDetails !=null){
									if(selected!=2){
										EventInfoPlaceFragment fragment = new EventInfoPlaceFragment(eventInfo.getPlaces().get(0).getId());
										mainA.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
										about.setBackgroundResource(R.drawable.selector_btn_cell_top);
										directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										selected =2;
									}						
								}else{
									Intent intent = new Intent(getActivity(), EventInfoPlaceActivity.class);
									intent.putExtra("place_id",eventInfo.getPlaces().get(0).getId());
									startActivity(intent);
								}
							}
						}
					});
				} else if(eventInfo.getPlaces().size() > 1){

					directions.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(getActivity() instanceof MainActivity){
								MainActivity mainA = (MainActivity)getActivity();
								if(mainA.contentDetails !=null){
									if(selected!=2){
										final EventInfoDirectionsFragment fragment = new EventInfoDirectionsFragment();
										mainA.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
										about.setBackgroundResource(R.drawable.selector_btn_cell_top);
										directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										selected = 2;
									}						
								}else{
									Intent intent = new Intent(getActivity(), EventInfoDirectionsActivity.class);
									getActivity().startActivity(intent);
								}
							}

						}
					});
				}
				
				// Lead sponsors come as a list of lists; every entry is checked, so the last one
				// with getIsMain() above 0 wins. For [[id 5, main 0], [id 9, main 1, id 12, main
				// 1]] the result is 12.
				for (List<Sponsor> sponsorList : eventInfo.getLeadSponsors()) {
					for(Sponsor s: sponsorList){
						if (s.getIsMain() > 0){
							mainSponsorId = s.getId();
						}
					}
				}
				// The click handler needs an id above 0, but an image loads for an id of 0 or
				// more, so a sponsor with id 0 would get an image but no handler.
				if (mainSponsorId > 0) {
					mainSponsor.setOnClickListener(openMainSponsor);
				}

				// Runs only if layout has already measured the avatar; otherwise imgWidth is still
				// -1 and the layout listener loads the image later using the id found above.
				if (mainSponsorId >= 0 && imgWidth >= 0 && imgHeight >= 0) {
					String url = Customization.STATIC_SPONSOR + mainSponsorId + "/" + imgWidth + ".jpg";
					ImageManager.getInstance().getImage(avatar, url, mainSponsorId, placeholder);
					imageLoaded = true;
				}
				if(mainSponsorId <0 && imgWidth >= 0 && imgHeight >= 0){
					// Setting -2 keeps the id negative, so no sponsor click handler is attached,
					// and marks that the icon was chosen after the response.
					mainSponsorId = -2;
					String imgurl = Customization.STATIC_ICON + Customization.EVENT_ID + "/" + imgWidth + ".jpg";
					ImageManager.getInstance().getImage(avatar, imgurl, PreferencesUtil.getInt("MENU_ICON_TIMESTAMP"), placeholder);
					mainSponsor.setClickable(false);
					imageLoaded = true;
				}
				// The dialog is dismissed here only on success; loading is not cleared on this
				// path.
				progressDialog.dismiss();
			} else {
				// A response that does not parse is handled like a network failure, so it gets the
				// same offline fallback and reload dialog.
				onError(new Exception("Event info response not parsed"));
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			// loading is cleared first so the reload button's check lets a new request start.
			progressDialog.dismiss();
			// The error dialog appears only when no readable offline copy exists. If one does, the
			// buttons are enabled from the stored data and no message is shown.
			if (!readOfflineState() && exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes only when a request actually starts; while one is
						// running the tap is ignored.
						if (!loading) {
							loading = true;
							progressDialog.show();
							// A fresh callback with the same url is used, so a second failure
							// leads back to this method and may show the dialog again.
							WebServiceClient.doGet(url, new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

	
	
	
	/**
	 * Reads saved offline state from eventinfo.json
	 */
	private boolean readOfflineState() {
		String filename ="";
		
		// The copy is looked up as eventinfo.json in the directory that SDCardUtil gives for the
		// app context.
		filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo.json";

		File file = new File(filename);
		if (file.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];

				try {
					// The file is read in 1024-byte chunks until read returns -1, and each chunk
					// is appended to the byte buffer.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				}

				byte[] bytes = bos.toByteArray();

				// deserialize
				JSonParser parser = new JSonParser();
				
				EventInfo eventInfo = parser.getEventInfo(bytes);
				// Only a successful parse enables the five controls; their listeners stay the ones
				// set in onCreateView.
				if(eventInfo != null){
					
					about.setClickable(true);
					directions.setClickable(true);
					contacts.setClickable(true);
					sponsors.setClickable(true);
					mainSponsor.setClickable(true);
					
				}else{
					return false;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			// True is returned only when the file exists and parses; a missing file, an
			// unparseable file or a FileNotFoundException gives false, and the caller then shows
			// the error dialog.
			return true;
		}

		return false;
	}
}
