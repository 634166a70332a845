package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.TestApp;
import com.obnomex.p4p.model.BookmarkItem;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.DemoServer;

/**
 * The search filter builds the search service's query, and the service's answer reads back as
 * hits: one chosen group narrows the hits to that group; two groups leave the query open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TMGSSearchQueryTest {

	@Test
	public void chosenGroupNarrowsTheSearchHits() throws Exception {
		DemoServer server = DemoServer.start(0);
		try {
			String url = server.baseUrl() + "/xml/search";
			TMGSFilter.FilterState state = new TMGSFilter.FilterState();
			state.setDefaults();
			HashMap<String, String> open = state.build().buildQuery("hafen", 30);
			assertNull(open.get("pdf_place_id"));
			List<FragmentState> all = QueryResult.parseHits(TMGSManager.post(url, open));

			state.setGroupSelected(new BookmarkItem(102, "Land"), true);
			HashMap<String, String> narrowed = state.build().buildQuery("hafen", 30);
			assertEquals("102", narrowed.get("pdf_place_id"));
			List<FragmentState> hits = QueryResult.parseHits(TMGSManager.post(url, narrowed));
			assertFalse(hits.isEmpty());
			assertTrue(all.size() > hits.size());
			for (FragmentState hit : hits) {
				assertEquals(2002, hit.getDocumentId());
			}

			state.setGroupSelected(new BookmarkItem(101, "Stadt"), true);
			assertNull(state.build().buildQuery("hafen", 30).get("pdf_place_id"));
		} finally {
			server.stop();
		}
	}
}
