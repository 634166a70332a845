package com.obnomex.pdf.engine.search;

/**
 * One running search; a cancelled task reports nothing more.
 */
public class SearchTask {
    protected final String query;
    protected volatile boolean cancelled = false;

    public SearchTask(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
