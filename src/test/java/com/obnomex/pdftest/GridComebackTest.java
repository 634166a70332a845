package com.obnomex.pdftest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.GridView;

import com.obnomex.baseapp.DemoServerCase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.p4plib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo app comes back to the foreground with no network after a sync: it loads its stored
 * state again with new stores, and the grid lists that state's issues, not only the trial's.
 */
@RunWith(PdfDemoRunner.class)
public class GridComebackTest extends DemoServerCase {

    @Test
    public void gridListsTheStateAfterComingBack() throws Exception {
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
        assertFalse("state dropped", before.isValid());
        main.restart().resume();
        for (int i = 0; i < 300 && (list(main.get()).items == listed || App.getInstance().getAppState() == before
                || !ids(App.getInstance().getAppState().getItems()).equals(ids(list(main.get()).items))); i++) {
            Thread.sleep(100);
            PdfDemoStart.settle();
        }
        assertNotSame("grid reloaded", listed, list(main.get()).items);
        assertEquals(ids(App.getInstance().getAppState().getItems()), ids(list(main.get()).items));
        GridView grid = main.get().findViewById(pay.res.ViewIds.gridView);
        assertEquals(list(main.get()).items.size(), grid.getAdapter().getCount());
    }

    static boolean trialGranted() {
        AppState state = App.getInstance().getAppState();
        // the state is published while it still loads, before the user's stores are opened
        if (state == null || state.getItems() == null || App.getInstance().getDatabase() == null) {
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
}
