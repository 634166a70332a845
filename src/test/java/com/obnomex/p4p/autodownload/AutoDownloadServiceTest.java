package com.obnomex.p4p.autodownload;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.obnomex.baseapp.DemoServerCase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.pushlib.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auto-download service's own bookkeeping: its running set, its stop check and its start requests. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadServiceTest extends DemoServerCase {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        App.getAppPreferencesEditor().putBoolean("prefAutoDownloadEnabled", true)
                .putBoolean("prefAutoDownloadAllowMobileNetwork", true).commit();
        synchronized (AutoDownloadService.actionQueue) {
            AutoDownloadService.actionQueue.clear();
        }
    }

    /** An action with nothing to fetch, which the runner finishes at once. */
    static class EmptyAction extends AutoDownloadService.Action {
        volatile boolean started;
        final CountDownLatch finished = new CountDownLatch(1);

        EmptyAction(String key) {
            super(key, 0, true);
        }

        @Override
        public void preRun(AppState appState) {
            started = true;
        }

        @Override
        public Issue[] resolveDocs(AppState appState) {
            return new Issue[0];
        }

        @Override
        public NotificationCompat.Builder buildProgressNotification() {
            return null;
        }

        @Override
        public NotificationCompat.Builder buildCompletedNotification(boolean hasSomeAccess) {
            finished.countDown();
            return null;
        }

        /** Once its runner has started, the main thread is as slow as a busy one: it goes on only when the runner is through. */
        @Override
        public int hashCode() {
            if (started && Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    finished.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // go on
                }
            }
            return super.hashCode();
        }
    }

    static Intent runInit() {
        return new Intent(App.getInstance(), AutoDownloadService.class).setAction("com.obnomex.p4p.AutoDownloadService.RUN_INIT");
    }

    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void anActionThatEndsBeforeTheMainThreadGoesOnLeavesTheRunningSet() throws Exception {
        EmptyAction action = new EmptyAction("empty");
        AutoDownloadService.actionQueue.offer(action);
        ServiceController<AutoDownloadService> controller = Robolectric.buildService(AutoDownloadService.class, runInit()).create().startCommand(0, 1);
        AutoDownloadService service = controller.get();
        idleUntil(() -> action.finished.getCount() == 0 && AutoDownloadService.actionQueue.isEmpty());
        assertTrue("the action ran", action.started);
        idleUntil(() -> service.runningActions.isEmpty());
        assertTrue("the ended action is no longer running", service.runningActions.isEmpty());
        controller.destroy();
    }

    @Test
    public void aSecondStartRequestReplacesTheStopCheck() throws Exception {
        AutoDownloadService.actionQueue.offer(new EmptyAction("first"));
        ServiceController<AutoDownloadService> controller = Robolectric.buildService(AutoDownloadService.class, runInit()).create().startCommand(0, 1);
        AutoDownloadService service = controller.get();
        ScheduledFuture<?> first = service.stopCheckFuture;
        assertNotNull(first);
        AutoDownloadService.actionQueue.offer(new EmptyAction("second"));
        controller.withIntent(runInit()).startCommand(0, 2);
        assertTrue("the first check is cancelled", first.isCancelled());
        assertFalse(service.stopCheckFuture.isCancelled());
        controller.destroy();
        assertTrue(service.stopCheckFuture.isCancelled());
    }

    @Test
    public void aStartRequestAfterTheQueueIsDrainedGoesForegroundAndStops() {
        // an earlier start has run every queued action: this start finds the queue empty
        ServiceController<AutoDownloadService> controller = Robolectric.buildService(AutoDownloadService.class, runInit()).create().startCommand(0, 1);
        AutoDownloadService service = controller.get();
        assertEquals("startForegroundService is answered", PushService.notificationIdDefault, shadowOf(service).getLastForegroundNotificationId());
        assertTrue("nothing to do: the service stops", shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void anIssueThatCannotBeOpenedEndsItsActionAsFailed() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = new HashMap<>();
        data.put("message", "Eine neue Ausgabe ist da.");
        data.put("acction", "{\"download\":\"Magazin\"}");
        assertTrue(AutoDownloadService.handlePush(data));
        AutoDownloadService.Action action = AutoDownloadService.actionQueue.peek();
        ServiceController<AutoDownloadService> controller = Robolectric.buildService(AutoDownloadService.class, runInit()).create().startCommand(0, 1);
        AutoDownloadService service = controller.get();
        // storage taken away before the download can start: the issue cannot be opened
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String[] text = {""};
        idleUntil(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                text[0] = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            return text[0].contains("could not be downloaded");
        });
        assertTrue(text[0], text[0].contains("Wochenend-Magazin") && text[0].contains("could not be downloaded"));
        assertFalse(service.runningActions.contains(action));
        assertEquals(0, service.runningActions.size());
        controller.destroy();
    }
}
