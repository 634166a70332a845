/*
 * Runs article searches off the main thread and hands the results to a callback. search() starts a
 * SearchTask. The task posts the phrase and optional filters to an endpoint read from the app
 * state's "search" parameter and turns the returned JSON array into Article objects. It then
 * filters and trims them and asks ArticleCache to fetch any not yet loaded, all before the
 * callback fires. init() must run before getInstance() returns anything but null.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.PrintAboApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleSearch {

    private static ArticleSearch instance;

    private ArticleSearch() {
    }

    /**
     * Returns null until init() has been called; each later init() replaces the instance.
     */
    public static ArticleSearch getInstance() {
        return instance;
    }

    private void prepareArticle(Article article) {
        article.getIssue();
    }

    /**
     * Checks each link of the App state chain for null; any missing link yields null, which makes
     * the task skip the request and report a null list.
     */
    private static String getSearchQuery() {
        if (App.getInstance()!=null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getData() != null) {
            return App.getInstance().getAppState().getData().getParameters().get("search");
        }

        return null;
    }

    public static void init() {
        instance = new ArticleSearch();
    }

    public void search(String phrase, SearchCallback callback, String pdf_place_id, String category) {
        SearchTask task = new SearchTask(callback, phrase, pdf_place_id, category);
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // several searches run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    private class SearchTask extends AsyncTask<Void, Void, PrintAboApi.ApiResult<List<Article>>> {

        private SearchCallback callback;
        private String phrase;
        private String pdf_place_id;
        private String category;

        public SearchTask(SearchCallback callback, String phrase, String pdf_place_id, String category) {
            this.callback = callback;
            this.phrase = phrase;
            this.pdf_place_id = pdf_place_id;
            this.category = category;
        }

        @Override
        protected PrintAboApi.ApiResult<List<Article>> doInBackground(Void... params) {
            String endpoint = getSearchQuery();
            HashMap<String, String> args = null;
            try {
                args = new HashMap<>();
                args.put("application_id", "" + AppConfig.instance.getOverrideAgent());
                args.put("phrase", phrase);
                args.put("limit", Integer.toString(90));

                // Null or empty filters are left out of the request instead of being sent as empty
                // values.
                if (this.pdf_place_id != null && this.pdf_place_id.length() > 0) {
                    args.put("pdf_place_id", this.pdf_place_id);
                }
                if (this.category != null && this.category.length() > 0) {
                    args.put("category", this.category);
                }
            } catch (Throwable t) {
                endpoint = null;
                args = null;
            }

            PrintAboApi.ApiResult<List<Article>> result = null;
            if (endpoint != null && args != null) {
                result = new PrintAboApi.ApiResult<>();
                try {
                    P4PHttp.P4PResponse resp = App.getInstance().getSettings().newAuthenticatedPost(endpoint).addPostParams(args).execute();

                    // A failed HTTP response returns early with success false, before value has
                    // been assigned.
                    if (!resp.isSuccessful()) {
                        result.success = false;
                        return result;
                    }

                    String json = resp.getBodyString();

                    JSONArray array = new JSONArray(json);
                    result.value = new ArrayList<>();
                    List<Article> articlesToLoad = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject article = array.getJSONObject(i);
                        // Missing fields default to -1 (or "-1" for the id), so such entries still
                        // become Article objects.
                        int issue_id = article.optInt("document_id", -1);
                        String article_id = article.optString("article_id", "-1");
                        int page = article.optInt("page", -1);

                        final Article art = new Article(article_id, issue_id, page);
                        prepareArticle(art);
                        result.value.add(art);
                    }


                    final List<Article> filtered = BaseApp.getInstance().filterArticles(result.value);
                    result.value = filtered;
                    // Only the first 100 filtered articles are kept; e.g. 130 parsed, 115 left
                    // after filterArticles, 100 returned.
                    if (result.value.size() > 100) {
                        result.value = result.value.subList(0, 100);
                    }

                    // Articles that ensureArticleLoaded reports as not loaded are collected and
                    // passed to fetchArticles in one call once the whole list has been checked.
                    for (int i = 0; i < result.value.size(); ++i) {
                        Article article = result.value.get(i);
                        boolean loaded = ArticleCache.getInstance().ensureArticleLoaded(article, false);
                        if (!loaded) {
                            articlesToLoad.add(article);
                        }
                    }

                    ArticleCache.getInstance().fetchArticles(articlesToLoad, false);

                } catch (Exception e) {
                    result.success = false;
                    result.value = null;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(PrintAboApi.ApiResult<List<Article>> listApiResult) {
            // Runs on the UI thread; a skipped request or a failed one reaches the callback as a
            // null list, together with the original phrase so callers can match it to their query.
            super.onPostExecute(listApiResult);
            if (callback != null) {
                callback.onResult(phrase, listApiResult != null ? listApiResult.value : null);
            }
        }
    }

    public interface SearchCallback {
        void onResult(String phrase, List<Article> articles);
    }
}
