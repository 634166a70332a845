/*
 * Fetches and caches server-announced text messages and a downloadable tutorial, and tracks which
 * of them should be shown. create parses a JSON section into per-language MessageInfo maps for one
 * device key; in demo mode it then runs loadMessageStates. That method compares each entry's
 * modified date with the app's file cache, downloads text bodies into that cache and unpacks the
 * tutorial zip into external storage. The visibility flags set there are read through the
 * is*Visible methods and cleared by the dismiss methods, while the get*Message methods read bodies
 * back from the file cache by key. updateTutorialFlag decides whether the tutorial is offered,
 * from the app version, a minimum version and a stored setting.
 */
package com.obnomex.p4p.catalog;

import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.util.HttpClient;
import com.obnomex.util.VersionUtil;
import com.obnomex.util.download.DlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class TutorialManager {
    /**
     * Parses messageModified strings in year-month-day hour:minute:second form and is shared by
     * every MessageInfo.fromJson call.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * One per-language entry: where to fetch content, when it last changed, and the version it
     * targets.
     */
    private static class MessageInfo {
        public String   url;
        public Date     modified;
        public String   minVersion;

        /**
         * Returns null only for a null object. A missing url or minVersion becomes null. A missing
         * messageModified yields an empty string, which fails to parse and leaves modified null;
         * the tutorial path then skips that entry.
         */
        static public MessageInfo fromJson(JSONObject obj) {
            if (obj == null) return null;

            MessageInfo messageInfo = new MessageInfo();
            messageInfo.url = obj.optString("messageUrl", null);

            try {
                messageInfo.modified = dateFormat.parse(obj.optString("messageModified", ""));
            }
            catch (ParseException e) {
                messageInfo.modified = null;
            }

            messageInfo.minVersion = obj.optString("minVersion", null);

            return messageInfo;
        }
    }


    /**
     * Keyed by the language strings found in the JSON, looked up with detectLanguage; all stay
     * null unless create runs in demo mode with a section.
     */
    private HashMap<String, MessageInfo>    normalMessages;
    private HashMap<String, MessageInfo>    updateMessages;
    private HashMap<String, MessageInfo>    eolMessages;
    private HashMap<String, MessageInfo>    tutorialMessages;
    private HashMap<String, MessageInfo>    firstStartMessages;

    /**
     * They start false, only loadMessageStates sets them true, and the dismiss methods reset them.
     */
    private boolean     normalVisible = false;
    private boolean     updateVisible = false;
    private boolean     eolVisible = false;
    private boolean     tutorialAvailable = false;

    /**
     * Downloads url into zipFile, then unpacks it into tutorialDir. Returns false on null
     * arguments, an HTTP status of 400 or above, any read or write error, or any extraction error,
     * including an entry that escapes tutorialDir. Returns true only after every entry is written
     * and the zip is deleted.
     */
    private boolean downloadTutorial(String url, File tutorialDir, File zipFile) {

        if (tutorialDir == null || zipFile == null || url == null) return false;

        // One 128 KiB buffer serves both the download loop and the unpacking loop.
        byte[] buf = new byte[128*1024];

        // Stale leftovers from an earlier run are removed first, including old tutorial files
        // under tutorialDir.
        if (zipFile.exists()) zipFile.delete();
        if (tutorialDir.exists()) deleteRecursive(tutorialDir);

        tutorialDir.mkdirs();

        InputStream in = null;
        FileOutputStream out = null;

        try {
            if (!zipFile.exists()) zipFile.createNewFile();
            // Append mode writes onto an empty file here, since any earlier zip was deleted above.
            out = new FileOutputStream(zipFile, true);

            okhttp3.Response response = HttpClient.getClientWithAuth(AppConfig.instance.baseUrlX, AppConfig.instance.baseUrlY)
                        .newCall(
                        new okhttp3.Request.Builder()
                            .url(url)
                            .header("User-Agent", AppConfig.instance.buildUserAgent())
                            .build())
                        .execute();

            if (response.code() >= 400) {
                throw new Exception("Bad HTTP response-" + response.code() + " " + response.message());
            }


            in = response.body().byteStream();

            int n = 0;
            // The loop pauses 5 ms after each chunk, so a body read in 10 chunks takes at least 50
            // ms.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);

                try {
                    Thread.sleep(5);
                }
                catch (Exception e) {
                }
            }
        }
        catch (Exception e) {
            if (DlManager.debug) {
                Log.e("Tutorial", "Error downloading zip", e);
            }

            return false;
        }
        finally {
            // Either stream may still be null if the request failed early; the resulting exception
            // is swallowed along with any close failure.
            try {
                out.close();
            }
            catch (Exception e) {
            }

            try {
                in.close();
            }
            catch (Exception e) {
            }
        }



        try {
            ZipFile zipObj = new ZipFile(zipFile);

            Enumeration entries = zipObj.entries();

            // The canonical form resolves .. segments and links, so the prefix checks below
            // compare real paths.
            String tutorialPath = tutorialDir.getCanonicalPath();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (!entry.isDirectory()) {
                    File entryFile = new File(tutorialDir.getPath() + "/" +entry.getName());

                    // entries must stay inside the tutorial directory
                    if (!entryFile.getCanonicalPath().startsWith(tutorialPath + File.separator)) {
                        // Example: an entry named ../x resolves beside tutorialDir and fails the
                        // prefix test. The exception is caught below and the method returns false.
                        throw new SecurityException("zt");
                    }

                    File parentFile = entryFile.getParentFile();
                    // Zips may list files without their directory entries, so parent directories
                    // are created on demand.
                    if (parentFile != null && !parentFile.exists()) parentFile.mkdirs();

                    FileOutputStream fout = new FileOutputStream(entryFile);
                    InputStream contentStream = zipObj.getInputStream(entry);

                    int n = 0;
                    while ((n = contentStream.read(buf)) > 0) {
                        fout.write(buf, 0, n);
                    }

                    fout.close();
                }
                else {
                    File entryFile = new File(tutorialDir, entry.getName());

                    String entryPath = entryFile.getCanonicalPath();
                    // A directory entry may resolve to tutorialDir itself, for example one named
                    // ./, which a file entry never may.
                    if (!entryPath.equals(tutorialPath) && !entryPath.startsWith(tutorialPath + File.separator)) {
                        throw new SecurityException("zt");
                    }

                    entryFile.mkdirs();
                }
            }

            zipObj.close();

            // The zip is deleted only on success; after a failure it stays until the next call
            // removes it.
            zipFile.delete();
        }
        catch (Throwable e) {
            if (DlManager.debug) {
                Log.e("Tutorial", "Error extracting zip", e);
            }

            return false;
        }

        return true;
    }

    /**
     * create calls this once, in demo mode, on the calling thread. Each message kind is looked up
     * for the detected language. With no entry, the cached body is removed and the flag cleared.
     * Otherwise the body is refetched only when the file cache reports the stored copy outdated
     * for that modified date and language.
     */
    private void loadMessageStates() {

        String language = ClientSettings.getInstance().detectLanguage();
        String version = ClientSettings.getAppVersion(App.getInstance());

        // Handle normal message
        if (normalMessages != null && normalMessages.containsKey(language)) {
            MessageInfo messageInfo = normalMessages.get(language);

            String url = messageInfo.url;

            if (url != null && url.length() > 0) {
                // normalVisible becomes true only when a new body is fetched; an unchanged cached
                // message leaves it false.
                if (App.getInstance().getFileCache().isOutdated("NORMAL_MESSAGE", messageInfo.modified,  language)) {
                    // need update
                    try {
                        HttpClient.HttpResponse<String> response = HttpClient.getText(url) ;

                        if (response.isOk()) {
                            normalVisible = true;

                            App.getInstance().getFileCache().put("NORMAL_MESSAGE", response.getBody(), messageInfo.modified, language);
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        else {
            normalVisible = false;
            App.getInstance().getFileCache().remove("NORMAL_MESSAGE");
        }

        // Handle update message
        if (updateMessages != null && updateMessages.containsKey(language)) {
            MessageInfo messageInfo = updateMessages.get(language);

            String url = messageInfo.url;

            if (url != null && url.length() > 0
                    && App.getInstance().getFileCache().isOutdated("UPDATE_MESSAGE", messageInfo.modified,  language)) {
                // need update
                try {
                    HttpClient.HttpResponse<String> response = HttpClient.getText(url) ;

                    if (response.isOk()) {
                        App.getInstance().getFileCache().put("UPDATE_MESSAGE", response.getBody(), messageInfo.modified, language);

                        // Setting 8 holds the version written by dismissUpdate. Example:
                        // minVersion and version both 3.2 with setting 8 unset shows the message.
                        // Once dismissUpdate stores 3.2, that value no longer compares above 3.2,
                        // so the message stays hidden.
                        String seenVer = ClientSettings.getInstance().getString(8, null);

                        if (VersionUtil.compareVersionStrings(messageInfo.minVersion, version) == 0 && (seenVer == null || VersionUtil.compareVersionStrings(seenVer, version) > 0)) {
                            // show
                            updateVisible = true;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            else {
                // When no refetch happens but a cached body exists, the same version test decides
                // visibility. The update message can therefore reappear on later runs, unlike the
                // normal and EOL messages.
                if (App.getInstance().getFileCache().get("UPDATE_MESSAGE") != null) {
                    // cached version, validate version
                    try {
                        String seenVer = ClientSettings.getInstance().getString(8, null);

                        if (VersionUtil.compareVersionStrings(messageInfo.minVersion, version) == 0 && (seenVer == null || VersionUtil.compareVersionStrings(seenVer, version) > 0)) {
                            // show
                            updateVisible = true;
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            updateVisible = false;
            App.getInstance().getFileCache().remove("UPDATE_MESSAGE");
        }

        // Handle eol message
        if (eolMessages != null && eolMessages.containsKey(language)) {
            MessageInfo messageInfo = eolMessages.get(language);

            String url = messageInfo.url;

            if (url != null && url.length() > 0) {
                if (App.getInstance().getFileCache().isOutdated("EOL_MESSAGE", messageInfo.modified,  language)) {
                    // need update
                    try {
                        HttpClient.HttpResponse<String> response = HttpClient.getText(url) ;

                        if (response.isOk()) {
                            // As with the normal message, only a fresh fetch makes it visible.
                            eolVisible = true;

                            App.getInstance().getFileCache().put("EOL_MESSAGE", response.getBody(), messageInfo.modified, language);
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        else {
            eolVisible = false;
            App.getInstance().getFileCache().remove("EOL_MESSAGE");
        }


        // Handle tutorial
        File tutDir = getTutorialDir();

        String tutorialUrl = null;
        Date modified = null;
        String minVersion = null;

        if (tutorialMessages != null && tutorialMessages.containsKey(language)) {
            MessageInfo messageInfo = tutorialMessages.get(language);
            tutorialUrl = messageInfo.url;
            modified = messageInfo.modified;
            minVersion = messageInfo.minVersion;
        }

        boolean downloaded = false;

        // A tutorial entry needs both a URL and a parsed modified date. Lacking either, any
        // extracted tutorial is deleted and getTutorialUrl falls back to the bundled asset.
        if (tutorialUrl != null && modified != null) {
            if (tutorialUrl.length() > 0) {
                if (App.getInstance().getFileCache().isOutdated("TUTORIAL_MESSAGE", modified, language)) {
                    // need update
                    try {
                        // The temp path is used as the zip file itself, not as a directory.
                        downloaded = downloadTutorial(tutorialUrl, tutDir, getTempTutorialDir());

                        if (downloaded) {
                            // The cache entry holds the URL and records the modified date and
                            // language for the isOutdated check on later runs.
                            App.getInstance().getFileCache().put("TUTORIAL_MESSAGE", tutorialUrl, modified, language);
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        // A partly extracted directory is removed on failure, so getTutorialUrl
                        // falls back to the bundled asset instead of a broken index.html.
                        if (!downloaded && tutDir != null && tutDir.exists()) deleteRecursive(tutDir);
                    }
                }
            }
        }
        else if (tutDir != null && tutDir.exists()) {
            deleteRecursive(tutDir);
        }

        // minVersion is null when the language has no tutorial entry; updateTutorialFlag then
        // substitutes version.
        updateTutorialFlag(version, minVersion);

        // Handle firstStart message
        if (firstStartMessages != null && firstStartMessages.containsKey(language)) {
            MessageInfo messageInfo = firstStartMessages.get(language);

            String url = messageInfo.url;

            if (url != null && url.length() > 0) {
                if (App.getInstance().getFileCache().isOutdated("FIRST_START_MESSAGE", messageInfo.modified,  language)) {
                    // need update
                    try {
                        HttpClient.HttpResponse<String> response = HttpClient.getText(url) ;

                        if (response.isOk()) {
                            App.getInstance().getFileCache().put("FIRST_START_MESSAGE", response.getBody(), messageInfo.modified, language);
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        else {
            // This kind has no visibility flag; only its cached body is dropped.
            App.getInstance().getFileCache().remove("FIRST_START_MESSAGE");
        }
    }

    /**
     * Only demo mode with a non-null section builds the maps and loads states. Otherwise every map
     * stays null and every visible flag false. Only the tutorial flag is computed, with minVersion
     * equal to version, and the getters return whatever the file cache already holds.
     */
    static public TutorialManager create(JSONObject tutorialSection, boolean demo) {

        TutorialManager tutorialManager = new TutorialManager();

        if (demo && tutorialSection != null) {
            tutorialManager.normalMessages = new HashMap<String, MessageInfo>();
            tutorialManager.updateMessages = new HashMap<String, MessageInfo>();
            tutorialManager.eolMessages = new HashMap<String, MessageInfo>();
            tutorialManager.tutorialMessages = new HashMap<String, MessageInfo>();
            tutorialManager.firstStartMessages = new HashMap<String, MessageInfo>();

            parseMessages(tutorialSection.optJSONObject("Normal"), tutorialManager.normalMessages);
            parseMessages(tutorialSection.optJSONObject("Update"), tutorialManager.updateMessages);
            parseMessages(tutorialSection.optJSONObject("EOL"), tutorialManager.eolMessages);
            parseMessages(tutorialSection.optJSONObject("Tutorial"), tutorialManager.tutorialMessages);
            parseMessages(tutorialSection.optJSONObject("FirstStart"), tutorialManager.firstStartMessages);

            tutorialManager.loadMessageStates();
        }
        else {
            String version = ClientSettings.getAppVersion(App.getInstance());
            tutorialManager.updateTutorialFlag(version, version);
        }

        return tutorialManager;
    }

    private File getTutorialDir() {
        // The extracted tutorial lives in app-specific external storage, and getTutorialUrl looks
        // for index.html there.
        File extDir = App.getInstance().getApplicationContext().getExternalFilesDir(null);

        return new File(extDir, ".tutorial");
    }

    private File getTempTutorialDir() {
        File extDir = App.getInstance().getApplicationContext().getExternalFilesDir(null);

        return new File(extDir, ".tempTutorial");
    }

    /**
     * Works depth-first, because a directory must be empty before it can be deleted. listFiles
     * returns null for a plain file, which ends the recursion. Delete failures are ignored.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    /**
     * Reads the object under a device key, chosen in the order demo mode, offline, tablet, else
     * the fourth key. It then copies each language's entry into output. A missing kind or device
     * key leaves output empty, so loadMessageStates treats that kind as absent.
     */
    static private void parseMessages(JSONObject messages, HashMap<String, MessageInfo> output) {

        if (messages == null) return;

        String deviceSelection;

        if (App.getInstance().isDemoMode()) {
            deviceSelection = "kindle";
        }
        else if (App.getInstance().isOffline()) {
            deviceSelection = "blackberry";
        }
        else if (App.getInstance().isTabletDevice()) {
            deviceSelection = "androidTab";
        }
        else {
            deviceSelection = "androidSm";
        }

        JSONObject msgs = messages.optJSONObject(deviceSelection);

        if (msgs == null) return;

        Iterator<String> it = msgs.keys();

        while (it.hasNext()) {
            String key = it.next();

            // A non-object value gives null from optJSONObject, fromJson returns null for it, and
            // the key is skipped.
            MessageInfo info = MessageInfo.fromJson(msgs.optJSONObject(key));

            if (info != null) {
                output.put(key, info);
            }
        }
    }

    /**
     * Returns the cached body whether or not the message is currently visible.
     */
    public String getEolMessage() {
        return App.getInstance().getFileCache().get("EOL_MESSAGE");
    }

    public String getFirstStartMessage() {
        return App.getInstance().getFileCache().get("FIRST_START_MESSAGE");
    }

    public String getNormalMessage() {
        return App.getInstance().getFileCache().get("NORMAL_MESSAGE");
    }

    /**
     * Prefers the extracted index.html as a file URI, then the bundled tutorial.html asset, which
     * is opened only to test that it exists. open throws when the asset is absent, and the method
     * then returns null.
     */
    public String getTutorialUrl() {
        File tutDir = getTutorialDir();

        File file = new File(tutDir, "index.html");
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }

        try {
            InputStream is = App.getInstance().getResources().getAssets().open("tutorial.html");

            if (is != null) {
                is.close();

                return "file:///android_asset/tutorial.html";
            }
        }
        catch (Throwable e) {
        }

        return null;
    }

    public String getUpdateMessage() {
        return App.getInstance().getFileCache().get("UPDATE_MESSAGE");
    }

    /**
     * Sets tutorialAvailable when a tutorial is reachable and setting 14 is unset or compares
     * above version; the minVersion test is checked only together with that same condition. The
     * flag is never reset while a tutorial exists, so a true from an earlier call stays. Example:
     * version 5.0 with setting 14 at 4.0 leaves the flag unchanged.
     */
    public void updateTutorialFlag(String version, String minVersion) {
        if (minVersion == null || minVersion.isEmpty()) minVersion = version;

        if (getTutorialUrl() != null) {
            String seenVer = ClientSettings.getInstance().getString(14, null);

            if (VersionUtil.compareVersionStrings(minVersion, version) == 0 && (seenVer == null || VersionUtil.compareVersionStrings(seenVer, version) > 0)) {
                tutorialAvailable = true;
            }

            if (seenVer == null || VersionUtil.compareVersionStrings(seenVer, version) > 0) {
                // Auto reshow tutorial
                tutorialAvailable = true;
            }
        }
        else {
            tutorialAvailable = false;
        }
    }

    /**
     * Clears the flag for this session only; unlike dismissUpdate, nothing is persisted.
     */
    public void dismissEol() {
        eolVisible = false;
    }

    /**
     * Likewise session-only.
     */
    public void dismissNormal() {
        normalVisible = false;
    }

    /**
     * Stores the current version under setting 8, so the version test in loadMessageStates no
     * longer passes for this version.
     */
    public void dismissUpdate() {
        updateVisible = false;

        String version = ClientSettings.getAppVersion(App.getInstance());

        ClientSettings.getInstance().setString(8, version);
        ClientSettings.getInstance().save();
    }

    public boolean isEolVisible() {
        return eolVisible;
    }

    public boolean isNormalVisible() {
        return normalVisible;
    }

    public boolean isUpdateVisible() {
        return updateVisible;
    }
}
