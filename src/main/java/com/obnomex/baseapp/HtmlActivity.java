/*
 * Runs the HTML reader for one issue. Once the table of contents loads, it builds a row of section
 * tabs and restores or opens an article. It then switches the pager between a section-level
 * adapter (HtmlPagerAdapter, one page per section) and an article-level adapter (HtmlPageAdapter,
 * one page per article). Every page change, history pop and orientation change ends in updateUi.
 * That call shows either the section bars or the article buttons, and records the current page,
 * index, article and section. Link taps go through handleUrl. Speech, bookmark and font events
 * arrive through EventPoster registrations made in onResume, and they are ignored while the
 * activity is paused.
 */
package com.obnomex.baseapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.baseapp.HtmlSection.HtmlArticle;
import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.HtmlReaderController;
import com.obnomex.html.WebViewPagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.ui.ClickListenerHost;
import com.obnomex.uilib.RateAppPrompt;
import com.obnomex.util.speech.TtsSpeaker;

import de.rponline.smartphone.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HtmlActivity extends HtmlReaderActivity implements View.OnClickListener, EventReceiver, ClickListenerHost {

  /**
   * One tab in the section row. The constructor inflates the tab, sets its title and adds it to
   * the container, and a tap on the tab opens its section.
   */
  class RessortItemHolder implements View.OnClickListener {
    HtmlSection ressort;
    View itemView;
    TextView titleView;

    public RessortItemHolder(ViewGroup container, HtmlSection ressort) {
      this.ressort = ressort;
      // Inflating without attaching takes layout params from the container, and the view is added
      // explicitly once the listener and text are set.
      itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.reader_ressort_item, container, false);
      itemView.setOnClickListener(this);
      titleView = (TextView) itemView.findViewById(R.id.readerRessortItemText);
      // Upper-casing uses German locale rules, so the tab text does not depend on the device
      // locale.
      titleView.setText(this.ressort.getTypeName().toUpperCase(Locale.GERMAN));
      container.addView(itemView);
    }

    /**
     * Only an activated tab is scrolled into view; deactivating a tab leaves the scroll position
     * alone.
     */
    public void setActive(boolean active) {
      titleView.setActivated(active);
      if (active) {
        // Posted so the measurement runs after layout has set the item's left and right edges.
        // Example: an item spanning 300..500 in a 400 px wide scroller has its centre at 400 and
        // the scroller centre at 200, so it scrolls to 200.
        navScroll.post(new Runnable() {
          @Override public void run() {
            int centerX = (itemView.getLeft() + itemView.getRight()) / 2;
            int parentCenterX = navScroll.getWidth() / 2;
            int scrollX = centerX - parentCenterX;
            navScroll.smoothScrollTo(scrollX + 0, 0);
          }
        });
      }
    }

    @Override
    public void onClick(View v) {
      openRessort(ressort);
    }
  }


  /**
   * Fades and offsets the page that is leaving to the left and leaves the incoming page untouched.
   * When a page is outside the swipe range, it snaps the top bar and the section bar to exact
   * positions.
   */
  public class ArticlePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
      int pageWidth = screenWidth;
      // Alpha falls linearly with distance from the centre. Example: position -0.25 gives 0.75,
      // and position -1 or beyond gives 0.
      float menuAlpha = 1 - Math.min(1, Math.abs(position));
      if (position < 0 && position >= -1) {
        page.setAlpha( menuAlpha );
        // For position in [-1, 0), -min(1, position) equals -position, so the shift is pageWidth *
        // -position / 2. Example: with width 1080 and position -0.5, the page is moved +270 px, so
        // it trails the swipe at half speed.
        page.setTranslationX(pageWidth * -Math.min(1, position) / 2);
      } else if (position > 0 && position <= 1) {
        page.setAlpha( 1 );
        page.setTranslationX(0);
        page.postInvalidate();
      } else {
        page.setAlpha(1);
        page.setTranslationX(0);
        page.postInvalidate();
        // Offsets within 10 px of 0, -width or +width are snapped exactly. Example with width
        // 1080: -1075 is below -1070, so it becomes -1080; 6 becomes 0.
        float topBarTx = topBar.getTranslationX();
        if (Math.abs(topBarTx) < 10)
          topBarTx = 0;
        else if (topBarTx < -pageWidth + 10)
          topBarTx = -pageWidth;
        else if (topBarTx > pageWidth - 10)
          topBarTx = pageWidth;
        topBar.setTranslationX(topBarTx);
        if (ressortBar != null)
          ressortBar.setTranslationX(topBarTx);
      }
      // At the resting positions any partial transform is cleared, so a settled page is always
      // opaque and unshifted. This also undoes the alpha of 0 that the first branch gives position
      // -1.
      if (position == -1 || position == 0 || position == 1) {
        page.setTranslationX(0);
        page.setAlpha(1f);
      }
    }
  }

  /**
   * Filled from the intent extra in openArticleFromIntent.
   */
  protected String articlePathToOpen = null;

  /**
   * Display width in pixels, read in onCreate and again on every configuration change; the page
   * transformer scales its offsets by it.
   */
  private int screenWidth;

  /**
   * The full-screen view handed over by a WebView through onShowCustomView. It is kept with its
   * callback so that onHideCustomView can remove it and report the hide.
   */
  protected View customView;
  protected ViewGroup fullScreenLayer;
  protected WebChromeClient.CustomViewCallback customViewCallback;
  protected HtmlActivityPlaceholder helper;
  protected WebView displayedWebView = null;
  /**
   * Last orientation seen: 0 until onCreate reads the configuration. updateTopBarLayout treats any
   * value other than portrait as the landscape layout.
   */
  private int orientation = 0;
  protected TextView regionNameView;
  protected TextView issueDateView;
  /**
   * The LC views are looked up only on phones in createPager, so they stay null on other devices;
   * updateTopBarLayout, which uses them, also runs only on phones.
   */
  protected TextView regionNameViewLC;
  protected TextView issueDateViewLC;
  protected FontSizeChooser fontController;
  protected View topBar;
  protected View ressortBar;
  protected ViewGroup ressortsContainer;
  protected View topBarLogo;
  protected View topBarLogoLC;
  protected View topBarLogoAlias;
  protected View backButton;
  protected View shareButton;
  protected View bookmarkButton;
  protected View speechButton;
  protected View fontSizeButton;
  protected View fontSizeSettings;
  protected View closeFontOverlay;
  /**
   * Created lazily by formatIssueDate and reused afterwards.
   */
  protected SimpleDateFormat dateFormat = null;
  protected HorizontalScrollView navScroll;
  /**
   * One holder per section, in the order of getSections(). The list is rebuilt in onContentReady
   * and scanned by updateRessortItems.
   */
  protected List<RessortItemHolder> ressortItems = new ArrayList<RessortItemHolder>();
  protected LinearLayoutManager ressortLayoutManager;

  protected TextWatcher searchWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (s.toString().length() > 2) {
        getIssueData().getNavigator();
        throw null;
      }
    }
  };
  /**
   * Assigned only through the evTtsInitDone event, because TtsSpeaker.create(...).initialize()
   * returns nothing that is kept here. A null value keeps the speech button hidden and makes a tap
   * on it do nothing.
   */
  protected TtsSpeaker ttsPlayer;
  boolean firstLoad = true;
  /**
   * Gate for uiEvent: it is true between onResume and onPause.
   */
  private boolean resumed;

  public class HtmlActivityPlaceholder {
  }

  /**
   * Acts only when the current page is locked. It sets the page visible exactly when the page has
   * no content, then refreshes the bar. runOnUiThread runs at once on the UI thread and posts
   * otherwise, so the refresh works from any caller thread.
   */
  private void toggleBookmark() {
    final com.obnomex.html.HtmlPageAdapter page = getCurrentPage();
    final int index = page.getCurrentPage();
    if (page.isPageLocked(index)) {
      page.setPageVisible(index, !page.hasPageContent(index));
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          updateUi(page, index);
        }
      });
    }
  }

  /**
   * The pattern comes from a string resource and uses the German locale. The formatter is built on
   * the first call and reused afterwards.
   */
  private String formatIssueDate(Date date) {
    if (dateFormat == null)
      dateFormat = new SimpleDateFormat(getString(R.string.readerIssueDateFormat), Locale.GERMAN);
    return dateFormat.format(date);
  }

  /**
   * Reports a text-to-speech play to analytics with the article id, title, section name, issue
   * release date, product group name and the format label "HTML".
   */
  private void logArticleOpened(HtmlArticle article) {
    AnalyticsTracker.INSTANCE.trackTextToVoicePlay(article.getId(), article.getTitle(), article.getSection().getTypeName(), getReleaseDate(), BaseApp.getInstance().getGroupName(getGroupId()), "HTML");
  }

  @Override
  protected HtmlReaderController createController(ProductGroup group, Issue issue, String mainFile) {
    // getIssueData casts the controller back to HtmlTocLoader, so this factory and that cast must
    // stay in step.
    return new HtmlTocLoader(issue, this, mainFile, "content.xml");
  }

  /**
   * Runs after the table of contents has loaded; a failed load changes nothing here. An issue
   * without sections closes the activity.
   */
  @Override protected void onContentReady(boolean success) {
    if (success) {
      List<HtmlSection> sections = getIssueData().getSections();
      if (sections.isEmpty()) {
        finish();
        return;
      }
      // Views and holders are both cleared first, so a repeated call does not duplicate the tabs.
      ressortsContainer.removeAllViews();
      ressortItems.clear();
      for (int i = 0; i < sections.size(); i++)
        ressortItems.add(new RessortItemHolder(ressortsContainer, sections.get(i)));
      // handleUrl iterates this set, so it is null until this point.
      externalSchemes = BaseApp.getInstance().createSet();
      // A cloud bookmark takes priority. The article named in the intent is tried only when there
      // is no bookmark to restore, and in that case the bar is refreshed for whatever page is
      // current.
      if (!restoreLastArticle()) {
        openArticleFromIntent();
        updateUi(getCurrentPage(), pager.getCurrentItem());
      }
      // Posted, so the background changes after the current layout pass.
      pager.post(new Runnable() {
        @Override
        public void run() {
          pager.setBackgroundColor(Color.BLACK);
        }
      });
      // Starts speech setup when no speaker exists yet; the ready speaker arrives later through
      // evTtsInitDone.
      if (ttsPlayer == null)
        TtsSpeaker.create(this, "DEU").initialize();
    }
  }

  @Override
  public boolean goBack() {
    // The bar is refreshed only when the superclass actually went back.
    if (super.goBack()) {
      com.obnomex.html.HtmlPageAdapter page = getCurrentPage();
      updateUi(page, page.getCurrentPage());
      return true;
    }
    return false;
  }

  @Override
  public boolean popHistory(int index) {
    boolean popped = super.popHistory(index);
    // The bar is refreshed only when the popped index is the pager's current item.
    if (popped && index == pager.getCurrentItem()) {
      com.obnomex.html.HtmlPageAdapter page = getCurrentPage();
      updateUi(page, page.getCurrentPage());
    }
    return popped;
  }

  /**
   * Dispatches on the identity of the tapped view against the fields wired in createPager.
   */
  @Override public void onClick(View v) {
    if (v == backButton) {
      onBackPressed();
    } else if (v == shareButton) {
      final com.obnomex.html.HtmlPageAdapter page = getCurrentPage();
      if (page == null)
        return;
      final int pageIndex = page.getCurrentPage();
      if (page.hasBookmark(pageIndex)) {
        page.canShowPage(pageIndex);
      }
    } else if (v == bookmarkButton) {
      toggleBookmark();
    } else if (v == speechButton) {
      // Speech taps are ignored until the speaker has been handed over.
      if (ttsPlayer == null)
        return;
      // An existing utterance is toggled between pause and play. Analytics are reported only when
      // playback starts, not when it pauses.
      if (ttsPlayer.getCurrentUtterance() != null) {
        if (ttsPlayer.getCurrentUtterance().isSpeaking()) {
          ttsPlayer.getCurrentUtterance().pause();
        } else {
          ttsPlayer.getCurrentUtterance().play();
          logArticleOpened(((HtmlPageAdapter) getCurrentPage()).getCurrentArticle());
        }
      } else if (getCurrentPage() instanceof HtmlPageAdapter) {
        HtmlPageAdapter pageAdapter = (HtmlPageAdapter) getCurrentPage();
        String textToRead = pageAdapter.getArticleText(pageAdapter.getCurrentPage());
        ttsPlayer.speak(textToRead, pageAdapter.getCurrentArticle().getId());
        ttsPlayer.getCurrentUtterance().play();
        logArticleOpened(((HtmlPageAdapter) getCurrentPage()).getCurrentArticle());
      }
    } else if (v == fontSizeButton || v == closeFontOverlay) {
      boolean visible = fontSizeSettings.getVisibility() == View.VISIBLE;
      fontSizeSettings.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Looks up the fragment placed in the full-screen container; onBackPressed removes it before
   * falling back to the superclass.
   */
  public Fragment findFullScreenFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.fullScreenLayer);
  }

  /**
   * The view is removed before the callback is told, and both fields are cleared, so a second call
   * does nothing.
   */
  @Override public void onHideCustomView() {
    if (customView != null)
      fullScreenLayer.removeView(customView);
    if (customViewCallback != null)
      customViewCallback.onCustomViewHidden();
    customView = null;
    customViewCallback = null;
  }

  public HtmlTocLoader getIssueData() {
    return (HtmlTocLoader) controller;
  }

  /**
   * Three cases. If the article adapter already holds the section, the pager jumps without
   * animation. If an article adapter for another section is shown, it is replaced through
   * showPage. From the section pager, a new article adapter is added with pushPage, which shifts
   * the index by the section offset. If the article is not in the list, indexOf yields -1 and that
   * value is passed on.
   */
  public void openArticle(HtmlArticle article) {
    com.obnomex.html.HtmlPageAdapter page = getCurrentPage();
    HtmlSection ressort = article.getSection();
    if (page instanceof HtmlPageAdapter) {
      HtmlPageAdapter ap = (HtmlPageAdapter) page;
      if (ap.containsSection(ressort)) {
        // The index comes from the adapter's whole article list, not from the section, because the
        // adapter is built with every section.
        int index = ap.articles.indexOf(article);
        pager.setCurrentItem(index, false);
        pager.postInvalidate();
      } else
        showPage(new HtmlPageAdapter(getIssueData(), ressort, getIssueData().getSections()), ressort.articles.indexOf(article));
    } else
      pushPage(new HtmlPageAdapter(getIssueData(), ressort, getIssueData().getSections()), ressort.articles.indexOf(article));
  }

  /**
   * From an article page, this pops history to the section's index. On the section pager, it moves
   * to that section and animates only between neighbours. Example: from 2 to 3 it animates, from 2
   * to 5 it jumps, and from 2 to 2 nothing happens.
   */
  public void openRessort(HtmlSection ressort) {
    com.obnomex.html.HtmlPageAdapter page = getCurrentPage();
    if (page instanceof HtmlPageAdapter) {
      popHistory(ressort.getIndex());
    } else {
      HtmlPagerAdapter pa = (HtmlPagerAdapter) page;
      int delta = Math.abs(pa.getCurrentPage() - ressort.getIndex());
      boolean animate = delta == 1;
      if (pa.getCurrentPage() != ressort.getIndex()) {
        pager.setCurrentItem(ressort.getIndex(), animate);
        pager.postInvalidate();
      }
    }
  }

  @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
    return true;
  }

  /**
   * URL prefixes sent to outside apps; filled in onContentReady.
   */
  protected Set<String> externalSchemes;

  /**
   * Tries the cases in a fixed order: external schemes, then local file links, mailto, the modal
   * browser and market links. It returns true when the link was consumed and false when the caller
   * should load it itself.
   */
  public boolean handleUrl(String url, HtmlSection ressort, HtmlArticle article, boolean inModalBrowser) {
    // The first matching prefix wins. A failure to start the activity is swallowed, and the link
    // still counts as handled.
    for (String scheme : externalSchemes) {
      if (url.startsWith(scheme)) {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          getIssueData().getActivity().startActivity(i);
        } catch (Throwable t) {
        }
        return true;
      }
    }

    // override some links to jump to the matching ressort or article
    if (url.startsWith("file://")) {
      List<HtmlSection> htmlRessorts = getIssueData().sections;
      if (htmlRessorts != null && !htmlRessorts.isEmpty()) {
        for (int i = 0; i < htmlRessorts.size(); i++) {
          HtmlSection rsrt = htmlRessorts.get(i);
          // A file URL ending in a section's title opens that section. The section title is
          // checked before that section's article paths, and earlier sections win over later ones.
          if (url.endsWith(rsrt.getTitle())) {
            openRessort(rsrt);
            return true;
          } else {
            List<HtmlArticle> ressortArticles = rsrt.getArticles();
            if (ressortArticles != null && !ressortArticles.isEmpty()) {
              for (int j = 0; j < ressortArticles.size(); j++) {
                HtmlArticle ra = ressortArticles.get(j);
                if (url.endsWith(ra.getPath())) {
                  openArticle(ra);
                  return true;
                }
              }
            }
          }
        }
      }
    }

    // On success the link is consumed. Without a mail app, a dialog is shown and the URL falls
    // through to the later checks, none of which match mailto, so the method ends by returning
    // false.
    if (url.startsWith("mailto:")) {
      Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
      sendIntent.setType("message/rfc822");
      sendIntent.setData(Uri.parse(url));
      try {
        getIssueData().getActivity().startActivity(sendIntent);
        return true;
      } catch (ActivityNotFoundException e) {
        getIssueData().getActivity().showDialog(0, R.string.noEmailAppFound, R.string.OK, null);
      }
    }

    // Taken for the app's modal-browser scheme, and for http or https links when the caller is in
    // the modal browser.
    if (url.startsWith("obnomex://modal-browser") || ((url.startsWith("http://") || url.startsWith("https://")) && inModalBrowser)) {
      try {
        if (url.startsWith("obnomex")) {
          // the target URL is passed encoded in the query
          Uri urlData = Uri.parse(url);
          String fallbackUrl = urlData.getQueryParameter("url");
          String mobileUrl = urlData.getQueryParameter("mobileUrl");
          // A phone prefers the url parameter and falls back to mobileUrl; other devices prefer
          // mobileUrl and fall back to url.
          String baseUrl = BaseApp.getInstance().isPhone() ? (fallbackUrl != null ? fallbackUrl : mobileUrl) : (mobileUrl != null ? mobileUrl : fallbackUrl);
          // If both parameters are missing, url becomes null, nothing is started and the link
          // still counts as handled.
          url = baseUrl;
          if (baseUrl != null) {
            String absURL = new String(Base64.decode(baseUrl, Base64.DEFAULT));
            if (absURL.startsWith(".")) {
              File htmlRoot = null;
              if (article == null)
                htmlRoot = ressort.getDirectory();
              else
                htmlRoot = article.getFile().getParentFile();
              File url2File = new File(htmlRoot, absURL.substring(1));
              url = "file://" + url2File.getAbsolutePath();
            } else {
              url = absURL;
            }
          }
          // The target opens in the in-app browser; the WebView must not load the link itself.
          if (url != null)
            InappBrowserActivity.start(this, url, null, true);
          return true;
        }

        // A tapped http(s) link returns false, so the WebView loads it. An exception returns true
        // instead.
        if (url != null)
          return false;
      } catch (Throwable t) {

      }
      return true;
    }

    // Store links open in a new task. Failures are swallowed, and the link always counts as
    // handled.
    if (url.startsWith("market://")) {
      try {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      } catch (Throwable t) {
      }
      return true;
    }
    // The URL matched no case and is left to the caller.
    return false;
  }

  public boolean isResumed2() {
    return resumed;
  }

  /**
   * Builds a fresh article adapter over all sections and adds it on the UI thread. articleIndex is
   * local to the section, and pushPage converts it to the adapter-wide position.
   */
  public void openArticleInPager(final HtmlSection ressort, final int articleIndex) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        HtmlPageAdapter pa = new HtmlPageAdapter(getIssueData(), ressort, getIssueData().getSections());
        pushPage(pa, articleIndex);
      }
    });
  }

  /**
   * Reads the article path from the intent and compares its ending with each article path, in
   * section order and then article order. The first match is opened.
   */
  public boolean openArticleFromIntent() {
    articlePathToOpen = getIntent().getStringExtra("extraArticlePathToOpen");
    if (articlePathToOpen == null) {
      return false;
    }
    getCurrentPage();
    for (int i = 0; i < getIssueData().sections.size(); i++) {
      HtmlSection ressort = getIssueData().sections.get(i);
      for (int j = 0; j < ressort.getArticles().size(); j++) {
        HtmlArticle a = ressort.getArticles().get(j);
        if (articlePathToOpen.endsWith(a.getPath())) {
          openArticleInPager(ressort, j);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Restores from the cloud bookmark, whose page index is used as a section index. If that index
   * is in range and above 0, the section is searched first. Otherwise, or on a miss, every section
   * is scanned by article id. Example: page index 0 skips the first search, and the full scan
   * finds the article.
   */
  public boolean restoreLastArticle() {
    String id = null;
    int currentItem = 0;
    if (cloudBookmark != null && cloudBookmark.getArticleId() != null) {
      currentItem = cloudBookmark.getPageIndex();
      id = cloudBookmark.getArticleId();
    }

    if (id == null)
      return false;

    // Only the section pager is moved; an article page keeps its position.
    if (getCurrentPage() instanceof HtmlPagerAdapter) {
      pager.setCurrentItem(currentItem, false);
    }
    if (currentItem > 0 && currentItem < getIssueData().sections.size()) {
      HtmlSection ressort = getIssueData().sections.get(currentItem);
      for (int i = 0; i < ressort.getArticles().size(); i++) {
        if (ressort.getArticles().get(i).getId().equals(id)) {
          openArticleInPager(ressort, i);
          return true;
        }
      }
    }
    for (int i = 0; i < getIssueData().sections.size(); i++) {
      HtmlSection ressort = getIssueData().sections.get(i);
      for (int j = 0; j < ressort.getArticles().size(); j++) {
        HtmlArticle a = ressort.getArticles().get(j);
        if (a.getId().equals(id)) {
          openArticleInPager(ressort, j);
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Any page change stops speech, so the speaker never reads a page that is no longer shown. The
   * bar refresh is posted so that it reads the pager's settled state.
   */
  @Override public void onPageSelected(int state) {
    if (ttsPlayer != null && ttsPlayer.getCurrentUtterance() != null)
      ttsPlayer.stopSpeaking();
    pager.post(new Runnable() {
      @Override public void run() {
        com.obnomex.html.HtmlPageAdapter page = getCurrentPage();
        updateUi(page, page.getCurrentPage());
      }
    });
    try {
      // If no child exists at that position, getChildAt returns null and the exception that
      // follows is swallowed.
      int currentItem = pager.getCurrentItem();
      View currentView = pager.getChildAt(currentItem);
      currentView.setAlpha(1f);
    } catch (Throwable _t) {

    }
    pager.postInvalidate();
  }

  /**
   * Returns null, without setting a layout, when there is no app state. Otherwise it inflates the
   * reader, sets a cancelled result as the default, wires all bars and buttons, and returns the
   * pager.
   */
  @Override protected ViewPager createPager() {
    if (App.getInstance().getAppState() == null)
      return null;
    setContentView(R.layout.html_reader_activity);
    setResult(RESULT_CANCELED);
    ViewPager pager = (ViewPager) findViewById(R.id.htmlViewPager);
    pager.setPageTransformer(false, new ArticlePageTransformer());
    fullScreenLayer = (ViewGroup) findViewById(R.id.fullScreenLayer);
    topBar = findViewById(R.id.inclReaderTopBar);
    ressortBar = findViewById(R.id.inclReaderRessortBar);
    topBarLogo = findViewById(R.id.readerTopBarLogo);
    topBarLogoLC = findViewById(R.id.readerTopBarLogoLC);
    // Uses the same id as topBarLogo, so both fields refer to one view.
    topBarLogoAlias = findViewById(R.id.readerTopBarLogo);
    backButton = findViewById(R.id.navigationBarBackBtn);
    backButton.setOnClickListener(this);
    shareButton = findViewById(R.id.navigationBarShareBtn);
    shareButton.setOnClickListener(this);
    bookmarkButton = findViewById(R.id.navigationBarBookmarkBtn);
    bookmarkButton.setOnClickListener(this);
    speechButton = findViewById(R.id.navigationBarSpeechBtn);
    speechButton.setOnClickListener(this);
    fontSizeButton = findViewById(R.id.navigationBarFontSizeBtn);
    fontSizeButton.setOnClickListener(this);
    fontSizeSettings = findViewById(R.id.htmlArticleFontSizeSettings);
    closeFontOverlay = findViewById(R.id.closeFontOverlay);
    closeFontOverlay.setOnClickListener(this);
    regionNameView = (TextView) findViewById(R.id.readerRegionName);
    regionNameView.setText("Ausgabe " + BaseApp.getInstance().getGroupTitle(App.getInstance().getAppState().getPrefs().findIssueById(getGroupId())));
    issueDateView = (TextView) findViewById(R.id.readerIssueDate);
    issueDateView.setText(formatIssueDate(getReleaseDate()));
    // The landscape variants of the labels exist only in the phone layout.
    if (BaseApp.getInstance().isPhone()) {
      regionNameViewLC = (TextView) findViewById(R.id.readerRegionNameLC);
      regionNameViewLC.setText("Ausgabe " + BaseApp.getInstance().getGroupTitle(App.getInstance().getAppState().getPrefs().findIssueById(getGroupId())));
      issueDateViewLC = (TextView) findViewById(R.id.readerIssueDateLC);
      issueDateViewLC.setText(formatIssueDate(getReleaseDate()));
    }
    ressortsContainer = (ViewGroup) findViewById(R.id.readerTopBarRessortsContainer);
    navScroll = (HorizontalScrollView) findViewById(R.id.readerTopBarNavScroll);
    ressortLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    ressortLayoutManager.setStackFromEnd(true);
    fontController = new FontSizeChooser(fontSizeSettings);
    return pager;
  }

  /**
   * Stops and shuts down the speaker. A new speaker is started in onResume and replaces this one
   * once evTtsInitDone arrives.
   */
  @Override protected void onPause() {
    super.onPause();
    resumed = false;
    if (ttsPlayer != null) {
      ttsPlayer.stopSpeaking();
      ttsPlayer.shutdown();
    }
    if (getCurrentPage() instanceof HtmlPageAdapter) {
      HtmlPageAdapter pageAdapter = (HtmlPageAdapter) getCurrentPage();
      pageAdapter.trackArticleClose();
    }
  }

  /**
   * Registers for the five events that uiEvent handles, then starts speech setup again.
   */
  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    EventPoster.register("eventArticleActionBookmark", this);
    EventPoster.register("evTtsInitDone", this);
    EventPoster.register("evTtsSynthetizerPlaybackStarted", this);
    EventPoster.register("evTtsSynthetizerPlaybackStopped", this);
    EventPoster.register("evFontSizeChanged", this);
    TtsSpeaker.create(this, "DEU").initialize();
  }

  /**
   * Called from applyUiState on every refresh of an article page, not only when the article
   * changes.
   */
  public void onArticleChanged(HtmlArticle a) {

  }

  /**
   * Adds the section's offset, turning a section-local article index into the adapter-wide
   * position before the superclass and the bar see it. Example: offset 12 and index 3 give 15.
   */
  @Override
  public void pushPage(com.obnomex.html.HtmlPageAdapter page, int index) {
    if (page instanceof HtmlPageAdapter)
      index += ((HtmlPageAdapter) page).getSectionOffset();
    super.pushPage(page, index);
    updateUi(page, index);
  }

  @Override protected void onStart() {
    super.onStart();
  }

  @Override protected void onStop() {
    super.onStop();
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    RateAppPrompt.onUserInteraction(this);
  }

  /**
   * Last page and index passed to applyUiState. currentArticle is null on section pages, and
   * currentRessort is null on article pages.
   */
  protected com.obnomex.html.HtmlPageAdapter currentPage = null;
  protected int currentIndex = 0;
  protected HtmlArticle currentArticle = null;
  protected HtmlSection currentRessort = null;

  /**
   * Compares by identity, so only the tab holding that exact section object is activated. Passing
   * null deactivates every tab.
   */
  public void updateRessortItems(HtmlSection ressort) {
    for (int i = 0; i < ressortItems.size(); i++) {
      RessortItemHolder itemHolder = ressortItems.get(i);
      itemHolder.setActive(itemHolder.ressort == ressort);
    }
  }

  /**
   * Article stack read by goBackInHistory; it is cleared whenever a section page is shown.
   */
  protected Deque<HtmlArticle> articleHistory = new ArrayDeque<HtmlArticle>();
  protected HtmlSection currentIssue;

  protected void resetHistory(HtmlSection ressort) {
    articleHistory.clear();
    currentIssue = ressort;
  }

  public void updateUi(com.obnomex.html.HtmlPageAdapter page, int index) {
    applyUiState(page, index);
  }

  public void applyUiState(com.obnomex.html.HtmlPageAdapter page, int index) {
    // changed records whether page or index differ from the last call. Each branch then narrows it
    // to whether the article or the section itself changed.
    boolean changed = currentPage != page || index != currentIndex;
    if (changed) {
      currentPage = page;
      currentIndex = index;
    }
    // Article page: the section bars are hidden and the font button is shown. The bookmark button
    // is shown only when a document with the same date exists, and the speech button only when the
    // page is ready and a speaker exists.
    if (page instanceof HtmlPageAdapter) {
      topBar.setVisibility(View.GONE);
      ressortBar.setVisibility(View.GONE);
      fontSizeButton.setVisibility(View.VISIBLE);
      bookmarkButton.setVisibility(BaseApp.getInstance().findSameDateDocument(issue) != null ? View.VISIBLE : View.GONE);
      speechButton.setVisibility((page.isPageReady(index) && ttsPlayer != null) ? View.VISIBLE : View.GONE);
      currentRessort = null;
      HtmlPageAdapter ap = (HtmlPageAdapter) page;
      HtmlSection ressort = ap.getCurrentArticle().getSection();
      updateRessortItems(ressort);
      changed = changed && ap.getCurrentArticle() != currentArticle;
      topBar.setTranslationX(0);
      if (ressortBar != null)
        ressortBar.setTranslationX(0);
      if (changed)
        currentArticle = ap.getCurrentArticle();
      onArticleChanged(ap.getCurrentArticle());

      // The bookmark button's activated state mirrors the cloud bookmark for this group, edition
      // and article.
      bookmarkButton.setActivated(CloudBookmarkManager.getInstance().hasAvBookmark(ressort.getEdition().getGroupId(), ressort.getEdition().getId(), ap.getCurrentArticle().getId()));
    } else if (page instanceof HtmlPagerAdapter) {
      topBar.setVisibility(View.VISIBLE);
      ressortBar.setVisibility(View.VISIBLE);
      bookmarkButton.setVisibility(View.GONE);
      speechButton.setVisibility(View.GONE);
      fontSizeButton.setVisibility(View.GONE);
      fontSizeSettings.setVisibility(View.GONE);
      currentArticle = null;

      HtmlPagerAdapter ap = (HtmlPagerAdapter) page;
      HtmlSection ressort = ap.pages.get(index);

      topBar.setTranslationX(0);
      if (ressortBar != null)
        ressortBar.setTranslationX(0);
      updateRessortItems(ressort);

      changed = changed && currentRessort != ressort;
      if (changed)
        currentRessort = ressort;

      // Showing any section page empties the article history.
      resetHistory(ressort);

      if (BaseApp.getInstance().isPhone()) {
        updateTopBarLayout();
      }

    }
    // The share button is visible only when the page reports a bookmark at this index. Any
    // exception, such as a null page, leaves the button as it was.
    try {
      boolean hasBookmark = page.hasBookmark(index);
      if (hasBookmark)
        shareButton.setVisibility(View.VISIBLE);
      else
        shareButton.setVisibility(View.GONE);
    } catch (Throwable t) {

    }
  }

  /**
   * Chooses between the portrait and landscape sets of logo, region and date views from the stored
   * orientation. It is called only on phones, where the landscape set exists.
   */
  private void updateTopBarLayout() {
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      topBarLogo.setVisibility(View.VISIBLE);
      regionNameView.setVisibility(View.VISIBLE);
      issueDateView.setVisibility(View.VISIBLE);
      topBarLogoLC.setVisibility(View.GONE);
      regionNameViewLC.setVisibility(View.GONE);
      issueDateViewLC.setVisibility(View.GONE);
    } else {
      topBarLogo.setVisibility(View.GONE);
      regionNameView.setVisibility(View.GONE);
      issueDateView.setVisibility(View.GONE);
      topBarLogoLC.setVisibility(View.VISIBLE);
      regionNameViewLC.setVisibility(View.VISIBLE);
      issueDateViewLC.setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stops speech first. The top of the stack is the article being shown, so the previous article
   * is reached by popping and then peeking. Example: with [B, A] and B on top, it pops B, opens A
   * and returns true. With [A] alone it pops, finds the stack empty, reports the close and returns
   * false.
   */
  public boolean goBackInHistory() {
    if (ttsPlayer != null && ttsPlayer.getCurrentUtterance() != null) {
      ttsPlayer.stopSpeaking();
    }
    if (articleHistory.isEmpty()) {
      if (getCurrentPage() instanceof HtmlPageAdapter) {
        HtmlPageAdapter pageAdapter = (HtmlPageAdapter) getCurrentPage();
        pageAdapter.trackArticleClose();
      }
      return false;
    }
    articleHistory.pop();
    if (articleHistory.isEmpty()) {
      if (getCurrentPage() instanceof HtmlPageAdapter) {
        HtmlPageAdapter pageAdapter = (HtmlPageAdapter) getCurrentPage();
        pageAdapter.trackArticleClose();
      }
      return false;
    }
    openArticle(articleHistory.peek());
    return true;
  }

  /**
   * Back is handled in order: article history first, then removal of a full-screen fragment, then
   * the superclass.
   */
  @Override public void onBackPressed() {
    if (goBackInHistory())
      return;
    Fragment full = findFullScreenFragment();
    if (full != null) {
      getSupportFragmentManager().beginTransaction().remove(full).commit();
      return;
    }
    super.onBackPressed();
  }

  /**
   * Events are dropped, returning false, while the activity is not resumed. Any other event
   * returns true, including names that are not handled here.
   */
  @Override public boolean uiEvent(String name, Object value) {
    if (!isResumed2())
      return false;
    if (name.equals("eventArticleActionBookmark")) {
      toggleBookmark();
    } else if (name.equals("evTtsInitDone")) {
      if (value != null) {
        // A null value clears the speaker, which hides the speech button.
        ttsPlayer = (TtsSpeaker) value;
      } else {
        ttsPlayer = null;
      }
      if (getCurrentPage() != null) {
        try {
          // Any failure while checking the page hides the speech button.
          speechButton.setVisibility((getCurrentPage().isPageReady(getCurrentPage().getCurrentPage()) && ttsPlayer != null) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
          speechButton.setVisibility(View.GONE);
        }
      }
    } else if (name.equals("evTtsSynthetizerPlaybackStarted")) {
      speechButton.setActivated(true);
    } else if (name.equals("evTtsSynthetizerPlaybackStopped")) {
      speechButton.setActivated(false);
    } else if (name.equals("evFontSizeChanged")) {
      if (getCurrentPage() instanceof HtmlPageAdapter) {
        HtmlPageAdapter pageAdapter = (HtmlPageAdapter) getCurrentPage();
        // rebind every loaded page so the new font size is applied
        for (int i = 0; i < pageAdapter.getCount(); i++) {
          // getChildAt returns null past the last child, so only the page views the pager
          // currently holds are rebound, each using the page index stored as its WebView's tag.
          View v = pager.getChildAt(i);
          if (v != null) {
            WebView wv = WebViewPagerAdapter.findWebView(v);
            if (wv != null && wv.getTag() instanceof Integer) {
              Integer pageIndex = (Integer) wv.getTag();
              pageAdapter.bindWebView(v, pageIndex);
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * The full-screen view fills the layer, and it is stored with its callback for onHideCustomView.
   * The layer is made visible, and the view is redrawn once now and again after 100 ms.
   */
  @Override public void onShowCustomView(View fullScreenView, WebChromeClient.CustomViewCallback callback) {
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    fullScreenLayer.addView(fullScreenView, lp);
    customView = fullScreenView;
    customViewCallback = callback;

    fullScreenLayer.setVisibility(View.VISIBLE);
    fullScreenLayer.postInvalidate();
    customView.setVisibility(View.VISIBLE);
    customView.postInvalidateDelayed(100);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The width is refreshed on every change, but the bar is refreshed only when the orientation
    // actually changed.
    screenWidth = getResources().getDisplayMetrics().widthPixels;

    if (orientation != newConfig.orientation) {
      orientation = newConfig.orientation;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          updateUi(getCurrentPage(), pager.getCurrentItem());
        }
      });
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Cloud bookmarks are synced on the way out only when the cloud feature is enabled.
    if (AppConfig.cloudEnabled)
      CloudBookmarkManager.getInstance().sync();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Width and orientation are read here, so the transformer and updateTopBarLayout have values
    // before the first configuration change.
    screenWidth = getResources().getDisplayMetrics().widthPixels;
    try {
      getIntent().getStringExtra("extraMerkzettelItemJsonToOpen");
    } catch (Throwable t) {
    }
    orientation = getResources().getConfiguration().orientation;
  }

  @Override public void onPageAvailable(int sectionIndex, int pageIndex, boolean[] sectionsAvailable) {
    // On the UI thread, this checks whether the displayed WebView was tagged as not ready for a
    // section whose index equals pageIndex. If so, it reloads: the pending page on an article
    // adapter, or the section's URL on a section pager. Exceptions, such as when no WebView is
    // displayed, are swallowed.
    super.onPageAvailable(sectionIndex, pageIndex, sectionsAvailable);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          HtmlSection ressort = (HtmlSection) displayedWebView.getTag(R.id.htmlWasNotReadyToLoadTagId);
          if (ressort != null && pageIndex == ressort.getIndex()) {
            if (getCurrentPage() instanceof HtmlPageAdapter) {
              ((HtmlPageAdapter) getCurrentPage()).reloadPendingPage();
            } else if (getCurrentPage() instanceof HtmlPagerAdapter) {
              HtmlPagerAdapter.PageHolder holder = (HtmlPagerAdapter.PageHolder) displayedWebView.getTag();
              holder.loadPage(ressort.getUrl());
            }
          }
        } catch (Throwable t) {

        }
        for (int i = 0; i < sectionsAvailable.length; i++) {
          boolean available = sectionsAvailable[i];
        }
        if (helper != null) {
          throw null;
        }
      }
    });
  }

  /**
   * Setting the same view again does nothing. Otherwise the old view is paused, the change is
   * posted as an event, and the new view is resumed.
   */
  public void setDisplayedWebView(WebView v) {
    if (v != displayedWebView) {
      if (displayedWebView != null)
        displayedWebView.onPause();
      EventPoster.post("eventDisplayedWebViewChanged", v);
      this.displayedWebView = v;
      if (v != null)
        v.onResume();
    }
  }

}
