package com.taldafen.client.view.opengl.model;

/**
 * Where a DrawableModel's vertices go in the scene: the loaders add the translation to every
 * vertex (translateZ to the height axis, translateY to the second ground axis). The other
 * arguments of the constructor are not read by the loaders.
 */
public class DrawableModelCoordinates {

	private final int translateX;
	private final int translateY;
	private final int translateZ;

	/**
	 * faceCount, pointsStart, pointCount and the three scales are dropped; only the translations
	 * are kept.
	 */
	public DrawableModelCoordinates(int translateX, int translateY, int translateZ, int faceCount,
			int pointsStart, int pointCount, float scaleX, float scaleY, float scaleZ) {
		this.translateX = translateX;
		this.translateY = translateY;
		this.translateZ = translateZ;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public int getTranslateZ() {
		return translateZ;
	}
}
