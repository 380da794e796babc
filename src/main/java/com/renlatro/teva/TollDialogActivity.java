/*
 * Shows an alert that cannot be cancelled, with the intent's "name" extra as its message, and
 * finishes the activity when OK is pressed, so the activity lasts only as long as its alert.
 */
package com.renlatro.teva;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Opened by TollService for a toll found near the device: an alert naming the toll. Closing the
 * alert finishes the activity.
 */
public class TollDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog)
				.setTitle("Toll ahead")
				.setMessage(getIntent().getStringExtra("name"))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// Back and outside taps can't close the alert, so this handler is the only way
					// to dismiss it, and it always finishes the activity as well.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).show();
	}
}
