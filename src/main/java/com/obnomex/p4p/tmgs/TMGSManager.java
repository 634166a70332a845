package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.util.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the article search, topic monitor and bookmark services whose addresses the server
 * config names ("search", "articles", "TopicMonitor", "Bookmarks"). Requests run on one worker
 * thread; answers are posted as EV_QUERY_RESULT_SET_UPDATED (a QueryResult) and, for the topic
 * list, EV_TOPIC_FOLDERS_UPDATED.
 */
public class TMGSManager {
    public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";
    public static final String EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED";
    /** Hits asked for per page of the search. */
    static final int PAGE_SIZE = 30;

    private static TMGSManager instance;
    private static SessionManager sessionManager;

    protected final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected final Bookmarks bookmarks = new Bookmarks();

    /** Created on first use once the app runs; null before. */
    public static synchronized TMGSManager getInstance() {
        if (instance == null && App.getInstance() != null) {
            instance = new TMGSManager();
            sessionManager = new SessionManager(instance);
        }
        return instance;
    }

    public static SessionManager getSessionManager() {
        getInstance();
        return sessionManager;
    }

    public Bookmarks getBookmarks() {
        return bookmarks;
    }

    /** The last bookmark list shown, null before the first one arrived. */
    public QueryResult getLastResult() {
        return bookmarks.lastResult;
    }

    public void deleteBookmarks(Collection<FragmentState> items) {
        bookmarks.delete(items);
    }

    static String serviceUrl(String key) {
        try {
            return App.getInstance().getAppState().getData().getParameters().get(key);
        } catch (Throwable t) {
            return null;
        }
    }

    static String appId() {
        return ClientSettings.getInstance() == null ? null : ClientSettings.getInstance().getUserId();
    }

    static Issue issue(int documentId) {
        try {
            return App.getInstance().getAppState().getPrefs().findIssue(documentId);
        } catch (Throwable t) {
            return null;
        }
    }

    static TMGSFilter defaultFilter() {
        TMGSFilter.FilterState state = new TMGSFilter.FilterState();
        state.setDefaults();
        return state.build();
    }

    /** The answer's body, or null when the address is unknown or the request failed. */
    static String post(String url, HashMap<String, String> params) {
        if (url == null) {
            return null;
        }
        params.values().removeAll(Collections.singleton((String) null));
        HttpClient.HttpResponse<String> response = HttpClient.postForm(url, params);
        return response.isOk() ? response.getBody() : null;
    }

    static void publish(String event, QueryResult result) {
        EventPoster.post(event, (Object) result);
    }

