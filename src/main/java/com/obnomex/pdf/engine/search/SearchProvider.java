package com.obnomex.pdf.engine.search;

/**
 * Source of full-text search results for a document.
 */
public interface SearchProvider {

    /**
     * Starts a search for query; results and the end of the search are reported to listener.
     * Returns null when this provider cannot search.
     */
    SearchTask startSearch(String query, SearchListener listener);

    /**
     * Cancels the running search, if any.
     */
    void cancel();

    /**
     * True when the provider has data to search in.
     */
    boolean isAvailable();

    default boolean isSearchable() {
        return isAvailable();
    }
}
