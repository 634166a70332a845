/*
 * Keeps a directory of page and article bookmarks in step with a server list whose address comes
 * from the app's "Bookmarks" parameter. Local changes are first recorded in pending add and remove
 * JSON lists in the "Merkzettels" SharedPreferences, and AddTask or RemoveTask then sends them on
 * one shared single-thread executor. Each task hands its outcome to scheduleSync, which calls
 * syncPending at once after a success and a minute later otherwise. syncPending fetches the server
 * list with UpdateTask only when nothing is pending. The stored server list, merged with the
 * pending lists, decides which local entries load keeps, downloads or deletes, and which new
 * entries UpdateTask creates.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.PrintAboApi.ApiResult;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.CacheGroup;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.util.HttpClient;

import de.rponline.smartphone.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PageCache whose single instance sits in the static instance field and is built by initCache.
 * The inherited entries, groupsById and directory hold the bookmarks, and the overrides below add
 * the server queueing on top of the superclass's file handling.
 */
@SuppressLint("NewApi")
public class BookmarkSyncManager extends PageCache {

    /**
     * Returns whatever the static instance field holds, cast to this class. It is only meaningful
     * after initCache has stored a BookmarkSyncManager there.
     */
    public static BookmarkSyncManager getInstance() {
        return (BookmarkSyncManager) instance;
    }

    /**
     * appContext must be set before anything reads the "Merkzettels" preferences, because every
     * pending-list, platform-list and clear call goes through it. The bookmark files live in the
     * app's external files directory under the ".bookmarks" suffix.
     */
    public static boolean initBookmarkCache(Context context) {
        appContext = context;
        return initCache(context.getExternalFilesDir(null), ".bookmarks", 200 * 1024);
    }

    /**
     * Each call replaces the singleton with a fresh object. Entries, listeners and pending
     * notifications held by the previous object are not carried over, while the static executor
     * and appContext are shared.
     */
    public static boolean initCache(File dir, String suffix, int dirSizeLimit) {
        instance = new BookmarkSyncManager();
        return instance.openDirectory(dir, suffix, dirSizeLimit);
    }

    private static Context appContext;
    /**
     * The single thread makes every AddTask, RemoveTask, UpdateTask and ThumbnailTask started
     * through executeOnExecutor run one at a time, in the order they were submitted.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    protected BookmarkSyncManager() {
    }

    /**
     * Holds entries passed to deleteEntry until the next onChanged, which hands them to a
     * RemoveTask and empties the list. A caller that deletes without calling onChanged leaves them
     * waiting here.
     */
    private List<CacheEntry> pendingNotifications = new ArrayList<CacheEntry>();
    /**
     * Is non-null while an update is queued or running, and startUpdateTask refuses to start
     * another during that time. onPostExecute clears it on the main thread.
     */
    UpdateTask updateTask = null;

    public interface BookmarkListener {
        /**
         * Is called on the main thread, from ThumbnailTask.onProgressUpdate, once a page thumbnail
         * has been downloaded and rescaled into the entry's file.
         */
        void onBookmarkUpdated(CacheEntry cacheEntry);
    }

    /**
     * Is used as a set of weakly held listeners, and the Void values are never read. A listener
     * with no other reference is dropped by the garbage collector and stops receiving callbacks.
     */
    private WeakHashMap<BookmarkListener, Void> listeners = new WeakHashMap<BookmarkListener, Void>();

    public File getDirectory() {
        return directory;
    }

    /**
     * Records one local add or remove in the stored pending lists. An entry is matched by its
     * document, page and article triple. An add appends the entry to itemsToAdd if it is absent
     * and cancels a matching pending removal, and a remove does the opposite. For example,
     * removing {document 5, page 3, article "-1"} and then adding it again leaves it only in
     * itemsToAdd. The method holds the same lock as the preference blocks in AddTask and
     * RemoveTask, so their read-modify-write steps do not interleave.
     */
    private void queuePendingChange(CacheEntry entry, boolean add) {
        synchronized (this) {
        JSONArray pendingItemsAdd = getItemsToAdd();
        JSONArray pendingItemsRemove = getItemsToRemove();
        // Page entries carry article "-1" here. This is the same triple format that RemoveTask
        // later compares against "articleStr" in the server list.
        JSONObject j = bookmarkToJson(entry);

        Log.d("Merkzettel", "pendingItemsAdd before " + pendingItemsAdd.toString());
        Log.d("Merkzettel", "pendingItemsRemove before " + pendingItemsRemove.toString());

        int objectInAddIndex = -1;
        // Is a linear search that stops at the first match, so a duplicate that was stored earlier
        // stays in the list.
        for (int i = 0; i < pendingItemsAdd.length(); i++) {
            JSONObject object = pendingItemsAdd.optJSONObject(i);
            if (object != null) {
                int document = object.optInt("document");
                int page = object.optInt("page");
                String article = object.optString("article");
                if (document == j.optInt("document") && page == j.optInt("page") && article.equals(j.optString("article"))) {
                    objectInAddIndex = i;
                    break;
                }
            }
        }

        int objectInRemoveIndex = -1;
        for (int i = 0; i < pendingItemsRemove.length(); i++) {
            JSONObject object = pendingItemsRemove.optJSONObject(i);
            if (object != null) {
                int document = object.optInt("document");
                int page = object.optInt("page");
                String article = object.optString("article");
                if (document == j.optInt("document") && page == j.optInt("page") && article.equals(j.optString("article"))) {
                    objectInRemoveIndex = i;
                    break;
                }
            }
        }

        boolean addChanged = false;
        boolean removeChanged = false;

        Log.d("Merkzettel", "objectInAddIndex " + objectInAddIndex);
        Log.d("Merkzettel", "objectInRemoveIndex " + objectInRemoveIndex);

        try {
            if (add) {
                if (objectInAddIndex == -1) {
                    pendingItemsAdd.put(j);
                    addChanged = true;
                }
                if (objectInRemoveIndex != -1) {
                    // Nulling the slot instead of removing it keeps the indices found above valid.
                    // optJSONObject returns null for the slot, so the compaction loops below drop
                    // it before the list is written back.
                    pendingItemsRemove.put(objectInRemoveIndex, null);
                    removeChanged = true;
                }
            } else {
                if (objectInRemoveIndex == -1) {
                    pendingItemsRemove.put(j);
                    removeChanged = true;
                }
                if (objectInAddIndex != -1) {
                    pendingItemsAdd.put(objectInAddIndex, null);
                    addChanged = true;
                }
            }
        } catch (JSONException e) {
        }

        Log.d("Merkzettel", "addChanged " + addChanged);
        Log.d("Merkzettel", "removeChanged " + removeChanged);

        // Only a list that actually changed is rewritten. An add of an item that is already
        // pending, with no pending removal, leaves the preferences untouched. commit writes
        // synchronously, so the next getItemsToAdd or getItemsToRemove call sees the new state.
        if (addChanged || removeChanged) {
            // MODE_MULTI_PROCESS makes each getSharedPreferences call check the file for changes
            // made by other processes. This matters because every call here reloads the lists from
            // the file instead of keeping them in memory.
            SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();

            if (addChanged) {
                // Copies only the non-null objects, which drops slots that were nulled above. An
                // add list holding [A, null] is stored as [A].
                JSONArray itemsToAdd = new JSONArray();
                for (int i = 0; i < pendingItemsAdd.length(); i++) {
                    JSONObject object = pendingItemsAdd.optJSONObject(i);
                    if (object != null) {
                        itemsToAdd.put(object);
                    }
                }
                String itemsToAddString = itemsToAdd.toString();

                Log.d("Merkzettel", "pendingItemsAdd itemsToAddString " + itemsToAddString);
                editor.putString("itemsToAdd", itemsToAddString);
            }

            if (removeChanged) {
                JSONArray itemsToRemove = new JSONArray();
                for (int i = 0; i < pendingItemsRemove.length(); i++) {
                    JSONObject object = pendingItemsRemove.optJSONObject(i);
                    if (object != null) {
                        itemsToRemove.put(object);
                    }
                }
                String itemsToRemoveString = itemsToRemove.toString();
                Log.d("Merkzettel", "pendingItemsRemove itemsToRemoveString " + itemsToRemoveString);
                editor.putString("itemsToRemove", itemsToRemoveString);
            }

            editor.commit();
        }

        Log.d("Merkzettel", "pendingItemsAdd after " + pendingItemsAdd.toString());
        Log.d("Merkzettel", "pendingItemsRemove after " + pendingItemsRemove.toString());
        }

    }

