/*
 * Builds and draws a square depth-only shadow map with core OpenGL 3.0 framebuffer calls, keeping
 * one framebuffer and one depth texture. Construction and setSize free the old objects and create
 * new ones, clamped to GPU limits. Each drawShadowMap call resizes if needed, renders depth for
 * the current matrices, and leaves a unit-1 texture matrix that projects vertices into the map.
 * Zero handles make drawing a no-op.
 */
package com.taldafen.client.view.opengl.gl30;

import static org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.GL_TEXTURE1;
import static org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;

import com.taldafen.client.model.Client;
import com.taldafen.client.view.opengl.GraphicsDisplay;
import com.taldafen.client.view.opengl.gl15.VBORenderer;
import com.taldafen.client.view.opengl.util.BufferTools;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public class ShadowMapperGL30 implements ShadowMapper {

	private boolean lightPositionLoaded = false;
	private int shadowMapSize = 2048;
	/**
	 * Flattened column-major bias matrix: scaling by 0.5 and adding 0.5 turns clip coordinates
	 * -1..1 into 0..1, so 0 maps to 0.5.
	 */
	private FloatBuffer bias = BufferTools.asFlippedFloatBuffer(0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 0.5f, 0.0f, 0.5f, 0.5f, 0.5f, 1.0f);
	private final FloatBuffer lightModelView = BufferUtils.createFloatBuffer(16);
	private final FloatBuffer lightProjection = BufferUtils.createFloatBuffer(16);
	/**
	 * Zero marks an absent object; cleanupBuffers deletes and zeroes both handles.
	 */
	private int frameBuffer = 0;
	private int textureHandle = 0;
	
	public ShadowMapperGL30(int shadowMapSize) {
		setSize(shadowMapSize);
	}

	/**
	 * Requires a current GL context. Unit 1 stays active while the texture is created so it ends
	 * up bound there; unit 0 is reactivated at the end.
	 */
	public void setSize(int shadowMapSize) {
		bias = BufferTools.asFlippedFloatBuffer(0.5f, 0.0f, 0.0f, 0.0f,
		                            0.0f, 0.5f, 0.0f, 0.0f,
		                            0.0f, 0.0f, 0.5f, 0.0f,
		                            0.5f, 0.5f, 0.5f, 1.0f);
		lightPositionLoaded = false;
		GL13.glActiveTexture(GL_TEXTURE1);
		GL11.glEnable(GL_TEXTURE_2D);
		this.shadowMapSize = shadowMapSize;
		cleanupBuffers();
		setUpFrameBufferObject();
		GL13.glActiveTexture(GL_TEXTURE0);
	}
	
	public int getSize() {
		return shadowMapSize;
	}

	@Override
	public void cleanupBuffers() {
		if (frameBuffer != 0) {
			GL30.glDeleteFramebuffers(frameBuffer);
			frameBuffer = 0;
		}
		if (textureHandle != 0) {
			GL11.glDeleteTextures(textureHandle);
			textureHandle = 0;
		}
	}

	private void setUpFrameBufferObject() {
		// The size is limited to a quarter of the lower of the two GPU maxima. For example, limits
		// of 8192 and 16384 give 2048 and 4096, so a 4096 request becomes 2048.
		int gpuRenderSize = GL11.glGetInteger( GL30.GL_MAX_RENDERBUFFER_SIZE ) / 4;
		int gpuTextureSize = GL11.glGetInteger( GL11.GL_MAX_TEXTURE_SIZE ) / 4;
		if (shadowMapSize > gpuTextureSize || shadowMapSize > gpuRenderSize) {
			if (gpuRenderSize < gpuTextureSize) {
				shadowMapSize = gpuRenderSize;
			} else {
				shadowMapSize = gpuTextureSize;
			}
		}
		
		frameBuffer = GL30.glGenFramebuffers();
		GL30.glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);

		textureHandle = GL11.glGenTextures();
		GL11.glBindTexture(GL_TEXTURE_2D, textureHandle);

		GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

		// Passing null allocates the depth storage without uploading data.
		GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT, shadowMapSize,
				shadowMapSize, 0, GL_DEPTH_COMPONENT, GL_FLOAT,
				(FloatBuffer) null);

		GL30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, textureHandle, 0);

		// With no colour buffer, draw and read are set to none so the completeness check can pass.
		GL11.glDrawBuffer(GL11.GL_NONE);
		GL11.glReadBuffer(GL11.GL_NONE);

		int fboStatus = GL30.glCheckFramebufferStatus(GL_FRAMEBUFFER);//DO WE HAVE AN FBO FRAMEBUFFER STATUS ERROR?
		// An incomplete framebuffer is deleted, leaving zero handles that make drawShadowMap
		// return early.
		if (fboStatus != GL_FRAMEBUFFER_COMPLETE){
			System.err.println("Framebuffer error: status " + fboStatus);
			cleanupBuffers();
		}

		GL30.glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}

	@Override
	public void drawShadowMap(boolean roof, int glShadowMapSize) {
		if (glShadowMapSize != shadowMapSize) {
			this.setSize(glShadowMapSize);
		}
		// Without GL objects or a local player nothing is rendered and the texture matrix is left
		// as before.
		if (frameBuffer == 0 || textureHandle == 0 || Client.myPlayer == null) {
			return;
		}
		VBORenderer.setPerspective(true, true);

		// Captures the matrices set by setPerspective before the framebuffer switch; they are
		// multiplied into the texture matrix after rendering.
		GL11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, lightProjection);
		GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, lightModelView);
		
		GL30.glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glViewport(0, 0, shadowMapSize, shadowMapSize);
		GraphicsDisplay.getInstance().exitOnGLError("[ShadowMapper]: glBindFramebuffer(" + frameBuffer
				+ ")");

		// Colour writes are masked so only depth is stored, and a polygon offset factor of 2.5
		// pushes depths back against self-shadowing.
		GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
		GL11.glShadeModel(GL11.GL_FLAT);
		GL11.glColorMask(false, false, false, false);
		GL11.glCullFace(GL11.GL_BACK);
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glPolygonOffset(2.5f, 0);

		VBORenderer.renderShadowScene(roof);

		GraphicsDisplay.getInstance().exitOnGLError("[ShadowMapper]: renderShadowScene(" + shadowMapSize
				+ ")");

		GL13.glActiveTexture(GL_TEXTURE1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureHandle);

		GL11.glMatrixMode(GL11.GL_TEXTURE);
		// Loads bias × projection × modelview into unit 1's texture matrix, so later vertex
		// lookups land inside the depth texture.
		GL11.glLoadMatrixf(bias);

		GL11.glMultMatrixf(lightProjection);
		GL11.glMultMatrixf(lightModelView);

		GL13.glActiveTexture(GL_TEXTURE0);
		// glPopAttrib restores shading, masks, culling, offset and matrix mode, but not the
		// texture matrix, which stays loaded.
		GL11.glPopAttrib();

		GL30.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		GraphicsDisplay.getInstance().glOrthoReset();
		GraphicsDisplay.getInstance().exitOnGLError("[ShadowMapper]: error");
	}

	/**
	 * Clears the shadow framebuffer's depth and rebinds the default framebuffer. A zero handle
	 * makes the clear apply to the default framebuffer.
	 */
	public void unbindFrameBuffer() {
		GL30.glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		GL30.glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}
}
