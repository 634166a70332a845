package com.obnomex.p4p.tmgs;

/** The list shows an item of a result whose article text has not been loaded yet. */
public class DataLoadEvent {
    protected final QueryResult queryResult;
    protected final FragmentState item;

    public DataLoadEvent(QueryResult queryResult, FragmentState item) {
        this.queryResult = queryResult;
        this.item = item;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public FragmentState getItem() {
        return item;
    }
}
