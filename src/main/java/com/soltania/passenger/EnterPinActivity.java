/*
 * Shows the PIN entry screen under the shared custom title bar, binding its three labels and four
 * single-digit input fields. The back button closes the screen, and no other behaviour is attached
 * to the fields here.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterPinActivity extends Activity implements OnClickListener 
{
	private Button leftTitleButton;
	private TextView titleTV;
	private TextView oldPinTV, newPinTV, repeatPinTV;
	private EditText firstPinET, secondPinET, thirdPinET, fourthPinET;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The custom title must be requested before `setContentView`, and its layout can be set
		// only afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_enter_pin);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		leftTitleButton = (Button)findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);		
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		
		titleTV = (TextView)findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);		
		titleTV.setText("Cab Cue");		
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(typeface);
		
		
		initialization();
	}
	
	/**
	 * Must run after `setContentView`, because `findViewById` searches only the layout that is
	 * already inflated.
	 */
	public void initialization()
	{
		oldPinTV = (TextView)findViewById(R.id.oldPinTV);
		newPinTV = (TextView)findViewById(R.id.newPinTV);
		repeatPinTV = (TextView)findViewById(R.id.repeatPinTV);
		firstPinET = (EditText)findViewById(R.id.firstPinET);
		secondPinET = (EditText)findViewById(R.id.secondPinET);
		thirdPinET = (EditText)findViewById(R.id.thirdPinET);
		fourthPinET = (EditText)findViewById(R.id.fourthPinET);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == leftTitleButton)
		{
			finish();
		}
	}
	
}
