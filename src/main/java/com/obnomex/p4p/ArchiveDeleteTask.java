/*
 * Removes a set of issues on a background thread, with either a dialog or a listener bracketing
 * the work on the UI thread. onPreExecute shows the dialog or signals start. doInBackground clears
 * the issues from the file store, page cache, database and download entries. onPostExecute
 * dismisses the dialog, signals completion and posts a done event carrying the issues.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.util.download.CacheEntry;

import java.util.Collection;
import java.util.Vector;

// Deletes the given issues in a background thread
public class ArchiveDeleteTask extends CompatAsyncTask<Void, Void, Void> {

    /**
     * Called from onPreExecute and onPostExecute, so both run on the UI thread; the sender lets
     * one listener tell several tasks apart.
     */
    public interface ArchiveDeleteListener {
        void onDeleteStart(ArchiveDeleteTask sender);
        void onDeleteDone(ArchiveDeleteTask sender);
    }

    protected Dialog dialog = null;
    protected ArchiveDeleteListener listener = null;
    protected Vector<Issue> issues;
    protected boolean deleteLocalFiles;

    public ArchiveDeleteTask(Collection<Issue> issues, Dialog dialog) {
        this(issues, dialog, false);
    }
    /**
     * Only the dialog is set here; the listener stays null, so a task built this way fires no
     * callbacks.
     */
    public ArchiveDeleteTask(Collection<Issue> issues, Dialog dialog, boolean deleteLocalFiles) {
        this.dialog = dialog;

        // Copy the issues, the caller may change its collection afterwards
        this.issues = new Vector<Issue>(issues);
        this.deleteLocalFiles = deleteLocalFiles;
    }

    public ArchiveDeleteTask(Collection<Issue> issues, ArchiveDeleteListener listener) {
        this(issues, listener, false);
    }
    /**
     * Counterpart of the dialog constructor: the dialog stays null and only the listener callbacks
     * fire.
     */
    public ArchiveDeleteTask(Collection<Issue> issues, ArchiveDeleteListener listener, boolean deleteLocalFiles) {
        this.listener = listener;

        // Copy the issues, the caller may change its collection afterwards
        this.issues = new Vector<Issue>(issues);
        this.deleteLocalFiles = deleteLocalFiles;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Runs first with the whole batch and the local-file flag, which the two short
        // constructors leave false; the page cache reloads right after.
        App.getInstance().getFileStore().updatePending(issues, deleteLocalFiles);

        if (PageCache.getInstance() != null) {
            PageCache.getInstance().reload();
        }

        // Remove from index
        App.getInstance().getFileStore().removeIssues(issues);

        App.getInstance().getDatabase().deleteIssues(issues);

        // Iterate all issues to be removed
        int i;
        // Each issue has its own try block, so a failing lookup or delete for one issue is
        // swallowed and the loop goes on to the next.
        for (i=0; i < issues.size(); i++) {
            try {
                Issue it = issues.get(i);

                CacheEntry task = App.getInstance().getIssueDownloadTask(it);
                task.delete();

                if (PageCache.getInstance() != null) {
                    PageCache.getInstance().removeGroup(it.getId());
                }
            } catch (Throwable t) {
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (dialog != null)
            dialog.dismiss();
        if (listener != null)
            listener.onDeleteDone(this);

        // Posted on every completion, whether a dialog, a listener or neither was given;
        // subscribers receive the task's copy of the issues.
        EventPoster.post("evArchivDeleteTaskDone", issues);
    }

    @Override
    protected void onPreExecute() {
        if (dialog != null)
            dialog.show();
        if (listener != null)
            listener.onDeleteStart(this);
    }
}
