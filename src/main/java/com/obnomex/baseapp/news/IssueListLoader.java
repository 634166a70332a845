/*
 * Builds the list of issues to show from the catalog: an issue is kept only if the file store
 * contains it, the file store's filter returns it, its download task reports state 3 and it is not
 * hidden. The result is sorted newest first. loadModel maps a thrown error to LoadState.ERROR and
 * otherwise reports LOADED.
 */
package com.obnomex.baseapp.news;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.IssueStore;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.p4p.catalog.Supplement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IssueListLoader extends ContentLoader {

	protected List<Supplement> issues = new ArrayList<Supplement>();

	public IssueListLoader() {
		super();
	}

	@Override
	public LoadState loadModel() {
		try {
			loadIssues();
			return LoadState.LOADED;
		} catch (Throwable e) {
			return LoadState.ERROR;
		}
	}

	/**
	 * Returns the field itself; each load clears and refills this same list object.
	 */
	public List<Supplement> getIssues() {
		return issues;
	}

	protected void loadIssues() {
		try {
			// Cleared first, so repeated loads replace the contents instead of appending to them.
			issues.clear();
			IssueStore fileStore = App.getInstance().getFileStore();
			IssueCatalog issueCatalog = App.getInstance().getAppState().getPrefs();
			PurchaseStore purchaseManager = App.getInstance().getDatabase();

			// Iterating a copy lets the iterator remove entries without touching the list the
			// catalog returned.
			List<Issue> items = new ArrayList<Issue>(issueCatalog.getAllIssues());
			Iterator<Issue> iter = items.iterator();
			while (iter.hasNext()) {
				if (!fileStore.containsIssue(iter.next())) {
					iter.remove();
				}
			}

			// The catalog issues the file store contains are passed on with the flag true and the
			// purchase store; only what this call returns is considered next.
			List<Supplement> filteredIssues = fileStore.getFilteredIssues(items, true, purchaseManager);
			for (Supplement issue : filteredIssues) {
				// Keep only downloaded (state 3) issues that are not hidden.
				if (App.getInstance().getIssueDownloadTask(issue).getState() == 3 && !issue.isHidden()) {
					this.issues.add(issue);
				}
			}
			// Sorted in place with Issue.BY_DATE_DESC, so the newest issue comes first.
			Collections.sort(this.issues, Issue.BY_DATE_DESC);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
