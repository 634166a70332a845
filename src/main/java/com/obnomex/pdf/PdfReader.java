/*
 * Configures and launches a PDF reader that runs in its own process. A Builder checks the
 * manifest: the reader activities must run in the app's ".pdfreader" process, and an optional
 * service in the main process. build then publishes a PdfReader as a process-wide singleton.
 * createBuilder uses that singleton to make an IntentBuilder, which packs the reader options into
 * Intent extras and starts the activity. Static helpers resolve HTML template directories and
 * store the last read page per issue in shared preferences.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.catalog.Issue;

import java.io.File;

public class PdfReader {

	/**
	 * Default thumbnail size, 64 by 64, kept in mutable static fields.
	 */
	public static int thumbWidth = 64;
	public static int thumbHeight = 64;

	public static int cacheSize = 512;

	/**
	 * Set only by Builder.build; it stays null until then, which makes createBuilder throw.
	 */
	protected static PdfReader instance = null;

	protected Class<? extends PdfReaderActivity> readerActivityClass;
	protected boolean serverTextSearchEnabled = true;
	protected boolean localTextSearchEnabled = true;

	protected Class<? extends PdfArticleViewActivity> articleViewActivityClass;
	protected Class<? extends PdfHTML5Activity> html5ActivityClass;
	protected Class<? extends PdfIndexActivity> indexActivityClass;

	public static PdfReader getInstance() {
		return instance;
	}

	private static File templateDir = null;
	private static SparseArray<File> templateDirs = new SparseArray<File>();

	/**
	 * Created lazily on first call under the app storage directory; the File is only a path, and
	 * the directory itself is not created here.
	 */
	public static File getTemplateDir() {
		if (templateDir == null) {
			templateDir = new File(App.getInstance().getStorageDir(), "avHtmlTemplate");
		}
		return templateDir;
	}

	/**
	 * Memoizes one directory per slot, e.g. slot 3 gives avHtmlTemplate-3 under the storage
	 * directory, kept in the SparseArray so later calls return the same File object.
	 */
	public static File getIndexedTemplateDir(int slot) {
		File out = templateDirs.get(slot);
		if (out == null) {
			out = new File(App.getInstance().getStorageDir(), "avHtmlTemplate-" + slot);
			templateDirs.put(slot, out);
		}
		return out;
	}

	/**
	 * Requires Builder.build to have run in this process, otherwise throws IllegalStateException.
	 */
	public static IntentBuilder createBuilder(Context context, File pdfFile) {
		PdfReader instance = PdfReader.instance;
		if (instance == null) {
			throw new IllegalStateException("PdfReader not initialized!");
		} else {
			return new IntentBuilder(instance, context, pdfFile);
		}
	}

	public Class<? extends PdfArticleViewActivity> getArticleViewActivity() {
		return articleViewActivityClass;
	}

	/**
	 * Keys the stored page by the issue ID as a string, e.g. issue 42 under "42", and returns
	 * startPage when nothing was saved. Multi-process mode is used because the reader runs in a
	 * separate process from the rest of the app.
	 */
	public int getLastReadPage(int issueID, int startPage){
		SharedPreferences prefs = App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
		return prefs.getInt(Integer.toString(issueID), startPage);
	}

	public Class<? extends PdfIndexActivity> getIndexActivity() {
		return indexActivityClass;
	}

	/**
	 * Writes only when lastReadPageEnabled is set, and commit blocks until the value is written.
	 * Reads do not check the flag, so a page saved earlier is still returned after the flag is
	 * turned off.
	 */
	public void saveLastReadPage(int currentIssueID, int lastIndex){
		if(AppConfig.lastReadPageEnabled){
			SharedPreferences prefs = App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
			prefs.edit().putInt(Integer.toString(currentIssueID), lastIndex).commit();
		}
	}

	/**
	 * Collects the reader options as Intent extras; each setter returns this so calls can be
	 * chained before start or startForResult.
	 */
	@SuppressWarnings("unused")
	public static class IntentBuilder {

		Context context;

		Intent intent;

		Issue listener;

		/**
		 * Targets the reader activity class captured by build and copies the search flags and the
		 * company ID from the current config; pdfFile must not be null.
		 */
		protected IntentBuilder(PdfReader reader, Context context, File pdfFile) {
			this.context = context;
			intent = new Intent(context, reader.readerActivityClass);
			intent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", reader.serverTextSearchEnabled);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", reader.localTextSearchEnabled);
			intent.putExtra("COMPANY_ID", AppConfig.instance.companyId);
		}

		public Intent getIntent() {
			return intent;
		}

		/**
		 * Returns false instead of throwing when the launch fails for any reason, such as an
		 * activity that cannot be found.
		 */
		public boolean start() {
			try {
				context.startActivity(intent);
				return true;
			} catch (Throwable ignored) {
				return false;
			}
		}

		public boolean startForResult(Activity act, int requestCode) {
			try {
				act.startActivityForResult(intent, requestCode);
				return true;
			} catch (Throwable ignored) {
				return false;
			}
		}

		public IntentBuilder setBookmarksPrefix(String prefix) {
			if (prefix == null) {
				intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
			}
			intent.putExtra("PDF_BOOKMARKS_PREFFIX", prefix);
			return this;
		}

		public IntentBuilder setListener(Issue listener) {
			this.listener = listener;
			return this;
		}

		public IntentBuilder setHasMedia(boolean hasMedia) {
			intent.putExtra("PDF_HAS_MEDIA", hasMedia);
			return this;
		}

		public IntentBuilder setLandscape50Zoom(boolean isEnabled) {
			intent.putExtra("pdfLandscape50zoom", isEnabled);
			return this;
		}

		public IntentBuilder setPortrait50Zoom(boolean isEnabled) {
			intent.putExtra("pdfPortrait50zoom", isEnabled);
			return this;
		}

		/**
		 * Shares the PDF_PREVIEW_MAX_PAGES extra with setPreviewMaxPages, so whichever is called
		 * last wins.
		 */
		public IntentBuilder disablePreview() {
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
			return this;
		}

		public IntentBuilder setPreviewMaxPages(int numOfPages) {
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", numOfPages);
			return this;
		}

		public IntentBuilder setSendPageByEmail(boolean enable) {
			intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", enable);
			return this;
		}

		public IntentBuilder setStartLogicalPage(int logicalPageIdx) {
			intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", logicalPageIdx);
			return this;
		}

		/**
		 * Stored under a different key from setStartLogicalPage; both can be set on the same
		 * intent.
		 */
		public IntentBuilder setStartRawPage(int startRawPage) {
			intent.putExtra("PDF_START_RAW_PAGE_IDX", startRawPage);
			return this;
		}

		public IntentBuilder setTitle(String title) {
			intent.putExtra("PDF_TITLE", title);
			return this;
		}
	}

	/**
	 * Validates each activity class against the manifest when it is given, so a wrong declaration
	 * fails at setup rather than at launch.
	 */
	public static class Builder {

		protected Context context;

		protected String packageName;

		protected Class<? extends PdfReaderActivity> readerActivityClass = null;
		protected boolean serverTextSearchEnabled = true;
		protected boolean localTextSearchEnabled = true;

		protected Class<? extends PdfArticleViewActivity> articleViewActivityClass = null;
		protected Class<? extends PdfIndexActivity> indexActivityClass = null;

		protected Class<? extends PdfHTML5Activity> html5ActivityClass = null;

		/**
		 * Keeps the application context, not the caller's. The reader activity must be declared
		 * with process packageName plus ".pdfreader", e.g. com.example.app.pdfreader for package
		 * com.example.app. A failed lookup and a mismatch both end as an IllegalArgumentException,
		 * since the catch also wraps the inner exception.
		 */
		public Builder(Context context, final Class<? extends PdfReaderActivity> clazz) {
			this.context = context.getApplicationContext();
			if (clazz == null) {
				throw new IllegalArgumentException("NULL PdfReaderActivity");
			}
			packageName = this.context.getPackageName();
			ComponentName name = new ComponentName(this.context, clazz);
			try {
				PackageManager pm = this.context.getPackageManager();
				ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
				String requiredProcessName = packageName + ".pdfreader";
				if (!info.processName.equals(requiredProcessName)) {
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: "
							+ requiredProcessName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException(
						"PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ e.getMessage());
			}
			readerActivityClass = clazz;
			// Only when the PPD service is enabled, its manifest entry must run in the main
			// process, whose name equals the package name.
			if (AppConfig.ppdServiceEnabled) {
				ComponentName nameService = new ComponentName(this.context, PdfPPDService.class);
				try {
					PackageManager pmService = this.context.getPackageManager();
					ServiceInfo infoService = pmService.getServiceInfo(nameService, PackageManager.GET_META_DATA);
					if (!infoService.processName.equals(packageName)) {
						throw new IllegalArgumentException("processName IS:" + infoService.processName + " SHOULD BE: "
								+ packageName);
					}
				} catch (Throwable t) {
					throw new IllegalArgumentException(
							"PdfPPDService not properly defined in Manifest!\nERRMSG: " + t.getMessage());
				}
			}
		}

		/**
		 * Each call creates a fresh PdfReader and replaces the singleton, copying the builder's
		 * current values. Setters called afterwards do not reach the published instance until
		 * build runs again.
		 */
		public void build() {
			PdfReader instance = new PdfReader();
			PdfReader.instance = instance;

			instance.readerActivityClass = readerActivityClass;
			instance.articleViewActivityClass = articleViewActivityClass;
			instance.html5ActivityClass = html5ActivityClass;
			instance.indexActivityClass = indexActivityClass;

			instance.serverTextSearchEnabled = serverTextSearchEnabled;
			instance.localTextSearchEnabled = localTextSearchEnabled;
		}

		/**
		 * Applies the same ".pdfreader" process check as the constructor before accepting the
		 * class.
		 */
		public Builder setHtml5ActivityClass(Class<? extends PdfHTML5Activity> clazz) {
			if (clazz == null) {
				throw new IllegalArgumentException("NULL PdfHTML5Activity");
			}
			packageName = context.getPackageName();
			ComponentName name = new ComponentName(context, clazz);
			try {
				PackageManager pm = context.getPackageManager();
				ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
				String requiredProcessName = packageName + ".pdfreader";
				if (!info.processName.equals(requiredProcessName)) {
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: "
							+ requiredProcessName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException(
						"PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ e.getMessage());
			}
			html5ActivityClass = clazz;
			return this;
		}

		/**
		 * Same process check; a class that fails it is not stored, so any earlier value stays.
		 */
		public Builder setArticleViewActivityClass(Class<? extends PdfArticleViewActivity> clazz) {
			if (clazz == null) {
				throw new IllegalArgumentException("NULL PdfArticleViewActivity");
			}
			packageName = context.getPackageName();
			ComponentName name = new ComponentName(context, clazz);
			try {
				PackageManager pm = context.getPackageManager();
				ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
				String requiredProcessName = packageName + ".pdfreader";
				if (!info.processName.equals(requiredProcessName)) {
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: "
							+ requiredProcessName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException(
						"PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ e.getMessage());
			}
			articleViewActivityClass = clazz;
			return this;
		}

		/**
		 * Same process check as the other activity setters, with its own error message.
		 */
		public Builder setIndexActivityClass(Class<? extends PdfIndexActivity> clazz) {
			if (clazz == null) {
				throw new IllegalArgumentException("NULL PdfIndexActivity");
			}
			packageName = context.getPackageName();
			ComponentName name = new ComponentName(context, clazz);
			try {
				PackageManager pm = context.getPackageManager();
				ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
				String requiredProcessName = packageName + ".pdfreader";
				if (!info.processName.equals(requiredProcessName)) {
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: "
							+ requiredProcessName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException(
						"PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ e.getMessage());
			}
			indexActivityClass = clazz;
			return this;
		}

	}
}
