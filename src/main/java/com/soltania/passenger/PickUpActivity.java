/*
 * Lets the user type a place, geocodes it into at most 20 matches, and lists them so one can be
 * picked as the pickup point. performSearch fills two parallel structures in the same order: the
 * addresses list and the optionList labels. The list's click handler reads both at the tapped
 * position, so the row shown and the coordinates returned come from the same match. The choice
 * goes back to the calling screen through setResult, and the screen closes. Empty results and
 * errors are reported through one alert, which onPause dismisses.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.soltania.passenger.adapter.PassengerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This is activity is used to select desired pickup address 
 * 
 * 
 */
public class PickUpActivity extends Activity implements OnClickListener{
	
	/**
	 * The last alert shown by createDialog, kept so onPause can dismiss it.
	 */
	AlertDialog alertDialog;
	private TableRow titleSection;
	private Button leftTitleButton;
	private EditText searchET;
	/**
	 * One display label per geocoder match, index-aligned with addresses; rebuilt on every search
	 * that finds something.
	 */
	String[] optionList;
	PassengerAdapter adapter;
	ListView pickUpLV;
	/**
	 * Matches of the latest search; replaced by a new empty list at the start of each search.
	 */
	ArrayList<Address> addresses;
	private TextView titleTV, viewTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView, and its layout can
		// only be set afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_going_to);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		titleTV = (TextView)findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");
		viewTitle = (TextView) findViewById(R.id.viewTitle);
		viewTitle.setText("Enter Your Pickup Address");
		
		Typeface typeface = Typeface.createFromAsset(
				getAssets(), "fonts/ABEAKRG.TTF"
				);
		titleTV.setTypeface(typeface);
		// initialization must run first because setListener and the next line use the views it
		// looks up.
		initialization();
		setListener();
		// The list starts empty until the first search fills it.
		pickUpLV.setAdapter(null);
		
	}
	/**
	 * Intailize Views
	 */
	private void initialization() {		
		titleSection = (TableRow)findViewById(R.id.titleSection);
		titleSection.setVisibility(View.GONE);
		searchET = (EditText)findViewById(R.id.searchET);
		pickUpLV = (ListView)findViewById(R.id.gointToLV);
			
	}

	/**
	 * Set Listeners to views
	 */
	private void setListener() {
		
		searchET.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a lookup; any other action returns
				// false so the default handling still runs.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH){ 
		          
		        	performSearch();      
		            handled = true;
		        }
		        return handled;
			}
		});
		pickUpLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ProgressDialog pd = new ProgressDialog(PickUpActivity.this);
				pd.show();
				Intent intentAddress = new Intent(PickUpActivity.this,GetCabActivity.class);
				// position indexes addresses and optionList alike, so the coordinates and label
				// sent back describe the match the tapped row shows.
				intentAddress.putExtra("lat", addresses.get(position).getLatitude());
				intentAddress.putExtra("long", addresses.get(position).getLongitude());
				intentAddress.putExtra("address", optionList[position]);
				
				// The caller receives the match through the extras "lat", "long" and "address";
				// the intent's target class is not started here.
				setResult(Activity.RESULT_OK, intentAddress);
				finish();
				pd.dismiss();
			}
		});
		
	}
	/**
	 *  Search address of typed string and display in list
	 */
	private void performSearch() {
		String value = searchET.getText().toString();
		Log.d("value", value);

		Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
		addresses = new ArrayList<Address>();
		// The rows of the last search go with their addresses, whatever this search finds.
		pickUpLV.setAdapter(null);
		try {
			List<Address> addressList = geoCoder.getFromLocationName(value, 20);

			if(addressList.size() > 0)
			{
				addresses.addAll(addressList);

				optionList = new String[addressList.size()];
				int counter = 0;
				for(Address add : addressList)
				{
					// When the sub-locality is missing, the label uses the last comma-separated
					// piece of the first address line. When the sub-admin area is missing, it uses
					// the first piece of the second line. Example: first line "12 High St,
					// Riverside", second line "Springfield, ST 12345", admin area "State", both
					// fields null. The label becomes " Riverside, Springfield", a newline, then
					// "State"; the leading space comes from the split.
					String address = "";
					//Function to grab the first part of the address.
					String sLocality = add.getSubLocality();
					String[] saLocality = add.getAddressLine(0).split(",");
					if(sLocality == null && saLocality != null) {
						sLocality = saLocality[saLocality.length - 1];
					}
					String sSubAdmin = add.getSubAdminArea();
					String[] saSubAdmin = add.getAddressLine(1) == null ? null : add.getAddressLine(1).split(",");
					if(sSubAdmin == null && saSubAdmin != null) {
						sSubAdmin = saSubAdmin[0];
					}
					address += sLocality + ", ";
					address += sSubAdmin + "\n";
					address += add.getAdminArea();
					optionList[counter] =  address;
					counter++;
					Log.d("Addresses :  ", "address: "+ address + " Lat: " + add.getLatitude() + " Long: " + add.getLongitude());
				}

				pickUpLV.setAdapter(null);
				adapter = new PassengerAdapter(
						PickUpActivity.this,
						R.layout.list_view_item_going_to,
						optionList);
				pickUpLV.setAdapter(adapter);
			} else {
				// An empty result leaves the list cleared and shows a message instead.
				createDialog("Address not found matching for your search text.","CabCue");
			}
		} catch (Exception e) {
			// Any exception, from the geocoder or from building a row, ends the search with an
			// error dialog.
			e.printStackTrace();
			createDialog("Sorry error occured.", "CabCue");
		}

	}
	/**
	 * Shows a non-cancelable alert with an OK button.
	 * 
	 * @param msg the message to show
	 * @param title the dialog title
	 */
	private void createDialog(String msg, String title){
		AlertDialog.Builder d = new AlertDialog.Builder(PickUpActivity.this);
		
		d.setMessage(msg);
		d.setTitle(title);
		d.setCancelable(false);

		d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog = d.create();
		alertDialog.show();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The alert is dismissed when the screen pauses and is not shown again on resume.
		if(alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the title's back button uses this listener; it closes the screen without calling
		// setResult.
		if(v == leftTitleButton)
			finish();
	}

}
