package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.catalog.Issue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A code that the coupon server does not know gives no order, and the issue stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RedeemCodeTest {

	@Test
	public void unknownCodeLeavesTheIssueUnpaid() throws Exception {
		App app = StateLoadTaskTest.serveAndInit("[{\"status\":\"invalid\"}]");
		AppState state = new StateLoadTask("de", true).doInBackground(Boolean.FALSE);
		app.setAppState(state);
		Issue issue = state.getPrefs().findIssueById(10).getLatestDocument();

		PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> result =
				new VectorFetchTask(null, null).doInBackground("CODE-1");

		assertTrue(result.success);
		assertEquals("invalid", result.message);
		assertEquals(0, result.value.size());
		assertFalse(app.getDatabase().hasAccess(issue));
	}
}
