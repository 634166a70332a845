package com.obnomex.pdftest;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfCoreTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo app started from its own manifest: its issue grid fills from the replacement server, a
 * downloaded issue opens in the reader (not downloaded again) and a recycled cell bound to it shows
 * no download icon, and a local PDF opens on its first page.
 */
@RunWith(PdfDemoRunner.class)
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
    public void downloadedIssueOpensInReader() throws Exception {
        PdfTestMainActivity main = PdfDemoStart.startList();
        GridView grid = main.findViewById(pay.res.ViewIds.gridView);
        assertTrue("grid filled", grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // an issue the app may read (free or in the trial): the server refuses paid ones not bought
        int pos = -1;
        for (int i = 0; i < 300 && pos < 0; i++) {
            for (int c = 0; c < grid.getChildCount() && pos < 0; c++) {
                Issue item = ((PdfListFragment.ItemHolder) grid.getChildAt(c).getTag()).item;
                if (item.isFree() || App.getInstance().getDatabase().isGranted(item)) {
                    pos = c;
                }
            }
            if (pos < 0) {
                Thread.sleep(100);
                PdfDemoStart.settle();
            }
        }
        assertTrue("a readable issue in the grid", pos >= 0);
        View cell = grid.getChildAt(pos);
        PdfListFragment.ItemHolder holder = (PdfListFragment.ItemHolder) cell.getTag();
        grid.performItemClick(cell, pos, 0);
        for (int i = 0; i < 300 && downloadState(holder) != 3; i++) {
            Thread.sleep(100);
            PdfDemoStart.settle();
        }
        assertEquals("downloaded", 3, downloadState(holder));
        while (shadowOf(main).getNextStartedActivity() != null) {
        }

        grid.performItemClick(cell, pos, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("reader started", started);
        assertEquals(PdfReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("not downloaded again", 3, downloadState(holder));

        // the grid recycles a cell that showed a not-downloaded issue for the downloaded one
        View recycled = grid.getChildAt(pos == 1 ? 2 : 1);
        assertEquals(View.VISIBLE, ((PdfListFragment.ItemHolder) recycled.getTag()).downloadIcon.getVisibility());
        assertSame(recycled, grid.getAdapter().getView(pos, recycled, grid));
        assertEquals("no download icon", View.INVISIBLE, ((PdfListFragment.ItemHolder) recycled.getTag()).downloadIcon.getVisibility());
    }

    static int downloadState(PdfListFragment.ItemHolder holder) {
        return App.getInstance().getIssueDownloadTask(holder.item).getState();
    }

    @Test
    public void localPdfOpensOnFirstPage() throws Exception {
        File pdf = PdfCoreTest.writePdf(tmp.newFile("local.pdf"), new int[]{600, 800}, new int[]{600, 800}, new int[]{600, 800});
        PdfReaderActivity reader = PdfDemoStart.openLocalPdf(pdf);
        assertFalse(reader.isFinishing());
        assertEquals(3, reader.getSpreadCount());
        assertArrayEquals(new int[]{0}, reader.getVisiblePhysicalPageIndices());
    }

    @Test
    public void sharedPdfsOpenEachTheirOwnDocument() throws Exception {
        File first = PdfCoreTest.writePdf(tmp.newFile("first.pdf"), new int[]{600, 800}, new int[]{600, 800}, new int[]{600, 800});
        File second = PdfCoreTest.writePdf(tmp.newFile("second.pdf"), new int[]{600, 800}, new int[]{600, 800});
        assertEquals(3, openShared(first).getSpreadCount());

        PdfReaderActivity reader = openShared(second);
        assertFalse(reader.isFinishing());
        assertEquals(2, reader.getSpreadCount());
        reader.closeReader();
    }

    /** Opens the file as a file manager shares it: a content URI, read through the content resolver. */
    static PdfReaderActivity openShared(File pdf) throws Exception {
        Uri uri = Uri.parse("content://com.example.files/document/" + pdf.getName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(pdf));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
        FileOpenerActivity opener = Robolectric.buildActivity(FileOpenerActivity.class, view).setup().get();
        opener.findViewById(R.id.buttonOpen).performClick();
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, shadowOf(opener).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && reader.getSpreadAt(0) == null; i++) {
            Thread.sleep(50);
            PdfDemoStart.settle();
        }
        return reader;
    }
}
