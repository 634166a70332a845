/*
 * Collects the issues and supplements that the kiosk screen shows. `loadModel()` runs
 * `loadIssues()` first and then `loadSupplements()`, and reports ERROR if either throws.
 * `loadIssues()` gathers the visible issues of the selected group, can merge in a second group,
 * sorts them newest first, and can prepend a newer document. It then wraps each issue in an
 * `ArticleGroup`. `loadSupplements()` builds one entry per document of every magazine group in the
 * stored issue list.
 */
package com.obnomex.baseapp.news;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueStore;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.Supplement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KioskModel extends ContentLoader {

    /**
     * `loadIssues()` replaces the `articleGroups` and `issues` lists as new objects, while
     * `supplements` keeps its list object and only has its contents swapped.
     */
    protected List<ArticleGroup> articleGroups  = new ArrayList<ArticleGroup>();
    protected List<Issue> issues = new ArrayList<Issue>();
    protected List<Supplement> supplements = new ArrayList<Supplement>();

    @Override
    public LoadState loadModel() {
        try{
            // If `loadIssues()` throws, for example on an empty issue list, `loadSupplements()` is
            // skipped and the old supplements remain.
            loadIssues();
            loadSupplements();
            return LoadState.LOADED;
        } catch (Throwable e) {
            return LoadState.ERROR;
        }
    }

    public List<Supplement> getSupplements() {
        return supplements;
    }

    public List<ArticleGroup> getArticleGroups() {
        return articleGroups;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public synchronized void loadSupplements() {
        List<Supplement> supplements = new ArrayList<Supplement>();

        IssueStore store = App.getInstance().getFileStore();
        // Every document of a magazine group is included, with no hidden-issue filter, unlike
        // `loadIssues()`.
        for (ProductGroup group : App.getInstance().getAppState().getPrefs().getIssueList()) {
            if (BaseApp.getInstance().isMagazine(group)) {
                for (Issue issue:group.getDocuments()) {
                    supplements.add(store.buildEntry(issue));
                }
            }
        }

        // The new entries are built in a local list first, then copied into the existing list
        // object. Callers that already hold the list from `getSupplements()` see the new contents,
        // and a failure while building leaves the old contents in place.
        this.supplements.clear();
        this.supplements.addAll(supplements);
    }


    public synchronized void loadIssues() {
        List<ArticleGroup> groups = new ArrayList<>();
        List<Issue> onlyIssues = new ArrayList<>();
        List<Issue> cover = new ArrayList<>();

        ProductGroup group = BaseApp.getInstance().getSelectedGroup();

        IssueStore store = App.getInstance().getFileStore();

        for (Issue issue : group.getDocuments()) {
            if (issue.isHidden()) {
                continue;
            }

            onlyIssues.add(issue);
        }

        //merge Sonntagszeitung
        if(BaseApp.getInstance().isAutoRegion() && BaseApp.getInstance().getSonnGroup() != null){
            for (Issue issue : BaseApp.getInstance().getSonnGroup().getDocuments()) {
                // `&&` binds tighter than `||`, so this reads as (subscribed issue and subscribed
                // group) or (free issue and free group).
                if(issue.isSubscribed() && BaseApp.getInstance().isSubscribedGroup(group) || issue.isFree() && BaseApp.getInstance().isFreeGroup(group)){
                    onlyIssues.add(issue);
                }
            }
        }

        Collections.sort(onlyIssues, Issue.BY_DATE_DESC);

        // After the descending sort, index 0 is the newest issue. An empty list throws
        // `IndexOutOfBoundsException` here, which `loadModel()` turns into ERROR, and the previous
        // `articleGroups` and `issues` are kept.
        Issue latestIssue = onlyIssues.get(0);

        // This is set before the possible prepend below, so the app state holds the newest visible
        // issue rather than the current group's latest document.
        BaseApp.getInstance().getAppState().setItem(latestIssue);

        Issue latest = BaseApp.getInstance().getCurrentGroup() != null ? BaseApp.getInstance().getCurrentGroup().getLatestDocument() : null;
        // The current group's latest document is put first only if it is strictly newer than the
        // newest visible issue and the database accepts it.
        if (latest != null && latest.getReleaseDateFull().after(latestIssue.getReleaseDateFull())
                && BaseApp.getInstance().getDatabase().accepts(latest)) {
            onlyIssues.add(0, latest);
        }

        for (int i = 0; i < onlyIssues.size(); i++) {
            ArticleGroup articleGroup = new ArticleGroup(store.buildEntry(onlyIssues.get(i)));
            groups.add(articleGroup);
        }

        // Both fields are assigned only after the lists are complete, so readers never see a
        // half-built list. `articleGroups[i]` corresponds to `issues[i]`.
        this.articleGroups = groups;
        this.issues = onlyIssues;
    }
}
