package com.obnomex.baseapp;

import android.content.Intent;

import java.io.File;

import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the news app's start, a page-by-page issue downloads with its page map and first page; the page service the reader starts fetches the second page as its page pack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageByPageTest extends EditionCase {

    @Test
    public void pageByPageIssueFetchesItsSecondPage() throws Exception {
        Issue issue = null;
        for (Issue i : group("Magazin").getDocuments()) {
            if (i.isPageByPage()) {
                issue = i;
            }
        }
        assertNotNull("a page-by-page issue", issue);

        Intent reader = openThroughDownload(issue, PdfReaderActivity.class);
        String template = reader.getStringExtra("ppdUrlTemplate");
        assertNotNull(template);
        File dir = App.getInstance().getIssueDownloadTask(issue).getDirectory();
        File second = new File(dir, issue.getId() + ".2.pdf");
        assertFalse(second.exists());

        // as the reader's start does: listen for the document's pages and ask the page service for them
        boolean[][] ready = new boolean[1][];
        PdfPPDService.PageListener listener = (start, last, available) -> ready[0] = available;
        PdfPPDService.registerPageListener(activity, dir, listener);
        PdfPPDService.openDocument(activity, dir, reader.getStringExtra("ppdAkamaiUrlTemplate"), template,
                reader.getBooleanExtra("ppdSecureDownload", false), true);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PdfPPDService.class, service).create().startCommand(0, 1);
        waitFor(() -> ready[0] != null && ready[0].length > 1 && ready[0][1]);
        assertTrue(second.isFile());
    }
}
