/*
 * Shows payment details for the method chosen on the payment home screen. The stored PaymentType
 * flag shows the PayPal section when true and the credit card section when false. The pay button
 * moves on to FeedbackActivity and closes this screen, while the title button only closes it.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaymentDetailsActivity extends Activity implements OnClickListener{
	private Button leftTitleButton;
	private TextView titleTV;
	private LinearLayout creditCardSection,paypalSection;
	private Button payButton;
	SharedPreferences pref;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_payment_details);        
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		
		leftTitleButton = (Button)findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.menubar);
		leftTitleButton.setOnClickListener(this);
		
		titleTV=(TextView)findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Ride Desk");
		
		Typeface myTypeface=Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(myTypeface);	
		
		initialization();
	}
	
	private void initialization(){
		pref=getSharedPreferences("PassengerDetails",MODE_PRIVATE);
		creditCardSection=(LinearLayout)findViewById(R.id.creditCardSection);
		paypalSection=(LinearLayout)findViewById(R.id.paypalSection);
		
		payButton=(Button)findViewById(R.id.payButton);
		payButton.setOnClickListener(this);
		
		// Without the key no method was chosen, so the screen finishes before it is ever shown.
		if (pref.contains("PaymentType")) {
			
			Boolean paymentType_app=pref.getBoolean("PaymentType", false);
			if(paymentType_app==true)
				paypalSection.setVisibility(View.VISIBLE);
			else
				creditCardSection.setVisibility(View.VISIBLE);
		}
		else
		{
			finish();
		}
		
		
		
	}
	
	@Override
	public void onClick(View v) {
		if(v==leftTitleButton){
			finish();
		}
		else if(v==payButton){
			// Paying leads to feedback, and finish removes this screen so Back does not return to
			// it.
			Intent intent = new Intent(PaymentDetailsActivity.this, FeedbackActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
