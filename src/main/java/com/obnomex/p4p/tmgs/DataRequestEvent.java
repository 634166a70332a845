package com.obnomex.p4p.tmgs;

/** The list reached the end of a result that has more hits on the server. */
public class DataRequestEvent {
    protected final QueryResult queryResult;

    public DataRequestEvent(QueryResult queryResult) {
        this.queryResult = queryResult;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
