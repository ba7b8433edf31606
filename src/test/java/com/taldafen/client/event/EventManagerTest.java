/*
 * Exercises the EventManager singleton in three ways: an event that adds another from inside its
 * own execute, an event with a tick of 0, and addEvent after shutdown. Each case waits on latches
 * with a 5-second limit rather than sleeping. The shutdown case ends by clearing the static flag
 * and the private singleton field, so the next getSingleton call builds a new running manager.
 */
package com.taldafen.client.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventManagerTest {

	@Test
	void eventThatSchedulesAnotherKeepsTheManagerRunning() throws Exception {
		CountDownLatch child = new CountDownLatch(1);
		CountDownLatch later = new CountDownLatch(1);
		// The outer event stops itself and then adds a child from inside execute; the child must
		// still run.
		EventManager.getSingleton().addEvent(container -> {
			container.stop();
			EventManager.getSingleton().addEvent(c -> { c.stop(); child.countDown(); }, 10);
		}, 10);
		assertTrue(child.await(5, TimeUnit.SECONDS), "the event added from inside execute never ran");
		// A later add proves that the manager thread did not stop after the nested add.
		EventManager.getSingleton().addEvent(c -> { c.stop(); later.countDown(); }, 10);
		assertTrue(later.await(5, TimeUnit.SECONDS), "the manager stopped after the nested add");
	}

	@Test
	void zeroTickEventRunsRepeatedly() throws Exception {
		CountDownLatch runs = new CountDownLatch(3);
		// With tick 0, the event counts down on each run and stops itself on the third.
		EventManager.getSingleton().addEvent(c -> {
			runs.countDown();
			if (runs.getCount() == 0)
				c.stop();
		}, 0);
		assertTrue(runs.await(5, TimeUnit.SECONDS), "a tick-0 event ran only once");
	}

	@Test
	void addEventDoesNotBlockAfterShutdown() throws Exception {
		EventManager manager = EventManager.getSingleton();
		// shutdown is static and acts on the running singleton that was fetched just above.
		EventManager.shutdown();
		try {
			// The first add wakes the manager thread, which then sees the flag; the second needs the monitor again.
			Thread adder = new Thread(() -> {
				manager.addEvent(c -> c.stop(), 10);
				manager.addEvent(c -> c.stop(), 10);
			});
			// As a daemon, an adder that stays stuck cannot keep the JVM alive once the test
			// fails.
			adder.setDaemon(true);
			adder.start();
			// Waits at most 3 seconds before checking whether the adder is still blocked.
			adder.join(3000);
			assertFalse(adder.isAlive(), "addEvent still blocked on the manager after shutdown");
		} finally {
			// The ended manager is dropped, so the other cases get a running one.
			EventManager.shutdown = false;
			Field singleton = EventManager.class.getDeclaredField("singleton");
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
	}
}
