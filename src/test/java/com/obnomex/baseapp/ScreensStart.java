package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.rponline.smartphone.R;
import stubs.server.DemoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the news app's screens one after another through MainActivity's own show methods and the
 * kiosk's taps, against the replacement server, printing each screen's texts and saving
 * target/screens/NAME.png. Run: mvn -B -q test -Dtest=ScreensStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensStart {

    private static DemoServer server;
    private MainActivity activity;

    // the Application reads the base URL when Robolectric creates it, before the test runs
    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start(0);
        System.setProperty("app.baseUrl", server.baseUrl());
    }

    @Test
    public void run() throws Exception {
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 300; i++) {
                settle(100);
                TextView date = activity.findViewById(R.id.homeSelectDateBtn);
                if (date != null && date.getText().length() > 0) break;
            }
            passBoarding(activity);
            settle(3000);
            shot("kiosk", null);
            activity.findViewById(R.id.homeSelectDateBtn).performClick();
            shot("calendar", activity.getCalendarFragment());
            StringBuilder days = new StringBuilder("   days with an issue:");
            for (TextView[] week : activity.getCalendarFragment().dayViews)
                for (TextView day : week)
                    if (day.isEnabled()) days.append(' ').append(day.getText()).append(day.isActivated() ? "*" : "");
            System.out.println(days);
            screen("menu", activity::showMenuFragment);
            screen("archive", activity::showArchiveFragment);
            screen("bookmarks", activity::showBookmarksFragment);
            screen("settings", activity::showSettings);
            screen("login", activity::showLoginFragment);
            screen("contact", () -> {
                activity.showContactFragment();
                settle(500);
                activity.findViewById(R.id.contactBugReportBtn).performClick();
                android.content.Intent mail = shadowOf(activity).getNextStartedActivity();
                System.out.println("== contact mail\n" + (mail == null ? null : mail.getStringExtra(android.content.Intent.EXTRA_TEXT)));
            });
            screen("search", () -> activity.showSearchFragment(null));
            screen("searchresults", () -> {
                android.widget.EditText phrase = new android.widget.EditText(activity);
                phrase.setText("der");
                activity.showSearchFragment(phrase);
            });
            screen("news", activity::showNewsFragment);
            screen("photos", activity::showImageGalleryFragment);
            screen("videos", activity::showVideoGalleryFragment);
            screen("puzzle", activity::showPuzzleFragment);
            screen("appid", activity::showAppIdSettingsFragment);
            screen("privacy", () -> activity.showUrlFragmentWithBack("privacy", true));
            screen("regions", activity::showRegionHtmlFragment);
            screen("buy", () -> activity.showBuyFragment(BaseApp.getInstance().getSelectedGroup().getLatestDocument()));
            screen("buymagazine", () -> activity.showMagazineBuyFragment(BaseApp.getInstance().getSelectedGroup().getLatestDocument()));
            // the free issue of 11 May: pick it in the calendar, tap its cover to download, then the archive
            activity.findViewById(R.id.homeSelectDateBtn).performClick();
            settle(500);
            for (TextView[] week : activity.getCalendarFragment().dayViews)
                for (TextView day : week)
                    if (day.getText().toString().equals("11") && day.isEnabled()) day.performClick();
            settle(1000);
            activity.findViewById(R.id.mainDocCoverImg).performClick();
            settle(300);
            shot("downloading", null);
            settle(10000);
            screen("archive2", activity::showArchiveFragment);
            activity.findViewById(R.id.mainDocLocalsBtn).performClick();
            shot("regionpicker", activity.getRegionPickerFragment());
            activity.getRegionPickerFragment().dismiss();
            // added without a back-stack entry, so it comes last
            screen("redeem", activity::showRedeemCodeFragment);
        } finally {
            System.clearProperty("app.baseUrl");
            server.stop();
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private void screen(String name, Step show) throws Exception {
        try {
            show.run();
            settle(1500);
            shot(name, null);
        } catch (Throwable t) {
            System.out.println("== " + name + " FAILED " + t);
            t.printStackTrace(System.out);
        }
        try {
            activity.getSupportFragmentManager().popBackStackImmediate();
            settle(200);
        } catch (Throwable t) {
            System.out.println("== pop after " + name + " FAILED " + t);
        }
    }

    /** Passes the first start's boarding as a user does: welcome, hello and in-app messages, privacy notice. */
    static void passBoarding(MainActivity activity) throws Exception {
        for (int i = 0; i < 20; i++) {
            View next = activity.findViewById(R.id.welcomeNextButton);
            android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            HelloMessageDialog message = null;
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof HelloMessageDialog && ((HelloMessageDialog) f).getDialog() != null && ((HelloMessageDialog) f).getDialog().isShowing())
                    message = (HelloMessageDialog) f;
            if (message != null) message.getView().findViewById(R.id.dismissButton).performClick();
            else if (notice instanceof android.app.AlertDialog && notice.isShowing())
                ((android.app.AlertDialog) notice).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            else if (next != null && next.isShown()) next.performClick();
            else if (BaseApp.getInstance().isBoardingDone()) break;
            settle(1000);
        }
    }

    private static void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private void shot(String name, DialogFragment dialog) throws Exception {
        settle(1500);
        View root = dialog != null && dialog.getDialog() != null ? dialog.getDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("== " + name);
        System.out.print(texts(root, new StringBuilder()));
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF808080);
        root.draw(new Canvas(b));
        File png = new File("target/screens", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("   ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
