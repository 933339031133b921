/*
 * Base class for the app's Robolectric tests. Before each test it starts the replacement servers
 * and resets their state and plain-call record. It also grants the app's permissions and gives the
 * GPS and network providers a fresh fix at LAT, LNG. After each test it clears the preference
 * flags the polling screens read and asserts that no call went over plain HTTP. The static helpers
 * drive screens: waitUntil spins the main looper, waitForStart catches the next started screen,
 * and signIn goes through the sign-in screen after registering the passenger on the server.
 */
package com.soltania.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.soltania.passenger.server.GoogleApis;
import com.soltania.passenger.server.ReplacementServer;
import com.soltania.passenger.server.TaxiApi;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against the replacement servers, with the phone placed in Sydney's CBD. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final double LAT = -33.8688, LNG = 151.2093;
	static final String EMAIL = "ann.lee@example.com", PASSWORD = "secret1";

	Application app;

	@Before
	public void startPhone() throws Exception {
		ReplacementServer.start();
		// Cleared before each test, so the check after it sees only that test's calls.
		ReplacementServer.PLAIN_CALLS.clear();
		GoogleApis.down = false;
		// Tests change these, for example BookingTest sets down to true, so every test restarts
		// from the same server state.
		TaxiApi.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
				permission.CAMERA, permission.READ_PHONE_STATE, permission.WRITE_EXTERNAL_STORAGE,
				permission.READ_EXTERNAL_STORAGE);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadow.setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(LAT);
			fix.setLongitude(LNG);
			// Both providers get the same point and time, so whichever one MyLocation picks, the
			// app sees LAT, LNG.
			fix.setTime(System.currentTimeMillis());
			shadow.setLastKnownLocation(provider, fix);
		}
	}

	/** Turns off the polling of the waiting, travel and payment screens, whose threads outlive a test. */
	@After
	public void stopPolling() {
		// commit writes synchronously, so the flags are off before the next test begins.
		app.getSharedPreferences("PassengerDetails", 0).edit().putBoolean("waitingSleepStatus", false)
				.putBoolean("sleepStatus", false).putBoolean("updatePayment", false).commit();
	}

	/** No call of the web APIs (tokens, passwords, places) went over plain HTTP. */
	@After
	public void everyCallWentOverTls() {
		assertEquals("[]", ReplacementServer.PLAIN_CALLS.toString());
	}

	/** How many polling threads (CountDownRunner) of the screen class are running. */
	static int pollers(Class<? extends Activity> screen) {
		int n = 0;
		// The break makes a thread count once even when several of its frames belong to the
		// runner.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(screen.getName() + "$CountDownRunner")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** Idles the main looper until the condition holds, letting AsyncTasks finish their work. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Tries for at most 15 seconds: it idles the looper so posted results run, then sleeps 20
		// ms so background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails with "timed out" only once the deadline has passed with the condition still
			// false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits for the activity to start another, and answers that intent. */
	static Intent waitForStart(Activity activity) throws InterruptedException {
		// The one-element array lets the lambda keep the intent it found.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static boolean dialogShows(String message) {
		// The latest alert must carry the message and the latest dialog must still be showing, so
		// an already dismissed alert with that text does not count.
		return message.equals(dialogMessage()) && ShadowDialog.getLatestDialog().isShowing();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Registers a passenger with the server and signs in through the sign-in screen. */
	SharedPreferences signIn() throws Exception {
		TaxiApi.addPassenger("Ann", "Lee", EMAIL, "0412000111", PASSWORD);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.emailET, EMAIL);
		type(login, R.id.passwordET, PASSWORD);
		login.findViewById(R.id.signinButton).performClick();
		Intent next = waitForStart(login);
		// Signing in must lead to the map screen. The preferences returned are the
		// "PassengerDetails" file the tests read and clear.
		assertTrue(next.getComponent().getClassName().endsWith("GetCabActivity"));
		return app.getSharedPreferences("PassengerDetails", 0);
	}

	Map<String, String> lastJob() {
		return TaxiApi.lastJobOf(EMAIL);
	}
}
