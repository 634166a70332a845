package com.obnomex.p4p;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

/**
 * Tells whether a removable storage card is mounted and leads to the system's storage settings.
 */
public class SdCardSupport {

	private static SdCardSupport instance;

	public static synchronized SdCardSupport getInstance() {
		if (instance == null) {
			instance = new SdCardSupport();
		}
		return instance;
	}

	public boolean isAvailable() {
		for (File dir : App.getInstance().getExternalFilesDirs(null)) {
			if (dir != null && Environment.isExternalStorageRemovable(dir)
					&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
				return true;
			}
		}
		return false;
	}

	public void openSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
	}
}
