package com.obnomex.util;

import android.app.Activity;
import android.app.AlertDialog;

import de.rponline.smartphone.R;

/**
 * Lists the libraries the app ships with and their licences.
 */
public class LicenceDialog {

	public static void show(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.licencesTitle)
				.setMessage(R.string.licencesText)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
