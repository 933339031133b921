/*
 * Follows a booked trip to its end under Robolectric. onTrip signs in and books from
 * GetCabOptActivity, then TaxiApi acts as the driver, accepting, boarding, moving, arriving,
 * changing the fare or taking cash, while each screen is built from the intent its predecessor
 * started. The fields jobId, travel and pref are set by onTrip and paymentScreen and read later by
 * the same test, so those helpers must run first. shown waits for an AlertDialog with an exact
 * message and ok presses its positive button; dialogs are awaited rather than checked at once,
 * because they appear only after the screen hears from the server.
 */
package com.soltania.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.soltania.passenger.server.TaxiApi;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Tracking the trip, paying the fare, rating the driver, and the payment portal page. */
public class TripTest extends AppTest {
	/**
	 * The amount must match the "24.50" that arrive hands to TaxiApi.
	 */
	static final String ARRIVED = "You have arrived at your destination. The fare is $24.50.";
	String jobId;
	/**
	 * Set only by paymentScreen; one test uses it to refresh the trip screen after the payment
	 * screen has opened.
	 */
	Activity travel;
	SharedPreferences pref;

	/** Signs in, books any driver from Pyrmont to Ultimo; driver 1 takes the job and the passenger boards. */
	Activity onTrip() throws Exception {
		// Kept so the boarding wait can read the driver_id the app saves.
		pref = signIn();
		Activity opt = Robolectric.buildActivity(GetCabOptActivity.class, new Intent(app, GetCabOptActivity.class)
				.putExtra("source", "Pyrmont").putExtra("destination", "Ultimo")).setup().get();
		opt.findViewById(R.id.submitButton).performClick();
		Intent toWaiting = waitForStart(opt);
		// The booking's id, read from the latest job TaxiApi holds.
		jobId = lastJob().get("id");
		// Driver 1 accepts and then boards; if accepting fails, the && skips onBoard and the
		// assertion fails.
		assertTrue(TaxiApi.acceptJob(jobId, "1") && TaxiApi.onBoard(jobId));
		Activity waiting = Robolectric.buildActivity(WaitingOnCabActivity.class, toWaiting).setup().get();
		// The dialog alone is not enough: the wait also needs driver_id "1" saved in the
		// preferences.
		ok(shown("You are on board.", () -> pref.getString("driver_id", "").equals("1")));
		Activity travel = next(waiting, "TravelActivity");
		// The trip screen shows a first name and last initial, while the taxi rank list in
		// passengerRatesTheDriver shows the full "James Wilson".
		assertEquals("James W.", text(travel, R.id.namePersonTV));
		return travel;
	}

	/** The driver reaches the destination; the passenger refreshes and presses OK on the arrival dialog. */
	void arrive(Activity travel, String paymentType) throws Exception {
		// The job is marked at its destination on the server, then the right button refreshes the
		// trip screen so that the arrival dialog comes up.
		assertTrue(TaxiApi.atDestination(jobId, "24.50", paymentType));
		travel.findViewById(R.id.rightButton).performClick();
		ok(shown(ARRIVED));
	}

	/** On the trip, the taxi arrives for a fare paid in the app: the passenger's payment screen. */
	Activity paymentScreen() throws Exception {
		travel = onTrip();
		arrive(travel, "App");
		return next(travel, "PaymentHomeActivity");
	}

