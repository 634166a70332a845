package com.obnomex.baseapp;

import android.app.Dialog;

import com.obnomex.baseapp.bundle.DocumentBundle;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.Issue;

import app.data.Brochure;
import app.data.BrochureProducts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes the selected issues, the issues of bundles they belong to, and optionally downloaded
 * brochures.
 */
public class ClearCacheTask extends ArchiveDeleteTask {
	
	private Collection<Brochure> extraDownloads = null;

	public ClearCacheTask(Collection<Issue> override, Dialog dialog, Collection<Brochure> extraDownloads) {
		super(override, dialog);
		this.extraDownloads = extraDownloads;
	}

	/**
	 * With this constructor extraDownloads stays null, so brochures are left alone.
	 */
	public ClearCacheTask(Collection<Issue> override, ArchiveDeleteListener callback) {
		super(override, callback);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// also delete the issues of the bundles that belong to the selected issues
		List<Issue> regionalsToRemove = new ArrayList<>();
		for (Issue iss : issues) {
			DocumentBundle db = BaseApp.getInstance().getDocumentBundles().findBundle(iss);
			if (db != null) {
				// The bundle is removed before the containsDocument check, so only other bundles can
				// keep one of its issues.
				BaseApp.getInstance().getDocumentBundles().remove(db);
				for (Issue biss : db.getAllDocuments()) {
					if (!BaseApp.getInstance().getDocumentBundles().containsDocument(biss)) {
						// only remove if the issue itself is not part of another bundle
						regionalsToRemove.add(biss);
					}
				}
			}
		}
		// This appends to the inherited list in place, so it may then hold the same issue more
		// than once.
		issues.addAll(regionalsToRemove);

		// Files are deleted first, then the page cache is reloaded, then the store and database
		// entries are removed.
		App.getInstance().getFileStore().updatePending(issues, this.deleteLocalFiles);
		if(PageCache.getInstance() != null)
			PageCache.getInstance().reload();
		App.getInstance().getFileStore().removeIssues(issues);
		App.getInstance().getDatabase().deleteIssues(issues);
		//cancel download tasks
		for(int i = 0; i < issues.size(); i++){
			// A failure on one issue is swallowed so the remaining issues still get their
			// downloads cancelled.
			try {
				Issue issue = issues.get(i);
				App.getInstance().getIssueDownloadTask(issue).delete();
				if(PageCache.getInstance() != null)
				PageCache.getInstance().removeGroup(issue.getId());
			} catch (Throwable t) {
			}
		}

		if (extraDownloads != null) {
			BrochureProducts products = BrochureProducts.forBrochure();
			for (Brochure brochure : extraDownloads) {
				products.deleteBrochure(App.getInstance(), brochure.getId());
			}
		}

		return null;
	}

}
