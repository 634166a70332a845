/*
 * Stores page bitmaps as PNG files in one directory and indexes them purely by file name. Each
 * name encodes the type char, book id, group id, timestamp and variant in base 36, plus a save
 * time for transient files. load scans the directory into a flat list and CacheGroups keyed by
 * group id, while findGroup builds a separate group for one name prefix. getInstance returns null
 * until initCache has run.
 */
package com.obnomex.p4p.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class PageCache {

	private static char[] typeCharCache;

	/*
	 * General methods
	 */

	public static String buildName(int bookId, int groupId, long timestamp,
			int variant) {
		// Example: bookId 10, groupId 35, timestamp 36 and variant 1 give ".a_z_10_1".
		return String.format(format, Integer.toString(bookId, 36),
				Integer.toString(groupId, 36), Long.toString(timestamp, 36),
				Integer.toString(variant, 36));
	}

	public static String buildPrefix(int bookId, int groupId, long timestamp) {
		// The empty variant leaves a trailing underscore, as in ".a_z_10_", so a startsWith match
		// cannot run on into a longer timestamp.
		return String.format(format, Integer.toString(bookId, 36),
				Integer.toString(groupId, 36), Long.toString(timestamp, 36), "");
	}

	public static String buildTimestampedName(int bookId, int groupId,
											  long timestamp, int variant) {
		// Current time in units of 1024 ms, truncated to int, used as the fifth field; transient
		// saves made in different units get different names.
		int current = (int) (System.currentTimeMillis() >> 10);
		return String.format(tempformat, Integer.toString(bookId, 36),
				Integer.toString(groupId, 36), Long.toString(timestamp, 36),
				Integer.toString(variant, 36), Integer.toString(current, 36));
	}

	public static PageCache getInstance() {
		return instance;
	}

	static Point computeScaledSize(double origw, double origh, int pixelsize,
								   int bytesize) {
		// want w * h * pixelsize <= bytesize, keeping origw / origh

		// => neww = sqrt((bytesize/pixelsize) * (origw/origh))
		// => newh = neww * origh / origw

		double k = Math.sqrt(bytesize * origw / (pixelsize * origh));
		// Example: a 2000x1000 image at 4 bytes per pixel with 204800 bytes gives k = sqrt(102400)
		// = 320, so 320x160, exactly 204800 bytes.
		int neww = (int) Math.round(k), newh = (int) Math.round(origh
				* k / origw);
		return new Point(neww, newh);
	}

	/*
	 * Static properties
	 */

	protected static Hashtable<Character, Class<? extends CacheEntry>> typeRegistry = new Hashtable<Character, Class<? extends CacheEntry>>();

	private static final String format = ".%1$s_%2$s_%3$s_%4$s",
	// format for regular entries
	tempformat = format + "_%5$s"; // format for transient entries

	/* public API */

	public static String[] namesForAllTypes(String base) {
		int count = getTypeChars().length;
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			// Swaps base's first char for each type char, so one name yields the matching name for
			// every entry type.
			result[i] = getTypeChars()[i] + base.substring(1);
		}
		return result;
	}

	protected static PageCache instance;

	/*
	 * Members
	 */

	protected int maxBytes;
	protected HashMap<Integer, CacheGroup> groupsById;
	protected Vector<CacheEntry> entries;
	protected File directory;

	protected PageCache() {
	}

	/* static */

	public static char[] getTypeChars() {
		// Built once on the first call, with '.' first and then the registry keys in Hashtable
		// order; types registered afterwards are not included.
		if (typeCharCache == null) {
			typeCharCache = new char[typeRegistry.size() + 1];
			typeCharCache[0] = '.';
			int i = 1;
			Enumeration<Character> keys = typeRegistry.keys();
			while (keys.hasMoreElements()) {
				typeCharCache[i] = keys.nextElement();
				i++;
			}
		}
		return typeCharCache;
	}

	public static boolean initBookmarkCache(Context context) {
		// Bookmark cache: a ".bookmarks" directory under the app's external files directory, with
		// a 200 KiB pixel budget per bitmap.
		return initCache(context.getExternalFilesDir(null), ".bookmarks",
				200 * 1024);
	}

	public static boolean initCache(File parent, String name, int maxsize) {
		instance = new PageCache();
		return instance.openDirectory(parent, name, maxsize);
	}

	/* instance */

	protected CacheEntry createEntry(File f) {
		try {
			// For a char other than '.', the registered class needs a public (File, PageCache)
			// constructor. An unregistered char, an unparseable name or a failing constructor
			// returns null, so callers skip the file.
			char chr = f.getName().charAt(0);
			if (chr != '.') {
				return typeRegistry.get(chr)
						.getConstructor(File.class, PageCache.class)
						.newInstance(f, this);
			} else {
				return new DefaultCacheEntry(f, this);
			}
		} catch (Throwable t) {
			return null;
		}
	}

	public boolean openDirectory(File parent, String name, int maxsize) {
		this.maxBytes = maxsize;
		directory = new File(parent, name);
		if (!directory.exists()) {
			return directory.mkdirs();
		} else {
			return true;
		}
	}

	public boolean reload() {
		return load(null);
	}

	/**
	 * load meta-information about cached files
	 */
	public boolean load(AppState state) {
		try {
			// Both indexes are replaced before scanning, so a failure partway through leaves them
			// partly filled while load returns false.
			entries = new Vector<CacheEntry>();
			groupsById = new HashMap<Integer, CacheGroup>();
			File[] files = directory.listFiles();
			Arrays.sort(files, new Comparator<File>() {
				/**
				 * compare last modified
				 */
				public int compare(File lhs, File rhs) {
					return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
				}
			});
			for (int i = 0; i < files.length; i++) {
				CacheEntry ce = createEntry(files[i]);
				if (ce != null) {
					entries.add(ce);
					// Groups are keyed by group id alone, so a new group takes its book id and
					// date from the newest file seen for it.
					CacheGroup g = groupsById.get(ce.getGroupId());
					if (g == null) {
						g = new CacheGroup(this, ce.getBookId(),
								ce.getGroupId(), ce.getTimestamp());
						groupsById.put(ce.getGroupId(), g);
					}
					g.addEntry(ce);
				}
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public CacheGroup findGroup(String preview) {
		try {
			// The first three name fields must parse as base 36; otherwise the whole lookup
			// returns null.
			String filename = preview.substring(1);
			String[] parts = filename.split("_");
			int bookId = Integer.parseInt(parts[0], 36), groupId = Integer
					.parseInt(parts[1], 36);
			final Date date = new Date(Long.parseLong(parts[2], 36));
			CacheGroup g = new CacheGroup(this, bookId, groupId, date);
			final String[] prefixes = namesForAllTypes(preview);
			// Matches names starting with preview under any type char; this group is never put in
			// groupsById.
			File[] results = directory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					for (int i = 0; i < prefixes.length; i++) {
						if (filename.startsWith(prefixes[i])) {
							return true;
						}
					}
					return false;
				}
			});
			for (int i = 0; i < results.length; i++) {
				CacheEntry e = createEntry(results[i]);
				if (e != null) {
					// Only default-type entries fill entries and variantIds; other types go only
					// to their per-type list.
					if (e.getType() == '.') {
						g.entries.add(e);
						if (!e.isTransient()) {
							g.variantIds.add(e.getVariant());
						}
					} else {
						g.entriesByType.get(e.getType()).add(e);
					}
				}
			}
			return g;
		} catch (Throwable t) {
			return null;
		}
	}

	public CacheEntry saveBitmap(Bitmap bi, int bookId, int groupId,
			long timestamp, int variant) {
		String name = buildName(bookId, groupId, timestamp, variant);
		return writeBitmap(bi, name);
	}

	public CacheEntry writeBitmap(Bitmap bi, String name) {
		FileOutputStream out = null;
		try {
			File f = new File(directory, name);
			// A null bitmap yields an empty placeholder file, or keeps an existing one, plus an
			// entry for it.
			if (bi == null) {
				if (!f.exists())
					f.createNewFile();
				CacheEntry result = new DefaultCacheEntry(f, this);
				return result;
			}
			out = new FileOutputStream(f);
			// check size
			if (bi.getWidth() * bi.getHeight() * 4 > maxBytes) {
				// re-scale so everything is alright
				Point newSize = computeScaledSize(bi.getWidth(),
						bi.getHeight(), 4, maxBytes);
				bi = Bitmap.createScaledBitmap(bi, newSize.x, newSize.y, true);
			}
			bi.compress(Bitmap.CompressFormat.PNG, 100, out);
			CacheEntry result = new DefaultCacheEntry(f, this);
			return result;
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				// out is null on the placeholder path or if opening failed; the resulting
				// exception is swallowed.
				out.close();
			} catch (Throwable t) {
			}
		}
	}

	public CacheEntry saveTransient(Bitmap bi, int bookId, int groupId,
			long timestamp, int variant) {
		String name = buildTimestampedName(bookId, groupId, timestamp, variant);
		CacheEntry result = writeBitmap(bi, name);
		if (result != null){
			result.transientFlag = true;
		}
		return result;
	}

	/**
	 * Hook that CacheGroup calls after each change; empty here.
	 */
	public void onChanged() {
	}

	public boolean deleteEntry(CacheEntry entry) {
		try {
			return entry.file.delete();
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean removeGroup(int groupId) {
		CacheGroup g = groupsById.get(groupId);
		if (g != null) {
			// Deletes each file of the group and drops it from the flat list, then forgets the
			// group.
			Iterator<CacheEntry> itr = g.getEntries().iterator();
			while (itr.hasNext()) {
				CacheEntry e = itr.next();
				entries.remove(e);
				deleteEntry(e);
			}
			groupsById.remove(groupId);
			return true;
		} else {
			return false;
		}
	}

	private LinkedList<CacheEntry> pendingEntries = new LinkedList<CacheEntry>();
}
