/*
 * Shows three on/off settings loaded from the "PassengerSettings" preferences, each defaulting to
 * true when absent, and writes all three back when Save is pressed before closing. Only the
 * auto-login toggle can be changed by the user. The other two are shown disabled but are still
 * saved with their loaded value. The back button closes without writing anything, so toggles
 * changed since opening are lost. At start-up, applyCustomFont walks the content view tree once to
 * give its text views the Verdana asset font.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * This is settings activity which allows user to change settings
 * 
 * 
 */
public class SettingActivity extends Activity implements OnClickListener{

	private TextView titleTV;
	private Button leftTitleButton, saveButton;
	private ToggleButton autoLoginTB, pushNotificationTB, currentLocationTB;
	private SharedPreferences pref;
	/**
	 * One editor is reused for every save in onClick.
	 */
	private Editor edit;
	Typeface tfVerdana;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// initializeViews has to run before setListeners and the following lines, since it looks
		// up leftTitleButton and saveButton.
		initializeViews();
		setListeners();
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		titleTV = (TextView)findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");
		// The title bar sits outside the content root that applyCustomFont walked, so the title
		// gets its own typeface here.
		Typeface typeface = Typeface.createFromAsset(
				getAssets(), "fonts/ABEAKRG.TTF"
				);
		titleTV.setTypeface(typeface);

	}
	/**
	 * Initialize Views
	 */
	private void initializeViews() {
		pref = getSharedPreferences("PassengerSettings", MODE_PRIVATE);
		edit = pref.edit();
		tfVerdana = Typeface.createFromAsset(
				getAssets(), 
				"fonts/verdana.ttf"
				);
		autoLoginTB = (ToggleButton)findViewById(R.id.autoLoginTB);
		autoLoginTB.setChecked(pref.getBoolean("auto login", true));
		pushNotificationTB = (ToggleButton)findViewById(R.id.pushNotificationTB);
		pushNotificationTB.setChecked(pref.getBoolean("push notification", true));
		pushNotificationTB.setEnabled(false);
		currentLocationTB = (ToggleButton)findViewById(R.id.currentLocationTB);
		currentLocationTB.setChecked(pref.getBoolean("current location", true));
		currentLocationTB.setEnabled(false);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		saveButton = (Button)findViewById(R.id.settBT);
		View rootView = findViewById(android.R.id.content);
        // The content root is a ViewGroup, so the cast holds; the walk covers only views already
        // inflated by setContentView.
        applyCustomFont((ViewGroup) rootView, tfVerdana);


	}
	/**
	 * Set Listeners to views
	 */
	private void setListeners() {
		leftTitleButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == leftTitleButton)
		{
			finish();
		}
		// The two checks are separate ifs, but only one can match a given view.
		if(v == saveButton)
		{
			if(autoLoginTB.isChecked())
			{
				// Each key is committed on its own, so a save makes three synchronous writes.
				edit.putBoolean("auto login", true).commit();
			}else {
				edit.putBoolean("auto login", false).commit();
			}
			
			if(pushNotificationTB.isChecked())
			{
				edit.putBoolean("push notification", true).commit();
			}else {
				edit.putBoolean("push notification", false).commit();
			}
			
			if(currentLocationTB.isChecked())
			{
				edit.putBoolean("current location", true).commit();
			}else {
				edit.putBoolean("current location", false).commit();
			}
			
			finish();
		}
	}
	public static void applyCustomFont(ViewGroup mContainer, Typeface customTypeface){
	    // Depth-first: a ViewGroup child is descended into before its later siblings are visited.
	    // Each TextView leaf gets the typeface; other leaf views are left unchanged.
	    int mCount = mContainer.getChildCount();
	    for (int i = 0; i < mCount; ++i) {
	        View mChild = mContainer.getChildAt(i);

	        if (mChild instanceof ViewGroup) {
	            applyCustomFont((ViewGroup) mChild, customTypeface);
	        } else if (mChild instanceof TextView) {
	            ((TextView) mChild).setTypeface(customTypeface);
	        } else if (mChild instanceof Button) {
	            ((Button) mChild).setTypeface(customTypeface);
	        } else if (mChild instanceof EditText) {
	        	 ((EditText) mChild).setTypeface(customTypeface);
	        }
	    }
	}

}
