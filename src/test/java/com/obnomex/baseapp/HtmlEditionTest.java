package com.obnomex.baseapp;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obnomex.html.WebViewPagerAdapter;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.catalog.Issue;
import pay.res.ViewIds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the news app's start, switched to the HTML edition ("Post-H"), its newest issue downloads and opens in the HTML reader with its sections and articles;
 * a modal-browser link of a section page opens its target in the in-app browser, and a tap on an article link opens the article page, whose bar shows the font size button that sets the article's font size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlEditionTest extends EditionCase {

    @Test
    public void htmlEditionIssueOpensInTheHtmlReader() throws Exception {
        // the settings' app-mode switch: the HTML edition becomes the current one
        BaseApp.getInstance().setDefaultAppMode(false);
        Issue issue = BaseApp.getInstance().getCurrentEdition().getLatestDocument();
        assertTrue(issue.isHtml());

        Intent intent = openThroughDownload(issue, HtmlActivity.class);
        HtmlActivity reader = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        waitFor(() -> reader.getIssueData() != null && reader.getIssueData().getSections() != null
                && reader.ressortsContainer.getChildCount() > 0);
        assertEquals(reader.getIssueData().getSections().size(), reader.ressortsContainer.getChildCount());
        assertFalse(reader.getIssueData().getSections().get(0).getArticles().isEmpty());
        screenshot(reader, new File("target", "htmlreader.png"));

        // a tap on the first article link of the section page
        waitFor(() -> shownWebView(reader) != null && shadowOf(shownWebView(reader)).getLastLoadDataWithBaseURL() != null);
        WebView section = shownWebView(reader);
        Matcher link = Pattern.compile("href=\"([^\"]+\\.html)\"").matcher(shadowOf(section).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        String articleUrl = new URI(shadowOf(section).getLastLoadDataWithBaseURL().baseUrl).resolve(link.group(1)).toString();

        // a tap on a modal-browser link opens its encoded target in the in-app browser, once the
        // page has loaded (Robolectric's WebView calls no page callbacks of its own)
        String pageUrl = shadowOf(section).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(section).getWebViewClient().onPageStarted(section, pageUrl, null);
        shadowOf(section).getWebViewClient().onPageFinished(section, pageUrl);
        String target = "https://example.invalid/info.html";
        String modalLink = "obnomex://modal-browser?url=" + Uri.encode(Base64.encodeToString(target.getBytes(), Base64.NO_WRAP));
        assertTrue(shadowOf(section).getWebViewClient().shouldOverrideUrlLoading(section, modalLink));
        Intent browser;
        do {
            browser = shadowOf(reader).getNextStartedActivity();
        } while (browser != null && !InappBrowserActivity.class.getName().equals(browser.getComponent().getClassName()));
        assertEquals(target, browser.getStringExtra("EXTRA_URL"));
        InappBrowserActivity page = Robolectric.buildActivity(InappBrowserActivity.class, browser).setup().get();
        assertEquals(target, shadowOf((WebView) page.findViewById(ViewIds.webViewId)).getLastLoadedUrl());

        assertTrue(shadowOf(section).getWebViewClient().shouldOverrideUrlLoading(section, articleUrl));
        waitFor(() -> reader.getCurrentPage() instanceof HtmlPageAdapter && shownWebView(reader) != null
                && shadowOf(shownWebView(reader)).getLastLoadDataWithBaseURL() != null);
        WebView article = shownWebView(reader);
        assertTrue(articleUrl.endsWith(((HtmlPageAdapter) reader.getCurrentPage()).getCurrentArticle().getPath()));

        // the article page's bar with its font size button
        View fontSizeButton = reader.findViewById(R.id.navigationBarFontSizeBtn);
        assertTrue(fontSizeButton.isShown());
        assertFalse(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("font-size:230%"));
        fontSizeButton.performClick();
        assertTrue(reader.findViewById(R.id.htmlArticleFontSizeSettings).isShown());
        reader.findViewById(R.id.settingsFontSize4).performClick();
        waitFor(() -> shadowOf(article).getLastLoadDataWithBaseURL().data.contains("font-size:230%"));
        assertTrue(reader.findViewById(R.id.settingsFontSize4).isSelected());
        screenshot(reader, new File("target", "htmlarticle.png"));
    }

    /** The web view of the page the reader shows. */
    private static WebView shownWebView(HtmlActivity reader) {
        View page = reader.getCurrentPage() instanceof WebViewPagerAdapter ? ((WebViewPagerAdapter) reader.getCurrentPage()).getLatestView() : null;
        return page != null ? WebViewPagerAdapter.findWebView(page) : null;
    }
}
