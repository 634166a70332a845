package com.obnomex.pdf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PdfCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a PDF whose page tree holds one page per {width, height}. */
    public static File writePdf(File file, int[]... sizes) throws Exception {
        StringBuilder kids = new StringBuilder();
        StringBuilder objs = new StringBuilder();
        for (int i = 0; i < sizes.length; i++) {
            kids.append(i + 3).append(" 0 R ");
            objs.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(sizes[i][0]).append(' ').append(sizes[i][1]).append("] >>\nendobj\n");
        }
        String pdf = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + sizes.length + " >>\nendobj\n"
                + objs + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(pdf.getBytes("US-ASCII"));
        out.close();
        return file;
    }

    @Test
    public void readsPageCountAndSizes() throws Exception {
        File pdf = writePdf(new File(tmp.getRoot(), "4711/4711.pdf"), new int[]{595, 842}, new int[]{842, 595});
        PDFCore core = new PDFCore(pdf.getAbsolutePath(), 64);

        assertTrue(core.isReady());
        assertEquals(2, core.getPageCount());
        assertTrue(core.getPart(0).isPortrait());
        assertTrue(core.getPart(1).isLandscape());
        assertEquals(842 * 100 / 595, core.getPart(0).fitToWidth(100));
    }

    @Test
    public void fileWithoutPdfIsNotReady() throws Exception {
        File file = new File(tmp.getRoot(), "1/1.pdf");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        assertFalse(new PDFCore(file.getAbsolutePath(), 64).isReady());
    }
}
