/*
 * Exercises the signed-in passenger's own screens: the menu, my details with its picture, password
 * change, settings and the credit-card screen. It checks both what they show and what TaxiApi
 * stores afterwards. Screens are walked as a user walks them; follow builds whichever activity a
 * click started last. Pictures come either from the camera path through the crop screen, or from a
 * picture inserted into the MediaStore and picked from the gallery. Static fields in
 * LocalDataSingleton and CropImage outlive a single test, so freshRun clears them first.
 */
package com.soltania.passenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.soltania.passenger.crop.CropImage;
import com.soltania.passenger.helper.LocalDataSingleton;
import com.soltania.passenger.server.TaxiApi;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14-16 and 18-20: the menu, my details and picture, password, settings, credit card. */
public class ProfileTest extends AppTest {
	File images() {
		// The folder on external storage where the person picture is written, and where the card
		// picture must not be.
		return new File(Environment.getExternalStorageDirectory(), "TaxiPassenger/images");
	}

	/** Builds the activity the given one started last, with that intent. */
	static Activity follow(Activity from) throws Exception {
		// A click can start several activities. waitForStart takes the first, then the loop drains
		// the rest so only the last one is built.
		Intent next = waitForStart(from), last;
		while ((last = shadowOf(from).getNextStartedActivity()) != null) {
			next = last;
		}
		// Class.forName needs the component's class name, so the followed intent must name an
		// explicit component.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
				next).setup().get();
	}

	static Activity click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return follow(a);
	}

	@Before
	public void freshRun() {
		LocalDataSingleton.getInstance().firstName = null; // both kept only while the app runs
		CropImage.mBitmap = null;
	}

	Activity menu() throws Exception {
		signIn();
		// Signs in and opens the options list directly rather than through the map screen.
		return Robolectric.buildActivity(OptionsListActivity.class).setup().get();
	}

	/** Clicks the picture button, picks the camera, shoots and crops: answers the preview screen. */
	static Activity takePicture(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		// The positive button of the source dialog chooses the camera. pickFromGallery uses the
		// negative button for the gallery.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity crop = click(follow(screen), R.id.btn_snap);
		Bitmap photo = shown(crop, R.id.image); // the camera's landscape picture, turned upright
		assertTrue(photo.getHeight() > photo.getWidth());
		// save on the crop screen leads to the preview screen, which the caller then confirms or
		// inspects.
		return click(crop, R.id.save);
	}

	static Bitmap shown(Activity a, int id) {
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void menuRowsOpenTheirScreensAndLogoutOpensSignIn() throws Exception {
		signIn();
		Activity cab = Robolectric.buildActivity(GetCabActivity.class).setup().get();
		Activity menu = click(cab, R.id.leftButton);
		int[] rows = { R.id.myDetailTableRow, R.id.shareTableRow, R.id.changePasswordTableRow,
				R.id.updateCreditCardTableRow, R.id.settingTableRow, R.id.logoutTR };
		String[] screens = { "MyDetailsActivity", "ShareActivity", "ChangePwdActivity", "WebViewActivity",
				"SettingActivity", "LoginActivity" };
		for (int i = 0; i < rows.length; i++) {
			menu.findViewById(rows[i]).performClick();
			// waitForStart returns each started intent in turn, so every row is checked against
			// its own screen in order.
			assertEquals("com.soltania.passenger." + screens[i], waitForStart(menu).getComponent().getClassName());
		}
		// Logout finishes the menu as well as starting the sign-in screen.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void myDetailsAreSavedOnTheServer() throws Exception {
		Activity details = click(menu(), R.id.myDetailTableRow);
		assertEquals("Ann", text(details, R.id.firstNameET));
		assertEquals("0412000111", text(details, R.id.mobileNoET));
		type(details, R.id.firstNameET, "Anna");
		type(details, R.id.mobileNoET, "0412999888");
		type(details, R.id.emailET, "ann.lee@Mail2.Example-ISP.com.au");
		details.findViewById(R.id.saveButton).performClick();
		assertEquals(OptionsListActivity.class.getName(), waitForStart(details).getComponent().getClassName());
		assertEquals("Your details has been updated successfully.", toast());
		// The email was typed in mixed case but is looked up here in lower case, so it is stored
		// lower-cased.
		Map<String, String> p = TaxiApi.passenger("ann.lee@mail2.example-isp.com.au");
		assertEquals("Anna", p.get("first_name"));
		assertEquals("0412999888", p.get("mobile_num"));
		assertEquals("", p.get("user_img")); // no picture taken: the file part is left out
		// The new first name is also written to the PassengerDetails preferences.
		assertEquals("Anna", app.getSharedPreferences("PassengerDetails", 0).getString("first_name", ""));
	}

	@Test
	public void myDetailsRulesServerRefusalAndNoNetwork() throws Exception {
		TaxiApi.addPassenger("Bo", "Kim", "bo.kim@example.com", "0412000222", "pw");
		Activity details = click(menu(), R.id.myDetailTableRow);
		// Each case changes one thing from otherwise valid values, so the dialog names that one
		// rule. The last case passes every local check and is refused by the server because
		// another passenger already has that email.
		String[][] cases = { { "", "Lee", EMAIL, "0412000111", "Fields can't be left blank. Please enter valid credentials." },
				{ "Ann2", "Lee", EMAIL, "0412000111", "Please Enter Valid Name" },
				{ "Ann", "Lee", "ann.lee@example", "0412000111", "Please enter valid email id." },
				{ "Ann", "Lee", EMAIL, "0312000111", "Please enter a valid Australian phone number." },
				{ "Ann", "Lee", "bo.kim@example.com", "0412000111", "This email is already registered." } };
		for (String[] c : cases) {
			type(details, R.id.firstNameET, c[0]);
			type(details, R.id.lastNameET, c[1]);
			type(details, R.id.emailET, c[2]);
			type(details, R.id.mobileNoET, c[3]);
			details.findViewById(R.id.saveButton).performClick();
			waitUntil(() -> dialogShows(c[4]));
		}
		// None of the refused saves changed the stored passenger.
		assertEquals(EMAIL, TaxiApi.passenger(EMAIL).get("email"));
		// A null active network makes save stop at a toast instead of calling the server.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		details.findViewById(R.id.saveButton).performClick();
		assertEquals("Please check your internet connection.", toast());
	}

	@Test
	public void pictureTakenOnMyDetailsIsUploadedOnSave() throws Exception {
		Activity details = click(menu(), R.id.myDetailTableRow);
		type(details, R.id.firstNameET, "Anna");
		Activity show = takePicture(details, R.id.pictureButton);
		Bitmap preview = shown(show, R.id.itemImageView);
		assertEquals(230, preview.getWidth());
		assertEquals(238, preview.getHeight());
		details = click(show, R.id.saveButton);
		File person = new File(images(), "Person.png");
		// The preview's save writes Person.png and stores its path. The path is later uploaded.
		assertEquals(person.getPath(), app.getSharedPreferences("PassengerDetails", 0).getString("person_img_location", ""));
		// The name typed before taking the picture is still in the field when the details screen
		// is rebuilt.
		assertEquals("Anna", text(details, R.id.firstNameET));
		assertNotNull(((ImageView) details.findViewById(R.id.personIV)).getDrawable());
		byte[] saved = Files.readAllBytes(person.toPath());
		details.findViewById(R.id.saveButton).performClick();
		waitForStart(details);
		Map<String, String> p = TaxiApi.passenger(EMAIL);
		assertEquals("Anna", p.get("first_name"));
		// The uploaded image matches the saved file byte for byte, and the file itself is
		// unchanged by the upload.
		assertArrayEquals(saved, TaxiApi.image(p.get("user_img")));
		assertArrayEquals(saved, Files.readAllBytes(person.toPath()));
	}

	/** Puts the picture in the phone's gallery (Robolectric's MediaStore provider keeps its file). */
	Uri inGallery(Bitmap picture) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = app.getContentResolver().openOutputStream(uri);
		// JPEG is lossy even at quality 100, which is why assertGreen checks colour ranges rather
		// than an exact pixel.
		picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return uri;
	}

	/** A plain green picture in the gallery. */
	Uri greenInGallery(int width, int height) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		return inGallery(picture);
	}

	/** The saved picture is the chosen green one, not a blank picture of the same size. */
	static void assertGreen(Bitmap saved) {
		// Only the centre pixel is read: it must be opaque, strongly green and low in red.
		int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
		assertTrue(Color.alpha(pixel) == 255 && Color.green(pixel) > 200 && Color.red(pixel) < 50);
	}

	/** Picks the gallery picture with the screen's picture button and saves the crop: answers the preview screen. */
	static Activity pickFromGallery(Activity screen, int button, Uri uri) throws Exception {
		screen.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent pick = waitForStart(screen);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// receiveResult answers the pick as if the gallery had returned the uri.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Intent crop = waitForStart(screen);
		assertNull(shadowOf(screen).getNextStartedActivity()); // one pick starts one crop screen
		// The crop screen gets the picked uri as the string extra "image".
		assertEquals(uri.toString(), crop.getStringExtra("image"));
		return click(Robolectric.buildActivity(CropImage.class, crop).setup().get(), R.id.save);
	}

	@Test
	public void pictureFromTheGalleryIsSavedAsPerson() throws Exception {
		Activity details = click(menu(), R.id.myDetailTableRow);
		Activity show = pickFromGallery(details, R.id.pictureButton, greenInGallery(640, 480));
		// Both the preview and the saved Person.png are 160 pixels square, and the file keeps the
		// picked green.
		assertEquals(160, shown(show, R.id.itemImageView).getWidth());
		details = click(show, R.id.saveButton);
		Bitmap person = BitmapFactory.decodeFile(new File(images(), "Person.png").getPath());
		assertEquals(160, person.getWidth());
		assertEquals(160, person.getHeight());
		assertGreen(person);

		// a picked picture that cannot be read is not replaced by the one picked before in the crop screen
		details.findViewById(R.id.pictureButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(details).receiveResult(waitForStart(details), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9999")));
		Activity crop = Robolectric.buildActivity(CropImage.class, waitForStart(details)).setup().get();
		assertNull(((ImageView) crop.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void cropKeepsTheCentredSquareOfALandscapeOrPortraitPicture() throws Exception {
		Activity details = click(menu(), R.id.myDetailTableRow);
		for (int[] size : new int[][] { { 640, 480 }, { 480, 640 } }) {
			// red bands beyond the centred 480x480 square, which is blue
			Bitmap picture = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.RED);
			int[] blue = new int[480 * 480];
			java.util.Arrays.fill(blue, Color.BLUE);
			// setPixels writes a 480x480 blue block with stride 480 at offset ((w - 480) / 2, (h -
			// 480) / 2). That is (80, 0) for 640x480 and (0, 80) for 480x640.
			picture.setPixels(blue, 0, 480, (size[0] - 480) / 2, (size[1] - 480) / 2, 480, 480);
			pickFromGallery(details, R.id.pictureButton, inGallery(picture));
			// bitmapData is a static field holding the encoded bytes of the last crop shown. Here
			// it is decoded to inspect the crop.
			byte[] data = ShowCaptureImageActivity.bitmapData;
			Bitmap cropped = BitmapFactory.decodeByteArray(data, 0, data.length);
			// the gallery picture is loaded at a quarter of its size
			assertEquals(120, cropped.getWidth());
			assertEquals(120, cropped.getHeight());
			// Points near opposite corners lie inside the crop, so a red reading there would mean
			// a band was kept.
			for (int[] at : new int[][] { { 2, 2 }, { 117, 117 } }) {
				int pixel = cropped.getPixel(at[0], at[1]);
				assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
			}
		}
	}

	@Test
	public void passwordChangedTwiceThenAutoLoginUsesTheNewOne() throws Exception {
		Activity menu = menu();
		// The second change uses the first change's new password as its old one, so both changes
		// must reach the server.
		for (String[] pw : new String[][] { { PASSWORD, "secret2" }, { "secret2", "secret3" } }) {
			Activity change = click(menu, R.id.changePasswordTableRow);
			type(change, R.id.oldPasswordET, pw[0]);
			type(change, R.id.newPasswordEd, pw[1]);
			type(change, R.id.repeatPasswordEd, pw[1]);
			change.findViewById(R.id.saveBT).performClick();
			// The screen finishes once the change is accepted, and only then is the toast read.
			waitUntil(change::isFinishing);
			assertEquals("Your password has been updated successfully.", toast());
		}
		assertEquals("secret3", TaxiApi.passenger(EMAIL).get("pass"));
		// An ACTION_MAIN start of the login screen signs in with the stored new password and goes
		// straight to the map screen.
		Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(GetCabActivity.class.getName(), waitForStart(login).getComponent().getClassName());
	}

	@Test
	public void passwordRules() throws Exception {
		Activity change = click(menu(), R.id.changePasswordTableRow);
		String[][] cases = { { "", "new1", "new1", "Please enter the missing password." },
				{ "wrong", "new1", "new1", "The old password is incorrect. Please try again." },
				{ PASSWORD, "new1", "new2", "The new passwords do not match. Please try again." } };
		for (String[] c : cases) {
			type(change, R.id.oldPasswordET, c[0]);
			type(change, R.id.newPasswordEd, c[1]);
			type(change, R.id.repeatPasswordEd, c[2]);
			change.findViewById(R.id.saveBT).performClick();
			assertTrue(dialogShows(c[3]));
		}
		// None of the refused cases changed the stored password.
		assertEquals(PASSWORD, TaxiApi.passenger(EMAIL).get("pass"));
	}

	@Test
	public void autoLoginSwitchedOffIsStoredAndObeyed() throws Exception {
		Activity settings = click(menu(), R.id.settingTableRow);
		ToggleButton autoLogin = (ToggleButton) settings.findViewById(R.id.autoLoginTB);
		assertTrue(autoLogin.isChecked());
		autoLogin.performClick();
		settings.findViewById(R.id.settBT).performClick();
		assertTrue(settings.isFinishing());
		SharedPreferences stored = app.getSharedPreferences("PassengerSettings", 0);
		// Only "auto login" is switched off; "push notification" keeps its true value.
		assertFalse(stored.getBoolean("auto login", true));
		assertTrue(stored.getBoolean("push notification", false));
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((ToggleButton) settings.findViewById(R.id.autoLoginTB)).isChecked());
		Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Sleeps, then idles the main looper, so any delayed start of the map screen would already
		// have run before asserting that none did.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		// Without auto login, the login screen stays and only fills in the stored email.
		assertEquals(EMAIL, text(login, R.id.emailET));
	}

	@Test
	public void cardNumberAndPhotoAreShownAndUploaded() throws Exception {
		signIn();
		// No screen opens this one (the menu's card row opens the payment portal).
		Activity card = Robolectric.buildActivity(UpdateCreditCardActivity.class).setup().get();
		Activity show = takePicture(card, R.id.takePicButton);
		assertEquals(250, shown(show, R.id.itemImageView).getWidth());
		card = click(show, R.id.saveButton);
		// The saved path points into the app's own files directory.
		File photo = new File(app.getFilesDir(), "CreditCard.png"); // not on storage that other apps read
		assertEquals(photo.getPath(), app.getSharedPreferences("PassengerDetails", 0).getString("credit_card_img_location", ""));
		assertEquals(100, shown(card, R.id.creditCardIV).getWidth());
		byte[] saved = Files.readAllBytes(photo.toPath());
		// The card number is saved together with the picture; both are checked on the server
		// afterwards.
		type(card, R.id.cardNumberET, "4111111111111111");
		card.findViewById(R.id.saveButton).performClick();
		waitUntil(card::isFinishing);
		assertEquals("Your credit card details has been updated successfully.", toast());
		Map<String, String> p = TaxiApi.passenger(EMAIL);
		assertEquals("4111111111111111", p.get("credit_card_num"));
		assertArrayEquals(saved, TaxiApi.image(p.get("credit_card_img")));
		card = Robolectric.buildActivity(UpdateCreditCardActivity.class).setup().get();
		// A second picture, picked from the gallery, overwrites CreditCard.png at the same path.
		click(pickFromGallery(card, R.id.takePicButton, greenInGallery(480, 270)), R.id.saveButton);
		assertGreen(BitmapFactory.decodeFile(photo.getPath()));
		// The card picture is not written to the images folder on external storage.
		assertFalse(new File(images(), "CreditCard.png").exists());
	}
}
