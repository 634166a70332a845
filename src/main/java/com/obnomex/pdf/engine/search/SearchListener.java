package com.obnomex.pdf.engine.search;

/**
 * Receives the results of a SearchTask; both calls may come from a worker thread.
 */
public interface SearchListener {

    void onSearchResult(SearchTask task, SearchResult result);

    void onSearchFinished(SearchTask task);
}
