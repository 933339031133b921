/*
 * Shows the passenger's past jobs as a list of formatted dates built from the static jsonObj,
 * which must hold a "job_his" array before onCreate runs. Each row's fields are kept in a map in
 * listItem, in the same order as the dates given to the adapter. Tapping a row stores that map in
 * item and its id in jobId. If the device is online, HistoryDetails then posts the saved token,
 * user type, job id and user id to the history-details service on a background thread. On status
 * "1" the response goes into HistoryDetailActivity.historyObj and the row's fields go as intent
 * extras; otherwise the server message is shown in a dialog.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.adapter.PassengerAdapter;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends Activity implements View.OnClickListener{
	
	private Button leftTitleButton, rightTitleButton;
	private TextView labelTitleTV;
	private ListView passengerHistoryLV;
	private PassengerAdapter adapter;
	/**
	 * Read once by getList; when it is null or has no "job_his" array, the exception is only
	 * logged and the list stays empty.
	 */
	public static JSONObject jsonObj=null;
	
	private AlertDialog dialog;
	Network network;
	ProgressDialog progDialog;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	/**
	 * Row last tapped; onPostExecute reads its fields when the request ends, so it describes
	 * whichever row was tapped most recently.
	 */
	LinkedHashMap<String, String> item;
	/**
	 * Sent as history_id by historyService; empty until a row is tapped.
	 */
	String jobId = "";
	
	/**
	 * Filled in the same loop as the adapter's date array, so one list position indexes both.
	 */
	ArrayList<LinkedHashMap<String, String>> listItem = new ArrayList<LinkedHashMap<String, String>>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize activity.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_history_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		// Setup the left title button.
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);

		// Setup the label for the title button.		
		labelTitleTV = (TextView) findViewById(R.id.titleText);
		labelTitleTV.setVisibility(View.VISIBLE);
		labelTitleTV.setText("Cab Cue");

		Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/ABEAKRG.TTF");
		labelTitleTV.setTypeface(typeface);

		// Initialize views and preferences.
		initialization();

		// Needs passengerHistoryLV, so it must run after initialization.
		getList();
		
		passengerHistoryLV.setAdapter(adapter);    

		// click on record to fetch details of seleted record

		passengerHistoryLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id)
							{
								// Valid because listItem and the adapter's dates share indexes.
								item = listItem.get(position);
								jobId = item.get("id");
								// Offline, only a toast shows and no request is made.
								if (network.isNetworkConnected(HistoryActivity.this)) 
								{
									HistoryDetails historyDetails = new HistoryDetails();
									historyDetails.execute();
								}
								else 
								{
									Toast.makeText(HistoryActivity.this,"Please check your internet connection.",Toast.LENGTH_LONG).show();
								}
							}
						});
	}

	/**
	 * Must run before getList and before any click, because pref and network are used there.
	 */
	public void initialization() 
	{
		passengerHistoryLV = (ListView) findViewById(R.id.passengerHistoryLV);
		pref = getSharedPreferences("PassengerDetails",MODE_PRIVATE);		
		network = new Network();
		edit = pref.edit();
	}

	public void getList() 
	{
		try
			{
				// A missing key throws into the catch below; rows added before a failure stay in
				// listItem, but the adapter is then never created.
				JSONArray jobsArr = jsonObj.getJSONArray("job_his");
				String[] dateArr = new String[jobsArr.length()];
				for (int i = 0; i < jobsArr.length(); i++)
						{
							JSONObject jobObj = jobsArr.getJSONObject(i);
							// dateFormater returns an empty string for an unparseable date, so
							// that row shows blank text.
							dateArr[i] = dateFormater(jobObj.getString("device_date"));
							LinkedHashMap<String, String> item = new LinkedHashMap<String, String>();
							item.put("device_date",dateArr[i]);
							item.put("id", jobObj.getString("id"));
							item.put("pick_addr", jobObj.getString("pick_addr"));
							item.put("drop_addr", jobObj.getString("drop_addr"));
							// optString gives "" for a missing pick_datetime, while the getString
							// calls above throw and end the loop.
							item.put("pick_datetime", jobObj.optString("pick_datetime"));
	
							listItem.add(item);
						}
				adapter = new PassengerAdapter(this, R.layout.listview_item, dateArr);
				passengerHistoryLV.setAdapter(adapter);
			}
		catch (Exception e) 
			{
				Log.d("Taxi", "Error:" + e.getMessage());
			}
	}

	/**
	 * Converts "yyyy-MM-dd HH:mm:ss" text to day, abbreviated month with a dot, year, then hour
	 * and minute; a ParseException is printed and "" is returned instead of throwing.
	 */
	public String dateFormater(String dateFrom) 
	{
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

		
	// Click action event.
	@Override
	public void onClick(View v) 
	{
		// Views are matched by identity against the stored title buttons.
		if (v == leftTitleButton) 
			{
				finish();
			} 
		else if (v == rightTitleButton) 
			{
				Intent intent = new Intent(HistoryActivity.this, EnterPinActivity.class);
				startActivity(intent);
			}
	}
	/**
	 * Called from doInBackground, so the blocking request runs off the UI thread. Missing
	 * preferences are sent as empty strings. A null result is reported as "Not a json response" by
	 * onPostExecute.
	 */
	private JSONObject historyService(String url) 
	{
		CallService callService = new CallService();
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("history_id", jobId));
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "")));		
		return callService.getJSONFromUrl(url, nameValuePair);
	}
	private void createDialog(String message,String title)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(HistoryActivity.this);             
		alertDialog.setMessage(message); 	         
		alertDialog.setTitle(title); 
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		// Kept in a field so onPause can dismiss it.
		dialog = alertDialog.create();
		dialog.show();	
	}
	@Override
	protected void onPause() {		
		super.onPause();
		// Closes both dialogs when the activity leaves the foreground, so none stays attached to a
		// window that is going away.
		if (dialog != null && dialog.isShowing()) 
		{
			dialog.dismiss();
		}
		if (progDialog != null && progDialog.isShowing()) 
		{
			progDialog.dismiss();
		}
	}
	/**
	 * Ignores its parameters; the result is the service's JSON or null.
	 */
	class HistoryDetails extends AsyncTask<String, ProgressDialog, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(HistoryActivity.this);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = historyService("https://www.ride-service.example/taxiapi/job_history_details.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);

			if (jsonObj != null) 
				{
					try 
						{
							// A missing status throws into the catch below, which only prints it;
							// the progress dialog is still closed afterwards.
							if (jsonObj.getString("status").equals("1")) 
								{
									System.out.println(""+jsonObj);
									// Static hand-off that HistoryDetailActivity reads in
									// onCreate, so it is set before startActivity.
									HistoryDetailActivity.historyObj = jsonObj;
									Log.d("hello response : ", ""+HistoryDetailActivity.historyObj);
									Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
									// device_date is already formatted, while pick_datetime is
									// passed raw and is formatted by the detail screen.
									intent.putExtra("device_date", item.get("device_date"));
									intent.putExtra("pick_addr", item.get("pick_addr"));
									intent.putExtra("drop_addr", item.get("drop_addr"));
									intent.putExtra("pick_datetime", item.get("pick_datetime"));
									startActivity(intent);									
								} 								
							else 
								{
									String message = jsonObj.getString("message");
									createDialog(message, "Error");
								}
						} 
					catch (Exception e) 
						{
							e.printStackTrace();
						}
				} 
			else 
				{
					Toast.makeText(HistoryActivity.this, "Not a json response.", Toast.LENGTH_LONG).show();
				}
			// Sits outside every branch, so the progress dialog closes on success, server error,
			// exception or null response.
			if (progDialog.isShowing()) 
				{
					progDialog.dismiss();
				}
		}
	}
}
