/*
 * Keeps one user's cloud state: a map of key/value entries and a map of CloudFile records, both
 * persisted as encrypted binary streams under baseDir and synced with a web service whose URLs are
 * built from serviceUrl and contentUrl. reset() asks CloudManagerFactory to build or reuse the
 * single static instance. init() then queues an InitTask on the single-threaded ioExecutor; that
 * task loads both maps, saves them and queues a sync. applySyncResult takes a finished
 * CloudSyncTask, applies it to the maps, saves, and may post EV_SYNC. File downloads run on
 * netExecutor. Map access goes through synchronized methods, and the getters hand out copies.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {
	protected final File baseDir;
	protected final File kvDir;
	protected final File filesDir;
	protected final String appKey;
	protected final String cryptKey;
	protected final String serviceUrl;
	protected final String contentUrl;
	protected final String appId;
	protected final String ssoId;
	protected final String kvStoreUrl;
	protected final String addUrl;
	protected final String delUrl;
	protected final String mergeUrl;
	protected final String userDirPrefix;
	protected final String query;
	protected final String indexPath;
	/**
	 * Keyed by CloudFile name. putFile, readFiles and applySyncResult replace any entry that has
	 * the same name.
	 */
	protected HashMap<String, CloudFile> files = new HashMap<String, CloudFile>();
	/**
	 * Keyed by entry key. readKeyValues clears this map before loading, whereas readFiles adds to
	 * files without clearing it.
	 */
	protected HashMap<String, KeyValueEntry> keyValues = new HashMap<String, KeyValueEntry>();
	/**
	 * Set by InitTask when it ends, whether loading succeeded or failed.
	 */
	private boolean initialized = false;
	private boolean syncEnabled = true;
	private InitTask initTask;
	/**
	 * A single thread, so init, merge, sync and save-then-sync work run one at a time in the order
	 * they were queued.
	 */
	private ExecutorService ioExecutor;
	/**
	 * A cached pool that grows as needed, so several downloads can run at once.
	 */
	private ExecutorService netExecutor;
	private static CloudManagerFactory factory = new CloudManagerFactory();

	protected CloudManager(File baseDir, String appKey, String cryptKey,
			String serviceUrl, String contentUrl, String appId, String ssoId) {
		super();
		this.baseDir = baseDir;
		this.kvDir = new File(baseDir, "kv");
		this.filesDir = new File(baseDir, "fi");
		this.appKey = appKey;
		this.cryptKey = cryptKey;
		this.serviceUrl = serviceUrl;
		this.contentUrl = contentUrl;
		this.appId = appId;
		this.ssoId = ssoId;
		// Example: appId "a1" with no ssoId gives "appId=a1"; with ssoId "s@x" it gives
		// "appId=a1&ssoId=s@x". Values are not URL-encoded.
		this.query = "appId=" + appId + (ssoId == null ? "" : "&ssoId=" + ssoId);
		this.kvStoreUrl = serviceUrl + "kvstore";
		this.addUrl = serviceUrl + "add";
		this.delUrl = serviceUrl + "del";
		this.mergeUrl = serviceUrl + "merge";
		// The hash input is ssoId+appKey when an ssoId exists and appId+appKey otherwise, so one
		// ssoId maps to the same remote folder whatever the appId.
		this.userDirPrefix = contentUrl + ClientSettings.md5((ssoId == null ? appId : ssoId) + appKey)+"/";
		this.indexPath = userDirPrefix+"index.json";
		this.ioExecutor = Executors.newSingleThreadExecutor();
		this.netExecutor = Executors.newCachedThreadPool();
	}

	public static void setFactory(CloudManagerFactory factory) {
		CloudManager.factory = factory;
	}

	private void disable() {
		syncEnabled = false;
	}

	private static CloudManager instance = null;
		
	public static CloudManager getInstance() {
		return instance;
	}

	public static void reset() {
		CloudManager oldInstance = instance;
		// create returns null when building fails, which leaves getInstance() null and isReady()
		// false.
		instance = factory.create(oldInstance);
		if (oldInstance != null) {
			oldInstance.disable(); // disable the old CloudManager
		}
	}

	public static boolean isReady() {
		// True only after InitTask has finished, including runs where loading threw.
		return instance != null && instance.initialized;
	}
	
	private class MergeToSsoTask implements Runnable
	{
		CloudManager manager;
		
		MergeToSsoTask(CloudManager manager)
		{
			this.manager = manager;
		}
		
		public void run()
		{
			try {	
				
				// Uses this manager's mergeUrl and query, which include the ssoId because mergeTo
				// queues the task only when an ssoId exists.
				HttpClient.HttpResponse r = HttpClient.getText(mergeUrl + "?"
						+ getQuery());				
				if (!r.isOk()) {
					CloudManagerException.postCommError(CloudManager.this, "MergeToSsoTask", "commStatus NOT Ok", r.getError());
				}
				else {
					JSONObject o = new JSONObject((String)r.getBody());
					String errorCode = o.getString("errorCode");
					String errorMsg = o.optString("error","No Error Msg");
					// A reply without an errorCode key throws JSONException, and the catch reports
					// that as "run() Error".
					if (errorCode.equalsIgnoreCase("ERROR")){
						CloudManagerException.postCommError(CloudManager.this, "MergeToSsoTask: "+errorCode, errorMsg, r.getError());
					}
				}
			} catch (Throwable t) {
				CloudManagerException.postCommError(CloudManager.this, "MergeToSsoTask", "run() Error", t);
			}	
		}
	}
	
	public void mergeTo(CloudManager target)
	{
		if ( ssoId != null )
			getIoExecutor().execute( new MergeToSsoTask(target) );
	}

	public synchronized void putFile(CloudFile file) {
		files.put(file.getName(), file);
	}
	
	/**
	 * The new entry starts unsynced and replaces any entry under the same key. Nothing reaches
	 * disk until save().
	 */
	public synchronized KeyValueEntry createKeyValue(String key, String value) {
		KeyValueEntry entry = new KeyValueEntry(this, key, value);
		keyValues.put(key, entry);
		return entry;
	}
	
	public synchronized void putKeyValue(KeyValueEntry entry) {
		keyValues.put(entry.getKey(), entry);
	}
	
	private class InitTask implements Runnable {
		public void run() {
			try {
				// Key/values load before files, so if readKeyValues throws, files stays unloaded.
				// The catch then queues a mode-0 sync, which replaces local data with the
				// server's.
				readKeyValues();
				readFiles();
				syncNow();
			} catch (Throwable t) {
				CloudManagerException.postError(CloudManager.this, t);
				requestSync();
			}
			// Set outside the try, so a failed load still marks the manager initialized, and
			// init() will not queue another InitTask.
			initialized = true;
			EventPoster.post(EV_INITIALIZED, CloudManager.this);
			initTask = null;
		}
	}

	public String getAppId() { 
		return appId;
	}

	public synchronized HashMap<String, CloudFile> getFiles() {
		// The copy is shallow: callers get a new map, but the CloudFile objects in it are the
		// shared ones.
		return new HashMap<String, CloudFile>(files);
	}

	public ExecutorService getNetExecutor() {
		return netExecutor;
	}

	public String getAddUrl() {
		return addUrl;
	}

	public String getDelUrl() {
		return delUrl;
	}
	
	public String getIndexPath()
	{
		return indexPath;
	}

	public File getFile(String filename) {
		// Local copies sit directly in baseDir, next to the kv and fi stores, under their server
		// names.
		return new File(baseDir, filename);
	}

	public String getFileUrl(String filename) {
		return userDirPrefix + filename;
	}

	public synchronized List<CloudFile> getFileList() {
		return new ArrayList<CloudFile>(files.values());
	}

	public String getKvStoreUrl() {
		return kvStoreUrl;
	}

	public String getSsoId() {
		return ssoId;
	}

	public ExecutorService getIoExecutor() {
		return ioExecutor;
	}

	public String getQuery() {
		return query;
	}

	public synchronized KeyValueEntry getKeyValue(String key) {
		return keyValues.get(key);
	}
	
	public synchronized List<KeyValueEntry> getKeyValueList() {
		return new ArrayList<KeyValueEntry>(keyValues.values());
	}	
	
	public synchronized HashMap<String,KeyValueEntry> getKeyValueMap(){
		return new HashMap<String, KeyValueEntry>(keyValues);
	}

	public void init() {
		// The check ignores a second call while a task is pending or after one has finished.
		if (!initialized && initTask == null) {
			initTask = new InitTask();
			ioExecutor.execute(initTask);
		}
	}

	protected synchronized void readFiles() throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, JSONException {
		// Record layout: an int version (read and ignored), an int count, then for each file a UTF
		// name, a long time, the synced, downloaded and deleted booleans, and UTF metadata JSON.
		// This must match writeFiles field for field.
		InputStream in = FileUtils.openEncryptedInput(filesDir, cryptKey);
		DataInputStream din = new DataInputStream(in);
		din.readInt(); // format version
		int numFiles = din.readInt();
		for (int i = 0; i < numFiles; ++i) {
			String name = din.readUTF();
			long lastModified = din.readLong();
			// Long.MIN_VALUE is the marker writeFiles uses for a missing date.
			Date lastModifiedDate = lastModified == Long.MIN_VALUE ? null
					: new Date(lastModified);
			boolean synced = din.readBoolean();
			boolean downloaded = din.readBoolean();
			boolean wasDeleted = din.readBoolean();
			String serializedMetadata = din.readUTF();
			JSONObject metadata = new JSONObject(serializedMetadata);
			CloudFile file = new CloudFile(this, name, lastModifiedDate,
					metadata, synced);
			file.setDownloaded(downloaded);
			if (wasDeleted) {
				// Restoring the deleted flag through delete() also removes any local copy that is
				// still present.
				file.delete();
			}
			files.put(file.getName(), file);
		}
		in.close();
		din.close();
	}

	protected synchronized void readKeyValues() throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		keyValues.clear();
		InputStream in = FileUtils.openEncryptedInput(kvDir, cryptKey);
		DataInputStream din = new DataInputStream(in);
		din.readInt(); // format version
		int numKeyValues = din.readInt();
		for (int i = 0; i < numKeyValues; ++i) {
			String key = din.readUTF();
			String value = din.readUTF();
			KeyValueEntry kv = new KeyValueEntry(this, key, value);
			kv.setSynced(din.readBoolean());
			// The second boolean after each pair is the deleted flag, restored through
			// markDeleted, which also clears synced again.
			if (din.readBoolean()) {
				kv.markDeleted();
			}
			keyValues.put(key, kv);
		}
		in.close();
		din.close();
	}

	protected synchronized void writeFiles() throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		OutputStream out = FileUtils.openEncryptedOutput(filesDir, cryptKey);
		DataOutputStream dout = new DataOutputStream(out);
		// Fields are written in exactly the order readFiles reads them back.
		dout.writeInt(1); // format version
		dout.writeInt(files.size());
		for (CloudFile file : files.values()) {
			dout.writeUTF(file.getName());
			dout.writeLong(file.getLastModified() == null ? Long.MIN_VALUE
					: file.getLastModified().getTime());
			dout.writeBoolean(file.isSynced());
			dout.writeBoolean(file.isDownloaded());
			dout.writeBoolean(file.wasDeleted());
			// Metadata JSON longer than 65535 encoded bytes makes writeUTF throw
			// UTFDataFormatException, which aborts the whole write.
			dout.writeUTF(file.getMetadata().toString()); 
		}
		dout.flush();
		dout.close();
	}

	protected synchronized void writeKeyValues() throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		OutputStream out = FileUtils.openEncryptedOutput(kvDir, cryptKey);
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(1); // format version
		dout.writeInt(keyValues.size());
		for (KeyValueEntry kv : keyValues.values()) {
			dout.writeUTF(kv.getKey());
			dout.writeUTF(kv.getValue());
			dout.writeBoolean(kv.isSynced());
			dout.writeBoolean(kv.isDeleted());
		}
		dout.flush();
		dout.close();
	}

	public synchronized boolean save() {
		try {
			if (!baseDir.exists()) {
				baseDir.mkdirs();
			}
			// Key/values are written first; if that throws, files is not written, and the catch
			// posts a DOWNLOAD_ERROR and returns false.
			writeKeyValues();
			writeFiles();
			return true;
		} catch (Throwable t) {
			CloudManagerException.postDownloadError(this, t);
		}
		return false;
	}
	
	public synchronized void requestSync() {
		// Mode 0 replaces local values and files with the server's when they loaded.
		CloudSyncTask task = new CloudSyncTask(this, 0);
		ioExecutor.execute(task);
	}
	
	/**
	 * The app is back in the foreground: local changes go to the server and the server's changes
	 * come in.
	 */
	public void resume() {
		syncNow();
	}

	public synchronized void syncNow() {
		// Saving first puts local changes on disk before the mode-2 task is queued behind any
		// earlier work on ioExecutor.
		save();
		CloudSyncTask task = new CloudSyncTask(this, 2);
		ioExecutor.execute(task);
	}
	
	synchronized void applySyncResult(CloudSyncTask result) {
		switch (result.getMode()) {
		case 0: // mode used by requestSync(): replaces the local data
			// Each part is replaced wholesale only if the server data for it loaded; otherwise
			// that map stays unchanged.
			if (result.isValuesLoaded()) {
				keyValues.clear();
				for (KeyValueEntry kv : result.getServerValues()) {
					keyValues.put(kv.getKey(), kv);
				}
			}
			if (result.isFilesLoaded()) {
				files.clear();
				for (CloudFile file : result.getNewFiles()) {
					files.put(file.getName(), file);
					// download() returns at once for records already marked downloaded.
					file.download();
				}
			}
			break;
		case 2: // mode used by syncNow()
			// Server values are merged only when local values were both sent and loaded, and
			// removals are applied after the server values are put.
			if (result.isValuesSent() && result.isValuesLoaded()) {
				for (KeyValueEntry kv : result.getServerValues()) {
					keyValues.put(kv.getKey(), kv);
				}
				for (KeyValueEntry kv : result.getRemovedValues()) {
					keyValues.remove(kv.getKey());
				}
			}
			if (result.isComplete()) {
				for (CloudFile file : result.getModifiedFiles()) {
					files.put(file.getName(), file);
				}
			}
			if (result.isDone()) {
				for (CloudFile file : result.getDeletedFiles()) {
					// A deleted file that is not synced stays in the map.
					if (file.isSynced()) {
						files.remove(file.getName());
					}
				}
			}
			if (result.isFilesLoaded()) {
				// Local-only removals run before new and updated files are put, so a name in both
				// lists ends up present.
				for (CloudFile file : result.getLocalOnlyFiles()) {
					files.remove(file.getName());
				}
				for (CloudFile file : result.getNewFiles()) {
					files.put(file.getName(), file);
					file.download();
				}
				for (CloudFile file : result.getUpdatedFiles()) {
					files.put(file.getName(), file);
					file.download();
				}
			}
			break;
		default:
		}
		// Saves after every mode, including unknown ones. EV_SYNC is posted only for states 2 and
		// 3.
		save();
		if (result.getState() == 2 || result.getState() == 3) {
			EventPoster.post(EV_SYNC, result);
		}
	}

	/**
	 * Event payloads: EV_SYNC carries the CloudSyncTask, EV_FILE the downloaded CloudFile,
	 * EV_ERROR a CloudManagerException, and EV_INITIALIZED the manager.
	 */
	public static final String EV_SYNC = "evCloudManagerSync";

	public static final String EV_FILE = "evCloudManagerFileReady";

	public static final String EV_ERROR = "evCloudManagerError";

	public static final String EV_INITIALIZED = "evCloudManagerInitialized";

}
