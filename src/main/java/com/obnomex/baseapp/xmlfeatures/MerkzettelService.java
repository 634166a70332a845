/*
 * Bound service that exposes bookmark operations through a BookmarkInterface stub. Most calls
 * build an Article from the caller's JSON string and issue id and forward it to the
 * BookmarkSyncManager or ArticleCache singleton. Every failure, including a JSON string the
 * Article constructor rejects, is caught and reported as false.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Date;

public class MerkzettelService extends Service {

	private final BookmarkInterface.BookmarkStub stub = new BookmarkInterface.BookmarkStub() {

		// articleIdArg is used as epoch milliseconds for the bookmark's date; success means the
		// manager returned a non-null result.
		@Override
		public boolean addArticle(String article, int issueId, int page,
				long articleIdArg) {

			try {
			    Article merkArtikel = new Article(article, issueId);
			    return BookmarkSyncManager.getInstance().addArticle(merkArtikel, page, new Date(articleIdArg)) != null;
			} catch (Throwable th){}
			return false;
		}

		@Override
		public boolean isBookmarked(String artId) {
			return ArticleCache.getInstance().isRead(artId);
		}

		@Override
		public boolean removeArticle(String article, int issueId) {
			try {
				Article merkArtikel = new Article(article, issueId);
			    return BookmarkSyncManager.getInstance().removeArticle(merkArtikel) != null;
			} catch (Throwable th){}
			return false;
		}

		// Marks the article unread in the cache and reports true once that succeeds.
		@Override
		public boolean isArticleDeleted(String article, int issueId) {
			try {
			     Article merkArtikel = new Article(article, issueId);
			     ArticleCache.getInstance().markUnread(merkArtikel);
			     return true;
			} catch (Throwable th){}
			return false;
		}

		// Only asks whether the manager contains the article; nothing is moved.
		@Override
		public boolean moveArticle(int vorgangId, int bookmarkId, String articleIdArg) {
		    try {
		        return BookmarkSyncManager.getInstance().containsArticle(vorgangId, bookmarkId, articleIdArg);
		    } catch (Throwable th){}
		    return false;
		}

		// Marks the article read in the cache and reports true once that succeeds.
		@Override
		public boolean isArticleSaved(String article, int issueId) {
			try {
			     Article merkArtikel = new Article(article, issueId);
			     ArticleCache.getInstance().markRead(merkArtikel);
			     return true;
			} catch (Throwable th){}
			return false;
		}
	};

	public MerkzettelService() {
		super();
	}

	public IBinder onBind(Intent intent) {
        return stub;
    }

	/**
	 * A null intent or action throws, is caught, and yields START_NOT_STICKY; only the action
	 * "start" requests restart after the process is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
        try
		{
			if (intent.getAction().equals("start")) {
			    return Service.START_STICKY;
			}
		}
        catch (Throwable t) {}
		return Service.START_NOT_STICKY;
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

}
