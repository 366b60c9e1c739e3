package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the Facebook SDK's Util: only showAlert, which the code calls.
 */
public final class Util {
	private Util() {
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}
}
