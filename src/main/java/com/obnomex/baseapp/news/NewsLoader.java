/*
 * Exposes `NewsFeed`'s current items through the `ContentLoader` pipeline.
 */
package com.obnomex.baseapp.news;

import java.util.ArrayList;
import java.util.List;

public class NewsLoader extends ContentLoader {

    public static final String CLASS_NAME = NewsLoader.class.getName();

    protected List<NewsItem> items = new ArrayList<NewsItem>();

    @Override
    public LoadState loadModel() {
        try {
            // Takes `NewsFeed`'s list reference as it is now. On the first access this only starts
            // the asynchronous fetch, so the list can still be empty while the state is LOADED.
            items = NewsFeed.getInstance().getItems();
            return LoadState.LOADED;
        } catch (Exception e) {
            return LoadState.ERROR;
        }
    }

    public List<NewsItem> getItems() {
        return items;
    }

}
