/*
 * Decides whether a given app version is below the minimum the settings require. needsUpdate
 * parses the settings JSON held by source and picks a section by mode: "Kindle" in demo mode, "BB"
 * when offline, otherwise "Android". needsUpdateFor then reads that section's minVersion object,
 * keeps only usable entries, and finds the entry whose key is the longest prefix of the OS
 * version, falling back to "default". If any of these steps yields nothing, needsUpdateByPlatform
 * compares against the per-platform min versions on source instead. buildTestReport is a static
 * diagnostic that runs the same prefix lookup over a fixed list of OS versions.
 */
package com.obnomex.p4p.catalog;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.util.VersionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateCheck {

    /**
     * Supplies both the raw settings JSON text and the per-platform fallback min versions.
     */
    private AppConfig source;

    public ForceUpdateCheck(AppConfig source){
        this.source = source;
    }

    //Looks up the min version for the current OS version, shortening the version from the end until a key matches
    private String findMinVersion(HashMap<String, String> settings){
        String version = com.obnomex.p4p.AppConfig.instance.osVersion();
        // Prefixes are cut one character at a time, not by dot-separated part. For "4.1.11" the
        // keys tried are "4.1.11", "4.1.1", "4.1.", "4.1", "4." and "4", so a "4.1.1" entry wins
        // over "4.1". The empty prefix is never tried.
        for (int i = 0; i < version.length(); i++){
            String partialVersion = version.substring(0, version.length() - i);
            if(settings.containsKey(partialVersion))
                return settings.get(partialVersion);
        }
        //check for specific default config
        if(settings.containsKey("default"))
            return settings.get("default");

        // Null when neither a prefix nor "default" is a key. An empty OS version skips the loop
        // and goes straight to the default.
        return null;
    }

    //Same lookup as findMinVersion, for a given version string
    private static String lookupMinVersion(String version, HashMap<String, String> settings){
        // Takes the version as an argument instead of reading the device OS version, so the static
        // report can run it over fixed strings.
        for (int i = 0; i < version.length(); i++){
            String partialVersion = version.substring(0, version.length() - i);
            if(settings.containsKey(partialVersion))
                return settings.get(partialVersion);
        }
        if(settings.containsKey("default"))
            return settings.get("default");

        return null;
    }

    //A min version that is missing, empty or contains letters is not usable
    private boolean isVersionUsable(String version){
        // For example, "2.0b" and "" are rejected and "2.0.1" is kept. A rejected entry for the OS
        // falls through to a shorter prefix or to "default".
        return version != null && version.length() != 0 && !Pattern.matches(".*[a-zA-Z].*", version);
    }

    /**
     * Each fallback to the platform getters covers one gap: no section for the current mode, no
     * minVersion object in it, or no usable entry matching the OS version.
     */
    private boolean needsUpdateFor(JSONObject osSettings, String version){
        if (osSettings == null)
            return needsUpdateByPlatform(version);

        JSONObject jsonMinVersions = osSettings.optJSONObject("minVersion");
        if(jsonMinVersions == null)
            return needsUpdateByPlatform(version);

        HashMap<String, String> minVersionsForOS = new HashMap<>();
        Iterator<String> iter = jsonMinVersions.keys();

        while(iter.hasNext()) {
            String key = iter.next();
            String minVersion = jsonMinVersions.optString(key);
            if(isVersionUsable(minVersion))
                minVersionsForOS.put(key, minVersion);
        }

        String minVersion = findMinVersion(minVersionsForOS);
        if(minVersion == null || minVersion.length() == 0)
            return needsUpdateByPlatform(version);
        else
            return (VersionUtil.compareVersionStrings(minVersion, version) == -1);
    }

    //Builds a report of min version lookups for a fixed list of OS versions, against platform and test settings
    public static ArrayList<String> buildTestReport(AppConfig source){
        // The list mixes short and long forms so the report shows which prefix each one lands on.
        // "test" maps to null unless one of its prefixes or "default" is a key.
        String testArray[] = {"test","1.0.1", "1.1.0", "10.1.0", "2.0.1","2", "2.3.3", "4.0.3",
                    "4.0.4", "4.1.11", "4.1.1","4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};

        ArrayList<String> testResult = new ArrayList<>();
        testResult.add("Results are presented as: " + "\n" + "\"os version --> minVersion for this os\"" +"\n"
        + " null in minVersion means no settings found for this os - it would check old parameters ");
        testResult.add("This dialog shows results of ForceUpdateCheck for os versions: ");
        testResult.add(TextUtils.join(", ", testArray) + "\n");
        try {
            // A missing settings string, "Android" section or minVersion object ends in the catch
            // below. optString yields "" for a missing section and new JSONObject("") throws, so
            // the platform part of the report is skipped and the built-in table part still runs.
            if (source.getSettingsJson() == null)
                throw new JSONException("Settings JSON is missing");
            JSONObject systemSettings = new JSONObject(source.getSettingsJson());
            JSONObject systemsConfig = new JSONObject(systemSettings.optString("Android"));
            JSONObject jsonMinVersions =  new JSONObject(systemsConfig.optString("minVersion"));

            HashMap <String, String> minVersionsForOS = new HashMap <>();
            Iterator<String> iter = jsonMinVersions.keys();

            if(iter.hasNext()) {
                testResult.add("This results come from current settings on platform: ");
                testResult.add("Platform settings: ");
            }

            while(iter.hasNext()){
                String os = iter.next();
                // Platform values are listed and looked up as they are, without the
                // isVersionUsable filter that needsUpdateFor applies.
                String value = jsonMinVersions.optString(os);
                minVersionsForOS.put(os, value);
                testResult.add("OS: " + os + " minVersion:  " + value);
            }

            for (int i = 0; i < testArray.length; i++){
                String minVersionOfOs =
                        lookupMinVersion(testArray[i], minVersionsForOS);
                testResult.add(testArray[i] + " --> "+ minVersionOfOs);
            }
            testResult.add("");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Checking if we can find good candidate for test cases
        HashMap <String, String> minVersionsForTest = new HashMap <>();
            minVersionsForTest.put("2.8", "2.8.0");
            minVersionsForTest.put("3.0.2", "3.0.2");
            minVersionsForTest.put("4", "4.0.0");
            minVersionsForTest.put("4.1", "4.1.0");
            minVersionsForTest.put("4.1.1","4.1.1");
            minVersionsForTest.put("4.1.10", "4.1.10");
            minVersionsForTest.put("4.1.15", "4.1.15");
            minVersionsForTest.put("4.1/2.3", "4.1.3");
            minVersionsForTest.put("4.2.11", "4.2.11");
            minVersionsForTest.put("4.3", "4.3.0");
            minVersionsForTest.put("4.3.1.1", "4.3.1");
            minVersionsForTest.put("5.", "5.0.0");
            minVersionsForTest.put("10", "10.0.0");
            minVersionsForTest.put("42.1.1", "42.0.0");

        testResult.add("This results come from test cases set in ForceUpdateCheck class: ");
        testResult.add("Test settings: ");

        // HashMap iteration order, so the listed settings appear unsorted.
        for (String key: minVersionsForTest.keySet()){
            String testVersion = minVersionsForTest.get(key);
            testResult.add("OS: " + key + " minVersion:  " + testVersion);
        }
        testResult.add("");

        for (int i = 0; i < testArray.length; i++){
            String minVersionOfOs =
                    lookupMinVersion(testArray[i], minVersionsForTest);
            testResult.add(testArray[i] + " --> "+ minVersionOfOs);
        }

        return testResult;
    }

    /**
     * Picks the fallback min version in the same mode order that needsUpdate uses to pick a JSON
     * section: demo mode first, then offline, then the Android value.
     */
    private boolean needsUpdateByPlatform(String version){
        if (App.getInstance().isDemoMode()){
            if(VersionUtil.compareVersionStrings(source.getMinKindleAppVersion(), version) == -1)
                return true;
        } else if (App.getInstance().isOffline()){
            if(VersionUtil.compareVersionStrings(source.getMinBlackberryAppVersion(), version) == -1)
                return true;
        } else {
            if(VersionUtil.compareVersionStrings(source.getMinAndroidAppVersion(), version) == -1)
                return true;
        }

        return false;
    }

    /**
     * Settings JSON that is absent or fails to parse goes straight to the platform fallback.
     */
    public boolean needsUpdate(String version){
        if (source.getSettingsJson() == null)
            return needsUpdateByPlatform(version);

        JSONObject settings;
        try {
            settings = new JSONObject(source.getSettingsJson());
        } catch (JSONException e) {
            return needsUpdateByPlatform(version);
        }
        JSONObject osSettings;

        // Demo mode takes precedence over offline. optJSONObject returns null for a missing
        // section, and needsUpdateFor handles that case.
        String os = App.getInstance().isDemoMode()? "Kindle" : App.getInstance().isOffline()? "BB": "Android";
        osSettings = settings.optJSONObject(os);
        return needsUpdateFor(osSettings, version);
    }

}
