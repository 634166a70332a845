/*
 * Runs one sync pass between a CloudManager session and a remote store, sorting files and
 * key/value entries into lists that say how local and server copies differ. Mode 0 clears the
 * collections taken from the session and downloads the server values and the file index. Mode 2
 * sends unsynced values, deletes files flagged as deleted, uploads unsynced files, then reads the
 * index again. Each step adds failures to a shared error list instead of throwing, so later steps
 * still run. At the end run sets the state from that list and passes the task to
 * session.applySyncResult.
 */
package com.obnomex.p4p.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obnomex.util.HttpClient;
import com.obnomex.util.HttpClient.HttpResponse;

public class CloudSyncTask implements Runnable {
	/**
	 * Starts at 0; run sets 2 when no step recorded an error and 3 otherwise, so 0 means run has
	 * not finished.
	 */
	protected int state = 0;
	
	protected List<CloudFile> localFiles = new ArrayList<>();
	protected List<CloudFile> deletedFiles = new ArrayList<>();
	protected List<CloudFile> modifiedFiles = new ArrayList<>();
	protected List<CloudFile> localOnlyFiles = new ArrayList<>();
	protected List<CloudFile> newFiles = new ArrayList<>();
	protected List<CloudFile> updatedFiles = new ArrayList<>();
	
	
	protected List<KeyValueEntry> values = new ArrayList<>();
	protected List<KeyValueEntry> valuesToSend = new ArrayList<>();
	protected List<KeyValueEntry> changedValues = new ArrayList<>();
	protected List<KeyValueEntry> removedValues = new ArrayList<>();
	protected List<KeyValueEntry> newValues = new ArrayList<>();
	protected List<KeyValueEntry> serverValues = new ArrayList<>();
	
	/**
	 * Matched keys are removed from this map while the server reply is diffed, so whatever is left
	 * afterwards counts as removed on the server.
	 */
	protected HashMap<String, KeyValueEntry> valuesByKey;
	/**
	 * Works like valuesByKey for files: index names are removed as they are matched, and the
	 * leftovers become localOnlyFiles.
	 */
	protected HashMap<String, CloudFile> filesByName;
	
	protected CloudManager session;
	protected boolean valuesLoaded = false;
	protected boolean valuesSent = false;
	protected boolean filesLoaded = false;
	protected boolean done = false;
	protected int mode;
	
	protected boolean hasDeletions = false;
	
	/**
	 * Collects failures from every step; run posts them together after all steps have run.
	 */
	private List<CloudManagerException> errors = new ArrayList<>();
	
	/**
	 * Keeps the session's file list, key/value list and both maps in fields; run and the diff
	 * methods clear and edit them through these fields.
	 */
	public CloudSyncTask(CloudManager session, int mode) {
		this.session = session;
		this.mode = mode;
		this.localFiles = session.getFileList();
		this.values = session.getKeyValueList();
		this.valuesByKey = session.getKeyValueMap();
		this.filesByName = session.getFiles();
	}
	
