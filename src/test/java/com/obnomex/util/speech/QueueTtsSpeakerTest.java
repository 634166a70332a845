package com.obnomex.util.speech;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueTtsSpeakerTest {

	@Test
	public void playsATextWithoutSentences() {
		QueueTtsSpeaker speaker = new QueueTtsSpeaker();
		speaker.context = RuntimeEnvironment.getApplication();
		speaker.initEngine();
		assertTrue(speaker.speak("\n\n", "7").play());
	}
}
