/*
 * Renders scene depth into an offscreen square texture using the ARB framebuffer-object extension.
 * It then loads a texture matrix on unit 1 that maps vertices into that texture. setSize, which
 * the constructor also runs, frees any old framebuffer and texture and builds new ones clamped to
 * GPU limits. drawShadowMap rebuilds the objects when the requested size changes, then captures
 * the current matrices and draws depth only. Zero handles mark a failed or freed setup, and
 * drawShadowMap then does nothing.
 */
package com.taldafen.client.view.opengl.gl30;

import static org.lwjgl.opengl.ARBFramebufferObject.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.ARBFramebufferObject.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.ARBFramebufferObject.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.ARBFramebufferObject.glBindFramebuffer;
import static org.lwjgl.opengl.ARBFramebufferObject.glCheckFramebufferStatus;
import static org.lwjgl.opengl.ARBFramebufferObject.glDeleteFramebuffers;
import static org.lwjgl.opengl.ARBFramebufferObject.glFramebufferTexture2D;
import static org.lwjgl.opengl.ARBFramebufferObject.glGenFramebuffers;
import static org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.GL_TEXTURE1;

import com.taldafen.client.model.Client;
import com.taldafen.client.view.opengl.GraphicsDisplay;
import com.taldafen.client.view.opengl.gl15.VBORenderer;
import com.taldafen.client.view.opengl.util.BufferTools;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class ShadowMapperARB implements ShadowMapper {

	private boolean lightPositionLoaded = false;
	private int shadowMapSize = 2048;
	/**
	 * Column-major scale-and-offset matrix: 0.5 scale plus 0.5 translation maps clip range -1..1
	 * to texture range 0..1, so x = -1 gives 0 and x = 1 gives 1.
	 */
	private FloatBuffer bias = BufferTools.asFlippedFloatBuffer(0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 0.5f, 0.0f, 0.5f, 0.5f, 0.5f, 1.0f);
	private final FloatBuffer lightModelView = BufferUtils.createFloatBuffer(16);
	private final FloatBuffer lightProjection = BufferUtils.createFloatBuffer(16);
	/**
	 * A zero handle means no object exists; cleanupBuffers sets both handles back to zero after
	 * deleting them.
	 */
	private int frameBuffer = 0;
	private int textureHandle = 0;
	
	public ShadowMapperARB(int shadowMapSize) {
		setSize(shadowMapSize);
	}

	/**
	 * Needs a current GL context. It switches to unit 1 so the new depth texture is bound there,
	 * then restores unit 0.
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
		// Deletes the previous objects before creating new ones, so a resize does not leave the
		// old framebuffer and texture allocated.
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
			glDeleteFramebuffers(frameBuffer);
			frameBuffer = 0;
		}
		if (textureHandle != 0) {
			GL11.glDeleteTextures(textureHandle);
			textureHandle = 0;
		}
	}

	private void setUpFrameBufferObject() {
		// Caps the size at a quarter of the smaller GPU limit. For example, a limit of 16384 on
		// both gives 4096, so an 8192 request drops to 4096 while 2048 stays.
		int gpuRenderSize = GL11.glGetInteger( ARBFramebufferObject.GL_MAX_RENDERBUFFER_SIZE ) / 4;
		int gpuTextureSize = GL11.glGetInteger( GL11.GL_MAX_TEXTURE_SIZE ) / 4;
		if (shadowMapSize > gpuTextureSize || shadowMapSize > gpuRenderSize) {
			if (gpuRenderSize < gpuTextureSize) {
				shadowMapSize = gpuRenderSize;
			} else {
				shadowMapSize = gpuTextureSize;
			}
		}
		
		frameBuffer = glGenFramebuffers();
		glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);

		textureHandle = GL11.glGenTextures();
		GL11.glBindTexture(GL_TEXTURE_2D, textureHandle);

		GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

		// A null pixel buffer only allocates shadowMapSize by shadowMapSize depth texels;
		// rendering fills them later.
		GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT, shadowMapSize,
				shadowMapSize, 0, GL_DEPTH_COMPONENT, GL_FLOAT,
				(FloatBuffer) null);

		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, textureHandle, 0);

		// There is no colour attachment, so the draw and read buffers are set to none to keep the
		// depth-only framebuffer complete.
		GL11.glDrawBuffer(GL11.GL_NONE);
		GL11.glReadBuffer(GL11.GL_NONE);

		int fboStatus = glCheckFramebufferStatus(GL_FRAMEBUFFER);//DO WE HAVE AN FBO FRAMEBUFFER STATUS ERROR?
		// On failure both handles drop to zero, which drawShadowMap treats as a reason to skip
		// drawing.
		if (fboStatus != GL_FRAMEBUFFER_COMPLETE){
			System.err.println("Framebuffer error: status " + fboStatus);
			cleanupBuffers();
		}

		glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}

	@Override
	public void drawShadowMap(boolean roof, int glShadowMapSize) {
		if (glShadowMapSize != shadowMapSize) {
			this.setSize(glShadowMapSize);
		}
		if (frameBuffer == 0 || textureHandle == 0 || Client.myPlayer == null) {
			return;
		}
		VBORenderer.setPerspective(true, true);

		// The matrices left current by setPerspective are saved before any further state change
		// and are later folded into the texture matrix.
		GL11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, lightProjection);
		GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, lightModelView);

		glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glViewport(0, 0, shadowMapSize, shadowMapSize);
		
		GraphicsDisplay.getInstance().exitOnGLError("[ShadowMapper]: glBindFramebuffer(" + frameBuffer
				+ ")");

		// With colour writes off this is a depth-only pass. The polygon offset pushes stored
		// depths back to reduce surfaces shadowing themselves.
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
		// The unit-1 texture matrix becomes bias × projection × modelview, so texture coordinates
		// on that unit land in the map's 0..1 range.
		GL11.glLoadMatrixf(bias);

		GL11.glMultMatrixf(lightProjection);
		GL11.glMultMatrixf(lightModelView);

		GL13.glActiveTexture(GL_TEXTURE0);
		// Matrix stacks are not attribute state, so the texture matrix survives this pop, while
		// shading, colour mask, culling, offset and matrix mode are restored.
		GL11.glPopAttrib();

		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		
		GraphicsDisplay.getInstance().glOrthoReset();
		GraphicsDisplay.getInstance().exitOnGLError("[ShadowMapper]: error");
	}

	/**
	 * Binds the shadow framebuffer only to clear its depth, then returns to the default
	 * framebuffer. With a zero handle, the clear hits the default framebuffer's depth instead.
	 */
	public void unbindFrameBuffer() {
		glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}
}
