/*
 * Drives the sign-in, register and social registration screens under Robolectric against TaxiApi,
 * whose server-side accounts the tests seed before acting and read back afterwards. Robolectric
 * only records a started intent, so each test takes it with the base class's waitForStart and
 * builds the next screen from it. The checks cover validation dialogs, failures from the network
 * and from answers that are not JSON, what ends up in the PassengerDetails and PassengerSettings
 * preferences, and whether a later launch signs in by itself. launch and started are the shared
 * helpers: one builds LoginActivity from an intent, the other turns a started intent into a bare
 * class name.
 */
package com.soltania.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.facebook.android.Facebook;
import com.soltania.passenger.server.TaxiApi;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign in, auto login and log out, register, Facebook sign-in with social registration. */
public class SignInTest extends AppTest {

	/**
	 * An ACTION_MAIN intent imitates an ordinary launch; the log-out check passes the intent that
	 * OptionsListActivity started instead.
	 */
	static Activity launch(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/**
	 * Keeps what follows the last dot, so "com.soltania.passenger.GetCabActivity" gives
	 * "GetCabActivity"; a name with no dot comes back whole, since lastIndexOf then gives -1.
	 */
	static String started(Intent intent) {
		String name = intent.getComponent().getClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	@Test
	public void launcherSignsInThenAutoLoginsButNotAfterLogOut() throws Exception {
		// The account exists only on the TaxiApi side; the returned map holds the id and
		// service_token the app is expected to save once it has signed in.
		Map<String, String> ann = TaxiApi.addPassenger("Ann", "Lee", EMAIL, "0412000111", PASSWORD);
		Activity login = launch(new Intent(Intent.ACTION_MAIN));
		// With nothing saved yet, the launch must stay on the sign-in form.
		assertNull(shadowOf(login).getNextStartedActivity());
		type(login, R.id.emailET, EMAIL);
		login.findViewById(R.id.signinButton).performClick();
		// This dialog is asserted at once, while the wrong-password dialog below is awaited, which
		// fits a blank field being caught before any server call.
		assertTrue(dialogShows("Fields can't be left blank. Please enter valid credentials."));
		type(login, R.id.passwordET, "wrong");
		login.findViewById(R.id.signinButton).performClick();
		waitUntil(() -> dialogShows("Invalid email or password."));
		type(login, R.id.passwordET, PASSWORD);
		login.findViewById(R.id.signinButton).performClick();
		Intent next = waitForStart(login);
		assertEquals("GetCabActivity", started(next));
		assertTrue(login.isFinishing());
		SharedPreferences details = app.getSharedPreferences("PassengerDetails", 0);
		assertEquals(ann.get("id"), details.getString("id", null));
		assertEquals(ann.get("service_token"), details.getString("service_token", null));
		// Five saved values are joined with spaces and compared in one assertion; the rating of a
		// new account is expected as "0".
		assertEquals("Ann Lee " + EMAIL + " 0412000111 0", details.getString("first_name", null) + " "
				+ details.getString("last_name", null) + " " + details.getString("email", null) + " "
				+ details.getString("mob_num", null) + " " + details.getString("rating", null));
		// The password is kept in a separate PassengerSettings file, which the relaunch below
		// depends on.
		assertEquals(PASSWORD, app.getSharedPreferences("PassengerSettings", 0).getString("user_password", null));

		// The next launch signs in at once.
		login = launch(new Intent(Intent.ACTION_MAIN));
		// No form is filled this time: the launch starts GetCabActivity by itself, and that intent
		// builds the screen.
		Activity getCab = Robolectric.buildActivity(GetCabActivity.class, waitForStart(login)).setup().get();
		// Log out from the menu: the sign-in screen waits, the email filled in.
		getCab.findViewById(R.id.leftButton).performClick();
		Activity options = Robolectric.buildActivity(OptionsListActivity.class, waitForStart(getCab)).setup().get();
		options.findViewById(R.id.logoutTR).performClick();
		Intent out = waitForStart(options);
		assertEquals("LoginActivity", started(out));
		login = launch(out);
		// The fixed sleep followed by a wait that holds at once gives any late sign-in time to
		// start an activity before the check that none did.
		Thread.sleep(300);
		waitUntil(() -> true);
		assertNull(shadowOf(login).getNextStartedActivity());
		// After logging out, the email stays in the form and the password is cleared.
		assertEquals(EMAIL, text(login, R.id.emailET));
		assertEquals("", text(login, R.id.passwordET));
	}

	@Test
	public void signInNeedsANetworkAndAnAnswerInJson() throws Exception {
		TaxiApi.addPassenger("Ann", "Lee", EMAIL, "0412000111", PASSWORD);
		Activity login = launch(new Intent(Intent.ACTION_MAIN));
		type(login, R.id.emailET, EMAIL);
		type(login, R.id.passwordET, PASSWORD);
		// While the TaxiApi database is down the sign-in answer is not JSON, so the screen reports
		// it in a toast, which is awaited.
		TaxiApi.databaseDown(true);
		login.findViewById(R.id.signinButton).performClick();
		waitUntil(() -> "Not a json response.".equals(toast()));
		TaxiApi.databaseDown(false);
		// Clearing the active network in the shadow ConnectivityManager makes the app see no
		// connection; the toast is asserted without waiting, so this check happens before any
		// request is made.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		login.findViewById(R.id.signinButton).performClick();
		assertEquals("Please check your internet connection.", toast());
		Thread.sleep(300);
		waitUntil(() -> true);
		assertNull(shadowOf(login).getNextStartedActivity());
		// Neither failure may leave a service token saved.
		assertNull(app.getSharedPreferences("PassengerDetails", 0).getString("service_token", null));
	}

	@Test
	public void newAccountRegisters() throws Exception {
		Activity login = launch(new Intent(Intent.ACTION_MAIN));
		login.findViewById(R.id.registerButton).performClick();
		Activity register = Robolectric.buildActivity(RegisterActivity.class, waitForStart(login)).setup().get();
		fill(register, "Bo", "Chan", "bo.chan@example.com", "0498765432", "pw12");
		register.findViewById(R.id.registerButton).performClick();
		assertEquals("GetCabActivity", started(waitForStart(register)));
		// The server stores the mobile number under mobile_num and the password as typed under
		// pass.
		Map<String, String> bo = TaxiApi.passenger("bo.chan@example.com");
		assertEquals("Bo Chan 0498765432 pw12",
				bo.get("first_name") + " " + bo.get("last_name") + " " + bo.get("mobile_num") + " " + bo.get("pass"));
		SharedPreferences details = app.getSharedPreferences("PassengerDetails", 0);
		assertEquals(bo.get("service_token"), details.getString("service_token", null));
		assertEquals("Bo", details.getString("first_name", null));
		assertEquals("pw12", app.getSharedPreferences("PassengerSettings", 0).getString("user_password", null));
	}

	@Test
	public void registerChecksFieldsAndShowsTakenEmail() throws Exception {
		TaxiApi.addPassenger("Ann", "Lee", EMAIL, "0412000111", PASSWORD);
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row is first name, last name, email, mobile and expected dialog: a blank last name,
		// a digit in the first name, an email without a dot in its domain, a number starting 02,
		// and a number of only nine digits.
		String[][] cases = { { "Bo", "", "bo@example.com", "0498765432", "Fields can't be left blank. Please enter valid credentials." },
				{ "Bo2", "Chan", "bo@example.com", "0498765432", "Please Enter Valid Name" },
				{ "Bo", "Chan", "bo@example", "0498765432", "Please enter valid email id." },
				{ "Bo", "Chan", "bo@example.com", "0298765432", "Please enter a valid Australian phone number." },
				{ "Bo", "Chan", "bo@example.com", "049876543", "Please enter a valid Australian phone number." } };
		// One register screen serves every row; fill overwrites all five fields, so nothing
		// carries over from the previous row.
		for (String[] c : cases) {
			fill(register, c[0], c[1], c[2], c[3], "pw12");
			register.findViewById(R.id.registerButton).performClick();
			assertTrue(c[4], dialogShows(c[4]));
		}
		// None of the rejected forms may have reached the server.
		assertNull(TaxiApi.passenger("bo@example.com"));
		fill(register, "Bo", "Chan", EMAIL, "0498765432", "pw12");
		register.findViewById(R.id.registerButton).performClick();
		waitUntil(() -> dialogShows("This email is already registered."));
		assertNull(shadowOf(register).getNextStartedActivity());
		// The rejected registration must leave the existing account's password untouched.
		assertEquals(PASSWORD, TaxiApi.passenger(EMAIL).get("pass"));
	}

	@Test
	public void facebookNewAccountCompletesSocialRegistration() throws Exception {
		Activity login = launch(new Intent(Intent.ACTION_MAIN));
		// The Facebook stub signs its static account in at once; that email has no passenger yet,
		// so the app is expected to create one on the server and move on to
		// SocialRegistrationActivity.
		login.findViewById(R.id.facebookButton).performClick();
		Intent next = waitForStart(login);
		assertEquals("SocialRegistrationActivity", started(next));
		// The new server record is found by the Facebook email and must carry the Facebook id.
		Map<String, String> sam = TaxiApi.passenger(Facebook.accountEmail);
		assertEquals(Facebook.accountId, sam.get("facebook_id"));
		SharedPreferences details = app.getSharedPreferences("PassengerDetails", 0);
		assertEquals(sam.get("service_token"), details.getString("service_token", null));
		assertEquals(Facebook.accountId, details.getString("facebook_id", null));

		Activity social = Robolectric.buildActivity(SocialRegistrationActivity.class, next).setup().get();
		type(social, R.id.passwordET, "fbpass");
		type(social, R.id.creditCardET, "4111111111111111");
		type(social, R.id.pinET, "1234");
		social.findViewById(R.id.signinButton).performClick();
		assertEquals("GetCabActivity", started(waitForStart(social)));
		sam = TaxiApi.passenger(Facebook.accountEmail);
		// Password, card number and PIN from the social form must all reach the server record.
		assertEquals("fbpass 4111111111111111 1234",
				sam.get("pass") + " " + sam.get("credit_card_num") + " " + sam.get("security_pin"));
		assertEquals("4111111111111111 1234",
				details.getString("credit_card_num", null) + " " + details.getString("security_pin", null));
		// The chosen password is kept, so the next launch signs in with it.
		assertEquals("fbpass", app.getSharedPreferences("PassengerSettings", 0).getString("user_password", null));
		// The relaunch goes straight to GetCabActivity using the saved "fbpass".
		assertEquals("GetCabActivity", started(waitForStart(launch(new Intent(Intent.ACTION_MAIN)))));
	}

	/**
	 * Types all five register fields in order, each through the base class's type helper.
	 */
	static void fill(Activity register, String first, String last, String email, String mobile, String password) {
		type(register, R.id.firstNameET, first);
		type(register, R.id.lastNameET, last);
		type(register, R.id.emailET, email);
		type(register, R.id.mobileNoET, mobile);
		type(register, R.id.passwordET, password);
	}
}