    /**
     * With a null bookmark, AddTask only sends the stored itemsToAdd list, which is how
     * syncPending uses it. With an entry, the task also makes sure that entry's JSON is in the
     * list before sending.
     */
    private void startAddTask(CacheEntry bookmark) {
        AddTask addTask = new AddTask(bookmark);
        if (Build.VERSION.SDK_INT >= 11) {
            addTask.executeOnExecutor(executor, new Void[0]);
        } else {
            addTask.execute(new Void[0]);
        }
    }

    /**
     * Is a one-way comparison: every key of j1 must exist in j2 with an equal value, and keys that
     * only j2 has are ignored. {document 5, page 3} against {document 5, page 3, id 9} gives true,
     * and the reverse order gives false. Null input or any exception gives false.
     */
    private static boolean sameJson(JSONObject j1, JSONObject j2) {
        try {
            if (j1 == null || j2 == null)
                return false;

            Iterator<String> keys = j1.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val1 = j1.opt(key);
                Object val2 = j2.opt(key);
                if (val1 == null || val2 == null || !val1.equals(val2))
                    return false;
            }
            return true;
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Builds a local entry and its file from one merged server item. The item needs an "issueDict"
     * object carrying groupId and release_date_full_ts. Null input, or articleStr "-1", returns
     * null.
     */
    private CacheEntry bookmarkFromJson(JSONObject j) {
        if (j == null)
            return null;

        String articleStr = j.optString("articleStr");
        if (articleStr.equals("-1"))
            return null;

        int document = j.optInt("document");
        int page = j.optInt("page");
        int groupId = j.optJSONObject("issueDict").optInt("groupId");
        long issueDate = j.optJSONObject("issueDict").optLong("release_date_full_ts");

        try {
            // The timestamp is in seconds, hence the multiplication by 1000. Formatting with
            // "dd/MM/yy" and parsing back drops the time of day in the device's time zone, so a
            // 14:30 release becomes 00:00 of that day. If parsing fails, the untruncated
            // milliseconds are kept.
            Date date = new Date(issueDate * 1000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            issueDate = dateFormat.parse(dateFormat.format(date)).getTime();
        } catch (ParseException e) {
        }

        File file = null;
        if (articleStr.equals("-1")) {
            String fileName = PageCache.buildName(groupId, document, issueDate, page);
            file = new File(directory, fileName);
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        } else {
            // With an empty articleStr, which is what a page item carries, the name ends in "_".
            // String.split drops that trailing empty part and leaves four parts, so createEntry
            // falls through to a plain page entry. A non-empty id gives five parts and an article
            // entry.
            String fileName = buildFileName(groupId, document, issueDate, page, articleStr);
            file = new File(directory, fileName);

            FileOutputStream output = null;
            DataOutputStream stream = null;
            try {
                output = new FileOutputStream(file);
                stream = new DataOutputStream(output);

                // Header 2 followed by the id as a UTF string is one of the forms createEntry
                // accepts as an article. The id written here must equal the URL-decoded last part
                // of the file name.
                stream.writeInt(2);
                stream.writeUTF(articleStr); // this is an article, write its id
            } catch (Throwable th) {
                file = null;
            } finally {
                try {
                    output.close();
                    stream.close();
                } catch (Throwable th) {
                }
            }
        }

        // file is null only when writing the header threw, and then no entry is returned.
        if (file != null) {
            return createEntry(file);
        }

        return null;
    }

    /**
     * Maps an entry to the pending-list format: the group id becomes document, the variant becomes
     * page, and the article id becomes article, or "-1" for an entry that is not an
     * ArticleBookmark. Any exception yields null.
     */
    private static JSONObject bookmarkToJson(CacheEntry bookmark) {
        JSONObject j = new JSONObject();
        try {
            j.put("document", bookmark.getGroupId());
            j.put("page", bookmark.getVariant());
            j.put("article", bookmark instanceof ArticleBookmark ? ((ArticleBookmark) bookmark).getArticleId() : "-1");
        } catch (Throwable th) {
            j = null;
        }
        return j;
    }

    /**
     * Returns the input unchanged if decoding throws UnsupportedEncodingException. Every Java
     * platform is required to support UTF-8, so that branch does not normally run.
     */
    public static String urlDecode(String urlString) {
        try {
            urlString = URLDecoder.decode(urlString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return urlString;
    }

    /**
     * Builds a hidden file name from five underscore-separated fields. The four numbers are
     * written in base 36 and the article id is URL-encoded. For example, groupId 10, documentId
     * 36, issueDate 0, page 35 and article "x y" give ".a_10_0_z_x+y". createEntry strips the dot
     * and parses the same fields back.
     */
    public static String buildFileName(int groupId, int documentId, long issueDate, int page, String articleId) {
        try {
            articleId = URLEncoder.encode(articleId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String fileName = String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", Integer.toString(groupId, 36), Integer.toString(documentId, 36), Long.toString(issueDate, 36), Integer.toString(page, 36), articleId);
        return fileName;
    }

    /**
     * Returns the stored server list with pending adds merged in and pending removals taken out.
     * While no "platformItems" key exists, the result is an empty array, even if additions are
     * pending. A stored empty string fails to parse, so the result is then the pending adds minus
     * the removals.
     */
    private synchronized JSONArray loadMergedItems() {
        JSONArray jsonArray = new JSONArray();

        SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
        String platformString = preferences.getString("platformItems", null);
        if (platformString != null) {
            JSONArray platformItems = null;
            try {
                platformItems = new JSONArray(platformString);
            } catch (JSONException e) {
                platformItems = new JSONArray();
            }

            JSONArray itemsToAdd = getItemsToAdd();
            JSONArray itemsToRemove = getItemsToRemove();

            jsonArray = mergeItems(platformItems, itemsToAdd);
            jsonArray = excludeItems(jsonArray, itemsToRemove);
        }

        return jsonArray;
    }

    /**
     * Is static synchronized, so it locks the class and not the instance that queuePendingChange
     * and the tasks lock. Each call parses a fresh array from the preferences, and a missing or
     * unparsable value gives an empty array, so changes must be written back to take effect.
     */
    private static synchronized JSONArray getItemsToAdd() {
        SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
        String itemsToAddString = preferences.getString("itemsToAdd", null);
        JSONArray itemsToAddArray;
        if (itemsToAddString != null) {
            try {
                itemsToAddArray = new JSONArray(itemsToAddString);
            } catch (JSONException e) {
                itemsToAddArray = new JSONArray();
            }
        } else {
            itemsToAddArray = new JSONArray();
        }

        return itemsToAddArray;
    }

    /**
     * Works like getItemsToAdd but reads "itemsToRemove". A value stored as null through putString
     * counts as removed, so the method then returns an empty array.
     */
    private static synchronized JSONArray getItemsToRemove() {
        SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
        String itemsToRemoveString = preferences.getString("itemsToRemove", null);
        JSONArray itemsToRemoveArray;
        if (itemsToRemoveString != null) {
            try {
                itemsToRemoveArray = new JSONArray(itemsToRemoveString);
            } catch (JSONException e) {
                itemsToRemoveArray = new JSONArray();
            }
        } else {
            itemsToRemoveArray = new JSONArray();
        }

        return itemsToRemoveArray;
    }

    /**
     * Yields null when the app, its state or its data is missing, or when the parameter is absent.
     * The null-or-empty checks around the callers treat both cases as "sync disabled".
     */
    private static String getBookmarksUrl() {
        String url = null;
        if (App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getData() != null) {
            url = (String) App.getInstance().getAppState().getData().getParameters().get("Bookmarks");
        }
        return url;
    }

    /**
     * Starts with every non-null item of array1 and then appends each array2 item not already
     * present by document, page and articleStr. It modifies the array2 objects by adding
     * articleStr: "" when article is "-1", otherwise the article id. For example, array1
     * [{4,2,""}] and array2 [{4,2,article "-1"}, {4,2,article "a7"}] give two items; the first
     * array2 item matches and the second is appended.
     */
    private static JSONArray mergeItems(JSONArray array1, JSONArray array2) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array1.length(); i++) {
            JSONObject itemArray1 = array1.optJSONObject(i);
            if (itemArray1 != null) {
                result.put(itemArray1);
            }
        }
        for (int i = 0; i < array2.length(); i++) {
            JSONObject itemArray2 = array2.optJSONObject(i);
            boolean itemArray2InResult = false;
            if (itemArray2 != null) {
                if (!itemArray2.has("articleStr")) {
                    String pendingArticle = itemArray2.optString("article");
                    try {
                        itemArray2.put("articleStr", "-1".equals(pendingArticle) ? "" : pendingArticle);
                    } catch (JSONException e) {
                    }
                }
                for (int j = 0; j < array1.length(); j++) {
                    JSONObject itemArray1 = array1.optJSONObject(j);
                    if (itemArray1 != null) {
                        int document1 = itemArray2.optInt("document");
                        int page1 = itemArray2.optInt("page");
                        String articleStr1 = itemArray2.optString("articleStr");
                        int document2 = itemArray1.optInt("document");
                        int page2 = itemArray1.optInt("page");
                        String articleStr2 = itemArray1.optString("articleStr");
                        if (document1 == document2 && page1 == page2 && articleStr1.equals(articleStr2)) {
                            itemArray2InResult = true;
                            break;
                        }
                    }
                }
                if (!itemArray2InResult) {
                    result.put(itemArray2);
                }
            }

        }
        return result;
    }

    /**
     * Returns the non-null items of array1 that have no array2 item with the same document, page
     * and articleStr. A missing articleStr compares as "", because optString returns that. Order
     * is preserved.
     */
    private static JSONArray excludeItems(JSONArray array1, JSONArray array2) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array1.length(); i++) {
            JSONObject itemArray1 = array1.optJSONObject(i);
            boolean itemArray1InResult = false;
            if (itemArray1 != null) {
                for (int j = 0; j < array2.length(); j++) {
                    JSONObject itemArray2 = array2.optJSONObject(j);
                    if (itemArray2 != null) {
                        int document1 = itemArray1.optInt("document");
                        int page1 = itemArray1.optInt("page");
                        String articleStr1 = itemArray1.optString("articleStr");
                        int document2 = itemArray2.optInt("document");
                        int page2 = itemArray2.optInt("page");
                        String articleStr2 = itemArray2.optString("articleStr");
                        if (document1 == document2 && page1 == page2 && articleStr1.equals(articleStr2)) {
                            itemArray1InResult = true;
                            break;
                        }
                    }
                }
                if (!itemArray1InResult) {
                    result.put(itemArray1);
                }
            }

        }

        return result;
    }

    private void notifyListeners(CacheEntry bookmarkChanged) {
        Log.d("Merkzettel", "notifyBookmarkUpdatedListeners " + bookmarkChanged.toString());
        synchronized (listeners) {
            // Copies the keys before calling out, so a listener that changes the map during its
            // callback does not break the iteration. The callbacks still run while the listeners
            // lock is held.
            List<BookmarkListener> listenersResult = new ArrayList<>();
            for (BookmarkListener l : listeners.keySet()) {
                listenersResult.add(l);
            }
            for (BookmarkListener listener : listenersResult) {
                listener.onBookmarkUpdated(bookmarkChanged);
            }
        }
    }

    /**
     * Does nothing when the bookmarks URL is unset or an update is already queued. Only one
     * UpdateTask exists at a time.
     */
    private void startUpdateTask() {
        if (getBookmarksUrl() != null && getBookmarksUrl().length() != 0) {
            //update task
            if (updateTask != null) {
                // updateTask is reset only in onPostExecute, so a task that never finishes blocks
                // all later updates.
                return;
            }
            updateTask = new UpdateTask();
            if (Build.VERSION.SDK_INT >= 11) {
                updateTask.executeOnExecutor(executor, new Void[0]);
            } else {
                updateTask.execute(new Void[0]);
            }
        }
    }

    private void startRemoveTask(Collection<CacheEntry> bookmarks) {
        // The constructor copies the collection. onChanged can therefore clear
        // pendingNotifications right after this call without emptying the task's list. A null
        // collection makes the task send only the stored itemsToRemove.
        final RemoveTask removeTask = new RemoveTask(bookmarks);
        if (Build.VERSION.SDK_INT >= 11) {
            removeTask.executeOnExecutor(executor, new Void[0]);
        } else {
            removeTask.execute(new Void[0]);
        }
    }

    /**
     * Is set when a delayed sync is armed and cleared by the timer thread just before it runs.
     * volatile makes the flag's value visible across those threads.
     */
    private volatile boolean syncScheduled = false;

    /**
     * Does nothing when the service has no bookmarks URL. The delayed path starts a new Timer
     * thread unless a delayed sync is already waiting.
     */
    private void scheduleSync(boolean atOnce) {
        if (getBookmarksUrl() != null && getBookmarksUrl().length() != 0) {
            if (atOnce) {
                // Runs the sync on the calling thread. syncPending only queues tasks, so this
                // returns quickly.
                syncPending();
            } else {
                if (syncScheduled) {
                    return;
                }
                syncScheduled = true;
                // Each delayed sync creates its own Timer and thread. Only one can be armed at a
                // time, because of the flag above.
                Timer timer = new Timer();
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        syncScheduled = false;
                        syncPending();
                    }
                };
                // The delay is 60000 ms, one minute. AddTask and RemoveTask pass false after a
                // failure or when they had nothing to send, so retries are spaced a minute apart.
                timer.schedule(tt, 60000);
            }
        }
    }

