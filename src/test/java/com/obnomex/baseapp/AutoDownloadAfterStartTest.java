package com.obnomex.baseapp;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.ProductGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A download push while the news app's main screen runs: the service's state reload goes through the running screen and fetches the issue. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadAfterStartTest extends DemoServerCase {

    @Test
    public void downloadPushWithTheAppOnScreenFetchesTheIssue() throws Exception {
        BaseApp.getInstance().setBoardingDone(true);
        MainActivity activity = MessagesStartTest.start();
        assertNotNull("kiosk shown", MessagesStartTest.await(() -> activity.findViewById(R.id.homeSelectDateBtn)));
        App.getAppPreferencesEditor().putBoolean("prefAutoDownloadEnabled", true)
                .putBoolean("prefAutoDownloadAllowMobileNetwork", true).commit();
        AutoDownloadTest downloads = new AutoDownloadTest();
        downloads.app = RuntimeEnvironment.getApplication();
        String text = downloads.runDownloadPush("Magazin");
        assertTrue(text, text.contains("Wochenend-Magazin") && text.contains("ready"));
        for (ProductGroup grp : App.getInstance().getAppState().getPrefs().getIssueList()) {
            if (grp.getShortName().equals("Magazin")) {
                assertEquals(3, AutoDownloadTest.awaitDownloaded(grp.getLatestDocument()));
            }
        }
    }
}
