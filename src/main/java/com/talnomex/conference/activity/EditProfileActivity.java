/*
 * Lets the user edit their profile (name, position, company, phone, three visibility flags, avatar
 * and password) and exchanges it with the profile web services. Outside the completion flow,
 * onCreate fetches the current profile through readData. WebServiceCallbackRead then fills the
 * fields and the local visibility flags, the checkbox buttons toggle those flags, and saveData
 * posts them back. A new photo comes from the camera (request 3, then crop request 5) or a
 * cropping gallery pick (request 4), is written to fTakePhoto and goes up with the next save. A
 * broadcast receiver shows a five-second in-app banner for chat and news messages.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;
import com.talnomex.util.AddPictureDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Single screen whose views, flags and progress dialog are shared by the inner web service
 * callbacks, the avatar layout listener and the broadcast receiver; all of them read and write the
 * fields below directly.
 */
@SuppressLint("NewApi")
public class EditProfileActivity extends SherlockActivity {
	/**
	 * Profile inputs filled by the read callback and sent by saveData; oldPassword and newPassword
	 * serve as the new and repeat inputs while no password is set yet.
	 */
	EditText firstName, lastName, position, company, phone, oldPassword,
			newPassword, repeatPassword;
	ImageView avatar;
	/**
	 * The three *Visible buttons act as checkboxes whose right-hand drawable mirrors the matching
	 * *LocalState flag.
	 */
	Button removeImage, addImage, phoneVisible, emailVisible, chatVisible,
			savePassword;
	/**
	 * Local JPEG holding a captured or picked photo; uploaded on save when photoTaken is set, kept
	 * across recreation under "takePhoto", and deleted in onDestroy unless only the configuration
	 * is changing.
	 */
	File fTakePhoto;
	/**
	 * Visibility flags are seeded by the read callback, flipped by the buttons and sent as "1" or
	 * "0"; isPasswordSet chooses between the change-password and set-password services.
	 */
	boolean chatVisibleLocalState, emailVisibleLocalState,
			phoneVisibleLocalState, isPasswordSet;
	private Bitmap placeholder;
	private Resources res;
	/**
	 * Ensures the sized avatar request is issued at most once, whether the layout listener or the
	 * read callback gets there first.
	 */
	private boolean imageLoaded = false;
	/**
	 * Avatar view size in pixels, -1 until the first layout pass; a 120 by 120 view makes the
	 * request ".../<userId>/120x120.jpg".
	 */
	private int imgWidth = -1, imgHeight = -1;
	/**
	 * userId stays -1 until the profile is read, which keeps the layout listener from requesting
	 * an avatar; the timestamp comes from preferences and is refreshed after each save.
	 */
	int userId = -1, userImageTimestamp = 0;
	/**
	 * photoTaken means fTakePhoto holds a new picture to upload; deletePhoto makes saveData send
	 * the delete request and also suppresses that upload.
	 */
	boolean menuHide = false, hasAvatar = false, photoTaken = false,
			deletePhoto = false;
	/**
	 * activityStartedFrom 0 (the default) is the completion flow: no up button, no profile read,
	 * and a successful save opens MainActivity; linkedin 1 also ends a save in MainActivity.
	 */
	int activityStartedFrom = 0, linkedin = 0;
	/**
	 * Set from the "photoUrl" extra and, after a gallery pick, to the new file name; saved with
	 * the instance state.
	 */
	String photoUrl = "";

	/**
	 * One dialog shared by every request; each request creates a new one, and every callback
	 * dismisses whichever is current.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Output URI handed to the camera; its path is then passed on to the crop screen when request
	 * 3 returns.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Fixed file name in the content directory that the gallery crop writes into before the result
	 * is copied.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";

	/**
	 * Crop settings sent to both the gallery picker and CropImage: a 300 by 300 output at a 1:1
	 * ratio. outputX and outputY also bound the sample size in changePhotoSize.
	 */
	protected int outputX = 300;
	protected int outputY = 300;
	protected int aspectX = 1;
	protected int aspectY = 1;
	protected boolean return_data = false;
	protected boolean scale = true;
	protected boolean faceDetection = false;

