/*
 * Requests PDF place information for a product group in the background, showing a loading
 * indicator while it runs. The raw API result goes to the callback on the UI thread. The group id
 * comes from the parent group when there is one, and the first execute argument is sent along with
 * it.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.util.gui.LoadingIndicator;

public class PageFetchTask extends CompatAsyncTask<String, Void, PrintAboApi.ApiResult<PrintAboApi.PdfPlaceInfo>>{

    private FetchCallback callback;
    private LoadingIndicator progress;
    private ProductGroup pageSource;

    public PageFetchTask(ProductGroup pageSource, LoadingIndicator progress, FetchCallback callback) {
        this.callback = callback;
        this.progress = progress;
        // A parent id of 0 or more counts as having a parent; a negative id keeps the group
        // itself.
        this.pageSource = pageSource.getParentId() >= 0 ? pageSource.getParent() : pageSource;//use the parent group if there is one
    }

    @Override
    protected PrintAboApi.ApiResult<PrintAboApi.PdfPlaceInfo> doInBackground(String... params) {

        // execute needs at least one argument, since params[0] is read without a check.
        PrintAboApi.ApiResult<PrintAboApi.PdfPlaceInfo> ret = PrintAboApi.fetchPdfPlace(pageSource.getGroupId(), params[0]);
        return ret;
    }

    @Override
    protected void onPostExecute(PrintAboApi.ApiResult<PrintAboApi.PdfPlaceInfo> pageInfo) {
        // The callback runs before the indicator is dismissed, and either one may be null.
        if(callback != null)
            callback.onResult(pageInfo);

        if(progress!= null){
            progress.dismissProgress();
        }
    }

    @Override
    protected void onPreExecute()
    {
        if(progress!= null){
            progress.showProgress();
        }
    }

    public interface FetchCallback{

        public void onResult(PrintAboApi.ApiResult<PrintAboApi.PdfPlaceInfo> pageInfo);
    }
}
