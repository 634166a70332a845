package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start goes on only when the config was made for the installed version (the manifest's 1.0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppVersionGateTest {

	/** An app whose config was made for another version than the installed one. */
	static class OutdatedApp extends TestApp {
		void attachTo(Context base) {
			attachBaseContext(base);
		}

		@Override
		protected AppConfig createConfig() {
			return new AppConfig("test.app", "2.0", "Test", "cache-key", rootUrl, rootUrl, rootUrl, rootUrl, 60,
					rootUrl, rootUrl, "purchase-key", "archive-key", null, null, null, null, null);
		}
	}

	@Test
	public void startStopsWhenTheConfigIsForAnotherVersion() {
		assertEquals("1.0", AppConfig.instance.getRequiredVersion(App.getInstance()));

		OutdatedApp outdated = new OutdatedApp();
		outdated.attachTo(RuntimeEnvironment.getApplication());
		try {
			outdated.onCreate();
			fail("started with a config for version 2.0");
		} catch (IllegalArgumentException expected) {
			assertEquals("app version IS: 1.0 SHOULD BE: 2.0", expected.getMessage());
		}
	}
}
