/*
 * Shows one PDF issue in a ViewPager, where each pager item is a spread of one or two page parts.
 * onCreate reads sizes and sets up the pager, then either starts DocumentLoadTask or, when a
 * matching document is already held, calls onDocumentLoaded directly. onDocumentLoaded builds the
 * spreads, tile renderer, adapter and overlay, jumps to the start page and replays any state that
 * onRestoreInstanceState held back. When the pager settles on an item,
 * SpreadPagerAdapter.setPrimaryItem records the visible page indices and, for PDF page fragments,
 * runs applyPageState to save the reading position, request pages from the download service and
 * set the soft input mode. Page bookmarks go to a cloud bookmark manager or to a local bitmap
 * cache group, chosen by AppConfig.cloudBookmarksEnabled, and many empty methods serve as override
 * points.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.CacheGroup;
import com.obnomex.p4p.cache.EmptyCacheGroup;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.media.MediaManifest;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.p4p.tracking.ArticleTracker;
import com.obnomex.p4p.tracking.TrackerBase;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PagePart;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.SplitPdfDocument;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.overlay.InteractiveManager;
import com.obnomex.util.TextBitmapRenderer;

import pdf.reader.res.BoolIds;
import pdf.reader.res.DimenIds;
import pdf.reader.res.DrawableIds;
import pdf.reader.res.IntegerIds;
import pdf.reader.res.LayoutIds;
import pdf.reader.res.StringIds;
import pay.res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Reader screen for one PDF issue. Document, media manifest, bookmark cache, search adapter and
 * tile renderer are static, so they outlive the activity instance: onCreate reuses a loaded
 * document when the file path matches and only starts a new load when document is null.
 * closeReader clears the statics on close; finishing without it leaves them set.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PageListener, EventReceiver {
    public static final String TAG5 = PdfReaderActivity.class.getSimpleName();
    /**
     * Set in onCreate; onDestroy clears it only when no load task is running at that moment.
     */
    private static PdfReaderActivity instance = null;

    /**
     * Published only by DocumentLoadTask.onPostExecute on success; onCreate treats null as "start
     * a new load".
     */
    protected static PdfDocument document = null;
    /**
     * Filled by the load task only when getHasMedia() is true; otherwise it stays null and
     * getContentAt returns null.
     */
    protected static MediaManifest contentModel = null;
    /**
     * Local bookmark store used when cloud bookmarks are off; thumbnail saving, export,
     * invalidation and the cache checks all test it for null first and do nothing or return false
     * when it is missing.
     */
    protected static CacheGroup bitmapCache = null;
    /**
     * Search adapter built by createWrappedDocument; null means neither server nor local search is
     * available for this document.
     */
    protected static SearchResultsAdapter wrappedDocument = null;
    /**
     * Created in onDocumentLoaded only when null, so a retained renderer is reused; closeReader
     * and the document switch in onCreate reset it.
     */
    protected static TileManager pageRenderer;

    /**
     * Pixel sizes read from dimension resources in onCreate; when tileCount is larger, the widths
     * are raised to it and the heights and gaps scaled to match.
     */
    protected int portraitWidth;
    protected int pageGap;
    protected int thumbnailHeight;
    /**
     * Integer resource that onCreate uses as the smallest allowed portrait and landscape width.
     */
    protected int tileCount;
    protected int landscapeWidth;
    protected int maxTileWidth;
    protected int landscapeHeight;

    protected ViewPager pager;
    /**
     * Thumbnail overlay, created in onDocumentLoaded; null until a document has loaded, which is
     * why every use checks it.
     */
    protected PdfThumbnailAdapter overlay;
    protected ProgressHolder progressIndicator;
    protected SpreadPagerAdapter pagerAdapter;
    /**
     * One entry per pager item, built in onDocumentLoaded; getSpreadCount and the adapter need it
     * to be set.
     */
    protected List<PdfViewPage> spreads;

    /**
     * Registered in onStart only when a URL template exists, and unregistered in onStop.
     */
    private PdfPPDService.PPDBroadcastReceiver ppdReceiver;

    /**
     * Lazily built in getImageLoader and then reused for every media item.
     */
    protected TextBitmapRenderer imageLoader;
    protected Bitmap placeholderBitmap;
    protected Bitmap[] placeholderBitmaps;

    /**
     * Updated only by the inset listener that updateSoftInputMode installs for crossword pages.
     */
    protected WindowInsetsCompat windowInsets;
    protected TrackerBase actionHandler;

    /**
     * Read once in onCreate; onDocumentLoaded uses it to choose single-page spreads (portrait) or
     * paired spreads (landscape).
     */
    private boolean portrait = true;
    /**
     * onRestoreInstanceState can arrive before the document is loaded; while stateReady is false
     * the bundle is kept in pendingState and onDocumentLoaded replays it.
     */
    private boolean stateReady = false;
    private Bundle pendingState = null;

    /**
     * Resource flag; showOverlay and hideOverlay act only when it is true, and onBackPressed
     * collapses the overlay only then.
     */
    protected boolean twoPane = true;

    /**
     * Set by exportPages while a local export runs; cleared by the listener when it finishes or
     * fails.
     */
    protected PageExportListener exportTask = null;
    /**
     * Non-null while a document load is in progress; onDestroy skips its teardown in that case.
     */
    protected DocumentLoadTask loadTask = null;
    /**
     * Set by computeCacheBudget when the display density is above 1.6.
     */
    private boolean highDensity = false;
    /**
     * Makes logPageView report only once per activity instance.
     */
    protected boolean pageViewLogged = false;

    public static PdfDocument getDocument() {
        return document;
    }

    /**
     * Maps each pager position to the spread at that index and reacts when the pager changes its
     * primary item.
     */
    protected class SpreadPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Fragment most recently passed to setPrimaryItem; goToPreviousPage, goToNextPage and
         * onBackPressed act on it.
         */
        PageFragment currentContent;
        /**
         * Position of the last selection, -1 before the first one; restoring it from the
         * "viewPageIdx" saved entry means that setPrimaryItem at the same position is not treated
         * as a new selection.
         */
        int viewPageIdx = -1;

        public SpreadPagerAdapter(Bundle savedInstanceState) {
            super(PdfReaderActivity.this.getSupportFragmentManager());
            if (savedInstanceState != null && savedInstanceState.containsKey("viewPageIdx"))
                viewPageIdx = savedInstanceState.getInt("viewPageIdx");
        }

        /**
         * Custom spreads go to createSpreadFragment, an override point that returns null in this
         * class; all other spreads get a PDF page fragment.
         */
        @Override
        public Fragment getItem(int idx) {
            PdfViewPage spread = spreads.get(idx);
            if (spread.isCustomPage()) {
                return createSpreadFragment(idx, spread);
            } else
                return createPageFragment(idx);
        }

        @Override
        public int getCount() {
            return getSpreadCount();
        }

        /**
         * PageFragments report their own index in spreads, so after a data change the pager can
         * keep or move them; any other object gets POSITION_NONE and is recreated.
         */
        @Override
        public int getItemPosition(Object object) {
            if(object instanceof PageFragment) {
                return ((PageFragment)object).getPositionInList(spreads);
            } else
                return POSITION_NONE;
        }

        /**
         * ViewPager can call this several times for the same position; pageJustSelected limits the
         * selection side effects to actual changes of position, while the visible index fields are
         * refreshed on every call.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            boolean pageJustSelected = viewPageIdx != position;
            viewPageIdx = position;

            PageFragment oldVisible = currentContent;
            currentContent = (PageFragment) object;

            // PDF page fragments supply indices from getNextPage, other fragments from getPdfPage;
            // when that page is null the visible index fields keep their previous values.
            if (currentContent instanceof PdfPageFragment) {
                // Get raw page indices from spread
                if (((PdfPageFragment)currentContent).getNextPage() != null) {
                    visiblePhysicalPageIndices = ((PdfPageFragment)currentContent).getNextPage().getRawPages();
                    visibleLogicalPageIndices = ((PdfPageFragment)currentContent).getNextPage().getLogicalPages();
                    visibleLogicalPageNumbers = ((PdfPageFragment)currentContent).getNextPage().getLogicalPageNos();
                }
                // applyPageState reads the visible indices through the getters, so the fields
                // above must be set first.
                if (pageJustSelected)
                    applyPageState((PdfPageFragment) currentContent, position, getVisiblePhysicalPageIndices(), getVisibleLogicalPageIndices(), getVisibleLogicalPageNumbers());
            } else {
                if (currentContent.getPdfPage() != null) {
                    visiblePhysicalPageIndices = currentContent.getPdfPage().getRawPages();
                    visibleLogicalPageIndices = currentContent.getPdfPage().getLogicalPages();
                    visibleLogicalPageNumbers = currentContent.getPdfPage().getLogicalPageNos();
                }
                if (pageJustSelected) {
                    notifyPageShown(currentContent, position);
                }
            }

            // The old fragment receives onPageDeselected and the new one onPageSelected, each with
            // the other fragment as argument; oldVisible is null on the first selection.
            if (pageJustSelected) {
                if (oldVisible != null)
                    oldVisible.onPageDeselected(currentContent);
                if (currentContent != null)
                    currentContent.onPageSelected(oldVisible);
                // Triggers on the final spread; with a single spread, position 0 already counts as
                // the last one.
                if (position >= getCount() - 1) {
                    // Last page reached
                    showDialogOnLastPage(currentContent);
                }
            }
        }
    }

    /**
     * Forwards to the onPageChanged override point for fragments that are not PDF page fragments.
     */
    private void notifyPageShown(PageFragment content, int position) {
        onPageChanged(content, position);
    }

    /**
     * Skipped when isPageHandled claims the fragment (never in this class); the confirm dialog
     * appears only when hasPreviewMaxPages() is true and is posted to the UI thread.
     */
    private void showDialogOnLastPage(PageFragment currentFragment) {
        if (isPageHandled(currentFragment))
            return;

        if (hasPreviewMaxPages()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getConfirmDialog().show();
                }
            });
        }
    }

    /**
     * Runs once per newly selected PDF spread in this order: render hook, overlay selection, HTML
     * article, last-read page, page requests, soft input mode. Any exception ends the remaining
     * steps and is swallowed.
     */
    private void applyPageState(PdfPageFragment pageFragment, int viewIndex, int[] rawPages, int[] logicalPages, int[] logicalPageNos) {
        try {
            pageFragment.onPageScrolled(500);
            // Override point that is called before the overlay, HTML and bookmark steps, with the
            // same index arrays.
            onPageRendered(pageFragment, viewIndex, rawPages, logicalPages, logicalPageNos);
            if (overlay != null)
                overlay.setSelectedPages(rawPages);

            // Always try to open HTML article
            openHtmlContent(pageFragment, viewIndex, rawPages, logicalPages, logicalPageNos);

            // Update last read page
            if (getIssueId() >= 0) {
                // A negative issue id skips both stores; the cloud store gets the raw index of the
                // first visible page, the local reader store the logical index.
                if (AppConfig.cloudBookmarksEnabled)
                    CloudBookmarkManager.getInstance().setLastReadPage(getIssueId(), rawPages[0]);
                if (AppConfig.lastReadPageEnabled)
                    PdfReader.getInstance().saveLastReadPage(getIssueId(), logicalPages[0]);
            }

            // Request page enablement info if necessary
            if (document != null && document instanceof SplitPdfDocument && getVisiblePhysicalPageIndices() != null) {
                // Only split documents, whose pages are enabled one by one, need page requests.
                SplitPdfDocument pdfDocument = (SplitPdfDocument) document;
                // The first half holds the visible pages and the second half the same number of
                // following pages; each entry is the number that getPageRotation returns for that
                // page, or -1 when it is already enabled. Example: visible raw pages 4 and 5 give
                // highestPage 5, and the second half covers raw pages 6 and 7.
                int[] pagesToEnable = new int[getVisiblePhysicalPageIndices().length * 2];
                int highestPage = -1;
                // Becomes true when at least one entry is not -1; when every page is already
                // enabled, no request is sent.
                boolean processFlag = false;

                for (int i = 0; i < getVisiblePhysicalPageIndices().length; i++) {
                    // The value sent is the page number that getPageRotation gives for the raw
                    // index; isPageEnabled is checked against the raw index.
                    pagesToEnable[i] = pdfDocument.getPageRotation(getVisiblePhysicalPageIndices()[i]);
                    if (pdfDocument.isPageEnabled(getVisiblePhysicalPageIndices()[i])) {
                        pagesToEnable[i] = -1;
                    }
                    if (pagesToEnable[i] > -1) {
                        processFlag = true;
                    }

                    if (getVisiblePhysicalPageIndices()[i] > highestPage) {
                        highestPage = getVisiblePhysicalPageIndices()[i];
                    }
                }

                // Also request the pages following the visible ones
                if (highestPage > -1) {
                    // Walks forward from the highest visible raw page, one page per slot, so a
                    // single visible page requests exactly one page after it.
                    for (int i = getVisiblePhysicalPageIndices().length; i < getVisiblePhysicalPageIndices().length * 2; i++) {
                        pagesToEnable[i] = pdfDocument.getPageRotation(highestPage + 1);
                        if (pdfDocument.isPageEnabled(highestPage + 1)) {
                            pagesToEnable[i] = -1;
                        }
                        if (pagesToEnable[i] > -1) {
                            processFlag = true;
                        }
                        highestPage++;
                    }
                }

                if (processFlag)
                    PdfPPDService.requestPages(this, getPdfFile(), getAkamaiUrlTemplate(), getUrlTemplate(), isSecureDownload(), pagesToEnable);
            }

            // Change soft input mode (page contains crossword?)
            boolean useKeyboardInsets = false;
            // A crossword on either part of the spread switches the window to resize for the
            // keyboard.
            if (hasCrossword(pageFragment.getNextPage()))
                useKeyboardInsets = true;
            updateSoftInputMode(useKeyboardInsets);
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the interactive objects of the left part, then the right part, and returns true on
     * the first crossword found. When the left part has no page objects, the method returns false
     * without looking at the right part.
     */
    private boolean hasCrossword(PdfViewPage nextPage) {
        if (nextPage == null)
            return false;
        if (nextPage.getLeftPart() != null) {
            InteractiveManager.PageObjects pageObjects = InteractiveManager.getInstance().getPageObjects(nextPage.getLeftPart().getPageNumber());
            if (pageObjects == null)
                return false;
            for (InteractiveObject obj : pageObjects.objects)
                if (obj.getType() == InteractiveObject.ObjectType.CROSSWORD)
                    return true;
        }
        if (nextPage.getRightPart() != null) {
            InteractiveManager.PageObjects pageObjects = InteractiveManager.getInstance().getPageObjects(nextPage.getRightPart().getPageNumber());
            if (pageObjects == null)
                return false;
            for (InteractiveObject obj : pageObjects.objects)
                if (obj.getType() == InteractiveObject.ObjectType.CROSSWORD)
                    return true;
        }
        return false;
    }

    public static PdfReaderActivity getInstance() {
        return instance;
    }

    /**
     * Two progress views: the primary one shown when the overlay is hidden, the secondary one
     * inside the overlay. Either view can be absent from the layout, so each member is
     * null-checked.
     */
    public class ProgressHolder {

        protected View primaryView, secondaryView;
        protected ProgressBar primaryBar, secondaryBar;
        protected TextView primaryLabel, secondaryLabel;
        protected boolean loading = false;

        /**
         * Both views use the same child ids for their bar and label.
         */
        public ProgressHolder(int primaryId, int secondaryId) {

            primaryView = findViewById(primaryId);
            if (primaryView != null) {
                primaryBar = (ProgressBar) primaryView.findViewById(ViewIds.progressBar);
                primaryLabel = (TextView) primaryView.findViewById(ViewIds.progressLabel);
            }

            secondaryView = findViewById(secondaryId);
            if (secondaryView != null) {
                secondaryBar = (ProgressBar) secondaryView.findViewById(ViewIds.progressBar);
                secondaryLabel = (TextView) secondaryView.findViewById(ViewIds.progressLabel);
            }
        }

        /**
         * Hides both views and clears the loading flag, so updateVisibility keeps them hidden
         * until setProgress reports unfinished progress.
         */
        public void reset() {
            loading = false;
            if (primaryView != null)
                primaryView.setVisibility(View.GONE);
            if (secondaryView != null)
                secondaryView.setVisibility(View.GONE);
        }

        /**
         * When loading, exactly one view is shown: the secondary one while the overlay is up,
         * otherwise the primary one; when not loading, both are hidden.
         */
        public void updateVisibility(boolean overlayShown) {
            if (!loading) {
                // No progress
                if (primaryView != null)
                    primaryView.setVisibility(View.GONE);
                if (secondaryView != null)
                    secondaryView.setVisibility(View.GONE);
            } else {
                if (overlayShown) {
                    if (primaryView != null)
                        primaryView.setVisibility(View.GONE);
                    if (secondaryView != null)
                        secondaryView.setVisibility(View.VISIBLE);
                } else {
                    if (primaryView != null)
                        primaryView.setVisibility(View.VISIBLE);
                    if (secondaryView != null)
                        secondaryView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Loading lasts while current is below total. Example: total 40, current 12 shows "12 /
         * 40"; current 40 clears loading and both views hide.
         */
        public void setProgress(int total, int current) {
            loading = (current < total);

            if (primaryBar != null) {
                primaryBar.setMax(total);
                primaryBar.setProgress(current);
            }
            if (secondaryBar != null) {
                secondaryBar.setMax(total);
                secondaryBar.setProgress(current);
            }

            String newLabel = "" + current + " / " + total;
            if (primaryLabel != null)
                primaryLabel.setText(newLabel);
            if (secondaryLabel != null)
                secondaryLabel.setText(newLabel);

            updateVisibility(isOverlayVisible());
        }
    }

    protected PageFragment createSpreadFragment(int idx, PdfViewPage spread) {
        return null;
    }

    /**
     * Stores one page as a bookmark: in the cloud store with the full bitmap, or in the local
     * cache as a bitmap scaled down to fit the bookmark size.
     */
    public class ThumbnailSaveTask extends AsyncTask<Void, Void, Boolean> {

        Bitmap bitmap;
        int pageIndex;
        PagePart page;

        /**
         * The local cache key is the first logical page of the part.
         */
        public ThumbnailSaveTask(Bitmap bitmap, PagePart page) {
            this.bitmap = bitmap;
            this.pageIndex = page.getLogicalPages()[0];
            this.page = page;
        }
        
        @Override
        protected void onPreExecute() {
            showProgress(StringIds.savingThumbnail);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The cloud path returns addBookmark's result and does no scaling.
            if(AppConfig.cloudBookmarksEnabled) {
                CloudBookmark bookmark = CloudBookmarkManager.getFactory()
                        .createBookmark(bitmap, getIssueId(), getGroupId(), getReleaseDate(), page.getPageNumber());
                return CloudBookmarkManager.getInstance().addBookmark(bookmark);
            } else if (bitmapCache == null)
                return false;
            try {
                // The target box is landscapeWidth by landscapeHeight, widened to maxTileWidth for
                // a source wider than it is tall.
                int destWidth = landscapeWidth;
                int destHeight = landscapeHeight;
                int srcWidth = bitmap.getWidth();
                int srcHeight = bitmap.getHeight();
                if (srcWidth > srcHeight)
                    destWidth = maxTileWidth;
                Bitmap result = null;
                // Scales only down and keeps the aspect ratio. Example: box 1200x800 (ratio 1.5),
                // source 2000x1000 (ratio 2.0), so the width is kept and the height becomes
                // 1200*1000/2000 = 600, giving 1200x600.
                if (srcWidth > destWidth || srcHeight >  destHeight) {
                    float ratioSrc = (float) srcWidth / srcHeight;
                    float ratioDest = (float) destWidth / destHeight;
                    if (ratioSrc >= ratioDest) {
                        // Maximize width
                        destHeight = destWidth * srcHeight / srcWidth;
                        result = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                    } else {
                        destWidth = destHeight * srcWidth / srcHeight;
                        result = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                    }
                } else
                    result = bitmap;
                // The onBitmapCached override point runs here on the background thread, only for a
                // stored entry.
                CacheEntry entry = bitmapCache.addTransientBitmap(result, pageIndex);
                if(entry != null)
                    onBitmapCached(entry);
                return entry != null;
            } catch (Throwable e) {
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgress();

            showAlertDialog(0, StringIds.thumbnailSaved, StringIds.dialogButton, null);
        }
        
    }
    
    /**
     * Override point, called from ThumbnailSaveTask's background thread and from
     * PageExportListener's constructor.
     */
    protected void onBitmapCached(CacheEntry entry) {
        
    }

    /**
     * Returns half the maximum heap (capped to int range), but at least 24,000,000 bytes and at
     * least eight full screens at 4 bytes per pixel. Example: a 1080x1920 screen gives 66,355,200;
     * with a 256 MiB heap, the half is 134,217,728, which is returned.
     */
    protected int computeCacheBudget() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        int maxInt = Integer.MAX_VALUE;
        // Capping first keeps the int cast of the halved value from wrapping.
        if (maxMemory > maxInt)
            maxMemory = maxInt;
        int result = (int) (maxMemory >> 1); // Half of total memory
        Display display  = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if (metrics.density > 1.6f) {
            // High density display
            highDensity = true;
        }
        result = Math.max(24000000, Math.max(metrics.widthPixels * metrics.heightPixels * 4 * 8, result)); // Minimum: 8 screens
        return result;
    }

    /**
     * Saves one page as a bookmark off the UI thread.
     */
    public void storeThumbnailAsync(PagePart page, Bitmap bitmap) {
        new ThumbnailSaveTask(bitmap, page).execute((Void)null);
    }

    /**
     * Tracks a batch of page saves: the constructor asks the renderer to write each page to its
     * cache file, and each callback removes a finished file until none remain.
     */
    public class PageExportListener implements ThumbnailCallback {

        /**
         * Files still awaiting a callback; set to null after a failure.
         */
        List<File> pendingFiles = new ArrayList<>();
        String lastPath = "";
        int[] pageIndexes;

        /**
         * pageIndexes index into getPageInfos. Each page reserves a cache entry under its first
         * logical page; pages whose entry or file is null are skipped. Landscape pages are written
         * maxTileWidth wide and others landscapeWidth wide, each landscapeHeight high, as PNG at
         * quality 100.
         */
        public PageExportListener(int[] pageIndexes, CacheGroup bmpCache) {
            this.pageIndexes = pageIndexes;
            for (int i = 0; i < pageIndexes.length; i++) {
                PagePart page = getPageInfos()[pageIndexes[i]];
                int pageIndex = page.getLogicalPages()[0];
                CacheEntry entry = bitmapCache.addBitmap(null, pageIndex);
                if (entry != null && entry.getFile() != null) {
                    File file = entry.getFile();
                    pendingFiles.add(file);
                    getPageRenderer().requestSaveTile(this.pageIndexes[i], page.isLandscape() ? maxTileWidth : landscapeWidth, landscapeHeight, file, Bitmap.CompressFormat.PNG, 100, this);
                    onBitmapCached(entry);
                }
            }
        }

        @Override
        public synchronized void onThumbnailReady(File tileFile, int pageIndex, int tileIndex) {
            // A null file counts as failure of the whole export; the nulled fields keep later
            // callbacks from doing more work.
            if (tileFile == null) {
                onExportFailed();
                pendingFiles = null;
                pageIndexes = null;
                return;
            }
            // Removes every pending entry equal to the file, so duplicates of the same file clear
            // together.
            Iterator<File> iterator = pendingFiles.iterator();
            while (iterator.hasNext()) {
                if (tileFile.equals(iterator.next())) {
                    iterator.remove();
                }
            }
            // If no page got a file, nothing is pending and no callback ever arrives; exportPages
            // then ends the export itself.
            if (pendingFiles.isEmpty()) {
                onExportDone();
            }
        }

        /**
         * Ends the export and refreshes the overlay selection on the UI thread, so pages that were
         * saved show as bookmarked.
         */
        public void onExportFailed() {
            exportTask = null;
            dismissProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(overlay != null)
                        overlay.syncSelection();
                }
            });
        }

        /**
         * Same cleanup as a failure; only the outcome differs for subclasses that override it.
         */
        protected void onExportDone() {
            exportTask = null;
            dismissProgress();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(overlay != null)
                        overlay.syncSelection();
                }
            });
        }
    }

    /**
     * With cloud bookmarks, each index is bookmarked directly with no progress dialog; otherwise a
     * PageExportListener writes the page images and closes the progress when all of them are done.
     */
    public void exportPages(int[] pageIndexes) {
        if(AppConfig.cloudBookmarksEnabled) {
            for(int i = 0; i < pageIndexes.length; i++)
                CloudBookmarkManager.getInstance().setBookmark(getIssueId(), getGroupId(), getReleaseDate(), pageIndexes[i]);
        } else if(bitmapCache == null)
            return;
        else {
            showProgress(StringIds.savingPages);
            PageExportListener task = new PageExportListener(pageIndexes, bitmapCache);
            exportTask = task;
            // pendingFiles is null after a failure callback, which has already ended the export.
            synchronized (task) {
                if (task.pendingFiles != null && task.pendingFiles.isEmpty())
                    task.onExportDone();
            }
        }
    }

    /**
     * Returns the smallest of a third of the cache budget, thumbHeight MiB and 64 MiB. Example: a
     * budget of 134,217,728 gives 44,739,242, which is below the 64 MiB cap of 67,108,864; a
     * thumbHeight of 30 would give 31,457,280 and that would win.
     */
    protected int computeBitmapLimit() {
        int minLimit = Math.min(computeCacheBudget() / 3, Math.min(PdfReader.thumbHeight << 20, 1 << 26)); // 64 MB max.
        return minLimit;
    }

    /**
     * Decoded on the first call and reused for every later call.
     */
    public Bitmap getPlaceholderBitmap(MediaManifest.Media media) {
        if (placeholderBitmap == null)
            placeholderBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.placeholder);
        return placeholderBitmap;
    }

    /**
     * Both bitmaps are decoded together on the first call and shared afterwards.
     */
    public Bitmap[] getPlaceholderBitmaps(MediaManifest.Media media) {
        if (placeholderBitmaps == null) {
            placeholderBitmaps = new Bitmap[2];
            placeholderBitmaps[0] = BitmapFactory.decodeResource(getResources(), DrawableIds.placeholderFirst);
            placeholderBitmaps[1] = BitmapFactory.decodeResource(getResources(), DrawableIds.placeholderSecond);
        }
        return placeholderBitmaps;
    }

    public TextBitmapRenderer getImageLoader(MediaManifest.Media media) {
        if (imageLoader == null) {
            imageLoader = TextBitmapRenderer.createFactory(LayoutIds.mediaImage).build();
        }
        return imageLoader;
    }

    /**
     * These return the sizes after onCreate has applied the tileCount minimum.
     */
    public int getPageHeight() {
        return thumbnailHeight;
    }

    public int getPageWidth() {
        return portraitWidth;
    }

    /**
     * Returns null when the layout has no pager, in which case onCreate finishes the activity.
     */
    protected ViewPager initPager() {
        setContentView(LayoutIds.reader);
        return (ViewPager) findViewById(ViewIds.pager);
    }

    public WindowInsetsCompat getWindowInsets() {
        return windowInsets;
    }

    /**
     * Requires spreads, which exist only after onDocumentLoaded.
     */
    public int getSpreadCount() {
        return spreads.size();
    }

    /**
     * Returns null before spreads are built or for an index past the end.
     */
    public PdfViewPage getSpreadAt(int idx) {
        return spreads != null && idx < spreads.size() ? spreads.get(idx) : null;
    }

    /**
     * Needs an overlay, known visible pages and a two-pane layout; it also moves the progress
     * display into the overlay.
     */
    public void showOverlay() {
        if (overlay != null && getVisiblePhysicalPageIndices() != null && twoPane) {
            overlay.showPages(getVisiblePhysicalPageIndices());
            if (progressIndicator != null)
                progressIndicator.updateVisibility(true);
        }
    }

    public PdfThumbnailAdapter getOverlay() {
        return overlay;
    }

    public boolean shouldInterceptPage(int pageIndex) {
        return false;
    }

    public int getPageGap() {
        return pageGap;
    }

    public TileManager getPageRenderer() {
        return pageRenderer;
    }

    /**
     * The cloud store is keyed by page number, the local cache by the first logical page.
     */
    protected boolean isPageCached(PagePart page) {
        if(AppConfig.cloudBookmarksEnabled)
            return CloudBookmarkManager.getInstance().hasBookmark(getIssueId(), page.getPageNumber());
        else {
            if(bitmapCache == null)
                return false;
            return bitmapCache.containsVariant(page.getLogicalPages()[0]);
        }
    }

    /**
     * True only for a non-empty array whose every page is cached; an index outside getPageInfos,
     * or any other error, gives false.
     */
    protected boolean arePagesCached(int[] rawPageIndexes) {
        try {
            if (rawPageIndexes == null || rawPageIndexes.length < 1)
                return false;
            boolean allAvailable = true;
            for (int i = 0; i < rawPageIndexes.length; i++) {
                if (!isPageCached(getPageInfos()[rawPageIndexes[i]])) {
                    allAvailable = false;
                    break;
                }
            }
            return allAvailable;
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean onLongPress(PdfView view) {
        return false;
    }

    /**
     * Does not change the pager position: it pauses rendering in the current PDF page fragment and
     * returns true when one is shown.
     */
    public boolean goToPreviousPage() {
        if (pagerAdapter.currentContent != null && pagerAdapter.currentContent instanceof PdfPageFragment) {
            PdfPageFragment prevPage = (PdfPageFragment) pagerAdapter.currentContent;
            prevPage.pauseRendering();
            return true;
        }
        return false;
    }

    /**
     * Does not change the pager position: it resumes rendering in the current PDF page fragment
     * and returns true when one is shown.
     */
    public boolean goToNextPage() {
        if (pagerAdapter.currentContent != null && pagerAdapter.currentContent instanceof PdfPageFragment) {
            PdfPageFragment nextPage = (PdfPageFragment) pagerAdapter.currentContent;
            nextPage.resumeRendering();
            return true;
        }
        return false;
    }

    /**
     * Also moves the progress display back to the primary view.
     */
    public void hideOverlay() {
        if (overlay != null && twoPane) {
            overlay.hideMenu();
            if (progressIndicator != null)
                progressIndicator.updateVisibility(false);
        }
    }

    /**
     * Posts the call with a delay of index milliseconds and passes index on to onPageScrolled;
     * errors, including a missing current fragment, are ignored.
     */
    public void scrollToPage(int index) {
        if (pager != null)
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        pagerAdapter.currentContent.onPageScrolled(index);
                    } catch (Throwable t) {
                    }
                }
            }, index);
    }

    public void dismissOverlay() {
        hideOverlay();
    }

    // Click handlers referenced from layouts

    public void layoutCloseReader(View view) {
        closeReader();
    }

    public void layoutHideOverlay(View view) {
        hideOverlay();
    }

    public void layoutOverlayBack(View view) {
        if (overlay != null)
            overlay.collapseMenu();
    }

    public void layoutShowOverlay(View view) {
        showOverlay();
    }

    protected void onPageChanged(PageFragment content, int viewPageIndex) {
    }

    /**
     * Called from applyPageState for each newly selected PDF spread.
     */
    protected void onPageRendered(PdfPageFragment content, int viewPageIndex, int[] rawPageIdxs, int[] logicalPageIdxs, int[] logicalPageNos) {
    }

    /**
     * Called from invalidatePages after the bookmark stores are updated and before the overlay
     * refresh.
     */
    protected void onPagesInvalidated(int[] rawPageIndexes) {

    }

    protected PdfPageFragment createPageFragment(int position) {
        return PdfPageFragment.newInstance(position);
    }

    protected PdfThumbnailAdapter createOverlay() {
        return new PdfThumbnailAdapter();
    }

    /**
     * The primary id is the view shown without the overlay, the secondary id the one shown inside
     * it.
     */
    protected ProgressHolder createProgressIndicator() {
        return new ProgressHolder(ViewIds.pageProgress, ViewIds.overlayPageProgress);
    }

    /**
     * Called on the load task's thread before the cache group is looked up.
     */
    protected void initPageCache() {
        PageCache.initBookmarkCache(getBaseContext());
    }

    /**
     * Picks the search source in this order: the server word index when server search is on and
     * its index is present, then the document itself when local search is on and it is searchable,
     * otherwise none. It also stores the result in the static field.
     */
    protected SearchResultsAdapter createWrappedDocument(PdfDocument document) {
        // Create search result provider -> Will be queried on each search request
        if (getServerTextSearchEnabled()) {
            WordIndexSearchProvider wordIndexSearchProvider = new WordIndexSearchProvider(getPdfDirectory(), document);
            if (wordIndexSearchProvider.isAvailable()) {
                wrappedDocument = new SearchResultsAdapter(wordIndexSearchProvider);
            } else if (getLocalTextSearchEnabled() && document.isSearchable()) {
                wrappedDocument = new SearchResultsAdapter(document);
            } else
                wrappedDocument = null;
        } else if (getLocalTextSearchEnabled() && document.isSearchable()) {
            // Use pdf document as local text provider
            wrappedDocument = new SearchResultsAdapter(document);
        } else
            wrappedDocument = null;
        return wrappedDocument;
    }

    public boolean isOverlayVisible() {
        return overlay == null ? false : overlay.isMenuShown();
    }

    public boolean isPortrait() {
        return portrait;
    }

    /**
     * Called at the end of onDocumentLoaded with its success flag.
     */
    protected void onOverlayToggled(boolean show) {
    }

    protected void onDocumentLoading() {

    }

    public void onOpened() {

    }

    /**
     * Opens the document, media manifest, bookmark cache and search adapter off the UI thread,
     * then publishes the result in onPostExecute. The static media, cache and search fields are
     * written from the background thread, while the document is set only on the UI thread.
     */
    public class DocumentLoadTask extends AsyncTask<File, Void, Boolean> {

        /**
         * Held here until success so the static document stays null during the load.
         */
        PdfDocument document = null;

        @Override
        protected Boolean doInBackground(File... params) {
            try {
                File pdfFile = params[0];
                document = openDocument(pdfFile);
                // Fail: return
                if (document == null)
                    return false;

                // Media storage is set up in the parent of the document's cache directory, and the
                // manifest is read from the cache directory itself.
                if(getHasMedia()) {
                    MediaStore.init(document.getCacheDir().getParentFile());
                    contentModel = MediaStore.loadManifest(document.getCacheDir());
                }

                // With cloud bookmarks this block is skipped and the cache field is left as it
                // was.
                if(!AppConfig.cloudBookmarksEnabled) {
                    if (bitmapCache == null && getBookmarksPrefix() != null) {
                        initPageCache();
                        bitmapCache = PageCache.getInstance().findGroup(getBookmarksPrefix());
                    } else
                        bitmapCache = new EmptyCacheGroup();
                }

                wrappedDocument = createWrappedDocument(document);

                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure, the partial state is cleared and onDocumentLoaded(false) finishes the
            // activity. loadTask is cleared last so the later onDestroy performs its teardown.
            if (result)
                PdfReaderActivity.document = document;
            else {
                bitmapCache = null;
                PdfReaderActivity.document = null;
                contentModel = null;
            }
            onDocumentLoaded(result, null);
            loadTask = null;
        }
    }

    /**
     * Finds a non-custom spread holding a logical page: with one entry it matches pageIndex[0],
     * with two entries it matches pageIndex[1]. An array whose first entry is -1000 must equal a
     * custom spread's logical pages. Example: spreads [0], [1,2], [3,4]; {2} selects item 1 and
     * {3,4} matches 4 and selects item 2. The array must not be empty.
     */
    public boolean goToLogicalPage(int[] pageIndex, boolean smoothScroll) {
        if (spreads == null)
            return false;

        if (pageIndex.length == 1) {
            for (int i = 0; i < spreads.size(); i++) {
                PdfViewPage spread = spreads.get(i);
                if (!spread.isCustomPage()) {
                    int[] logicalPageIndices = spread.getLogicalPages();
                    if (logicalPageIndices.length == 1 && logicalPageIndices[0] == pageIndex[0]) {
                        // The visible index fields are set before setCurrentItem so they are
                        // already correct before the adapter reports the new item.
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    } else if (logicalPageIndices.length == 2 && (logicalPageIndices[0] == pageIndex[0] || logicalPageIndices[1] == pageIndex[0])) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }

            // Single-entry and two-entry requests that match no spread fall out here without
            // trying the custom-page rule.
            return false;
        } else if (pageIndex.length == 2) {
            for (int i = 0; i < spreads.size(); i++) {
                PdfViewPage spread = spreads.get(i);
                if (!spread.isCustomPage()) {
                    int[] logicalPageIndices = spread.getLogicalPages();
                    if (logicalPageIndices.length == 1 && logicalPageIndices[0] == pageIndex[1]) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    } else if (logicalPageIndices.length == 2 && (logicalPageIndices[0] == pageIndex[1] || logicalPageIndices[1] == pageIndex[1])) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }

            return false;
        } else if (pageIndex[0] == -1000) {
            // Custom pages are identified by their full index array
            for (int i = 0; i < spreads.size(); i++) {
                PdfViewPage spread = spreads.get(i);
                if (spread.isCustomPage()) {
                    int[] logicalPageIndices = spread.getLogicalPages();
                    if (Arrays.equals(pageIndex, logicalPageIndices)) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same search as goToLogicalPage, but matched against the raw page indices of each spread.
     */
    public boolean goToRawPage(int[] rawIndices, boolean smoothScroll) {
        if (spreads == null) {
            return false;
        }
        if (rawIndices.length == 1) {
            for (int i = 0; i < spreads.size(); i++) {
                PdfViewPage spread = spreads.get(i);
                if (!spread.isCustomPage()) {
                    int[] rawPageIndices = spread.getRawPages();
                    if (rawPageIndices.length == 1 && rawPageIndices[0] == rawIndices[0]) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    } else if (rawPageIndices.length == 2 && (rawPageIndices[0] == rawIndices[0] || rawPageIndices[1] == rawIndices[0])) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }

            return false;
        } else if (rawIndices.length == 2) {
            for (int i = 0; i < spreads.size(); i++) {
                PdfViewPage spread = spreads.get(i);
                if (!spread.isCustomPage()) {
                    int[] rawPageIndices = spread.getRawPages();
                    if (rawPageIndices.length == 1 && rawPageIndices[0] == rawIndices[1]) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    } else if (rawPageIndices.length == 2 && (rawPageIndices[0] == rawIndices[1] || rawPageIndices[1] == rawIndices[1])) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }

            return false;
        } else if (rawIndices[0] == -1000) {
            // Custom pages are identified by their full index array
            for (int i = 0; i < spreads.size(); i++) {
                PdfViewPage spread = spreads.get(i);
                if (spread.isCustomPage()) {
                    int[] rawPageIndices = spread.getRawPages();
                    if (Arrays.equals(rawIndices, rawPageIndices)) {
                        visiblePhysicalPageIndices = spread.getRawPages();
                        visibleLogicalPageIndices = spread.getLogicalPages();
                        visibleLogicalPageNumbers = spread.getLogicalPageNos();
                        pager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A crossword page with keyboard-inset support on API 21 or higher gets resize mode and an
     * inset listener that stores the insets. Everything else gets pan mode, and the keyboard is
     * hidden only when the page has no crossword.
     */
    public void updateSoftInputMode(boolean crossW) {
        if (getWindow() != null) {
            if (crossW && supportsKeyboardInsets() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        windowInsets = insets;
                        return ViewCompat.onApplyWindowInsets(v, insets);
                    }
                });
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                if (!crossW)
                    try {
                        hideKeyboard(getWindow().getDecorView());
                    } catch (Exception e) {
                    }
            }
        }
    }

    /**
     * Runs on the load task's thread. A directory plus a URL template opens a split document and
     * tells the download service about it; anything else opens the file directly. A document that
     * is not ready gives null.
     */
    protected PdfDocument openDocument(File pdfFile) {
        PdfDocument doc;
        if (pdfFile.isDirectory() && getUrlTemplate() != null) {
            // PDF protected download: use special open transaction
            doc = new SplitPdfDocument(pdfFile);
            if (!doc.isReady())
                return null;

            // To update zoom level and progress indicator
            PdfPPDService.openDocument(this, getPdfFile(), getAkamaiUrlTemplate(), getUrlTemplate(), isSecureDownload(), true);
        } else {
            doc = new PDFCore(pdfFile.getAbsolutePath(), PdfReader.thumbWidth);
            if (!doc.isReady())
                return null;
        }

        return doc;
    }

    /**
     * Override point; false here keeps crossword pages in pan mode.
     */
    public boolean supportsKeyboardInsets() {
        return false;
    }

    public void onOverlayRequested() {
        showOverlay();
    }

    /**
     * Returns false when the file is missing or the load cannot start, and onCreate then finishes.
     * onDocumentLoading runs right after the task is queued.
     */
    protected boolean startLoading() {
        try {
            final File pdfFile = new File(getPdfFilePath());
            if (!pdfFile.exists()) {
                return false;
            }

            loadTask = new DocumentLoadTask();
            loadTask.execute(pdfFile);

            onDocumentLoading();

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Cloud bookmarks are removed by raw index; local entries are removed for every logical page
     * of each part. With no local cache, the method returns before the override point and the
     * overlay refresh.
     */
    protected void invalidatePages(int[] rawPageIndexes) {
        if(AppConfig.cloudBookmarksEnabled) {
            for(int i = 0; i < rawPageIndexes.length; i++)
                CloudBookmarkManager.getInstance().unsetBookmark(getIssueId(), rawPageIndexes[i]);
        } else {
            if(bitmapCache == null)
                return;
            // Remove from cache...
            for (int i = 0; i < rawPageIndexes.length; i++) {
                PagePart page = getPageInfos()[rawPageIndexes[i]];
                for (int j = 0; j < page.getLogicalPages().length; j++)
                    bitmapCache.removeVariant(page.getLogicalPages()[j]);
            }
        }

        // Notify activity
        onPagesInvalidated(rawPageIndexes);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(overlay != null)
                    overlay.syncSelection();
            }
        });
    }

    /**
     * Requires a loaded document.
     */
    public PagePart[] getPageInfos() {
        return document.getParts();
    }

    /**
     * Final, so subclasses adjust startup through onBeforeSetup, onAfterSetup and
     * onDocumentLoaded.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // A retained static document for another file is dropped here, together with its cache,
        // content model and renderer, so that a new load starts; setup below still runs.
        if (document != null) {
            if (document.getPath() == null || !document.getPath().equals(getPdfFilePath())) {
                // Do not reuse old document if not the same document..
                document.setCacheEnabled(true);
                document = null;
                contentModel = null;
                bitmapCache = null;
                pageRenderer = null;
            }
        }
        // Clears any deferred state from an earlier instance, because onRestoreInstanceState for
        // this instance comes later.
        stateReady = false;
        pendingState = null;

        onBeforeSetup(savedInstanceState);

        pageGap = getResources().getDimensionPixelSize(DimenIds.pageGap);
        portraitWidth = getResources().getDimensionPixelSize(DimenIds.portraitWidth);
        thumbnailHeight = getResources().getDimensionPixelSize(DimenIds.thumbnailHeight);
        landscapeWidth = getResources().getDimensionPixelSize(DimenIds.landscapeWidth);
        maxTileWidth = getResources().getDimensionPixelSize(DimenIds.maxTileWidth);
        landscapeHeight = getResources().getDimensionPixelSize(DimenIds.landscapeHeight);
        tileCount = getResources().getInteger(IntegerIds.tileCount);

        // Portrait
        if (tileCount > portraitWidth) {
            // Example: tileCount 800, portraitWidth 600, thumbnailHeight 900 gives a height of
            // 900*800/600 = 1200, a width of 800 and a pageGap of 1600.
            thumbnailHeight = thumbnailHeight * tileCount / portraitWidth;
            portraitWidth = tileCount;
            pageGap = tileCount * 2;
        }

        // Landscape
        if (tileCount > landscapeWidth) {
            // The same scaling for landscape: the height grows by tileCount/landscapeWidth and
            // maxTileWidth becomes twice tileCount.
            landscapeHeight = landscapeHeight * tileCount / landscapeWidth;
            landscapeWidth = tileCount;
            maxTileWidth = tileCount * 2;
        }

        twoPane = getResources().getBoolean(BoolIds.twoPane);

        pager = initPager();

        if (pager == null) {
            finish();
            return;
        }
        // The pager keeps no state of its own; the position is restored from the "logicalPageIdx"
        // and "viewPageIdx" entries written in onSaveInstanceState.
        pager.setSaveEnabled(false);

        // Calculate screen orientation
        portrait = isPortraitOrientation();

        progressIndicator = createProgressIndicator();
        // Without a URL template there is no download progress, so both progress views start
        // hidden.
        if (!hasUrlTemplate())
            progressIndicator.reset();

        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        onAfterSetup(savedInstanceState);

        // On the load path, onDocumentLoaded runs later from the task's onPostExecute with no
        // saved bundle.
        if (document == null) {
            if (!startLoading())
                finish();
            return;
        }

        // A reused document is set up at once, and the saved bundle reaches the adapter's position
        // restore.
        if (document != null)
            onDocumentLoaded(true, savedInstanceState);
    }

    protected boolean isPortraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void onAfterSetup(Bundle savedInstanceState) {

    }

    public SearchResultsAdapter getWrappedDocument() {
        return wrappedDocument;
    }

    /**
     * Reports the first visible raw page as a 1-based number. When that fails, for example with no
     * visible pages yet, the flag stays false so a later call tries again.
     */
    protected void logPageView() {
        if (pageViewLogged)
            return;
        try {
            int logIndex = getVisiblePhysicalPageIndices()[0] + 1;
            App.getInstance().getStatisticsManager()
                    .trackPageView(getIssueId(), getGroupId(), logIndex, "pdf");
            pageViewLogged = true;
        } catch (Throwable e) {
        }

    }

    public MediaManifest getContentModel() {
        return contentModel;
    }

    public List<MediaManifest.Media> getContentAt(int pageIndex) {
        if (contentModel == null)
            return null;
        else
            return contentModel.getMedia(pageIndex);
    }

    public PdfDocument getCurrentDocument() {
        return document;
    }

    /**
     * Null before the adapter exists or before its first selection.
     */
    public PdfViewPage getCurrentSpread() {
        if (pagerAdapter != null && pagerAdapter.viewPageIdx >= 0 && pagerAdapter.viewPageIdx < spreads.size())
            return spreads.get(pagerAdapter.viewPageIdx);
        else
            return null;
    }

    /**
     * Registered in onResume; events are ignored unless the activity is resumed. Only bookmark
     * updates cause work, but any event returns true while resumed.
     */
    @Override
    public boolean uiEvent(String name, Object param) {
        if (!isResumed2())
            return false;
        if (name.equals("evBookmarksUpdated")) {
            if (overlay != null)
                overlay.syncSelection();
        }
        return true;
    }

    public boolean onViewClicked(PdfView view) {
        return false;
    }

    /**
     * When no two-pane overlay is open, the reader closes unless the current fragment asks to stay
     * in memory, in which case back does nothing here.
     */
    @Override
    public void onBackPressed() {
        if (twoPane && isOverlayVisible()) {
            if (overlay != null) {
                if (overlay != null)
                    overlay.collapseMenu();
            }
        } else if (pagerAdapter == null || pagerAdapter.currentContent == null || !pagerAdapter.currentContent.shouldRemainInMemory()) {
            // Default: Close activity
            closeReader();
        }
    }

    /**
     * Drops the shared statics so the next open loads again. With cloud bookmarks it first stores
     * the first visible raw page and releases the manager; errors there are printed, and the
     * statics are cleared anyway.
     */
    @Override
    public void closeReader() {
        try {
            if (document != null)
                document.setCacheEnabled(true);
            bitmapCache = null;
            if (AppConfig.cloudBookmarksEnabled) {
                CloudBookmarkManager.getInstance().setLastReadPage(getIssueId(), getVisiblePhysicalPageIndices()[0]);
                CloudBookmarkManager.getInstance().release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        document = null;
        contentModel = null;
        pageRenderer = null;
        finish();
    }

    /**
     * Before the document is ready the bundle is kept for onDocumentLoaded; afterwards it jumps to
     * the saved logical pages and reopens the overlay if it was shown.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (!stateReady) {
            pendingState = savedInstanceState;
            return;
        }

        int[] pageIndex = savedInstanceState.getIntArray("logicalPageIdx");
        if (pageIndex != null) {
            goToLogicalPage(pageIndex, false);
        }
        if (savedInstanceState.getBoolean("isOverlayShown", false)) {
            showOverlay();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventPoster.register("evBookmarksUpdated", this);
    }

    /**
     * Skipped while a load runs. Without a document, interactive state is saved, and when saving
     * fails the process exits; with a document, only the interactive selection is cleared. Gallery
     * bitmaps are recycled in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask == null) {
            instance = null;
            try {
                if (document == null) {
                    if (!InteractiveManager.getInstance().saveAllAndExit()) {
                        System.exit(0);
                    }
                } else
                    InteractiveManager.getInstance().setSelection(null, null);
            } catch (Throwable t) {
            }
        }
        try {
            GalleryRect galleryRectInstance = GalleryRect.getInstance();
            if (galleryRectInstance != null)
                galleryRectInstance.recycleBitmaps();
        } catch (Throwable e) {

        }
    }

    /**
     * The overlay gets the first chance to consume the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (overlay != null && overlay.handleActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These keys are read by onRestoreInstanceState and by the SpreadPagerAdapter constructor.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("logicalPageIdx", getVisibleLogicalPageIndices());
        outState.putBoolean("isOverlayShown", isOverlayVisible());
        if (pagerAdapter != null) {
            outState.putInt("viewPageIdx", pagerAdapter.viewPageIdx);
        }
    }

    /**
     * Listens for page availability and asks the download service to open the document each time
     * the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Register in PDF Progresser service: BroadcastReceiver
        if (hasUrlTemplate()) {
            ppdReceiver = PdfPPDService.registerPageListener(this, getPdfFile(), this);
            PdfPPDService.openDocument(this, this.getPdfFile(), getAkamaiUrlTemplate(), getUrlTemplate(), isSecureDownload(), true);
        }

        if (progressIndicator != null)
            progressIndicator.updateVisibility(isOverlayVisible());
    }

    /**
     * Errors from stopping or unregistering are ignored.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();

            if (ppdReceiver != null) {
                unregisterReceiver(ppdReceiver);
                ppdReceiver = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * availablePages has one flag per page. The progress count is the index of the last available
     * page plus one, and at least 1. Example: [true, true, false, true, false] shows 4 of 5.
     */
    @Override
    public void onPageAvailable(int pdfIndex, int fileIndex, boolean[] availablePages) {
        if (document != null && document instanceof SplitPdfDocument)
            ((SplitPdfDocument) document).setEnabledPages(availablePages);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int availableCount = 1;
                for (int i = 0; i < availablePages.length; i++)
                    if (availablePages[i])
                        availableCount = i + 1;

                if (progressIndicator != null)
                    progressIndicator.setProgress(availablePages.length, availableCount);

                if (isOverlayVisible()) {
                    BaseAdapter adapter = overlay;
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Opens the first HTML5 item found among the highlights of the visible raw pages, in page
     * order, and returns whether it opened; false when there is none.
     */
    protected boolean openHtmlContent(PdfPageFragment page, int viewPageIndex, int[] rawPageIdxs, int[] logicalPageIdxs, int[] logicalPageNos) {
        for (int i = 0; i < rawPageIdxs.length; i++) {
            List<MediaManifest.Media> highlights = page.getHighlights(rawPageIdxs[i]);
            if (highlights != null) {
                for (int j = 0; j < highlights.size(); j++) {
                    MediaManifest.Media media = highlights.get(j);
                    if (media instanceof MediaManifest.Html5Media) {
                        return PdfHTML5Activity.openHtml5Article(this, (MediaManifest.Html5Media) media, getContentModel());
                    }
                }
            }
        }
        return false;
    }

    protected boolean isPageHandled(PageFragment fragment) {
        return false;
    }

    /**
     * Acts on the first item only, so the list must not be empty. Video, URL and external-player
     * items are tracked with false only when opened, and they return true either way. Articles,
     * HTML5 and page links return false when they cannot open, and are otherwise tracked with
     * true. Unknown types return false.
     */
    public boolean onContentClicked(List<MediaManifest.Media> medias) {
        MediaManifest.Media media = medias.get(0);
        if (media != null) {
            if (actionHandler == null)
                actionHandler = createActionHandler();
            // Handle clicked media
            if (media instanceof MediaManifest.VideoMedia) {
                if (((MediaManifest.VideoMedia) media).play(this, getText(StringIds.videoPlayer)))
                    actionHandler.trackRichMedia(media, false);
                return true;
            } else if (media instanceof MediaManifest.ArticleHtmlMedia || media instanceof MediaManifest.ArticleJsonMedia) {
                if (PdfReader.getInstance().articleViewActivityClass == null)
                    return false;
                else if (!PdfArticleViewActivity.startArticleActivity(this, media, contentModel))
                    return false;
            } else if (media instanceof MediaManifest.Html5Media) {
                if (!PdfHTML5Activity.openHtml5Article(this, (MediaManifest.Html5Media) media, getContentModel()))
                    return false;
            } else if (media instanceof MediaManifest.UrlMedia) {
                if (((MediaManifest.UrlMedia) media).open(this))
                    actionHandler.trackRichMedia(media, false);
                return true;
            } else if (media instanceof MediaManifest.PdfPageMedia) {
                int targetPageIdx = ((MediaManifest.PdfPageMedia) media).getTargetPage();
                goToLogicalPage(new int[]{targetPageIdx}, false);
            } else if (media instanceof MediaManifest.BrightcoveMedia) {
                try {
                    openUrl(((MediaManifest.BrightcoveMedia) media).getUrl());
                    actionHandler.trackRichMedia(media, false);
                } catch (Throwable t) {
                }
                return true;
            } else
                return false;

            actionHandler.trackRichMedia(media, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as the tracker accepts one item for the query.
     */
    public boolean onContentSearch(List<MediaManifest.Media> medias, String query) {
        if (actionHandler == null)
            actionHandler = createActionHandler();

        for (MediaManifest.Media item : medias) {
            if (actionHandler.trackArticle(item, query)) {
                return true;
            }
        }
        return false;
    }

    public TrackerBase createActionHandler() {
        return new ArticleTracker(this);
    }

    public void drawContentOverlay(Canvas canvas, MediaManifest.Media media, RectF contentBounds, float ratioGlobal) {

    }

    /*
        Overridable
     */

    protected void onBeforeSetup(Bundle savedInstanceState) {

    }

    /**
     * The order matters: spreads must exist before the adapter counts them, and the renderer must
     * exist before all thumbnails are requested. stateReady is set after the start page jump, so a
     * restored page overrides the intent's start page.
     */
    protected void onDocumentLoaded(boolean success, Bundle savedInstanceState) {
        if (!success) {
            finish();
            return;
        }

        // Initialize double pages
        spreads = portrait ? buildSimpleSpreads(document) : buildSpreads(document);

        if (pageRenderer == null)
            pageRenderer = new TileManager(getPdfDirectory(), computeCacheBudget(), computeBitmapLimit());

        PdfView.clearOverlayView();
        pagerAdapter = new SpreadPagerAdapter(savedInstanceState);
        pager.setAdapter(pagerAdapter);
        overlay = createOverlay();
        pageRenderer.requestAllThumbs();

        // The start page comes from the logical index extra, then the raw index extra, and
        // otherwise raw page 0.
        if (getIntent() != null) {
            // Restore visible page from intent
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
                goToLogicalPage(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
            else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
                goToRawPage(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
            else
                goToRawPage(new int[]{0}, false);
            logPageView();
        }
        stateReady = true;
        if (pendingState != null) {
            // Restore state
            onRestoreInstanceState(pendingState);
            pendingState = null;
        }

        if (overlay != null)
            overlay.syncSelection();

        // The overlay selection is synced again one second later, with errors ignored, to pick up
        // bookmark data that arrives after setup.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    overlay.syncSelection();
                } catch (Throwable t) {
                }
            }
        }, 1000L);
        onOverlayToggled(success);
    }

    /**
     * One spread per part, with logical numbering carried forward from each spread's
     * getNextPageNumber.
     */
    protected List<PdfViewPage> buildSimpleSpreads(PdfDocument document) {
        List<PdfViewPage> result = new ArrayList<PdfViewPage>();
        int logicalPageNr = 0;
        for (int i = 0; i < document.getPageCount(); i++) {
            PagePart pp = document.getPart(i);
            PdfViewPage spread = new PdfViewPage(pp, logicalPageNr);
            result.add(spread);
            logicalPageNr = spread.getNextPageNumber();
        }
        return result;
    }

    /**
     * Pairs consecutive portrait pages, while the first page, the last page and landscape pages
     * stay single; with getLandscape50Zoom every page is single. Example: six portrait pages give
     * [0], [1,2], [3,4], [5]; five give [0], [1,2], [3,4].
     */
    protected List<PdfViewPage> buildSpreads(PdfDocument document) {
        List<PdfViewPage> result = new ArrayList<PdfViewPage>();
        int logicalPageNr = 0;
        for (int i = 0; i < document.getPageCount(); i++) {
            PagePart p1 = document.getPart(i);
            PdfViewPage spread = null;
            if (getLandscape50Zoom()) {
                spread = new PdfViewPage(p1, logicalPageNr);
            } else if (p1.isLandscape() || i == 0 || i == document.getPageCount() - 1) {
                // First, last and landscape pages stay single
                spread = new PdfViewPage(p1, logicalPageNr);
            } else if (i >= document.getPageCount() - 1) {
                continue;
            } else {
                PagePart p2 = document.getPart(i + 1);
                if (p2.isPortrait()) {
                    spread = new PdfViewPage(p1, p2, logicalPageNr);
                    // Skips the partner page that was just paired.
                    ++i;
                } else {
                    // Treat as single
                    spread = new PdfViewPage(p1, logicalPageNr);
                }
            }
            result.add(spread);
            logicalPageNr = spread.getNextPageNumber();
        }
        return result;
    }
}
