package com.obnomex.util.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Read-aloud queues an article sentence by sentence; overlong sentences are cut at spaces. */
public class TextSplitterTest {

	@Test
	public void splitsAtDotsAndLineBreaks() {
		assertEquals(Arrays.asList("Erster Satz", " Zweiter Satz", "Neue Zeile"),
				TextSplitter.split("Erster Satz. Zweiter Satz\nNeue Zeile"));
	}

	@Test
	public void cutsAnOverlongSentenceAtSpacesWithoutLosingText() {
		StringBuilder b = new StringBuilder();
		while (b.length() < 7000) b.append("wort ");
		String sentence = b.toString();
		List<String> parts = TextSplitter.split(sentence);
		assertEquals(3, parts.size());
		assertEquals(sentence, parts.get(0) + parts.get(1) + parts.get(2));
		assertTrue(parts.get(0).length() >= 3000 && parts.get(1).startsWith(" "));
	}
}
