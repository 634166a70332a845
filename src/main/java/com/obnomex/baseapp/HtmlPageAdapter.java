/*
 * Feeds the articles of a list of HTML sections into a swipeable WebView pager, one page per
 * article in section order. The constructor flattens every section's articles into one list, so a
 * page index is a position in that list. bindWebView loads an article into a WebView and tags both
 * views, and the inner WebViewClient reads those tags when loading finishes. The client also
 * rewrites the app stylesheet to apply the chosen font size, and it routes link clicks to the
 * hosting HtmlActivity. Network events and page changes push an online flag into page JavaScript
 * and drive the analytics calls for screens, article closes and shares.
 */
package com.obnomex.baseapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.baseapp.HtmlSection.HtmlArticle;
import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.html.HtmlReaderController;
import com.obnomex.html.WebViewPagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.WebViewHelper;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.NetworkMonitor.NetworkType;

import app.analytics.EventTracker;

import de.rponline.smartphone.R;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Also receives network status events; the constructor registers it for them so that open pages
 * can be told when the device goes offline.
 */
public class HtmlPageAdapter extends WebViewPagerAdapter implements EventReceiver {

	/**
	 * The section the adapter was opened for; getSectionOffset and containsSection compare against
	 * it.
	 */
	protected HtmlSection section;
	protected List<HtmlSection> sections;
	/**
	 * All articles of all sections, flattened in order; index i here is pager page i, so every
	 * page lookup goes through this list.
	 */
	protected List<HtmlArticle> articles;
	protected HtmlWebViewClient webViewClient;
	/**
	 * Last known network type, refreshed by uiEvent and read whenever a page finishes loading.
	 */
	protected NetworkType networkStatus;
	SimpleDateFormat longDateFormat = new SimpleDateFormat("EE MMMM dd, yyyy");

	public HtmlPageAdapter(HtmlReaderController config , HtmlSection section, List<HtmlSection> sections) {
		super(config, false);
		this.section  	= section;
		this.sections  	= sections;
		this.articles = new ArrayList<HtmlArticle>();
		// Flattening example: with sections holding 3 and 4 articles, page 3 is the first article
		// of the second section.
		for (int i= 0;i < this.sections.size();i++) {
			articles.addAll(this.sections.get(i).getArticles());
		}

		webViewClient = new HtmlWebViewClient();
		// The stored font level is clamped into fontSizes, e.g. a level of 7 becomes 3 (32px) and
		// -1 becomes 0 (16px), so the stylesheet lookup cannot go out of range.
		fontIndex = BaseApp.getInstance().getFontLevel();
		if (fontIndex<0)fontIndex =0;
		if (fontIndex>=fontSizes.length)fontIndex = fontSizes.length-1;
		// From here on uiEvent receives network status changes.
		EventPoster.register("evNetworkMonitorStatusUpdate", this);
		this.networkStatus =  NetworkMonitor.getInstance().getNetworkType();

	}

	/**
	 * Runs a javascript: URL that calls EditionApp.setOnlineFlag in the loaded page, passing false
	 * only when no network is present; the page script must already be loaded, which is why
	 * onPageFinished calls this.
	 */
	private void applyOnlineFlag(WebView v, int pos)
	{
		StringBuilder cmd = new StringBuilder();
		cmd.append("javascript:");
		getActivity();
		if (networkStatus == NetworkType.NONE) {
			cmd.append("EditionApp.setOnlineFlag(false);\n");
		}
		else {
			cmd.append("EditionApp.setOnlineFlag(true);\n");
		}
		v.loadUrl(cmd.toString());
		// Only the first page, and only while it is current, reports its screen here, since later
		// pages report through onPageSelected.
		if (pos == 0 && pos == this.getCurrentPage())
			this.reportScreen();
	}

	@Override
	public boolean hasPageContent(int index) {
		try {
			HtmlArticle article = articles.get(index);
			HtmlSection section = article.getSection();
			return CloudBookmarkManager.getInstance().hasAvBookmark(section.getEdition().getGroupId(), section.getEdition().getId(), article.getId());
		} catch (Throwable t) { t.printStackTrace(); }
		return false;
	}

	@Override
	public void setPageVisible(int index, boolean visible) {
		try {
			HtmlArticle article = articles.get(index);
			HtmlSection section = article.getSection();
			if (visible)
				CloudBookmarkManager.getInstance().setAvBookmark(section.getEdition().getGroupId(), section.getEdition().getId(), article.getId());
			else
				CloudBookmarkManager.getInstance().unsetAvBookmark(section.getEdition().getGroupId(), section.getEdition().getId(), article.getId());
		} catch (Throwable t) { t.printStackTrace(); }
	}

