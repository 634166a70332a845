/*
 * Hands an AppState extra, or a null one, to the app as its current state; other extras are
 * ignored.
 */
package com.obnomex.p4p;

import com.obnomex.events.EventReceiver;

public class AppEventListener implements EventReceiver {

	@Override
	public boolean uiEvent(String event, Object extra) {
		if( extra != null && !( extra instanceof AppState )) {
			return true;
		}

		App.getInstance().setAppState((AppState) extra);

        return true;
	}

}
