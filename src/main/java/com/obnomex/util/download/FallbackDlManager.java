/*
 * DlManager used without writable storage: it lists no entries, ignores stopAll, and opens
 * PdfZipEntry objects with no directory, returning null if construction throws.
 */
package com.obnomex.util.download;

import java.util.ArrayList;
import java.util.List;

public class FallbackDlManager extends DlManager {
	
	@Override
	public synchronized void stopAll() {
		
	}
	
	@Override
	public List<CacheEntry> readAllEntries() {
		return new ArrayList<>();
	}
	
	@Override
	public CacheEntry openEntry(String name, String variant, String version, long size) {
		try {
			return new PdfZipEntry(this, null, name, variant, version, size);
		} catch (Throwable ioexe) {
			return null;
		}
	}
	
	@Override
	public CacheEntry openEntryWithNames(String name, String[] names, String version, long size) {
		try {
			return new PdfZipEntry(this, null, name,names, version, size);
		} catch (Throwable ioexe) {
			return null;
		}
	}
}
