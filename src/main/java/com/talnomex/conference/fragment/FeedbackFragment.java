/*
 * Shows three feedback buttons (overall, panel ratings, additional questions) and enables them
 * only after feedback data has been parsed. onCreateView disables the buttons, shows a progress
 * dialog and starts loadData's GET request. WebServiceCallback then either enables the buttons or,
 * on failure, falls back to readOfflineState's cached feedback.json before offering a reload
 * dialog. The loading flag keeps the reload button from starting a second request while one is
 * running. On a two-pane MainActivity, clicks swap the details fragment and move the highlighted
 * cell background; on phones they start a full-screen activity.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.QuestionsActivity;
import com.talnomex.conference.activity.RatesActivity;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FeedbackFragment extends SherlockFragment {

	Button overall, ratepanels, additional;
	/**
	 * Set when a request starts and cleared only in onError; the reload button acts only while it
	 * is false.
	 */
	private boolean loading = false;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the options menu off, the framework does not call onCreateOptionsMenu, so
		// schedule_menu is not shown.
		setHasOptionsMenu(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.feedback, container, false);

		overall = (Button) v.findViewById(R.id.feedback_overall);
		ratepanels = (Button) v.findViewById(R.id.feedback_rate);
		additional = (Button) v.findViewById(R.id.feedback_additional);

		overall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Clicks do nothing when the host is not MainActivity.
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null) {
						// The overall button passes 1 and the additional button passes 2, both to
						// the fragment here and as the "type" extra on phones.
						QuestionsListFragment fragment = new QuestionsListFragment(
								1);
						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();

						// Each of the three listeners gives the clicked button its highlighted
						// drawable and resets the other two to selectors, so only one cell looks
						// selected.
						overall.setBackgroundResource(R.drawable.cell_top_highlighted);
						ratepanels
								.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						additional
								.setBackgroundResource(R.drawable.selector_btn_cell_bottom);

					} else {
						Intent intent = new Intent(getActivity(),
								QuestionsActivity.class);
						intent.putExtra("type", 1);
						getActivity().startActivity(intent);
					}
				}

			}
		});

		ratepanels.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();

					if (main.contentDetails != null) {
						RatesFragment fragment = new RatesFragment();
						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();

						overall.setBackgroundResource(R.drawable.selector_btn_cell_top);
						ratepanels
								.setBackgroundResource(R.drawable.cell_middle_highlighted);
						additional
								.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
					} else {
						Intent intent = new Intent(getActivity(),
								RatesActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		additional.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null) {
						QuestionsListFragment fragment = new QuestionsListFragment(
								2);
						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();

						overall.setBackgroundResource(R.drawable.selector_btn_cell_top);
						ratepanels
								.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						additional
								.setBackgroundResource(R.drawable.cell_bottom_highlighted);

					} else {
						Intent intent = new Intent(getActivity(),
								QuestionsActivity.class);
						intent.putExtra("type", 2);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		// The buttons stay inert until onResponseReceived or readOfflineState parses feedback
		// successfully.
		overall.setClickable(false);
		additional.setClickable(false);
		ratepanels.setClickable(false);
		
		progressDialog = new ProgressDialog(getActivity());
		// The dialog is dismissed when the reply arrives or the request fails.
		progressDialog.show();
		// The message is set after show(); the dialog is created without one.
		progressDialog.setMessage("Getting data...");

		loadData();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// //////// Menu /////////////

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.schedule_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This item is consumed with no action, and the menu is disabled anyway in onCreate.
		case R.id.schedule_now:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	private void loadData() {
		final String url = NetworkUtils.FEEDBACK_SERVICE;

		loading = true;
		// Each request gets its own callback that remembers the URL, so a later reload can repeat
		// it.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// A null result means the reply did not parse as feedback; the same bytes are then
			// parsed as an error for the toast.
			Feedback feedback = parser.getFeedback(response);

			if (feedback != null) {
				overall.setClickable(true);
				additional.setClickable(true);
				ratepanels.setClickable(true);

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					// On the two-pane layout, the overall question list opens by default with its
					// cell highlighted, as if overall had been clicked.
					if (main.contentDetails != null) {
						QuestionsListFragment fragment = new QuestionsListFragment(
								1);
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();

						overall.setBackgroundResource(R.drawable.cell_top_highlighted);
					}
				} 
				progressDialog.dismiss();
				

			} else {
				progressDialog.dismiss();
				// The application context is used for the toast, so it does not depend on the
				// fragment's activity.
				Toast.makeText(App.getContext(), parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// fall back to the cached copy before showing an error
			loading = false;
			progressDialog.dismiss();
			// If the cached file exists, it is treated as handled even when its content fails to
			// parse, and no error dialog is shown; nor is one once the fragment has left its screen.
			if (readOfflineState() || !(exception instanceof Exception) || getActivity() == null)
				return;

			final WarningDialog dialog = new WarningDialog(getActivity(),
					"Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Repeated taps while a reload is running are ignored and leave the dialog
					// open.
					if (loading == false) {
						loading = true;
						progressDialog.show();
						// The new callback sends a second failure through this same path, so
						// cached data or the dialog appear again.
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}

				}
			});
		}
	}

	private boolean readOfflineState() {
		// The cached copy is read from the app's content directory under a fixed name.
		String fileName = SDCardUtil.getContentDir(App.getContext())
				+ "/feedback.json";
		File file = new File(fileName);

		if (!file.exists())
			return false;

		try {
			FileInputStream fis = new FileInputStream(file);

			// The file is read in 1024-byte chunks: a 2500-byte file takes reads of 1024, 1024 and
			// 452 bytes before read returns -1.
			byte[] buf = new byte[1024];
			int n;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			try {
				while ((n = fis.read(buf)) != -1) {
					bos.write(buf, 0, n);
					System.out.println("read " + n + " bytes,");
				}
			} catch (IOException e) {
			}

			byte[] bytes = bos.toByteArray();
			
			JSonParser parser = new JSonParser();
			Feedback feedback = parser.getFeedback(bytes);

			// Same enabling and default-pane steps as a live reply, so offline and online data end
			// in the same screen state.
			if (feedback != null) {
				overall.setClickable(true);
				additional.setClickable(true);
				ratepanels.setClickable(true);

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null) {
						QuestionsListFragment fragment = new QuestionsListFragment(
								1);
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();

						overall.setBackgroundResource(R.drawable.cell_top_highlighted);
					}
				}
			}

			return true;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		return false;
	}

}
