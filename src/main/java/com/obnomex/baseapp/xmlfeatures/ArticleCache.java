/*
 * Keeps article text, read state and per-theme article lists as files in one directory, and
 * fetches article text it cannot find from a server. initialize builds the single instance,
 * creating the directory and loading the read ids and theme update dates, and getInstance returns
 * null until then. ensureArticleLoaded tries the local sources in a fixed order and only then
 * queues a LoadArticlesTask. That task posts the article ids, merges the server's fields into each
 * article, writes the result to per-article files, and reports to the event bus and to listeners.
 * Read ids and theme dates are rewritten in full on each change.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.media.MediaManifest;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.util.HttpClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleCache {

	private static ArticleCache instance;

	/**
	 * Listeners are weak keys, so being held here does not keep a listener alive; the map itself
	 * is the lock used while notifying.
	 */
	private WeakHashMap<ArticleListener, Void> listeners = new WeakHashMap<ArticleCache.ArticleListener, Void>();
	
	/**
	 * Article ids as strings; "-1" is never added or removed, because markRead and markUnread
	 * return early for it.
	 */
	private List<String> readIds;
	
	private File dir;

	/**
	 * Theme id mapped to the date recorded when that theme's articles were written; persisted in
	 * ".themeUpdateDates".
	 */
	private SparseArray<Date> themeUpdateDates;
	/**
	 * Manifests keyed by issue id, filled by loadDocument when its cache flag is set; nothing here
	 * removes entries.
	 */
	private SparseArray<MediaManifest> documentsById = new SparseArray<MediaManifest>();

	/**
	 * Returns null until initialize has run.
	 */
	public static ArticleCache getInstance() {
		return instance;
	}

	/**
	 * Replaces any earlier instance, which discards its in-memory caches.
	 */
	public static void initialize(String directory) {
		instance = new ArticleCache(directory);
	}

	private ArticleCache(String dir) {

		this.dir = new File(dir);

		if (!this.dir.exists()) {
			this.dir.mkdirs();
		}
		
		readIds = new ArrayList<String>();

		themeUpdateDates = new SparseArray<Date>();

		loadReadIds();

		loadThemeUpdateDates();
	}
	
	/**
	 * Reads one modified-UTF string from ".article<articleId>.<issueId>", for example
	 * ".article42.7", as written by writeArticleJson; a missing file, a read error or text that is
	 * not JSON all give null.
	 */
	private JSONObject loadArticleJson(Article article){
		if(article!=null){

    		FileInputStream f = null;
			DataInputStream input = null;
			JSONObject json = null;
			
			try{
    			String articleName = ".article"+article.getArticleId()+"."+article.getIssueId();
    			
    			File pf = new File(dir, articleName);
    			if(pf.exists()){
    				f = new FileInputStream(pf);
    				input = new DataInputStream(f);

    				String jsonString;
					jsonString = input.readUTF();
					json = new JSONObject(jsonString);
    			}
    			
    		}catch(Throwable t){
    			
    		}finally{ 
    			try{
    				f.close();
    				input.close();
    			}catch(Throwable t){
    				
    			}
    		}
    		
    		return json;
    	}
		return null;
	}
	
	/**
	 * Null when any link of the app-state chain is missing; the fetch task then sends no request.
	 */
	private static String getArticlesUrl() {
		if(App.getInstance()!=null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getData() != null){
			return App.getInstance().getAppState().getData().getParameters().get("articles");
		}
		return null;
	}
	
	/**
	 * Scans every article of every theme and returns the JSON of the first one matching id, page
	 * and issue.
	 */
	private JSONObject findCachedArticle(Article article){
		String articleId = article.getArticleId();
		int page = article.getPage();
		int issueId = article.getIssueId();
		if(ThemeMonitor.getInstance() != null && ThemeMonitor.getInstance().getThemes() != null){
			for(Bookmark theme : ThemeMonitor.getInstance().getThemes()){
				for(Article art : theme.getArticles()){
					if(art.getArticleId().equals(articleId) && art.getPage() == page && art.getIssueId() ==  issueId){
						return art.toJson();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Format: an int count followed by that many UTF strings.
	 */
	private synchronized void loadReadIds() {
		readIds.clear();

		DataInputStream input = null;
		FileInputStream f = null;
		try {
			File readF = new File(dir, ".artreads");
			if (readF.exists()) {
				f = new FileInputStream(readF);
				input = new DataInputStream(f);

				int l = input.readInt();
				for (int i = 0; i < l; i++) {
					readIds.add(input.readUTF());
				}
			}else {
				//backward compatibility: migrate the old file with numeric ids
				File oldReadF = new File(dir, ".artread");
				if (oldReadF.exists()) {
					f = new FileInputStream(oldReadF);
					input = new DataInputStream(f);

					int l = input.readInt();
					for (int i = 0; i < l; i++) {
						readIds.add(Integer.toString(input.readInt()));
					}

					// The ids are written in the new format before the old file is deleted, so
					// later starts take the first branch.
					saveReadIds();
					oldReadF.delete();
				}
			}
		} catch (Throwable t) {

		} finally {
			try {
				f.close();
				input.close();
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Format: an int count, then for each entry an int theme id and a long of epoch milliseconds.
	 */
	private void loadThemeUpdateDates() {
		themeUpdateDates.clear();

		DataInputStream input = null;
		FileInputStream f = null;
		try {
			File readF = new File(dir, ".themeUpdateDates");
			if (readF.exists()) {
				f = new FileInputStream(readF);
				input = new DataInputStream(f);

				int l = input.readInt();
				for (int i = 0; i < l; i++) {
					int themeId = input.readInt();
					long ts = input.readLong();
					Date date = new Date(ts);
					themeUpdateDates.put(themeId, date);
				}
			}
		} catch (Throwable t) {

		} finally {
			try {
				f.close();
				input.close();
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Posts one event carrying the whole collection, then calls each listener once per article.
	 * The copy lets a callback change the listener map on this thread, since the lock is
	 * re-entrant, without breaking the iteration.
	 */
	private void notifyArticlesUpdated(Collection<Article> articles, boolean success) {
		EventPoster.post(success ? "EvArticlesUpdated" : "EvArticlesUpdateFailed", articles);

		synchronized (listeners) {
			List<ArticleListener> copyList = new ArrayList<ArticleListener>();

			for (ArticleListener li : listeners.keySet()) {
				copyList.add(li);
			}

			for (ArticleListener li : copyList) {
				for(Article article : articles)
				li.onArticleUpdate(article, success);
			}
		}
	}

	private void notifyArticleRead(Article article) {

		synchronized (listeners) {
			List<ArticleListener> copyList = new ArrayList<ArticleListener>();

			for (ArticleListener li : listeners.keySet()) {
				copyList.add(li);
			}

			for (ArticleListener li : copyList) {
				li.onArticleRead(article);
			}
		}
	}

	/**
	 * Returns true only when the article still has no text after all three local sources, meaning
	 * a server fetch is needed. It returns false when text was already present or one source
	 * supplied it. The order is the article's own JSON file, then the downloaded issue's media
	 * manifest, then the copies stored with the themes.
	 */
	private boolean loadLocally(Article article) {

		if (!article.hasText()) {
			JSONObject jso = loadArticleJson(article);
			if(jso!=null){
				article.applyJson(jso);
			}
			
			if(article.hasText()) return false;
			
			if(App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getPrefs() != null){
				Issue doc = App.getInstance().getAppState().getPrefs().findIssue(article.getIssueId());
				// getDocument returns null for a null issue or for an issue whose manifest cannot
				// be loaded, so findEntry may receive null.
				article.findEntry(ArticleCache.getInstance().getDocument(doc));
			}
			
			if(article.hasText()) return false;
			
			
			//fall back to the copies stored with the themes
			jso = findCachedArticle(article);
			if(jso!=null){
				article.applyJson(jso);
			}
			
			return !article.hasText();
		}
		return false;
	}

	/**
	 * Overwrites ".artreads" in the layout loadReadIds reads.
	 */
	private synchronized void saveReadIds() {

		DataOutputStream output = null;
		FileOutputStream f = null;

		try {
			File read = new File(dir, ".artreads");

			f = new FileOutputStream(read, false);
			output = new DataOutputStream(f);

			output.writeInt(readIds.size());
			for (int i = 0; i < readIds.size(); i++) {
				output.writeUTF(readIds.get(i));
			}

		} catch (Throwable e) {

		} finally {
			try {
				f.close();
				output.close();
			} catch (Throwable e) {

			}
		}
	}

	/**
	 * Walks the map by index; keyAt then get returns the date stored for that key.
	 */
	private void saveThemeUpdateDates() {

		DataOutputStream output = null;
		FileOutputStream f = null;

		try {
			File read = new File(dir, ".themeUpdateDates");

			f = new FileOutputStream(read, false);
			output = new DataOutputStream(f);

			int l = themeUpdateDates.size();
			output.writeInt(l);
			for (int i = 0; i < l; i++) {
				int key = themeUpdateDates.keyAt(i);
				Date date = themeUpdateDates.get(key);

				output.writeInt(key);
				output.writeLong(date.getTime());
			}

		} catch (Throwable e) {

		} finally {
			try {
				f.close();
				output.close();
			} catch (Throwable e) {

			}
		}
	}

	/**
	 * Does nothing when either argument is null; otherwise saves the whole map after each single
	 * change.
	 */
	private void recordThemeUpdate(Date t, Bookmark theme) {
		if (t != null && theme != null) {
			themeUpdateDates.put( theme.getId(), t);

			saveThemeUpdateDates();
		}
	}

	/**
	 * Removing an id also fires onArticleRead, the same callback markRead uses, so listeners must
	 * check isRead themselves.
	 */
	public synchronized void markUnread(Article article) {
		if(article==null || article.getArticleId().equals("-1")) return;
		String articleId = article.getArticleId(); 
		if(readIds.contains(articleId)){
			readIds.remove(articleId);
			saveReadIds();
			notifyArticleRead(article);
		}
	}

	/**
	 * On API 11 and later with async set, the task runs on the thread pool, so several fetches may
	 * overlap; otherwise execute is used. AsyncTask expects both calls on the main thread, and
	 * results arrive in onPostExecute.
	 */
	public void fetchArticles(List<Article> articles, boolean async) {

		LoadArticlesTask task = new LoadArticlesTask(articles);

		if (Build.VERSION.SDK_INT >= 11 && async) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Null for a null theme or for a theme with no recorded date.
	 */
	public Date getThemeUpdateDate(Bookmark theme) {
		Date res = null;

		if (theme != null) {
			return themeUpdateDates.get(theme.getId());
		}

		return res;
	}

	public MediaManifest getDocument(Issue doc) {
		return loadDocument(doc, true);
	}

	/**
	 * A cached manifest is returned first. Otherwise a manifest is loaded only when the issue's
	 * download task reports state 3, and it is stored only when cache is true. The result is null
	 * when there is no issue, the state differs, or MediaStore returns no manifest.
	 */
	public MediaManifest loadDocument(Issue doc, boolean cache) {
		if (doc == null) return null;

		Integer key = doc.getId();
		if ( documentsById.get(key) != null) return documentsById.get(key);

		if(App.getInstance().getIssueDownloadTask(doc).getState() == 3){
			MediaManifest manifest = MediaStore.getInstance().loadManifestFor(doc);
			if (manifest != null) {
				if (cache) {
					documentsById.put(  key, manifest);
				}
				return manifest;
			}
		}

		return null;
	}

	/**
	 * Reads ".theme<id>": a count, then Article records. A missing file or null theme gives an
	 * empty list, and a read error returns the articles read before it.
	 */
	public List<Article> readThemeArticles(Bookmark theme) {

		List<Article> res = new ArrayList<Article>();

		if (theme != null) {
			DataInputStream input = null;
			FileInputStream f = null;

			try {
				File readF = new File(dir, ".theme"+theme.getId());

				if (!readF.exists()) {
					return res;
				}

				f = new FileInputStream(readF);
				input = new DataInputStream(f);

				int l = input.readInt();
				for (int i = 0; i < l; i++) {
					res.add(new Article(input));
				}
			} catch (Throwable t) {

			} finally {
				try {
					f.close();
					input.close();
				} catch (Throwable t) {

				}
			}
		}

		return res;
	}

	public synchronized boolean isRead(String articleId) {
		return articleId.equals("-1") ? false : readIds.contains(articleId);
	}

	/**
	 * Returns true only when the article has an issue and its text is already present or is found
	 * locally. Otherwise, when testRedo is set, it queues an asynchronous fetch and returns false;
	 * the outcome reaches listeners later. testRedo also serves as fetchArticles' async flag.
	 */
	public boolean ensureArticleLoaded(Article article, boolean testRedo) {
		
		if(article==null) return false;
		
		if(article.getIssue()!=null && !loadLocally(article))return true;
		
		if(testRedo){
			List<Article> arts = new ArrayList<Article>();
			arts.add(article);
			fetchArticles(arts, testRedo);
		}
		
		return false;
	}

	/**
	 * Adding is idempotent: only the first mark saves and notifies.
	 */
	public synchronized void markRead(Article article) {
		
		if(article==null || article.getArticleId().equals("-1")) return;
		String articleId = article.getArticleId();
		
		if(!readIds.contains(articleId)){
			readIds.add(articleId);
			saveReadIds();
			notifyArticleRead(article);
		}
	}
	
	/**
	 * Uses the same ".article<articleId>.<issueId>" name as the JSON read and write methods.
	 */
	public void deleteArticleFile(Article article){
		
		if(article==null) return;

		try{
			String articleName = ".article"+article.getArticleId()+"."+article.getIssueId();
			File file = new File(dir, articleName);
			file.delete();
		}catch(Throwable t){
			
		}
		
	}

	/**
	 * Writes a count and then records, the layout readThemeArticles reads; a null list writes a
	 * count of 0. Returns the file, or null when writing fails.
	 */
	public File writeArticlesToFile(List<Article> articles, String fileName) {
		FileOutputStream f = null;
		DataOutputStream output = null;
		File res = null;
		
		try{
			File file = new File(dir,fileName);
			res = file;
			
			f = new FileOutputStream(file, false);
			output = new DataOutputStream(f);
			
			if(articles!=null){
				output.writeInt(articles.size());
				for(int i=0;i<articles.size();i++){
					articles.get(i).writeTo(output);
				}
			}else{
				output.writeInt(0);
			}
			
		}catch(Throwable t){ 
			res = null;
		}finally{
			
			try{
				f.close();
				output.close();
			}catch(Throwable t){
				
			}
			
		}	
		
		return res;
	}

	/**
	 * writeUTF accepts at most 65535 encoded bytes; longer JSON throws after the file was
	 * truncated, leaving it empty, and loadArticleJson then returns null.
	 */
	public void writeArticleJson(Article article, JSONObject jso){
		
		if(article!=null && jso!=null){

    		FileOutputStream f = null;
			DataOutputStream output = null;
			try{
    			String articleName = ".article"+article.getArticleId()+"."+article.getIssueId();
    			
    			File file = new File(dir, articleName);
    			
    			f = new FileOutputStream(file, false);
    			output = new DataOutputStream(f);
    			
    			output.writeUTF(jso.toString());
    			
    		}catch(Throwable t){
    			
    		}finally{
    			
    			try{
    				f.close();
    				output.close();
    			}catch(Throwable t){
    				
    			}
    			
    		}
    		
    	}
		
	}
	
	/**
	 * Uses the same layout as writeArticlesToFile. The theme date is recorded only after every
	 * article was written without error.
	 */
	public void writeThemeArticles(Bookmark theme, List<Article> articles, boolean updateThemeDate) {
		
		if(theme!=null){
			FileOutputStream f = null;
			DataOutputStream output = null;
			
			try{
				File file = new File(dir,".theme"+theme.getId());
				
				f = new FileOutputStream(file, false);
				output = new DataOutputStream(f);
				
				if(articles!=null){
					output.writeInt(articles.size());
					for(int i=0;i<articles.size();i++){
						articles.get(i).writeTo(output);
					}
				}else{
					output.writeInt(0);
				}

				if (updateThemeDate){
					recordThemeUpdate(theme.getLastModified(), theme);
				}
				
			}catch(Throwable t){ 
				
			}finally{
				
				try{
					f.close();
					output.close();
				}catch(Throwable t){
					
				}
				
			}	
		}
		
	}
	
	private class LoadArticlesTask extends AsyncTask<Void, Void, PrintAboApi.ApiResult<Boolean>> {
		
		private List<Article> articles = null;

		public LoadArticlesTask(	List<Article> articles) {

			this.articles = articles;
		}

		@Override
		protected PrintAboApi.ApiResult<Boolean> doInBackground(Void... params) {
			
			// A null result makes onPostExecute report failure.
			if(articles==null) return null;

			PrintAboApi.ApiResult<Boolean> res = null;

			String url = getArticlesUrl();
			HashMap<String, String> data = null;

			try {
				JSONArray jsonArticles = new JSONArray();
				for (Article article : articles) {
					JSONObject jso = new JSONObject();
					jso.put("document", article.getIssueId());
					jso.put("article", article.getArticleId());

					// Sends the ids of both the issue and its same-date counterpart. For example,
					// HTML issue 101 paired with PDF issue 202 gives document_html "101" and
					// document_pdf "202", and a missing pair gives "".
					if (article.getIssue() != null) {
						// the matching issue in the other format (html or pdf)
						Issue pairedIssue = BaseApp.getInstance().findSameDateDocument(article.getIssue());

						String documentHtml = "";
						String documentPdf = "";
						if (article.getIssue().isHtml()) {
							documentHtml = String.valueOf(article.getIssueId());
							documentPdf = String.valueOf(pairedIssue != null ? pairedIssue.getId() : "");
						} else {
							documentHtml = String.valueOf(pairedIssue != null ? pairedIssue.getId() : "");
							documentPdf = String.valueOf(article.getIssueId());
						}

						jso.put("document_html", documentHtml);
						jso.put("document_pdf", documentPdf);
					}

					jsonArticles.put(jso);
				}
				
				// An empty list leaves data null, so no request is sent.
				if (jsonArticles.length() > 0) {
					JSONObject jso2 = new JSONObject();
					jso2.put("articles", jsonArticles);

					data = new HashMap<String, String>();
					data.put("articles", jso2.toString());
				}
			} catch (Throwable t) {

			}

			if (url == null || data == null) return res;

			res = new PrintAboApi.ApiResult<Boolean>();

			try {

				HttpClient.HttpResponse<String> result = HttpClient.postForm(url, data);

				if (!result.isOk()) {
					res.success = false;
					return res;
				}

				String msg = result.getBody();
				// Only a body starting with '[' counts as success; any other body sets value to
				// null. An empty body throws in charAt and is caught below as a failure.
				if (msg.trim().charAt(0) == '[') {
					res.value = true;

					JSONArray jso = new JSONArray(msg);

					for (int j = 0; j < jso.length(); j++) {
						JSONObject slo = jso.getJSONObject(j);
						String articleId = slo.optString("articleId", "-1");

						// Matching is by article id alone, so every requested article with that id
						// receives the entry.
						for (Article article : articles) {
							if (article.getArticleId().equals(articleId)) {
								JSONObject jsObject = article.toJson();
								Iterator<String> keys = slo.keys();
								while (keys.hasNext()) {
									String key = keys.next();
									// Server keys overwrite the article's own fields before the
									// merged JSON is written to disk and applied.
									jsObject.put(key, slo.get(key));
								}
								ArticleCache.this.writeArticleJson(article, jsObject);
								article.applyJson(jsObject);
							}
						}
					}
				} else {
					res.value = null;
				}
			} catch (Exception e) {
				res.success = false;
				res.value = null;
			}

			return res;
		}

		@Override
		protected void onPostExecute(PrintAboApi.ApiResult<Boolean> result) {
			super.onPostExecute(result);

			// Reports success only when value is true; listeners then receive each requested
			// article.
			notifyArticlesUpdated(articles, result != null && result.value != null && result.value);
		}
	}

	/**
	 * onArticleUpdate runs on the main thread from onPostExecute; onArticleRead runs on whichever
	 * thread called markRead or markUnread.
	 */
	public static interface ArticleListener {
		public void onArticleUpdate(Article article, boolean success);

		public void onArticleRead(Article article);
	}
}
