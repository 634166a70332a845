/*
 * Fetches an RSS news feed and a podcast feed in the background and keeps the resulting items for
 * the app. A lazily created singleton starts loading on first access. `load()` resolves both URLs
 * from app parameters, falls back to stored preferences, and then runs a single `AsyncTask` at a
 * time. The task keeps news items from the last day sorted newest first, puts the first podcast
 * item at the top as featured, replaces the item list, and posts a reload event with the result.
 */
package com.obnomex.baseapp.news;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.baseapp.util.DateUtils;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsFeed {

    private static NewsFeed instance;

    public static final String TAG = "APP_"+NewsFeed.class.getSimpleName();

    /**
     * Compares `rhs` to `lhs`, so newer dates sort first. Both dates must be non-null, which the
     * load task ensures before sorting.
     */
    public static Comparator<NewsItem> BY_DATE = new Comparator<NewsItem>() {
        @Override
        public int compare(NewsItem lhs, NewsItem rhs) {
            return rhs.getDate().compareTo(lhs.getDate());
        }
    };

    /**
     * The first call creates the instance and starts a load. Later calls return the same instance
     * without reloading, so a refresh needs an explicit `load()`.
     */
    public static NewsFeed getInstance() {
        if (instance == null) {
            instance = new NewsFeed();
            instance.load();
        }

        return instance;
    }

    /**
     * Non-null while a fetch is running; `onPostExecute` clears it, which allows the next
     * `load()`.
     */
    private LoadTask loadTask = null;
    String newsUrl;
    String podcastUrl;
    ArrayList<NewsItem> items = new ArrayList<NewsItem>();

    protected NewsFeed() {
    }

    // Turns off external entity resolution where the parser supports it.
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                dbf.setFeature(feature, false);
            } catch (Throwable e) {
                // feature not supported by this parser
            }
        }
    }

    /**
     * Resolution order: a `podcastUrl` app parameter, which is also saved to preferences, then the
     * saved preference, then the built-in default.
     */
    private void resolvePodcastUrl(){

        try {
            String podcastUrl = App.getInstance().getAppState().getData().getParameter("podcastUrl");
            if(podcastUrl!=null) {

                this.podcastUrl = podcastUrl;
                App.getInstance().getSharedPreferences("prefs", 0).edit().putString("prefs_podcast_url", this.podcastUrl).commit();
            }
            else{
                this.podcastUrl = App.getInstance().getSharedPreferences("prefs", 0).getString("prefs_podcast_url", null);
                if(this.podcastUrl==null)
                    this.podcastUrl = "http://podcasts.publisher.example/aufwacher/feed/podcast/";
            }
        }
        catch (Throwable e) {
            // The local `podcastUrl` from the try block is out of scope here, so this assigns the
            // field from preferences, and it can be null.
            podcastUrl = App.getInstance().getSharedPreferences("prefs", 0).getString("prefs_podcast_url", null);
        }
    }

    /**
     * Same resolution order as the podcast URL, using the `newstickerUrl` parameter and the
     * `prefs_news_url` preference.
     */
    private void resolveNewsUrl() {

        try {

            String newsUrl = App.getInstance().getAppState().getData().getParameter("newstickerUrl");
            if(newsUrl!=null) {

                this.newsUrl = newsUrl;
                App.getInstance().getSharedPreferences("prefs", 0).edit().putString("prefs_news_url", this.newsUrl).commit();
            }
            else{
                newsUrl = App.getInstance().getSharedPreferences("prefs", 0).getString("prefs_news_url", null);

                this.newsUrl = (newsUrl != null) ? newsUrl : "http://www.publisher.example/feed.fbinstant.rss";
            }
        } catch (Throwable e) {
            // Assigns the field, since the local exists only inside the try. A null result makes
            // `load()` stop before starting a task.
            newsUrl = App.getInstance().getSharedPreferences("prefs", 0).getString("prefs_news_url", null);
        }
    }

    public ArrayList<NewsItem> getItems() {
        return items;
    }

    public void load() {
        // Returns at once while a task is still running, so overlapping calls start no second
        // fetch.
        if (loadTask!=null) return;

        resolveNewsUrl();
        resolvePodcastUrl();

        if (newsUrl==null) return;
        loadTask = new LoadTask();
        loadTask.execute();
    }

    private class LoadTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ArrayList<NewsItem> entries = new ArrayList<NewsItem>();
            Document doc;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                disableExternalEntities(dbf);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The parser fetches the news feed straight from the URL.
                doc = db.parse(newsUrl);

                Element docEle = doc.getDocumentElement();
                NodeList nl = docEle.getElementsByTagName("item");

                for (int i=0; i<nl.getLength(); i++) {
                    try {
                        NewsItem entry = new NewsItem(nl.item(i));
                        if (entry.getDate()==null) {
                            // Undated items get the current time minus `i` seconds. For example,
                            // item 0 gets now and item 3 gets now minus 3000 ms, so undated items
                            // keep their feed order after the descending sort.
                            entry.setDate(new Date(System.currentTimeMillis()-i*1000));
                        }
                        // Only items dated within one day are kept; an item that fails to parse is
                        // skipped by the empty catch below, without affecting the rest.
                        if (DateUtils.isWithinOneDay(entry.getDate())) {
                            entries.add(entry);
                        }
                    } catch (Throwable e) {
                    }
                }
                Collections.sort(entries,BY_DATE);
            } catch (Throwable e) {
                // A failure on the news feed returns false before the podcast is fetched, and
                // `items` keeps its previous list.
                return false;
            }
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                disableExternalEntities(dbf);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The podcast is fetched with the app's own HTTP request, and its body is used
                // only on status 200.
                P4PHttp.P4PResponse aufwachenPodcastResponse = App.getInstance().getSettings().newGetRequest(podcastUrl).execute();

                if(aufwachenPodcastResponse.getStatusCode() == 200){
                    InputStream inputStream;
                    // Both branches produce UTF-8 bytes; `StandardCharsets` is available only from
                    // API 19, hence the fallback to the charset name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        inputStream = new ByteArrayInputStream(aufwachenPodcastResponse.getBodyString().getBytes(StandardCharsets.UTF_8));
                    } else {
                        inputStream = new ByteArrayInputStream(aufwachenPodcastResponse.getBodyString().getBytes("UTF-8"));
                    }

                    Element docEle = db.parse(inputStream).getDocumentElement();
                    NodeList nl = docEle.getElementsByTagName("item");

                    // Only the first podcast item is used. It is marked featured and inserted at
                    // index 0 after the sort, so it stays on top whatever its date.
                    if (nl.getLength()>0) {
                        NewsItem item = new NewsItem(nl.item(0));
                        item.setFeatured(true);
                        if (item.getDate()==null) {
                            item.setDate(new Date(System.currentTimeMillis()));
                        }
                        entries.add(0,item);
                    }
                }

            } catch (Throwable e) {
            }

            // The field gets a new list instead of changing the old one, so lists returned earlier
            // by `getItems()` do not change. A podcast failure still reaches this line with the
            // news entries alone.
            items = entries;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            // Runs on the main thread. The Boolean tells listeners whether the news feed parsed,
            // and clearing `loadTask` lets the next `load()` start.
            EventPoster.post("ev_news_reloaded",o);
            loadTask = null;
        }
    }

}
