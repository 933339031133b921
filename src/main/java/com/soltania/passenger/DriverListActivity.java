/*
 * Shows the drivers held in the static JSON object `obj` as a list, and turns a tap on a row into
 * a job request for that driver. `onCreate` calls `parseJsonData`, which fills parallel arrays,
 * and those arrays become `RowItem`s shown by `DriverAdapter`. A row tap stores the row index in
 * `position` and runs `FindDistance`, which asks the Distance Matrix service for the driving
 * distance between the saved pickup and destination. Its `onPostExecute` always starts
 * `MakeDriverJob`, which sends the request and opens `WaitingOnCabActivity` on success. The tasks
 * share `position`, `distance`, `progDialog`, `pref` and `bundle`.
 */
package com.soltania.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.adapter.RowItem;
import com.soltania.passenger.helper.DrawableBackgroundDownloader;
import com.soltania.passenger.helper.JSONParser;
import com.soltania.passenger.utility.CallService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverListActivity extends Activity implements OnClickListener
{
	private ListView driverListView;
	/**
	 * Parallel arrays indexed by a driver's place in the "userInfo" array, so index i of each
	 * array describes the same driver, and `driverIds[position]` names the tapped driver.
	 */
	private String names[], distances[], companyNames[], feedbacks[], images[], driverIds[], rating[];
	/**
	 * Holds the text of the last successful distance lookup, such as "12.3 km", and stays empty
	 * until one succeeds; `callService` strips the unit before sending it.
	 */
	private String distance = "";
	private Button leftTitleButton;
	private TextView titleTV;
	/**
	 * Index of the tapped row, written by the row click listener and read by `callService` and
	 * `selectDriverOnly` to pick the driver id.
	 */
	private int position;
	List<RowItem> rowItems;
	Bundle bundle;
	SharedPreferences pref;
	ProgressDialog progDialog;
	/**
	 * Static, so it outlives this activity and is filled by other code before the activity is
	 * started.
	 */
	static JSONObject obj;
	Typeface tfVerdana;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_driver_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		tfVerdana = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");
		
		
		// Private preferences store that supplies passenger id, token, addresses, options and the
		// job id used by the requests below.
		pref = getSharedPreferences("PassengerDetails", Context.MODE_PRIVATE);
		
		leftTitleButton = (Button)findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);		
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		
		
		titleTV = (TextView)findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);		
		titleTV.setText("Cab Cue");		
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(typeface);
		
		
		// May be null; the request builders and the distance lookup then skip their work and
		// return null.
		bundle = getIntent().getExtras();
		
		
		// driver list comes from the static obj set before this activity starts
		// (it is gone when the app was restarted on this screen, which then closes)
		if (obj == null) {
			finish();
			return;
		}
		parseJsonData();
				
		rowItems = new ArrayList<RowItem>();
       	// a driver entry that lacks a field (and those after it) is left out
       	for(int i=0 ; i<names.length && rating[i] != null ; i++)
       	{                  		
       		RowItem item = new RowItem(rating[i], images[i], names[i], distances[i], companyNames[i], feedbacks[i]); 
       		rowItems.add(item);                	
       	}
       	
      
       	driverListView = (ListView)findViewById(R.id.DriverListView);	       	
       	// Each list row is built from the matching `RowItem` using the `custom_driver` layout.
       	DriverAdapter adapter = new DriverAdapter(this,R.layout.custom_driver, rowItems);
       	driverListView.setAdapter(adapter);
		
	}
	
	/**
	 * Sizes every array to the length of "userInfo" and fills slot i from entry i. The literal
	 * text "null" becomes an empty string, and a missing or empty feedback or rating becomes "0".
	 * On a `JSONException`, filling stops and later slots stay null, which the loop in `onCreate`
	 * uses as its end.
	 */
	private void parseJsonData() {
		
		try {
			JSONArray jArray = obj.getJSONArray("userInfo");
			names = new String[jArray.length()];
			distances = new String[jArray.length()];
			companyNames = new String[jArray.length()];
			feedbacks = new String[jArray.length()];
			images = new String[jArray.length()];	
			driverIds = new String[jArray.length()];
			rating = new String[jArray.length()];					
			
			for(int i=0 ; i<jArray.length(); i++)			
			{
				JSONObject jsonObj = jArray.getJSONObject(i);
				
				String f_name = jsonObj.getString("driver_fname");
				String l_name = jsonObj.getString("driver_lname");
				String distance = jsonObj.getString("distance");
				String feedback = jsonObj.getString("total_feedback");				
				String ratingvalue = jsonObj.getString("rating");
				
				// `getString` yields the text "null" for a JSON null, so that text is swapped for
				// an empty string; for example, a null first name with last name "Lee" gives the
				// name " Lee".
				if(jsonObj.getString("driver_fname").equals("null"))f_name = "";
				if(jsonObj.getString("driver_lname").equals("null"))l_name = "";
				if(jsonObj.getString("distance").equals("null"))distance = "";
				if(jsonObj.getString("total_feedback").equals("null") || jsonObj.getString("total_feedback").equals("")) feedback = "0";
				if(jsonObj.getString("rating").equals("null") || jsonObj.getString("rating").equals("")) ratingvalue = "0";
				
				names[i] = f_name + " " + l_name; 
				distances[i] = distance;
				companyNames[i] = jsonObj.getString("company_name");
				// For example, a `total_feedback` of "5" shows as "from 5 feedback", and a missing
				// value shows as "from 0 feedback".
				feedbacks[i] = "from " + feedback + " feedback";
				// The server sends only a relative image path, so the server base is put in front
				// of it.
				images[i] =  "http://www.taxiservice.example/taxiapi/" + jsonObj.getString("driver_img"); 
				driverIds[i] =  jsonObj.getString("id"); 				
				rating[i] = ratingvalue;
			}
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
				
		
	}

	/**
	 * Adapter that recycles row views through a `ViewHolder` kept in each view's tag, so the row's
	 * child views are looked up only once.
	 */
	class DriverAdapter extends ArrayAdapter<RowItem>{
        Context context;
        DrawableBackgroundDownloader imageLoader;
        public DriverAdapter(Context context, int resourceId,List<RowItem> items) {
            super(context, resourceId, items);
            this.context = context;
            imageLoader = new DrawableBackgroundDownloader();
        }
        /*private view holder class*/
        private class ViewHolder {
            TextView nameTV, distanceTV, companyNameTV, feedbackTV;
            ImageView personIV;
            TableRow driverTR;
            RatingBar rtBar;
        }
         
        /**
         * Binds the `RowItem` at `position` to a new or recycled row and wires the tap that starts
         * the distance lookup and then the job request.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            
        	ViewHolder holder = null;
            RowItem rowItem = getItem(position);
         
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when the list has none to recycle, and its holder is stored
            // in the tag for later reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.custom_driver, null);
                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
                holder.nameTV.setTypeface(tfVerdana);
                holder.distanceTV = (TextView) convertView.findViewById(R.id.distanceTV);
                holder.distanceTV.setTypeface(tfVerdana);
                holder.companyNameTV = (TextView) convertView.findViewById(R.id.companyNameTV);
                holder.companyNameTV.setTypeface(tfVerdana);
                holder.feedbackTV = (TextView) convertView.findViewById(R.id.feedbackTV);
                holder.feedbackTV.setTypeface(tfVerdana);
                holder.personIV = (ImageView) convertView.findViewById(R.id.personIV);
                holder.driverTR = (TableRow) convertView.findViewById(R.id.driverListTR);  
                holder.rtBar = (RatingBar) convertView.findViewById(R.id.contact_ratingBar);
                               
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
         
            holder.nameTV.setText(rowItem.getName());
            holder.distanceTV.setText(rowItem.getDistance()+ " Km");
            holder.companyNameTV.setText(rowItem.getCompanyName());
            holder.feedbackTV.setText(rowItem.getFeedback());  
            // Rating text is parsed to a float; `parseJsonData` replaces an empty or null rating
            // with "0" so this parse has a number.
            holder.rtBar.setRating(Float.parseFloat(rowItem.getRating()));
                      
            
            // Loads the driver photo in the background and shows `avatar1` until it arrives.
            imageLoader.loadDrawable(rowItem.getImageId(), holder.personIV, R.drawable.avatar1);
            
            // The listener is set again on every bind, so a recycled row reports its current
            // position rather than the one it had before.
            holder.driverTR.setOnClickListener(new OnClickListener() 
            {
				@Override
				public void onClick(View v) {
					// The background tasks read this field, because `execute` passes them no
					// driver index.
					DriverListActivity.this.position = position;
					new FindDistance().execute("");
				}
			});
 
            return convertView;
        }

    }//End of List Adapter

	@Override
	public void onClick(View v) 
	{
		if(v == leftTitleButton)
		{
			finish();
		}
		
	}
	
	/**
	 * Builds the `make_job_request` form from the saved passenger data, the chosen driver id, the
	 * device time and the distance, and posts it. Returns null without a call when there are no
	 * extras.
	 */
	private JSONObject callService(String URL)
	{
		CallService cs = new CallService();
		JSONObject obj = null;
		Calendar cal = Calendar.getInstance(Locale.getDefault());
    	Date currentLocalTime = cal.getTime();
    	// Time is written as year-month-day and 24-hour time in the device's default time zone.
    	@SuppressLint("SimpleDateFormat") SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        	  
    	TimeZone tz = TimeZone.getDefault();
    	date.setTimeZone(tz);
    	String DeviceTime = date.format(currentLocalTime);
    	Log.d("device time is:", DeviceTime);
    	
    	// Removes the unit so the server receives a bare number, for example "12.3 km" becomes
    	// "12.3"; the result is written back, so calling again leaves it unchanged.
    	if(distance != "")
			distance = distance.replace(" km", "");
    	
		if(bundle != null)
		{
	    	List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		 	
	 		param.add(new BasicNameValuePair("pass_id", pref.getString("id", "0")));
			
			param.add(new BasicNameValuePair("pick_addr", pref.getString("source", "")));
			param.add(new BasicNameValuePair("pick_lat", pref.getString("pick_lat", "0")));
			param.add(new BasicNameValuePair("pick_long", pref.getString("pick_lng", "0")));
		
			param.add(new BasicNameValuePair("dest_addr", pref.getString("destination", "")));
		
			param.add(new BasicNameValuePair("num_of_pass", pref.getString("num_of_pass", "")));			
						
			// Boolean preferences go over the wire as "1" or "0".
			param.add(new BasicNameValuePair("disabled", pref.getBoolean("disabled_k", false) ? "1" : "0"));				
			param.add(new BasicNameValuePair("auto_tip", pref.getBoolean("auto_tip_k", false) ? "1" : "0"));				
			param.add(new BasicNameValuePair("default_tip", pref.getString("default_tip_k", "")));
			param.add(new BasicNameValuePair("req_driver_id", driverIds[position]));
			
			param.add(new BasicNameValuePair("service_token", pref.getString("service_token", ""))); 
			
	    	param.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
	    	param.add(new BasicNameValuePair("user_type", "p"));
	    	
	    	param.add(new BasicNameValuePair("company_id", pref.getString("company_id", "0")));
	    	
	    	
	    	param.add(new BasicNameValuePair("device_date", DeviceTime));

			param.add(new BasicNameValuePair("distance", distance));
	    	
	    	
	    	Log.d("DriverList", "Service callled::DriverListActivity5::position::" + position);
	    	
			obj = cs.getJSONFromUrl(URL, param);
			
		}
		
		return obj;
	}
	
	/**
	 * Sends only the passenger id, chosen driver id, saved `job_id` and token to attach the driver
	 * to an existing job. Returns null when there are no extras.
	 */
	private JSONObject selectDriverOnly(String URL)
	{
		CallService cs = new CallService();
		JSONObject obj = null;		
		
		if(bundle != null)
		{
	    	List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		 	
	 		param.add(new BasicNameValuePair("passenger_id", pref.getString("id", "")));		
			param.add(new BasicNameValuePair("req_driver_id", driverIds[position]));
			param.add(new BasicNameValuePair("job_id", pref.getString("job_id", "")));
			
			param.add(new BasicNameValuePair("service_token", pref.getString("service_token", ""))); 
			
	    	param.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
	    	param.add(new BasicNameValuePair("user_type", "p"));
	    	
	    	
	    	Log.d("DriverList", "Service callled::DriverListActivity5::position::" + position + "    JobID::: " + pref.getString("job_id", ""));
	    	
			obj = cs.getJSONFromUrl(URL, param);
			
		}
		
		return obj;
	}
	
	/**
	 * Sends the job request in the background behind a progress dialog and handles the server's
	 * status reply.
	 */
	private class MakeDriverJob extends AsyncTask<String, ProgressDialog, JSONObject>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(DriverListActivity.this);
		       
	        if(progDialog.isShowing()) 
	        		progDialog.dismiss();
	        
	        progDialog.setMessage("Please wait...");
	        progDialog.show();
		}
		
		@Override
		protected JSONObject doInBackground(String... url) {
			
			JSONObject result = null;
			
			// When "select_driver" is present and true, the existing job is updated; when it is
			// present but false, no call is made and the null result shows "Not a json response.";
			// when it is absent, a new job request is made.
			if(bundle.containsKey("select_driver"))
			{
				if(bundle.getBoolean("select_driver"))
				{
					result = selectDriverOnly("https://www.taxiservice.example/taxiapi/update_jobstatus_for_request.php");
				}
			}
			else
			{
				result = callService("https://www.taxiservice.example/taxiapi/make_job_request.php");
			}
			
			return result;
		}

		protected void onPostExecute(JSONObject jobj)
		 {
			super.onPostExecute(jobj);
			
			if(jobj != null)
			{
				
				try 
				{			
					String status = jobj.getString("status");
					String message = jobj.getString("message");
					
					// Status "1" means accepted. The returned job id is saved with `job_request`
					// set to "personal" before the waiting screen opens, and the toast shows the
					// message followed by the id.
					if(status.equals("1"))
					{
						int job_id = jobj.getInt("job_id");
						
						Editor edit = pref.edit();
						edit.putString("job_id", Integer.toString(job_id)).commit();
						edit.putString("job_request", "personal").commit();
						
						Intent intent = new Intent(DriverListActivity.this, WaitingOnCabActivity.class);	        	
			        	startActivity(intent);
						Toast.makeText(DriverListActivity.this, message + job_id, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(DriverListActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
				catch(JSONException e) 
				{
					e.printStackTrace();			
				} 
			}
			else
			{
				Toast.makeText(DriverListActivity.this,"Not a json response.", Toast.LENGTH_LONG).show();
			}
			
			// Reached on every path, including a JSON error, so the dialog does not stay on
			// screen.
			if(progDialog.isShowing()) 
        		progDialog.dismiss();
		 }
		
	}
	
	/**
	 * Looks up the driving distance between the saved pickup and destination addresses, then hands
	 * off to `MakeDriverJob`.
	 */
	private class FindDistance extends AsyncTask<String, ProgressDialog, JSONObject>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Reuses the dialog made by an earlier task, if there is one.
			if(progDialog == null)
			{
				progDialog = new ProgressDialog(DriverListActivity.this);  
			}
	        
	        if(progDialog.isShowing()) 
	        		progDialog.dismiss();
	        
	        progDialog.setMessage("Please wait...");
	        progDialog.show();
		}
		
		@Override
		protected JSONObject doInBackground(String... url) {
			
			JSONObject distObj = null;
			
			if(bundle != null)
			{
				// Line breaks in a saved address become ", " before URL encoding; for example "12
				// Main St\nTown" becomes "12 Main St, Town" and then "12%20Main%20St%2C%20Town".
				String src = pref.getString("source", "").replaceAll("[\n\r]+", ", ");
				String desti = pref.getString("destination", "").replaceAll("[\n\r]+", ", ");
				
				src = Uri.encode(src);
				desti = Uri.encode(desti);
				
				Log.d("url is:","https://maps.googleapis.com/maps/api/distancematrix/json?" +
						"origins=" + src+ "&destinations=" +desti+ "&mode=driving&language=en&sensor=false");
								
				distObj = callDistance("https://maps.googleapis.com/maps/api/distancematrix/json?" +
						"origins=" + src+ "&destinations=" +desti+ 
						"&mode=driving&language=en&sensor=false");
				
				
			}
				return distObj;
			
		}

		@Override
	    protected void onPostExecute(JSONObject jobj)
		 {
			super.onPostExecute(jobj);
			try 
			{			
				System.out.println("" +jobj);
				// A failed lookup gives no answer and counts as an invalid address.
				String status = jobj == null ? "" : jobj.getString("status");
								
				if(status.equals("OK")){
					
					// Takes the first row and its first element, which match the single origin and
					// single destination in the request.
					JSONArray jArray = jobj.getJSONArray("rows");
					JSONObject jsonObj = jArray.getJSONObject(0);
					JSONArray jArrayElements = jsonObj.getJSONArray("elements");
					JSONObject elementsObject = jArrayElements.getJSONObject(0);	
										
					JSONObject disObj = elementsObject.getJSONObject("distance");
					distance = disObj.get("text").toString();	
					
					System.out.println("distance is :"+distance);
										
				}
				else
				{
					Toast.makeText(DriverListActivity.this, "Invalid Address", Toast.LENGTH_LONG).show();						
				}
								
			}
			catch(JSONException e) 
			{
				e.printStackTrace();			
			} 
			
			if(progDialog.isShowing()) 
        		progDialog.dismiss();
			
			// Runs whatever the outcome of the lookup, so the job request is sent even after
			// "Invalid Address", using the current value of `distance`.
			MakeDriverJob makeDriverJobTask = new MakeDriverJob();
			makeDriverJobTask.execute();
				
		 }
		
	}
		
	
	/**
	 * Fetches the URL through `JSONParser` and returns its JSON, or the null that `FindDistance`
	 * treats as a failed lookup.
	 */
	public JSONObject callDistance(String URL){
	    JSONParser jParser = new JSONParser();
	    Log.d("URL PATH", URL);
	    JSONObject json = jParser.getJSONFromUrl(URL);
	    Log.e("", "" + json);
	    return json;
	}
	
}
