package com.obnomex.baseapp;

import android.content.Intent;

import java.io.File;

import com.obnomex.p4p.catalog.Issue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** From the news app's start, switched to the HTML edition ("Post-H"), its newest issue downloads and opens in the HTML reader with its sections and articles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlEditionTest extends EditionCase {

    @Test
    public void htmlEditionIssueOpensInTheHtmlReader() throws Exception {
        // the settings' app-mode switch: the HTML edition becomes the current one
        BaseApp.getInstance2().setDefaultAppMode(false);
        Issue issue = BaseApp.getInstance2().getCurrentEdition().getLatestDocument();
        assertTrue(issue.isHtml());

        Intent intent = openThroughDownload(issue, HtmlActivity.class);
        HtmlActivity reader = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        waitFor(() -> reader.getIssueData() != null && reader.getIssueData().getSections() != null
                && reader.ressortsContainer.getChildCount() > 0);
        assertEquals(reader.getIssueData().getSections().size(), reader.ressortsContainer.getChildCount());
        assertFalse(reader.getIssueData().getSections().get(0).getArticles().isEmpty());
        screenshot(reader, new File("target", "htmlreader.png"));
    }
}
