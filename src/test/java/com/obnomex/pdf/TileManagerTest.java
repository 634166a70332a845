package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfCoreTest;
import com.obnomex.pdf.engine.TileManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TileManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        PdfReaderActivity.document = null;
    }

    private final CountDownLatch[] latch = {new CountDownLatch(1)};
    private final PageListener listener = new PageListener() {
        @Override
        public void onPageUpdated(TileManager.Tile tile, boolean partialAccepted) {
            latch[0].countDown();
        }
    };

    /** A two-page PDF in its own folder, opened as the reader's document. */
    private File open(String name) throws Exception {
        File pdf = PdfCoreTest.writePdf(new File(tmp.getRoot(), name + "/" + name + ".pdf"), new int[]{600, 800});
        PDFCore core = new PDFCore(pdf.getAbsolutePath(), 64);
        assertTrue(core.isReady());
        PdfReaderActivity.document = core;
        return pdf;
    }

    private TileManager.Tile await(CountDownLatch[] latch, TileManager.Tile tile) throws Exception {
        assertTrue(latch[0].await(10, TimeUnit.SECONDS));
        return tile;
    }

    @Test
    public void rendersThumbnailIntoCacheAndFitPageTile() throws Exception {
        File pdf = open("42");
        TileManager manager = new TileManager(pdf.getParentFile(), 32 << 20, 16 << 20);

        TileManager.Tile thumb = await(latch, manager.requestThumb(0, listener));
        assertNotNull(thumb.getBitmap());
        assertTrue(new File(pdf.getParentFile(), "cache/0.thumb").isFile());

        latch[0] = new CountDownLatch(1);
        TileManager.Tile page = await(latch, manager.requestFitPage(0, false, true, 120, 160, listener));
        assertEquals(120, page.getBitmap().getWidth());
        // a white page with an outline
        assertEquals(0xffffffff, page.getBitmap().getPixel(60, 80));
        assertEquals(0xff808080, page.getBitmap().getPixel(0, 0));
        assertTrue(page.isReady());
    }

    @Test
    public void zoomingToAnotherSizeReplacesTheRenderedLargeTile() throws Exception {
        File pdf = open("43");
        TileManager manager = new TileManager(pdf.getParentFile(), 32 << 20, 16 << 20);

        TileManager.Tile small = await(latch, manager.requestLargeTile(0, false, false, 120, 160, new Rect(0, 0, 120, 160), listener));
        assertNotNull(small.getBitmap());
        // the cache drops the rendered tile for the new size
        latch[0] = new CountDownLatch(1);
        TileManager.Tile large = await(latch, manager.requestLargeTile(0, false, false, 240, 320, new Rect(0, 0, 120, 160), listener));
        assertEquals(120, large.getBitmap().getWidth());
    }
}
