/*
 * Singleton that owns a zip cache folder named .zips under the base directory and a queue of cache
 * entries ordered by timestamp. init builds a fresh instance and replaces any earlier one.
 * initWithPrimaryStorage switches to FallbackDlManager when no writable volume exists. openEntry
 * and openEntryWithNames look first at the active entry, then the queue, then an existing
 * directory, and otherwise create a new entry. Entries report finished tasks through onFinished,
 * which drops them and advances the queue under the instance monitor.
 */
package com.obnomex.util.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DlManager {
    public static boolean debug;
    /**
     * A single shared background thread, exposed through getExecutor.
     */
    static ExecutorService executor=Executors.newSingleThreadExecutor();
	private static DlManager instance = null;
    static final String kPackFilename = "_pack_";
    static final String kInfoFilename = "_zdlinfo_";
    private LinkedList<CacheEntry> entries;
    private Context context;
    private ConnectivityManager connectivity;
    private File cacheDir;
    private CacheEntry active = null;

    /**
     * Depth-first delete. The result reflects only the top directory, so a failed nested delete
     * shows up as false there. A missing path, a plain file or any thrown error also gives false.
     */
    public static boolean deleteRecursive(File dir) {
        try {
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i=0;i<files.length;i++) {
                        File file = files[i];
                        if (file.isDirectory()) {
                            deleteRecursive(file);
                        } else {
                            file.delete();
                        }
                    }
                }
                return dir.delete();
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    // ------------------------------------------------------------
	// global
	// ------------------------------------------------------------
	
	public static DlManager getInstance() {
		return instance;
	}

    public static Executor getExecutor(){
        return executor;
    }

    /**
     * A failed initial load is only logged. entries stays null, so the next openEntry retries the
     * load through loadEntries.
     */
    public static void init(Context context, File baseDir) {
		if (context == null) {
			throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		}
		if (baseDir == null) {
			throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");
		}
		if (debug) Log.i("DlManager", "init(...)");
		if (instance != null) {
			if (debug) Log.i("DlManager", "clear old instance");
			instance.reset();
			instance = null;
			System.gc();
		}
    	DlManager obj = new DlManager();
		obj.context = context;
		obj.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		obj.cacheDir = new File(baseDir, ".zips");
		if (obj.loadEntries()) {
			if (debug) Log.e("DlManager", "Failed to initialize at start, will try later");
		}
		instance = obj;
    }
	
	/**
	 * The fallback has no cache directory and never loads entries.
	 */
	public static void initWithPrimaryStorage(Context context, StorageManager.StorageVolume pe) {
		if(pe==null || !pe.isWritable()){
			if (debug) Log.i("DlManager", "initWithPrimaryStorage( no accessible primary storage )");
			if (instance != null) {
				if (debug) Log.i("DlManager", "clear old instance");
				instance.reset();
				instance = null;
				System.gc();
			}
			DlManager obj = new FallbackDlManager();
			obj.context = context;
			obj.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			obj.cacheDir = null;
			instance = obj;
			return;
		}
		DlManager.init(context,pe.getDir());
	}
	
	public static boolean isIdle() {
		if (instance == null) {
			return true;
		}
		synchronized(instance) {
			return instance.active == null;
		}
	}
	
	static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	// ------------------------------------------------------------
	// private
	// ------------------------------------------------------------

	private synchronized boolean loadEntries() {
		// Returns true on failure. Reloads when nothing is loaded yet or the cache directory has
		// vanished. Unreadable directories are deleted, only entries reading state 2 are queued,
		// and the oldest timestamp goes first.
		if (entries == null || !cacheDir.exists()) {
			entries = new LinkedList<CacheEntry>();
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			try {
				File[] dirs = cacheDir.listFiles();
				for (int i=0;i<dirs.length;i++) {
					File dir = dirs[i];
					if (dir.isDirectory()) {
						try {
							CacheEntry entry = new CacheEntry(this, dir);
							if (entry.getState() == 2) {
								entries.add(entry);
							}
                        } catch(Exception exc) {
                            //try to delete damaged directories
                            deleteRecursive(dir);
                        }
					}
				}
				Collections.sort(entries, new Comparator<CacheEntry>() {
					public int compare(CacheEntry lhs, CacheEntry rhs) {
						// Compares by the sign of the difference; Collections.sort is stable, so
						// equal timestamps keep their listing order.
						if (lhs.getTimestamp() - rhs.getTimestamp() < 0)
							return -1;
						if (lhs.getTimestamp() - rhs.getTimestamp() > 0)
							return 1;
						return 0;
					}
				});
				if (entries.size()>0) {
					// Opening the head's handle gives the oldest entry a task.
					entries.getFirst().openHandle(true).isFinished();
				}
				return false;
			} catch (Exception exc) {
				entries = null;
				return true;
			}
		}
		return false;
	}
	
	private CacheEntry findEntry(String variantOrNumber) {
		for (CacheEntry entry : entries) {
			if (entry.getName().equals(variantOrNumber)) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Drops the finished entry and clears active if it was that entry. It then pops queue heads
	 * whose handle is not finished, stopping at the first one that reports finished, which stays
	 * at the front.
	 */
	synchronized void onFinished(Download handle) {
		entries.remove(handle.getEntry());
		if (active == handle.getEntry()) {
			active = null;
		}
		boolean b = false;
		while (entries.size()>0 && !b) {
			b |= entries.getFirst().openHandle(true).isFinished();
			if (!b) {
				entries.pollFirst();
			}
		}
	}
	
	// ------------------------------------------------------------
	// public
	// ------------------------------------------------------------
	
	public List<CacheEntry> readAllEntries() {
		List<CacheEntry> result = new ArrayList<CacheEntry>();
		try {
			File[] dirs = cacheDir.listFiles();
			for (int i=0;i<dirs.length;i++) {
				File dir = dirs[i];
				if (dir.isDirectory()) {
					try {
						CacheEntry entry = new CacheEntry(this, dir);
						result.add(entry);
					} catch (Exception exc) {
						//try to delete damaged directories
						deleteRecursive(dir);
					}
				}
			}
		} catch (Throwable exc) {
		}
		return result;
	}
	
	/**
	 * Example: name "42" with no active or queued match and no directory 42 creates a new entry at
	 * cacheDir/42. If that directory exists but is unreadable, it is deleted and a new entry takes
	 * its place. An IllegalStateException while reopening returns null instead.
	 */
	public synchronized CacheEntry openEntry(String name, String version, String newVersion, long extractionSize) {
		if (loadEntries()) {
			return null;
		}
		if (active != null && active.getName().equals(name)) {
			return active;
		}
		CacheEntry entry = findEntry(name);
		if (entry != null) {
			return entry;
		}
		File dir = new File(cacheDir, name);
		if (dir.exists()) {
			try {
				return new CacheEntry(this, dir, version,newVersion, extractionSize);
			} catch(IllegalStateException e){
				return null;
			} catch (Exception exc) {
				//try to delete damaged directories
				deleteRecursive(dir);
			}
		}
		try {
			return new CacheEntry(this, cacheDir, name, version,newVersion, extractionSize);
		} catch (Exception exc) {
			return null;
		}
	}

    /**
     * Same lookup order as openEntry, but entries carry a list of variant names instead of one.
     */
    public synchronized CacheEntry openEntryWithNames(String name, String[] names, String newVersion, long extractionSize) {
        if (loadEntries()) {
            return null;
        }
        if (active != null && active.getName().equals(name)) {
            return active;
        }
        CacheEntry entry = findEntry(name);
        if (entry != null) {
            return entry;
        }
        File dir = new File(cacheDir, name);
        if (dir.exists()) {
            try {
                return new CacheEntry(this, dir, names, newVersion, extractionSize);
            } catch(IllegalStateException e){
                return null;
            } catch (Exception exc) {
                //try to delete damaged directories
                deleteRecursive(dir);
            }
        }
        try {
            return new CacheEntry(this, cacheDir, name, names, newVersion, extractionSize);
        } catch (Exception exc) {
            return null;
        }
    }
	
	boolean isNetworkAvailable() {
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return (info!= null && info.isAvailable() && info.isConnected());
	}
	
	/**
	 * Before adding, drops the head when its state is neither 1 nor 3 and gives the new head a
	 * task. Returns the queue position: an entry already queued keeps its index, otherwise it is
	 * appended, so with 2 entries queued the result is 2.
	 */
	synchronized int enqueue(CacheEntry entry) {
        if (entries.size()>0 && entries.getFirst().getState() != 1 && entries.getFirst().getState() != 3) {
            entries.removeFirst();
            if (!entries.isEmpty()) {
                entries.getFirst().openHandle(true).isFinished();
            }
        }
		int n = entries.size();
		if (n > 0 && entries.contains(entry)) {
			return entries.indexOf(entry);
		}
		entries.add(entry);
		return n;
	}
	
	/**
	 * openHandle(false) creates a task for the old active entry if it had none, only to stop it.
	 */
	public synchronized void setActive(CacheEntry entry) {
		if (active != null) {
			active.openHandle(false).stop();
		}
		active = entry;
	}
	
	public void reset() {
    }
	
	/**
	 * Each stop is wrapped so that one failure does not halt the draining. The queue ends empty,
	 * while active stays set.
	 */
	public synchronized void stopAll() {
		if (active != null) {
			try {
				active.getHandle().stop();
			} catch (Throwable exc) {/* nop */}
		}
		while (!entries.isEmpty()) {
			try {
				CacheEntry entry = entries.pollFirst();
				if(entry.getHandle()!=null){
					entry.getHandle().stop();
				}
			} catch (Throwable exc) {/* nop */}
		}
	}
}
