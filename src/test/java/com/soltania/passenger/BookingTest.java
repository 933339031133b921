/*
 * Drives bookings end to end against the replacement servers. optionsScreen signs in, lets the map
 * screen fill the pick-up and opens the options screen with the map's extras plus a fixed
 * drop-off. waitingScreen opens the waiting screen and waits for its status. poll applies a
 * driver-side change on the server, then runs the screen's poll step by hand. The tests check
 * screens, toasts and dialogs, and also the job record the server keeps.
 */
package com.soltania.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.soltania.passenger.server.GoogleApis;
import com.soltania.passenger.server.TaxiApi;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Booking any driver or a chosen one, and waiting for the cab (jobs 7 to 10). */
public class BookingTest extends AppTest {
	/**
	 * The current waiting screen's controller; waitingScreen tears it down before building
	 * another, and waitForTheCab pauses and resumes it.
	 */
	ActivityController<WaitingOnCabActivity> waiting;

	/** Signs in, lets the map fix the pick-up and opens the options screen with GoingToActivity's extras. */
	Activity optionsScreen() throws Exception {
		signIn();
		Activity map = Robolectric.buildActivity(GetCabActivity.class).setup().get();
		// The map screen fills pickUPTV asynchronously, so the click waits for it.
		waitUntil(() -> !text(map, R.id.pickUPTV).equals(""));
		map.findViewById(R.id.getCabBT).performClick();
		Intent opt = new Intent(app, GetCabOptActivity.class).putExtras(shadowOf(map).getNextStartedActivity())
				.putExtra("destination", "Newtown, NSW, Australia").putExtra("dropLat", "-33.898").putExtra("dropLng", "151.179");
		return Robolectric.buildActivity(GetCabOptActivity.class, opt).setup().get();
	}

	/** Opens the waiting screen (its own thread polls at once) and waits for the status text. */
	WaitingOnCabActivity waitingScreen(Intent intent, String status) throws Exception {
		if (waiting != null) {
			// The old screen goes through pause, stop and destroy in lifecycle order before the
			// new one is set up.
			waiting.pause().stop().destroy();
		}
		WaitingOnCabActivity w = (waiting = Robolectric.buildActivity(WaitingOnCabActivity.class, intent).setup()).get();
		waitUntil(() -> text(w, R.id.statusTV).equals(status));
		return w;
	}

