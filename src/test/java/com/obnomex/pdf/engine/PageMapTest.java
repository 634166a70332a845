package com.obnomex.pdf.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.obnomex.pdf.PdfFileLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** A split issue (one PDF per page) is described by its PagesMap.json; the reader opens it through PageMap. */
@RunWith(RobolectricTestRunner.class)
public class PageMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void readsThePagesOfASplitIssue() throws Exception {
        File dir = tmp.newFolder("issue7");
        write(new File(dir, "PagesMap.json"), "{"
                + "\"1\":{\"PageNumber\":1,\"RealPageNumber\":1,\"DoublePage\":false,\"Box\":\"{0, 0, 600, 800}\"},"
                + "\"2\":{\"PageNumber\":2,\"RealPageNumber\":2,\"DoublePage\":true,\"Box\":\"{0, 0, 1200, 800}\"},"
                + "\"3\":{\"PageNumber\":4,\"RealPageNumber\":4,\"DoublePage\":false,\"Box\":\"{0, 0, 600, 800}\"}}");

        PageMap map = new PdfFileLoader().openDocument(dir);

        assertEquals(3, map.getPageCount());
        assertEquals(new Rect(0, 0, 1200, 800), map.getPage(1).getBox());
        assertArrayEquals(new int[] {2, 3}, map.getPage(1).rawPages);
        assertSame(map.getPage(2), map.findPageByNumber(4));
        assertNull(map.findPageByNumber(3));

        // a page is ready once its PDF is there; its PNG preview moves into the thumbnail cache
        PageMap.PageEntry second = map.getPage(1);
        assertFalse(second.commitThumbnail());
        write(new File(dir, "issue7.2.pdf"), "%PDF");
        write(new File(dir, "Page_2.png"), "png");
        assertTrue(second.commitThumbnail());
        assertTrue(new File(dir, "cache/1.thumb").exists());
        assertFalse(new File(dir, "Page_2.png").exists());
        assertArrayEquals(new boolean[] {false, true, false}, map.getPageReady());
    }

    @Test
    public void anIssueWithoutAReadablePageMapIsNotOpened() throws Exception {
        File dir = tmp.newFolder("broken");
        assertNull(new PdfFileLoader().openDocument(dir));
        write(new File(dir, "PagesMap.json"), "{\"1\":{\"PageNumber\":1,\"RealPageNumber\":1,\"DoublePage\":false,\"Box\":\"{0, 0}\"}}");
        assertNull(new PdfFileLoader().openDocument(dir));
    }
}
