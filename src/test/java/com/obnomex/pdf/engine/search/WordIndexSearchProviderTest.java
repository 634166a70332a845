package com.obnomex.pdf.engine.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfCoreTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WordIndexSearchProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsWordOnItsPage() throws Exception {
        File dir = tmp.newFolder("7");
        File pdf = PdfCoreTest.writePdf(new File(dir, "7.pdf"), new int[]{600, 800}, new int[]{600, 800});
        PDFCore core = new PDFCore(pdf.getAbsolutePath(), 64);
        assertTrue(core.isReady());
        String index = "{\"1\":{\"Width\":600,\"Height\":800,\"Words\":[[\"Wetter\",10,10,80,30]]},"
                + "\"2\":{\"Width\":600,\"Height\":800,\"Words\":[[\"Rathausplatz\",50,100,200,120],[\"Markt\",50,130,100,150]]}}";
        FileOutputStream out = new FileOutputStream(new File(dir, WordIndexSearchProvider.INDEX_FILE));
        out.write(index.getBytes("UTF-8"));
        out.close();
        WordIndexSearchProvider provider = new WordIndexSearchProvider(dir, core);
        assertTrue(provider.isAvailable());
        assertFalse(new WordIndexSearchProvider(tmp.newFolder("empty"), core).isAvailable());

        final List<SearchResult> results = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        provider.startSearch("rathaus", new SearchListener() {
            @Override
            public void onSearchResult(SearchTask task, SearchResult result) {
                results.add(result);
            }

            @Override
            public void onSearchFinished(SearchTask task) {
                done.countDown();
            }
        });

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, results.size());
        assertSame(core.getPart(1), results.get(0).getPage());
        assertEquals("Rathausplatz", results.get(0).toString());
    }
}
