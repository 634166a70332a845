/*
 * Builds a device identifier by joining the Android ID, a hash from ClientSettings, and the build
 * manufacturer, model and device names with hyphens; sameDevice compares two such strings.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.ClientSettings;

public class DeviceId {

    protected String deviceId;

    public DeviceId(Context c) {
        ClientSettings cs = ClientSettings.getInstance();
        deviceId =  Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)+"-"+cs.getDeviceHash()+"-"+ Build.MANUFACTURER+"-"+ Build.MODEL+"-"+ Build.DEVICE;
    }

    /** Compares two device ids, ignoring the device hash part. */
    public static boolean sameDevice(String dc, String ds) {
        boolean result = false;

        if (dc==null || ds==null) return result;

        String [] ac = dc.split("-");
        String [] as = ds.split("-");

        // Parts are taken by position after splitting on hyphens, so both ids need at least five
        // parts. The hash part is compared here but left out of the result.
        boolean idMatch = ac[0].equals(as[0]);
        boolean hashMatch = ac[1].equals(as[1]);
        boolean manufacturerMatch = ac[2].equals(as[2]);
        boolean modelMatch = ac[3].equals(as[3]);
        boolean deviceMatch = ac[4].equals(as[4]);

        result = idMatch && manufacturerMatch && modelMatch && deviceMatch;

        return result;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
