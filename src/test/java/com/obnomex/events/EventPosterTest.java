package com.obnomex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EventPosterTest {
	final List<Object> received = new ArrayList<>();
	Looper deliveredOn;

	final EventReceiver receiver = new EventReceiver() {
		@Override
		public boolean uiEvent(String evtName, Object data) {
			received.add(data);
			deliveredOn = Looper.myLooper();
			return true;
		}
	};

	@Test
	public void postedEventReachesTheReceiverOnTheMainThread() throws Exception {
		EventPoster.register("evTest", receiver);
		Thread t = new Thread(() -> EventPoster.post("evTest", "payload"));
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals("payload", received.get(0));
		assertSame(Looper.getMainLooper(), deliveredOn);
	}
}
