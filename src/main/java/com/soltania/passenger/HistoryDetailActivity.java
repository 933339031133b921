/*
 * Shows one past job: the pick-up time and addresses come from intent extras, and the driver's
 * name, feedback count, company and rating come from the static historyObj, which must be filled
 * before onCreate. showData reads the "job_his" object. When a driver image path is present, it
 * starts DownloadImage, which fetches the picture off the UI thread behind a progress dialog and
 * sets it scaled to 56x56. The call button opens the dialer with the driver's mobile number.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.helper.Network;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailActivity extends Activity implements View.OnClickListener {
	
	private Button leftTitleButton, rightTitleButton;
	private TextView labelTitleTV;
	
	private TextView namePersonTV,feedbackPersonTV,companyNameTV,pickUPTV,rangeTV;
	private RatingBar ratingPersonRT,areaKnowledgeRB,drivingSkillsRB,friendlynessBR,cleanlynessRB;
	Network network;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	
	private ImageView personIV;
	private TextView callCabButton;
	private ProgressDialog progDialog;	
	/**
	 * Must hold a response with "job_his" and "rating" objects before this activity is created.
	 */
	public static JSONObject historyObj=null;
	/**
	 * mobNo comes from mob_num via optString, so it is "" when absent.
	 */
	String mobNo,job_id;
	String [][] list_items;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize activity.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_history_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// Setup the left title button.
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);

		// Setup the label for the title button.		
		labelTitleTV = (TextView) findViewById(R.id.titleText);
		labelTitleTV.setVisibility(View.VISIBLE);
		labelTitleTV.setText("Cab Cue");

		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/ABEAKRG.TTF");
		labelTitleTV.setTypeface(typeface);

		// Initialize views and preferences.
		initialization();
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) 
		{
			// Missing extras appear as the text "null" through string concatenation; an
			// unparseable pick_datetime shows as empty text.
			pickUPTV.setText("Pick-Up: "+dateFormater(bundle.getString("pick_datetime"))+"\n"+bundle.getString("pick_addr")+"\n"+"Destination:\n"+bundle.getString("drop_addr"));
		}
		try {
				// A missing key stops showData at that point; views already set keep their values.
				showData();
			} 
		catch (JSONException e) 
			{
				e.printStackTrace();
			}
		
	}
	
	public String dateFormater(String dateFrom) 
	{
		// Returns "" instead of throwing when the text does not match "yyyy-MM-dd HH:mm:ss".
		String formatedDate = "";		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		try {
				Date value = format.parse(dateFrom);
				SimpleDateFormat format1 = new SimpleDateFormat("dd MMM. yyyy - HH:mm",Locale.getDefault());
				formatedDate = format1.format(value);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		return formatedDate;
	}
	

	public void initialization() 	
	{

		personIV = (ImageView) findViewById(R.id.personIV);
		namePersonTV = (TextView) findViewById(R.id.namePersonTV);
		feedbackPersonTV = (TextView) findViewById(R.id.feedbackPersonTV);
		companyNameTV = (TextView) findViewById(R.id.nameCompenyTV);
		
		ratingPersonRT = (RatingBar) findViewById(R.id.ratingPersonRT);
		ratingPersonRT.setFocusable(false);	
		
		rangeTV = (TextView) findViewById(R.id.rangeTV);
		pickUPTV = (TextView) findViewById(R.id.pickUPTV);
		
		callCabButton = (Button) findViewById(R.id.callButton);	
		callCabButton.setOnClickListener(this);
		
		network = new Network();
		pref = getSharedPreferences("PassengerDetails",MODE_PRIVATE);
		edit = pref.edit();		
	}
	
	
	public void showData() throws JSONException
	{
		
		JSONObject jobHisObj = historyObj.getJSONObject("job_his"); 
		
		// The result is unused; it throws JSONException when "rating" is absent, so the rest of
		// showData is skipped.
		historyObj.getJSONObject("rating"); 
		
		mobNo = jobHisObj.optString("mob_num");
		
		// The server may send the literal text "null"; both it and "" leave the name view with its
		// layout text.
		if (!jobHisObj.getString("d_first_name").equals("null")
				&& !jobHisObj.getString("d_first_name").equals("")) 
		{
			String name = jobHisObj.getString("d_first_name");
			if (!jobHisObj.getString("d_last_name").equals("null")
					&& !jobHisObj.getString("d_last_name").equals("")) 
			{
				// Shortens the last name to its initial, so a surname starting with K adds " K."
				// to the first name.
				name += " "
						+ jobHisObj.getString("d_last_name").substring(0, 1)
						+ ".";
			}
			namePersonTV.setText(name);
		}
		
		feedbackPersonTV.setText(jobHisObj.getString("d_total_feedback")+" Feedback");
		companyNameTV.setText(jobHisObj.getString("business_company"));
		
		if (!jobHisObj.getString("d_rating").equals("null")
				&& !jobHisObj.getString("d_rating").equals("")) 
			{
				ratingPersonRT.setRating(Float.parseFloat(jobHisObj.getString("d_rating")));
			}
				
		if (!jobHisObj.getString("d_user_img").equals("null")
				&& !jobHisObj.getString("d_user_img").equals(""))
			{
				DownloadImage download = new DownloadImage();
				// d_user_img is a relative path appended to the service base address.
				download.execute("https://www.ride-service.example/taxiapi/"+jobHisObj.getString("d_user_img"));
			}
		
	}
	
	// Click action event.
	@Override
	public void onClick(View v) 
	{
		if (v == leftTitleButton) 
			{
				finish();
			} 
		else if (v == rightTitleButton) 
			{
				Toast.makeText(HistoryDetailActivity.this, "Calling Driver!", Toast.LENGTH_LONG).show();
			}
		else if (v == callCabButton) 
		{
				Intent dial = new Intent();
				dial.setAction(Intent.ACTION_DIAL);
				String dial_number = mobNo;
				// With no number, the dialer opens empty.
				if (dial_number != null && !dial_number.equals(""))				
				{
					dial.setData(Uri.parse("tel:"+dial_number));
				} 				
				startActivity(dial);			
		}
	}
	
	class DownloadImage extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(HistoryDetailActivity.this);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				System.gc();
				InputStream in = (InputStream) new URL(params[0]).getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// Fixed 56x56 size; the aspect ratio is not kept.
				// Content that is no picture decodes to null, which clears the image.
				if (bitmap != null)
					bitmap = Bitmap.createScaledBitmap(bitmap, 56, 56, true);
				System.gc();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null after any failure, which clears the image in onPostExecute.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (personIV != null)				
				personIV.setImageBitmap(result);

			// Closes the dialog opened in onPreExecute whether or not the download succeeded.
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}
	@Override
	protected void onPause() 
	{		
		super.onPause();
	
		// Dismisses without a showing check; this covers both a running and a finished download.
		if (progDialog != null) 
			progDialog.dismiss();		
	}
	
}
