/*
 * Downloads a list of links while a non-cancelable progress dialog shows progress, and reports
 * completion, an error, cancellation or a pause to one listener. start turns valid links into
 * items numbered from 1 plus a queue of those numbers, shows the dialog, and launches tasks only
 * from the dialog's onStart: one at a time, or five at once when there are more than five items.
 * Each finished batch item starts the next queued one until none remain. An error, the cancel
 * button or an outside pause cancels the tasks and deletes the download directory unless
 * everything finished.
 */
package de.sollazo.weekliwebwidgets.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.viewer.Ids;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class DownloadManager {
    /**
     * Downloads one item in the background. Its arguments are the DownloadItem, the batch item
     * count and the free bytes. A false result means failure, with errorCode saying why, and it is
     * the only result forwarded to the listener.
     */
    private static class FileDownloadTask extends AsyncTask<Object, Integer, Boolean> {
        public interface TaskListener {
            void onError(int i);
            void onProgress(int i);
        }

        private TaskListener listener;
        /**
         * Failure code for the listener: 2 for too little space, 3 for FileNotFoundException,
         * otherwise 1, which the default also gives any other IOException.
         */
        private int errorCode;

        private FileDownloadTask() {
            this.errorCode = 1;
        }

        protected Boolean doInBackground(Object... objArr) {
            // A task cancelled before starting returns true, so it raises no error.
            if (isCancelled()) {
                return true;
            }
            DownloadItem downloadItem = (DownloadItem) objArr[0];
            String directory = downloadItem.getDirectory();
            String url = downloadItem.getUrl();
            int intValue = (Integer) objArr[1];
            long longValue = (Long) objArr[2];
            try {
                URL url2 = new URL(url);
                URLConnection openConnection = url2.openConnection();
                openConnection.connect();
                int contentLength = openConnection.getContentLength();
                InputStream bufferedInputStream = new BufferedInputStream(url2.openStream());
                OutputStream fileOutputStream = new FileOutputStream(directory + downloadItem.getFileName());
                // Fails with code 2 when the announced size exceeds the free space; an unknown
                // size, which getContentLength gives as -1, always passes.
                if (longValue < contentLength) {
                    this.errorCode = 2;
                    return false;
                }
                byte[] bArr = new byte[1024];
                long j = 0;
                while (true) {
                    int read = bufferedInputStream.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    // A single item reports the share of bytes copied, e.g. 512 of 2048 gives
                    // (100*512)/2048 = 25; j is a long, so 100*j cannot overflow int for large
                    // files.
                    if (intValue == 1) {
                        j += (long) read;
                        if (contentLength > 0) {
                            publishProgress(new Integer[]{(int) ((100 * j) / ((long) contentLength))});
                        }
                    }
                    fileOutputStream.write(bArr, 0, read);
                }
                // With no known size nothing was published during the copy, so 100 is sent at the
                // end; the manager treats 100 as completion.
                if (intValue == 1 && contentLength <= 0) {
                    publishProgress(new Integer[]{100});
                }
                // In a batch each task publishes once, after its copy, a value from its number
                // rather than from how many items are done, e.g. item 3 of 8 gives 300/8 = 37; the
                // manager takes this call as the item's completion.
                if (intValue > 1) {
                    int index = downloadItem.getIndex();
                    publishProgress(new Integer[]{(index * 100) / intValue});
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                bufferedInputStream.close();
                return true;
            } catch (MalformedURLException e) {
                this.errorCode = 1;
                e.printStackTrace();
            } catch (InterruptedIOException unused) {
                this.errorCode = 1;
            } catch (FileNotFoundException unused2) {
                this.errorCode = 3;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the UI thread; AsyncTask skips onPostExecute for a cancelled task, so cancelled
         * downloads never call onError.
         */
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            if (!bool && this.listener != null) {
                this.listener.onError(this.errorCode);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... numArr) {
            super.onProgressUpdate(numArr);
            int intValue = numArr[0];
            if (this.listener != null) {
                this.listener.onProgress(intValue);
            }
        }

        public void setListener(TaskListener taskListener) {
            this.listener = taskListener;
        }
    }

    public interface DownloadListener {
        void onCancelled();
        void onError(int i);
        void onComplete();
        void onPause();
    }

    private long availableSpace;
    private Context context;
    private FileDownloadTask currentTask;
    private String directory;
    private boolean finished;
    private FragmentManager fragmentManager;
    /**
     * True when the next dialog pause is expected; set by error, cancel and completion handling
     * before they dismiss the dialog.
     */
    private boolean cancelled;
    private WISDocumentBrowserConf config;
    private DownloadListener listener;
    private ProgressDialogFragment progressDialog;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, FileDownloadTask> tasks;
    /**
     * Item numbers not yet started, in creation order; startNextTask takes from the front.
     */
    private ArrayList<Integer> pending;
    private int itemCount;

    public DownloadManager(FragmentManager fragmentManager, Context context) {
        this.finished = false;
        this.cancelled = false;
        this.tasks = new HashMap<>();
        this.pending = new ArrayList<>();
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    /**
     * Cancels every mapped task, closes the dialog and, unless the batch finished, deletes the
     * whole directory given to setDirectory. It does nothing before the first task starts or once
     * currentTask is cancelled.
     */
    private void abortDownloads() {
        if (this.currentTask != null && !this.currentTask.isCancelled()) {
            cancelTasks();
            this.progressDialog.dismiss();
            if (!this.finished) {
                deleteRecursively(this.directory);
            }
        }
    }

    private void cancelTasks() {
        for (Integer next : this.tasks.keySet()) {
            FileDownloadTask fileDownloadTask = this.tasks.get(next);
            if (fileDownloadTask == null) {
                return;
            }
            fileDownloadTask.cancel(true);
        }
    }

    /**
     * Deletes a tree depth-first, children before their directory because File.delete fails on a
     * non-empty directory, and logs each result. A path that is not an existing directory is left
     * alone; listFiles returning null on an I/O error makes requireNonNull throw.
     */
    public static void deleteRecursively(String str) {
        File file = new File(str);
        if (file.isDirectory() && file.exists()) {
            File[] listFiles = file.listFiles();
            Objects.requireNonNull(listFiles);
            for (File file2 : listFiles) {
                if (file2.exists()) {
                    if (file2.isDirectory()) {
                        deleteRecursively(file2.getAbsolutePath());
                    } else if (file2.delete()) {
                        Log.i("WISDownloader", "The file: \"" + file2.getAbsolutePath() + "\" has been successfully deleted");
                    } else {
                        Log.e("WISDownloader", "There was an error deleting the file: " + file2.getAbsolutePath());
                    }
                }
            }
            if (file.delete()) {
                Log.i("WISDownloader", "The directory: \"" + str + "\" has been successfully deleted");
            } else {
                Log.e("WISDownloader", "There was an error deleting the directory: " + str);
            }
        }
    }

    /**
     * Removes the front queued number and runs its item on the shared thread pool, so up to five
     * tasks can run together, then wires the task's progress into the dialog. An empty queue or a
     * number without an item starts nothing. The dialog's view must already exist, since its
     * progress bar is read here.
     */
    private void startNextTask(final HashMap<Integer, DownloadItem> hashMap) {
        if (this.pending.size() < 1) {
            return;
        }
        final DownloadItem downloadItem = hashMap.get(this.pending.get(0));
        this.pending.remove(0);
        if (downloadItem == null) {
            return;
        }
        // The argument order must match the casts in doInBackground: item, Integer count, Long
        // free space.
        this.currentTask = (FileDownloadTask) new FileDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{downloadItem, Integer.valueOf(this.itemCount), Long.valueOf(this.availableSpace)});
        final ProgressBar progressBar = this.progressDialog.getProgressBar();
        this.currentTask.setListener(new FileDownloadTask.TaskListener() {

            // cancelled is set first because abortDownloads dismisses the dialog, and that pause
            // must not be reported as well.
            public void onError(int errorCode) {
                cancelled = true;
                abortDownloads();
                if (DownloadManager.this.listener != null) {
                    DownloadManager.this.listener.onError(errorCode);
                }
            }

            public void onProgress(int i) {
                // The bar only moves forward, so batch items finishing out of number order cannot
                // pull it back: after item 4 of 8 shows 50, item 2's 25 is dropped. Hidden or
                // departing dialogs are not updated.
                if (!progressDialog.isCancelable() && progressDialog.isVisible() && !progressDialog.isRemoving() && i > progressBar.getProgress()) {
                    progressDialog.setPercentText(i);
                    progressDialog.setProgress(i);
                }
                tasks.remove(downloadItem.getIndex());
                // A single item completes when its percentage reaches 100; lower values only move
                // the bar.
                if (itemCount < 2) {
                    if (i == getFullProgress()) {
                        markFinished();
                        if (listener == null) {
                            return;
                        }
                        listener.onComplete();
                    }
                } else {
                    // In a batch this runs once per item, so the item leaves the map and the next
                    // queued one starts; the batch completes when the map is empty. Once the queue
                    // is empty, startNextTask returns while the remaining tasks finish.
                    int index = downloadItem.getIndex();
                    hashMap.remove(index);
                    if (!hashMap.isEmpty()) {
                        startNextTask(hashMap);
                        return;
                    }
                    markFinished();
                    if (listener == null) {
                        return;
                    }
                    listener.onComplete();
                }
            }
        });
        this.tasks.put(downloadItem.getIndex(), this.currentTask);
    }

    /**
     * Numbers only valid URLs, starting from 1, and appends each number to pending in list order;
     * an invalid link uses no number, so links valid, invalid, valid become items 1 and 2.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, DownloadItem> createItems(ArrayList<DownloadLink> arrayList) {
        int i = 1;
        HashMap<Integer, DownloadItem> hashMap = new HashMap<>();
        Iterator<DownloadLink> it = arrayList.iterator();
        while (it.hasNext()) {
            DownloadLink next = it.next();
            if (isValidUrl(next.getUrl())) {
                this.pending.add(Integer.valueOf(i));
                DownloadItem downloadItem = new DownloadItem();
                downloadItem.setFileName(extractFileName(next.getUrl()));
                downloadItem.setUrl(next.getUrl());
                downloadItem.setDirectory(next.getDirectory());
                downloadItem.setIndex(i);
                hashMap.put(Integer.valueOf(i), downloadItem);
                i++;
            }
        }
        return hashMap;
    }

    /**
     * Drops everything from the last '?', then keeps the text after the last File.separatorChar,
     * '/' on Android, e.g. ".../docs/a.pdf?v=2" gives "a.pdf". A '?' at position 0 is kept; null
     * or empty input yields an empty name.
     */
    private String extractFileName(String urlString) {
        if (urlString == null || urlString.length() == 0) {
            return "";
        }
        int indexOf = urlString.lastIndexOf('?');
        if (indexOf > 0) {
            urlString = urlString.substring(0, indexOf);
        }
        int lastIndexOf = urlString.lastIndexOf(File.separatorChar);
        if (lastIndexOf >= 0) {
            urlString = urlString.substring(lastIndexOf + 1);
        }
        return urlString;
    }

    /**
     * Percent scale: the dialog's maximum and the value that completes a single item.
     */
    private int getFullProgress() {
        return 100;
    }

    /**
     * Free bytes on the volume holding the app's internal files directory, measured once per
     * start.
     */
    private long getFreeSpace() {
        File filesDir = this.context.getFilesDir();
        File dirFile = new File(filesDir.getAbsoluteFile().toString());
        return dirFile.getFreeSpace();
    }

    private boolean isValidUrl(String str) {
        if (!URLUtil.isValidUrl(str)) {
            Log.w("WISDownloader", str + " - is not a valid URL");
            return false;
        }
        return true;
    }

    /**
     * Sets finished so abortDownloads keeps the files, and cancelled so the pause from this
     * dismissal is skipped. Dismissal is left out once the FragmentManager has saved its state,
     * when committing the dismiss transaction would throw IllegalStateException.
     */
    private void markFinished() {
        this.finished = true;
        this.cancelled = true;
        if (!(this.progressDialog == null || this.fragmentManager.isStateSaved())) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Does nothing when no link has a valid URL; otherwise downloads wait for the dialog's
     * onStart. More than five items run five at a time, and two to five run one after another;
     * e.g. 7 items start 5 tasks, and the other 2 start as earlier ones finish.
     */
    public void start(ArrayList<DownloadLink> arrayList) {
        int i;
        HashMap<Integer, DownloadItem> createItems = createItems(arrayList);
        if (createItems.isEmpty()) {
            return;
        }
        this.itemCount = createItems.size();
        if (this.itemCount > 5) {
            i = 5;
        } else {
            i = 1;
        }
        final HashMap<Integer, DownloadItem> hashMap = createItems;
        final int i2 = i;
        final int fullProgress = getFullProgress();
        this.availableSpace = getFreeSpace();
        this.progressDialog = ProgressDialogFragment.newInstance();
        this.progressDialog.setCancelable(false);
        this.progressDialog.show(this.fragmentManager, this.progressDialog.tag);
        this.progressDialog.setListener(new ProgressDialogFragment.Listener() {

            public void onCancelled() {
                cancelled = true;
                abortDownloads();
                if (listener != null) {
                    listener.onCancelled();
                }
            }

            // A pause the manager did not cause, such as the app going to the background, aborts
            // the batch and reports onPause.
            public void onPause() {
                // A pause caused by our own dismissal is skipped once
                if (cancelled) {
                    cancelled = false;
                    return;
                }
                abortDownloads();
                if (listener != null) {
                    listener.onPause();
                }
            }

            
            // Runs once the dialog's view exists, so the progress bar is ready for startNextTask;
            // it sets the scale, shows 0%, applies any config styling and then launches the first
            // tasks.
            public void onStart() {
                progressDialog.setMax(fullProgress);
                progressDialog.setPercentText(0);
                if (config != null) {
                    View view = progressDialog.getView();
                    if (view != null) {
                        LinearLayout linearLayout = view.findViewById(Ids.layout);
                        TextView textView = view.findViewById(Ids.titleText);
                        TextView textView2 = view.findViewById(Ids.messageText);
                        TextView textView3 = view.findViewById(Ids.cancelButton);
                        // Each setting is optional: a null color or text, or a zero size, keeps
                        // the layout's value. Color.parseColor throws IllegalArgumentException on
                        // an unparseable color.
                        if (config.getBackgroundColor() != null) {
                            linearLayout.setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
                        }
                        if (config.getTitle() != null) {
                            textView.setText(config.getTitle());
                        }
                        if (config.getTitleColor() != null) {
                            textView.setTextColor(Color.parseColor(config.getTitleColor()));
                        }
                        if (config.getTitleSize() != 0) {
                            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, scaled pixels.
                            textView.setTextSize(2, config.getTitleSize());
                        }
                        if (config.getMessageColor() != null) {
                            textView2.setTextColor(Color.parseColor(config.getMessageColor()));
                        }
                        if (config.getMessageSize() != 0) {
                            textView2.setTextSize(2, config.getMessageSize());
                        }
                        if (config.getCancelText() != null) {
                            textView3.setText(config.getCancelText());
                        }
                        if (config.getCancelColor() != null) {
                            textView3.setTextColor(Color.parseColor(config.getCancelColor()));
                        }
                        if (config.getCancelSize() != 0) {
                            textView3.setTextSize(2, config.getCancelSize());
                        }
                        if (config.getProgressColor() != null) {
                            ProgressBar progressBar = view.findViewById(Ids.progressBar);
                            // BlendModeColorFilter exists from API 29; older versions tint through
                            // the PorterDuff overload, both with SRC_IN.
                            if (Build.VERSION.SDK_INT >= 29) {
                                progressBar.getProgressDrawable().setColorFilter(new BlendModeColorFilter(Color.parseColor(config.getProgressColor()), BlendMode.SRC_IN));
                            } else {
                                progressBar.getProgressDrawable().setColorFilter(
                                        Color.parseColor(config.getProgressColor()), PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }
                for (int i = 0; i < i2; i++) {
                    startNextTask(hashMap);
                }
            }
        });
    }

    public void setConfig(WISDocumentBrowserConf wisDocumentBrowserConf) {
        this.config = wisDocumentBrowserConf;
    }

    public void setListener(DownloadListener downloadListener) {
        this.listener = downloadListener;
    }

    /**
     * Directory deleted on abort; save paths come from each link's own directory, not from this
     * one.
     */
    public void setDirectory(String str) {
        this.directory = str;
    }
}
