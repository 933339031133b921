/*
 * Shows the passenger's menu screen, a table of rows that each open another screen, with a back
 * button in a custom title bar. onCreate builds the title, then initializeViews looks up the rows,
 * opens the "PassengerDetails" preferences and applies one font to the content views, and
 * setListeners routes every row click to onClick. The trip history row is the only action that
 * calls the server: GetHistory posts the stored token and user id on a worker thread. On a
 * non-empty result it hands the whole reply to HistoryActivity through that class's static field
 * and then starts it.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionsListActivity extends Activity implements OnClickListener{
	private Button leftTitleButton;
	private TableRow myDetailTR,historyTR,changePwdTR,faqTR,settingTR,updateCreditCardTR,logoutTR,shareEarnedTr;
	private Typeface tfVerdana;
	private TextView titleTV;
	private Network network;
	private ProgressDialog progDialog;
	private SharedPreferences pref;
	private AlertDialog dialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_option_list);        
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		
		leftTitleButton = (Button)findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		
		titleTV=(TextView)findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Ride Desk");
		
		Typeface myTypeface=Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(myTypeface);	
		
		// initializeViews must run first, because setListeners calls methods on the row fields it
		// fills.
		initializeViews();
		setListeners();
	}
	
	private void initializeViews(){
		network=new Network();
		// The same preference store the payment screens read and write; callService takes
		// service_token and id from it.
		pref=getSharedPreferences("PassengerDetails",MODE_PRIVATE);
		tfVerdana = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");

		myDetailTR=(TableRow)findViewById(R.id.myDetailTableRow);
		shareEarnedTr=(TableRow)findViewById(R.id.shareTableRow);
		historyTR=(TableRow)findViewById(R.id.pastTripTableRow);
		changePwdTR=(TableRow)findViewById(R.id.changePasswordTableRow);
		faqTR=(TableRow)findViewById(R.id.helpTableRow);
		settingTR=(TableRow)findViewById(R.id.settingTableRow);
		updateCreditCardTR=(TableRow)findViewById(R.id.updateCreditCardTableRow);
		logoutTR=(TableRow)findViewById(R.id.logoutTR);
		// Only views under the content frame get the Verdana font, so the title keeps the typeface
		// set in onCreate.
		View rootView = findViewById(android.R.id.content);
		applyCustomFont((ViewGroup)rootView, tfVerdana);
	}

	private void setListeners() {
		myDetailTR.setOnClickListener(this);
		shareEarnedTr.setOnClickListener(this);
		historyTR.setOnClickListener(this);
		changePwdTR.setOnClickListener(this);
		faqTR.setOnClickListener(this);
		settingTR.setOnClickListener(this);
		updateCreditCardTR.setOnClickListener(this);
		logoutTR.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Views are compared by reference, so each branch matches exactly one field.
		if(v==leftTitleButton){
			finish();
		}
		else if(v==myDetailTR){
			Intent detailsIntent=new Intent(OptionsListActivity.this,MyDetailsActivity.class);
			startActivity(detailsIntent);
		}
		else if(v==shareEarnedTr){
			Intent intent=new Intent(OptionsListActivity.this,ShareActivity.class);
			startActivity(intent);
		}
		else if(v==updateCreditCardTR){
			Intent intent=new Intent(OptionsListActivity.this,WebViewActivity.class);
			startActivity(intent);
		}
		else if(v==historyTR){
			// With no connection only a toast is shown and no task is started.
			if(network.isNetworkConnected(OptionsListActivity.this)){
				GetHistory getHistory=new GetHistory();
				getHistory.execute();
			}else{
				Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_LONG).show();
			}
		}
		else if(v==changePwdTR){
			Intent intent=new Intent(OptionsListActivity.this,ChangePwdActivity.class);
			startActivity(intent);
		}
		else if(v==faqTR){
			// help row has no action
		}
		else if(v==settingTR){
			Intent intent=new Intent(OptionsListActivity.this,SettingActivity.class);
			startActivity(intent);
			
		}
		else if(v==logoutTR){
			
			// Logout opens the login screen and closes this one; no stored preference is cleared
			// here.
			Intent intent=new Intent(OptionsListActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker; a null
	 * result means the reply was not JSON.
	 */
	class GetHistory extends AsyncTask<String,ProgressDialog,JSONObject>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(OptionsListActivity.this);
			if(progDialog.isShowing()){
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json=callService("https://www.ridedesk.example/taxiapi/job_history.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			
			if(jsonObj!=null){
				
				try {					
					// Only status "1" counts as success; any other status shows the server's
					// message in a dialog.
					if(jsonObj.getString("status").equals("1")){
						
						JSONArray jobsArr = jsonObj.getJSONArray("job_his");
						// An empty job_his array opens nothing and shows no message; the user only
						// sees the progress dialog close.
						if(jobsArr.length() > 0){
							
							// The reply reaches HistoryActivity through this static field, so it
							// is assigned before the activity starts.
							HistoryActivity.jsonObj=jsonObj;
							Intent intent1=new Intent(OptionsListActivity.this,HistoryActivity.class);
							startActivity(intent1);
						}
					}
					else{
						String message=jsonObj.getString("message");
						createDialog(message, "Ride Desk");
					}
					
				} catch (JSONException e) {
					// A reply missing status, message or job_his ends here and is only logged,
					// with nothing shown to the user.
					e.printStackTrace();
				}
			}else{
				Toast.makeText(OptionsListActivity.this, "Not a json response.", Toast.LENGTH_LONG).show();
			}
			// Reached on every path, including null and JSONException, so the progress dialog is
			// always closed.
			if(progDialog.isShowing()){
				progDialog.dismiss();
			}
		}
	}
	
	/**
	 * Runs on GetHistory's worker thread and posts three form pairs; a preference that was never
	 * stored is sent as an empty string.
	 */
	private JSONObject callService(String url){
		CallService callService=new CallService();
		
		MyLocation location=new MyLocation(OptionsListActivity.this);
		double[] latLng=location.getLastKnownLocation();
		
		if(latLng.length != 2){
			latLng[0] = 0;
			latLng[1] = 0;
		}
		List<NameValuePair> nameValuePair=new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("service_token",pref.getString("service_token",""))); 
		nameValuePair.add(new BasicNameValuePair("user_type","p"));        
		nameValuePair.add(new BasicNameValuePair("user_id",pref.getString("id",""))); 
		
		JSONObject jsonObj =  callService.getJSONFromUrl(url,nameValuePair);

		return jsonObj;
	}
	
	private void createDialog(String message,String title){
		
		AlertDialog.Builder alertDialog=new AlertDialog.Builder(OptionsListActivity.this);
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog is kept in a field, and OK closes it.
		dialog=alertDialog.create();
		dialog.show();
	}
	/**
	 * Walks the tree depth-first, descending into every ViewGroup rather than styling it. Each
	 * leaf TextView, Buttons and EditTexts included since they extend TextView, gets the typeface.
	 * For example, a layout holding a TextView and a nested frame with a Button changes both.
	 */
	public static void applyCustomFont(ViewGroup viewTree, Typeface replaceFont) {
	    int childCount = viewTree.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        View view = viewTree.getChildAt(i);
	        if (view instanceof ViewGroup) {
	            applyCustomFont((ViewGroup)view, replaceFont);
	        } else if (view instanceof TextView) {
	            ((TextView)view).setTypeface(replaceFont);
	        }
	        else if (view instanceof Button) {
	            ((Button)view).setTypeface(replaceFont);
	        }
	        else if (view instanceof android.widget.EditText) {
	            ((android.widget.EditText)view).setTypeface(replaceFont);
	        }
	    }
	}
	
	
}
