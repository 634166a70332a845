/*
 * Pairs one Supplement with two related lists, both fetched from BaseApp when the group is
 * constructed. getAllItems returns a fresh list with the first list's entries followed by the
 * second's.
 */
package com.obnomex.baseapp.news;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.catalog.Supplement;

import java.util.ArrayList;
import java.util.List;

public class ArticleGroup {

	protected Supplement item;
	protected List<Supplement> primaryItems;
	protected List<Supplement> secondaryItems;

	public ArticleGroup(Supplement issue) {
		super();
		this.item = issue;
		primaryItems = BaseApp.getInstance().getPreviewItems(item);
		secondaryItems = BaseApp.getInstance().getSameDateItems(item);
	}

	public Supplement getItem() {
		return item;
	}

	public List<Supplement> getAllItems() {
		// A new list is built on each call, so changes to it don't affect primaryItems or
		// secondaryItems.
		List<Supplement> allItems = new ArrayList<Supplement>();
		allItems.addAll(primaryItems);
		allItems.addAll(secondaryItems);
		return allItems;
	}

	
}