    /**
     * Writes the article into a new bookmark file, puts it first in entries and in its issue's
     * group, and queues it for the server. The group is keyed by the article's issue id and
     * created with the given groupId and date when missing. Returns null when article is null,
     * entries is not loaded, or the file write fails. The ArticleCache JSON write and onChanged
     * still run after a failed file write.
     */
    public CacheEntry addArticle(Article article, int groupId, Date date) {
        ArticleBookmark bookmark = null;
        if (article != null && entries != null) {

            CacheGroup group = null;
            Integer key = article.getIssueId();
            if (groupsById.containsKey(key)) {
                group = groupsById.get(key);
            } else {
                group = new CacheGroup(this, groupId, article.getIssueId(), date);
                groupsById.put(article.getIssueId(), group);
            }

            String fileName = buildFileName(groupId, article.getIssueId(), date.getTime(), article.getPage(), article.getArticleId());
            File file = new File(directory, fileName);

            FileOutputStream output = null;
            DataOutputStream stream = null;
            try {
                output = new FileOutputStream(file);
                stream = new DataOutputStream(output);
                // Article.writeTo writes the header form that createEntry accepts as an article,
                // so the file is read back as an ArticleBookmark on the next load.
                article.writeTo(stream);
            } catch (Throwable th) {
                file = null;
            } finally {
                try {
                    output.close();
                    stream.close();
                } catch (Throwable th) {
                }
            }

            if (file != null) {
                bookmark = new ArticleBookmark(file, this);
                group.addEntry(bookmark);

                synchronized (entries) {
                    entries.add(0, bookmark);
                }
            }

            ArticleCache.getInstance().writeArticleJson(article, article.toJson());
            onChanged();

            if (bookmark != null) {
                // The pending list is updated before the task starts. AddTask then finds the entry
                // already queued and only sends the list.
                queuePendingChange(bookmark, true);
                startAddTask(bookmark);
            }
        }
        return bookmark;
    }

