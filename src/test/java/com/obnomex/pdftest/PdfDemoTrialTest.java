package com.obnomex.pdftest;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The demo app's trial: with no subscription, its start asks the server for the trial of the
 * group's probe product (a "probeAbo." product id, group property probeaboDays), and the licence
 * it stores covers the issues released in those days only.
 */
@RunWith(PdfDemoRunner.class)
public class PdfDemoTrialTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PdfDemoStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PdfDemoStart.stopServer();
    }

    @Test
    public void trialRunsForTheProbeDaysThenEnds() throws Exception {
        PdfDemoStart.startList();
        PurchaseStore purchases = App.getInstance().getDatabase();
        PurchaseStore.Record found = null;
        for (int i = 0; i < 300 && found == null; i++) {
            for (PurchaseStore.Record r : purchases.getAllRecords()) {
                if (r instanceof PurchaseStore.Licence && r.getProductId().startsWith("probeAbo.")) {
                    found = r;
                }
            }
            Thread.sleep(100);
            PdfDemoStart.settle();
        }
        assertNotNull("trial started", found);
        final PurchaseStore.Licence trial = (PurchaseStore.Licence) found;
        ProductGroup group = App.getInstance().getAppState().getPrefs().findIssueById(trial.getAccountId());
        final Issue latest = group.getLatestDocument();
        assertEquals(group.getProperties().getProbeAboDays(), PurchaseStore.daysBetween(trial.getDate(), trial.getEndDate()));
        assertTrue("in force for the latest issue", purchases.isGranted(latest));
        Issue afterEnd = new Issue() {{
            copyFrom(latest);
            releaseDateFull = new Date(trial.getEndDate().getTime() + 24 * 3600 * 1000L);
        }};
        assertFalse("refused after its end", purchases.isGranted(afterEnd));
    }
}
