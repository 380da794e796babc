/*
 * Builds and shows a one-button alert on the given context; each call makes a new dialog and keeps
 * nothing between calls.
 */
package library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.renlatro.teva.R;

/**
 * Shows a simple alert with an OK button that closes it.
 */
public class AlertDialogManager {

	/** status false marks the alert as an error with error_icon. */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// status is unboxed here, so a null Boolean throws NullPointerException; true leaves the
		// alert with no icon at all.
		if (!status)
			alertDialog.setIcon(R.drawable.error_icon);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
