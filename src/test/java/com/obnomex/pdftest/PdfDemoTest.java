package com.obnomex.pdftest;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfCoreTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo app started from its own manifest: its issue grid fills from the replacement server, a
 * downloaded issue opens in the reader (not downloaded again), the grid lists the app's state
 * again when the app comes back to the foreground offline, and a local PDF opens on its first page.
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
        View cell = grid.getChildAt(0);
        PdfListFragment.ItemHolder holder = (PdfListFragment.ItemHolder) cell.getTag();
        grid.performItemClick(cell, 0, 0);
        for (int i = 0; i < 300 && downloadState(holder) != 3; i++) {
            Thread.sleep(100);
            PdfDemoStart.settle();
        }
        assertEquals("downloaded", 3, downloadState(holder));
        while (shadowOf(main).getNextStartedActivity() != null) {
        }

        grid.performItemClick(cell, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("reader started", started);
        assertEquals(PdfReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("not downloaded again", 3, downloadState(holder));
    }

    /**
     * Back in the foreground with no network, after a sync, the app loads its stored state again
     * with new stores; the grid lists that state's issues, not only the trial's.
     */
    @Test
    public void gridAfterComingBackListsTheState() throws Exception {
        ActivityController<PdfTestMainActivity> main = PdfDemoStart.launch();
        for (int i = 0; i < 600 && !trialGranted(); i++) {
            Thread.sleep(100);
            PdfDemoStart.settle();
        }
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        AppState before = App.getInstance().getAppState();
        List<Supplement> listed = list(main.get()).items;
        main.pause().stop();
        for (int i = 0; i < 600 && before.isValid(); i++) {
            Thread.sleep(100);
            PdfDemoStart.settle();
        }
        main.restart().resume();
        for (int i = 0; i < 300 && (list(main.get()).items == listed || App.getInstance().getAppState() == before
                || !ids(App.getInstance().getAppState().getItems()).equals(ids(list(main.get()).items))); i++) {
            Thread.sleep(100);
            PdfDemoStart.settle();
        }
        assertEquals(ids(App.getInstance().getAppState().getItems()), ids(list(main.get()).items));
        GridView grid = main.get().findViewById(pay.res.ViewIds.gridView);
        assertEquals(list(main.get()).items.size(), grid.getAdapter().getCount());
    }

    static boolean trialGranted() {
        AppState state = App.getInstance().getAppState();
        if (state == null || state.getItems() == null) {
            return false;
        }
        for (Issue issue : state.getItems()) {
            if (App.getInstance().getDatabase().isGranted(issue)) {
                return true;
            }
        }
        return false;
    }

    static List<Integer> ids(List<? extends Issue> issues) {
        List<Integer> out = new ArrayList<>();
        for (Issue issue : issues) {
            out.add(issue.getId());
        }
        Collections.sort(out);
        return out;
    }

    static PdfListFragment list(PdfTestMainActivity main) {
        return (PdfListFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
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
}
