package com.obnomex.pdftest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfCoreTest;
import com.obnomex.p4plib.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.DemoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the PDF demo app: the replacement server, then the Application (PdfTestApp) and the
 * launcher (PdfTestMainActivity) from the demo app's manifest (src/pdftest) under Robolectric.
 * Prints the issue grid's texts and saves target/pdfdemo.png; then opens a local PDF (-Dpdfdemo.file, else a generated one) through
 * FileOpenerActivity and saves the reader's first page as target/pdfdemo-file.png.
 * Run: mvn -B -q test -Dtest=PdfDemoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(PdfDemoRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDemoStart {

    static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start(0);
        System.setProperty("app.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("app.baseUrl");
        server.stop();
    }

    @Test
    public void run() throws Exception {
        PdfTestMainActivity main = startList();
        print("Issue grid from " + server.baseUrl(), main);
        screenshot(main, new File("target", "pdfdemo.png"));

        String path = System.getProperty("pdfdemo.file");
        File pdf = path != null ? new File(path) : PdfCoreTest.writePdf(new File("target", "pdfdemo/demo.pdf"),
                new int[]{595, 842}, new int[]{595, 842});
        PdfReaderActivity reader = openLocalPdf(pdf);
        print("Reader of " + pdf, reader);
        screenshot(reader, new File("target", "pdfdemo-file.png"));
    }

    /** Starts the manifest's launcher and waits until the grid shows the server's issues. */
    static PdfTestMainActivity startList() throws Exception {
        PdfTestMainActivity main = launch().get();
        for (int i = 0; i < 1200; i++) {
            settle();
            GridView grid = main.findViewById(pay.res.ViewIds.gridView);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(100);
        }
        settle();
        return main;
    }

    /** The manifest's launcher, created as on a device: storage mounted, Wi-Fi state permission denied. */
    @SuppressWarnings("unchecked")
    static ActivityController<PdfTestMainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (ActivityController<PdfTestMainActivity>) (ActivityController<?>) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    }

    /** Opens the file through FileOpenerActivity's button and starts the reader it asks for. */
    static PdfReaderActivity openLocalPdf(File pdf) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        FileOpenerActivity opener = Robolectric.buildActivity(FileOpenerActivity.class, view).setup().get();
        opener.findViewById(R.id.buttonOpen).performClick();
        Intent started = shadowOf(opener).getNextStartedActivity();
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, started).setup().get();
        for (int i = 0; i < 100 && reader.getSpreadAt(0) == null; i++) {
            Thread.sleep(50);
            settle();
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            settle();
        }
        return reader;
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(visibleTexts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    static void print(String title, Activity a) {
        System.out.println("== " + title);
        for (String s : visibleTexts(a.getWindow().getDecorView())) {
            System.out.println("   " + s);
        }
    }

    static void screenshot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== screenshot " + file.getAbsolutePath());
    }
}
