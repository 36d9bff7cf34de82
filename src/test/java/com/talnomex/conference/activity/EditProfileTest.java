/*
 * Drives the profile editor end to end against the test backend. Each test signs in with a PIN
 * through the PeopleTest helpers and opens EditProfileActivity through a Host. It then acts on the
 * screen with the Screens taps, typing and action-bar items, and checks what the screen, the
 * preferences, the toasts and the image server report. A photo is made by answering the editor's
 * request for a result: a one-colour JPEG is written to the file the request names. The served
 * picture's middle pixel is then rounded to a pure colour for comparison. Going offline swaps the
 * ConnectivityManager's active network, and the online field keeps it between the two calls.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.Screens.item;
import static com.talnomex.conference.Screens.lastToast;
import static com.talnomex.conference.Screens.shows;
import static com.talnomex.conference.Screens.tap;
import static com.talnomex.conference.Screens.type;
import static com.talnomex.conference.fragment.PeopleTest.post;
import static com.talnomex.conference.fragment.PeopleTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestRunner;
import com.talnomex.conference.Host;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.PeopleTest;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Editing one's own profile: its fields and visibility switches, the photo from the camera or the gallery, and the
 * password.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {

	/**
	 * Runs before every test so no stored sign-in, flag or backend state carries over. Storage
	 * starts mounted because one test unmounts it. The MediaScanner stub is registered under the
	 * MediaStore authority so calls to that authority reach it.
	 */
	@Before
	public void freshInstall() {
		PreferencesUtil.clearPreferences();
		Backend.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	@Test
	public void theSettingsEditorSavesTheProfileAndThePeopleListShowsIt() throws Exception {
		Host host = PeopleTest.signedIn("2468");
		// The menu fragment sits in content_frame of the main screen; its settings button opens a
		// dialog whose edit button starts the editor.
		MenuListFragment menu = (MenuListFragment) ((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		menu.getView().findViewById(R.id.list_settings_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_edit_btn).performClick();
		EditProfileActivity edit = host.runUntilShown(EditProfileActivity.class);
		// The profile arrives after the screen opens, so the company text is retried through
		// runUntil; the surname and phone then show that the other fields were filled from the
		// same reply.
		assertTrue(host.runUntil(() -> shows(edit, "Kite Software")));
		assertTrue(shows(edit, "Kowalska") && shows(edit, "+48 600 100 205"));
		host.picture("edit-profile");

		type(edit, R.id.edit_profile_position, "Lead Mobile Developer");
		// Saving goes through onOptionsItemSelected with an item carrying R.id.done, the same path
		// the action bar's Done item takes.
		edit.onOptionsItemSelected(item(R.id.done));
		MainActivity main = host.runUntilShown(MainActivity.class);
		PeopleTest.openPeople(host);
		// Passes only if the saved position comes back in the People list of the main screen.
		assertTrue(host.runUntil(() -> shows(main, "Lead Mobile Developer")));
	}

	@Test
	public void theVisibilitySwitchesRoundTripAlsoWhenTheSaveIsReloadedAfterANetworkError() throws Exception {
		Host host = editProfile("2468");
		EditProfileActivity edit = (EditProfileActivity) host.current;
		// These are the loaded switch states for this profile; each tap below flips exactly one of
		// them, so the expected saved states are the inverse.
		assertTrue(edit.emailVisibleLocalState && !edit.phoneVisibleLocalState && edit.chatVisibleLocalState);
		tap(edit, R.id.edit_profile_email_enabled);
		tap(edit, R.id.edit_profile_phone_enabled);
		tap(edit, R.id.edit_profile_chat_enabled);

		// The save is tried offline so the warning dialog appears, and the network is back before
		// its button is pressed. This checks that the reload sends the flipped switches, not the
		// ones first loaded.
		network(false);
		edit.onOptionsItemSelected(item(R.id.done));
		Dialog warning = warning(host);
		network(true);
		warning.findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertTrue(host.runUntil(edit::isFinishing));
		// The stored USER_CHAT flag follows the chat switch, which the tap turned off.
		assertFalse(PreferencesUtil.getBoolean("USER_CHAT"));

		// A fresh editor loads the profile again, so the inverted states here prove that the
		// backend stored them.
		EditProfileActivity again = (EditProfileActivity) editProfile("2468").current;
		assertTrue(!again.emailVisibleLocalState && again.phoneVisibleLocalState && !again.chatVisibleLocalState);
	}

	@Test
	public void aCameraPhotoIsCroppedShownAndUploadedAlsoAfterRemove() throws Exception {
		Host host = editProfile("2468");
		EditProfileActivity edit = (EditProfileActivity) host.current;
		// The 400 by 300 red photo is expected to end up 300 by 300: cropped checks the file's
		// width, and the next assertion checks its height.
		photo(edit, R.id.add_picture_dialog_camera_btn, Color.RED, 400, 300);
		// CropImage crops and scales the file in place, and the preview shows it
		assertTrue(host.runUntil(() -> cropped(edit)));
		assertEquals(300, BitmapFactory.decodeFile(edit.fTakePhoto.getPath()).getHeight());
		// After a photo is taken the add button reads "Edit picture".
		assertTrue(edit.photoTaken && shows(edit, "Edit picture"));
		host.picture("edit-profile-photo");
		save(host);
		assertEquals(Color.RED, served());

		// Remove, then a new photo: the new one is uploaded, not deleted
		Host again = editProfile("2468");
		// Remove comes before the new photo here, and the served colour must then be blue: the
		// later photo is uploaded rather than lost to the removal.
		tap(again.current, R.id.edit_profile_remove);
		photo((EditProfileActivity) again.current, R.id.add_picture_dialog_camera_btn, Color.BLUE, 300, 400);
		assertTrue(again.runUntil(() -> cropped((EditProfileActivity) again.current)));
		save(again);
		assertEquals(Color.BLUE, served());
	}

	@Test
	public void aGalleryPhotoIsUploadedAndRemoveDeletesIt() throws Exception {
		Host host = editProfile("2468");
		// A 300 by 300 gallery photo needs no crop wait; the photoTaken flag is set as soon as the
		// result is received.
		photo((EditProfileActivity) host.current, R.id.add_picture_dialog_gallery_btn, Color.GREEN, 300, 300);
		assertTrue(((EditProfileActivity) host.current).photoTaken);
		save(host);
		assertEquals(Color.GREEN, served());

		Host again = editProfile("2468");
		// A reopened editor labels the button "Edit picture" because the profile now has a
		// picture.
		assertTrue(shows(again.current, "Edit picture"));
		tap(again.current, R.id.edit_profile_remove);
		save(again);
		// After Remove and save, the middle pixel is no longer green; a third editor then offers
		// "Add Picture" again.
		assertTrue(served() != Color.GREEN);
		assertTrue(shows(editProfile("2468").current, "Add Picture"));
	}

	@Test
	public void thePasswordChangesAndTheReloadAfterANetworkErrorRepeatsTheSameFields() throws Exception {
		Host host = editProfile("2468");
		changePassword(host, "wrong", "secret");
		// A wrong old password is refused by the backend with this toast, and no warning dialog
		// appears.
		assertEquals("The old password is wrong", lastToast());

		// The change is sent offline so the warning appears. The network returns and the toast is
		// reset before Reload, so the toast read next comes only from the repeated request.
		network(false);
		changePassword(host, "conference", "conference2");
		Dialog warning = warning(host);
		network(true);
		ShadowToast.reset();
		warning.findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertTrue(host.runUntil(() -> lastToast() != null));
		assertEquals("Password changed", lastToast());
		// A successful change empties the new-password field.
		assertEquals("", ((TextView) host.view(R.id.edit_profile_new_password)).getText().toString());

		// Signs in directly with the SHA-1 of the new password; a valid sign-in reply shows that
		// the backend stored it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", "ewa@example.com");
		params.put("password", Sha1.getHash("conference2"));
		assertTrue(new JSonParser().isValid(post(NetworkUtils.SIGNIN_SERVICE, params)));
	}

	@Test
	public void thePasswordChecksAndAFirstPassword() throws Exception {
		Host host = editProfile("2468");
		// Both pairs are refused with the same toast: an empty old password, and new and old
		// passwords that differ only in letter case.
		changePassword(host, "", "secret");
		assertEquals("The password could not be changed", lastToast());
		changePassword(host, "Same", "same");
		assertEquals("The password could not be changed", lastToast());

		// without a password the two fields read "New password" and "Repeat password"; the second is sent
		Host jan = editProfile("1357");
		assertEquals("New password", ((TextView) jan.view(R.id.edit_profile_old_password)).getHint().toString());
		changePassword(jan, "", "");
		assertEquals("The password could not be changed", lastToast());
		changePassword(jan, "first", "frist");
		assertEquals("The password could not be changed", lastToast());
		changePassword(jan, "first", "first");
		assertEquals("Password changed", lastToast());
		// the fields now read "Old password" and "New password", and a change needs the old one
		changePassword(jan, "first", "second");
		assertEquals("Password changed", lastToast());
		// A fresh editor loads isPasswordSet as true, so the first password reached the backend.
		assertTrue(((EditProfileActivity) editProfile("1357").current).isPasswordSet);
	}

	@Test
	public void aLargeCameraPhotoOutlivesTheScreensRecreationAndTheGalleryNeedsStorage() throws Exception {
		signIn("2468");
		// Built with an ActivityController rather than a Host so the test can pause, stop and
		// recreate the same screen.
		ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class, new Intent().putExtra("from", 1)).setup();
		tap(screen.get(), R.id.edit_profile_add);
		ShadowDialog.getLatestDialog().findViewById(R.id.add_picture_dialog_camera_btn).performClick();
		IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
		// The camera request names its output file in EXTRA_OUTPUT; the test writes a 1800 by 1200
		// JPEG there as the camera would.
		String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Bitmap photo = Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(path)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// the screen is turned while the camera is in front
		screen.pause().stop().recreate();
		// The result reaches the recreated instance, which must still know the path: its next
		// request carries the same file as "image-path".
		shadowOf(screen.get()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(path, shadowOf(screen.get()).getNextStartedActivityForResult().intent.getStringExtra("image-path"));
		// the preview is decoded at a fraction of the camera's size
		ImageView preview = (ImageView) screen.get().findViewById(R.id.edit_provile_image);
		// The preview is 450 wide, a quarter of the photo's 1800 pixels.
		assertEquals(450, ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		// With storage unmounted the gallery choice only shows a toast and starts no activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(screen.get(), R.id.edit_profile_add);
		ShadowDialog.getLatestDialog().findViewById(R.id.add_picture_dialog_gallery_btn).performClick();
		assertEquals("No storage is available for the picture", lastToast());
		assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the editor as the settings dialog does, signed in with the PIN, and waits for the profile. */
	private static Host editProfile(String pin) throws Exception {
		// Opens the editor by explicit component name with "from" set to 1. Waiting until userId
		// is above zero marks the profile as loaded.
		signIn(pin);
		Host host = new Host(new Intent().setClassName("com.talnomex.conferencepef", EditProfileActivity.class.getName()).putExtra("from", 1));
		assertTrue(host.runUntil(() -> ((EditProfileActivity) host.current).userId > 0));
		return host;
	}

	/** Adds a photo through the picture dialog; the camera or gallery (the host's part) writes a JPEG of one colour. */
	private static void photo(EditProfileActivity edit, int source, int color, int width, int height) throws Exception {
		// Both sources are answered the same way: the picture dialog's button starts a request
		// whose EXTRA_OUTPUT names the file. The file is filled with a JPEG of one colour at
		// quality 95, and RESULT_OK comes back with empty data.
		tap(edit, R.id.edit_profile_add);
		ShadowDialog.getLatestDialog().findViewById(source).performClick();
		IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		try (FileOutputStream out = new FileOutputStream(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
	}

	private static void save(Host host) {
		((EditProfileActivity) host.current).onOptionsItemSelected(item(R.id.done));
		// Waits only for the editor to finish; callers then check the backend through served or a
		// new editor.
		assertTrue(host.runUntil(host.current::isFinishing));
	}

	/** Types both password fields and taps the save button, then waits for the reply's toast or dialog. */
	private static void changePassword(Host host, String old, String pw) {
		// Resetting the toast first makes the wait below end on this attempt's toast or on a shown
		// WarningDialog. The wait's result is not asserted, so callers check which one came.
		ShadowToast.reset();
		type(host.current, R.id.edit_profile_old_password, old);
		type(host.current, R.id.edit_profile_new_password, pw);
		tap(host.current, R.id.edit_profile_save_password);
		host.runUntil(() -> lastToast() != null || ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	private static Dialog warning(Host host) {
		// Waits for a shown WarningDialog and requires it to offer "Reload" before handing it back
		// for the button press.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reload"));
		return ShadowDialog.getLatestDialog();
	}

	private static boolean cropped(EditProfileActivity edit) {
		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) edit.findViewById(R.id.edit_provile_image)).getDrawable()).getBitmap();
		// The photo counts as cropped when the file and the preview are both 300 wide; fTakePhoto
		// is null until the editor has a photo path.
		return edit.fTakePhoto != null && BitmapFactory.decodeFile(edit.fTakePhoto.getPath()).getWidth() == 300 && shown.getWidth() == 300;
	}

	/** The colour at the middle of the user's picture as the image server serves it. */
	private static int served() throws Exception {
		BufferedImage image = ImageIO.read(new URL("http://images.event-host.example/people/28/5/60x60.jpg"));
		// The image is 60 by 60, so (30, 30) is its middle.
		int rgb = image.getRGB(30, 30);
		// JPEG coding shifts channel values, so each channel is rounded to 0 or 255. For example
		// 248 gives 0.97 and rounds to 255, and 7 gives 0.03 and rounds to 0. The result can then
		// equal Color.RED, GREEN or BLUE.
		return Color.rgb(Math.round(((rgb >> 16) & 0xff) / 255f) * 255, Math.round(((rgb >> 8) & 0xff) / 255f) * 255, Math.round((rgb & 0xff) / 255f) * 255);
	}

	/** The platform's media scanner, which the camera intent's file output passes: it leaves the file where it is. */
	public static class MediaScanner extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers any method with a file Uri built from the path argument, so the caller gets back
		 * the same file it named.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * The other provider operations hold no data: no cursor or type, nothing inserted, no rows
		 * changed.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Keeps the network that was active when the device went offline, so the next network(true)
	 * can restore it.
	 */
	private NetworkInfo online;

	/** Takes the device off the network, or puts it back. */
	private void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Going offline stores the active info and sets null; going online sets the stored one
		// back. Each test gets a new instance where online starts null, so a call with true must
		// follow one with false in the same test.
		online = on ? online : cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? online : null);
	}
}
