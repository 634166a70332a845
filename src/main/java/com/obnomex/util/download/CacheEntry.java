/*
 * Tracks one cached download directory: its pack file, an info file that records the pack name,
 * variant, version, timestamp and size, and an optional download task handle. Entries are either
 * built fresh from names or read back from disk. The disk-based constructors compare the stored
 * values with the requested ones and mark the entry stale. delete() and release() pass the current
 * task to the manager's onFinished before clearing it. An integer state drives progress reporting:
 * 0 reports nothing and 3 reports the full scale.
 */
package com.obnomex.util.download;

import com.obnomex.events.EventPoster;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class CacheEntry {
	
	private DlManager manager;
	File directory;
	/**
	 * Current download task; it is read and replaced under this object's monitor.
	 */
	ZipDownloadTask handle;
	
	private String title = null, subtitle = null;
	
	private long timestamp, size;
	/**
	 * newName and newVersion, together with sizeHint, hold values that delete() copies into
	 * version, variant and size when the entry is stale.
	 */
	private String variant, version, newVersion, newName, names[],newNames[];
	private File infoFile, packFile;
	private int state;
	private boolean locked=false,stale=false;
	private long sizeHint;
	
	CacheEntry(DlManager manager, File directory, String variant, String version, String newNumberString, long size) {
		this.manager = manager;
		initWithName(directory, variant, version,newNumberString, size);
	}
	
	CacheEntry(DlManager manager, File directory, String variant, String[] names, String version, long size) {
		this.manager = manager;
		initWithNames(directory, variant, names, version, size);
	}
	
	/**
	 * Stale when the stored version or size differs from the request, or when the stored variant
	 * is not in names. Example: stored version "3", size 100 and variant "b", checked against
	 * names {"a","b"}, gives not stale for a request of "3" and 100, and stale for a request of
	 * size 120.
	 */
	CacheEntry(DlManager manager, File directory, String[] names, String newNumberString, long newSize) throws IOException {
		this(manager, directory);
		stale=!version.equals(newNumberString)||(size != newSize);
		int i;
		boolean containsNewName=false;
		for(i=0;i<names.length;i++){
			if(variant.equals(names[i])){
				containsNewName=true;
				break;
			}
		}
		if(!stale) stale|=!containsNewName;
		sizeHint=newSize;
		newName=newNumberString;
		newVersion=null;
		newNames=names;
		if ((state==1 || state==2) && stale) {
			delete();
			initWithNames( directory.getParentFile(), directory.getName(), names, newNumberString, newSize);
		}
	}
	
	/**
	 * A missing or short info file throws IOException, and callers use that to discard the
	 * directory. State becomes 0 when the recorded pack file exists and 3 otherwise.
	 */
	CacheEntry(DlManager manager, File directory) throws IOException {
		this.manager = manager;
		this.directory = directory;
		infoFile = new File(directory, DlManager.kInfoFilename);
		readInfo();
		if (packFile.exists()) {
			state = 0;
		} else {
			state = 3;
		}
	}
	
	/**
	 * Uses the same staleness test as the list form, but against a single expected variant.
	 */
	CacheEntry(DlManager manager, File directory, String newVersion, String newNumberString, long newSize) throws IOException {
		this(manager, directory);
		stale=!variant.equals(newVersion)||!version.equals(newNumberString)||(size != newSize);
		sizeHint=newSize;
		newName=newNumberString;
		this.newVersion=newVersion;
		if ((state==1 || state==2) && stale) {
			delete();
			initWithName(directory.getParentFile(), directory.getName(), newVersion, newNumberString, newSize);
		}
	}
	
	public static String eventName(int articleNumber) {
		return "pdfZipEvent-"+articleNumber;
	}
	
	public void selectName(int index) {
		if(names!=null && index<names.length) variant=names[index];
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setLocked(boolean value){
		locked=value;
	}
	
	void setState(int s) {
		state=s;
	}
	
	/**
	 * The task is paused under the lock but reported to manager.onFinished outside it, so this
	 * monitor is not held while the manager's synchronized method runs. Returns whether the
	 * directory was removed, or true when there is no directory.
	 */
	public boolean delete() {
		ZipDownloadTask h;
		synchronized (this) {
			if(directory==null) return true;
			h = handle;
			if (h != null) {
				h.pause();
			}
		}
		if (h != null) {
			manager.onFinished(h);
		}
		synchronized (this) {
		handle = null;
		boolean retval = DlManager.deleteRecursive(directory);
		// Applies the staged values, so a later writeInfo records the new version, variant and
		// size.
		if(stale){
			size=sizeHint;
			version=newName;
			variant=newVersion;
			stale=false;
		}
		EventPoster.post("evZipDirRemoved",this);
		return retval;
		}
	}
	
	/**
	 * Reuses the existing task unless it is paused. For a paused task the directory is wiped and a
	 * fresh task starts at state 0. If the directory cannot be removed, for example because it is
	 * already gone, the paused task is returned as is.
	 */
	public synchronized Download openHandle(boolean backgroundOk) {
		if (handle == null) {
			handle = new ZipDownloadTask(manager, this, backgroundOk);
		}
		if (handle.isPaused() && directory!=null && DlManager.deleteRecursive(directory)) {
			state = 0;
			handle = null;
			handle = new ZipDownloadTask(manager, this, backgroundOk);
		}
		return handle;
	}
	
	public File getDirectory() {
		return directory;
	}
	
	public synchronized int scaledProgress(int n) {
		// state 0 reports no progress, state 3 the full scale
		if (state == 0) {
			return 0;
		}
		if (state == 3) {
			return n;
		}
		// Integer scaling, for example progress 250 of max 1000 with n 100 gives 25.
		if(handle!=null) return handle.getProgress() * n / handle.getMax();
		return 0;
	}
	
	public synchronized Download getHandle() {
		return handle;
	}
	
	public String getEventName() {
		return eventName(getNumber());
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String[] getNames() {
        return names;
    }
	
	public String getName() {
		return directory.getName();
	}
	
	public File getCacheDir() {
		return new File(directory,"cache");
	}
	
	/**
	 * Example: "1234.preview.zip" fails the first parse, drops its 12-character suffix and gives
	 * 1234. A non-numeric name gives -1.
	 */
	public int getNumber() {
		try {
            return Integer.parseInt(getName());
        } catch (Throwable t) {//names of preview entries end with ".preview.zip"
			try{
				String nameWithoutSuffix=getName();
				nameWithoutSuffix=nameWithoutSuffix.substring(0,nameWithoutSuffix.length()-12);
				return Integer.parseInt(nameWithoutSuffix);
			}catch(Throwable t2){}
        }
        return -1;
	}
	
	public int getState() {
        return state;
    }
	
	public long getTimestamp() {
        return timestamp;
    }
	
	public String getVariant() {
		return variant;
	}
	
	public File getPackFile() {
        return packFile;
    }
	
	public long getSize() {
        return size;
    }
	
	public boolean isPreview() {
        return getName().endsWith(".preview.zip");
    }
	
	public boolean isLocked() {
		return locked;
	}
	
	public File[] listEntries() {
		return directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !name.equals(DlManager.kInfoFilename);
			}
		});
	}
	
	/**
	 * Keeps the directory and its files, and only drops the task and resets state to 0.
	 */
	void release() {
		ZipDownloadTask h;
		synchronized (this) {
			h = handle;
		}
		manager.onFinished(h);
		synchronized (this) {
			handle = null;
			state = 0;
		}
	}
	
	/**
	 * Field order must match writeInfo: pack file name, variant, version, timestamp, size.
	 */
	void readInfo() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(infoFile));
		packFile = new File(directory, in.readUTF());
		variant = in.readUTF();
		version = in.readUTF();
		timestamp = in.readLong();
		size = in.readLong();
		in.close();
	}
	
	/**
	 * Places the entry at directory/variant; with a null directory these paths stay unset. The
	 * parameter called version becomes variant, newName becomes version, and names is cleared so
	 * selectName does nothing.
	 */
	void initWithName(File directory, String variant, String version, String newName, long size) {
		state = 0;
		if(directory!=null){
			this.directory = new File(directory, variant);
			packFile = new File(this.directory, DlManager.kPackFilename);
			infoFile = new File(this.directory, DlManager.kInfoFilename);
		}
		this.variant = version;
		this.names =null;
		this.version = newName;
		this.size = size;
	}
	
	void initWithNames(File directory, String variant, String[] names, String version, long extractionSize) {
		state = 0;
		if(directory!=null){
			this.directory = new File(directory, variant);
			packFile = new File(this.directory, DlManager.kPackFilename);
			infoFile = new File(this.directory, DlManager.kInfoFilename);
		}
		this.variant = null;
		this.names=names;
		this.version = version;
		this.size = extractionSize;
	}
	
	/**
	 * Creates the directory and, at state 0, an empty pack file, then overwrites the info file.
	 * Any failure escapes unwrapped through rethrow.
	 */
	void writeInfo() {
		try {
			if (!directory.exists()) {
				directory.mkdir();
			}
			if (state == 0 && !packFile.exists()) {
				packFile.createNewFile();
			}
			if (!infoFile.exists()) {
				infoFile.createNewFile();
			}
			DataOutputStream out = new DataOutputStream(new FileOutputStream(infoFile));
			out.writeUTF(packFile.getName());
			out.writeUTF(variant);
			out.writeUTF(version);
			out.writeLong(timestamp);
			out.writeLong(size);
			out.close();
		} catch (Throwable exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Because the cast to T is erased, a checked exception passes through without a throws clause.
	 * The RuntimeException return type lets callers write throw rethrow(exc).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
