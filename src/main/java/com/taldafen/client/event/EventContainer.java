/*
 * Pairs an Event with its period in milliseconds, a running flag that stop clears, and the time it
 * last ran, first set at construction.
 */
package com.taldafen.client.event;

public class EventContainer {
	private int tick;
	private Event event;
	private boolean isRunning;
	private long lastRun;
	
	protected EventContainer(Event event, int tick) {
		this.tick = tick;
		this.event = event;
		this.isRunning = true;
		this.lastRun = System.currentTimeMillis();
	}
	
	public void stop() {
		this.isRunning = false;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public int getTick() {
		return tick;
	}
	
	public void execute() {
		// Stamped before the call, so the period counts from the start of each run.
		this.lastRun = System.currentTimeMillis();
		event.execute(this);
	}
	
	public long getLastRun() {
		return lastRun;
	}
}
