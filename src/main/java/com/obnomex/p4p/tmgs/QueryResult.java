package com.obnomex.p4p.tmgs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the search, topic monitor or bookmark service and its answer. The result set is
 * null until the answer has arrived.
 */
public class QueryResult {

    public enum QueryResultType {
        SEARCH, TOPIC_FOLDERS, TOPIC_MONITOR_GET, TOPIC_MONITOR_ADD, BOOKMARKS_ORGANIZE
    }

    protected final QueryResultType type;
    protected final String phrase;
    protected final TMGSFilter filter;
    protected final boolean filtered;
    protected long timestamp;
    protected volatile ResultSet resultSet;
    protected volatile boolean successful;
    protected volatile boolean complete;
    protected volatile boolean loading;
    protected int limit;

    public QueryResult(QueryResultType type, String phrase, TMGSFilter filter, boolean filtered) {
        this.type = type;
        this.phrase = phrase;
        this.filter = filter;
        this.filtered = filtered;
        this.timestamp = System.currentTimeMillis();
    }

    public QueryResultType getType() {
        return type;
    }

    public String getPhrase() {
        return phrase;
    }

    public TMGSFilter getFilter() {
        return filter;
    }

    /** Whether the user's own filter was applied, rather than the default one. */
    public boolean isFiltered() {
        return filtered;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isComplete() {
        return complete;
    }

    protected void finish(boolean successful, ResultSet resultSet) {
        this.resultSet = resultSet;
        this.successful = successful;
        this.complete = true;
        this.loading = false;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The search service's answer, [{document_id, article_id, page}]; hits without a document are
     * skipped. Group ids are not part of it (0).
     */
    public static List<FragmentState> parseHits(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<FragmentState> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject hit = array.getJSONObject(i);
            int document = hit.optInt("document_id", -1);
            if (document < 0) {
                continue;
            }
            items.add(new FragmentState(i, document, 0, hit.optInt("page", 1), hit.optString("article_id")));
        }
        return items;
    }

    /** Article objects as the articles and topic services send them: {articleId, issueId, page, content{title, subtitle, body}}. */
    public static List<FragmentState> parseArticles(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<FragmentState> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject article = array.getJSONObject(i);
            FragmentState item = new FragmentState(i, article.optInt("issueId"), 0, article.optInt("page", 1), article.optString("articleId"));
            JSONObject content = article.optJSONObject("content");
            if (content != null) {
                item.setContent(content.optString("title"), content.optString("body"));
            }
            items.add(item);
        }
        return items;
    }

    /** The bookmark service's list: one issue object per entry ({id, groupId, ...}) with its bookmarks under "mz" ({id, page, articleStr}). */
    public static List<FragmentState> parseBookmarks(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<FragmentState> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject issue = array.getJSONObject(i);
            JSONArray marks = issue.optJSONArray("mz");
            for (int j = 0; marks != null && j < marks.length(); j++) {
                JSONObject mark = marks.getJSONObject(j);
                items.add(new FragmentState(mark.optLong("id"), issue.optInt("id"), issue.optInt("groupId"), mark.optInt("page", 1), mark.optString("articleStr")));
            }
        }
        return items;
    }

    /** The items of an answer, the filter they were chosen by, and whether the server may have more. */
    public static class ResultSet {
        protected final List<FragmentState> items;
        protected final TMGSFilter filter;
        protected final boolean firstPage;
        protected final boolean hasMore;

        public ResultSet(List<FragmentState> items, TMGSFilter filter, boolean firstPage, boolean hasMore) {
            this.items = items;
            this.filter = filter;
            this.firstPage = firstPage;
            this.hasMore = hasMore;
        }

        public List<FragmentState> getItems() {
            return items;
        }

        public TMGSFilter getFilter() {
            return filter;
        }

        public boolean isFirstPage() {
            return firstPage;
        }

        public boolean hasMore() {
            return hasMore;
        }
    }
}