	@Override
	protected View createWebView(ViewGroup container) {
		View v = LayoutInflater.from(container.getContext()).inflate(R.layout.html_reader_article_page, container, false);
		WebView webView = findWebView(v);
		// Every WebView shares the one client, so its callbacks tell pages apart only by the tags
		// bindWebView sets.
		webView.setWebViewClient(webViewClient);

		GalleryBridge galleryBridge = new GalleryBridge();
		// Page scripts reach GalleryBridge.postMessage through the JavaScript name appInterface.
		webView.addJavascriptInterface(galleryBridge, "appInterface");

		WebViewHelper mweb = new WebViewHelper(getActivity(), webView);
		return v;
	}

	@Override
	public void onPageSelected(int index) {
		// The previous article's close is tracked before selectedArticle and readStartTime are
		// replaced, since trackArticleClose reads both.
		if (selectedArticle!=null)
			trackArticleClose();
		selectedArticle = getCurrentArticle();
		super.onPageSelected(index);

		// Posts the article's sort key, which packs section and article index, to listeners of the
		// item selection.
		EventPoster.post("htmlReaderItemSelected", articles.get(getCurrentPage()).getSortKey());
		// Starts the read timer that trackArticleClose turns into a duration.
		readStartTime  = System.currentTimeMillis();
		this.reportScreen();
	}

	@Override
	public boolean isPageReady(int index) {
		return true;
	}

	@Override
	public void onLoopForward(boolean didReachEnd) {
		// Leaves the reader through the activity's back handling when the flag is false; when it
		// is true nothing happens.
		if (!didReachEnd)
			getConfig().getActivity().onBackPressed();
	}

	@Override
	public void onLoopBack(boolean didReachBegin) {
		if (!didReachBegin)
			getConfig().getActivity().onBackPressed();
	}

	@Override
	public void release() {
		super.release();
	}


	/**
	 * Pixel sizes for the .edition-view rule appended to styles-app.min.css, indexed by fontIndex.
	 */
	public static final int[] fontSizes = new int[] {16,20,24,32};

	protected int fontIndex = 0;
	protected HtmlArticle selectedArticle = null;

	/**
	 * Long.MIN_VALUE until a page is first selected.
	 */
	protected long 		readStartTime = Long.MIN_VALUE;


	/**
	 * Shared client for all pages; it tracks loading through the htmlIsLoadingTagId tag and reads
	 * the page position from the WebView's plain tag.
	 */
	class HtmlWebViewClient extends WebViewClient {

