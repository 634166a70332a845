/*
 * Directory-less cache entry used by FallbackDlManager. It keeps its name in a field, reports
 * state 0 and zero progress, has no files, and ignores state changes, name selection and deletion.
 * Each openHandle call returns a new inert handle whose progress is 0 out of 1000 and which never
 * reports finished.
 */
package com.obnomex.util.download;

import java.io.File;

class PdfZipEntry extends CacheEntry {
	
	/**
	 * Holds the name because the directory is null, so the inherited getName, which reads the
	 * directory, cannot be used.
	 */
	String entryName;
	
	PdfZipEntry(DlManager manager, File directory, String newName, String newVersion, String newNumber, long sizeHint) {
		super(manager, directory, newName, newVersion, newNumber, sizeHint);
		entryName=newName;
	}
	
	PdfZipEntry(DlManager manager, File directory, String newName, String[] newNames, String newNumber, long newSize) {
		super(manager, directory, newName,newNames, newNumber, newSize);
		entryName=newName;
	}

	public static String eventName(int articleNumber) {
		return "pdfZipEvent-"+articleNumber;
	}
	
	@Override
	public void selectName(int index) {
	}
	
	@Override
	void setState(int s) {
	}
	
	@Override
	public synchronized boolean delete() {
		// There is nothing on disk to remove, so deletion always reports success.
		return true;
	}
	
	@Override
	public synchronized Download openHandle(boolean b) {
        return new Download() {
			@Override
			public void addObserver(DownloadObserver o) {
				
			}
			@Override
			public int getProgress() {
				return 0;
			}
			@Override
			public boolean isFinished() {
				return false;
			}
			@Override
			public void setProgressListener(ProgressListener pl) {
				
			}
			@Override
			public CacheEntry getEntry() {
				return PdfZipEntry.this;
			}
			@Override
			public int getMax() {
				return 1000;
			}
			@Override
			public void stop() {
				
			}
		};
    }
	
	@Override
	public synchronized int scaledProgress(int n) {
		return 0;
	}
	
	@Override
	public synchronized Download getHandle() {
		return null;
	}
	
	@Override
	public String getEventName() {
        return eventName(getNumber());
    }
	
	@Override
	public String getName() {
		return entryName;
	}
	
	@Override
	public File getCacheDir() {
		return null;
	}
	
	/**
	 * Example: "17.preview.zip" gives 17, and "abc" gives -1.
	 */
	@Override
	public int getNumber() {
		try {
            return Integer.parseInt(getName());
        } catch (Throwable t) {
			try{
				String nameWithoutSuffix=getName();
				nameWithoutSuffix=nameWithoutSuffix.substring(0,nameWithoutSuffix.length()-12);
				return Integer.parseInt(nameWithoutSuffix);
			} catch(Throwable t2){}
		}
        return -1;
	}
	
	@Override
	public int getState() {
        return 0;
    }
	
	@Override
	public boolean isPreview() {
        return getName().endsWith(".preview.zip");
    }
	
	@Override
	public File[] listEntries() {
		return new File[0];
	}
}
