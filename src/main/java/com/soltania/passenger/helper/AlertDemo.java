/*
 * Builds its alert in onCreateDialog, which the fragment manager calls each time the fragment is
 * shown or recreated.
 */
package com.soltania.passenger.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

/**
 * The "request accepted" alert that DemoActivity shows when the driver accepts while the screen
 * is off. It turns the screen on and shows over the lock screen. OK closes it and its activity.
 */
public class AlertDemo extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set on the hosting activity's window, not the dialog's, so they last until that activity
		// finishes.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("TaxiNow");
		alertDialog.setMessage("Your request has accepted.");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// getActivity is null once the fragment is detached, so the activity is finished
				// only while it is still attached.
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});
		return alertDialog.create();
	}
}
