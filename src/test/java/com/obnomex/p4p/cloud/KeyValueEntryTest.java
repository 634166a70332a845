package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obnomex.p4p.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An entry whose value is null comes back from its stored JSON instead of being lost. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class KeyValueEntryTest {

    @Test
    public void entryWithoutValueSurvivesItsJson() {
        KeyValueEntry stored = new KeyValueEntry(null, "bmp_12_3", null, true);

        KeyValueEntry back = KeyValueEntry.fromJson(stored.toJson());

        assertNotNull(back);
        assertEquals("bmp_12_3", back.getKey());
        assertNull(back.getValue());
    }
}