	/**
	 * Shows Done unless the "menuHide" extra was set; onCreate calls invalidateOptionsMenu after
	 * reading that extra so the menu is rebuilt with it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		if (menuHide) {
			menu.findItem(R.id.done).setVisible(false);
		} else
			menu.findItem(R.id.done).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only extra-large screens may rotate; all others are locked to portrait.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The theme has to be set before super.onCreate and setContentView so the action bar and
		// layout are built with it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		// Only broadcasts from senders holding the package's C2D_MESSAGE permission reach the
		// banner receiver; it is unregistered in onDestroy.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		activityStartedFrom = getIntent().getIntExtra("from", 0);
		linkedin = getIntent().getIntExtra("linkedin", 0);

		menuHide = getIntent().getBooleanExtra("menuHide", false);
		photoUrl = getIntent().getStringExtra("photoUrl");
		photoTaken = getIntent().getBooleanExtra("photoTaken", false);
		// After recreation, for example while the camera app was in front, this restores the
		// capture target so onActivityResult can still find the photo.
		if (savedInstanceState != null && savedInstanceState.getString("takePhoto") != null) {
			fTakePhoto = new File(savedInstanceState.getString("takePhoto"));
			mImageCaptureUri = Uri.fromFile(fTakePhoto);
		}
		invalidateOptionsMenu();

		res = getResources();
		// Decoded once and reused as the placeholder while the avatar downloads.
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.user_picture_placeholder);

		// from 0 gives the completion title without up navigation and skips the read, so only the
		// name extras prefill the form. A non-zero from reads the profile; linkedin 0 then gives
		// the edit title with up, and any other value gives the completion title without up.
		if (activityStartedFrom == 0) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setTitle(R.string.complete_your_profile);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (linkedin == 0) {
				getSupportActionBar().setTitle(R.string.edit_profile);
			} else {
				getSupportActionBar().setTitle(R.string.complete_your_profile);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
			readData();
		}

		initGui();
		// Keeps the soft keyboard closed when the form opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Edit profile view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session spans onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Looks up the views and wires their listeners. The hasAvatar branch uses the value at this
	 * moment, and the read callback applies the same button styling again once the server reply
	 * arrives.
	 */
	private void initGui() {

		invalidateOptionsMenu();
		firstName = (EditText) findViewById(R.id.edit_profile_first_name);
		lastName = (EditText) findViewById(R.id.edit_profile_last_name);
		position = (EditText) findViewById(R.id.edit_profile_position);
		company = (EditText) findViewById(R.id.edit_profile_company);
		phone = (EditText) findViewById(R.id.edit_profile_phone);
		avatar = (ImageView) findViewById(R.id.edit_provile_image);
		addImage = (Button) findViewById(R.id.edit_profile_add);
		removeImage = (Button) findViewById(R.id.edit_profile_remove);
		phoneVisible = (Button) findViewById(R.id.edit_profile_phone_enabled);
		chatVisible = (Button) findViewById(R.id.edit_profile_chat_enabled);
		emailVisible = (Button) findViewById(R.id.edit_profile_email_enabled);
		oldPassword = (EditText) findViewById(R.id.edit_profile_old_password);
		newPassword = (EditText) findViewById(R.id.edit_profile_new_password);
		savePassword = (Button) findViewById(R.id.edit_profile_save_password);

		// Both fields go to saveDataPw, which reads them as old and new when a password is set,
		// and as new and repeat when it is not.
		savePassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPasswordSet)
					saveDataPw(newPassword.getText().toString(), oldPassword
							.getText().toString());
				else
					saveDataPw(newPassword.getText().toString(), oldPassword
							.getText().toString());
			}
		});

		// Each toggle flips its local flag and swaps the drawable; nothing is sent until Done is
		// pressed.
		phoneVisible.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneVisibleLocalState = !phoneVisibleLocalState;
				if (phoneVisibleLocalState)
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				else
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
			}
		});

		chatVisible.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				chatVisibleLocalState = !chatVisibleLocalState;

				if (chatVisibleLocalState)
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				else
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
			}
		});

		emailVisible.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emailVisibleLocalState = !emailVisibleLocalState;
				if (emailVisibleLocalState)
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				else
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
			}
		});

		// Global layout fires on every layout pass. The listener records the current size, and
		// once the read callback has set hasAvatar and userId it issues the sized avatar request a
		// single time.
		ViewTreeObserver vto = avatar.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				imgWidth = avatar.getWidth();
				imgHeight = avatar.getHeight();
				if (hasAvatar && !imageLoaded && userId >= 0) {
					System.err.println("imgWidthandHeight");
					String url = Customization.STATIC_USER + userId + "/"
							+ avatar.getWidth() + "x" + avatar.getHeight()
							+ ".jpg";
					ImageManager.getInstance().getImage(avatar, url,
							userImageTimestamp, placeholder);
					imageLoaded = true;
				}
			}
		});

		if (hasAvatar) {
			addImage.setText(R.string.change_photo);
			addImage.setBackgroundResource(R.drawable.selector_btn_cell_top);
			removeImage.setVisibility(View.VISIBLE);
		} else {
			addImage.setText(R.string.add_photo);
			addImage.setBackgroundResource(R.drawable.selector_btn_cell_single);
			removeImage.setVisibility(View.INVISIBLE);
		}

		// Only marks the removal and shows the placeholder. The delete request goes out in
		// saveData, and deletePhoto also stops any pending photo upload.
		removeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deletePhoto = true;
				avatar.setImageResource(R.drawable.user_picture_placeholder);
			}
		});

		// Offers camera or gallery; each choice launches its activity and then closes the dialog.
		addImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final AddPictureDialog pictureDialog = new AddPictureDialog(
						EditProfileActivity.this);
				pictureDialog.show();

				pictureDialog.setCameraOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						doTakePhotoAction();
						pictureDialog.dismiss();
					}

				});

				pictureDialog.setGalleryOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						doGetFromGalleryAction();
						pictureDialog.dismiss();

					}
				});

			}
		});

		// getStringExtra gives null when the extra is absent, and setText shows null as empty.
		firstName.setText(getIntent().getStringExtra("first_name"));
		lastName.setText(getIntent().getStringExtra("last_name"));
	}

	/**
	 * Both home ids finish the screen and fall through to return false; Done starts the save and
	 * consumes the event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case R.id.done:
			saveData();
			return true;
		default:
			break;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sends the form with the flags as "1" or "0". When a removal is marked, a separate DELETE
	 * request runs alongside the POST and its result is ignored. The two requests are not ordered
	 * against each other. The photo file is attached only for a new, unremoved photo.
	 */
	private void saveData() {

		progressDialog = new ProgressDialog(EditProfileActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.updating_account_));
		String url = NetworkUtils.PROFILE_SERVICE;
		Map<String, String> params = new HashMap<String, String>();

		params.put("first_name", firstName.getText().toString());
		params.put("last_name", lastName.getText().toString());
		params.put("position", position.getText().toString());
		params.put("company_name", company.getText().toString());
		params.put("phone", phone.getText().toString());
		params.put("is_phone_public", (phoneVisibleLocalState ? 1 : 0) + "");
		params.put("is_email_public", (emailVisibleLocalState ? 1 : 0) + "");
		params.put("is_privatemsg_public",
				(chatVisibleLocalState ? 1 : 0) + "");
		if (deletePhoto) {
			String urlDelete = NetworkUtils.DELETE_AVATAR;

			WebServiceClient.doDelete(urlDelete,
					new WebServiceCallbackDelete(urlDelete));
		}
		if (photoTaken && !deletePhoto) {
			WebServiceClient.doPost(url, params,
					fTakePhoto.getAbsolutePath(), new WebServiceCallback(
							url));
		} else
			WebServiceClient
					.doPost(url, params, new WebServiceCallback(url));
	}

	/**
	 * Shows the loading dialog and starts the profile GET; WebServiceCallbackRead dismisses the
	 * dialog and fills the form.
	 */
	private void readData() {

		progressDialog = new ProgressDialog(EditProfileActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));
		String url = NetworkUtils.PROFILE_SERVICE;
		WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
	}

	/**
	 * Each capture gets a new timestamped file in the content directory, and the camera writes the
	 * full image there under request code 3. If no camera activity exists, the exception is
	 * printed and nothing else happens.
	 */
	public void doTakePhotoAction() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fTakePhoto = new File(SDCardUtil.getContentDir(EditProfileActivity.this),
				"tmp_contact_" + String.valueOf(System.currentTimeMillis())
						+ ".jpg");
		mImageCaptureUri = Uri.fromFile(fTakePhoto);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		try {
			intent.putExtra("return-data", false);
			startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Returns the fixed temp file, creating it if it does not exist yet, or null when storage is
	 * not mounted; doGetFromGalleryAction checks the mount before it asks for the URI.
	 */
	private File getTempFile() {
		File file = null;
		if (SDCardUtil.isSDMounted()) {
			file = new File(SDCardUtil.getContentDir(EditProfileActivity.this),
					TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(EditProfileActivity.this, "FILE TEMP LOCALIZED",
						Toast.LENGTH_LONG).show();
			}
		}
		return file;
	}

	/**
	 * Asks the picker to crop to the 300 by 300 square and write a JPEG into the temp file instead
	 * of returning data in the intent; the result arrives as request 4.
	 */
	public void doGetFromGalleryAction() {
		if (!SDCardUtil.isSDMounted()) {
			Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", scale);
		intent.putExtra("return-data", return_data);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", !faceDetection);
		startActivityForResult(intent, 4);
	}

	/**
	 * Looks up the file-system path column for the first row of the given media URI; managedQuery
	 * ties the cursor to this activity's lifecycle.
	 */
	public String getRealPathFromURI(Uri contentUri) {

		String[] proj = {
			MediaStore.Images.Media.DATA
		};
		Cursor cursor = managedQuery(contentUri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (default order)
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds, and the second decodes with the
	 * computed sample size. For example, a 3000x2000 photo gives min(10, 6) = 6; the decoder
	 * rounds that down to 4 and yields 750x500. Images smaller than 300 give 0, which is raised to
	 * 1. The method marks photoTaken so the next save uploads the file.
	 */
	private void changePhotoSize() {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fTakePhoto.getAbsolutePath(), bmOptions);
		bmOptions.inSampleSize = Math.max(1, Math.min(bmOptions.outWidth / outputX, bmOptions.outHeight / outputY));
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inPurgeable = true;

		final Bitmap bitmap = BitmapFactory.decodeFile(fTakePhoto
				.getAbsolutePath(), bmOptions);
		try {

			avatar.setImageBitmap(bitmap);
			photoTaken = true;
			addImage.setText(R.string.edit_picture);
			addImage.setBackgroundResource(R.drawable.selector_btn_cell_top);
			removeImage.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Request codes: 3 for the camera capture, 4 for the cropped gallery pick, and 5 for the
	 * return from CropImage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 3) {

			// A cancelled capture only sets this activity's result; the photo state is left
			// unchanged.
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
			} else {
				// Hands the captured file to CropImage with the same 300 by 300, 1:1 settings and
				// shows a downscaled preview right away. When request 5 returns, the preview is
				// decoded again from the same file, whatever the result code.
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", mImageCaptureUri.getPath());
				intent.putExtra("scale", true);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", aspectX);
				intent.putExtra("aspectY", aspectY);
				intent.putExtra("outputX", outputX);
				intent.putExtra("outputY", outputY);
				startActivityForResult(intent, 5);
				deletePhoto = false;
				changePhotoSize();
			}

		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				// Copies the cropped temp file into a new timestamped file, which becomes
				// fTakePhoto and is what the next save uploads.
				photoUrl = "tmp_contact_" + String.valueOf(System.currentTimeMillis())
						+ ".jpg";
				fTakePhoto = new File(SDCardUtil.getContentDir(EditProfileActivity.this), photoUrl);
				deletePhoto = false;

				File srcPhoto = getTempFile();

				try {
					copyFile(srcPhoto, fTakePhoto);
					changePhotoSize();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 5) {
			changePhotoSize();
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the destination is created or overwritten.
	 */
	public void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * onCreate reads back only the photo path so it can rebuild fTakePhoto; null is stored when no
	 * photo file exists yet.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("menuHide", menuHide);
		outState.putInt("from", activityStartedFrom);
		outState.putString("first_name", firstName.getText().toString());
		outState.putString("last_name", lastName.getText().toString());
		outState.putString("photoUrl", photoUrl);
		outState.putBoolean("photoTaken", photoTaken);
		outState.putString("takePhoto", fTakePhoto == null ? null : fTakePhoto.getPath());
	}

	/**
	 * With a password set, the old password must be non-empty and differ from the new one ignoring
	 * case ("abc" and "ABC" are rejected), and SHA-1 hashes of both are sent. Without one, the two
	 * entries must be non-empty and match exactly ("abc" and "ABC" are rejected here too), and one
	 * hash is sent. A rejection hides the dialog and shows a toast.
	 */
	private void saveDataPw(String pw, String oldPw) {

		progressDialog = new ProgressDialog(EditProfileActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url;

		Map<String, String> params = new HashMap<String, String>();

		if (isPasswordSet) {
			if (oldPw.equalsIgnoreCase(pw) || oldPw.equalsIgnoreCase("")) {
				Toast.makeText(
						this,
						App.getContext().getResources().getString(
								R.string.password_error), Toast.LENGTH_LONG).show();
				progressDialog.hide();
				return;
			}
			url = NetworkUtils.CHANGE_PASSWORD_SERVICE;

			params.put("old_password", Sha1.getHash(oldPw));
			params.put("new_password", Sha1.getHash(pw));
		} else {
			if (pw.equalsIgnoreCase("") || !pw.equals(oldPw)) {

				Toast.makeText(
						this,
						App.getContext().getResources().getString(
								R.string.password_error), Toast.LENGTH_LONG).show();
				progressDialog.hide();
				return;
			}
			url = NetworkUtils.SET_PW_SERVICE;

			params.put("password", Sha1.getHash(pw));
		}
		// The callback keeps url, pw and params so a retry can resend the identical request.
		WebServiceClient.doPost(url, params, new WebServiceCallbackPw(url, pw, params));

	}

	/**
	 * The photo file survives rotation but is removed when the screen really ends. Unregistering
	 * throws if the receiver is not registered, so the exception is swallowed.
	 */
	@Override
	protected void onDestroy() {
		if (!isChangingConfigurations() && fTakePhoto != null && fTakePhoto.exists())
			fTakePhoto.delete();
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception ex) {

		}

		super.onDestroy();
	}

	/**
	 * On a valid reply, marks the password as set, switches the hints to old and new, and clears
	 * both fields; otherwise the server's error message is shown.
	 */
	private class WebServiceCallbackPw implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url, pw;
		Map<String, String> params;

		public WebServiceCallbackPw(String url, String pw, Map<String, String> params) {
			this.url = url;
			this.pw = pw;
			this.params = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				Toast.makeText(
						EditProfileActivity.this,
						App.getContext().getString(R.string.password_changed),
						Toast.LENGTH_SHORT).show();
				isPasswordSet = true;
				oldPassword.setHint(R.string.old_password);
				newPassword.setHint(R.string.new_password);
				oldPassword.setText("");
				newPassword.setText("");
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(EditProfileActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// The retry dialog's OK button shows the progress dialog again and reposts the same
			// request with a fresh callback; cancelling leaves the form as it is.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						EditProfileActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();

						WebServiceClient.doPost(url, params,
								new WebServiceCallbackPw(url, pw, params));

						dialog.dismiss();
					}
				});

			}
		}
	}

	/**
	 * Handles the profile save. A null Person leaves the screen open with nothing more shown.
	 * Otherwise the image timestamp and chat flag are stored in preferences before navigating: the
	 * completion flow opens MainActivity, linkedin 1 does the same, and every success finishes
	 * this screen.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result
						.getImageTimestamp());
				userImageTimestamp = result.getImageTimestamp();
				PreferencesUtil.putBoolean("USER_CHAT",
						result.isPrivateMsgPublic());
				if (activityStartedFrom == 0) {
					startActivity(new Intent(EditProfileActivity.this,
							MainActivity.class));
					finish();
				} else {
					if (linkedin == 1) {
						Intent intent = new Intent(EditProfileActivity.this,
								MainActivity.class);
						startActivity(intent);
					}
					finish();
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						EditProfileActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// The retry rebuilds the parameters from the current field values, so edits made
				// after the failure are sent; a pending avatar delete is not repeated.
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						String url = NetworkUtils.PROFILE_SERVICE;

						Map<String, String> params = new HashMap<String, String>();

						params.put("first_name", firstName.getText()
								.toString());
						params.put("last_name", lastName.getText().toString());
						params.put("position", position.getText().toString());
						params.put("company_name", company.getText()
								.toString());
						params.put("phone", phone.getText().toString());
						params.put("is_phone_public", (phoneVisibleLocalState ? 1 : 0) + "");
						params.put("is_email_public", (emailVisibleLocalState ? 1 : 0) + "");
						params.put("is_privatemsg_public", (chatVisibleLocalState ? 1 : 0) + "");

						if (photoTaken && !deletePhoto) {
							WebServiceClient.doPost(url, params,
									fTakePhoto.getAbsolutePath(),
									new WebServiceCallback(url));
						} else
							WebServiceClient.doPost(url, params,
									new WebServiceCallback(url));

						dialog.dismiss();
					}
				});

			}
		}

	}

	/**
	 * Both outcomes of the avatar delete are ignored.
	 */
	private class WebServiceCallbackDelete implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackDelete(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
		}

		@Override
		public void onError(Exception exception) {
		}

	}

	/**
	 * Fills the form from the server profile and finishes the avatar handshake started by the
	 * layout listener.
	 */
	private class WebServiceCallbackRead implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackRead(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				userId = result.getId();
				System.err.println("userId: " + userId);
				firstName.setText(result.getFirstName());
				lastName.setText(result.getLastName());
				position.setText(result.getPosition());
				company.setText(result.getCompany());
				phone.setText(result.getPhone());
				if (result.isEmailPublic()) {
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
				if (result.isPhonePublic()) {
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
				if (result.isPrivateMsgPublic()) {
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
				// The local flags have to match the drawables just set, so the next toggle flips
				// from the server state.
				phoneVisibleLocalState = result.isPhonePublic();
				emailVisibleLocalState = result.isEmailPublic();
				chatVisibleLocalState = result.isPrivateMsgPublic();
				PreferencesUtil.putBoolean("USER_CHAT",
						result.isPrivateMsgPublic());

				System.err.println("read:"
						+ PreferencesUtil.getBoolean("USER_CHAT"));
				isPasswordSet = result.isPasswordSet();
				// Without a password the two fields become new and repeat, matching the branch
				// saveDataPw takes.
				if (!result.isPasswordSet()) {
					oldPassword.setHint(R.string.new_password);
					newPassword.setHint(R.string.repeat_password);
				}
				if (result.getIsAvatarSet() == 1) {
					hasAvatar = true;
				} else
					hasAvatar = false;

				// Requests the avatar here only if layout has already measured the view; otherwise
				// the layout listener does it.
				if (hasAvatar && !imageLoaded && imgWidth >= 0 && imgHeight >= 0) {
					String url = Customization.STATIC_USER + userId + "/"
							+ imgWidth + "x" + imgHeight + ".jpg";
					ImageManager.getInstance().getImage(avatar, url,
							userImageTimestamp, placeholder);
					imageLoaded = true;
				}
				if (hasAvatar) {
					addImage.setText(R.string.edit_picture);
					addImage.setBackgroundResource(R.drawable.selector_btn_cell_top);
					removeImage.setVisibility(View.VISIBLE);
				} else {
					addImage.setText("Add Picture");
					addImage.setBackgroundResource(R.drawable.selector_btn_cell_single);
					removeImage.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						EditProfileActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// The retry repeats the GET with a fresh read callback.
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						String url = NetworkUtils.PROFILE_SERVICE;
						WebServiceClient.doGet(url, new WebServiceCallbackRead(
								url));
						dialog.dismiss();
					}
				});

			}
		}

	}

	// In-app banner for incoming chat messages (type 1) and news (type 3)
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		// Other "type" values are ignored. Type 1 shows a chat banner: tapping it opens
		// MainActivity with the sender id on extra-large screens, or the private conversation
		// elsewhere. Type 3 shows a news banner that opens the news screen. Each banner animates
		// in and hides after 5000 ms.
		@Override
		public void onReceive(final Context context, Intent intent) {

			int type = intent.getExtras().getInt("type");
			if (type == 1) {

				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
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
				// Every banner gets its own handler, so an earlier timer can hide a later banner:
				// messages at 0 s and 3 s leave the banner hidden at 5 s, two seconds after the
				// second one appeared.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent;
						notificationIntent = new Intent(context,
								NewsActivity.class);

						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}
		}
	};

	/**
	 * Built on the receiver's thread, which is the main thread, so it can touch the view; any
	 * message hides the view and its content is ignored.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
