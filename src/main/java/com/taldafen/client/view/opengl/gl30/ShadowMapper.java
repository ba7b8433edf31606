/*
 * Defines the contract for drawing a depth-only shadow map, clearing it and releasing its GL
 * objects.
 */
package com.taldafen.client.view.opengl.gl30;

public interface ShadowMapper {

	public void cleanupBuffers();

	public void drawShadowMap(boolean sky, int glShadowMapSize);

	public void unbindFrameBuffer();

}
