/*
 * Shows the article media of one manifest page in a swipeable pager, one web view per article.
 * startArticleActivity passes the page's media as JSON, the selected index and the media directory
 * in intent extras. onCreate rebuilds the list with the selected article first, followed by the
 * page's other HTML and JSON articles. A single font size index picks which URL variant or
 * rendering size each fragment loads, and fragments compare the size they loaded with the
 * activity's and reload when they differ. The index survives through the saved instance state and
 * through preferences written on stop.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.media.HtmlTemplate;
import com.obnomex.p4p.media.MediaManifest;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.p4p.tracking.NoOpPageTracker;
import com.obnomex.p4p.tracking.PageTracker;
import com.obnomex.util.gui.PageIndicator;

import pay.res.AnalyticsEvents;
import pay.res.AnimIds;
import pay.res.BuildConfig;
import pay.res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Article Viewer Activity. To be applied with @see MediaManifest
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageIndicator.Listener, ViewPager.OnPageChangeListener {

    /**
     * Holds only its article index and reads the media list, font index and renderer from the host
     * activity when it loads, so it must be hosted by a PdfArticleViewActivity for the cast to
     * succeed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {
        /**
         * -1 matches no font index, so the first reloadIfFontChanged after the view is created
         * always loads.
         */
        protected int loadedFontSize = -1;
        protected int fragmentIdx = 0;
        protected WebView webView;

        /**
         * HTML media loads the URL chosen for the current font size, JSON media is rendered into
         * the view by the shared renderer, and other media types load nothing. Failures are
         * printed and not rethrown.
         */
        protected void loadArticle(int index) {
            try {
                PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();
                if (webView == null || act == null) {
                    return;
                }
                MediaManifest.Media m = act.articles.get(index);
                // The size is recorded before loading, so a failed load still counts as loaded at
                // this size and is not retried until the size changes.
                loadedFontSize = act.fontSizeIdx;

                if (m instanceof MediaManifest.ArticleHtmlMedia) {
                    String url = act.getArticleLabel(index);
                    webView.loadUrl(url);
                }
                else if (m instanceof MediaManifest.ArticleJsonMedia) {
                    act.getRenderer().loadToWebView((MediaManifest.ArticleJsonMedia) m, webView, loadedFontSize);
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }

        /**
         * Runs from onCreateView and from setPrimaryItem, so both a newly built page and a page
         * that becomes current after a font change show the current size.
         */
        protected void reloadIfFontChanged() {
            PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();
            if (act == null) {
                return;
            }
            if (loadedFontSize != act.fontSizeIdx) {
                loadArticle(fragmentIdx);}
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The index from saved state takes priority; otherwise it comes from the arguments set
            // by createArticleFragment.
            if (savedInstanceState != null) {
                fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else {
                fragmentIdx = getArguments().getInt("fragmentIdxARG");
            }
            // A new web view is created each time the view is built and destroyed in
            // onDestroyView.
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            // The hook runs before reloadIfFontChanged, so subclass settings are in place before
            // the first load.
            configureWebView();
            reloadIfFontChanged();
            return webView;
        }

        /** Called once the web view is created and set up, before the article loads. */
        public void configureWebView() {
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Nulling the field makes any later loadArticle on this fragment return early.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        @Override
        public void onSaveInstanceState(Bundle out) {
            super.onSaveInstanceState(out);
            out.putInt("fragmentIdxARG", fragmentIdx);
        }
    }

    public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return createArticleFragment(arg0);
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called as a page becomes current; the fragment recorded here is the one the font
            // buttons reload.
            super.setPrimaryItem(container, position, object);
            if (object != null) {
                currentFragment = (ArticleFragment) object;
                currentFragment.reloadIfFontChanged();
            }
        }

    }

    /**
     * Returns false when no reader or article activity class is configured. If a RuntimeException
     * occurs, one more attempt is made through startArticleFallback, which sends the intent
     * without the JSON.
     */
    public static boolean startArticleActivity(Activity launcher, MediaManifest.Media art, MediaManifest manifest) {
        if (PdfReader.getInstance() == null || PdfReader.getInstance().articleViewActivityClass == null) {
            return false;
        }
        Intent i = new Intent(launcher, PdfReader.getInstance().articleViewActivityClass);
        try {
            i.putExtra("pdfMediaJson", manifest.getMediaArray(art.getManifestPage()).toString());
            i.putExtra("pdfSelectedMediaIdx", art.getIndex());
            i.putExtra("pdfMediaDirPath", manifest.getBaseDir().getAbsolutePath());
            i.putExtra("pdfRawPageIdx", art.getManifestPage());
            launcher.startActivity(i);
            // The transition is applied unless the launcher is a reader activity whose
            // shouldInitialize returns false.
            if (!(launcher instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)launcher).shouldInitialize()) launcher.overridePendingTransition(AnimIds.articleOpenEnter, AnimIds.articleOpenExit);
            return true;
        } catch (Throwable ignore) {
            if (ignore instanceof RuntimeException) {
                if (startArticleFallback(launcher, i)) {
                    return true;
                }
            }
        }
        return  false;
    }

    private static boolean startArticleFallback(Activity launcher, Intent i) {
        try {
            // With this flag and no JSON extra, onCreate reads the media array for pdfRawPageIdx
            // from the manifest itself.
            i.putExtra("readPageDataFromMedia", true);
            i.removeExtra("pdfMediaJson");
            launcher.startActivity(i);
            if (!(launcher instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)launcher).shouldInitialize()) launcher.overridePendingTransition(AnimIds.articleOpenEnter, AnimIds.articleOpenExit);
            return true;
        } catch (Throwable ignore) {
        }
        return false;
    }

    @Override
    public View createIndicatorView(int arg0) {
        LayoutInflater inflater = LayoutInflater.from(this);
        return inflater.inflate(BuildConfig.pageIndicatorItemLayout, pagerContainer, false);
    }

    /**
     * Kept in step with the pager: onPageSelected updates the indicator and onIndicatorSelected
     * moves the pager.
     */
    protected PageIndicator pageSwiper;
    protected int pendingPageIdx = 0;
    /**
     * The page shown on resume; it is updated on every page selection and restored from saved
     * state.
     */
    protected int pendingArticleIdx = 0;

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // unused
    }

    @Override
    public void onPageSelected(int arg0) {
        pageSwiper.select(arg0, false);
        pendingArticleIdx = arg0;
        // The base implementation returns a new no-op tracker on each call.
        createNavigator().setPage(arg0);
    }

    public PdfArticleViewActivity.ArticleFragment newArticleFragment() {
        return new ArticleFragment();
    }

    /**
     * Passing the index in arguments lets the fragment recover it when the adapter recreates it.
     */
    public ArticleFragment createArticleFragment(int idx) {
        ArticleFragment fragment = newArticleFragment();
        Bundle b = new Bundle();
        b.putInt("fragmentIdxARG", idx);
        fragment.setArguments(b);
        return fragment;

    }

    /**
     * An index into zoomLabels, from 0 to 2; getArticleLabel maps 0 to the small URL, 1 to the
     * default and anything higher to the big one.
     */
    protected int fontSizeIdx = 1;
    protected SparseArray<String> titleCache = new SparseArray<String>();
    protected TextView titleView;
    protected ViewGroup pagerContainer;
    protected ViewPager viewPager;
    protected ArticlePagerAdapter pagerAdapter;
    protected String titleFormat;
    protected PdfArticleViewActivity.ArticleFragment currentFragment;
    /**
     * onBackPressed copies this into killProcessPending, and onDestroy then ends the process.
     */
    protected boolean killProcessOnExit = false;
    public static boolean processKillPending = false;
    protected boolean killProcessPending = false;
    protected boolean nightMode = true;

    public ArticlePagerAdapter createPagerAdapter() {
        return new ArticlePagerAdapter(getSupportFragmentManager());
    }

    /**
     * Its length sets the upper bound in incrementFontSize, and it is handed to the renderer.
     */
    protected String[] zoomLabels = {"100%", "130%", "160%"};


    public void layoutOnBackBtn(View v) {
        onBackPressed();
    }

    /**
     * Only the current page reloads here; other pages pick up the new size through
     * reloadIfFontChanged when they become current. Any exception, including one raised before a
     * page has become current, is swallowed, and the index keeps its new value.
     */
    public void layoutOnDecFontSize(View v) {
        try {
            if (decrementFontSize()) {
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable ignore) {
        }
    }

    public void layoutOnIncFontSize(View v) {
        try {
            if (incrementFontSize()) {
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Static, so one renderer built with the font index of the first activity is reused by later
     * ones while their media directory stays the same.
     */
    protected static HtmlTemplate sharedRenderer;
    /**
     * The directory the shared renderer was built for; a different mediaDir makes getRenderer
     * build a new one.
     */
    private static File sharedRendererDir;
    protected int startPageIdx;
    protected int rawPageIdx;
    protected JSONArray articleJson;
    protected MediaManifest mediaSet;
    protected File mediaDir;
    protected List<MediaManifest.Media> articles;

    /**
     * The renderer captures the font index current at creation.
     */
    protected HtmlTemplate createRenderer() {
        return new HtmlTemplate(getCustomTemplateFile(), mediaDir, zoomLabels, fontSizeIdx);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Returns whether the index changed, so callers reload only on a real change; 0 is the floor.
     */
    protected boolean decrementFontSize() {
        if (fontSizeIdx > 0) {
            fontSizeIdx -=1;
            return true;
        }
        return false;
    }

    /**
     * Hook for custom article sets; returning false makes onCreate close the activity.
     */
    protected boolean handleCustomSet(List<MediaManifest.Media> articles, Intent arguments) {
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        if (shouldInitialize()) overridePendingTransition(AnimIds.articleCloseEnter, AnimIds.articleCloseExit);
        killProcessPending = killProcessOnExit;
    }

    @SuppressWarnings("deprecation")
    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);
        try {
            fontSizeIdx = savedInstanceState != null ? savedInstanceState.getInt("mSize", 1) : loadFontSize();
            articles = new ArrayList<MediaManifest.Media>();
            mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
            mediaSet = MediaStore.loadManifest(mediaDir);

            String json = getIntent().getStringExtra("pdfMediaJson");
            rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
            boolean fetchFromSet = getIntent().getBooleanExtra("readPageDataFromMedia", false);
            // Missing JSON gives an empty array, which is replaced by the manifest's media for
            // rawPageIdx when the fallback flag is set.
            articleJson = json == null ? new JSONArray() : new JSONArray(json);
            if (json == null && fetchFromSet) {
                articleJson = mediaSet.getMediaArray(rawPageIdx);
            }
            List<MediaManifest.Media> mediaArray = mediaSet.parseMedia(articleJson, rawPageIdx);
            //custom set of articles
            if (getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
                if (handleCustomSet(articles, getIntent())) {
                    pendingArticleIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                } else {
                    layoutOnBackBtn(null);
                }
            } else {
                // In this branch pendingArticleIdx stays 0, because the selected article is moved
                // to index 0.
                int startIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                // The selected media is put first whatever its type, and the rest keep their order
                // but only article types remain. Example: media [a0, x1, a2], where x1 is neither
                // type, with index 2 selected gives [a2, a0].
                MediaManifest.Media start = mediaArray.remove(startIdx);
                startPageIdx = start.getPage();
                articles.add(start);

                for (int i = 0; i < mediaArray.size(); i++) {
                    MediaManifest.Media m = mediaArray.get(i);
                    if (m instanceof MediaManifest.ArticleHtmlMedia || m instanceof MediaManifest.ArticleJsonMedia) {
                        articles.add(m);
                    }
                }
            }
            // Saved state overrides the index chosen above.
            if (savedInstanceState != null) {
                pendingArticleIdx = savedInstanceState.getInt("artIdx", 0);
            }
            setupViews(savedInstanceState);
        } catch (Throwable e) {
            Log.e("PDF", "Error launching article act", e);
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set only after a back press in an activity started with killProcessOnExit.
        if (killProcessPending) {
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        createNavigator().reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 0 is where a fresh adapter starts, so only other indexes move the pager; false
        // turns off the smooth scroll.
        if (pendingArticleIdx > 0) {
            viewPager.setCurrentItem(pendingArticleIdx, false);
        }
        createNavigator().setPage(pendingArticleIdx);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSize", fontSizeIdx);
        // The pager's own saving is disabled in setupViews, so this value is what restores the
        // position.
        outState.putInt("artIdx", viewPager.getCurrentItem());
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveFontSize(fontSizeIdx);
    }

    protected int getArticleCount() {
        return articles.size();
    }

    /**
     * Returns null for media that is not HTML; JSON media is rendered by the renderer instead.
     */
    protected String getArticleLabel(int i) {
        if (articles.get(i) instanceof MediaManifest.ArticleHtmlMedia) {
            switch (fontSizeIdx) {
                case 0 : return ((MediaManifest.ArticleHtmlMedia)articles.get(i)).getSmallUrl();
                case 1 : return ((MediaManifest.ArticleHtmlMedia)articles.get(i)).getDefaultUrl();
                default : return ((MediaManifest.ArticleHtmlMedia)articles.get(i)).getBigUrl();
            }
        }
        return null;
    }

    protected HtmlTemplate getRenderer() {
        // The renderer is rebuilt when there is none or mediaDir differs. Clearing it first means
        // a failed creation leaves null, not a renderer for another directory, and the reader is
        // then closed.
        if (sharedRenderer == null || !mediaDir.equals(sharedRendererDir)) {
            try {
                sharedRenderer = null;
                sharedRenderer = createRenderer();
                sharedRendererDir = mediaDir;
            } catch (Throwable ignore) {
                ignore.printStackTrace();
                closeReader();
            }
        }
        return sharedRenderer;
    }

    public List<MediaManifest.Media> getArticles() {
        return articles;
    }

    @Override
    public void onIndicatorSelected(int arg0) {
        viewPager.setCurrentItem(arg0);
    }

    protected int getStartPageIdx() {
        return startPageIdx;
    }

    public MediaManifest getMediaSet() {
        return mediaSet;
    }

    public PageTracker createNavigator() {
        return new NoOpPageTracker();
    }

    /**
     * With three labels the ceiling is 2.
     */
    protected boolean incrementFontSize() {
        if (fontSizeIdx < zoomLabels.length - 1) {
            fontSizeIdx += 1;
            return true;
        }
        return false;
    }

    /**
     * Falls back to 1 when the preference is unset or cannot be read.
     */
    protected int loadFontSize() {
        try {
            SharedPreferences pfMgr = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
            return pfMgr.getInt("pdfAvFontSize", 1);
        } catch (Throwable ignore) {
        }
        return 1;
    }

    /**
     * Override to change the layout
     */
    protected void setupViews(Bundle savedInstanceState) {
        // Skipped when finishing, for example after a custom set was rejected in onCreate.
        if (isFinishing()) {
            return;
        }
        setContentView(BuildConfig.articleViewLayout);
        nightMode = App.getInstance().isTabletDevice();
        pagerContainer = findViewById(ViewIds.pageIndicatorContainer);


        pageSwiper = new PageIndicator(pagerContainer, this, getArticleCount());

        if (savedInstanceState != null) {
            pageSwiper.select(savedInstanceState.getInt("artIdx", 0), false);
        }
        titleView = findViewById(ViewIds.articleTitle);
        titleFormat = getString(AnalyticsEvents.articlePageTitle);
        // The title uses the start article's page number; for custom sets startPageIdx is never
        // assigned, so it stays 0.
        if (titleView != null) titleView.setText(String.format(titleFormat, getStartPageIdx()));

        pagerAdapter = createPagerAdapter();
        viewPager = findViewById(ViewIds.articlePager);
        // Stops the pager from restoring its own state, leaving the saved artIdx in charge.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    protected void saveFontSize(int fontSizeIdx) {
        try {
            SharedPreferences pfMgr = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
            SharedPreferences.Editor p = pfMgr.edit();
            p.putInt("pdfAvFontSize", fontSizeIdx);
            // commit writes synchronously before onStop returns.
            p.commit();
        } catch (Throwable ignore) {
        }
    }


}
