/*
 * Represents one file tracked by a CloudManager: its name, last-modified date, JSON metadata, and
 * its synced, downloaded and deleted flags. The local copy lives at manager.getFile(name) and the
 * remote copy at manager.getFileUrl(name). download() hands the object itself to the manager's
 * network executor. Its run() fetches the file, marks it downloaded, rewrites the manager's
 * encrypted file index and posts EV_FILE, or else posts a file error. toJson and fromJson exchange
 * the same six fields, and fromJson binds the new record to the current CloudManager singleton.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CloudFile implements Runnable {
	
	protected CloudManager manager;
	protected String name;
	protected Date lastModified;
	protected JSONObject metadata;
	protected boolean downloaded;
	protected boolean deleted;
	protected boolean synced;
	
	/**
	 * New records start neither downloaded nor deleted. Callers restore those flags afterwards
	 * through setDownloaded and delete, as fromJson and readFiles do.
	 */
	public CloudFile(CloudManager manager, String name, Date lastModified,
			JSONObject metadata, boolean synced) {
		super();
		this.manager = manager;
		this.name = name;
		this.lastModified = lastModified;
		this.metadata = metadata;
		this.downloaded = false;
		this.synced = synced;
	}
	
	/**
	 * Creates a CloudFile from a JSON object with the fields written by toJson().
	 * Returns null if the object is null or cannot be read.
	 */
	public static CloudFile fromJson(JSONObject o){
		if(o==null)return null;
		try{
			// The "HH" pattern is the 24-hour clock that toJson writes, so 12:30 and 13:05 read
			// back unchanged.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A missing or mistyped key makes a get* call throw JSONException, and the catch turns
			// that into a null result. The record is bound to CloudManager.getInstance(), which
			// stays null until the first CloudManager.reset().
			CloudFile cf = new CloudFile(
					CloudManager.getInstance(), 
					o.getString("name"), 
					sdf.parse(o.getString("lastModified")), 
					o.getJSONObject("metadata"), 
					o.getBoolean("isSync"));
			
			cf.setDownloaded(o.getBoolean("isDownloaded"));
			
			boolean isDeleted = o.getBoolean("isDeleted");
			if(isDeleted){
				// A stored deleted flag is restored only by calling delete(), which also removes
				// any local copy. If that removal fails, the record comes back not deleted.
				cf.delete();
			}
			return cf;
		}catch(Throwable t){
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the local file if present and marks this entry as deleted on success.
	 */
	public boolean delete() {
		// A missing local file counts as deleted. An existing file counts as deleted only if
		// File.delete succeeds; otherwise deleted is false and downloaded keeps its value.
		deleted = getFile().exists() ? getFile().delete() : true;
		if (deleted) {
			downloaded = false;
		}
		return deleted;
	}
	
	public void download() {
		if(isDownloaded())return;
		// downloaded turns true only inside run after a successful download. Repeated calls before
		// then each queue another run, and because run is synchronized those runs take turns.
		manager.getNetExecutor().execute(this);
	}
	
	public File getFile(){
		return manager.getFile(name);
	}
	
	public String getUrl(){
		return manager.getFileUrl(name);
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getMetadataValue(String key, String defaultValue) {
		return metadata.optString(key, defaultValue);
	}
	
	public JSONObject getMetadata() {
		return metadata;
	}
	
	public String getName() {
		return name;
	}

	public boolean wasDeleted() {
		return deleted;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public boolean isSynced() {
		return synced;
	}
	
	public boolean isUnsynced(){
		return !synced;
	}
	
	public synchronized void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public JSONObject toJson(){
		
		try{
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject o = new JSONObject();
			o.put("name", name);
			// Writes lastModified, so a fromJson/toJson round trip keeps this field.
			o.put("lastModified", sdf.format(lastModified));
			o.put("metadata", metadata);
			o.put("isSync", synced);
			o.put("isDeleted", deleted);
			o.put("isDownloaded", downloaded);
			return o;
		}catch(Throwable t){
			t.printStackTrace();
		}	
		return new JSONObject();
	}
	
	public synchronized void run(){	
		try {
			Log.e("CloudFile.run()","downloading: "+getFile().getName());
			boolean success = FileUtils.downloadFile(getUrl(), getFile(),true);
			if(!success)throw new Exception("File not downloaded");
			// The flag is set before writeFiles so that the rewritten index records the file as
			// downloaded, and EV_FILE is posted only after that write. Any failure, including a
			// false return from downloadFile, lands in the catch and is posted as a file error
			// instead.
			setDownloaded(true);
			manager.writeFiles();
			EventPoster.post(CloudManager.EV_FILE, this);
		}catch (Throwable t) {
			Log.e("CloudFile.run()","error",t);
			CloudManagerException.postFileError(manager, this, t);
		}			
	}
}
