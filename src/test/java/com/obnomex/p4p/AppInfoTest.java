package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The semicolon-separated device info reaches the server as it is, in the URL and in a form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppInfoTest {

	@Test
	public void deviceInfoIsSentUnescaped() {
		ClientSettings.switchAccount(App.getInstance(), "account-1");
		AppInfo info = App.getInstance().getStorage();
		String device = info.getDeviceModelInfo();
		assertTrue(device.contains(";"));

		Uri uri = info.appendAppParams(Uri.parse("http://127.0.0.1/msg/inappmsg/get"));
		assertEquals(device, uri.getQueryParameter("device_version"));

		assertEquals(device, info.putAppParams(new HashMap<String, String>()).get("device_version"));
	}
}