		/**
		 * Hands the URL to the activity with the current article and section, plus a flag that is
		 * true when the WebView is not loading, so the activity can tell clicks in a loaded page
		 * from navigation during a load. The unboxing needs onPageStarted to have set the tag
		 * first. Returning true keeps the WebView from loading the URL itself.
		 */
		protected boolean handleUrl(WebView webView, String url) {
			final HtmlActivity activity = (HtmlActivity) getConfig().getActivity();
			if (activity.handleUrl(url, getCurrentArticle().getSection(), getCurrentArticle(),!((Boolean)webView.getTag(R.id.htmlIsLoadingTagId)))) {
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// Cleared first so handleUrl sees the page as loaded.
			webView.setTag(R.id.htmlIsLoadingTagId, false);
			try {
				// Position set by bindWebView; a WebView without it throws here, and the catch
				// skips the online flag and history step.
				int pos = (Integer)webView.getTag();
				applyOnlineFlag(webView, pos);
				HtmlArticle article = articles.get(pos);
				String artUrl = article.getUrl();
				// History is dropped only when the article's own URL has finished loading, so back
				// navigation cannot return to an earlier page in this WebView.
				if (artUrl.equals(url)) {
					webView.clearHistory();
				}
			} catch (Throwable t) {
			}


			EventPoster.post("eventWebViewLoadingFinished", webView);
			webView.requestLayout();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {


			// Marks the view as loading; handleUrl reads this to build its flag.
			view.setTag(R.id.htmlIsLoadingTagId, true);
			EventPoster.post("eventWebViewLoadingStarted", view);
		}

		/**
		 * Only requests for a file named styles-app.min.css are changed; everything else, and any
		 * failure to open the original sheet, falls back to default loading.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (request != null && request.getUrl() != null)
					{
						if (request.getUrl().getLastPathSegment() != null && request.getUrl().getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {


							InputStream css1;
							String scheme = request.getUrl().getScheme();
							// file URLs are read from disk by path; any other scheme is fetched
							// through URL.openStream.
							if (scheme != null && request.getUrl().getScheme().equalsIgnoreCase("file")) {
								try {

									css1 = new FileInputStream(request.getUrl().getPath());
								} catch (Throwable err) {
									css1 = null;
								}
							} else {

								try {
									css1 = new URL(request.getUrl().toString()).openStream();
								} catch (Throwable err) {
									css1 = null;
								}
							}


							if (css1 != null) {
								// append the font size rule to the original stylesheet
								StringBuilder css2 = new StringBuilder();
								// With fontIndex 2 this appends .edition-view { font-size: 24px
								// !important; }; placed after the original sheet, it overrides
								// earlier sizes for that class.
								css2.append(String.format(".edition-view { font-size: %1$dpx !important; }\n", fontSizes[fontIndex]));


								Vector<InputStream> v = new Vector<InputStream>();
								v.add(css1);
								v.add(new ByteArrayInputStream(css2.toString().getBytes()));
								Enumeration<InputStream> streamEnumeration = v.elements();
								// SequenceInputStream serves the original stylesheet and then the
								// appended rule as one response body.
								SequenceInputStream sis = new SequenceInputStream(streamEnumeration);

								WebResourceResponse reply = new WebResourceResponse("text/css", "utf-8", sis);

								return reply;
							}
						}
					}

				}
			}
			catch (Throwable t) {
			}
			return super.shouldInterceptRequest(view, request);
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url != null) {
				Uri uri = Uri.parse(url);
				if (uri != null) {

					if (uri.getLastPathSegment() != null && uri.getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {
						InputStream css1;
						String scheme = uri.getScheme();
						if (scheme != null && uri.getScheme().equalsIgnoreCase("file")) {
							try {

								css1 = new FileInputStream(uri.getPath());
							} catch (Throwable err) {
								css1 = null;
							}
						} else {

							try {
								css1 = new URL(url).openStream();
							} catch (Throwable err) {
								css1 = null;
							}
						}


						if (css1 != null) {
							StringBuilder css2 = new StringBuilder();
							css2.append(String.format(".edition-view { font-size: %1$dpx !important; }\n", fontSizes[fontIndex]));


							Vector<InputStream> v = new Vector<InputStream>();
							v.add(css1);
							v.add(new ByteArrayInputStream(css2.toString().getBytes()));
							Enumeration<InputStream> streamEnumeration = v.elements();
							SequenceInputStream sis = new SequenceInputStream(streamEnumeration);

							WebResourceResponse reply = new WebResourceResponse("text/css", "utf-8", sis);

							return reply;
						}
					}
				}
			}
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest resquest) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// Uses the request's URL with the same handleUrl check as the String-based
				// callback.
				Uri uri = resquest.getUrl();
				if (handleUrl(webView, uri.toString())) {
					return true;
				}
			}

			return super.shouldOverrideUrlLoading(webView, resquest);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			if (handleUrl(webView, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(webView, url);
		}
	}

	public boolean containsSection(HtmlSection section) {
		// Sections match by start id, that is by index; the adapter's own section is checked
		// before the list.
		if (this.section.getStartId() == section.getStartId())
			return true;
		if (this.sections!=null) {
			for (int i = 0; i < this.sections.size(); i++) {
				HtmlSection mySection = this.sections.get(i);
				if (mySection.getStartId() == section.getStartId())
					return true;
			}
		}

		return false;
	}

	/**
	 * Null when the current page is outside articles, e.g. with an empty list.
	 */
	public HtmlArticle getCurrentArticle() {
		try {
			return articles.get(getCurrentPage());
		} catch (Throwable t) {
		}
		return null;
	}

	public HtmlActivity getActivity() {
		return (HtmlActivity) this.getConfig().getActivity();
	}

	public HtmlSection getCurrentSection() {
		return getCurrentArticle().getSection();
	}

	@Override
	public int getPageCount() {
		return articles.size();
	}

	/**
	 * Counts the articles in the sections before this adapter's section, which gives that
	 * section's first page. Example: section lengths 3, 4 and 2 with the third as own section give
	 * 7. If the section is not in the list, the total of all articles is returned.
	 */
	public int getSectionOffset() {
		// If sections not defined
		if (sections == null) return 0;

		int sectionOffset = 0;
		for (int i = 0; i < sections.size(); i++) {
			HtmlSection page = sections.get(i);
			if (page == section) return sectionOffset;
			sectionOffset+= page.getArticles().size();
		}
		return sectionOffset;
	}




	/**
	 * Binds the shown page again once the section it was waiting for has become available.
	 */
	public void reloadPendingPage() {
		bindWebView(getLatestView(), getCurrentPage());
	}

	public String getArticleText(int index) {
		HtmlArticle article = articles.get(index);
		return article.getPlainText();

	}

	public HtmlArticle getSelectedArticle() {
		return selectedArticle;
	}

	/**
	 * Sends a page view with headline, id, section title, release date and group title, tagged
	 * HTML. The issue is looked up in the file store first, then in the saved prefs. An empty or
	 * missing headline becomes "Article without title: " plus the id. Any exception, including a
	 * missing article or issue, cancels the report.
	 */
	public void reportScreen()
	{
		HtmlArticle article = getSelectedArticle();
		if (article == null)
		{
			article = getCurrentArticle();
		}

		try {
			int issueId = this.getActivity().getIssueId();
			Issue namedIssue = App.getInstance().getFileStore().findById(issueId);
			if (namedIssue == null)
				namedIssue =App.getInstance().getAppState().getPrefs().findIssue(issueId);

			String issueName = BaseApp.getInstance().getGroupTitle(namedIssue.getGroup());
			String sectionTitle = this.getCurrentSection().getTitle();
			String title = article.getHeadline();
			String id = article.getId();
			if (title == null || title.isEmpty())
				title = "Article without title: " + id;

			AnalyticsTracker.INSTANCE.trackPage(title, id, sectionTitle, this.getActivity().getReleaseDate(), issueName, "HTML");


		} catch (Exception ignored) {

		}

	}


	/**
	 * Sends an open_article event for the selected article, or else the current one: the start
	 * time in seconds, the reading time in milliseconds as a string (a close 90500 ms after the
	 * start sends "90500"), a fixed text value of 1, and 1 or 0 for local. Errors are swallowed.
	 */
	public void trackArticleClose() {
		HtmlArticle article = getSelectedArticle();
		if (article == null)
		{
			article = getCurrentArticle();
		}

		try {
			int issueId = this.getActivity().getIssueId();
			String subId = article.getId();
			String headline = article.getHeadline();
			int text = 1;
			int local = article.isLocal() ? 1 : 0;
			String onlineUrl = article.getOnlineUrl();
			EventTracker.getInstance().trackEvent("open_article", subId, issueId, getCurrentSection().getTitle().toUpperCase(), headline, new Date(readStartTime).getTime() / 1000, String.valueOf((System.currentTimeMillis() - readStartTime)), text, local, null, null, onlineUrl);

		} catch (Throwable t) { }
	}
	/**
	 * Lets the pager keep or drop a page view: bindWebView tags a loaded view with its article, so
	 * the position is that article's index in articles.
	 */
	@Override
	public int getItemPosition(Object object) {
		// -2: the view no longer shows any page
		if (!(object instanceof View))
			return -2;



		View v = (View)object;

		Object objTag = v.getTag();


		if (objTag instanceof HtmlArticle)
		{
			HtmlArticle evaluatedArticle = (HtmlArticle)objTag;
			int pos = articles.indexOf(evaluatedArticle);
			// An article no longer in the list drops the view.
			if (pos<0)
				return -2;
			return pos;
		}
		else
		{
			return -2;
		}
	}


	/**
	 * Opens a chooser for a plain-text share whose subject carries the release date as dd.MM.yyyy
	 * (empty when there is none) and whose body carries the page URL from getUrlForPage, then
	 * tracks the share.
	 */
	public boolean shareArticle(HtmlArticle article) {
		try {
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");

			Date date = this.getActivity().getReleaseDate();




			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			String s1 = "";
			if (date != null)
			{
				s1 = dateFormat.format(date);
			}
			share.putExtra(Intent.EXTRA_SUBJECT, this.getActivity().getString(R.string.shareArticleSubjectFormat, s1));
			String t = BaseApp.getInstance().getUrlForPage(article.getSection().getEdition().getId(), article.getId(), true);
			share.putExtra(Intent.EXTRA_TEXT, this.getActivity().getString(R.string.shareArticleBodyTemplate, t));

			// Create dialog list
			this.getActivity().startActivity(Intent.createChooser(share, getActivity().getString(R.string.av_share_chooser_title)));
			AnalyticsTracker.INSTANCE.trackShareArticle(article.getId(), article.getTitle(), article.getSection().getTitle(), this.getActivity().getReleaseDate(), BaseApp.getInstance().getGroupName(this.getActivity().getGroupId()), "HTML");

			return false;
		} catch (Throwable t) { }
		return false;
	}

	@Override
	public boolean isPageLocked(int index) {
		return true;
	}


	@Override
	public boolean canShowPage(int index) {
		try {
			HtmlArticle article = articles.get(index);
			this.shareArticle(article);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean isPlaceholder(View view, int position) {
		return false;
	}


	@Override
	protected void bindWebView(View v, int position) {
		WebView webView = findWebView(v);
		webView.onResume();



		HtmlArticle article = articles.get(position);
		HtmlSection section = article.getSection();

		if (section.isAvailable()) {
			webView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);


			String replacementHTML = null;
			// Only local file articles get inline font styling; the font level maps 0 to 70%, 1 to
			// 85%, 2 to 100% and 3 to 230%, and any other level keeps 85%.
			if (article.getUrl().startsWith("file://")) {
				try {
					int level = BaseApp.getInstance().getFontLevel();
					String fontSizeInPercent = "85";
					switch (level) {
						case 0:
							fontSizeInPercent = "70";
							break;
						case 1:
							fontSizeInPercent = "85";
							break;
						case 2:
							fontSizeInPercent = "100";
							break;
						case 3:
							fontSizeInPercent = "230";
							break;
					}
					// The style goes in before </head>; HTML without that tag is loaded unchanged.
					// Any exception, such as no HTML read, falls back to loadUrl.
					replacementHTML = article.getHtml().replace("</head>", "<style>body {font-size:" + fontSizeInPercent + "%;}</style></head>");
				} catch (Exception e) {
					replacementHTML = null;
				}
			}


			if (replacementHTML != null)
				webView.loadDataWithBaseURL(article.getUrl(), replacementHTML, "text/html; charset=utf-8", "utf-8", null);
			else
				webView.loadUrl(article.getUrl());


			// Position for onPageFinished on the WebView, and the article for getItemPosition on
			// the container.
			webView.setTag(position);
			v.setTag(article);
			}
			else {
				webView.setTag(R.id.htmlWasNotReadyToLoadTagId, section);
				v.setTag(null);
			}
	}

	@Override
	public boolean hasBookmark(int pos) {
		Issue issue = App.getInstance().getAppState().getPrefs().findIssue(getActivity().getIssueId());

		Issue doc = BaseApp.getInstance().findSameDateDocument(issue);
		return doc != null;
	}

	@Override
	public boolean uiEvent(String eventCode, Object eventData) {
		if (eventCode.equals("evNetworkMonitorStatusUpdate")) {
			this.networkStatus =  NetworkMonitor.getInstance().getNetworkType();
			for (WebPageHolder activePage: this.activeHolders) {
				try {

					WebView v = WebViewPagerAdapter.findWebView(activePage.getView());
					StringBuilder cmd = new StringBuilder();
					cmd.append("javascript:");
					if (networkStatus == NetworkType.NONE) {
						cmd.append("EditionApp.setOnlineFlag(false);\n");
					}
					else {
						cmd.append("EditionApp.setOnlineFlag(true);\n");
					}
					String s = cmd.toString();
					v.loadUrl(s);





				} catch (Throwable t) {
				}
			}
			return true;

		}
		return false;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object page) {
		super.destroyItem(collection, position, page);
		// After removal, the activity is told which WebView is now the latest one.
		WebView v = WebViewPagerAdapter.findWebView(getLatestView());


		HtmlActivity act = (HtmlActivity)this.getConfig().getActivity();
		act.setDisplayedWebView(v);
	}


	/**
	 * Object exposed to page JavaScript; WebView calls its annotated methods on a background
	 * thread, not the UI thread.
	 */
	public class GalleryBridge{

		@JavascriptInterface
		public void postMessage(String json){
			if(json != null && !json.isEmpty()) {

				String filepath = HtmlPageAdapter.this.getActivity().getIssueData().rootDir.toString();
				Intent intent = new Intent(HtmlPageAdapter.this.getActivity(), GalleryActivity.class);
				intent.putExtra("GalleryJson", json);
				intent.putExtra("GalleryMainIssueFilePath", filepath);

				HtmlPageAdapter.this.getActivity().startActivity(intent);
			}
		}

	}


	@Override
	public void onPageAvailable(int position, int pageIndex, boolean[] eps) {
		// Rebinds all pages when the page that became available is the current article's section,
		// matched by section index.
		if (pageIndex == getCurrentArticle().getSection().getIndex())
		{
		rebindAll();
	}
	}

}
