package com.obnomex.p4p.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.PrintAboApi;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Access and expiry rules of the entitlement store, with the clock set by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseStoreTest {

	static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	Date now;
	PurchaseStore store;
	ProductGroup group;
	Issue jan, feb;

	PurchaseStore open(File f) {
		PurchaseStore s = new PurchaseStore(f.getAbsolutePath(), new byte[]{1, 2, 3, 4}) {
			@Override
			protected Date getNow() {
				return now;
			}
		};
		s.ensureLoaded();
		return s;
	}

	@Before
	public void setUp() throws Exception {
		now = DAY.parse("2024-01-20");
		store = open(new File(Files.createTempDirectory("ps").toFile(), "am"));
		group = ServerFormatsTest.catalog().findIssueById(10);
		jan = group.getDocumentById(101);
		feb = group.getDocumentById(102);
	}

	@Test
	public void licenceCoversItsPeriodUntilItExpires() throws Exception {
		store.addLicenceForProduct(group, group.getProduct("abo30"), DAY.parse("2024-01-01"), DAY.parse("2024-01-31"),
				"key-1", "tx", null);
		assertTrue(store.hasAccess(jan));
		assertFalse(store.hasAccess(feb));
		assertArrayEquals(new String[]{"key-1"}, store.getPlaces(jan));

		now = DAY.parse("2024-02-05");
		store.removeExpiredLicences();
		assertFalse(store.hasAccess(jan));
	}

	@Test
	public void purchaseGrantsOneIssueAndSurvivesReload() throws Exception {
		store.recordPurchase(jan, group.getProduct("single"), "order-1", "token", "receipt", "0.99", "EUR");
		assertTrue(store.hasAccess(jan));
		assertFalse(store.hasAccess(feb));
		assertEquals(1, store.getUnconfirmed().size());
		assertTrue(store.save());

		PurchaseStore reloaded = open(store.getFile());
		assertTrue(reloaded.hasAccess(jan));
		assertEquals("order-1", reloaded.getUnconfirmed().get(0).getKey());
	}

	@Test
	public void serverRejectionRemovesThePurchase() throws Exception {
		PurchaseStore.Record r = store.recordPurchase(jan, group.getProduct("single"), "order-2", null, null, null, null);
		PrintAboApi.OrderStatus rejected = new PrintAboApi.OrderStatus();
		rejected.statusTag = "no";
		r.applyUpdate(rejected);
		assertTrue(store.getUnconfirmed().isEmpty());
		assertFalse(store.isGranted(jan));
		store.removeExpiredPurchases();
		assertTrue(store.getAllRecords().isEmpty());
	}

	@Test
	public void consumedIssueStaysReadableUntilTheNextSync() {
		store.markConsumed(feb);
		assertTrue(store.hasAccess(feb));
		store.deleteIssues(Collections.singletonList(feb));
		assertFalse(store.hasAccess(feb));
		store.markConsumed(feb);
		store.clearUsedDates();
		assertFalse(store.hasAccess(feb));
	}

	@Test
	public void sourcesAndSubscriptionsGrantTheirGroup() throws Exception {
		IssueFilter all = new IssueFilter() {
			public String[] getPlaces(Issue f) { return new String[]{"src"}; }
			public boolean accepts(Issue f) { return true; }
		};
		store.addSource(all);
		assertArrayEquals(new String[]{"src"}, store.getPlaces(feb));
		store.clearSources();
		assertFalse(store.hasAccess(feb));

		store.addSubscription(group, "p1", "7", DAY.parse("2024-01-10"));
		assertTrue(store.hasAccess(feb));
		assertTrue(store.findSubscription("PrintAbo.p1.7.30") != null);
		assertFalse(store.hasSubscription(group, DAY.parse("2024-01-05")));
	}
}