    /**
     * Keeps the items whose issue is in the catalog and passes the filter, taking their group
     * from the catalog; bookmarks keep their own group when the catalog lacks the issue.
     */
    static List<FragmentState> accepted(List<FragmentState> items, TMGSFilter filter, boolean keepUnknown) {
        List<FragmentState> out = new ArrayList<>();
        for (FragmentState item : items) {
            Issue issue = issue(item.getDocumentId());
            if (issue == null && !keepUnknown) {
                continue;
            }
            if (issue != null) {
                item.groupId = issue.getGroupId();
            }
            if (filter.accepts(item.getGroupId(), issue)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Asks for the next page of a search result. */
    public void loadMore(final QueryResult result) {
        if (result.getType() != QueryResult.QueryResultType.SEARCH || result.loading
                || result.getResultSet() == null || !result.getResultSet().hasMore()) {
            return;
        }
        result.loading = true;
        result.limit += PAGE_SIZE;
        worker.execute(new Runnable() {
            public void run() {
                runSearch(result, false);
            }
        });
    }

    void runSearch(QueryResult result, boolean firstPage) {
        QueryResult.ResultSet old = result.getResultSet();
        try {
            String body = post(serviceUrl("search"), result.getFilter().buildQuery(result.getPhrase(), result.limit));
            if (body == null) {
                result.finish(false, old);
            } else {
                List<FragmentState> hits = QueryResult.parseHits(body);
                List<FragmentState> items = accepted(hits, result.getFilter(), false);
                if (old != null) {
                    // texts already loaded for the earlier pages are kept
                    for (FragmentState item : items) {
                        for (FragmentState known : old.getItems()) {
                            if (known.isLoaded() && known.getDocumentId() == item.getDocumentId() && known.getArticleId().equals(item.getArticleId())) {
                                item.setContent(known.getTitle(), known.getText());
                            }
                        }
                    }
                }
                result.finish(true, new QueryResult.ResultSet(items, result.getFilter(), firstPage, hits.size() >= result.limit));
            }
        } catch (Throwable t) {
            result.finish(false, old);
        }
        publish(EV_QUERY_RESULT_SET_UPDATED, result);
    }

    /** Loads the article texts of all items of the result that lack them, in one request. */
    public void loadContents(final QueryResult result) {
        if (result.loading || result.getResultSet() == null) {
            return;
        }
        result.loading = true;
        worker.execute(new Runnable() {
            public void run() {
                QueryResult.ResultSet set = result.getResultSet();
                try {
                    JSONArray wanted = new JSONArray();
                    for (FragmentState item : set.getItems()) {
                        if (!item.isLoaded()) {
                            wanted.put(new JSONObject().put("document", item.getDocumentId()).put("article", item.getArticleId()));
                        }
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("articles", new JSONObject().put("articles", wanted).toString());
                    String body = wanted.length() == 0 ? null : post(serviceUrl("articles"), params);
                    if (body != null) {
                        for (FragmentState article : QueryResult.parseArticles(body)) {
                            for (FragmentState item : set.getItems()) {
                                if (item.getDocumentId() == article.getDocumentId() && item.getArticleId().equals(article.getArticleId())) {
                                    item.setContent(article.getTitle(), article.getText());
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // the items stay without text
                }
                for (FragmentState item : set.getItems()) {
                    if (!item.isLoaded()) {
                        item.setContent("", "");
                    }
                }
                result.finish(result.isSuccessful(), new QueryResult.ResultSet(set.getItems(), set.getFilter(), false, set.hasMore()));
                publish(EV_QUERY_RESULT_SET_UPDATED, result);
            }
        });
    }

    /** Removes a topic from the user's topic monitor, then reloads the topic list. */
    public void deleteTopic(final String topicId) {
        worker.execute(new Runnable() {
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "delete");
                params.put("appid", appId());
                params.put("folderId", topicId);
                post(serviceUrl("TopicMonitor"), params);
                sessionManager.loadTopics();
            }
        });
    }

    /** Opens the issue of an item at its page. */
    public boolean openItem(P4PActivity activity, FragmentState item) {
        Issue issue = issue(item.getDocumentId());
        return activity != null && issue != null && activity.openIssueByType(issue, Math.max(0, item.getPage() - 1), false);
    }

    /** What the user searches for and the topics of the monitor. */
    public static class Session {
        protected String phrase;
        protected TMGSFilter filter = defaultFilter();
        protected boolean filtered;
        protected boolean searchInfoShown;
        protected List<BookmarkItem> topics;
        protected int topicCursor;
        protected List<FragmentState> monitorItems = new ArrayList<>();

        public String getPhrase() {
            return phrase;
        }

        public TMGSFilter getFilter() {
            return filter;
        }

        public List<BookmarkItem> getTopics() {
            return topics;
        }

        public boolean isSearchInfoShown() {
            return searchInfoShown;
        }
    }

    public static class SessionManager {
        protected final TMGSManager manager;
        protected Session session = new Session();

        protected SessionManager(TMGSManager manager) {
            this.manager = manager;
        }

        public Session getSession() {
            return session;
        }

        /** Starts a new search: no phrase yet, the filter kept. */
        public void prepareSearch() {
            session.phrase = null;
        }

        public void updatePhrase(String phrase) {
            session.phrase = phrase;
        }

        public void onSearchInfoShown() {
            session.searchInfoShown = true;
        }

        /** Sets the filter of later searches and of the topic monitor. */
        public void setFilter(TMGSFilter filter) {
            session.filter = filter;
            session.filtered = true;
        }

        /** Sets the filter and runs the current phrase again; null without a phrase. */
        public QueryResult applyFilter(TMGSFilter filter) {
            setFilter(filter);
            return search(session.phrase);
        }

        /** Searches the phrase with the session's filter; null for an empty phrase, which the service refuses. */
        public QueryResult search(String phrase) {
            if (phrase == null || phrase.trim().isEmpty()) {
                return null;
            }
            session.phrase = phrase;
            final QueryResult result = new QueryResult(QueryResult.QueryResultType.SEARCH, phrase, session.filter, session.filtered);
            result.limit = PAGE_SIZE;
            result.loading = true;
            manager.worker.execute(new Runnable() {
                public void run() {
                    manager.runSearch(result, true);
                }
            });
            return result;
        }

        /** Loads the topic list again; the topic articles follow with requestTopicMonitor. */
        public void resumeTopicMonitor() {
            manager.worker.execute(new Runnable() {
                public void run() {
                    loadTopics();
                }
            });
        }

        void loadTopics() {
            QueryResult result = new QueryResult(QueryResult.QueryResultType.TOPIC_FOLDERS, null, session.filter, session.filtered);
            List<BookmarkItem> topics = null;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "list");
                params.put("appid", appId());
                String body = appId() == null ? null : post(serviceUrl("TopicMonitor"), params);
                if (body != null && body.trim().startsWith("[")) {
                    JSONArray array = new JSONArray(body);
                    topics = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject topic = array.getJSONObject(i);
                        topics.add(new BookmarkItem(topic.getInt("id"), topic.optString("name")));
                    }
                }
            } catch (Throwable t) {
                topics = null;
            }
            synchronized (this) {
                if (topics != null) {
                    session.topics = topics;
                }
                session.topicCursor = 0;
                session.monitorItems = new ArrayList<>();
            }
            result.finish(topics != null, null);
            publish(EV_TOPIC_FOLDERS_UPDATED, result);
        }

        /** Loads the articles of the next topic not loaded yet and adds them to the monitor's result; nothing when all are loaded. */
        public synchronized void requestTopicMonitor() {
            if (session.topics == null || session.topicCursor >= session.topics.size()) {
                return;
            }
            final BookmarkItem topic = session.topics.get(session.topicCursor++);
            final boolean first = session.topicCursor == 1;
            final boolean more = session.topicCursor < session.topics.size();
            final List<FragmentState> collected = session.monitorItems;
            final TMGSFilter filter = session.filter;
            final QueryResult result = new QueryResult(QueryResult.QueryResultType.TOPIC_MONITOR_GET, topic.getName(), filter, session.filtered);
            manager.worker.execute(new Runnable() {
                public void run() {
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("action", "get");
                        params.put("folderId", Integer.toString(topic.getId()));
                        String body = post(serviceUrl("TopicMonitor"), params);
                        if (body == null) {
                            result.finish(false, null);
                        } else {
                            Set<String> known = new LinkedHashSet<>();
                            for (FragmentState item : collected) {
                                known.add(item.getDocumentId() + "/" + item.getArticleId());
                            }
                            for (FragmentState item : accepted(QueryResult.parseArticles(body), filter, false)) {
                                if (known.add(item.getDocumentId() + "/" + item.getArticleId())) {
                                    item.id = collected.size();
                                    collected.add(item);
                                }
                            }
                            result.finish(true, new QueryResult.ResultSet(new ArrayList<>(collected), filter, first, more));
                        }
                    } catch (Throwable t) {
                        result.finish(false, null);
                    }
                    publish(EV_QUERY_RESULT_SET_UPDATED, result);
                }
            });
        }
    }

    /** The user's bookmarks on the bookmark service, shown through the bookmark filter. */
    public class Bookmarks {
        protected List<FragmentState> all = new ArrayList<>();
        protected TMGSFilter filter;
        protected QueryResult lastResult;

        public synchronized TMGSFilter getFilter() {
            if (filter == null) {
                filter = defaultFilter();
            }
            return filter;
        }

        public void setFilter(TMGSFilter filter) {
            synchronized (this) {
                this.filter = filter;
            }
            load();
        }

        /** Whether the user has no bookmarks at all, whatever the filter. */
        public boolean isEmpty() {
            return all.isEmpty();
        }

        /** The groups that hold bookmarks. */
        public List<BookmarkItem> getGroups() {
            List<Integer> ids = new ArrayList<>();
            for (FragmentState item : all) {
                if (!ids.contains(item.getGroupId())) {
                    ids.add(item.getGroupId());
                }
            }
            return BookmarkItem.fromIds(ids);
        }

        public boolean open(P4PActivity activity, FragmentState item) {
            return openItem(activity, item);
        }

        /** Fetches the list and posts it, filtered, as a BOOKMARKS_ORGANIZE result; nothing is posted when the fetch fails. */
        public void load() {
            worker.execute(new Runnable() {
                public void run() {
                    fetch();
                }
            });
        }

        void fetch() {
            TMGSFilter current = getFilter();
            QueryResult result = new QueryResult(QueryResult.QueryResultType.BOOKMARKS_ORGANIZE, null, current, filter != null);
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "list");
                params.put("appid", appId());
                params.put("v", "2");
                String body = appId() == null ? null : post(serviceUrl("Bookmarks"), params);
                if (body == null) {
                    return;
                }
                List<FragmentState> items = body.trim().startsWith("[") ? QueryResult.parseBookmarks(body) : new ArrayList<FragmentState>();
                all = items;
                result.finish(true, new QueryResult.ResultSet(accepted(items, current, true), current, true, false));
                lastResult = result;
            } catch (Throwable t) {
                // the list shown stays as it is
                return;
            }
            publish(EV_QUERY_RESULT_SET_UPDATED, result);
        }

        /** Deletes the bookmarks on the service (the ids are taken at once), then loads the list again. */
        public void delete(Collection<FragmentState> items) {
            StringBuilder ids = new StringBuilder();
            for (FragmentState item : items) {
                ids.append(ids.length() > 0 ? "," : "").append(item.getId());
            }
            final String idList = ids.toString();
            worker.execute(new Runnable() {
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("action", "del");
                    params.put("appid", appId());
                    params.put("ids", idList);
                    post(serviceUrl("Bookmarks"), params);
                    fetch();
                }
            });
        }
    }
}
