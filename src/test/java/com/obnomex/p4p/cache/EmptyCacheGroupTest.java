package com.obnomex.p4p.cache;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyCacheGroupTest {
    @Test
    public void transientBitmapIsNotStored() {
        EmptyCacheGroup group = new EmptyCacheGroup();
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        assertNull(group.addTransientBitmap(bitmap, 3));
        assertNull(group.addBitmap(bitmap, 3));
    }
}
