package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.model.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

/** The groups of the issue catalog. */
public class ItemSource extends ItemSourceBase {

    @Override
    public List<BookmarkItem> loadItems() {
        List<BookmarkItem> items = new ArrayList<>();
        if (App.getInstance() == null || App.getInstance().getAppState() == null || App.getInstance().getAppState().getPrefs() == null) {
            return items;
        }
        for (ProductGroup group : App.getInstance().getAppState().getPrefs().getIssueList()) {
            items.add(new BookmarkItem(group.getGroupId(), group.getGroupName()));
        }
        return items;
    }
}
