package com.taldafen.client.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventManagerTest {

	@Test
	void eventThatSchedulesAnotherKeepsTheManagerRunning() throws Exception {
		CountDownLatch child = new CountDownLatch(1);
		CountDownLatch later = new CountDownLatch(1);
		EventManager.getSingleton().addEvent(container -> {
			container.stop();
			EventManager.getSingleton().addEvent(c -> { c.stop(); child.countDown(); }, 10);
		}, 10);
		assertTrue(child.await(5, TimeUnit.SECONDS), "the event added from inside execute never ran");
		EventManager.getSingleton().addEvent(c -> { c.stop(); later.countDown(); }, 10);
		assertTrue(later.await(5, TimeUnit.SECONDS), "the manager stopped after the nested add");
	}

	@Test
	void zeroTickEventRunsRepeatedly() throws Exception {
		CountDownLatch runs = new CountDownLatch(3);
		EventManager.getSingleton().addEvent(c -> {
			runs.countDown();
			if (runs.getCount() == 0)
				c.stop();
		}, 0);
		assertTrue(runs.await(5, TimeUnit.SECONDS), "a tick-0 event ran only once");
	}
}
