package com.obnomex.baseapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;

import java.util.Map;

import org.json.JSONObject;

import de.rponline.smartphone.R;

/**
 * The app's auto-download provider, set at start. A push whose action carries "download" becomes
 * an action that fetches the newest issue of the group with that short name, or of the selected
 * region when the name is empty or unknown.
 */
public class AutoDownloadProvider implements AutoDownloadService.ActionProvider {

	@Override
	public AutoDownloadService.Action createAction(Map<String, String> data, JSONObject action) {
		if (action == null || !action.has("download")) {
			return null;
		}
		return new NewestIssueAction(action.optString("download"), App.getInstance().getCurrentMillis());
	}

	@Override
	public NotificationCompat.Builder buildNoNetworkNotification() {
		return notification(App.getInstance().getString(R.string.autoDownloadNoNetwork));
	}

	@Override
	public NotificationCompat.Builder buildStartingNotification() {
		return notification(App.getInstance().getString(R.string.autoDownloadStarting));
	}

	@Override
	public int getChannelImportance() {
		return NotificationManager.IMPORTANCE_DEFAULT;
	}

	/** A notification of the app that opens it; the service sets its channel. */
	static NotificationCompat.Builder notification(String text) {
		Context context = App.getInstance();
		Intent intent = new Intent(context, App.getInstance().getActivityClass());
		return new NotificationCompat.Builder(context, "")
				.setSmallIcon(R.drawable.ic_push)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
	}

	static class NewestIssueAction extends AutoDownloadService.Action {
		private final String groupCode;

		NewestIssueAction(String groupCode, long timestamp) {
			super(groupCode, timestamp, true);
			this.groupCode = groupCode;
		}

		@Override
		public Issue[] resolveDocs(AppState appState) {
			ProductGroup group = null;
			for (ProductGroup grp : appState.getPrefs().getIssueList()) {
				if (groupCode.equalsIgnoreCase(grp.getShortName())) {
					group = grp;
				}
			}
			if (group == null) {
				group = BaseApp.getInstance().getSelectedGroup();
			}
			Issue newest = group.getLatestDocument();
			return newest == null ? new Issue[0] : new Issue[] { newest };
		}

		@Override
		public NotificationCompat.Builder buildProgressNotification() {
			return notification(App.getInstance().getString(R.string.autoDownloadStarting));
		}

		@Override
		public NotificationCompat.Builder buildCompletedNotification(boolean hasSomeAccess) {
			if (docs == null || docs.length == 0) {
				return null;
			}
			int text = hasSomeAccess ? R.string.autoDownloadDone : R.string.autoDownloadFailed;
			return notification(App.getInstance().getString(text, docs[0].getTitle()));
		}
	}
}
