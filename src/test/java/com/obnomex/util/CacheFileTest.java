package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

	@Test
	public void slotsSurviveSaveAndLoad() throws Exception {
		String path = new File(Files.createTempDirectory("cf").toFile(), "settings").getPath();
		CacheFile out = new CacheFile(path, new byte[]{1, 2, 3});
		out.setString(11, "app-id");
		out.setBin(2, new byte[]{9, 8});
		assertTrue(out.save());

		CacheFile in = new CacheFile(path, new byte[]{1, 2, 3});
		assertTrue(in.load());
		assertEquals("app-id", in.getString(11));
		assertArrayEquals(new byte[]{9, 8}, in.getBin(2));
		assertEquals(9, in.getBinAsStream(2).readByte());
	}

	@Test
	public void anotherKeyReadsNothing() throws Exception {
		String path = new File(Files.createTempDirectory("cf").toFile(), "settings").getPath();
		CacheFile out = new CacheFile(path, new byte[]{1, 2, 3});
		out.setString(1, "de");
		assertTrue(out.save());

		CacheFile in = new CacheFile(path, new byte[]{3, 2, 1});
		assertFalse(in.load());
		assertNull(in.getString(1));
	}
}
