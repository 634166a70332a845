/*
 * Backs a settings screen: it publishes the reader mode (HTML or PDF) and the on-disk size of the
 * caches and downloaded issues as LiveData, and lets the user switch the mode or wipe the caches.
 * Construction reads the mode at once and starts a size scan in the background. removeCache
 * deletes the cache folders, brochures, downloaded issues and their bookmarks, then syncs the
 * cloud bookmarks. The view model passes itself as the delete task's listener, and onDeleteDone
 * refreshes the issue list and measures the size again.
 */
package com.obnomex.baseapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnomex.baseapp.news.ContentLoader
import com.obnomex.baseapp.news.IssueListLoader
import com.obnomex.baseapp.util.DocumentType
import com.obnomex.baseapp.xmlfeatures.BookmarkSyncManager
import com.obnomex.p4p.App
import com.obnomex.p4p.ArchiveDeleteTask
import com.obnomex.p4p.ArchiveDeleteTask.ArchiveDeleteListener
import com.obnomex.p4p.catalog.Issue
import com.obnomex.p4p.cloud.CloudBookmarkManager
import com.obnomex.util.FileUtils
import com.obnomex.util.download.CacheEntry
import app.data.BrochureProducts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class SettingsViewModel : ViewModel(), ArchiveDeleteListener {

    companion object

    // No-op.
    private fun log(msg: String) {
    }

    private val mutableReaderMode: MutableLiveData<DocumentType> = MutableLiveData()
    val readerMode: LiveData<DocumentType> = mutableReaderMode

    private val mutableCacheSize: MutableLiveData<Long> = MutableLiveData()
    val cacheSize: LiveData<Long> = mutableCacheSize

    init {
        loadReaderMode()

        viewModelScope.launch {
            calculateCacheSize()
        }
    }

    /**
     * Adds up both app cache folders, the bookmark sync folder and the folder of each issue's
     * download entry. An exception while measuring sets the total to 0, so no partial sum is
     * posted. postValue is used because this code runs on the IO dispatcher.
     */
    private suspend fun calculateCacheSize(): Unit = withContext(Dispatchers.IO) {
        var cacheSize: Long = 0

        // Null entries are allowed here, because getDirSize counts a null folder as 0, for example
        // when externalCacheDir is null.
        var dirs: MutableList<File?> = mutableListOf(App.getInstance().cacheDir, App.getInstance().externalCacheDir)
        dirs.add(BookmarkSyncManager.getInstance().getDirectory())

        for (i in getDownloadedIssues()) {
            val cacheEntry: CacheEntry? = App.getInstance().getIssueDownloadTask(i)
            if (cacheEntry != null) {
                dirs.add(cacheEntry.directory)
            }
        }

        try {
            for (dir in dirs) {
                cacheSize += getDirSize(dir)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            cacheSize = 0
        }

        mutableCacheSize.postValue(cacheSize)
    }

    /**
     * Merges the issues stored in the prefs with those from the file store and keeps only finished
     * downloads. The set drops an issue that appears in both sources. A null state, prefs, list or
     * store adds nothing.
     */
    private fun getDownloadedIssues(): List<Issue> {
        val issueSet: MutableSet<Issue> = mutableSetOf()

        issueSet.addAll(App.getInstance().getAppState()?.getPrefs()?.allIssues?.filter {
            isDownloaded(it)
        }?: listOf())

        issueSet.addAll(App.getInstance().getFileStore()?.getIssues()?.filter {
            isDownloaded(it)
        }?: listOf())

        return issueSet.toList()
    }

    /**
     * Recursive sum of file sizes: a 10-byte file next to a subfolder that holds a 5-byte file
     * gives 15. A null folder gives 0, and so does one whose listFiles returns null.
     */
    private suspend fun getDirSize(dir: File?): Long = withContext(Dispatchers.IO) {
        if (dir == null) return@withContext 0

        var size = 0L
        val files = dir.listFiles() ?: return@withContext 0
        for (file in files) {
            size += if (file.isDirectory) {
                getDirSize(file)
            } else {
                file.length()
            }
        }
        size
    }

    private fun isDownloaded(issue: Issue): Boolean {
        val task = App.getInstance().getIssueDownloadTask(issue)
        // Only a task in state 3 counts as downloaded; an issue without a task never does.
        return task != null && task.state == 3
    }

    /**
     * Uses setValue, so it must run on the main thread.
     */
    private fun loadReaderMode() {
        val value = if (BaseApp.getInstance().isHtmlMode) {
            DocumentType.HTML
        } else {
            DocumentType.PDF
        }
        mutableReaderMode.value = value
    }

    /**
     * Switches the app to the opposite mode, then reads the flag again so that readerMode shows
     * what the app actually stored.
     */
    fun toggleReaderMode() {
        BaseApp.getInstance().let {
            it.applyRegionSelection(!it.isHtmlMode)
        }
        loadReaderMode()
    }

    /**
     * The outer catch ends the run at the first uncaught failure and skips the later steps.
     * Brochure deletion and each bookmark unset have their own catches, so their failures do not
     * stop the rest.
     */
    fun removeCache(): Job = viewModelScope.launch(Dispatchers.IO) {
        try {
            FileUtils.deleteDirectory(App.getInstance().cacheDir, false)
            FileUtils.deleteDirectory(App.getInstance().externalCacheDir, false)

            try {
                val bp = BrochureProducts.forBrochure()
                bp.listBrochures(App.getInstance()).forEach {
                    bp.deleteBrochure(App.getInstance(), it.id)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        
            getDownloadedIssues().let { issues ->
                log("removeCache | issues: ${issues.size}")

                // Passes this view model as the delete listener so that it receives the task's
                // start and done callbacks.
                ClearCacheTask(issues, this@SettingsViewModel).execute()
              
                issues.forEach { issue ->
                    BookmarkSyncManager.getInstance().removeGroup(issue.id)
                    CloudBookmarkManager.getInstance().let { manager ->
                        manager.removeIssueBookmarks(issue.id)
                        manager.getIssueBookmarks(issue.id).forEach { 
                            it.delete()
                        }
                    }
                }
            }
                
            // Clears the AV mark on every bookmark that getBookmarks(false) returns, then syncs
            // once after all of them.
            CloudBookmarkManager.getInstance().let { manager ->
                manager.getBookmarks(false).forEach { bookmark ->
                    try {
                        CloudBookmarkManager.getInstance().unsetAvBookmark(bookmark.groupId, bookmark.issueId, bookmark.articleId)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
                manager.sync()
            }

        } catch (t: Throwable) {
            log("removeCache | error: $t")
            t.printStackTrace()
        }
    }

    override fun onDeleteStart(task: ArchiveDeleteTask?) {

    }

    /**
     * Reloads the issue list with a new loader only if an IssueListLoader was already loaded, then
     * measures the cache size again so cacheSize shows the space left after the deletion.
     */
    override fun onDeleteDone(task: ArchiveDeleteTask?) {
        val loader: IssueListLoader? = ContentLoader.getLoaded(IssueListLoader::class.java)
        if (loader != null) {
            IssueListLoader().load()
        }

        viewModelScope.launch {
            calculateCacheSize()
        }
    }
}
