/*
 * Tests whether an issue passes, and gives a string array of places for it.
 */
package com.obnomex.p4p.catalog;

public interface IssueFilter {
	String[] getPlaces(Issue f);

	boolean accepts(Issue f);
}