	static Activity next(Activity from, String name) throws Exception {
		Intent intent = waitForStart(from);
		// getShortClassName may be ".PaymentHomeActivity" or the full name; the greedy pattern
		// removes everything up to the last dot, which leaves the bare class name either way.
		assertEquals(name, intent.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
	}

	/** Waits for a showing dialog with the message (a newer one may cover it). */
	static AlertDialog shown(String message, BooleanSupplier also) throws Exception {
		// The one-element array lets the lambda hand its match out, and a later matching dialog
		// replaces an earlier one, so the newest match is returned.
		AlertDialog[] found = new AlertDialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
				}
			}
			// also is checked only once a dialog has matched, which lets a caller wait for a side
			// effect as well, such as saved preferences.
			return found[0] != null && also.getAsBoolean();
		});
		return found[0];
	}

	static AlertDialog shown(String message) throws Exception {
		return shown(message, () -> true);
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static LatLng taxiAt(Activity travel) {
		// Takes the first marker on the trip screen's map fragment as the taxi.
		return ((SupportMapFragment) ((TravelActivity) travel).getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap().getMarkers().get(0).getPosition();
	}

	@Test
	public void tripIsTrackedUntilArrivalAndAChangedFareIsShown() throws Exception {
		Activity travel = onTrip();
		// Exact double comparison holds in the wait below because the same literals go in through
		// TaxiApi and are expected back.
		TaxiApi.moveDriver("1", -33.8750, 151.2000);
		travel.findViewById(R.id.rightButton).performClick();
		waitUntil(() -> taxiAt(travel).latitude == -33.8750 && taxiAt(travel).longitude == 151.2000);
		arrive(travel, "App");
		// The payment screen built here is left alone: after the fare change the trip screen is
		// refreshed again and starts a second PaymentHomeActivity showing $30.00.
		assertEquals("Taxi Fare: $24.50", text(next(travel, "PaymentHomeActivity"), R.id.taxiFareTV));
		assertTrue(TaxiApi.changeFare(jobId, "30.00"));
		travel.findViewById(R.id.rightButton).performClick();
		ok(shown("The driver has changed the fare to $30.00."));
		assertEquals("Taxi Fare: $30.00", text(next(travel, "PaymentHomeActivity"), R.id.taxiFareTV));
	}

	@Test
	public void fareIsPaidInTheAppOnlyOnceTheBillingProviderApproves() throws Exception {
		Activity pay = paymentScreen();
		assertEquals("Pyrmont\nUltimo", text(pay, R.id.fromToTextTV));
		pay.findViewById(R.id.ewaySection).performClick();
		// The billing provider declines until approvePayments(true), and after a decline
		// payment_status stays "0".
		shown("payment Declined").dismiss();
		assertEquals("0", lastJob().get("payment_status"));
		TaxiApi.approvePayments(true);
		pay.findViewById(R.id.ewaySection).performClick();
		ok(shown("Your payment of $24.50 was approved.\nYour transaction ID isTX1000\nA receipt has been emailed to you."));
		Map<String, String> job = lastJob();
		// Once approved, the job holds status "1", type "App" and the provider's transaction id.
		assertEquals("1 App TX1000", job.get("payment_status") + " " + job.get("payment_type") + " " + job.get("transaction_no"));
		next(pay, "FeedbackActivity");
	}

	@Test
	public void declinedAppPaymentTurnsToCash() throws Exception {
		Activity pay = paymentScreen();
		pay.findViewById(R.id.creditCardSection).performClick();
		// The card section opens PaymentDetailsActivity, but the cancel that follows is pressed on
		// the payment screen itself.
		Activity card = next(pay, "PaymentDetailsActivity");
		assertTrue(card.findViewById(R.id.creditCardSection).isShown());
		pay.findViewById(R.id.cancelButton).performClick();
		ok(shown("Do you want to declined payment by App"));
		ok(shown("payment Declined"));
		// Declining turns the job to Cash with status "0", and the trip screen returns with the
		// arrival dialog before rating.
		assertEquals("Cash 0", lastJob().get("payment_type") + " " + lastJob().get("payment_status"));
		Activity back = next(pay, "TravelActivity");
		ok(shown(ARRIVED));
		next(back, "FeedbackActivity");
	}

	@Test
	public void fareTakenInCashWhileOnThePaymentScreenGoesToRating() throws Exception {
		PaymentHomeActivity pay = (PaymentHomeActivity) paymentScreen();
		assertTrue(TaxiApi.paidInCash(jobId));
		// doWork is invoked directly rather than awaited, and the cash dialog is expected after
		// it.
		pay.doWork();
		ok(shown("Please pay the driver $24.50 in cash."));
		next(pay, "FeedbackActivity");
	}

	@Test
	public void tripScreensReportAnswersThatAreNoJson() throws Exception {
		Activity pay = paymentScreen();
		TaxiApi.databaseDown(true);
		// With the database down, the payment screen reports "Not a json response." and the trip
		// screen's refresh reports "Not a required response.", and no screen may start.
		pay.findViewById(R.id.ewaySection).performClick();
		waitUntil(() -> "Not a json response.".equals(toast()));
		travel.findViewById(R.id.rightButton).performClick();
		waitUntil(() -> "Not a required response.".equals(toast()));
		assertEquals(null, shadowOf(pay).getNextStartedActivity());
	}

	@Test
	public void passengerRatesTheDriver() throws Exception {
		Activity travel = onTrip();
		arrive(travel, "Cash");
		Activity rate = next(travel, "FeedbackActivity");
		assertEquals("James W.", text(rate, R.id.nameTV));
		float[] stars = { 4, 3.5f, 5, 4.5f };
		int[] bars = { R.id.areaKnowRB, R.id.roadSafetyRB, R.id.friendlynessRB, R.id.cleanlynessRB };
		for (int i = 0; i < 4; i++) {
			((RatingBar) rate.findViewById(bars[i])).setRating(stars[i]);
		}
		rate.findViewById(R.id.submitButton).performClick();
		next(rate, "GetCabActivity");
		Map<String, String> job = lastJob();
		// The star ratings come back from the server as float strings, so 4 is stored as "4.0".
		assertEquals("4.0 3.5 5.0 4.5", job.get("driver_areaknowledge") + " " + job.get("driver_safetyskills") + " "
				+ job.get("driver_friendly") + " " + job.get("driver_cleanliness"));
		// the taxi rank now lists the driver with the new feedback (mean 4.25 shows as 4.5 stars)
		Activity opt = Robolectric.buildActivity(GetCabOptActivity.class).setup().get();
		opt.findViewById(R.id.taxiRankButton).performClick();
		ListView list = (ListView) next(opt, "DriverListActivity").findViewById(R.id.DriverListView);
		View james = list.getAdapter().getView(0, null, list);
		assertEquals("James Wilson from 1 feedback 4.5", ((TextView) james.findViewById(R.id.nameTV)).getText() + " "
				+ ((TextView) james.findViewById(R.id.feedbackTV)).getText() + " "
				+ ((RatingBar) james.findViewById(R.id.contact_ratingBar)).getRating());
		// a rating screen closed while its rating is being sent leaves no dialog behind
		ActivityController<FeedbackActivity> closed = Robolectric.buildActivity(FeedbackActivity.class).setup();
		closed.get().findViewById(R.id.submitButton).performClick();
		// Straight after the click, the newest dialog is the one shown while the rating is sent.
		Dialog sending = ShadowDialog.getLatestDialog();
		assertTrue(sending.isShowing());
		closed.pause().stop().destroy();
		assertFalse(sending.isShowing());
	}

	@Test
	public void tripScreensPollOnlyWhileStarted() throws Exception {
		paymentScreen();
		for (Class<? extends Activity> type : Arrays.asList(WaitingOnCabActivity.class, TravelActivity.class,
				PaymentHomeActivity.class)) {
			// others is the count left by the screens that paymentScreen already built; each
			// screen must add one while started, drop back after stop, add one again after restart
			// and resume, and leave none after destroy.
			int others = pollers(type);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			waitUntil(() -> pollers(type) == others + 1);
			screen.pause().stop();
			waitUntil(() -> pollers(type) == others);
			screen.restart().resume();
			waitUntil(() -> pollers(type) == others + 1);
			screen.pause().stop().destroy();
			waitUntil(() -> pollers(type) == others);
		}
	}

	@Test
	public void paymentPortalPageOpensFromTheMenu() throws Exception {
		pref = signIn();
		Activity menu = Robolectric.buildActivity(OptionsListActivity.class).setup().get();
		menu.findViewById(R.id.updateCreditCardTableRow).performClick();
		Activity portal = next(menu, "WebViewActivity");
		// The portal address puts the signed-in passenger's service token between the fixed path
		// and "/p/a".
		assertEquals("https://www.rideapp.example/myportal/index.php/welcome/eway_payment/"
				+ pref.getString("service_token", "") + "/p/a",
				shadowOf((WebView) portal.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
