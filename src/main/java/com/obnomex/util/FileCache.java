package com.obnomex.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Named texts kept in files (legal pages, price lists, message texts, HTML files), each with the
 * server's modified date and, where given, the language it was fetched for. A text is outdated
 * when it is missing, has another language or is older than the server's date.
 */
public class FileCache {

	private final File dir;

	public FileCache(Context context) {
		this.dir = new File(context.getFilesDir(), "filecache");
		dir.mkdirs();
	}

	private File fileOf(String name) {
		try {
			return new File(dir, URLEncoder.encode(name, "UTF-8"));
		} catch (Exception e) {
			return new File(dir, Integer.toHexString(name.hashCode()));
		}
	}

	private File metaOf(String name) {
		return new File(fileOf(name).getPath() + ".meta");
	}

	/** The stored text, or null when there is none. */
	public synchronized String getContent(String name) {
		File f = fileOf(name);
		return f.isFile() ? TextUtil.readFile(f) : null;
	}

	public String get(String name) {
		return getContent(name);
	}

	public boolean isOutdated(String name, Date modified) {
		return isOutdated(name, modified, null);
	}

	/** A missing modified date only asks for the text to be there in the given language. */
	public synchronized boolean isOutdated(String name, Date modified, String language) {
		if (!fileOf(name).isFile()) return true;
		String meta = TextUtil.readFile(metaOf(name));
		if (meta == null) return true;
		String[] parts = meta.split("\n", -1);
		if (language != null && (parts.length < 2 || !language.equals(parts[1]))) return true;
		if (modified == null) return false;
		return ParseUtils.parseLong(parts[0], 0) < modified.getTime();
	}

	public void put(String name, String content, Date modified) {
		put(name, content, modified, null);
	}

	/** Stores the text with its date and language; false when it could not be written. */
	public synchronized boolean put(String name, String content, Date modified, String language) {
		if (content == null) return false;
		String meta = (modified != null ? modified.getTime() : 0) + "\n" + (language != null ? language : "");
		if (write(fileOf(name), content) && write(metaOf(name), meta)) return true;
		remove(name);
		return false;
	}

	public void store(String name, String content, Date modified) {
		put(name, content, modified, null);
	}

	public synchronized void remove(String name) {
		fileOf(name).delete();
		metaOf(name).delete();
	}

	private static boolean write(File f, String text) {
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
