package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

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

	@Test
	public void aDeviceBoundFileStillReadsAfterASystemUpdateButNotOnAnotherDevice() throws Exception {
		String path = new File(Files.createTempDirectory("cf").toFile(), "bundles").getPath();
		CacheFile out = new CacheFile(path, new byte[]{1, 2, 3});
		out.setHardwareEnc(true);
		out.setString(1, "de");
		assertTrue(out.save());

		ShadowBuild.setFingerprint("vendor/device/device:16/BP2A/2:user/release-keys");
		CacheFile updated = new CacheFile(path, new byte[]{1, 2, 3});
		updated.setHardwareEnc(true);
		assertTrue(updated.load());
		assertEquals("de", updated.getString(1));

		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
		CacheFile elsewhere = new CacheFile(path, new byte[]{1, 2, 3});
		elsewhere.setHardwareEnc(true);
		assertFalse(elsewhere.load());
	}
}
