/*
 * Base for one screen on the navigation stack: it supplies its view, plus hooks the container
 * calls on show, removal and configuration change.
 */
package com.obnomex.uilib.clouddialog;

import android.content.res.Configuration;
import android.view.View;

public abstract class ViewController {
	private NavigationViewContainer container;

	public abstract View getView();

	public void onDestroy() {
	}

	public void hide() {
		if (container != null) {
			getView().setVisibility(View.GONE);
		}
	}

	public void onShown() {

	}
	public boolean shouldRecreate(Configuration newConfig) {
		return false;
	}
}
