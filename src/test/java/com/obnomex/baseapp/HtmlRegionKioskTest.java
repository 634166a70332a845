package com.obnomex.baseapp;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.catalog.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;


import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the news app's start, the kiosk's HTML button switches to the HTML counterpart of the
 * default region ("Düs-H", whose issues are bundles); a tap on its cover downloads the bundle and
 * opens the issue in the HTML reader.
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
    public void htmlButtonShowsTheHtmlRegionWhoseCoverOpensTheHtmlReader() throws Exception {
        activity.findViewById(R.id.appModeHTML).performClick();
        waitFor(() -> shown() != null && "D\u00fcs-H".equals(shown().getGroup().getShortName()));
        Issue issue = shown();
        assertTrue(issue.isHtml());
        assertTrue(issue.isBundle());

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
    }
}
