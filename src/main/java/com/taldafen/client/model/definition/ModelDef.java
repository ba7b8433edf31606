/*
 * Holds a model's raw bytes and, once it is built, its shared Model, along with times of creation
 * and last use. Setting the origin drops the raw bytes, and each grab refreshes lastUsage. Loading
 * stays true from construction until finishedLoading is called.
 */
package com.taldafen.client.model.definition;

import com.taldafen.client.model.Model;

public class ModelDef {

	private Model origin = null;
	public int id;
	public byte[] rawModelData;
	public int verticeCount;
	public int triangleCount;
	public int texTriangleCount;
	public int anInt372;
	public int anInt373;
	public int anInt374;
	public int anInt375;
	public int anInt376;
	public int anInt377;
	public int anInt378;
	public int anInt379;
	public int anInt380;
	public int anInt381;
	public int anInt382;
	public int anInt383;
	public int anInt384;
	private boolean loading;
	public float[][] uv;
	public long lastUsage;
	public boolean animated;
	private long createdAt;

	public ModelDef() {
		this.animated = false;
		this.loading = true;
		this.uv = null;
		this.lastUsage = System.currentTimeMillis();
		this.createdAt = this.lastUsage;
	}

	public void setCreation(long creation) {
		this.createdAt = creation;
	}

	public long getCreation() {
		return this.createdAt;
	}

	public void unlink() {
		this.rawModelData = null;
		this.uv = null;
	}

	public Model grabOrigin() {
		this.lastUsage = System.currentTimeMillis();
		return this.origin;
	}

	/**
	 * Returns a new Model built from the origin, or null before setOrigin, so callers can change
	 * the copy without touching the shared origin that grabOrigin returns.
	 */
	public Model grabCopy() {
		if (this.origin == null)
			return null;
		this.lastUsage = System.currentTimeMillis();
		return new Model(new Model[] { this.origin }, 2);
	}

	public void setOrigin(Model model) {
		this.origin = model;
		this.rawModelData = null;
	}

	public boolean isLoading() {
		return this.loading;
	}

	public void finishedLoading() {
		this.loading = false;
	}
}
