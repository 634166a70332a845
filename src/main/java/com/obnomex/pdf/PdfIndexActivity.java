/*
 * Shows a grid of page thumbnails for the open document and hands the chosen page back to the
 * caller as the activity result. onCreate takes the label formats and page parts from the running
 * reader instance, builds the adapter and scrolls to the first visible page. Each cell's view
 * holder marks pages the reader has cached, highlights visible pages, labels the logical pages and
 * asks the reader's renderer for a thumbnail. While the activity is started and a URL template
 * exists, a broadcast receiver reports page availability and the grid is refreshed.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PagePart;
import com.obnomex.pdf.engine.TileManager;

import pay.res.AnalyticsEvents;
import pay.res.AnimIds;
import pay.res.ButtonIds;
import pdf.reader.res.LayoutIds;
import pay.res.ViewIds;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener,
        PdfPPDService.PageListener {
    public static final String TAG4 = PdfThumbnailAdapter.class.getSimpleName();

    /**
     * Both patterns are loaded in onCreate; formatPageLabel passes one number to the single format
     * and two to the range format.
     */
    protected String singlePageFormat;
    protected String pageRangeFormat;

    /**
     * One entry per grid cell; getCount returns its length, so an adapter position indexes
     * straight into this array.
     */
    protected PagePart[] pages;
    /**
     * Set only in onStart when hasUrlTemplate() is true and stays null otherwise, which is why
     * onStop checks it before unregistering.
     */
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    protected GridView gridView;
    IndexAdapter adapter;
    private PdfReaderActivity readerActivity;


    /**
     * Uses no enter animation (0) and the index-close exit animation; callers set the result
     * before calling this.
     */
    public void closeIndex() {
        finish();
        overridePendingTransition(0, AnimIds.indexClose);
    }

    /**
     * Overridable factory hook so a subclass can supply its own adapter.
     */
    protected IndexAdapter createAdapter() {
        return new IndexAdapter();
    }

    protected PageViewHolder createViewHolder(View layoutView) {
        return new PageViewHolder(layoutView);
    }

    public void layoutCloseIndex(View v) {
        setResult(RESULT_CANCELED);
        closeIndex();
    }

    /**
     * Expects at least one element: {7} gives the single format with 7, while {3, 4} gives the
     * range format with 3 and 4; any further elements are ignored.
     */
    public String formatPageLabel(int[] pn) {
        if (pn.length == 1) {
            return String.format(singlePageFormat, pn[0]);
        }
        return String.format(pageRangeFormat, pn[0], pn[1]);
    }

    protected boolean isPageOpened(PagePart p) {
        PdfReaderActivity r = PdfReaderActivity.getInstance();
        return r.isPageCached(p);
    }

    /**
     * Compares the physical page number with the first visible index and, when two pages are
     * shown, the second; for visible {4, 5} both pages 4 and 5 are highlighted.
     */
    protected boolean isCurrentPage(PagePart p) {
        if (visiblePhysicalPageIndices == null)
            return false;
        if (visiblePhysicalPageIndices[0] == p.getPageNumber())
            return true;
        if (visiblePhysicalPageIndices.length > 1)
            return visiblePhysicalPageIndices[1] == p.getPageNumber();
        return false;
    }

    /* lifecycle */

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        closeIndex();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.pdfIndex);

        readerActivity = PdfReaderActivity.getInstance();
        singlePageFormat = readerActivity.getString(AnalyticsEvents.singlePageFormat);
        pageRangeFormat = readerActivity.getString(AnalyticsEvents.pageRangeFormat);

        pages = readerActivity.getPageInfos();

        gridView = (GridView) findViewById(ViewIds.indexGrid);
        adapter = createAdapter();
        gridView.setAdapter(adapter);
        // Scrolls the grid so the first visible physical page is in view when the index opens.
        gridView.setSelection(this.visiblePhysicalPageIndices[0]);

        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The result is position + 1, so the first page returns 1 rather than 0, which is the
        // value of RESULT_CANCELED.
        setResult(position + 1);
        closeIndex();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasUrlTemplate()) {
            ppdReceiver = PdfPPDService.registerPageListener(this, getPdfDirectory(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ppdReceiver != null) {
            unregisterReceiver(ppdReceiver);
        }
    }

    // redraws the whole grid on every service update
    @Override
    public void onPageAvailable(int pageNumber, int tileNumber, boolean[] available) {
        // The listener can be called off the UI thread, so the adapter refresh is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    protected class IndexAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object getItem(int position) {
            // Cells are bound by position alone, so no item object or stable id is provided.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layoutView;

            // Recycled cells keep their holder in the view tag, so view lookups run only when a
            // cell is first inflated.
            if (convertView == null) {
                layoutView = LayoutInflater.from(getBaseContext())
                        .inflate(LayoutIds.pdfIndexItem, parent, false);
                layoutView.setTag(createViewHolder(layoutView));
            } else {
                layoutView = convertView;
            }

            PageViewHolder h = (PageViewHolder)layoutView.getTag();
            h.bindPage(pages[position], position);

            return layoutView;
        }
    }

    protected class PageViewHolder implements PageListener {
        TextView titleView;
        ImageView thumbnailView;
        View markerView;
        View highlightView;
        PagePart page;

        public PageViewHolder(View parent) {
            titleView = (TextView) parent.findViewById(ViewIds.indexItemTitle);
            thumbnailView = (ImageView) parent.findViewById(ViewIds.indexItemThumbnail);
            markerView = parent.findViewById(ViewIds.indexItemMarker);
            highlightView = parent.findViewById(ViewIds.indexItemHighlight);
        }

        /**
         * Every field is rewritten on each bind so a recycled holder never keeps the previous
         * page's marker, highlight, label or thumbnail.
         */
        public void bindPage(PagePart p, int position) {
            page = p;

            if (isPageOpened(p))
                markerView.setVisibility(View.VISIBLE);
            else
                markerView.setVisibility(View.INVISIBLE);

            if (isCurrentPage(p))
                highlightView.setBackgroundColor(getResources().getColor(ButtonIds.currentPageHighlight));
            else
                highlightView.setBackgroundColor(0);

            titleView.setText(formatPageLabel(p.getLogicalPages()));

            PdfReaderActivity r = PdfReaderActivity.getInstance();
            // Passing this holder as the listener lets the renderer deliver the thumbnail later
            // through onPageUpdated when it isn't ready yet.
            TileManager.Tile thumb = r.getPageRenderer().requestThumb(position, this);

            // A missing tile or bitmap clears the image so a recycled cell doesn't show another
            // page's thumbnail.
            if (thumb == null || thumb.getBitmap() == null)
                thumbnailView.setImageBitmap(null);
            else
                thumbnailView.setImageBitmap(thumb.getBitmap());
        }

        @Override
        public void onPageUpdated(final TileManager.Tile tile, boolean isThumb) {
            // The page check drops updates for a page this recycled holder no longer shows, and
            // the bitmap is set through post so it runs on the UI thread.
            if (page.getPageNumber() == tile.getPageNumber())
                if (tile.getBitmap() != null) {
                    thumbnailView.post(new Runnable() {
                        @Override
                        public void run() {
                            thumbnailView.setImageBitmap(tile.getBitmap());
                        }
                    });
                }
        }
    }
}
