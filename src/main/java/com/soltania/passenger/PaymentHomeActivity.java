/*
 * Shows the fare and route for the current job and lets the passenger pay in the app, decline app
 * payment or open the card details, while polling the server for the job's state. initialization
 * sets updatePayment to true. While the screen is started, a thread wakes every 10 seconds and, if
 * that flag is still true, runs RefreshJobStatus on the UI thread. That task updates the fare and,
 * when the server reports cash payment, clears the flag and shows a dialog. The pay and decline
 * paths clear the same flags, set payStatus to "submit" or "cancel" and run PaymentService. Its
 * answer picks which screen the dialog's OK button opens.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHomeActivity extends Activity implements OnClickListener{

	private Button leftTitleButton,cancelButton;
	private TextView titleTV,fromToTV,taxiFareTV;
	private RelativeLayout creditCardSection,ewaySection;
	private SharedPreferences pref;
	private Editor edit;
	private ProgressDialog progDialog;
	/**
	 * Holds "submit" or "cancel"; it must be set before PaymentService runs, because
	 * paymentStatusCall reads it on the worker thread.
	 */
	private String payStatus;
	private Thread myThread; // the polling thread of the current start
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_payment_home);        
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		
		leftTitleButton = (Button)findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.menubar);
		leftTitleButton.setOnClickListener(this);
		
		cancelButton=(Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		
		titleTV=(TextView)findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Ride Desk");
		
		Typeface myTypeface=Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(myTypeface);	
		
		initialization();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		 // A new thread starts on every onStart, and onStop interrupts it.
		 Runnable runnable = new CountDownRunner();
	     myThread = new Thread(runnable);
	     myThread.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart starts polling again
		myThread.interrupt();
	}
	
	 // Polls the job status every 10 seconds until the thread is interrupted
	 class CountDownRunner implements Runnable{
	        public void run(){
	            while(!Thread.currentThread().isInterrupted()){
	                try	{
	                    doWork();
	                    // An interrupt during sleep throws and clears the flag, so the catch sets
	                    // the flag again to end the while loop; otherwise polling would never
	                    // stop. Any other exception is swallowed and polling goes on.
	                    Thread.sleep(10000); 
	                } catch(InterruptedException e){
	                    Thread.currentThread().interrupt();
	                } catch(Exception e){
	                }
	            }
	        }
	    }
	    /**
	     * Called from the polling thread, so the task is created and executed on the UI thread
	     * through runOnUiThread.
	     */
	    public void  doWork(){
	        runOnUiThread(new Runnable(){
	            public void run() {
	                try{ 
	                	// Once any path clears this flag, the thread keeps waking every 10 seconds
	                	// but starts no request.
	                	if(pref.getBoolean("updatePayment", false)){
	                		Log.d("Hello1","Hello1");
	            			RefreshJobStatus refreshJobStatus = new RefreshJobStatus();
	            			refreshJobStatus.execute();
	            		}
	                }catch (Exception e) {
	                	 Log.i("Taxi", "Error in getting Location : longitute & latitute - " + e.toString());
	                	
	                }
	            }
	        });
	    }
	
	private void initialization(){
		creditCardSection=(RelativeLayout)findViewById(R.id.creditCardSection);
		creditCardSection.setOnClickListener(this);
		
		ewaySection=(RelativeLayout)findViewById(R.id.ewaySection);
		ewaySection.setOnClickListener(this);
		
		fromToTV=(TextView)findViewById(R.id.fromToTextTV);
		taxiFareTV=(TextView)findViewById(R.id.taxiFareTV);
		pref=getSharedPreferences("PassengerDetails",MODE_PRIVATE);
		edit=pref.edit();
		fromToTV.setText(pref.getString("source", "")+"\n"+pref.getString("destination", ""));
		taxiFareTV.setText("Taxi Fare: $"+pref.getString("total_amount", "0.0"));
		// commit writes the flag at once, and onCreate runs before onStart, so the first poll
		// already sees true.
		edit.putBoolean("updatePayment", true).commit();
	}
	
	@Override
	public void onClick(View v) {
		if(v==leftTitleButton){
			// Going back stops the polling requests and returns to the options list.
			edit.putBoolean("sleepStatus", false).commit();
			edit.putBoolean("updatePayment", false).commit();
			Intent intent=new Intent(PaymentHomeActivity.this,OptionsListActivity.class);
			startActivity(intent);
			finish();
		}
		else if(v==creditCardSection){
			// False makes PaymentDetailsActivity show the credit card section.
			edit.putBoolean("PaymentType", false).commit();
			Intent intent = new Intent(PaymentHomeActivity.this, PaymentDetailsActivity.class);
			startActivity(intent);
		}
		else if(v==ewaySection){
			edit.putBoolean("sleepStatus", false).commit();
			edit.putBoolean("updatePayment", false).commit();
			payStatus="submit";
			// True makes PaymentDetailsActivity show the PayPal section if it is opened later.
			edit.putBoolean("PaymentType", true).commit();
			PaymentService paymentService = new PaymentService();
			paymentService.execute("");
		}
		else if(v==cancelButton){
			confirmAlert("Do you want to declined payment by App");
		}
	}
	
	class PaymentService extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(PaymentHomeActivity.this);
			progDialog.setTitle("Ride Desk");
			progDialog.setMessage("Please wait...");
			// Not cancelable, so the user cannot dismiss it while the payment request is pending.
			progDialog.setCancelable(false);
			progDialog.show();
		}

		@Override
		protected JSONObject  doInBackground(String... params) {
			JSONObject jsonObject = paymentStatusCall("https://www.ridedesk.example/taxiapi/payment.php");
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if(jsonObj!=null){
				
				try{
					String status=jsonObj.getString("status");
					String message=jsonObj.getString("message");
					// For status "1", payment_status "1" means approved and "0" declined; any
					// other value shows nothing and only closes the progress dialog.
					if(status.equals("1")){
						// This local holds the server's result; the field holding "submit" or
						// "cancel" is not changed.
						String payStatus=jsonObj.getString("payment_status");
						if(payStatus.equals("1")){
							Log.d("payment","payment succeed");
							paymentStatusDialog("RideDesk", message+"\nYour transaction ID is"+jsonObj.getString("transaction_no")+"\nA receipt has been emailed to you.", "approved");
						}
						else if(payStatus.equals("0")){
							paymentStatusDialog("RideDesk", "payment Declined", "declined");
							Log.d("payment","payment Declined");
						}
					}
					else{
						Toast.makeText(PaymentHomeActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}catch(JSONException e){
					Log.d("Taxi", "Error: " + e.getMessage());
				}
			}else{
				Toast.makeText(PaymentHomeActivity.this, "Not a json response.", Toast.LENGTH_LONG).show();
			}
			
			// Runs on every path, so the progress dialog always closes.
			if(progDialog.isShowing()){
				progDialog.dismiss();
			}
			
		}
	}
	
	/**
	 * Runs on the worker thread and reads its own preferences instance. Missing ids default to
	 * "0", but passenger_id defaults to "". With no stored id, for example, user_id is "0" and
	 * passenger_id is empty.
	 */
	private JSONObject paymentStatusCall(String url){
		CallService callService=new CallService();
		SharedPreferences pref=getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		
		Log.d("user_id", pref.getString("id", "0"));
		Log.d("job_id", pref.getString("job_id", "0"));
		Log.d("driver_id", pref.getString("driver_id", "0"));
		Log.d("amount", pref.getString("total_amount", "0.0"));
		Log.d("pay_status", payStatus);
		
		List<NameValuePair> nameValuePair=new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("user_id",pref.getString("id", "0"))); 
		nameValuePair.add(new BasicNameValuePair("job_id",pref.getString("job_id", "0"))); 
		nameValuePair.add(new BasicNameValuePair("service_token",pref.getString("service_token", ""))); 
		nameValuePair.add(new BasicNameValuePair("driver_id",pref.getString("driver_id", "0"))); 
		nameValuePair.add(new BasicNameValuePair("pay_type","App")); 
		nameValuePair.add(new BasicNameValuePair("user_type","p")); 
		nameValuePair.add(new BasicNameValuePair("passenger_id",pref.getString("id", ""))); 
		nameValuePair.add(new BasicNameValuePair("total_amount",pref.getString("total_amount", "0.0"))); 
		nameValuePair.add(new BasicNameValuePair("pay_status",payStatus)); 
		JSONObject jsonObject =  callService.getJSONFromUrl(url,nameValuePair);
		return jsonObject;
	}
	
	/**
	 * The payStatus argument picks the follow-up: "approved" and any case of "Cash" open
	 * FeedbackActivity, "declined" opens TravelActivity, and anything else only closes. The dialog
	 * is not cancelable, so OK is the only way out.
	 */
	private void paymentStatusDialog(String title,String body,final String payStatus){
		AlertDialog.Builder alertDialog=new AlertDialog.Builder(PaymentHomeActivity.this);
		alertDialog.setTitle(title);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(body);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 if(payStatus.equals("approved")){
					 Intent intent = new Intent(PaymentHomeActivity.this, FeedbackActivity.class);
						startActivity(intent);
						dialog.dismiss();
				 }
				 else if(payStatus.equals("declined")){
					 Intent intent = new Intent(PaymentHomeActivity.this, TravelActivity.class);
						startActivity(intent);
						dialog.dismiss();
				 } 
				 else if(payStatus.equalsIgnoreCase("Cash")){
					 Intent intent = new Intent(PaymentHomeActivity.this, FeedbackActivity.class);
						startActivity(intent);
						dialog.dismiss();
				 }
				 else{
					 dialog.dismiss();

				 }
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Runs quietly on every poll, so it shows no progress dialog.
	 */
	private class RefreshJobStatus extends AsyncTask<String, ProgressDialog, JSONObject> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json=updateService("https://www.ridedesk.example/taxiapi/send_travel_location.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {

			super.onPostExecute(jsonObj);
			if(jsonObj!=null){
				try {
					
					// optString gives "" for missing keys, so a reply without status takes the
					// else branch and shows its message, empty if absent.
					String status=jsonObj.optString("status");
					String message=jsonObj.optString("message");
					String arrivedFlag=jsonObj.optString("arrived_flag");
					// A reply with no location array throws here and is only logged, so neither
					// the fare nor the cash handling runs.
					jsonObj.getJSONArray("location");
					if(status.equals("1")){
						
						// Example: status "1", arrived_flag "2", amount "12.50", payment_type
						// "Card" sets the fare to "Taxi Fare: $12.50", and polling continues.
						if(arrivedFlag.equals("2") || arrivedFlag.equals("1")){
							String amount=jsonObj.optString("amount");
							
							String paymentType=jsonObj.optString("payment_type");
							// The amount is stored first and then read back, so later screens see
							// the updated fare.
							edit.putString("total_amount", amount).commit();
							taxiFareTV.setText("Taxi Fare: $"+pref.getString("total_amount", "0.0"));
							// For cash, both flags are cleared so later polls start no request,
							// and the dialog then leads to feedback.
							if(paymentType.equalsIgnoreCase("Cash")){
								edit.putBoolean("sleepStatus", false).commit();
								edit.putBoolean("updatePayment", false).commit();
								paymentStatusDialog("RideDesk", message, paymentType);
							}
						}
					}
					else{
						Toast.makeText(PaymentHomeActivity.this,message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.e("Taxi", "hello world: " + e.getMessage());
				}
			}else{
				Toast.makeText(PaymentHomeActivity.this, "Not a required response.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs on RefreshJobStatus's worker thread using the pref field set in initialization.
	 */
	private JSONObject updateService(String url){
		
		CallService callService=new CallService();
		
		List<NameValuePair> nameValuePair=new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("job_id",pref.getString("job_id", "0"))); 
		nameValuePair.add(new BasicNameValuePair("service_token",pref.getString("service_token", ""))); 
		nameValuePair.add(new BasicNameValuePair("user_id",pref.getString("id", ""))); 
		nameValuePair.add(new BasicNameValuePair("user_type","p")); 

		Log.d("Robin", "Service callled::TravelActivity1::");

		JSONObject jsonObj =  callService.getJSONFromUrl(url,nameValuePair);

		return jsonObj;
	}
	
	
	/**
	 * Always returns false; the passenger's answer only takes effect through the button callbacks.
	 */
	public boolean confirmAlert(String message) { 
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setTitle("RideDesk");
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// On "Yes", polling requests stop and PaymentService sends
								// pay_status "cancel".
								edit.putBoolean("sleepStatus", false).commit();
								edit.putBoolean("updatePayment", false).commit();
		            			payStatus="cancel";
		            			PaymentService paymentService = new PaymentService();
		            			paymentService.execute("");
		            			dialog.dismiss();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		return false;
	}
}
