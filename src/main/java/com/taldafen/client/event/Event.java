/*
 * Callback that receives its own container, through which it can stop itself.
 */
package com.taldafen.client.event;

public interface Event {
	public void execute(EventContainer container);
}
