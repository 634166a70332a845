package com.obnomex.baseapp;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.catalog.Supplement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The free magazine, once downloaded, is published again by the server: after the kiosk's reload
 * a tap on its cover offers the update; "Open" opens the stored copy, "Update" fetches the issue
 * again and opens it, and from then on a tap opens it with no offer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueUpdateTest extends EditionCase {

    @Test
    public void updatedIssueIsOfferedAndFetchedAgain() throws Exception {
        ScreensStart.passBoarding(activity);
        RecyclerView magazines = activity.findViewById(R.id.magazinesGridLayout);
        cover(magazines).itemView.performClick();
        waitFor("reader started", () -> started(activity, PdfActivity.class));
        assertEquals(1, server.archiveFetches(3001));

        // the server publishes the issue again; the kiosk's reload button gets the new catalog
        server.advanceDays(1);
        activity.findViewById(R.id.kioskReloadButton).performClick();
        waitFor("update on the cover", () -> cover(magazines).supplement.hasChanges());

        for (int choice : new int[] { 1, 0 }) {
            ShadowAlertDialog.reset();
            cover(magazines).itemView.performClick();
            AlertDialog dialog = waitFor("update dialog", () -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            shadowOf(dialog).clickOnItem(choice);
            assertEquals(3001, waitFor("reader started", () -> started(activity, PdfActivity.class)).getIntExtra("PDF_ISSUE_ID", -1));
            // "Open" (1) opens the stored copy, "Update" (0) fetches the issue again
            assertEquals(choice == 0 ? 2 : 1, server.archiveFetches(3001));
        }

        // the kiosk, reloaded, builds its covers from the stored copy: a tap opens it, no offer
        Supplement shown = cover(magazines).supplement;
        activity.findViewById(R.id.kioskReloadButton).performClick();
        waitFor("kiosk reloaded", () -> cover(magazines).supplement != shown);
        ShadowAlertDialog.reset();
        cover(magazines).itemView.performClick();
        waitFor("reader started", () -> started(activity, PdfActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, server.archiveFetches(3001));
    }

    /** The magazine row's cover of issue 3001. */
    private static KioskFragment.IssueViewHolder cover(RecyclerView magazines) throws Exception {
        return waitFor("cover of 3001", () -> {
            for (int i = 0; i < magazines.getChildCount(); i++) {
                KioskFragment.IssueViewHolder h = (KioskFragment.IssueViewHolder) magazines.getChildViewHolder(magazines.getChildAt(i));
                if (h.issue.getId() == 3001) return h;
            }
            return null;
        });
    }
}
