/*
 * Fetches store payments in the background. On success it stores the returned user id and applies
 * the payments as entitlements to the app state, database and file store, then hands the result to
 * the callback on the UI thread. The account URL comes from an app state parameter, and the device
 * hash from client settings.
 */
package com.obnomex.p4p;

public class AccountSyncTask extends CompatAsyncTask<Void, Void, PrintAboApi.StorePayments>
{
    private ResultCallback callback;
    private String url;

    public AccountSyncTask(String url, ResultCallback callback) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected PrintAboApi.StorePayments doInBackground(Void... params)
    {
        PrintAboApi.ApiResult<PrintAboApi.StorePayments> ret = PrintAboApi.fetchStorePayments(App.getInstance().getAppState().getData().getParameter("accountUrl"),
                url, ClientSettings.getInstance().getDeviceHash());

        // A failed request passes null to the callback; a reply with success false is still passed
        // on, but nothing is applied.
        if(!ret.success)
            return null;
        if(ret.value.success) {
            ClientSettings.getInstance().setUserId(ret.value.appId);
            App.getInstance().applyServerEntitlements(ret.value.payments, App.getInstance().getAppState(),
                    App.getInstance().getDatabase(), App.getInstance().getFileStore(),
                    false, true);
        }
            return ret.value;
    }

    @Override
    protected void onPostExecute(PrintAboApi.StorePayments result)
    {
        callback.onResult(result);
    }


    public interface ResultCallback{

        public void onResult(PrintAboApi.StorePayments result);
    }
}
