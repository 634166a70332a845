/*
 * Extends the PDF reader with cover and group extras, a thumbnail overlay, table-of-contents
 * titles and analytics. Cover and group values are read from the launch intent and written back in
 * writeIntentExtras. The inner ThumbnailAdapter binds its own thumbnails on non-phone devices,
 * shares the visible pages as JPEG files, and shows or hides the page strip or grid through a
 * toggle. Titles are loaded from toc.json each time the overlay opens and appear upper-cased under
 * each thumbnail.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.p4p.media.MediaManifest;
import com.obnomex.p4p.tracking.ArticleTracker;
import com.obnomex.p4p.tracking.TrackerBase;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfThumbnailAdapter;
import com.obnomex.pdf.engine.PagePart;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.util.TextUtil;

import de.rponline.smartphone.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class PdfActivity extends PdfReaderActivity {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Filled by readIntentExtras and copied out by writeIntentExtras under the same keys;
     * groupName is also reported with external link clicks.
     */
    protected String coverPdfUrl, coverPdfTag, coverHtmlUrl, coverHtmlTag, groupName;
    /**
     * Index i holds the title of page i + 1; filled by loadToc and read through getTocTitle.
     */
    protected String[] tocTitles;
    protected String[] tocTitlesCopy;


    @Override
    protected PdfThumbnailAdapter createOverlay() {
        return new ThumbnailAdapter();
    }

    /**
     * Super runs first so the base extras are read; an absent key leaves its field null, and the
     * keys must match those in writeIntentExtras.
     */
    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();

        this.coverPdfUrl = getIntent().getStringExtra("extra_pdf_cover_url");
        this.coverPdfTag = getIntent().getStringExtra("extra_pdf_cover_tag");
        this.coverHtmlUrl = getIntent().getStringExtra("extra_html_cover_url");
        this.coverHtmlTag = getIntent().getStringExtra("extra_html_cover_tag");
        this.groupName = getIntent().getStringExtra("extra_pdf_group_name");
    }

    @Override
    protected void writeIntentExtras(Intent intent) {
        super.writeIntentExtras(intent);

        intent.putExtra("extra_pdf_cover_url", this.coverPdfUrl);
        intent.putExtra("extra_pdf_cover_tag", this.coverPdfTag);
        intent.putExtra("extra_html_cover_url", this.coverHtmlUrl);
        intent.putExtra("extra_html_cover_tag", this.coverHtmlTag);
        intent.putExtra("extra_pdf_group_name", this.groupName);
    }


    /**
     * The views used by onClick and onItemClick are found in initViews. thumbsGrid is set only on
     * tablets, and each use of it is guarded by isTablet().
     */
    class ThumbnailAdapter extends PdfThumbnailAdapter {

        protected GridView thumbsGrid;
        protected View thumbsToggleButton, webButton, shareButton2;

        @Override
        protected PageViewHolder createHolder(View itemView) {
            return new ThumbnailViewHolder(itemView);
        }

        class ThumbnailViewHolder extends PageViewHolder {
            TextView titleText, pageNoText;
            ImageView singlePageImage, doublePageImage;
            View bookmarkView;
            View currentMarkLayout;
            /**
             * Set only in the non-phone branch of bind.
             */
            PagePart page;

            public ThumbnailViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.pdfOThumbRessortTextView);
                pageNoText = (TextView) itemView.findViewById(R.id.pdfOThumbPageNoTextView);
                singlePageImage = (ImageView) itemView.findViewById(R.id.pdfOThumbSinglePageImage);
                doublePageImage = (ImageView) itemView.findViewById(R.id.pdfOThumbDoublePageImage);
                bookmarkView = itemView.findViewById(R.id.pdfOThumbBookmark);
                currentMarkLayout = itemView.findViewById(R.id.pdfOThumbCurrMarkLayout);
            }

            /**
             * Phones use the base binding. Other devices mark bookmarks, highlight the current
             * page, label the logical pages, and always show the single-page image rather than the
             * double one. The upper-cased ToC title is set on both paths.
             */
            @Override
            public void bind(PagePart page, int index) {
                if (BaseApp.getInstance().isPhone()) {
                    super.bind(page, index);
                } else {
                    this.page = page;
                    if (ThumbnailAdapter.this.isPageBookmarked(page)) bookmarkView.setVisibility(View.VISIBLE);
                    else bookmarkView.setVisibility(View.INVISIBLE);

                    if (ThumbnailAdapter.this.isCurrentPage(page))
                        currentMarkLayout.setBackgroundColor(ThumbnailAdapter.this.getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
                    else
                        currentMarkLayout.setBackgroundColor(Color.TRANSPARENT);

                    pageNoText.setText(ThumbnailAdapter.this.formatPageLabel(page.getLogicalPages()));

                    doublePageImage.setVisibility(View.GONE);
                    singlePageImage.setVisibility(View.VISIBLE);

                    // A cached tile is shown at once. Otherwise the bitmap is cleared so a reused
                    // holder does not show a previous page, and onPageUpdated fills it later.
                    TileManager.Tile cachedThumb = ThumbnailAdapter.this.getActivity().getPageRenderer().requestThumb(index, this);
                    if (cachedThumb != null && cachedThumb.getBitmap() != null)
                        singlePageImage.setImageBitmap(cachedThumb.getBitmap());
                    else
                        singlePageImage.setImageBitmap(null);
                }

                titleText.setText(getTocTitle(index).toUpperCase());
            }

            /**
             * Phones defer to the base class; otherwise the bitmap is posted to the main looper,
             * so the ImageView changes on the UI thread whichever thread reports the tile.
             */
            @Override
            public void onPageUpdated(final TileManager.Tile tile, final boolean fromCache) {
                if (BaseApp.getInstance().isPhone()) {
                    super.onPageUpdated(tile, fromCache);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            singlePageImage.setImageBitmap(tile.getBitmap());
                            singlePageImage.postInvalidate();
                        }
                    });
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Share makes one file per visible physical page in the public Pictures directory,
            // named from pdf_share_document_name with the page index. If that name exists, a
            // variant with the current millisecond time is used. Visible pages 4 and 5 give two
            // files.
            if (v == shareButton2) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                File[] files = new File[getActivity().getVisiblePhysicalPageIndices().length];
                for (int i = 0, count = files.length; i < count; i++) {
                    File file = new File(dir, String.format(getActivity().getString(R.string.pdf_share_document_name), getActivity().getVisiblePhysicalPageIndices()[i]));
                    if (file.exists()) {
                        file = new File(dir, String.format(getActivity().getString(R.string.pdf_share_document_name_with_timestamp), getActivity().getVisiblePhysicalPageIndices()[i], System.currentTimeMillis()));
                    }

                    files[i] = file;
                }

                // The task is created and shown with the cancelable progress before any save is
                // requested, because every requestSaveTile call reports to it.
                ShareTask shareTask = createShareTask(files, getActivity().getVisibleLogicalPageNumbers());
                getActivity().showProgressCancelable(R.string.pdf_generating_page_to_share, shareTask);

                for (int i = 0, count = files.length; i < count; i++) {
                    PagePart page = PdfReaderActivity.getInstance().getCurrentDocument().getPart(getActivity().getVisiblePhysicalPageIndices()[i]);
                    // Each page is saved as JPEG at quality 85, sized by thumbWidth when portrait
                    // and by thumbHeight otherwise.
                    getActivity().getPageRenderer().requestSaveTile(getActivity().getVisiblePhysicalPageIndices()[i], page.isPortrait() ? thumbWidth : thumbHeight, thumbQuality, files[i], Bitmap.CompressFormat.JPEG, 85, shareTask);
                }
            } else // custom button
                if (v == thumbsToggleButton || pageStrip.getVisibility() == View.VISIBLE) {
                    // The toggle's activated state records whether the thumbnails are open:
                    // tablets show or hide the grid, other devices the page strip.
                    if (thumbsToggleButton.isActivated()) {
                        if (BaseApp.getInstance().isTablet())
                            thumbsGrid.setVisibility(View.INVISIBLE);
                        else
                            pageStrip.setVisibility(View.INVISIBLE);
                        thumbsToggleButton.setActivated(false);
                    } else {
                        if (BaseApp.getInstance().isTablet())
                            thumbsGrid.setVisibility(View.VISIBLE);
                        else
                            pageStrip.setVisibility(View.VISIBLE);
                        thumbsToggleButton.setActivated(true);
                    }
                } else {
                    if (v == webButton) {
                        // Opens the URL from bottomNavigationBarButtonExternalUrl with
                        // ACTION_VIEW.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PdfActivity.this.getString(R.string.bottomNavigationBarButtonExternalUrl)));
                        PdfActivity.this.startActivity(i);
                    } else {
                        super.onClick(v);
                    }
                }
        }

        /**
         * Super builds the overlay root first and every lookup below searches it, so these IDs
         * must exist in the base layout or setOnClickListener fails.
         */
        @Override
        protected View initViews() {
            View ret = super.initViews();

            shareButton2 = ret.findViewById(R.id.pdfNavigationOverlayShareBtn);
            shareButton2.setOnClickListener(this);
            thumbsToggleButton = ret.findViewById(R.id.pdfThumbsToggleBtn);
            thumbsToggleButton.setOnClickListener(this);
            // The toggle starts inactive, so on phones the strip starts hidden like the tablet grid.
            if (BaseApp.getInstance().isPhone())
                pageStrip.setVisibility(View.INVISIBLE);

            webButton = ret.findViewById(R.id.pdfNavigationBarWebBtn);
            webButton.setOnClickListener(this);

            // Legacy mode shows the web button; otherwise it keeps the visibility the layout gives
            // it.
            if (BaseApp.getInstance().isLegacyMode())
                webButton.setVisibility(View.VISIBLE);

            // On tablets the thumbnails are a grid driven by this same adapter, which also handles
            // its item clicks.
            if (BaseApp.getInstance().isTablet()) {
                thumbsGrid = (GridView) ret.findViewById(R.id.pdfOverlayThumbsGridView);
                thumbsGrid.setAdapter(this);
                thumbsGrid.setOnItemClickListener(this);
            }

            return ret;
        }

        /**
         * Closes the thumbnails the same way the toggle does, before the base class handles the
         * chosen item.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (BaseApp.getInstance().isTablet())
                thumbsGrid.setVisibility(View.INVISIBLE);
            else
                pageStrip.setVisibility(View.INVISIBLE);
            thumbsToggleButton.setActivated(false);

            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Shows the navigation bar web button in legacy mode, matching the overlay setup in initViews.
     */
    @Override
    protected void onAfterSetup(Bundle savedInstanceState) {
        if (BaseApp.getInstance().isLegacyMode())
            findViewById(R.id.pdfNavigationBarWebBtn).setVisibility(View.VISIBLE);
    }

    /**
     * Resyncs the analytics opt-out after super.onStart on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.INSTANCE.syncOptOut();
    }

    /**
     * Load ToC titles
     */
    private void loadToc() {
        // The arrays are sized by getPageInfos().length and keyed by 1-based page numbers as
        // strings. optString gives "" for a missing key and "null" for a JSON null, so only the
        // latter falls back to the page number: page 3 with null shows "3". Any Throwable is
        // swallowed.
        try {
            String doc = TextUtil.readText(new File(getPdfDirectory(), "toc.json"));
            JSONObject toc = new JSONObject(doc);
            this.tocTitles = new String[getPageInfos().length];
            this.tocTitlesCopy = new String[getPageInfos().length];

            for (int i = 0; i < tocTitles.length; i++) {
                String pageNo = Integer.toString(i + 1);
                String tocTitle = toc.optString(pageNo);

                if (tocTitle == null || tocTitle.equalsIgnoreCase("null"))
                    tocTitle = pageNo;

                this.tocTitles[i] = tocTitle;
                this.tocTitlesCopy[i] = tocTitle;
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Returns the ToC title of the given page, or an empty string if there is none
     */
    public String getTocTitle(int i) {
        // Returns "" when titles were never loaded, and the catch also returns "" for an index out
        // of range.
        if (tocTitles == null) return "";
        try {
            return tocTitles[i];
        } catch (Exception ex) {

        }
        return "";
    }

    @Override
    protected void onOverlayToggled(boolean isOpen) {
        // Only an opening triggers a reload, so each open rereads toc.json from disk.
        if (!isOpen) return;
        loadToc();
    }

    @Override
    public boolean onContentClicked(List<MediaManifest.Media> medias) {
        // Only the first media is examined; a url entry with a source is tracked with the release
        // date, group, URI and size. An empty list or any other exception skips tracking, and the
        // base result is returned either way.
        try {
            MediaManifest.Media m = medias.get(0);
            if (m != null) {
                if (m.getMediaType().equals("url")) {
                    String url = m.getSource();
                    if (url != null) {
                        AnalyticsTracker.INSTANCE.trackExternalClick(getReleaseDate(), groupName, Uri.parse(url), m.getWidth(), m.getHeight());
                    }
                }
            }
        } catch (Exception ex) {
        }

        return super.onContentClicked(medias);
    }

    @Override
    public TrackerBase createActionHandler() {
        return new ArticleTracker(this) {
            @Override
            public int getArticleFlag(MediaManifest.ArticleJsonMedia jsonArticle) {
                try {
                    // The flag is 1 only when the raw JSON's isLocal value reads as "1"; a missing
                    // key or any error gives 0.
                    boolean value = jsonArticle.getRawJson().getString("isLocal").equals("1");
                    return value ? 1 : 0;
                } catch (Throwable t) {
                    return 0;
                }
            }
        };
    }

    @Override
    protected void onPageRendered(PdfPageFragment fragment, int reqIndex, int[] curPages, int[] visPages, int[] logicalVisPages) {
        // The screen name uses the first visible page, or -1 when none is visible, so visible
        // pages 6 and 7 give "Page: 6".
        AnalyticsTracker.INSTANCE.trackScreen("Page: " + (visPages.length > 0 ? visPages[0] : -1));
    }

}
