package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The force-update check asks for an update when compareVersionStrings(minVersion, installed) is -1. */
public class VersionUtilTest {

	@Test
	public void aNewerMinimumVersionAsksForAnUpdate() {
		assertEquals(-1, VersionUtil.compareVersionStrings("2.1.0", "2.0.9"));
		assertEquals(-1, VersionUtil.compareVersionStrings("3", "2.9.9"));
		assertEquals(-1, VersionUtil.compareVersionStrings("4.10", "4.9.1"));
	}

	@Test
	public void theSameOrAnOlderMinimumVersionDoesNot() {
		assertEquals(0, VersionUtil.compareVersionStrings("4.1", "4.1.0"));
		assertEquals(1, VersionUtil.compareVersionStrings("4.0.3", "4.1"));
	}

	@Test
	public void anUnsetMinimumVersionDoesNotAskForAnUpdate() {
		assertEquals(1, VersionUtil.compareVersionStrings("", "4.1"));
	}
}
