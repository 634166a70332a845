package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.ProductGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a selection list with an id and a name: an issue group (pdf place) of the search
 * filters, or a topic of the topic monitor.
 */
public class BookmarkItem {
    protected final int id;
    protected final String name;

    public BookmarkItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Items for group ids, named after the catalog's groups (the id where the catalog has none); null for null. */
    public static List<BookmarkItem> fromIds(List<Integer> groupIds) {
        if (groupIds == null) {
            return null;
        }
        IssueCatalog catalog = App.getInstance() == null || App.getInstance().getAppState() == null ? null : App.getInstance().getAppState().getPrefs();
        List<BookmarkItem> items = new ArrayList<>();
        for (Integer id : groupIds) {
            ProductGroup group = catalog == null ? null : catalog.findIssueById(id);
            items.add(new BookmarkItem(id, group != null ? group.getGroupName() : String.valueOf(id)));
        }
        return items;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
