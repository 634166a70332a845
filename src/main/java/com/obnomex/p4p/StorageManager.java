package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.obnomex.p4p.catalog.Issue;
import com.obnomex.util.download.DlManager;

import java.io.File;

/**
 * The storage the issue packs are downloaded to: the app's primary external files directory, or
 * its internal files directory where no external storage is mounted.
 */
public class StorageManager {

	/** A directory that downloads can go to. */
	public static class StorageVolume {
		private final File dir;

		public StorageVolume(File dir) {
			this.dir = dir;
		}

		public File getDir() {
			return dir;
		}

		public boolean isWritable() {
			return dir != null && dir.isDirectory() && dir.canWrite();
		}
	}

	/**
	 * While started, follows storage being mounted or removed and points the download manager at
	 * the primary volume again.
	 */
	public static class StorageEventListener extends BroadcastReceiver {
		private final Context context;
		private boolean started = false;

		StorageEventListener(Context context) {
			this.context = context;
		}

		public void start() {
			if (started) return;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addDataScheme("file");
			context.registerReceiver(this, filter);
			started = true;
		}

		public void stop() {
			if (!started) return;
			started = false;
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				// not registered
			}
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			DlManager.initWithPrimaryStorage(c.getApplicationContext(), getInstance().getPrimaryVolume(true));
		}
	}

	private static StorageManager instance;

	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	public static StorageEventListener createListener(Context context) {
		return new StorageEventListener(context);
	}

	/**
	 * The primary volume; create makes its directory when missing. Null when there is no app
	 * context yet.
	 */
	public StorageVolume getPrimaryVolume(boolean create) {
		App app = App.getInstance();
		if (app == null) return null;
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = app.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = app.getFilesDir();
		}
		if (create && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return new StorageVolume(dir);
	}

	/** True when the primary volume has less free room than the issue's pack and its unpacked files. */
	public boolean isLowOnSpace(Issue issue) {
		StorageVolume volume = getPrimaryVolume(false);
		if (volume == null || !volume.isWritable()) return true;
		return volume.getDir().getUsableSpace() < 2L * issue.getSize();
	}
}
