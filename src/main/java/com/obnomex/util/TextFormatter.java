package com.obnomex.util;

import android.text.Html;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small text helpers for labels: display text of optional values, a named field out of an
 * article body, and the percent text of a download.
 */
public class TextFormatter {

	/**
	 * Display text of an optional value: null gives "", other text is trimmed.
	 */
	public static String format(String text) {
		if (text == null) return "";
		return text.trim();
	}

	/**
	 * Returns the plain text of the first element named field in the markup body (for example
	 * &lt;Dachzeile&gt;...&lt;/Dachzeile&gt;, name matched case-insensitively), with inner tags and
	 * entities resolved, or null when the body has no such element.
	 */
	public static String extractField(String body, String field) {
		if (body == null || field == null) return null;
		Matcher m = Pattern.compile("<" + Pattern.quote(field) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(field) + "\\s*>",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(body);
		if (!m.find()) return null;
		return Html.fromHtml(m.group(2)).toString().trim();
	}

	/**
	 * Percent text of a progress, for example 40 of 200 gives "20%". A total of 0 or less gives
	 * "0%".
	 */
	public static String formatProgress(long current, long total) {
		long percent = total > 0 ? current * 100 / total : 0;
		return String.format(Locale.getDefault(), "%d%%", percent);
	}
}
