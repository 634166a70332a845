/*
 * Supplies the push service base class with this app's default message, name, small icon and
 * target activity.
 */
package com.obnomex.baseapp;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import de.rponline.smartphone.R;

import java.util.Map;

public class GCMIntentService extends PushService {

    public GCMIntentService() {
    }

    /**
     * Starts false and no code in this class assigns it, so shouldSuppressNotification reports
     * false.
     */
    private static boolean pushEnabled = false;

    @Override
    protected String getDefaultBody() {
        return getString(R.string.push_default_msg_new_issue_available);
    }

    /**
     * Resolved on each call from the App singleton, so it follows whatever activity class App
     * reports at that moment.
     */
    @Override
    public Class<?> getTargetActivityClass() {
        return App.getInstance().getActivityClass();
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_push;
    }

    @Override
    public boolean shouldSuppressNotification() {
        return pushEnabled;
    }

    @Override
    public boolean isAutoDownloadMessage(Map<String, String> dataParams) {
        return super.isAutoDownloadMessage(dataParams);
    }

    @Override
    public void onPushReceived(String t, Map<String, String> extrasBundle) {

    }


    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }
}
