/*
 * Refreshes an app state in the background: it stores the login's user id, syncs the state into
 * the database and file store, reloads subscriptions and calls onSyncRequested. On the UI thread
 * it then sets status 1 and installs the state as the current one.
 */
package com.obnomex.p4p;

public class PageLoadTask extends CompatAsyncTask<Void, Void, AppState> {

    private AppState page;

    public PageLoadTask(AppState page) {
        this.page = page;
    }

    @Override
    protected AppState doInBackground(Void... params) {
        // page.loginResult must be set, since its appId is stored before the sync starts.
        ClientSettings.getInstance().setUserId(page.loginResult.appId);
        App.getInstance().syncFromServer(page, App.getInstance().getDatabase(), App.getInstance().getFileStore(), false, true);
        App.getInstance().getDatabase().refreshSubscriptions(page);
        App.getInstance().onSyncRequested();
        return page;
    }

    @Override
    protected void onPostExecute(AppState state) {

        if (state != null) {
            state.setStatus(1);
            App.getInstance().setAppState(state);
            App.getInstance().refreshState();
        }
    }
}
