/*
 * Immutable pair of two colour values, fixed at construction.
 */
package com.taldafen.client.model;

public class ObjectChange {

	public final int fromColor;
	public final int toColor;

	public ObjectChange(int fromColor, int toColor) {
		this.fromColor = fromColor;
		this.toColor = toColor;
	}
}
