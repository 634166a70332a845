package com.obnomex.baseapp;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import billing.google.GoogleBillingPayLib;
import de.rponline.smartphone.R;
import pay.lib.PayLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the news app's start, a tap on the kiosk cover of a paid issue opens the buy screen, which
 * lists the products the store sells for it; a tap on one ends unpaid and the issue stays refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyScreenTest extends EditionCase {

    @Test
    public void buyScreenListsTheProductsAndATapLeavesTheIssueRefused() throws Exception {
        Issue issue = BaseApp.getInstance().getSelectedGroup().getLatestDocument();
        assertFalse(issue.isFree());
        assertFalse(App.getInstance().getDatabase().hasAccess(issue));

        activity.findViewById(R.id.mainDocCoverImg).performClick();
        waitFor(() -> activity.findViewById(R.id.buy_fragment_single_item) != null
                && activity.findViewById(R.id.buy_fragment_single_item).getVisibility() == View.VISIBLE);
        BuyFragment buy = (BuyFragment) activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.class.getName());
        NewsAppStart.screenshot(buy.getView(), "buyscreen.png");
        View single = buy.getView().findViewById(R.id.buy_fragment_single_item);
        assertEquals(issue.getSingleProduct().getLabel(), ((TextView) single.findViewById(R.id.buyItemName)).getText().toString());
        assertEquals(View.VISIBLE, buy.getView().findViewById(R.id.buy_fragment_bundle_item).getVisibility());

        // the store reports no purchase: the screen stays and the issue stays refused
        single.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.getInstance().getDatabase().hasAccess(issue));
        assertTrue(buy.isAdded());

        // the tap does buy through the store: once the test's own call has the store report the
        // purchase, the same tap ends paid and the screen closes (the server's order check decides access)
        GoogleBillingPayLib store = (GoogleBillingPayLib) PayLib.getInstance();
        store.setPurchase(issue.getSingleProduct().getProductId());
        for (com.obnomex.p4p.catalog.Product2 p : BuyFragment.getAvailableItems(issue)) {
            store.setPurchase(p.getProductId());
        }
        single.performClick();
        waitFor(() -> !buy.isAdded());
    }
}
