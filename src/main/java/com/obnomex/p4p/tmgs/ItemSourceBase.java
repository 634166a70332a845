package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

/** Where the groups of the group filter popup come from. */
public abstract class ItemSourceBase {

    public abstract List<BookmarkItem> loadItems();

    public ArrayList<Integer> getIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        List<BookmarkItem> items = loadItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            ids.add(items.get(i).getId());
        }
        return ids;
    }
}
