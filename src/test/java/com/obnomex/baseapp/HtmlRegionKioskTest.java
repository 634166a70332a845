package com.obnomex.baseapp;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.catalog.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the news app's start, the kiosk's HTML button switches to the HTML counterpart of the
 * default region ("Düs-H", whose issues are bundles); its region button lists the HTML regions,
 * where two besides the current one are picked and confirmed; a tap on the cover then downloads
 * the bundle with the picked regions' issues of its day and opens it in the HTML reader, which
 * lists the sections of all three.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlRegionKioskTest extends EditionCase {

    KioskFragment kiosk() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof KioskFragment && f.isAdded()) {
                return (KioskFragment) f;
            }
        }
        return null;
    }

    Issue shown() {
        KioskFragment k = kiosk();
        return k == null || k.getCurrentDocSet() == null ? null : k.getCurrentDocSet().getItem();
    }

    @Test
    public void htmlButtonShowsTheHtmlRegionWhoseCoverOpensTheHtmlReaderWithThePickedRegions() throws Exception {
        ScreensStart.passBoarding(activity);
        activity.findViewById(R.id.appModeHTML).performClick();
        waitFor(() -> shown() != null && "D\u00fcs-H".equals(shown().getGroup().getShortName()));
        Issue issue = shown();
        assertTrue(issue.isHtml());
        assertTrue(issue.isBundle());

        activity.findViewById(R.id.mainDocLocalsBtn).performClick();
        RegionHtmlFragment regions = activity.getRegionHtmlFragment();
        waitFor(() -> regions.adapter != null && regions.listView.getChildCount() == regions.adapter.getCount());
        for (int i = 0; i < regions.adapter.regions.size(); i++) {
            if (regions.adapter.regions.get(i) != regions.currentRegion) {
                regions.listView.performItemClick(regions.listView.getChildAt(i), i, i);
                assertEquals(View.VISIBLE, regions.confirmButton.getVisibility());
            }
        }
        regions.confirmButton.performClick();
        waitFor(() -> !regions.isAdded() && BaseApp.getInstance().getDocumentBundles().findBundle(issue).getRegionalDocuments().size() == 2);

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.mainDocCoverImg).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult();
            Intent i = r != null ? r.intent : shadow.getNextStartedActivity();
            if (i != null && i.getComponent() != null && HtmlActivity.class.getName().equals(i.getComponent().getClassName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        HtmlActivity reader = Robolectric.buildActivity(HtmlActivity.class, started[0]).setup().get();
        waitFor(() -> reader.getIssueData() != null && reader.getIssueData().getSections() != null
                && reader.ressortsContainer.getChildCount() > 0);
        assertEquals(reader.getIssueData().getSections().size(), reader.ressortsContainer.getChildCount());
        Set<String> editions = new HashSet<>();
        for (HtmlSection section : reader.getIssueData().getSections()) {
            editions.add(section.getEdition().getGroup().getShortName());
        }
        assertEquals(Set.of("D\u00fcs-H", "Land-H", "Kreis-H"), editions);
    }
}
