/*
 * Drives the passenger's trip history, share, PIN and crop-save screens the way a user reaches
 * them: from the map screen's menu, one started intent at a time. Each test signs in first. book
 * then posts a job through call and has TaxiApi accept the returned id, so the history has server
 * data to list. open builds whatever activity an intent names. Each step therefore depends on the
 * click before it having started an activity. Static state is reset by hand where a screen reads
 * it: WebDialog.POSTED and HistoryDetailActivity.historyObj.
 */
package com.soltania.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.facebook.widget.WebDialog;
import com.soltania.passenger.server.TaxiApi;
import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Past trips and their details (job 17), sharing (job 22), the PIN and crop-save screens (job 23). */
public class HistoryShareTest extends AppTest {

	/**
	 * Two jobs are booked on different days, and only the first is finished and rated. The list
	 * order and the detail screen can then be told apart by which trip they show.
	 */
	@Test
	public void pastTripsListTheServersTripsAndTheDetailCallsTheDriver() throws Exception {
		SharedPreferences pref = signIn();
		String first = book(pref, "1 Martin Place, Sydney", "Bondi Beach", "2026-12-01 12:30:00", "1");
		assertTrue(TaxiApi.atDestination(first, "23.50", "Cash"));
		// The four scores are 4, 4, 5 and 5. They sum to 18, and 18 / 4 = 4.5, the rating the
		// detail screen is expected to show with "1 Feedback".
		assertEquals("1", call(pref, "rating_bypassenger.php", "job_id", first, "driver_id", "1", "driver_areaknowledge",
				"4", "driver_safetyskills", "4", "driver_friendly", "5", "driver_cleanliness", "5").getString("status"));
		book(pref, "Central Station, Sydney", "Sydney Airport", "2026-12-02 08:05:00", "2");

		Activity history = open(row(menu(), R.id.pastTripTableRow));
		ListView list = (ListView) history.findViewById(R.id.passengerHistoryLV);
		assertEquals(2, list.getCount());
		// The newer trip comes first although it was booked second, so the list is sorted by
		// pick-up time, newest first, and formatted as day, short month, year and time.
		assertEquals("02 Dec. 2026 - 08:05", list.getItemAtPosition(0));
		assertEquals("01 Dec. 2026 - 12:30", list.getItemAtPosition(1));

		// performItemClick needs a row view, so one is built from the adapter. Position 1 is the
		// older, rated trip.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent toDetail = waitForStart(history);
		Activity detail = open(toDetail);
		assertEquals("Pick-Up: 01 Dec. 2026 - 12:30\n1 Martin Place, Sydney\nDestination:\nBondi Beach",
				text(detail, R.id.pickUPTV));
		assertEquals("James W.", text(detail, R.id.namePersonTV));
		assertEquals("Harbour City Cabs", text(detail, R.id.nameCompenyTV));
		assertEquals("1 Feedback", text(detail, R.id.feedbackPersonTV));
		assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.ratingPersonRT)).getRating(), 0.01);
		ImageView photo = (ImageView) detail.findViewById(R.id.personIV);
		// The driver photo is set while a loading dialog shows, so the dialog must close before
		// the drawable is read.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(56, bitmap.getWidth());

		detail.findViewById(R.id.callButton).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0412345678", dial.getDataString());

		// a driver picture that the server answers with no picture in it leaves the photo empty
		HistoryDetailActivity.historyObj.getJSONObject("job_his").put("d_user_img", "images/drivers.csv");
		Activity noPhoto = open(toDetail);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The drawable is still a BitmapDrawable with a null bitmap, so the cast succeeds and only
		// the bitmap is empty.
		assertEquals(null, ((BitmapDrawable) ((ImageView) noPhoto.findViewById(R.id.personIV)).getDrawable()).getBitmap());
	}

	/**
	 * The steps run in order on shared state: an empty history, then one job, then a reset server,
	 * then no network.
	 */
	@Test
	public void pastTripsShowTheServersRefusalsAndNeedANetwork() throws Exception {
		SharedPreferences pref = signIn();
		Activity menu = menu();
		menu.findViewById(R.id.pastTripTableRow).performClick();
		// With no jobs, the server's refusal is shown in a dialog and no history screen is
		// started.
		waitUntil(() -> dialogShows("You have no trips yet."));
		assertEquals(null, shadowOf(menu).getNextStartedActivity());

		book(pref, "1 Martin Place, Sydney", "Bondi Beach", "2026-12-01 09:30:00", "1");
		Activity history = open(row(menu, R.id.pastTripTableRow));
		ListView list = (ListView) history.findViewById(R.id.passengerHistoryLV);
		// After TaxiApi.reset the detail request for the listed job is refused, and the screen
		// reports that as an expired session.
		TaxiApi.reset();
		list.performItemClick(null, 0, 0);
		waitUntil(() -> dialogShows("Your session has expired. Please sign in again."));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the click end in a toast before any request, so nothing is
		// started.
		shadowOf(cm).setActiveNetworkInfo(null);
		list.performItemClick(null, 0, 0);
		assertEquals("Please check your internet connection.", toast());
		assertEquals(null, shadowOf(history).getNextStartedActivity());
	}

	@Test
	public void shareByEmailSmsFacebookAndGooglePlus() throws Exception {
		SharedPreferences pref = signIn();
		// The promo text contains the signed-in passenger's id. Each channel is therefore checked
		// for this passenger's own code.
		String promo = "promo code p " + pref.getString("id", "") + " when you register";
		Activity share = open(row(menu(), R.id.shareTableRow));
		assertEquals("My Points: 0", text(share, R.id.myPointsTV));

		Intent email = row(share, R.id.sendEmailTR);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("CabCue -The smart way to catch a cab", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(promo));

		Intent sms = row(share, R.id.sendSmsTR);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains(promo));

		// POSTED is static and shared by every test, so it is emptied before posts are counted.
		WebDialog.POSTED.clear();
		share.findViewById(R.id.facebookTR).performClick();
		assertEquals("Message posted to your facebook wall!", toast());
		assertEquals(1, WebDialog.POSTED.size());
		Bundle post = WebDialog.POSTED.get(0);
		assertTrue(post.getString("message").startsWith("The only Taxi App"));
		assertTrue(post.getString("description").contains(promo));
		assertEquals("https://ridehail.example", post.getString("link"));
		// The first post leaves an access token in the facebook-credentials preferences. The
		// second click posts again, raising the count to 2.
		SharedPreferences fb = app.getSharedPreferences("facebook-credentials", 0);
		assertFalse(fb.getString("access_token", "").isEmpty());
		share.findViewById(R.id.facebookTR).performClick();
		assertEquals(2, WebDialog.POSTED.size());
		// a share screen that was closed logs out; one opened again signs in anew to post
		Robolectric.buildActivity(ShareActivity.class).setup().pause().stop().destroy();
		Robolectric.buildActivity(ShareActivity.class).setup().get().findViewById(R.id.facebookTR).performClick();
		assertEquals("Message posted to your facebook wall!", toast());
		assertEquals(3, WebDialog.POSTED.size());

		Intent plus = row(share, R.id.googleTR);
		assertEquals(Intent.ACTION_SEND, plus.getAction());
		String text = plus.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(promo) && text.endsWith("\nhttps://developers.google.com/+/"));
	}

	@Test
	public void smsWithoutAMessagingAppShowsAToast() throws Exception {
		signIn();
		Activity share = open(row(menu(), R.id.shareTableRow));
		// checkActivities(true) makes startActivity throw when no activity handles the intent, and
		// the screen turns that into this toast.
		shadowOf(app).checkActivities(true);
		share.findViewById(R.id.sendSmsTR).performClick();
		assertEquals("SMS faild, please try again later!", toast());
	}

	/**
	 * The PIN screen opens with four empty digit fields, and its left button finishes it. The
	 * crop-save screen stays open with nothing in its content view.
	 */
	@Test
	public void pinAndCropSaveScreensOpen() throws Exception {
		Activity pin = Robolectric.buildActivity(EnterPinActivity.class).setup().get();
		assertEquals("Cab Cue", text(pin, R.id.titleText));
		for (int id : new int[] { R.id.firstPinET, R.id.secondPinET, R.id.thirdPinET, R.id.fourthPinET }) {
			assertEquals("", text(pin, id));
		}
		pin.findViewById(R.id.leftButton).performClick();
		assertTrue(pin.isFinishing());

		Activity crop = Robolectric.buildActivity(CropSavePictureActivity.class).setup().get();
		assertFalse(crop.isFinishing());
		assertEquals(0, ((ViewGroup) crop.findViewById(android.R.id.content)).getChildCount());
	}

	/** The menu, as the map screen's menu button opens it. */
	private Activity menu() throws Exception {
		// The menu is reached through the map screen's left button, so it gets the same intent it
		// gets in the app.
		Activity getCab = Robolectric.buildActivity(GetCabActivity.class).setup().get();
		getCab.findViewById(R.id.leftButton).performClick();
		return open(waitForStart(getCab));
	}

	/** Clicks a row of the screen and answers the intent it starts. */
	private static Intent row(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		return waitForStart(activity);
	}

	private static Activity open(Intent intent) throws Exception {
		// The component's class name is turned into an Activity class, so one helper opens any
		// screen. asSubclass throws if the class is not an activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A job booked through the server's own handler, then accepted by the driver on the server. */
	private String book(SharedPreferences pref, String pick, String dest, String date, String driver) throws Exception {
		// The pick-up coordinates are fixed for every job. Only the addresses, device date and
		// accepting driver differ between bookings.
		String id = call(pref, "make_job.php", "pick_addr", pick, "dest_addr", dest, "device_date", date, "pick_lat",
				"-33.8688", "pick_long", "151.2093").getString("job_id");
		assertTrue(TaxiApi.acceptJob(id, driver));
		return id;
	}

	/**
	 * kv holds a key and then its value, so it must have an even length. Entries are added after
	 * the token, in the order given.
	 */
	private JSONObject call(SharedPreferences pref, String php, String... kv) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The session token saved at sign-in is sent first, the same way the app authenticates its
		// calls.
		params.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return new CallService().getJSONFromUrl("https://www.ride-service.example/taxiapi/" + php, params);
	}
}
