package com.obnomex.pdf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SplitPdfDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsPagesMapAndOpensPageFiles() throws Exception {
        File dir = tmp.newFolder("issue");
        String map = "{\"1\":{\"PageNumber\":1,\"RealPageNumber\":1,\"DoublePage\":false,\"Box\":\"{0, 0, 600, 800}\"},"
                + "\"2\":{\"PageNumber\":2,\"RealPageNumber\":2,\"DoublePage\":false,\"Box\":\"{0, 0, 1200, 800}\"}}";
        FileOutputStream out = new FileOutputStream(new File(dir, "PagesMap.json"));
        out.write(map.getBytes("UTF-8"));
        out.close();
        PdfCoreTest.writePdf(new File(dir, "issue.1.pdf"), new int[]{600, 800});
        PdfCoreTest.writePdf(new File(dir, "issue.2.pdf"), new int[]{1200, 800});

        SplitPdfDocument doc = new SplitPdfDocument(dir);

        assertTrue(doc.isReady());
        assertEquals(2, doc.getPageCount());
        assertTrue(doc.getPart(0).isPortrait());
        assertTrue(doc.getPart(1).isLandscape());
        assertEquals(2, doc.getPageRotation(1));
        assertNotNull(doc.getCore(1));

        // a page the download service has not delivered yet stays closed
        doc.setEnabledPages(new boolean[]{true, false});
        assertTrue(doc.isPageEnabled(0));
        assertNull(doc.getPageFile(1));
    }
}
