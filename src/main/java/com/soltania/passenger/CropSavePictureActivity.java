/*
 * An activity that only runs the base onCreate and sets no layout.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.os.Bundle;

public class CropSavePictureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
