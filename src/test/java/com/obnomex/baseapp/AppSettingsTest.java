package com.obnomex.baseapp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void baseUrlPlaceholderPointsAtTheGivenServer() throws Exception {
        AppSettings s = AppSettings.parse(new JSONObject("{\"aboUrl\":\"{base}/abo\",\"timeout\":30,\"appKey\":\"k\"}"), "http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9/abo", s.aboUrl);
        assertEquals(30, s.timeout);
        assertEquals("k", s.appKey);
    }
}
