package com.obnomex.util;

/**
 * Lenient parsing of numbers and flags from strings: null, empty or malformed input gives the
 * default.
 */
public class ParseUtils {

	public static int parseInt(String s, int def) {
		if (s == null) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long parseLong(String s, long def) {
		if (s == null) return def;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "1" and "true" (any case) are true, "0" and "false" are false. */
	public static boolean parseBoolean(String s, boolean def) {
		if (s == null) return def;
		s = s.trim();
		if (s.equals("1") || s.equalsIgnoreCase("true")) return true;
		if (s.equals("0") || s.equalsIgnoreCase("false")) return false;
		return def;
	}
}
