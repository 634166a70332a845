/*
 * Removes old issues in the background when auto-delete is enabled, and leaves subclasses to
 * decide which issues count as old. doInBackground asks findOldIssues with the current date and
 * the configured day count, then deletes those issues from the database. For each issue it then
 * clears bookmarks, the page cache group, the store entry and the download entry. onPostExecute
 * posts a done event with the list, or with null when nothing was deleted.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueStore;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.util.download.CacheEntry;

import java.util.Date;
import java.util.List;

public abstract class OldIssueDeleteTask extends CompatAsyncTask<Void, Void, List<Issue>> {
	
	private static final String TAG = OldIssueDeleteTask.class.getSimpleName(); 

	/**
	 * Both managers are optional singletons; each step is skipped when its instance is null.
	 */
	protected void deleteIssueArtifacts(Issue e)
	{
		if (CloudBookmarkManager.getInstance() != null)
        {
            CloudBookmarkManager.getInstance().removeIssueBookmarks(e.getId());
        }

        if (PageCache.getInstance() != null) {
			PageCache.getInstance().removeGroup(e.getId());
		}
	}
	
	@Override
	protected List<Issue> doInBackground(Void... params) {
		// Skip task it this is turned off
		if (!App.getInstance().isAutoDeleteEnabled())
			return null;
		
		List<Issue> issuesToDelete = null;

		try
		{
			issuesToDelete = findOldIssues(new Date(), App.getInstance().getAutoDeleteOldIssuesDays());
		} catch (Throwable t) {
			Log.e(TAG, "getDocsToRemoveException", t);
		}

		if (issuesToDelete == null || issuesToDelete.isEmpty()) {
			return issuesToDelete;
		}

		// A single try wraps the database delete and the loop, so an exception ends the loop at
		// that issue and is logged; the full list is still returned.
		try {
			IssueStore fileStore = App.getInstance().getFileStore();

			App.getInstance().getDatabase().deleteIssues(issuesToDelete);

			// Loop all issues to be deleted
			for (int i = 0; i < issuesToDelete.size(); i++) {
				Issue item = issuesToDelete.get(i);
				CacheEntry task = App.getInstance().getIssueDownloadTask(item);

				deleteIssueArtifacts(item);

				fileStore.removeIssue(item);
				task.delete();
			}

		} catch (Throwable t) {
			Log.e(TAG, "removingOldIssuesException", t);
		}

		return issuesToDelete;
	}

	/*
	 * Returns the issues that are older than the given number of days
	 */
	protected abstract List<Issue> findOldIssues(Date date, int days);
	
	@Override
	protected void onPostExecute(List<Issue> v) {
		// Null covers both a disabled task and a failed search; an empty list is also turned into
		// null, so subscribers see null whenever nothing was deleted.
		if (v != null && !v.isEmpty())
			Log.i(TAG, "" + v.size() + " old issues deleted");
		else {
			Log.i(TAG, "No old issues deleted(" + v + ")");
			v = null;
		}

		EventPoster.post("evOldIssuesAutoDeleteTaskDone", v);
	}
}
