package com.obnomex.pdftest;

import android.view.View;
import android.widget.GridView;

import com.obnomex.baseapp.DemoServerCase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The server publishes a newer version of a downloaded issue (3001, a day after the start): when
 * the app comes back the grid marks the issue's cell; a tap fetches the issue again and clears the
 * mark, and the next tap opens it.
 */
@RunWith(PdfDemoRunner.class)
public class GridUpdateTest extends DemoServerCase {

    /** The cell of issue 3001 once the grid shows it; scrolls the grid to it otherwise. */
    static PdfListFragment.ItemHolder cell(GridView grid) {
        for (int c = 0; c < grid.getChildCount(); c++) {
            PdfListFragment.ItemHolder holder = (PdfListFragment.ItemHolder) grid.getChildAt(c).getTag();
            if (holder.item.getId() == 3001) return holder;
        }
        List<Supplement> items = GridComebackTest.list((PdfTestMainActivity) grid.getContext()).items;
        for (int p = 0; items != null && p < items.size(); p++) {
            if (items.get(p).getId() == 3001) grid.setSelection(p);
        }
        return null;
    }

    static void tap(GridView grid) {
        View view = cell(grid).rowView;
        grid.performItemClick(view, grid.getPositionForView(view), 0);
    }

    static boolean downloaded(GridView grid) {
        return App.getInstance().getIssueDownloadTask(cell(grid).item).getState() == 3;
    }

    @Test
    public void updatedIssueIsFetchedAgain() throws Exception {
        ActivityController<PdfTestMainActivity> main = PdfDemoStart.launch();
        GridView grid = main.get().findViewById(pay.res.ViewIds.gridView);
        waitFor("3001 in the grid", () -> cell(grid));
        tap(grid);
        waitFor("3001 downloaded", () -> downloaded(grid));
        assertEquals(1, server.archiveFetches(3001));

        main.pause().stop();
        server.advanceDays(1);
        waitFor("state dropped", () -> !App.getInstance().getAppState().isValid());
        main.restart().resume();
        waitFor("update mark", () -> cell(grid) != null && cell(grid).readyIcon.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, cell(grid).actionView.getVisibility());

        tap(grid);
        waitFor("fetched again", () -> server.archiveFetches(3001) == 2 && downloaded(grid));
        grid.invalidateViews();
        waitFor("mark gone", () -> cell(grid).readyIcon.getVisibility() == View.INVISIBLE);
        tap(grid);
        assertNotNull("reader started", started(main.get(), PdfReaderActivity.class));
        assertEquals("not fetched a third time", 2, server.archiveFetches(3001));
    }
}
