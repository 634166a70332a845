package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of indicator views, one per page, in a container. The listener makes each view; the
 * selected page's view is in the selected state, and tapping a view selects its page.
 */
public class PageIndicator implements View.OnClickListener {

	public interface Listener {
		View createIndicatorView(int index);

		void onIndicatorSelected(int index);
	}

	protected ViewGroup container;
	protected Listener listener;
	protected View[] views;
	protected int selected = -1;

	public PageIndicator(ViewGroup container, Listener listener, int count) {
		this.container = container;
		this.listener = listener;
		views = new View[count];
		for (int i = 0; i < count; i++) {
			View v = listener.createIndicatorView(i);
			v.setTag(i);
			v.setOnClickListener(this);
			container.addView(v);
			views[i] = v;
		}
		select(0, false);
	}

	/**
	 * Marks the page as selected; with notify the listener hears of it too. Indexes outside the
	 * pages are ignored.
	 */
	public void select(int index, boolean notify) {
		if (index < 0 || index >= views.length) return;
		selected = index;
		for (int i = 0; i < views.length; i++) {
			views[i].setSelected(i == index);
		}
		if (notify) listener.onIndicatorSelected(index);
	}

	public int getSelected() {
		return selected;
	}

	@Override
	public void onClick(View v) {
		select((Integer) v.getTag(), true);
	}
}
