/*
 * Opens per-account encrypted cache files whose names and keys are tied to this device. The lazily
 * created singleton computes two device prefixes once. Each getter combines the current account id
 * with them, hashes the name with md5, derives the secret with one of the configured keys, then
 * loads the file. Every getter returns null when loading fails or anything throws, so callers must
 * handle a missing cache.
 */
package com.obnomex.p4p;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import com.obnomex.util.CacheFile;

import pay.lib.PayLib;

public class CacheFiles {

    /**
     * Android id followed by the first line of the SD card identity; when that read fails, string
     * concatenation appends the text null instead.
     */
    private final String sdCardPrefix;
    /**
     * Wi-Fi MAC address, mixed into every file name but not into the secrets.
     */
    private final String userPrefix;
    private static CacheFiles instance;

    protected CacheFiles() {
        String seed = ClientSettings.getAndroidId(App.getInstance().getApplicationContext());
        seed += readSdCardId();//SD卡编号

        sdCardPrefix = seed;//设备ID + SD卡编号

        userPrefix = ClientSettings.getWifiMacAddress(App.getInstance().getApplicationContext());
    }

    /**
     * The first call builds the instance, so the prefixes are read once and then stay fixed for
     * the process.
     */
    public static CacheFiles getInstance() {
        if (instance == null) {
            instance = new CacheFiles();
        }
        return instance;
    }

    // SD卡编号
    public static String readSdCardId() {
        // Returns null if the file is missing or unreadable, and also for an empty file, since
        // readLine then yields null.
        String sid = null;
        try {
            File file = new File("/sys/block/mmcblk0/device/cid");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            sid = reader.readLine();
        } catch (Throwable t) {
        }
        return sid;
    }

    public CacheFile getAmCache() {
        try {
            String accountUID = PayLib.getInstance().getAccountUid();

            // Secrets depend on the account and device prefix, names on the account and MAC, so
            // the same account on another device gets a different name and key.
            byte[] secret = AppConfig.instance.encryptWithAmKey(accountUID + this.sdCardPrefix);

            String fileName = ClientSettings.md5(accountUID + userPrefix + ".am");
            File file = new File(App.getInstance().getCacheFileDir(), fileName);
            CacheFile cf = new CacheFile(file.getAbsolutePath(), secret);
            if (!cf.load())
                return null;

            return cf;
        } catch (Throwable t) {
            return null;
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    public CacheFile getArchCache() {
        try {
            String accountUID = PayLib.getInstance().getAccountUid();

            byte[] secret = AppConfig.instance.encryptWithArchiveKey(accountUID + this.sdCardPrefix);
            String fileName = ClientSettings.md5(accountUID + userPrefix + ".arch");
            File file = new File(App.getInstance().getCacheFileDir(), fileName);
            CacheFile cf = new CacheFile(file.getAbsolutePath(), secret);
            if (!cf.load())
                return null;

            return cf;
        } catch (Throwable t) {
            return null;
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    public CacheFile getPageCache(String groupId) {
        try {
            String accountUID = PayLib.getInstance().getAccountUid();

            byte[] secret = AppConfig.instance.encryptWithCacheKey(accountUID + this.sdCardPrefix);

            // The group id keeps each group's cache separate: for group 42 the hashed text is the
            // account id, then the MAC, then .p4pcache.42.
            String n = accountUID + userPrefix + ".p4pcache";

            // Add groupId for id-separated files
            n += "." + groupId;

            n = ClientSettings.md5(n);

            // The am, arch and push files get absolute paths in the cache-file directory; this
            // file and the settings file are instead opened by name through the application
            // context.
            CacheFile cf = new CacheFile(App.getInstance().getApplicationContext(), n, secret);
            if (!cf.load())
                return null;

            return cf;
        } catch (Throwable t) {
            return null;
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    public CacheFile getPushCache() {
        try {
            String accountUID = PayLib.getInstance().getAccountUid();

            // Uses the archive key, the same derivation as getArchCache; only the .push suffix
            // gives it a different file name.
            byte[] secret = AppConfig.instance.encryptWithArchiveKey(accountUID + this.sdCardPrefix);

            File file = new File(App.getInstance().getCacheFileDir(), ClientSettings.md5(accountUID + userPrefix + ".push"));
            CacheFile cf = new CacheFile(file.getAbsolutePath(), secret);
            if (!cf.load())
                return null;

            return cf;
        } catch (Throwable t) {
            return null;
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    public CacheFile getSettingsCache() {
        try {
            String accountUID = PayLib.getInstance().getAccountUid();

            // Shares the cache key with the page caches; its name uses the .settings suffix
            // without a group id.
            byte[] secret = AppConfig.instance.encryptWithCacheKey(accountUID + this.sdCardPrefix);

            String n = ClientSettings.md5(accountUID + userPrefix + ".settings");

            CacheFile cf = new CacheFile(App.getInstance().getApplicationContext(), n, secret);
            if (!cf.load())
                return null;

            return cf;
        } catch (Throwable t) {
            return null;
        }
    }
    //------------------------------------------------------------------------------------------------------------------
}
