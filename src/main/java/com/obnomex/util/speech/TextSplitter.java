package com.obnomex.util.speech;

import java.util.ArrayList;
import java.util.List;

public class TextSplitter {

	/**
	 * Splits the text at line breaks and dots; parts longer than 3000 characters
	 * are cut at the first space after each 3000 characters
	 */
	public static List<String> split(String text) {
		// Null input gives an empty list.
		if (text == null) return new ArrayList<String>();
		List<String> finalList = new ArrayList<String>();
		// Splitting drops the dots and line breaks, and empty parts between them stay in the list.
		for (String sp : text.split("\\n|\\.")) {
			if (sp.length() <= 3000) {
				finalList.add(sp);
			} else {
				int l = sp.length();
				// Rounds up: 7000 characters give 3 pieces.
				int count = l / 3000 + (l % 3000 == 0 ? 0 : 1);
				int i = 1;
				// Pieces are cut at the first space after each 3000 characters, so a piece can run
				// longer than 3000.
				int lastIndex = sp.indexOf(" ", 3000);
				if (lastIndex < 0) {
					lastIndex = l;
				}
				int beginIndex = 0;
				while (i <= count) {
					finalList.add(sp.substring(beginIndex, lastIndex));
					int dummy = lastIndex;
					lastIndex = lastIndex + 3000;
					int indexOfDot = lastIndex < l ? sp.indexOf(" ", lastIndex) : l;
					lastIndex = indexOfDot >= 0 ? indexOfDot : l;
					i++;
					beginIndex = dummy;
				}
			}
		}
		return finalList;
	}

}