    /**
     * Only ArticleBookmark entries are checked; the group id, page and article id must all match.
     * Returns false before entries is loaded.
     */
    public boolean containsArticle(int groupId, int page, String articleId) {
        if (entries == null)
            return false;

        synchronized (entries) {
            for (CacheEntry entry : entries) {
                if (entry instanceof ArticleBookmark) {
                    ArticleBookmark bookmark = (ArticleBookmark) entry;
                    if (bookmark.getGroupId() == groupId && bookmark.getVariant() == page && bookmark.getArticleId().equals(articleId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An article bookmark is delegated to ArticleCache, and any exception from it yields false. A
     * page bookmark counts as downloaded when its file exists and is not empty. Otherwise, with
     * forceUpdate, a thumbnail download is started through downloadMissing, but this call still
     * returns false because that download runs later.
     */
    public boolean ensureDownloaded(CacheEntry bookmark, boolean forceUpdate) {
        if (bookmark instanceof ArticleBookmark) {
            ArticleBookmark articleBookmark = (ArticleBookmark) bookmark;
            try {
                return ArticleCache.getInstance().ensureArticleLoaded(articleBookmark.getArticle(), forceUpdate);
            } catch (Throwable th) {
            }
        } else {
            File file = bookmark.getFile();
            if (file != null && file.exists() && file.length() != 0) {
                return true;
            } else {
                if (forceUpdate) {
                    List<CacheEntry> entries = new ArrayList<CacheEntry>();
                    entries.add(bookmark);
                    downloadMissing(entries, forceUpdate);
                }
            }
        }

        return false;
    }

    /**
     * Decides whether a file found in the directory is an article bookmark by reading its header.
     * Everything else goes to the superclass's page entry. The leading dot of the name is skipped
     * before splitting, so ".a_10_0_z_x+y" gives the five parts a, 10, 0, z and x+y.
     */
    @Override
    protected CacheEntry createEntry(File file) {
        String[] split = file.getName().substring(1).split("_");
        boolean isArticle = false;
        if (split != null && split.length == 5) {
            int appId = -1;
            FileInputStream input = null;
            DataInputStream stream = null;
            try {
                input = new FileInputStream(file); // try to read the header
                stream = new DataInputStream(input);

                try {
                    // An id that is not a valid base-36 number, for example "x+y", leaves appId at
                    // -1. Then only the UTF-string headers can mark the file as an article.
                    appId = Integer.parseInt(split[4], 36);
                } catch (Throwable th) {
                }

                // Three header forms count as an article. A lone int equal to the base-36 value of
                // split[4] with nothing after it is the first. Header 1 is followed by that int.
                // Header 2, or 3 as Article.writeTo writes it, is followed by the article id as a
                // UTF string. Any other header, a read
                // failure, or a name without exactly five parts falls through to the plain page
                // entry built by the superclass.
                int id = stream.readInt();
                // available() being 0 means the single int is the whole file, which keeps a longer
                // file that merely starts with the same int from matching.
                if (id == appId && stream.available() == 0) {
                    isArticle = true;
                } else if (id == 1) {
                    // header 1 is followed by the id as int
                    id = stream.readInt();
                    isArticle = (id == appId);
                } else if (id == 2 || id == 3) {
                    // header 2 and 3 are followed by the article id as UTF string
                    String articleId = urlDecode(split[4]);
                    String id2 = stream.readUTF();
                    isArticle = id2.equals(articleId);
                }
            } catch (Throwable th) {
            } finally {
                try {
                    input.close();
                    stream.close();
                } catch (Throwable th) {
                }
            }
        }
        if (isArticle) {
            return new ArticleBookmark(file, this);
        }
        return super.createEntry(file);
    }

    /**
     * Removes every bookmark of this article and page, first from its issue group and then from
     * the entry list. deleteEntry queues each removal for the server. Returns the first entry
     * removed, or null.
     */
    public CacheEntry removeArticle(Article article) {
        // The first loop does not call deleteEntry; only removals from entries queue the server
        // delete. onChanged at the end passes those deletions to a RemoveTask and prunes the
        // historical lists.
        ArticleBookmark result = null;
        if (article != null && entries != null) {

            CacheGroup group = null;
            Integer key = article.getIssueId();
            if (groupsById.containsKey(key)) {
                group = groupsById.get(key);
            }

            if (group != null) {
                Iterator<CacheEntry> iterator = group.getEntries().iterator();
                while (iterator.hasNext()) {
                    CacheEntry entry = iterator.next();
                    if (entry instanceof ArticleBookmark) {
                        ArticleBookmark bookmark = (ArticleBookmark) entry;
                        if (bookmark.getArticleId().equals(article.getArticleId()) && bookmark.getVariant() == article.getPage()) {
                            iterator.remove();
                            if (result == null) {
                                result = bookmark;
                            }
                        }
                    }
                }
            }

            synchronized (entries) {
                Iterator<CacheEntry> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    CacheEntry entry = iterator.next();
                    if (entry instanceof ArticleBookmark) {
                        ArticleBookmark bookmark = (ArticleBookmark) entry;
                        // Unlike the group loop, this match also requires the group id to equal
                        // the article's issue id.
                        if (bookmark.getArticleId().equals(article.getArticleId()) && bookmark.getVariant() == article.getPage() && bookmark.getGroupId() == article.getIssueId()) {
                            iterator.remove();
                            deleteEntry(bookmark);
                            if (result == null) {
                                result = bookmark;
                            }
                        }
                    }
                }
            }
            onChanged();

        }
        return result;
    }

    /**
     * Forgets the bookmarks of the previous app id: their files, the last server list and the
     * pending changes, so the reload that follows neither keeps them nor sends their removal.
     */
    public synchronized void clear() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Deletion failures are ignored. Files that remain are picked up again as entries
                // on the next load.
                file.delete();
            }
        }
        // Clearing the whole preferences file also drops platformItems and the in-flight marker,
        // so the next loadMergedItems returns an empty array until an update stores a new server
        // list.
        appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit().clear().commit();
    }

    /**
     * Sends whatever is pending and, only when both lists are empty, fetches the server list. When
     * a queued add or remove succeeds, its onPostExecute calls scheduleSync(true), which runs this
     * method again. That later call starts the update once nothing is left.
     */
    public void syncPending() {
        JSONArray itemsToAdd = getItemsToAdd();
        JSONArray itemsToRemove = getItemsToRemove();

        Log.d("Merkzettel", "checkPendingItemsOrUpdate " + itemsToAdd.toString() + " " + itemsToRemove.toString());

        if (itemsToAdd.length() > 0) {
            Log.d("Merkzettel", "performAddMerkzettels");
            // A null bookmark makes AddTask send only the stored list.
            startAddTask(null);
        }

        if (itemsToRemove.length() > 0) {
            Log.d("Merkzettel", "performRemoveMerkzettels");
            startRemoveTask(null);
        }

        if (itemsToAdd.length() == 0 && itemsToRemove.length() == 0) {
            startUpdateTask();
        }
    }

    /**
     * Article bookmarks are fetched by ArticleCache. A page bookmark whose file is missing or
     * empty is matched against the merged list by document, page and an empty articleStr, and the
     * item's "thumb" URL is queued for ThumbnailTask. A page with no matching item, or with no
     * thumb, is skipped.
     */
    public void downloadMissing(Collection<CacheEntry> entries, boolean forceUpdate) {

        List<Article> articles = new ArrayList<Article>();
        List<CacheEntry> others = new ArrayList<CacheEntry>();

        for (CacheEntry entry : entries) {
            if (entry instanceof ArticleBookmark) {
                ArticleBookmark bookmark = (ArticleBookmark) entry;
                articles.add(bookmark.getArticle());
            } else {
                others.add(entry);
            }
        }

        if (articles.size() > 0) {
            ArticleCache.getInstance().fetchArticles(articles, forceUpdate);
        }

        if (others.size() > 0) {
            // The map is keyed by thumb URL, so two pages that share a URL keep only the later
            // entry.
            Map<String, CacheEntry> docsAndPages = new HashMap<>();
            JSONArray platformItems = loadMergedItems();
            for (final CacheEntry pendingDocument : others) {
                final File file = pendingDocument.getFile();
                if (file == null || !file.exists() || file.length() <= 0) {
                    int document = pendingDocument.getGroupId();
                    int page = pendingDocument.getVariant();

                    for (int i = 0; i < platformItems.length(); i++) {
                        JSONObject object = platformItems.optJSONObject(i);
                        if (object != null) {

                            String article = object.optString("articleStr");
                            int document1 = object.optInt("document");
                            int page1 = object.optInt("page");
                            if (document1 == document && article.equals("") && page1 == page) {
                                // Passing null as the fallback makes a missing "thumb" come back
                                // as null instead of "".
                                String thumb = object.optString("thumb", null);
                                if (thumb != null && thumb.length() > 0) {
                                    docsAndPages.put(thumb, pendingDocument);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // All downloads run in one task, one after another on the shared executor.
            if (docsAndPages.size() > 0) {
                //execute thumbnail task
                ThumbnailTask task = new ThumbnailTask(docsAndPages.entrySet());
                if (Build.VERSION.SDK_INT >= 11) {
                    task.executeOnExecutor(executor, new Void[0]);
                } else {
                    task.execute(new Void[0]);
                }
            }
        }


    }

    /**
     * After the superclass loads the files, every entry is checked against the merged server list
     * when a bookmarks URL is set. An entry found there is kept, and downloaded if its content is
     * missing. An entry not found is collected for deletion. While no server list is stored, the
     * merged list is empty and every entry is collected.
     */
    @Override
    public boolean load(AppState state) {
        boolean result = super.load(state);
        if (result) {
            JSONArray platformItems = loadMergedItems();

            List<CacheEntry> toDownload = new ArrayList<CacheEntry>();
            List<CacheEntry> itemsToRemove = new ArrayList<>();

            if (getBookmarksUrl() != null && getBookmarksUrl().length() > 0) {
                synchronized (entries) {
                    for (CacheEntry entry : entries) {
                        boolean inPlatformItems = false;
                        for (int i = 0; i < platformItems.length(); i++) {
                            JSONObject object = platformItems.optJSONObject(i);
                            if (object != null) {
                                String article = object.optString("articleStr");
                                int page = object.optInt("page");
                                int document = object.optInt("document");

                                String articleId = "";
                                if (entry instanceof ArticleBookmark) {
                                    ArticleBookmark articleBookmark = (ArticleBookmark) entry;
                                    articleId = articleBookmark.getArticleId();
                                }

                                // A page entry is compared with articleId "", which is the
                                // articleStr that server page items and merged pending page adds
                                // carry.
                                if (document == entry.getGroupId() && article.equals(articleId) && page == entry.getVariant()) {
                                    inPlatformItems = true;
                                    if (!ensureDownloaded(entry, false)) {
                                        toDownload.add(entry);
                                    }
                                    break;
                                }
                            }
                        }
                        if (!inPlatformItems) {
                            itemsToRemove.add(entry);
                        }
                    }
                }
            }

            // Each deleteEntry call queues a pending server removal and a notification, and
            // onChanged then starts the removal task for them.
            if (itemsToRemove.size() > 0) {
                for (CacheEntry entry : itemsToRemove) {
                    deleteEntry(entry);
                }
                // onChanged must follow the deletions: it hands the queued notifications to
                // RemoveTask.
                onChanged();
            }

            if (toDownload.size() > 0) {
                downloadMissing(toDownload, false);
            }
        }
        Log.d("Merkzettel", "mBookmarks " + entries.toString());
        return result;
    }

    /**
     * A page thumbnail written through the superclass becomes a new bookmark. It is queued as a
     * pending add and sent right away. A null entry from the superclass queues nothing.
     */
    @Override
    public CacheEntry writeBitmap(Bitmap bitmap, String fileName) {
        CacheEntry entry = super.writeBitmap(bitmap, fileName);
        if (entry != null) {
            queuePendingChange(entry, true);
            startAddTask(entry);
        }
        return entry;
    }

    /**
     * The removal is queued and remembered even when the superclass reports failure. Nothing is
     * sent until the caller's next onChanged.
     */
    @Override
    public boolean deleteEntry(CacheEntry entry) {
        boolean result = super.deleteEntry(entry);
        queuePendingChange(entry, false);
        pendingNotifications.add(entry);
        return result;
    }

    /**
     * Deletes only the article bookmarks of the group; page entries with the same group id are
     * kept. Returns true if any were deleted. onChanged is not called here, so the server removal
     * waits for the next onChanged.
     */
    @Override
    public boolean removeGroup(int groupId) {
        if (entries == null)
            return false;

        boolean retVal = false;
        synchronized (entries) {
            for (CacheEntry entry : entries) {
                if (entry instanceof ArticleBookmark) {
                    ArticleBookmark bookmark = (ArticleBookmark) entry;
                    if (bookmark.getGroupId() == groupId) {
                        deleteEntry(bookmark);
                        retVal = true;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Hands the removals gathered since the last call to one RemoveTask. It then drops from the
     * historical-restore lists every issue that no entry refers to by group id, looking at each
     * product group and one level of subgroups. The pruning is skipped while the app state or its
     * preferences are unavailable.
     */
    @Override
    public void onChanged() {
        super.onChanged();
        if (pendingNotifications.size() > 0) {
            startRemoveTask(pendingNotifications);
            pendingNotifications.clear();
        }

        if (BaseApp.getInstance() != null && BaseApp.getInstance().getAppState() != null && BaseApp.getInstance().getAppState().getPrefs() != null) {
            // remove from historical lists
            List<Issue> itemsToRemove = new ArrayList<Issue>();
            // An issue counts as used when some entry's group id equals the issue id, so this
            // pruning depends on the group-id convention used throughout this class.
            DocumentListCache hr = BaseApp.getInstance().getHistoricalRestore();
            List<ProductGroup> groups = BaseApp.getInstance().getAppState().getPrefs().getIssueList();
            for (ProductGroup group : groups) {
                List<Issue> issues = hr.getDocuments(group);
                if (issues != null) {
                    for (Issue issue : issues) {
                        synchronized (entries) {
                            boolean isInEntries = false;
                            for (CacheEntry entry : entries) {
                                if (entry.getGroupId() == issue.getId()) {
                                    isInEntries = true;
                                }
                            }
                            if (!isInEntries) {
                                itemsToRemove.add(issue);
                            }
                        }
                    }
                }
                if (group.getSubGroups() != null && group.getSubGroups().size() > 0) {
                    for (ProductGroup subGroup : group.getSubGroups()) {
                        List<Issue> subIssues = hr.getDocuments(subGroup);
                        if (subIssues != null) {
                            for (Issue issue : subIssues) {
                                synchronized (entries) {
                                    boolean isInEntries = false;
                                    for (CacheEntry entry : entries) {
                                        if (entry.getGroupId() == issue.getId()) {
                                            isInEntries = true;
                                        }
                                    }
                                    if (!isInEntries) {
                                        itemsToRemove.add(issue);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (itemsToRemove.size() > 0) {
                Log.d("Merkzettel", "itemsToRemove from HR " + itemsToRemove.toString());
                hr.removeDocuments(itemsToRemove);
            }
        }
    }

    /**
     * Fetches the server list with "action=list" and stores it flattened under "platformItems". It
     * adds issues unknown to their product group to the historical-restore store, then creates
     * local entries for merged items not yet in entries and reloads. A null result means there
     * were no entries, no settings, no URL or no user id.
     */
    private class UpdateTask extends AsyncTask<Void, Void, ApiResult<Boolean>> {
        @Override
        protected ApiResult<Boolean> doInBackground(Void... params) {
            if (entries == null)
                return null;

            ApiResult<Boolean> r = null;
            if (ClientSettings.getInstance() == null) {
                Log.d("Merkzettel", "performUpdate no settings");
                return null;
            }
            String url = BookmarkSyncManager.getBookmarksUrl();
            String appid = ClientSettings.getInstance().getUserId();
            if (url != null && url.length() != 0 && appid != null && appid.length() != 0) {
                String result = null;
                try {
                    String str = "%s?action=list&appid=%s&v=2";
                    result = String.format(str, url, appid);
                } catch (Throwable th) {
                }
                if (result != null) {
                    Log.d("Merkzettel", "update url " + result);
                    HttpClient.HttpResponse<String> response = null;
                    r = new ApiResult<>();
                    try {
                        response = HttpClient.getText(result);
                        if (response.isOk()) {

                            String body = response.getBody();
                            Log.d("Merkzettel", "correct response " + body);

                            // A body that does not start with "[" stores an empty platform list
                            // and returns FALSE. An empty body throws on charAt, and the catch
                            // below marks the result unsuccessful.
                            if (body.trim().charAt(0) == '[') {
                                JSONArray merge = new JSONArray();
                                JSONArray temp = new JSONArray(body);
                                SparseArray<List<Issue>> historicalDocsMap = new SparseArray<List<Issue>>();
                                for (int i = 0; i < temp.length(); i++) {
                                    JSONObject obj = temp.optJSONObject(i);
                                    if (obj != null) {
                                        JSONArray mz = obj.getJSONArray("mz");
                                        // "mz" is taken out before obj is attached to each
                                        // bookmark as "issueDict". Each stored bookmark then
                                        // carries the issue's fields without the full bookmark
                                        // array again.
                                        obj.remove("mz");
                                        int document = obj.optInt("id");
                                        int groupId = obj.optInt("groupId");
                                        if (BaseApp.getInstance() != null && BaseApp.getInstance().getAppState() != null && BaseApp.getInstance().getAppState().getPrefs() != null) {
                                            ProductGroup group = BaseApp.getInstance().getAppState().getPrefs().findIssueById(groupId);
                                            // Only issues whose product group is known, but which
                                            // is missing the document, are turned into historical
                                            // issues. Those issues are collected per group id in
                                            // the SparseArray.
                                            if (group != null && group.getDocumentById(document) == null) {
                                                Log.d("Merkzettel", "not found issue " + document + " " + groupId);
                                                try {
                                                    Issue historical = DocumentListCache.fromJson(obj, group, BaseApp.getInstance().getAppState().getPrefs());
                                                    if (historical != null) {
                                                        List<Issue> currentGroupList = historicalDocsMap.get(groupId);
                                                        if (currentGroupList == null) {
                                                            currentGroupList = new ArrayList<>();
                                                        }
                                                        currentGroupList.add(historical);
                                                        historicalDocsMap.put(groupId, currentGroupList);
                                                    }
                                                } catch (Throwable e) {
                                                    Log.e("Merkzettel", "EX " + e);
                                                }
                                            }
                                        }
                                        for (int b = 0; b < mz.length(); b++) {
                                            JSONObject mzObj = mz.optJSONObject(b);
                                            mzObj.put("issueDict", obj);
                                            // Each bookmark item gets the issue id as "document".
                                            // bookmarkFromJson, mergeItems and the RemoveTask id
                                            // lookup all match on this field.
                                            mzObj.put("document", document);
                                            merge.put(mzObj);
                                        }
                                    }
                                }

                                if (historicalDocsMap.size() > 0) {
                                    Log.d("Merkzettel", "historicalDocsMap " + historicalDocsMap.toString());
                                    for (int i = 0; i < historicalDocsMap.size(); i++) {
                                        int key = historicalDocsMap.keyAt(i);
                                        List<Issue> historicalDocs = historicalDocsMap.get(key);
                                        if (historicalDocs != null && historicalDocs.size() > 0) {
                                            BaseApp.getInstance().getHistoricalRestore().addAllForKey(historicalDocs, key);
                                        }
                                    }
                                    BaseApp.getInstance().getHistoricalRestore().save();
                                    // Prepares the app state again so that the added historical
                                    // issues are taken into account.
                                    BaseApp.getInstance().prepareAppState(BaseApp.getInstance().getAppState());
                                }

                                r.value = Boolean.TRUE;
                                SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = preferences.edit();
                                // The flattened list becomes the new platform list.
                                // loadMergedItems below combines it with the pending lists.
                                editor.putString("platformItems", merge.toString());
                                editor.commit();

                            } else {
                                SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("platformItems", "");
                                editor.commit();

                                r.value = Boolean.FALSE;
                            }

                            JSONArray merged = loadMergedItems();
                            if (merged != null) {
                                Log.d("Merkzettel", "storedArray " + merged);
                                List<CacheEntry> newItems = new ArrayList<CacheEntry>();

                                synchronized (entries) {

                                    for (int i = 0; i < merged.length(); i++) {
                                        JSONObject object = merged.optJSONObject(i);
                                        if (object != null) {
                                            String article = object.optString("articleStr");
                                            int document1 = object.optInt("document");
                                            int page1 = object.optInt("page");

                                            boolean inEntries = false;
                                            for (CacheEntry entry : entries) {
                                                String articleId = "";
                                                int groupId = entry.getGroupId();
                                                int page2 = entry.getVariant();
                                                if (entry instanceof ArticleBookmark) {
                                                    ArticleBookmark articleBookmark = (ArticleBookmark) entry;
                                                    articleId = articleBookmark.getArticleId();
                                                }

                                                // Matches the merged item against existing entries
                                                // by group id, page and article id, with "" for page
                                                // entries. Only items without a match get a new file
                                                // and entry.
                                                if (document1 == groupId && article.equals(articleId) && page1 == page2) {
                                                    inEntries = true;
                                                    break;
                                                }
                                            }

                                            if (!inEntries) {
                                                CacheEntry bookmark = bookmarkFromJson(object);
                                                if (bookmark != null) {
                                                    newItems.add(bookmark);
                                                }
                                            }
                                        }
                                    }

                                    if (newItems.size() > 0) {
                                        Log.d("Merkzettel", "newItems " + newItems.toString());
                                        // New entries are appended at the end, while addArticle
                                        // inserts at the front.
                                        entries.addAll(newItems);
                                    }
                                }

                            }
                            // Is called after any OK response, whether or not the body was an
                            // array.
                            reload();
                        } else {
                            Log.d("Merkzettel", "error in getting response");
                            r.success = false;
                        }
                    } catch (Exception e) {
                        Log.d("Merkzettel", e.getMessage(), e);
                        r.success = false;
                        r.value = null;
                    }
                }
            }
            return r;
        }

        /**
         * Posts the failure event for a null, unsuccessful or FALSE result, and posts the updated
         * event in every case. Clearing updateTask here lets the next startUpdateTask queue a new
         * update.
         */
        @Override
        protected void onPostExecute(ApiResult<Boolean> result) {
            if (result == null || !result.success || result.value == null || !result.value) {
                EventPoster.post("EvMerkzettelUpdateFailed", null);
            }
            EventPoster.post("EvMerkzettelUpdated", null);
            updateTask = null;
        }
    }

    /**
     * Sends the whole stored add list in a single "action=add" request. A successful send clears
     * the list and the in-flight marker, and any other outcome clears only the marker.
     */
    private class AddTask extends AsyncTask<Void, Void, ApiResult<Boolean>> {

        /**
         * May be null, in which case only the stored list is sent.
         */
        private CacheEntry bookmark;

        public AddTask(CacheEntry bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        protected ApiResult<Boolean> doInBackground(Void... params) {
            ApiResult<Boolean> r = null;
            if (ClientSettings.getInstance() == null) {
                Log.d("Merkzettel", "performAddMerkzettels no settings");
                return null;
            }
            String url = BookmarkSyncManager.getBookmarksUrl();
            String appid = ClientSettings.getInstance().getUserId();
            if (url != null && url.length() != 0 && appid != null && appid.length() != 0) {
                JSONArray itemsToAdd = null;
                synchronized (BookmarkSyncManager.this) {
                    itemsToAdd = getItemsToAdd();
                    if (bookmark != null) {
                        JSONObject bookmarkObject = bookmarkToJson(bookmark);
                        boolean inItemsToAdd = false;
                        for (int i = 0; i < itemsToAdd.length(); i++) {
                            JSONObject object = itemsToAdd.optJSONObject(i);
                            if (object != null) {
                                // The stored object is the first argument, so all of its keys must
                                // match the entry's JSON. The entry queued by queuePendingChange
                                // has exactly those keys, which keeps the entry from being added
                                // twice.
                                if (sameJson(object, bookmarkObject)) {
                                    inItemsToAdd = true;
                                    break;
                                }
                            }
                        }
                        if (!inItemsToAdd) {
                            itemsToAdd.put(bookmarkObject);
                        }
                    }

                    SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                    String addString = itemsToAdd.toString();
                    String sending = preferences.getString("itemsToAddSending", "");
                    // Nothing is sent when the list is empty, or when it equals, ignoring case,
                    // the payload already marked as being sent. A list that has grown since is
                    // sent whole.
                    if (itemsToAdd.length() == 0 || addString.equalsIgnoreCase(sending)) {
                        Log.d("Merkzettel", "performAddMerkzettels no items to add");
                        return null;
                    }

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("itemsToAdd", addString);
                    // The payload is saved as both the pending list and the in-flight marker. The
                    // list is cleared only after the server answers "ok", and the marker after any
                    // outcome, so a failed send is retried from the same stored list.
                    editor.putString("itemsToAddSending", addString);
                    editor.commit();
                }

                HashMap<String, String> params1 = new HashMap<String, String>();
                params1.put("action", "add");
                params1.put("appid", appid);
                try {
                    // The form field "bookmarks" carries a JSON object wrapping the array, for
                    // example {"bookmarks":[{"document":5,"page":3,"article":"-1"}]}.
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.putOpt("bookmarks", itemsToAdd);
                    params1.put("bookmarks", jsonBody.toString());
                } catch (JSONException e) {
                }
                Log.d("Merkzettel", "performAddMerkzettels bookmarks " + itemsToAdd.toString());
                Log.d("Merkzettel", "update url " + url);
                r = new ApiResult<>();
                try {
                    HttpClient.HttpResponse<String> response = HttpClient.postForm(url, params1);
                    if (response.isOk()) {
                        String body = response.getBody();
                        Log.d("Merkzettel", "correct response " + body);
                        JSONObject status = new JSONObject(body);
                        // getString throws when "status" is absent, and the catch below then marks
                        // the result unsuccessful.
                        if (status.getString("status").equalsIgnoreCase("ok")) {
                            r.value = Boolean.TRUE;

                            synchronized (BookmarkSyncManager.this) {
                                SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = preferences.edit();
                                // putString with null removes the key, so getItemsToAdd afterwards
                                // returns an empty array.
                                editor.putString("itemsToAdd", null);
                                editor.remove("itemsToAddSending");
                                editor.commit();
                            }
                        } else {
                            r.value = Boolean.FALSE;
                        }
                    } else {
                        Log.d("Merkzettel", "error in getting response");
                        r.success = false;
                    }
                } catch (Exception e) {
                    Log.d("Merkzettel", e.getMessage(), e);
                    r.success = false;
                    r.value = null;
                }
                // Covers a non-OK answer, an HTTP error and an exception: only the in-flight
                // marker is dropped, and the stored list stays for the next try.
                if (r.value == null || !r.value) {
                    synchronized (BookmarkSyncManager.this) {
                        appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit().remove("itemsToAddSending").commit();
                    }
                }
            } else {
                Log.d("Merkzettel", "performAddMerkzettels no appid");
            }

            return r;
        }

        /**
         * A success syncs again at once; anything else, including a null result, retries in a
         * minute. This is what eventually leads from a completed add to the next server-list
         * update.
         */
        @Override
        protected void onPostExecute(ApiResult<Boolean> result) {
            super.onPostExecute(result);
            scheduleSync(result != null && result.value != null && result.value);
        }
    }

    /**
     * Collects server ids for the stored removals and for the given entries, sends them as one
     * comma-separated "action=del" request, and clears the stored list on an "ok" status. Ids come
     * from the stored platform list, matched by document, page and article against articleStr.
     */
    private class RemoveTask extends AsyncTask<Void, Void, ApiResult<Boolean>> {

        /**
         * Is a private copy of the constructor argument, so later changes to the caller's
         * collection do not affect it.
         */
        private List<CacheEntry> bookmarks = new ArrayList<CacheEntry>();

        public RemoveTask(Collection<CacheEntry> bookmarks) {
            if (bookmarks != null && bookmarks.size() > 0) {
                this.bookmarks.addAll(bookmarks);
            }
        }

        @Override
        protected ApiResult<Boolean> doInBackground(Void... params) {
            ApiResult<Boolean> r = null;
            if (ClientSettings.getInstance() == null) {
                Log.d("Merkzettel", "performRemoveMerkzettels no settings");
                return null;
            }
            String url = BookmarkSyncManager.getBookmarksUrl();
            String appid = ClientSettings.getInstance().getUserId();
            if (url == null || url.length() == 0 || appid == null || appid.length() == 0) {
                Log.d("Merkzettel", "performRemoveMerkzettels no appid");
                return null;
            } else {
                String idsToRemoveString = "";
                synchronized (BookmarkSyncManager.this) {
                    JSONArray itemsToRemove = getItemsToRemove();
                    SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);

                    String platformString = preferences.getString("platformItems", null);
                    JSONArray platformItems = null;
                    if (platformString != null) {
                        try {
                            platformItems = new JSONArray(platformString);
                        } catch (JSONException e) {
                        }
                    }

                    for (int i = 0; i < itemsToRemove.length(); i++) {
                        JSONObject object = itemsToRemove.optJSONObject(i);
                        // Pending items written by bookmarkToJson carry no "id", so the platform
                        // list lookup below is what normally supplies the id.
                        Integer id = object.optInt("id", -1);
                        if (id == -1 && platformItems != null) {
                            for (int j = 0; j < platformItems.length(); j++) {
                                JSONObject jsonObject = platformItems.optJSONObject(j);
                                if (jsonObject != null) {
                                    if (jsonObject.optInt("document") == object.optInt("document") && jsonObject.optInt("page") == object.optInt("page") && jsonObject.optString("articleStr").equals(object.optString("article"))) {
                                        id = jsonObject.optInt("id", -1);
                                        break;
                                    }
                                }
                            }
                        }

                        if (id != -1) {
                            // Ids are joined with a trailing comma, for example "12,15,". The
                            // comma is stripped after the loop.
                            idsToRemoveString += id.toString() + ",";
                        }
                    }

                    // These are entries removed locally through deleteEntry. Each one whose server
                    // id is found and which is not already pending is added to itemsToRemove, so a
                    // failed request keeps it for the next attempt.
                    if (bookmarks != null) {
                        // Entries that already have a pending removal are skipped here, because
                        // their ids were collected above. That keeps an id from being sent twice.
                        for (int j = 0; j < bookmarks.size(); j++) {
                            CacheEntry bookmark = bookmarks.get(j);
                            Integer id = -1;
                            String articleId = "";
                            int groupId = bookmark.getGroupId();
                            int variant = bookmark.getVariant();
                            if (bookmark instanceof ArticleBookmark) {
                                ArticleBookmark articleBookmark = (ArticleBookmark) bookmark;
                                articleId = articleBookmark.getArticleId();
                            }

                            boolean inItemsToRemove = false;
                            for (int k = 0; k < itemsToRemove.length(); k++) {
                                JSONObject object = itemsToRemove.optJSONObject(k);
                                if (groupId == object.optInt("document") && variant == object.optInt("page") && articleId.equals(object.optString("article"))) {
                                    inItemsToRemove = true;
                                    break;
                                }
                            }

                            if (platformItems != null && !inItemsToRemove) {
                                for (int i = 0; i < platformItems.length(); i++) {
                                    JSONObject object = platformItems.optJSONObject(i);
                                    if (object != null) {
                                        if (object.optInt("document") == groupId && object.optInt("page") == variant && object.optString("articleStr").equals(articleId)) {
                                            id = object.optInt("id", -1);
                                            break;
                                        }
                                    }
                                }
                            }

                            // An entry with no server id is neither sent nor stored, since the
                            // server has nothing to delete for it.
                            if (id != -1) {
                                idsToRemoveString += id.toString() + ",";
                                JSONObject object = bookmarkToJson(bookmark);
                                itemsToRemove.put(object);
                            }
                        }
                    }

                    // With no ids at all, the stored removals are dropped. Pending items that
                    // never matched a server item are discarded at this point.
                    if (idsToRemoveString.length() == 0) {
                        Log.d("Merkzettel", "performRemoveMerkzettels no items to remove");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("itemsToRemove", null);
                        editor.commit();
                        return null;
                    }

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("itemsToRemove", itemsToRemove.toString());
                    editor.commit();
                }

                // Removes the trailing comma, so "12,15," becomes "12,15". The list is non-empty
                // here because of the early return above.
                idsToRemoveString = idsToRemoveString.substring(0, idsToRemoveString.length() - 1);


                final HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("action", "del");
                parameters.put("appid", appid);
                parameters.put("ids", idsToRemoveString);

                Log.d("Merkzettel", "performRemoveMerkzettels idsToRemoveString " + idsToRemoveString);


                Log.d("Merkzettel", "remove url " + url);
                r = new ApiResult<>();
                try {
                    HttpClient.HttpResponse<String> response = HttpClient.postForm(url, parameters);
                    if (response.isOk()) {
                        String body = response.getBody();
                        Log.d("Merkzettel", "correct response " + body);
                        JSONObject status = new JSONObject(body);
                        if (status.getString("status").equalsIgnoreCase("ok")) {
                            r.value = Boolean.TRUE;

                            synchronized (BookmarkSyncManager.this) {
                                SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = preferences.edit();
                                // Removing the key also drops removals that were added while the
                                // request ran.
                                editor.putString("itemsToRemove", null);
                                editor.commit();
                            }
                        } else {
                            r.value = Boolean.FALSE;
                        }
                    } else {
                        Log.d("Merkzettel", "error in getting response");
                        r.success = false;
                    }
                } catch (Exception e) {
                    Log.d("Merkzettel", e.getMessage(), e);
                    r.success = false;
                    r.value = null;
                }
            }
            return r;
        }

        /**
         * Runs on the main thread before the request. The cached article files of the removed
         * article bookmarks are deleted whatever the server answers.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            for (CacheEntry entry : bookmarks) {
                if (entry instanceof ArticleBookmark) {
                    ArticleBookmark articleBookmark = (ArticleBookmark) entry;
                    ArticleCache.getInstance().deleteArticleFile(articleBookmark.getArticle());
                }
            }
        }

        /**
         * Works as in AddTask: a success syncs at once, and otherwise a sync runs a minute later.
         */
        @Override
        protected void onPostExecute(ApiResult<Boolean> result) {
            super.onPostExecute(result);
            scheduleSync(result != null && result.value != null && result.value);
        }
    }

    /**
     * Downloads each queued thumbnail URL into its page entry's file and rescales it to the
     * bookmark page height. The file is overwritten as a PNG, and listeners are notified on the
     * main thread for each success.
     */
    private class ThumbnailTask extends AsyncTask<Void, CacheEntry, Void> {

        /**
         * Each key is a thumb URL and each value is the page entry whose file receives the image.
         */
        private Collection<Map.Entry<String, CacheEntry>> pendingEntries;

        public ThumbnailTask(final Collection<Map.Entry<String, CacheEntry>> pendingDocumentThumbnails) {
            this.pendingEntries = pendingDocumentThumbnails;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (pendingEntries != null && pendingEntries.size() != 0) {
                for (final Map.Entry<String, CacheEntry> pendingEntry : pendingEntries) {
                    CacheEntry pendingDocument = pendingEntry.getValue();
                    final File file = pendingDocument.getFile();
                    boolean downloaded;
                    try {
                        if (HttpClient.downloadFile(pendingEntry.getKey(), file).isOk()) {
                            // resize the downloaded image
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            // If BitmapFactory cannot decode the download it returns null, and the
                            // resulting exception lands in the catch below, which leaves an empty
                            // file. The width dimension is only a fallback for a zero-sized
                            // bitmap.
                            int width = App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
                            if (bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                                // Keeps the aspect ratio at the fixed height using integer
                                // arithmetic. A 600x800 download with a height dimension of 400
                                // gets a width of 600 * 400 / 800 = 300.
                                width = bitmap.getWidth() * App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight) / bitmap.getHeight();
                            }
                            Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight), true);

                            FileOutputStream out = new FileOutputStream(file);
                            // The scaled image replaces the downloaded file in place; PNG ignores
                            // the quality value of 100.
                            resized.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();

                            bitmap.recycle();
                            resized.recycle();
                            downloaded = true;
                        } else {
                            // The file is left empty, not deleted. ensureDownloaded and
                            // downloadMissing treat an empty file as missing, so a later call
                            // tries the download again.
                            if (file.exists()) {
                                file.delete();
                            }
                            file.createNewFile();
                            downloaded = false;
                        }
                    } catch (Exception e) {
                        try {
                            if (file.exists()) {
                                file.delete();
                            }
                            file.createNewFile();
                        } catch (IOException ioEx) {
                            // do nothing there
                        }
                        downloaded = false;
                    }

                    if (downloaded) {
                        // Only successful downloads are published, so listeners are never told
                        // about an empty file.
                        publishProgress(pendingDocument);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread, so listeners can update views directly.
         */
        @Override
        protected void onProgressUpdate(CacheEntry... pendingDocuments) {
            super.onProgressUpdate(pendingDocuments);
            if (pendingDocuments != null && pendingDocuments.length > 0) {
                for (CacheEntry pendingDocument : pendingDocuments) {
                    notifyListeners(pendingDocument);
                }
            }
        }
    }
}
