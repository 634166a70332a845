/*
 * Turns a cache file's name into an entry's fields. The first character is the type char. The rest
 * splits on underscores into base-36 book id, group id, millisecond timestamp and variant, and an
 * optional fifth field marks a transient copy. Subclass constructors reach parseFileName through
 * the protected constructor.
 */
package com.obnomex.p4p.cache;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class CacheEntry {

	protected File file;
	protected PageCache cache; // should we keep that here?
	protected int bookId;
	protected int groupId;
	protected int variant;
	/**
	 * Holds the fifth field of a transient name, because variant is later reset from the fourth
	 * field.
	 */
	protected int variantCopy = 0;
	protected int year, month, weekday, dayOfMonth;
	protected boolean transientFlag = false;
	protected Date timestamp;
	protected char typeChar = '.';

	public CacheEntry() {
	}

	protected int getPlainPartCount() {
		return 4;
	}

	protected int getTempPartCount() {
		return 5;
	}

	protected CacheEntry(File f, PageCache context) {
		parseFileName(f, context);
	}

	public boolean isTransient() {
		return transientFlag;
	}

	public File getFile() {
		return file;
	}

	public int getBookId() {
		return bookId;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getVariant() {
		return variant;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public char getType() {
		return typeChar;
	}

	void parseFileName(File f, PageCache context) {
		this.file = f;
		this.typeChar = f.getName().charAt(0);
		this.cache = context;
		String encodedName = f.getName();
		String filename = encodedName.substring(1);
		String[] parts = filename.split("_");
		// Example: ".a_z_10_1" gives four parts and a plain entry; five parts make it transient;
		// any other count throws, as do fields that are not base 36.
		if (parts.length == getPlainPartCount()) {
			this.transientFlag = false;
		} else if (parts.length == getTempPartCount()) {
			this.transientFlag = true;
			this.variantCopy = this.variant = Integer.parseInt(parts[4], 36);
		} else {
			throw new IllegalArgumentException();
		}

		this.bookId = Integer.parseInt(parts[0], 36);
		this.groupId = Integer.parseInt(parts[1], 36);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(parts[2], 36));
		this.timestamp = c.getTime();
		this.year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, and all date fields use the default time zone.
		this.month = c.get(Calendar.MONTH);
		this.weekday = c.get(Calendar.DAY_OF_WEEK);
		this.dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		this.variant = Integer.parseInt(parts[3], 36);
	}
}
