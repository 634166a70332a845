package com.obnomex.pdftest;

import android.widget.GridView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfCoreTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The demo app's start: its issue grid fills from the replacement server, and a local PDF opens on its first page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfDemoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        PdfDemoStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PdfDemoStart.stopServer();
    }

    @Test
    public void issueGridShowsServerIssues() throws Exception {
        PdfTestMainActivity main = PdfDemoStart.startList();
        GridView grid = main.findViewById(pay.res.ViewIds.gridView);
        assertTrue("grid filled", grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
    }

    @Test
    public void localPdfOpensOnFirstPage() throws Exception {
        File pdf = PdfCoreTest.writePdf(tmp.newFile("local.pdf"), new int[]{600, 800}, new int[]{600, 800}, new int[]{600, 800});
        PdfReaderActivity reader = PdfDemoStart.openLocalPdf(pdf);
        assertFalse(reader.isFinishing());
        assertEquals(3, reader.getSpreadCount());
        assertArrayEquals(new int[]{0}, reader.getVisiblePhysicalPageIndices());
    }
}
