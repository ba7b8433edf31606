/*
 * Groups drawable models into one square map cell, keyed by a position hash so that one object on
 * one world tile is added only once. The cell's world origin is Client's base position plus an
 * offset, rounded down to a multiple of size, and its local origin is the same rounding of the
 * given x and y. addModel copies the cell's current dx and dy into each model, so offsetMap must
 * run before addModel for its shift to reach that model. update(time) flags the cell,
 * updated(time) clears the flag and records the time, and drawn() resets the seen flags that
 * drawableSeen sets again.
 */
package com.taldafen.client.view.opengl.model;

import com.taldafen.client.model.Client;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DrawableArea {

	private int height;
	private long uid;
	private final List<DrawableModel> models;
	private final Map<Long, Boolean> modelUids;
	/**
	 * drawn() sets oneSeen false and allSeen true, then drawableSeen(true) sets oneSeen again and
	 * drawableSeen(false) clears allSeen.
	 */
	private boolean oneSeen = true;
	private boolean allSeen = true;

	private long lastUpdate = 0;
	private int lastAmount = 0;
	private boolean update = false;
	private long lastSeen= 0;


	private boolean mustClear=false;
	private int worldX = 0;
	private int worldY = 0;
	private int localX = 0;
	private int localY = 0;
	private int dx = 0;
	private int dy = 0;
	public int getHeight() {
		return height;
	}
	public boolean mustClear(){
		return mustClear;
	}
	public int getWorldX(){
		return worldX;
	}
	public int getWorldY(){
		return worldY;
	}
	public void resetOffset(){
		this.dx = 0;
		this.dy = 0;
	}
	/**
	 * Each unit is 128, so calling offsetMap(1, -2) twice from zero gives dx 256 and dy -512.
	 */
	public void offsetMap(int x, int y){
		this.dx+= (x*128);
		this.dy+= (y*128);
	}
	public int getDX(){
		return dx;
	}
	public int getDY(){
		return dy;
	}

	public long getLastSeen() {
		return lastSeen;
	}
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
	public boolean requiresUpdate() {
		return update;
	}
	public void updated(long time) {
		this.update = false;
		this.lastUpdate = time;
	}
	public long getLastUpdate() {
		return lastUpdate;
	}
	/**
	 * The time argument is not stored; only updated(time) records a time.
	 */
	public void update(long time) {
		this.update = true;
	}
	public int getLastAmount(){
		return lastAmount;
	}
	public void drawn(){
		lastAmount = models.size();
		oneSeen = false;
		allSeen = true;
	}
	public int getX(){
		return localX;
	}
	public int getY(){
		return localY;
	}

	public void update(final long uid, final int x, final int y, final int height, final int size) {
		this.uid = uid;
		this.height = height;
		// A non-zero baseDX takes precedence over baseOffsetX, as in hashModel and
		// DrawableModel.modelHash.
		int offsetX = Client.baseDX != 0 ? Client.baseDX : Client.baseOffsetX;
		int offsetY = Client.baseDY != 0 ? Client.baseDY : Client.baseOffsetY;

		// Integer division truncates toward zero: with size 8, a sum of 13 gives 8, and a sum of
		// -3 gives 0 rather than -8.
		this.worldX  = (((Client.baseX + x) + offsetX)/size*size);
		this.worldY = (((Client.baseY + y) + offsetY)/size*size);
		localX = (x/size*size);
		localY = (y/size*size);
	}

	public DrawableArea(final long uid, final int x, final int y, final int height, final int size) {
		models = new LinkedList<DrawableModel>();
		modelUids = new HashMap<Long,Boolean>();
		this.lastSeen = System.currentTimeMillis();
		update(uid, x, y, height, size);
	}

	public static long hashModel(final DrawableModel model) {

		int offsetX = Client.baseDX != 0 ? Client.baseDX : Client.baseOffsetX;
		int offsetY = Client.baseDY != 0 ? Client.baseDY : Client.baseOffsetY;
		final long x = (Client.baseX + model.getX()) + offsetX;
		final long y = (Client.baseY + model.getY()) + offsetY;
		// Keeps modelUid from bit 28 upward, then adds 14 bits of world x and, from bit 14, 12
		// bits of world y. For world x 100 and y 50 the low part is 100 + 819200 = 819300.
		return ((model.getModelUid()>> 28) << 28) + ((x & 0x3FFF) + ((y & 0xFFF) << 14));
	}

	public boolean containsModel(final DrawableModel model) {
		final long hashModel = hashModel(model);
		return modelUids.containsKey(hashModel);
	}

	public boolean addModel(final DrawableModel model) {
		final long hashModel = hashModel(model);
		if (!modelUids.containsKey(hashModel)) {
			// A height mismatch is only logged, and the model is still added.
			if(model.getZ() != this.getHeight()) {
				System.err.println("[DrawableArea]: height issue warning: " +model.getZ() +"/" +this.getHeight());
			}
			modelUids.put(hashModel, true);
			models.add(model);
			model.setOffsets(this.dx, this.dy);
			
			return true;
		}
		return false;
	}

	public List<DrawableModel> getModels() {
		return models;
	}

	public void drawableSeen(boolean one) {
		if (!one)
			allSeen = false;
		else {
			oneSeen = true;
		}
	}

	public boolean isOneSeen() {
		return oneSeen;
	}

	public boolean areAllSeen() {
		return allSeen;
	}

	/**
	 * Offsets, seen flags and lastAmount are left as they are.
	 */
	public void clear() {
		models.clear();
		modelUids.clear();

	}

}
