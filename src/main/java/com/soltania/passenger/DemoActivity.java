/*
 * At creation shows an AlertDemo dialog fragment tagged "AlertDemo" through the support fragment
 * manager, with no layout of its own.
 */
package com.soltania.passenger;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.soltania.passenger.helper.AlertDemo;

public class DemoActivity  extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		  AlertDemo alert = new AlertDemo();
		  alert.show(getSupportFragmentManager(), "AlertDemo");
	}

}