	/** A driver's-side change, then the next 15-second poll. */
	static void poll(WaitingOnCabActivity w, boolean changed) {
		// The server change must have applied (the TaxiApi call returned true), so a refused
		// change fails here rather than as a later timeout.
		assertTrue(changed);
		// Runs that poll at once instead of waiting for it.
		w.doWork();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	static String markers(WaitingOnCabActivity w) {
		StringBuilder b = new StringBuilder();
		for (Marker m : ((SupportMapFragment) w.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers()) {
			// Each marker adds snippet, latitude, a comma, longitude and a space, so a marker "p"
			// at LAT, LNG reads "p-33.8688,151.2093 ".
			b.append(m.getSnippet()).append(m.getPosition().latitude).append(',').append(m.getPosition().longitude).append(' ');
		}
		return b.toString();
	}

	/** Waits for the dialog offered when a driver declines: pick a driver, get any driver, cancel. */
	static Dialog choices() throws Exception {
		// The pickDriverBT view tells the choices dialog apart from the alerts shown before it.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.pickDriverBT) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Width of the driver picture shown in the view. */
	static int picture(View v) {
		android.graphics.drawable.Drawable d = ((ImageView) v.findViewById(R.id.personIV)).getDrawable();
		// No drawable or a non-bitmap drawable gives 0, so waiting for a width waits for a loaded
		// bitmap.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	/** Picks the driver in the given row of the driver list and answers the next screen. */
	static Intent pickDriver(Intent list, int row, String name) throws Exception {
		Activity a = Robolectric.buildActivity(DriverListActivity.class, list).setup().get();
		// getChildAt counts the rows laid out on screen; the name check makes sure the intended
		// driver is picked.
		View item = ((ListView) a.findViewById(R.id.DriverListView)).getChildAt(row);
		assertEquals(name, ((android.widget.TextView) item.findViewById(R.id.nameTV)).getText().toString());
		// The row is clicked only once its picture holds a 64-pixel-wide bitmap.
		waitUntil(() -> picture(item) == 64);
		item.findViewById(R.id.driverListTR).performClick();
		Intent next = waitForStart(a);
		assertEquals(WaitingOnCabActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void bookAnyDriverThenCancel() throws Exception {
		Activity opt = optionsScreen();
		// The source field carries the pick-up address the map screen found.
		assertEquals("Sydney, NSW, Australia", text(opt, R.id.sourceET));
		type(opt, R.id.passengerET, "2");
		type(opt, R.id.destinationET, "King St & Australia St, Newtown");
		opt.findViewById(R.id.submitButton).performClick();
		WaitingOnCabActivity w = waitingScreen(waitForStart(opt), "waiting for driver..");
		Map<String, String> job = lastJob();
		assertEquals("4", job.get("job_status"));
		// One string checks five stored fields at once: pick-up address, typed destination, typed
		// passenger count, distance, and pick-up latitude equal to LAT.
		assertEquals("Sydney, NSW, Australia King St & Australia St, Newtown 2 4.3 -33.8688",
				job.get("pick_addr") + " " + job.get("dest_addr") + " " + job.get("num_of_pass") + " " + job.get("distance")
						+ " " + job.get("pick_lat"));
		// The "cab cue" marker appears after a lookup, so the test waits for it; the pick-up
		// marker must come first in the list.
		waitUntil(() -> markers(w).contains("cab cue-33.8705,151.2068"));
		assertTrue(markers(w).startsWith("p-33.8688,151.2093 "));
		w.findViewById(R.id.rightButton).performClick();
		// Cancelling needs confirmation; only the positive button cancels the job and goes back to
		// the map screen.
		assertEquals("Are you sure, you want to cancel.", dialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent next = waitForStart(w);
		assertEquals(GetCabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Your booking has been cancelled.", toast());
		assertEquals("7", lastJob().get("job_status"));
	}

	@Test
	public void bookChosenDriver() throws Exception {
		Activity opt = optionsScreen();
		type(opt, R.id.destinationET, "King St & Australia St, Newtown");
		// This button opens the driver list instead of booking any driver.
		opt.findViewById(R.id.taxiRankButton).performClick();
		Intent list = waitForStart(opt);
		assertEquals("6 drivers found near you.", toast());
		// Row 1 is the second driver, whose id "2" the job then stores as req_driver_id with
		// job_status 3.
		WaitingOnCabActivity w = waitingScreen(pickDriver(list, 1, "Priya Sharma"), "Waiting for Priya to accept your request.");
		Map<String, String> job = lastJob();
		assertEquals("3 2 King St & Australia St, Newtown 4.3", job.get("job_status") + " " + job.get("req_driver_id") + " "
				+ job.get("dest_addr") + " " + job.get("distance"));
		// When a chosen driver declines, only a message is shown; its positive button returns to
		// the options screen with the destination kept, and the job ends with status 7.
		poll(w, TaxiApi.declineJob(job.get("id"), "2"));
		waitUntil(() -> dialogShows("Sorry, the driver could not accept your request."));
		click(DialogInterface.BUTTON_POSITIVE);
		Intent back = waitForStart(w);
		assertEquals(GetCabOptActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("King St & Australia St, Newtown", back.getStringExtra("destination"));
		assertEquals("7", lastJob().get("job_status"));
	}

	@Test
	public void waitForTheCab() throws Exception {
		Activity opt = optionsScreen();
		opt.findViewById(R.id.submitButton).performClick();
		WaitingOnCabActivity w = waitingScreen(waitForStart(opt), "waiting for driver..");
		String id = lastJob().get("id");
		// Accepting by driver "2" and polling fills the details section with that driver's short
		// name, company, distance and duration.
		poll(w, TaxiApi.acceptJob(id, "2"));
		waitUntil(() -> text(w, R.id.nameTV).equals("Priya S."));
		assertEquals("Your request has accepted.", dialogMessage());
		assertEquals(View.VISIBLE, w.findViewById(R.id.detailsSection).getVisibility());
		assertEquals("Premier Cabs 819 m Estimated Duration:\n1 min", text(w, R.id.companyNameTV) + " "
				+ text(w, R.id.distanceTV) + " " + text(w, R.id.alertArrivalTimeTV));
		assertTrue(markers(w).contains("d-33.8615,151.2105"));
		// Waits for a 56-pixel-wide picture in the screen's first personIV view.
		waitUntil(() -> picture(w.getWindow().getDecorView()) == 56);
		// Moved before the arrival change, so later polls show the driver marker at
		// -33.865,151.209.
		TaxiApi.moveDriver("2", -33.865, 151.209);
		poll(w, TaxiApi.arrivedAtPickup(id));
		waitUntil(() -> dialogShows("Your taxi has arrived and is waiting."));
		// The arrival text replaces the duration only on the poll after the arrival dialog, so a
		// second poll is needed.
		poll(w, true);
		waitUntil(() -> text(w, R.id.alertArrivalTimeTV).equals("Driver has arrived."));
		assertTrue(markers(w).contains("d-33.865,151.209"));
		w.findViewById(R.id.callCabButton).performClick();
		// The click starts the dialer directly, so its intent is already waiting and needs no
		// waitForStart.
		Intent call = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:0423456789", call.getAction() + " " + call.getData());
		// Pausing and resuming before the on-board change checks that polling still brings the
		// next dialog.
		waiting.pause().resume();
		poll(w, TaxiApi.onBoard(id));
		waitUntil(() -> dialogShows("You are on board."));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TravelActivity.class.getName(), waitForStart(w).getComponent().getClassName());
	}

	@Test
	public void declinedJobCanGoToAllOrToAChosenDriver() throws Exception {
		Activity opt = optionsScreen();
		opt.findViewById(R.id.submitButton).performClick();
		WaitingOnCabActivity w = waitingScreen(waitForStart(opt), "waiting for driver..");
		String id = lastJob().get("id");
		// A decline opens the three-choice dialog; getDriverBT resends the job to all drivers and
		// puts its status back to 4.
		poll(w, TaxiApi.declineJob(id, "1"));
		choices().findViewById(R.id.getDriverBT).performClick();
		waitUntil(() -> "Your request has been sent to all nearby drivers.".equals(toast()));
		assertEquals("4", lastJob().get("job_status"));
		// A second decline of the same job must offer the choices again; pickDriverBT opens the
		// driver list with select_driver set.
		poll(w, TaxiApi.declineJob(id, "1"));
		choices().findViewById(R.id.pickDriverBT).performClick();
		Intent list = waitForStart(w);
		assertTrue(list.getBooleanExtra("select_driver", false));
		Intent next = pickDriver(list, 0, "James Wilson");
		// Picking row 0 sends the job to driver "1" with status 3.
		assertEquals("3 1", lastJob().get("job_status") + " " + lastJob().get("req_driver_id"));
		waitingScreen(next, "Waiting for James to accept your request.");
	}

	@Test
	public void waitingReportsAnAnswerThatIsNoJsonAndCancelsADeclinedJob() throws Exception {
		Activity opt = optionsScreen();
		opt.findViewById(R.id.submitButton).performClick();
		WaitingOnCabActivity w = waitingScreen(waitForStart(opt), "waiting for driver..");
		// While the database is down, the poll's answer is no JSON and the screen shows only a
		// toast; the decline handled after it shows polling still works.
		TaxiApi.databaseDown(true);
		w.doWork();
		waitUntil(() -> "Not a json response.".equals(toast()));
		TaxiApi.databaseDown(false);
		poll(w, TaxiApi.declineJob(lastJob().get("id"), "1"));
		// cancelBT cancels the job (status 7) and returns to the map screen.
		choices().findViewById(R.id.cancelBT).performClick();
		assertEquals(GetCabActivity.class.getName(), waitForStart(w).getComponent().getClassName());
		assertEquals("7", lastJob().get("job_status"));
	}

	@Test
	public void bookingWithoutADestinationSendsNoDistance() throws Exception {
		Activity opt = optionsScreen();
		// An empty destination still books the job, but with a toast and an empty distance, which
		// is why the expected string starts with a space.
		type(opt, R.id.destinationET, "");
		opt.findViewById(R.id.submitButton).performClick();
		waitForStart(opt);
		assertEquals("Invalid Address", toast());
		assertEquals(" 4", lastJob().get("distance") + " " + lastJob().get("job_status"));
	}

	@Test
	public void bookingWhenTheDistanceLookupFailsSendsNoDistance() throws Exception {
		Activity opt = optionsScreen();
		// With the Google side down, the distance lookup fails and the booking goes the same way
		// as with an empty destination.
		GoogleApis.down = true;
		opt.findViewById(R.id.submitButton).performClick();
		waitForStart(opt);
		assertEquals("Invalid Address", toast());
		assertEquals(" 4", lastJob().get("distance") + " " + lastJob().get("job_status"));
	}

	@Test
	public void driverListShowsCompleteDriversOnlyAndClosesWithoutAList() throws Exception {
		// With no list, the screen must finish right after setup.
		DriverListActivity.obj = null; // as after the app was restarted on this screen
		assertTrue(Robolectric.buildActivity(DriverListActivity.class).setup().get().isFinishing());
		JSONObject james = new JSONObject().put("id", "1").put("driver_fname", "James").put("driver_lname", "Wilson")
				.put("distance", "0.8").put("total_feedback", "").put("rating", "").put("company_name", "Harbour City Cabs")
				.put("driver_img", "images/none.png");
		// A copy of the first driver with another id and no company_name; only the complete entry
		// may appear.
		JSONObject noCompany = new JSONObject(james.toString()).put("id", "2");
		noCompany.remove("company_name");
		DriverListActivity.obj = new JSONObject().put("status", "1").put("userInfo", new JSONArray().put(james).put(noCompany));
		ListView list = (ListView) Robolectric.buildActivity(DriverListActivity.class, new Intent().putExtra("pick_addr", ""))
				.setup().get().findViewById(R.id.DriverListView);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals("James Wilson", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.nameTV)).getText().toString());
	}

	@Test
	public void bookingRefusalsAreShown() throws Exception {
		Activity opt = optionsScreen();
		for (int d = 1; d <= 6; d++) {
			// With all six drivers moved far from the pick-up, the driver-list button shows only a
			// toast and starts no screen.
			TaxiApi.moveDriver(Integer.toString(d), -37.81, 144.96);
		}
		opt.findViewById(R.id.taxiRankButton).performClick();
		waitUntil(() -> "Sorry, no taxi is free near you right now.".equals(toast()));
		assertTrue(shadowOf(opt).getNextStartedActivity() == null);
		// The first submit books job 1. The second is refused with a toast but still opens the
		// waiting screen, and no second job is made; the job id is also kept in the preferences.
		opt.findViewById(R.id.submitButton).performClick();
		waitForStart(opt);
		opt.findViewById(R.id.submitButton).performClick();
		Intent again = waitForStart(opt);
		assertEquals("You already have a booking in progress.", toast());
		assertEquals(WaitingOnCabActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("1", lastJob().get("id"));
		assertEquals("1", app.getSharedPreferences("PassengerDetails", 0).getString("job_id", ""));
		// With no active network, the submit stops at once with a toast, so no wait is needed.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.net.ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		opt.findViewById(R.id.submitButton).performClick();
		assertEquals("Please check your network connection.", toast());
	}

	@Test
	public void acceptanceWakesTheScreen() throws Exception {
		Activity opt = optionsScreen();
		opt.findViewById(R.id.submitButton).performClick();
		WaitingOnCabActivity w = waitingScreen(waitForStart(opt), "waiting for driver..");
		// The screen is made non-interactive before the acceptance, and the acceptance then goes
		// through DemoActivity.
		shadowOf((PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE)).setIsInteractive(false);
		poll(w, TaxiApi.acceptJob(lastJob().get("id"), "3"));
		Intent demo = waitForStart(w);
		assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
		assertEquals("Please wait...", dialogMessage());
		Activity d = Robolectric.buildActivity(DemoActivity.class, demo).setup().get();
		Dialog alert = ShadowDialog.getLatestDialog();
		int wake = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		// Masking with both flags checks that each is set, whatever other window flags are
		// present.
		assertEquals(wake, d.getWindow().getAttributes().flags & wake);
		// DemoActivity shows a titled alert with the acceptance message; its positive button
		// dismisses it and finishes the screen.
		assertEquals("TaxiNow Your request has accepted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " "
				+ dialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(!alert.isShowing() && d.isFinishing());
	}
}
