/*
 * Opens every activity the manifest declares under Robolectric and passes if none throws while
 * being set up. Before the loop it fills the static fields and singleton that several screens read
 * on opening: a driver list answer, a trip history entry, a driver first name, and an image as
 * both PNG bytes and a bitmap. One intent carrying every extra any caller supplies is sent to each
 * activity in turn, so a new screen that needs another extra must have it added here.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.soltania.passenger.crop.CropImage;
import com.soltania.passenger.helper.DriverDataSingleton;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Every activity of the manifest opens, given what its callers hand it. */
public class ScreensTest extends AppTest {

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		signIn();
		DriverListActivity.obj = new JSONObject("{\"status\":\"1\",\"userInfo\":[{\"id\":\"1\",\"driver_fname\":\"Jo\","
				+ "\"driver_lname\":\"Park\",\"company_name\":\"Cabs\",\"curr_latitude\":\"-33.87\",\"curr_longitude\":\"151.21\","
				+ "\"distance\":\"0.5\",\"rating\":\"\",\"total_feedback\":\"0\",\"driver_img\":\"images/driver.png\"}]}");
		HistoryDetailActivity.historyObj = new JSONObject("{\"job_his\":{\"mob_num\":\"0412\",\"d_first_name\":\"Jo\","
				+ "\"d_last_name\":\"Park\",\"d_total_feedback\":\"0\",\"business_company\":\"Cabs\",\"d_rating\":\"4\","
				+ "\"d_user_img\":\"images/driver.png\"},\"rating\":{}}");
		DriverDataSingleton.getInstance().firstName = "Jo";
		// A 600 by 600 bitmap is encoded as PNG, where the quality of 100 is ignored because PNG
		// is lossless; the capture screen gets the bytes and CropImage the same bitmap.
		Bitmap picture = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		ShowCaptureImageActivity.bitmapData = png.toByteArray();
		CropImage.mBitmap = picture;
		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			// All activities get the same extras; an extra an activity never reads has no effect
			// on it.
			Intent intent = new Intent().setClassName(app, info.name).putExtra("value", 333).putExtra("camera_img", true)
					.putExtra("class", "MyDetailsActivity").putExtra("source", "Sydney, NSW, Australia")
					.putExtra("pick_datetime", "2026-12-01 10:00:00");
			// setup runs create, start, post-create, resume and visible; the first activity that
			// throws ends the loop and fails the test.
			Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
		}
	}
}
