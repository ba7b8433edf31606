package com.taldafen.client.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs all events on one background thread, started lazily by getSingleton.
 */
public class EventManager implements Runnable {
	
	private EventManager() {
		
	}
	
	public static EventManager getSingleton() {
		if(singleton == null) {
			singleton = new EventManager();
			singleton.thread = new Thread(singleton);
			singleton.thread.start();
		}
		return singleton;
	}
	
	public static void initialise() {
		getSingleton();
	}
	
	@Override
	public synchronized void run() {
		long lowestTick = -1;
		List<EventContainer> removes = new ArrayList<EventContainer>();
		while(true) {
			if(!shutdown) {
				lowestTick = -1;
				// Stopped containers are gathered and removed after the loop, and the loop walks a
				// copy, since changing the list during a for-each (an event may add another) would
				// throw ConcurrentModificationException.
				for(EventContainer container : new ArrayList<EventContainer>(events)) {
					if(container.isRunning()) {
						if((System.currentTimeMillis() - container.getLastRun()) >= container.getTick()) {
							container.execute();
						}
						if(container.getTick() < lowestTick || lowestTick == -1) {
							lowestTick = container.getTick();
						}
					} else {
						removes.add(container);
					}
				}
				for(EventContainer container : removes) {
					events.remove(container);
				}
				removes.clear();
				try {
					// -1 means no running events, so sleep until addEvent notifies. Otherwise poll
					// at half the shortest tick, e.g. 600 ms gives 300 ms; at least 1 ms, since
					// wait(0) would never return for a tick of 0.
					if(lowestTick == -1) {
						wait();
					} else {
						wait(Math.max(1, (int)Math.ceil(lowestTick * WAIT_FOR_FACTOR)));
					}
				} catch (InterruptedException e) {
					// Interrupting the thread tears down the singleton so the next getSingleton
					// starts a new one.
					singleton = null;
					events = null;
					thread = null;
					break;
				}
			} else {
				// shutdown ends the loop, so the thread lets go of the monitor and addEvent no
				// longer waits on it.
				break;
			}
		}
	}
	
	public synchronized void addEvent(Event event, int tick) {
		events.add(new EventContainer(event, tick));
		// Wakes run early, so a new event is not delayed by the current wait.
		notify();
	}
	
	public static void shutdown() {
		shutdown = true;
	}
	
	public static volatile boolean shutdown = false;
	
	private static EventManager singleton = null;
	
	private List<EventContainer> events = new ArrayList<EventContainer>();
	
	private Thread thread;
	
	private static final double WAIT_FOR_FACTOR = 0.5; 
}
