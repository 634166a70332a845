/*
 * Exposes the bookmark manager to other processes through the ICloudBookmarksService binder;
 * createRemote binds to it. Each binder method forwards to one call on the manager singleton in
 * this process, so that manager must be initialized before clients call in.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.Date;

public class CloudBookmarksService extends Service {

    private final ICloudBookmarksService.Stub binder = new ICloudBookmarksService.Stub() {
        @Override
        public void addBookmark(int iid, int pageIndex, String articleId) {
            CloudBookmarkManager.getInstance().setAvBookmark(iid, pageIndex, articleId);
        }

        @Override
        public int getBookmarkCount(int iid) {
            return CloudBookmarkManager.getInstance().getLastReadPage(iid);
        }

        @Override
        public void updateBookmark(int iid, int pageIndex, String articleId) {
            CloudBookmarkManager.getInstance().unsetAvBookmark(iid, pageIndex, articleId);
        }

        @Override
        public void removeBookmark(int iid, int pageNo) {
            CloudBookmarkManager.getInstance().setLastReadPage(iid, pageNo);
        }

        @Override
        public boolean isBookmarked(int iid, int pageIndex) {
            return CloudBookmarkManager.getInstance().hasBookmark(iid, pageIndex);
        }

        @Override
        public boolean containsBookmark(int iid, int pageIndex, String articleId) {
            return CloudBookmarkManager.getInstance().hasAvBookmark(iid, pageIndex, articleId);
        }

        @Override
        public void syncBookmarks() {
            CloudBookmarkManager.getInstance().sync();
        }

        @Override
        public void clearBookmarks(int iid, int pageIndex) {
            CloudBookmarkManager.getInstance().unsetBookmark(iid, pageIndex);
        }

        @Override
        public void setBookmarkTime(int iid, int pageIndex, long ts, int currentPage) {
            CloudBookmarkManager.getInstance().setBookmark(iid, pageIndex, new Date(ts), currentPage);
        }

        @Override
        public String getBookmarkValue(String jsonString) {
            CloudBookmark bmp = CloudBookmarkManager.getFactory().fromJsonString(jsonString);
            File fileName = bmp.getCloudFile().getFile();
            CloudBookmarkManager.getInstance().deleteBookmark(bmp);
            return fileName.getAbsolutePath();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

}
