package com.dratatro.helpers;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's one progress dialog; showing a new one closes the one before.
 */
public class MyProgressDialog {
	private static ProgressDialog dialog;

	private MyProgressDialog() {
	}

	public static void showDialog(Context context, int message) {
		showDialog(context, context.getString(message));
	}

	public static void showDialog(Context context, String message) {
		dismissDialog();
		dialog = ProgressDialog.show(context, null, message);
	}

	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
