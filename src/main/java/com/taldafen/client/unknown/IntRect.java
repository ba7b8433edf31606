/*
 * Plain mutable holder of four public int edge values, with no methods.
 */
package com.taldafen.client.unknown;

public class IntRect {

	/**
	 * No order between opposite edges is enforced; all default to zero.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;
	
}
