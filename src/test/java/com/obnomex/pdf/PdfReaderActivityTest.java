package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfCoreTest;
import com.obnomex.pdf.engine.PdfPageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensDownloadedIssueOnItsFirstSpread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // checks the reader's process in the manifest
        new PdfReader.Builder(app, PdfReaderActivity.class).build();
        File pdf = PdfCoreTest.writePdf(new File(tmp.getRoot(), "815/815.pdf"), new int[]{600, 800}, new int[]{600, 800}, new int[]{600, 800});
        Intent intent = new Intent(app, PdfReaderActivity.class).putExtra("PDF_FILE_PATH", pdf.getAbsolutePath());

        ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        PdfReaderActivity reader = controller.get();
        for (int i = 0; i < 100 && reader.getSpreadAt(0) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(reader.isFinishing());
        assertEquals(3, reader.getSpreadCount());
        assertEquals(0, reader.pager.getCurrentItem());
        assertArrayEquals(new int[]{0}, reader.getVisiblePhysicalPageIndices());
        controller.pause().stop().destroy();
        reader.closeReader();
    }

    @Test
    public void opensAnotherFileWhileTheFirstIsLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PdfReader.Builder(app, PdfReaderActivity.class).build();
        File first = PdfCoreTest.writePdf(new File(tmp.getRoot(), "815/815.pdf"), new int[]{600, 800}, new int[]{600, 800}, new int[]{600, 800});
        File second = PdfCoreTest.writePdf(new File(tmp.getRoot(), "816/816.pdf"), new int[]{600, 800}, new int[]{600, 800});
        ActivityController<PdfReaderActivity> firstController = open(app, first);

        ActivityController<PdfReaderActivity> controller = open(app, second);
        PdfReaderActivity reader = controller.get();
        assertFalse(reader.isFinishing());
        assertEquals(2, reader.getSpreadCount());
        firstController.pause().stop().destroy();
        controller.pause().stop().destroy();
        reader.closeReader();
    }

    @Test
    public void swipeDeselectsTheLeftSpreadAndSelectsTheShownOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PdfReader.Builder(app, PdfReaderActivity.class).build();
        File pdf = PdfCoreTest.writePdf(new File(tmp.getRoot(), "815/815.pdf"), new int[]{600, 800}, new int[]{600, 800}, new int[]{600, 800});
        Intent intent = new Intent(app, RecordingReader.class).putExtra("PDF_FILE_PATH", pdf.getAbsolutePath());
        ActivityController<RecordingReader> controller = Robolectric.buildActivity(RecordingReader.class, intent).setup();
        RecordingReader reader = controller.get();
        for (int i = 0; i < 100 && reader.getSpreadAt(0) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecordingPage.calls.clear();

        reader.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("deselected 0", "selected 1"), RecordingPage.calls);
        controller.pause().stop().destroy();
        reader.closeReader();
    }

    public static class RecordingReader extends PdfReaderActivity {
        @Override
        protected PdfPageFragment createPageFragment(int position) {
            RecordingPage f = new RecordingPage();
            Bundle args = new Bundle();
            args.putInt("pageFragmentIdx", position);
            f.setArguments(args);
            return f;
        }
    }

    public static class RecordingPage extends PdfPageFragment {
        static final List<String> calls = new ArrayList<String>();

        @Override
        public void onPageSelected(PageFragment f) {
            calls.add("selected " + getPageIndex());
        }

        @Override
        public void onPageDeselected(PageFragment f) {
            calls.add("deselected " + getPageIndex());
        }
    }

    private static ActivityController<PdfReaderActivity> open(Application app, File pdf) throws Exception {
        Intent intent = new Intent(app, PdfReaderActivity.class).putExtra("PDF_FILE_PATH", pdf.getAbsolutePath());
        ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        for (int i = 0; i < 100 && controller.get().getSpreadAt(0) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }
}
