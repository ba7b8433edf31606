package com.taldafen.client.view.opengl.gl15.particle;

/**
 * Emitters of a model, one slot per texture triangle (ParticleGenerator): the centre of its
 * vertices and a row-major 3x3 orientation and scale matrix. Slots whose texture type is 0 keep
 * a null matrix; every array is null for a model without texture pointers.
 */
public class Particle {

	/**
	 * The four arrays share one slot index, so slot i's centre is (centreX[i], centreY[i],
	 * centreZ[i]) and its matrix worldMatrix[i].
	 */
	public final int[] centreX;
	public final int[] centreY;
	public final int[] centreZ;
	public final float[][] worldMatrix;

	public Particle(int[] centreX, int[] centreY, int[] centreZ, float[][] worldMatrix) {
		this.centreX = centreX;
		this.centreY = centreY;
		this.centreZ = centreZ;
		this.worldMatrix = worldMatrix;
	}
}
