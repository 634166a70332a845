package com.obnomex.p4p.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Icons that arrive after the first lookup are found by the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreTest {

	@Test
	public void iconsDownloadedLaterAreFound() throws Exception {
		File root = Files.createTempDirectory("media").toFile();
		MediaStore.init(new File(root, "issues"));
		assertNull(MediaStore.getInstance().getIcon("video", false));

		File icons = new File(root, "icons");
		icons.mkdirs();
		Files.write(new File(icons, "icons.json").toPath(),
				"[{\"media_type\":\"video\",\"icon\":\"video.png\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals("video", MediaStore.getInstance().getIcon("video", false).getType());
	}
}
