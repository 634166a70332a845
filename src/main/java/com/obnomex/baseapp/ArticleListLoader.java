package com.obnomex.baseapp;

import com.obnomex.baseapp.bundle.DocumentBundle;
import com.obnomex.p4p.App;
import com.obnomex.p4p.OldIssueDeleteTask;
import com.obnomex.p4p.catalog.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Picks the stored issues to be deleted as old. Whatever is still in the list on return is
 * deleted.
 */
public class ArticleListLoader extends OldIssueDeleteTask {

	@Override
	protected List<Issue> findOldIssues(Date minpublicationdate,
										int maxSources) {
		// A copy, so removing items does not change the file store's own list.
		List<Issue> editions = new ArrayList<>(App.getInstance().getFileStore()
			.getIssues());

		// sort by publication date
		Collections.sort(editions, Issue.BY_DATE_DESC);

		Date singleDateMin = minpublicationdate;

		// keep maxSource issues from bottom
		// and all issues with PublicationDate newer than minpublicationdate

		Iterator<Issue> it = editions.iterator();

		while (it.hasNext() && maxSources > 0) {

			Issue issue = it.next();
			// Issues published on or after minpublicationdate leave the list and are kept.
			if (!minpublicationdate.after(issue.getReleaseDateFull())) {
				// issue not older than minpublicationdate
				// keep
				it.remove();
			} else {
				// Prp and Prisma documents are not counted here. They can still be kept by the
				// second pass.
				if (BaseApp.getInstance().isPrpDoc(issue) || BaseApp.getInstance().isPrismaDoc(issue)) {
					continue;
				}
				// An older issue whose download state is not 0 is kept and lowers the cut-off.
				// With maxSources 2, at most two such issues are kept.
				if (issue.getReleaseDateFull().before(singleDateMin) && App.getInstance().getIssueDownloadTask(issue).getState() != 0) {
					// older than the currently oldest "keep" issue
					// should be kept for max count
					maxSources--;
					it.remove();
					singleDateMin = issue.getReleaseDateFull();
				}
			}

		}

		// keep all issues not older than the oldest kept issue
		Iterator<Issue> singleIterator = editions.iterator();

		while (singleIterator.hasNext()) {
			Issue issue = singleIterator.next();
			// Anything not older than the oldest kept date is also kept. Only strictly older
			// issues remain for deletion.
			if (!issue.getReleaseDateFull().before(singleDateMin)) {
				singleIterator.remove();
			}
		}

		// remove bundles for remaining editions
		for (Issue issue : editions) {
			DocumentBundle documentBundle = BaseApp.getInstance().getDocumentBundles().findBundle(issue);
			if (documentBundle != null) {
				// The bundles of issues being deleted are dropped as well.
				BaseApp.getInstance().getDocumentBundles().remove(documentBundle);
			}
		}

		return editions;
	}
}
