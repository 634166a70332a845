/*
 * Loads the PDF orders for the first execute argument in the background and shows a loading
 * indicator while it runs. Coupons from a successful, non-empty result are applied to the app, and
 * the result goes to the callback on the UI thread.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.LoadingIndicator;

import java.util.Vector;

public class VectorFetchTask extends CompatAsyncTask<String, Void, PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>>>{

    private LoadingIndicator progress;
    private VectorCallback callback;

    public VectorFetchTask(LoadingIndicator progress, VectorCallback callback) {
        this.progress = progress;
        this.callback = callback;
    }

    @Override
    protected PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> doInBackground(String... params) {

        PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> ret = PrintAboApi.getPdfOrders(params[0]);
        // Coupons are applied off the UI thread, only when the request succeeded with at least one
        // order; the unchanged result is passed on in every case.
        if(ret.success && ret.value.size() > 0){
            App.getInstance().applyCoupons(ret.value);
        }

        return ret;
    }

    @Override
    protected void onPostExecute(PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> result) {

        // Unlike PageFetchTask, the indicator is dismissed before the callback runs.
        if(progress != null){
            progress.dismissProgress();
        }
        if(callback != null){
            callback.onVectorLoaded(result);
        }
    }

    @Override
    protected void onPreExecute()
    {
        if(progress != null){
            progress.showProgress();
        }
    }

    public interface VectorCallback{

        public void onVectorLoaded(PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> result);
    }
}
