/*
 * Shows a swipeable set of articles as HTML pages in web views and adds bookmark, share,
 * text-to-speech and font-size controls on top of the inherited article viewer. launchArticles
 * packs the article list, per-article group ids and alternate group and document ids into intent
 * extras. readIntentExtras restores them, and the fragment's web view client uses them to build
 * server thumbnail URLs for images missing on disk. Page changes, pause and resume drive analytics
 * tracking, background bookmark-state checks and stopping of speech. The bookmark service is bound
 * between onStart and onStop, and speech and font-size events are registered in onResume.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.baseapp.views.JsBridgeWebView;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleCache;
import com.obnomex.baseapp.xmlfeatures.BookmarkInterface;
import com.obnomex.baseapp.xmlfeatures.MerkzettelService;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.media.HtmlTemplate;
import com.obnomex.p4p.media.MediaManifest;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.TextUtil;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.speech.TtsSpeaker;

import app.analytics.EventTracker;

import de.rponline.smartphone.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfArticleActivity extends PdfArticleViewActivity implements View.OnClickListener, EventReceiver {

	public static final String logTag = "RP_"+PdfArticleActivity.class.getSimpleName();
	private final static Pattern fileUrlPattern = Pattern.compile("file:\\/\\/\\/.*\\/++(.*)");

	/**
	 * Static, so it is shared by every instance and fragment. setupViews sets it from mediaDir.
	 * While it is still empty, the image lookup becomes "/" + file name.
	 */
	private static String pdfDirPath = "";

	/**
	 * A reused one-element list for openArticle. It is cleared on each call, so only the latest
	 * article is kept.
	 */
	private static List<Article> customArticles = new ArrayList<Article>(1);

	protected View bookmarkButton;
	protected View shareButton;
	protected View speechButton;
	protected TextView speechButtonText;
	protected TtsSpeaker ttsController;
	protected View fontSizeButton;
	protected View fontSizeSettings;
	protected View closeFontOverlayButton;
	protected FixedViewPager viewPager2;
	/**
	 * The Article objects behind the pages, in the same order as the media list, filled only by
	 * handleCustomSet. The bookmark tasks fall back to the media list and the activity ids when
	 * this is null.
	 */
	protected List<Article> articles2;
	/**
	 * Arrays indexed by page position, filled by launchArticles. An empty alternate entry means
	 * the fragment falls back to pdfGroupIds or the article JSON "document_id".
	 */
	protected int[] pdfGroupIds;
	protected String[] alternateGroupIds;
	protected String[] alternateDocumentIds;
	/**
	 * Start of the current viewing period in milliseconds. onResume and onPageSelected reset it,
	 * and trackArticleOpened measures the view duration from it.
	 */
	protected long lastOpenTime = Long.MIN_VALUE;

	BookmarkInterface merkzettelService;
	protected FontSizeChooser fontSizeController;

	protected String groupName;

	/**
	 * Returns the first non-empty value of "resortTracking", the department or "resort". Otherwise
	 * it returns "subheadline", which may itself be null or empty.
	 */
	private String getResort(MediaManifest.ArticleJsonMedia media) {
		String value = media.getValue("resortTracking");
		if (value != null && !value.isEmpty())
			return value;

		value = media.getDepartment();
		if (value != null && !value.isEmpty())
			return value;

		value = media.getValue("resort");
		if (value != null && !value.isEmpty())
			return value;

		return media.getValue("subheadline");
	}

	/**
	 * Prefers the headline and falls back to the "title" value, which may be null.
	 */
	private String getTitleText(MediaManifest.ArticleJsonMedia media) {
		String headline = media.getHeadline();
		if (headline != null && !headline.isEmpty())
			return headline;
		return media.getValue("title");
	}

	/**
	 * Template renderer whose pages are cached by data source key, so revisiting an article reuses
	 * the built page.
	 */
	public static class PdfArticlePagerAdapter extends HtmlTemplate {

		public PdfArticlePagerAdapter(File template, File mediaDir, String[] zoomLabels, int fontSizeIdx) {
			super(template, mediaDir, zoomLabels, fontSizeIdx);
		}

		@Override
		public TemplatePage loadToWebView(DataSource src, WebView webView, int fontSizeIdx) {
			try {
				TemplatePage page = pages.get(src.getKey());
				if (page == null) {
					page = new TemplatePage(src);
					pages.put(src.getKey(), page);
				}
				page.applyFontSize(fontSizeIdx);
				if (webView != null) {
					webView.loadDataWithBaseURL("file://" + baseDir.getPath() + "/", page.getHtml(), "text/html; charset=utf-8", "utf-8", null);
				}
				return page;
			} catch (Throwable t) {
			}
			return null;

		}
	}

	public static class PdfArticleFragment extends PdfArticleViewActivity.ArticleFragment {

		protected MediaManifest.Media currentArticle;

		@Override
		protected void loadArticle(int index) {
			super.loadArticle(index);

			try {
				currentArticle = ((PdfArticleViewActivity) getActivity()).getArticles().get(index);
			} catch (Exception e) {
			}
		}

		@Override
		public void configureWebView() {
			super.configureWebView();

			if (webView != null) {
				webView.setWebViewClient(new WebViewClient() {
					// Uses "page" unless it is "-1". In that case it uses content.page if that is
					// non-empty and not "-1". Example: page "-1" and content.page "7" gives "7";
					// both "-1" gives "-1". A missing "page" yields "", which is returned as is.
					private String resolvePage(JSONObject jsonMediaObj) {
						String page = jsonMediaObj.optString("page");
						if (!page.equals("-1")) {
							return page;
						}

						JSONObject jsonContent = jsonMediaObj.optJSONObject("content");
						if (jsonContent != null) {
							String secondaryPage = jsonContent.optString("page");
							if (!secondaryPage.isEmpty() && !secondaryPage.equals("-1")) {
								return secondaryPage;
							}
						}
						return page;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						final PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
						if (webView != null && activity != null) {
							int tmp = fragmentIdx;
							MediaManifest.Media m = activity.getArticles().get(tmp);
							try {
								view.loadUrl("javascript:app.loadArticleData(" + m.getJson().toString() + ");");
								// "RP" has no locale-sensitive letters, so this is always "rp".
								String theme = "RP".toLowerCase(Locale.getDefault());
								view.loadUrl("javascript:app.setTheme('" + theme + "');");
								view.loadUrl("javascript:app.render();");
								view.loadUrl("javascript:app.setFontSizeByIndex(" + FontSizeChooser.Companion.getSavedFontSize() + ");");
							} catch (Exception e) {
							}

						}

					}

					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

						try {

							if (url.startsWith("file://") && url.toLowerCase().endsWith(".jpg")) {
								Matcher matcher = fileUrlPattern.matcher(url);

								// The pdfDirPath lookup is skipped when the media path contains
								// "avHtmlTemplate".
								if (!pdfDirPath.contains("avHtmlTemplate") && matcher.find()) {
									try {
										InputStream is;
										String replacedUrlPath = matcher.group(1);
										File jpgFile = new File(pdfDirPath + "/" + replacedUrlPath);
										if (jpgFile.exists()) {
											is = new FileInputStream(jpgFile);
											WebResourceResponse response = new WebResourceResponse("image/jpeg", null, is);
											return response;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// image is not available locally: load the thumbnail from the server
								if (!new File(URI.create(url)).exists()) {
									final PdfArticleActivity activity = (PdfArticleActivity) getActivity();
									final MediaManifest.ArticleJsonMedia media = (MediaManifest.ArticleJsonMedia) activity.getArticles().get(fragmentIdx);
									String lastUrlPart = url.substring(url.lastIndexOf('/') + 1);

									// Alternate ids are set only for subscribed groups. Otherwise
									// the plain group id and the article's JSON "document_id" are
									// used.
									String groupId = activity.alternateGroupIds[fragmentIdx];
									String docId = activity.alternateDocumentIds[fragmentIdx];

									if (groupId == null || groupId.isEmpty()) {
										groupId = String.valueOf(activity.pdfGroupIds[fragmentIdx]);
									}

									if (docId == null || docId.isEmpty()) {
										docId = media.getJson().optString("document_id");
									}

									// The page number comes from resolvePage, so an article with
									// page "-1" can still use the page given in its content
									// object.
									final String page = resolvePage(media.getJson());

									// Example: company 5, group "12", doc "300", page "4" and
									// "a.jpg" give rootUrl +
									// "/pdf/published/company/5/pdfplace/12/richmedia/300/4/image/thumb/a.jpg".
									url = String.format(AppConfig.instance.rootUrl +
													"/pdf/published/company/%1$s/pdfplace/%2$s/richmedia/%3$s/%4$s/image/thumb/%5$s",
											activity.getCompanyId(),
											groupId, docId, page, lastUrlPart);

									URL aURL = new URL(url);
									InputStream is;
									WebResourceResponse response;

									is = aURL.openStream();
									response = new WebResourceResponse("image/jpeg", null, is);

									return response;
								}
							}
						} catch (Throwable t) {
						}

						return super.shouldInterceptRequest(view, url);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						if (url.startsWith("openimage://")) {
							try {

								final PdfReaderBaseActivity activity = (PdfArticleActivity) getActivity();
								Intent i = new Intent(activity, PictureViewActivity.class);
								i.putExtra("extraPictureUrl", url);
								i.putExtra("extraBaseDirUrl", activity.getPdfDirectory().getAbsolutePath());
								activity.startActivity(i);
							} catch (Throwable t) {
								t.printStackTrace();
							}
							try {
								final PdfArticleActivity activity = (PdfArticleActivity) getActivity();
							} catch (Throwable t) {
							}
							return true;
						} else if (url.startsWith("mailto:")) {
							// create email intent & start it

							Intent intent = new Intent(Intent.ACTION_SENDTO);
							intent.setType("message/rfc822");
							intent.setData(Uri.parse(url));
							try {
								startActivity(intent);
								return true;
							} catch (ActivityNotFoundException e) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setMessage(R.string.noEmailAppFound);
								builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}

						return super.shouldOverrideUrlLoading(view, url);
					}
				});
			}
		}

		public MediaManifest.Media getCurrentArticle() {
			return currentArticle;
		}


		/**
		 * Skips the script call when the page already shows the activity's current font index.
		 * Otherwise it records and pushes the saved size. applyFontSize sets and saves fontSizeIdx
		 * just before calling this.
		 */
		protected void applyFontSizeToWebView() {
			if (webView == null)
				return;


			FragmentActivity a = getActivity();
			if (a instanceof PdfArticleActivity) {
				PdfArticleActivity activity = (PdfArticleActivity) a;
				if (loadedFontSize == activity.fontSizeIdx)
					return;
			}

			loadedFontSize = FontSizeChooser.Companion.getSavedFontSize();
            webView.loadUrl("javascript:app.setFontSizeByIndex(" + FontSizeChooser.Companion.getSavedFontSize() + ");");
		}

		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
			} else {
				fragmentIdx = getArguments().getInt("fragmentIdxARG");
			}

			webView = new JsBridgeWebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			configureWebView();
			return webView;
		}
	}

	/**
	 * Reads the app-wide font level, stores and saves it, then updates the visible page if it is a
	 * PdfArticleFragment.
	 */
	private void applyFontSize() {
		fontSizeIdx = BaseApp.getInstance().getFontLevel();
		saveFontSize(fontSizeIdx);
		if (currentFragment instanceof PdfArticleFragment) {
			((PdfArticleFragment) currentFragment).applyFontSizeToWebView();
		}
	}

	/**
	 * Reports the article in currentFragment with its view duration. Example: lastOpenTime
	 * 1,000,000 ms and now 1,045,000 ms gives start 1000 s and duration "45000". The doc id tries
	 * the issue id, then the media document id, then JSON "document_id", staying -1 if all fail.
	 * Any failure, including a fragment of another type, skips tracking silently.
	 */
	private void trackArticleOpened() {
		try {
			final MediaManifest.Media htmlArticle = ((PdfArticleFragment) currentFragment).getCurrentArticle();
			if (htmlArticle instanceof MediaManifest.ArticleJsonMedia) {
				MediaManifest.ArticleJsonMedia jsonMedia = (MediaManifest.ArticleJsonMedia) htmlArticle;
				String resort = "";
				String headline = "";
				String identifier = "";
				int docId = getIssueId();
				if (docId == -1) {
					docId = jsonMedia.getDocumentId();
					if (docId == -1) {
						docId = jsonMedia.getJson().optInt("document_id", -1);
					}
				}

				identifier = jsonMedia.getArticleIdString();
				if (jsonMedia.getValue("title") != null) {
					headline = TextUtil.normalize(jsonMedia.getValue("title"));
				}


				resort = getResort(jsonMedia);

				// "isLocal" equal to "1" is reported as 1, any other value as 0. A missing content
				// key throws, and the method then skips tracking.
				boolean pdf_local = jsonMedia.getContent().getString("isLocal").equals("1");
				String onlineUrl = jsonMedia.getValue("onlineurl");

				EventTracker.getInstance().trackEvent("open_article", identifier, docId, resort == null ? "" : resort.toUpperCase(), headline,
						new Date(lastOpenTime).getTime() / 1000, String.valueOf(System.currentTimeMillis() - lastOpenTime), 0, pdf_local ? 1 : 0, null, null, onlineUrl);

				// The placeholder title is used only for page tracking. The event above already
				// received the raw headline.
				if (headline == null || headline.isEmpty())
					headline = "Article without title: " + identifier;

				AnalyticsTracker.INSTANCE.trackPage(headline, identifier, resort, getReleaseDate(), groupName, "PDF");

			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Launches the viewer for a single article through the shared list.
	 */
	public static boolean openArticle(Activity activity, Article art) {
		customArticles.clear();
		customArticles.add(art);
		return launchArticles(activity, customArticles, 0);
	}

	/**
	 * Returns false when no viewer class is configured or the cache file cannot be written. Under
	 * 50 articles are parcelled into the intent, and 50 or more go to a cache file whose path is
	 * passed instead. An empty list fails at get(0), is logged and returns false. The result comes
	 * back with request code 8922.
	 */
	public static boolean launchArticles(Activity activity, final List<Article> articles, int initialArticleIdx) {
		boolean res = false;
		try {
			if (PdfReader.getInstance().getArticleViewActivity() == null)
				return false;

			Intent lIntent = new Intent(activity, PdfReader.getInstance().getArticleViewActivity());

			if (articles.size() < 50) {
				lIntent.putParcelableArrayListExtra("CustomSetOfArticles", new ArrayList<Article>(articles));
			} else {
				File tmpFile = ArticleCache.getInstance().writeArticlesToFile(articles, "avargs");
				if (tmpFile != null) {
					lIntent.putExtra("CustomSetOfArticlesFilePath", tmpFile.getAbsolutePath());
				} else {
					return false;
				}
			}

			// The media directory of the first article's issue serves for the whole set.
			final MediaManifest mediaManifest = MediaStore.getInstance().loadManifestFor(articles.get(0).getIssue());

			lIntent.putExtra("pdfSelectedMediaIdx", initialArticleIdx);
			lIntent.putExtra("PDF_FILE_PATH", PdfReader.getTemplateDir().getAbsolutePath());
			lIntent.putExtra("pdfMediaDirPath", mediaManifest.getBaseDir().getAbsolutePath());
			lIntent.putExtra("killProcessOnExit", true);
			lIntent.putExtra("COMPANY_ID", AppConfig.instance.companyId);

			String[] altGroupIds = new String[articles.size()];
			String[] alternateDocumentIds = new String[articles.size()];

			int[] groupIds = new int[articles.size()];
			// Fills the per-position arrays. Subscribed groups get the resolved group id and the
			// PDF issue id. Other groups, and any lookup failure, get empty strings, which the
			// fragment treats as "use the fallback".
			for (int i = 0; i < articles.size(); i++) {
				final ProductGroup group = articles.get(i).resolveMeta();
				groupIds[i] = group.getGroupId();

				try {
					if (BaseApp.getInstance().isSubscribedGroup(group)) {
						altGroupIds[i] = String.valueOf(BaseApp.getInstance().resolveGroupOrDefault(group).getGroupId());
						alternateDocumentIds[i] = String.valueOf((BaseApp.getInstance().findPdfIssue(articles.get(i).getIssue())).getId());
					} else {
						altGroupIds[i] = "";
						alternateDocumentIds[i] = "";
					}
				} catch (Exception e) {
					altGroupIds[i] = "";
					alternateDocumentIds[i] = "";
				}
			}

			lIntent.putExtra("pdfGroupIdsArray", groupIds);
			lIntent.putExtra("pdfAlternateGroupIdsArray", altGroupIds);
			lIntent.putExtra("pdfAlternateDocumentIdsArray", alternateDocumentIds);
			activity.startActivityForResult(lIntent, 8922);
			activity.overridePendingTransition(R.anim.pdf_av_show_in,
					R.anim.pdf_av_show_out);
			return true;
		} catch (Throwable t) {
			Log.e("PDF", "Error launching article", t);
		}
		return res;
	}

	@Override
	protected HtmlTemplate createRenderer() {
		return new PdfArticlePagerAdapter(getCustomTemplateFile(), mediaDir, zoomLabels, fontSizeIdx);
	}

	@Override
	protected boolean handleCustomSet(List<MediaManifest.Media> medias, Intent i) {
		if (i.hasExtra("CustomSetOfArticlesFilePath")) {
			articles2 = new ArrayList<Article>();
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				File tmpFile = new File(i.getStringExtra("CustomSetOfArticlesFilePath"));
				fis = new FileInputStream(tmpFile);
				dis = new DataInputStream(fis);
				final int len = dis.readInt();
				for (int j = 0; j < len; j++) {
					try {
						final Article article = new Article(dis);
						articles2.add(article);
						medias.add(getMediaSet().createArticle(article.toJson(), article.getArticleId()));
					} catch (Throwable t) {
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				try {
					fis.close();
					dis.close();
				} catch (Throwable t1) {
				}

			}
		} else {

			articles2 = i.getParcelableArrayListExtra("CustomSetOfArticles");
			for (int j = 0; j < articles2.size(); j++) {
				Article article = articles2.get(j);
				medias.add(getMediaSet().createArticle(article.getExtras(), article.getArticleId()));
			}
		}

		if (articles2.size() == 0)
			onBackPressed();

		return true;
	}

	@Override
	public void onBackPressed() {
		// Syncs cloud bookmarks before the screen closes.
		CloudBookmarkManager.getInstance().sync();
		super.onBackPressed();
	}

	/**
	 * Reports a text-to-speech play, with title and section, for analytics.
	 */
	private void trackShare(MediaManifest.ArticleJsonMedia media) {
		AnalyticsTracker.INSTANCE.trackTextToVoicePlay(media.getArticleIdString(), getTitleText(media), getResort(media), getReleaseDate(), groupName, "PDF");
	}

	@Override
	public void onClick(View v) {
		if (v == speechButton) {
			if (ttsController == null)
				return;
			final MediaManifest.ArticleJsonMedia article;
			if (ttsController.getCurrentUtterance() != null) {
				if (ttsController.getCurrentUtterance().isSpeaking()) {
					ttsController.getCurrentUtterance().pause();
					return;
				}
				ttsController.getCurrentUtterance().play();
				int idx = viewPager2.getCurrentItem();
				article = (MediaManifest.ArticleJsonMedia) articles.get(idx);
			} else {
				int idx = viewPager2.getCurrentItem();
				article = (MediaManifest.ArticleJsonMedia) articles.get(idx);

				// The final reading order is section, title, image caption, subtitle, body.
				// Example: body "B", subtitle "S", image "I", title "T" and resort "R" give "R \nT
				// I S B\n\n\n\n". The caption and title are first removed from the body so they
				// are read only once.
				String text = "";
				try {
					String image = TextUtil.extractTag(article.getValue("body"), "image");
					text = TextUtil.normalize(article.getContent().getString("body"));


					if (image != null && !image.isEmpty()) {
						image = TextUtil.normalize(image);
						if (text.contains(image.trim())) {
							text = text.replace(image.trim(), "");
						}
					}


					if (article.getValue("subtitle") != null) {
						String subtitle = TextUtil.normalize(article.getValue("subtitle"));
						subtitle = subtitle.trim();
						// The subtitle is prepended only if the body does not already contain it.
						if (!text.contains(subtitle)) {
							text = subtitle + " " + text + "\n";
						}
					}


					if (image != null && !image.isEmpty()) {
						text = image + " " + text + "\n";
					}

					if (article.getValue("title") != null) {
						String title = TextUtil.normalize(article.getValue("title"));
						title = title.trim();
						if (text.contains(title)) {
							text = text.replace(title.trim(), "");
						}

						text = "\n" + title + " " + text + "\n";
					}

					if (article.getValue("resort") != null) {
						String resort = TextUtil.normalize(article.getValue("resort"));
						resort = resort.trim();
						text = resort + " " + text + "\n";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ttsController.speak(text, String.valueOf(article.getArticleId()));
				ttsController.getCurrentUtterance().play();
			}

			trackShare(article);
		} else if (v == bookmarkButton) {
			// The button state changes at once. The background task then writes the bookmark,
			// keyed by page position.
			int idx = viewPager2.getCurrentItem();
			if (bookmarkButton.isActivated()) {
				bookmarkButton.setActivated(false);
				new RemoveBookmarkTask().execute(idx);
			} else {
				bookmarkButton.setActivated(true);
				new AddBookmarkTask().execute(idx);
			}
		} else if (v == shareButton) {
			try {
				int idx = viewPager2.getCurrentItem();
				MediaManifest.ArticleJsonMedia article = (MediaManifest.ArticleJsonMedia) articles.get(idx);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");

				// The subject date falls back from the activity release date to the article's
				// issue date. With neither, the date part is empty.
				Date date = getReleaseDate();
				if (date == null && articles2 != null) {
					Article tmpArt = articles2.get(idx);
					if (tmpArt.getIssue() != null) {
						date = tmpArt.getIssue().getReleaseDateFull();
					}
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareArticleSubjectFormat, date != null ? dateFormat.format(date) : "").replace("\n", "").trim());
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareArticleBodyTemplate,
						BaseApp.getInstance().formatDocumentUrl(article.getJson().optInt("document_id", getIssueId()), article.getArticleIdString())));
				startActivity(Intent.createChooser(sendIntent, getString(R.string.av_share_chooser_title)));

				AnalyticsTracker.INSTANCE.trackShareArticle(article.getArticleIdString(), article.getValue("title"), getResort(article), getReleaseDate(), groupName, "PDF");
			} catch (Throwable t) {
			}
		} else if (v == fontSizeButton || v == closeFontOverlayButton) {
			// The font button and the overlay's close button both toggle the settings panel.
			boolean show = fontSizeSettings.getVisibility() != View.VISIBLE;
			fontSizeSettings.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Binds only while no service interface is held. The connection below fills merkzettelService.
     */
    protected void bindMerkzettelService() {
        if (merkzettelService == null) {
            Intent intent = new Intent(this, MerkzettelService.class);
            bindService(intent, merkzettelConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbind errors, for example when never bound, are ignored, and the reference is cleared in
     * either case.
     */
    protected void unbindMerkzettelService() {
        try {
            unbindService(merkzettelConnection);
        } catch (Throwable t) {
        }
        merkzettelService = null;
    }

	@Override
	public void onPageSelected(int position) {
		trackArticleOpened();
		super.onPageSelected(position);

        new CheckBookmarkTask().execute(position);

		if (ttsController != null) {
			if (ttsController.getCurrentUtterance() != null)
				ttsController.stopSpeaking();
		}
		lastOpenTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();

		trackArticleOpened();

		if (ttsController != null) {
			ttsController.stopSpeaking();
			ttsController.shutdown();
		}
	}

	@Override
	protected void onResume() {
		// Re-registers events on every resume. The new speaker arrives through "evTtsInitDone",
		// with null meaning speech is unavailable. Resetting lastOpenTime keeps paused time out of
		// the view duration.
		super.onResume();

		EventPoster.register("evTtsInitDone", this);
		EventPoster.register("evTtsSynthetizerPlaybackStarted", this);
		EventPoster.register("evTtsSynthetizerPlaybackStopped", this);
		EventPoster.register("evFontSizeChanged", this);
		TtsSpeaker.create(this, "DEU").initialize();

		lastOpenTime = System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindMerkzettelService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindMerkzettelService();
	}

    /**
     * On connect it re-checks the bookmark for the visible page, because the check run on page
     * selection may have happened before the service was bound.
     */
    ServiceConnection merkzettelConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            merkzettelService = BookmarkInterface.BookmarkStub.asInterface(service);

            int pos = viewPager2.getCurrentItem();
            new CheckBookmarkTask().execute(pos);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            merkzettelService = null;
        }
    };

	@Override
	public boolean uiEvent(String eventId, Object data) {

		if (!isResumed())
			return false;

		if (eventId.equals("evTtsInitDone")) {
			if (data != null) {
				ttsController = (TtsSpeaker) data;
				speechButton.setVisibility(View.VISIBLE);
			} else {
				ttsController = null;
				speechButton.setVisibility(View.GONE);
			}
		} else if (eventId.equals("evTtsSynthetizerPlaybackStarted")) {
			speechButton.setActivated(true);
			speechButtonText.setText(R.string.pdfArticleSpeechPauseBtnText);
		} else if (eventId.equals("evTtsSynthetizerPlaybackStopped")) {
			speechButton.setActivated(false);
			speechButtonText.setText(R.string.pdfArticleSpeechBtnText);
		} else if (eventId.equals("evFontSizeChanged")) {
			applyFontSize();
		}

		return true;
	}

	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();
		pdfGroupIds = getIntent().getIntArrayExtra("pdfGroupIdsArray");
		alternateGroupIds = getIntent().getStringArrayExtra("pdfAlternateGroupIdsArray");
		alternateDocumentIds = getIntent().getStringArrayExtra("pdfAlternateDocumentIdsArray");
		groupName = getIntent().getStringExtra("extra_pdf_group_name");
	}

	@Override
	protected void writeIntentExtras(Intent in) {
		super.writeIntentExtras(in);
		if (pdfGroupIds != null)
			in.putExtra("pdfGroupIdsArray", pdfGroupIds);
		if (alternateGroupIds != null)
			in.putExtra("pdfAlternateGroupIdsArray", alternateGroupIds);
		if (alternateDocumentIds != null)
			in.putExtra("pdfAlternateDocumentIdsArray", alternateDocumentIds);
		if (groupName != null) {
			in.putExtra("extra_pdf_group_name", groupName);
		}
	}

	@Override
	public PdfArticleViewActivity.ArticleFragment newArticleFragment() {
		return new PdfArticleFragment();
	}

	@Override
	protected void setupViews(Bundle savedInstanceState) {
		super.setupViews(savedInstanceState);
		viewPager2 = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);

		bookmarkButton = findViewById(R.id.pdfArticleBookmarkBtn);
		bookmarkButton.setOnClickListener(this);


		shareButton = findViewById(R.id.pdfArticleShareBtn);
		shareButton.setOnClickListener(this);

		speechButton = findViewById(R.id.pdfArticleSpeechBtn);
		speechButton.setOnClickListener(this);
		speechButtonText = (TextView) findViewById(R.id.pdfArticleSpeechBtnText);

		fontSizeButton = findViewById(R.id.pdfArticleFontSizeBtn);
		fontSizeButton.setOnClickListener(this);
		fontSizeSettings = findViewById(R.id.pdfArticleFontSizeSettings);
		closeFontOverlayButton = findViewById(R.id.closeFontOverlay);
		closeFontOverlayButton.setOnClickListener(this);
		// Four zoom labels, indexed by the font size index.
		zoomLabels = new String[]{"70%", "85%", "100%", "230%"};


		applyFontSize();
		fontSizeController = new FontSizeChooser(fontSizeSettings);

		if (mediaDir != null) {
			pdfDirPath = mediaDir.getAbsolutePath();
		}
	}

	/**
	 * Looks up the bookmark for a page. With articles2 it uses the article's cached issue id,
	 * issue id and article id. Otherwise it uses the activity's group and issue ids with the media
	 * article id. The result sets the button on the UI thread.
	 */
	class CheckBookmarkTask extends AsyncTask<Integer, Void, Boolean> {

        private int pos = -1;
        private int groupId = -1;
        private int docId = -1;
        private String artId = "";

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {

				// With bookmarks disabled the result is false, so the button is shown inactive.
				if (!AppConfig.bookmarksEnabled)
					return false;
                pos = params[0];
                if (articles2 != null && articles2.size() >= pos) {
                    Article art = articles2.get(pos);
                    groupId = art.getCachedIssueId();
                    docId = art.getIssueId();
                    artId = art.getArticleId();
                    return CloudBookmarkManager.getInstance().hasAvBookmark(groupId, docId, artId);
                }
                MediaManifest.ArticleJsonMedia art = (MediaManifest.ArticleJsonMedia) articles.get(pos);
                groupId = getGroupId();
                docId = getIssueId();
                artId = art.getArticleIdString();

                return CloudBookmarkManager.getInstance().hasAvBookmark(groupId, docId, artId);


			} catch (Throwable t) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			bookmarkButton.setActivated(result);
		}
	}

	/**
	 * Stores the bookmark using the same key choice as CheckBookmarkTask and keeps the key in
	 * fields for onPostExecute.
	 */
	class AddBookmarkTask extends AsyncTask<Integer, Void, Boolean> {

        private int pos = -1;
        private int groupId = -1;
        private int docId = -1;
        private String artId = "";

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				if (!AppConfig.bookmarksEnabled)
					return false;
                pos = params[0];
                if (articles2 != null && articles2.size() >= pos) {
                    Article art = articles2.get(pos);
                    groupId = art.getCachedIssueId();
                    docId = art.getIssueId();
                    artId = art.getArticleId();
                    CloudBookmarkManager.getInstance().setAvBookmark(groupId, docId, artId);
                } else {
                    MediaManifest.ArticleJsonMedia art = (MediaManifest.ArticleJsonMedia) articles.get(pos);
                    groupId = getGroupId();
                    docId = getIssueId();
                    artId = art.getArticleIdString();
                    CloudBookmarkManager.getInstance().setAvBookmark(groupId, docId, artId);
                }

			} catch (Throwable t) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Re-reads the stored state with the saved key, so the button reflects the manager
			// rather than the optimistic toggle.
			if (AppConfig.bookmarksEnabled)
				bookmarkButton.setActivated(CloudBookmarkManager.getInstance().hasAvBookmark(groupId, docId, artId));

			if (result)
				showAlertDialog(0, R.string.pdf_merk_added, 0, null);
		}
	}

	/**
	 * Removes the bookmark using the same key choice as the other tasks, with the key held in
	 * local variables.
	 */
	class RemoveBookmarkTask extends AsyncTask<Integer, Void, Boolean> {

        private int pos = -1;
        private int groupId = -1;
        private int docId = -1;
        private String artId = "";

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				if (!AppConfig.bookmarksEnabled)
					return false;
                pos = params[0];
                if (articles2 != null && articles2.size() >= pos) {
                    Article art = articles2.get(pos);
                    int artGroupId = art.getCachedIssueId();
                    int artDocId = art.getIssueId();
                    String artArticleId = art.getArticleId();
                    CloudBookmarkManager.getInstance().unsetAvBookmark(artGroupId, artDocId, artArticleId);
                } else {
                    MediaManifest.ArticleJsonMedia art = (MediaManifest.ArticleJsonMedia) articles.get(pos);
                    int artGroupId = getGroupId();
                    int artDocId = getIssueId();
                    String artArticleId = art.getArticleIdString();
                    CloudBookmarkManager.getInstance().unsetAvBookmark(artGroupId, artDocId, artArticleId);
                }
			} catch (Throwable t) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (AppConfig.bookmarksEnabled)
				bookmarkButton.setActivated(CloudBookmarkManager.getInstance().hasAvBookmark(groupId, docId, artId));

			if (result)
				showAlertDialog(0, R.string.pdf_merk_removed, 0, null);
		}
	}
}
