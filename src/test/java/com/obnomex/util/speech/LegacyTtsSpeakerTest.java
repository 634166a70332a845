package com.obnomex.util.speech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacyTtsSpeakerTest {

	@Test
	public void longTextSpeaksUntilItsLastChunkIsDone() {
		LegacyTtsSpeaker speaker = new LegacyTtsSpeaker();
		speaker.context = RuntimeEnvironment.getApplication();
		speaker.initEngine();
		StringBuilder b = new StringBuilder();
		while (b.length() < 7000) b.append("wort ");
		LegacyTtsSpeaker.LegacyUtterance u = (LegacyTtsSpeaker.LegacyUtterance) speaker.speak(b.toString(), "a");
		u.play();
		u.progressListener.onDone("a-0");
		assertTrue(u.isSpeaking());
		u.progressListener.onDone("a-2");
		assertFalse(u.isSpeaking());
	}
}
