package com.obnomex.p4p;

import android.app.Activity;

import com.obnomex.p4p.catalog.PurchaseRecord;

import java.util.ArrayList;
import java.util.List;

import pay.lib.PayLib;

/**
 * Hands the stored purchase reminders that carry a store token back to the billing library to be
 * restored, and reports whether it restored them.
 */
public class AboRestoreTask extends CompatAsyncTask<Boolean, Void, Boolean> {

	public interface Listener {
		void onAboRestoreResult(boolean result);
	}

	private final Listener listener;
	private final Activity activity;

	public AboRestoreTask(Listener listener, Activity activity) {
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		List<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
		for (PurchaseRecord reminder : App.getInstance().getDatabase().getReminders()) {
			String token = reminder.getPurchaseToken();
			if (token != null && token.length() > 0 && reminder.isRestorable()) {
				records.add(reminder);
			}
		}
		return PayLib.getInstance().restorePurchases(records);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!activity.isFinishing()) {
			listener.onAboRestoreResult(result);
		}
	}
}
