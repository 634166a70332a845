package com.obnomex.util;

/**
 * Number helpers for values that come as text.
 */
public class NumberUtil {

	/** The integer in s, or def when s is null or no integer. */
	public static int parseInt(String s, int def) {
		return ParseUtils.parseInt(s, def);
	}
}