	/**
	 * Fills newFiles, updatedFiles and modifiedFiles from the server index and moves unmatched
	 * local files to localOnlyFiles.
	 */
	private void downloadFileIndex(){
		//Compare the remote file index with the known local files
		try{
			HttpResponse<String> response = HttpClient.getText(session.getIndexPath());
			
			if(!response.isOk()){
				errors.add(new CloudManagerException(session, 4, "downloadFileIndexError", "commError", response.getError(), this, null));
				return;
			}
			
			
			JSONArray indexList = new JSONArray(response.getBody());
			// Uses HH, the 24-hour field, so "13:05:00" and "12:30:00" are read as afternoon and
			// half past noon.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			for(int i = 0; i < indexList.length(); i++){
				JSONObject fileItem = indexList.getJSONObject(i);
				
				Date lastModified;
				if(fileItem.has("lastModified")){
					// A timestamp in another format makes parse throw, which ends the loop in the
					// catch with the lists partly filled and filesLoaded still false.
					lastModified = fmt.parse(fileItem.getString("lastModified"));
				}else{
					// A missing timestamp becomes the current time, so a known file is treated as
					// remote-newer unless its local timestamp is later than now.
					lastModified = new Date();
				}
				
				String name = fileItem.getString("name");
				JSONObject metadata = fileItem.optJSONObject("metadata");
				if(metadata == null){
					metadata = new JSONObject();
				}
				
				CloudFile localFile = filesByName.get(name);
				
				if(localFile == null){
					//new File
					CloudFile newFile = new CloudFile(session, name, lastModified, metadata, true);
					newFiles.add(newFile);
				}else{
					
					// Only a strictly later remote time counts; equal times fall through to the
					// unsynced check.
					if (lastModified.after(localFile.getLastModified())){
						//Remote is newer
						CloudFile updatedFile = new CloudFile(session, name, lastModified, metadata, true);
						updatedFiles.add(updatedFile);
					} else if (localFile.isUnsynced() && !localFile.wasDeleted()) {
						CloudFile updatedFile = new CloudFile(session, name, lastModified, metadata, true);
						modifiedFiles.add(updatedFile);
					}
					
					// A name listed twice in the index matches only the first time; the second
					// entry no longer finds it here and is added to newFiles.
					filesByName.remove(name);
				}
			}
			
			//Local Remain
			localOnlyFiles.addAll(filesByName.values());
			
			filesLoaded = true;
			
		}catch(Throwable e){
			
			errors.add(new CloudManagerException(session, 4, "downloadFileIndexError", e.getClass().getCanonicalName(), e, this, null));
		}
	}
	
	
	/**
	 * Each array element is an object whose keys are entry keys, so [{"a":"1","b":"2"}] adds two
	 * entries to serverValues.
	 */
	private void downloadValues(){
		try{
			HttpResponse<String> response = HttpClient.getTextNoCache(session.getKvStoreUrl() + "?" + session.getQuery());
			
			if(!response.isOk()){
				errors.add(new CloudManagerException(session, 4, "downloadValuesError", "commError", response.getError(), this, null));
				return;
			}
			
			JSONArray index = new JSONArray(response.getBody());
			
			for(int i = 0; i < index.length(); i++){
				
				JSONObject o = index.getJSONObject(i);
				
				Iterator<String> keys = o.keys();
				
				while(keys.hasNext()){
					String k = keys.next();
					// getString fails on a value that is not a string, which sends the whole call
					// to the catch with valuesLoaded left false.
					String v = o.getString(k);
					KeyValueEntry nV = new KeyValueEntry(session, k, v, true);
					serverValues.add(nV);
					
				}
				
				
				
			}
			
			valuesLoaded = true;
			
		}catch(Throwable e){
			errors.add(new CloudManagerException(session, 4, "downloadValuesError", e.getClass().getCanonicalName(), e, this, null));
		}
		
		
	}
	
	/**
	 * Posts pending entries and diffs the server's reply against valuesByKey to fill newValues,
	 * changedValues and removedValues.
	 */
	private void sendValues(){
		try{
			String url = session.getKvStoreUrl();
			HashMap<String, String> params = new HashMap<>();
			params.put("appId", session.getAppId());
			if(session.getSsoId() != null){
				params.put("ssoId", session.getSsoId());
			}
			
			
			
			// With nothing pending, the form carries no data field, but the reply is still read
			// and diffed.
			if(!valuesToSend.isEmpty()) {
				
				JSONArray sendList = new JSONArray();
				
				for(KeyValueEntry s : valuesToSend) {
					JSONObject o = new JSONObject();
					// Deleted entries are sent with an empty string as their value.
					o.put(s.getKey(), s.isDeleted() ? "" : s.getValue());
					sendList.put(o);
				}
				
				params.put("data", sendList.toString());
				
				
			}
			
			
			
			
			
			
			HttpResponse<String> response = HttpClient.postForm(url, params);
			
			if(!response.isOk()){
				errors.add(new CloudManagerException(session, 4, "downloadValuesError", "commError", response.getError(), this, null));
				return;
			}
			
			JSONArray index = new JSONArray(response.getBody());
			
			
			for(int i = 0; i < index.length(); i++){
				
				JSONObject o = index.getJSONObject(i);
				
				Iterator<String> keys = o.keys();
				
				while(keys.hasNext()){
					String k = keys.next();
					String v = o.getString(k);
					KeyValueEntry nV = new KeyValueEntry(session, k, v);
					nV.setSynced(true);
					serverValues.add(nV);
					
					
					// Example: local {a:"1", b:"2"} and reply [{"a":"1"},{"c":"3"}] put c in
					// newValues, change nothing for a, and leave b in the map, so b becomes
					// removed.
					KeyValueEntry local = valuesByKey.get(k);
					if(local == null){
						newValues.add(nV);
					}else{
						if(!nV.getValue().equals(local.getValue())){
							changedValues.add(nV);
						}
						valuesByKey.remove(k);
					}
					
					
				}
				
				
				
			}
			
			removedValues.addAll(valuesByKey.values());
			
			valuesLoaded = true;
			valuesSent = true;
			
		}catch(Throwable e){
			errors.add(new CloudManagerException(session, 4, "sendValuesError", e.getClass().getCanonicalName(), e, this, null));
		}
	}
	
	/**
	 * For each file flagged as deleted, drops it from localFiles and filesByName and adds it to
	 * deletedFiles before the request, whatever the request's outcome.
	 */
	private void deleteRemoteFiles(){
		Iterator<CloudFile> i = localFiles.iterator();
		CloudFile current;
		// The file name is appended to this prefix as it stands for each request.
		String delUrl = session.getDelUrl() + "?" + session.getQuery() + "&package=";
		
		while(i.hasNext()){
			current = i.next();
			if(current.wasDeleted()){
				// Removing through the iterator keeps the loop valid while localFiles shrinks.
				i.remove();
				filesByName.remove(current.getName());
				deletedFiles.add(current);
				try{
					HttpResponse<String> response = HttpClient.getText(delUrl + current.getName());
					if(!response.isOk()){
						errors.add(new CloudManagerException(session, 4, "deleteFilesError", "commError", response.getError(), this, current));
						continue;
					}
					
					JSONObject json = new JSONObject(response.getBody());
					
					// Any errorCode other than "ERROR", including a missing one, counts as
					// success.
					String code = json.optString("errorCode", "OK");
					if(code.equals("ERROR")) {
						
						errors.add(new CloudManagerException(session, 4, "deleteFilesError", json.optString("error", "server returned error"), null, this, current));
						
					}else {
						//WAS OK
						current.setSynced(true);
					}
					
					// Set whenever a reply was parsed, even one reporting ERROR; only a transport
					// failure or an exception skips it.
					hasDeletions = true;
					
				}catch(Throwable e){
					errors.add(new CloudManagerException(session, 4, "deleteFilesError", e.getClass().getCanonicalName(), e, this, current));
				}
			}
		}
	}
	
	
	/**
	 * Uploads each local file that is unsynced and not flagged as deleted, marking it synced when
	 * the server reports no error.
	 */
	private void uploadFiles(){
		Iterator<CloudFile> i = localFiles.iterator();
		CloudFile current = null;
		String uploadUrl = session.getAddUrl();
		
		// One map is reused for every file and cleared at the top of each pass, so no field from a
		// previous file carries over.
		HashMap<String, String> params = new HashMap<>();
		
		try{
		while(i.hasNext()) {
			current = i.next();
			
			params.clear();
			
			if (!current.isUnsynced() || current.wasDeleted()) {
				continue;
			}
			
			params.put("appId", session.getAppId());
			if(session.getSsoId() != null){
				params.put("ssoId", session.getSsoId());
			}
			params.put("metadata", current.getMetadata().toString());
			
			
			HttpResponse<String> response = HttpClient.uploadFile(uploadUrl, params, "package", current.getFile());

			if (!response.isOk()) {
				errors.add(new CloudManagerException(session, 4, "uploadFilesError", "commError", response.getError(), this, current));
				// A transport failure stops all remaining uploads and leaves done false.
				return;
			}
			
			JSONObject json = new JSONObject(response.getBody());
			
			String code = json.optString("errorCode", "OK");
			if(code.equals("ERROR")) {
				
				errors.add(new CloudManagerException(session, 4, "deleteFilesError", json.optString("error", "server returned error"), null, this, current));
				
			}else {
				//WAS OK
				current.setSynced(true);
			}
			
		}
		
		
			// Reached only when the loop ends without a transport failure or exception; files the
			// server rejected with ERROR do not stop it.
			done = true;
		}catch(Throwable e){
			errors.add(new CloudManagerException(session, 4, "uploadFilesError", e.getClass().getCanonicalName(), e, this, current));
		}
		
	}
	
	
	
	public boolean isFilesLoaded() {
		return filesLoaded;
	}
	
	public boolean isDone() {
		return done;
	}
	
	/**
	 * Returns the same flag as isDone.
	 */
	public boolean isComplete(){
		return done;
	}
	
	public List<KeyValueEntry> getServerValues() {
		return serverValues;
	}
	
	public List<CloudFile> getModifiedFiles() {
		return modifiedFiles;
	}
	
	public List<CloudFile> getDeletedFiles() {
		return deletedFiles;
	}
	
	public List<CloudFile> getNewFiles() {
		return newFiles;
	}
	
	public List<CloudFile> getLocalOnlyFiles() {
		return localOnlyFiles;
	}
	
	public List<CloudFile> getUpdatedFiles() {
		return updatedFiles;
	}
	
	public int getMode() {
		return mode;
	}
	
	public List<KeyValueEntry> getRemovedValues() {
		return removedValues;
	}
	
	public int getState() {
		return state;
	}
	
	public boolean isValuesLoaded() {
		return valuesLoaded;
	}
	
	@Override
	public void run() {
		switch(mode) {
			case 0:
				
				// Mode 0 rebuilds everything from the server, so the local lists and maps are
				// emptied before the downloads refill the diff lists.
				values.clear();
				valuesByKey.clear();
				
				localFiles.clear();
				filesByName.clear();
				
				downloadValues();
				
				
				
				downloadFileIndex();
				break;
			
			case 2:
				
				//collect unsynced values
				for(KeyValueEntry v : values){
					if(v.isUnsynced()){
						valuesToSend.add(v);
					}
				}
				sendValues();
				// Deletions run before uploads, and they take deleted files out of localFiles and
				// filesByName first, so neither uploadFiles nor the later index diff sees them.
				deleteRemoteFiles();
				if(hasDeletions){
					try{
						// Waits five seconds only when a delete request got a reply; an
						// interruption is ignored and the sync continues.
						Thread.sleep(5000); //pause after deletions before uploading
					}catch(Throwable f){
					}
				}
				uploadFiles();
				// Reads the index after uploading, comparing it with filesByName as left by
				// deleteRemoteFiles.
				downloadFileIndex();
				
				break;
			default:
				break;
		}
		
		// A mode other than 0 or 2 does no work and ends with state 2.
		if(errors.isEmpty()) {
			state = 2;
		}else {
			state = 3;
			CloudManagerException.postSyncError(session, this, errors);
			
		}
		
		// Called in every case, including after errors, so the session receives the partial lists
		// too.
		session.applySyncResult(this);
	}

	public boolean isValuesSent() {
		return this.valuesSent;
	}
}
