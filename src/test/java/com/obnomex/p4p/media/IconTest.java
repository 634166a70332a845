package com.obnomex.p4p.media;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An icon whose position the manifest spells in another way is still drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class IconTest {

	@Test
	public void unknownPositionStillDraws() throws Exception {
		File dir = Files.createTempDirectory("icons").toFile();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "video.png"))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Icon icon = new Icon(new JSONObject("{\"media_type\":\"video\",\"position\":\"Top-Left\",\"icon\":\"video.png\"}"), dir);
		Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		assertTrue(icon.draw(canvas, new RectF(0, 0, 20, 20), 1f));
	}
}
