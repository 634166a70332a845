package com.obnomex.util;

import android.content.Context;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: reading text files, sorting and cleaning display texts, formatting sizes and
 * progress.
 */
public class TextUtil {

	/** The whole file as UTF-8 text, or null when it cannot be read. */
	public static String readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Throwable t) {
			}
		}
	}

	public static String readString(File file) {
		return readFile(file);
	}

	public static String readText(File file) {
		return readFile(file);
	}

	public static String readTextFile(File file) {
		return readFile(file);
	}

	/** Compares texts of the current language, ignoring case but not accents. */
	public static Collator getCollator() {
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.SECONDARY);
		return collator;
	}

	public static Comparator<String> getStringComparator() {
		final Collator collator = getCollator();
		return new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return collator.compare(a, b);
			}
		};
	}

	/** One line of plain text: control characters and runs of white space become one space. */
	public static String sanitize(String s) {
		return s.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
	}

	/** For example 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024) return bytes + " B";
		double value = bytes / 1024.0;
		String[] units = {"KB", "MB", "GB", "TB"};
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/** Progress as a whole percentage, for example (250, 1000) gives "25%". */
	public static String formatProgress(int progress, int max) {
		int percent = max > 0 ? (int) (progress * 100L / max) : 0;
		return percent + "%";
	}

	/** HTML or marked-up text as plain text, entities decoded and white space collapsed. */
	public static String normalize(String html) {
		if (html == null) return null;
		return Html.fromHtml(html).toString().replace('\u00a0', ' ').replaceAll("[ \\t\\x0B\\f\\r]+", " ").trim();
	}

	/** Like normalize, and soft hyphens are dropped as well. */
	public static String normalizeText(String text) {
		if (text == null) return null;
		return normalize(text.replace("&shy;", "").replace("\u00ad", ""));
	}

	/** The text inside the first &lt;tag ...&gt;...&lt;/tag&gt; of html, or null. */
	public static String extractTag(String html, String tag) {
		if (html == null) return null;
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + "\\s*>",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		return m.find() ? m.group(2) : null;
	}

	/**
	 * The content of the meta element named name (&lt;meta name="..." content="..."&gt;), else the
	 * text of an element of that name; null when neither is there.
	 */
	public static String extractTagValue(String html, String name) {
		if (html == null) return null;
		Matcher m = Pattern.compile("<meta\\s+name=[\"']" + Pattern.quote(name) + "[\"']\\s+content=[\"']([^\"']*)[\"']",
				Pattern.CASE_INSENSITIVE).matcher(html);
		if (m.find()) return m.group(1);
		return extractTag(html, name);
	}

	/** The string resource named key, or key itself when the app has none of that name. */
	public static String loadText(Context context, String key) {
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : key;
	}
}
