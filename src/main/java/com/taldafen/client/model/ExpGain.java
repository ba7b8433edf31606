/*
 * One experience gain for a skill. Each instance's timer starts from maxTimer as it is when that
 * instance is created, 3500 by default.
 */
package com.taldafen.client.model;

public class ExpGain {

	public static int maxTimer = 3500;
	public int timer = maxTimer;
	public int delay = 0;
	public int skill = 0;
	public int xps = 0;
	
	
	public ExpGain(int skill, int xps) {
		this.skill = skill;
		this.xps = xps;
	}
	
	public ExpGain(int skill, int xps, int delay) {
		this.skill = skill;
		this.xps = xps;
		this.delay = delay;
	}
	
}
