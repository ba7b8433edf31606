package com.taldafen.client.view.opengl.gl15;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.taldafen.client.model.Client;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.terrain.ShadowMap;
import com.taldafen.client.render.terrain.TerrainRenderer;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.util.Cache;
import com.taldafen.client.view.opengl.util.VBOManager;

import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;

/**
 * Draws the cached floor blocks and the models queued in VBOManager with the fixed-function
 * pipeline (compatibility profile), in scene units: x, height (negative up), second ground
 * axis. GL thread only.
 */
public class VBORenderer {

	/** Half the side of the light's view; the loaders queue shadows within 20 tiles. */
	private static final float SHADOW_RANGE = 20 * 128f;

	/**
	 * Scratch state shared by every call and overwritten each time, so these methods must stay on
	 * the GL thread.
	 */
	private static final Matrix4 view = new Matrix4();
	private static final Matrix4 projection = new Matrix4();
	private static final Vector3 eye = new Vector3();
	private static final Vector3 focus = new Vector3();
	private static final Vector3 up = new Vector3();
	private static final float[] sun = new float[3];

	/**
	 * Loads projection and modelview: the camera's (the software rasterizer's projection, as
	 * TerrainRenderer builds it) or, for shadow, an orthographic view from the sun (the libGDX
	 * path's, ShadowMap.sunPoint) onto the camera's focus tile. depth turns depth testing and
	 * writing on (LEQUAL) or off.
	 */
	public static void setPerspective(boolean shadow, boolean depth) {
		if (shadow) {
			ShadowMap.sunPoint(sun);
			focus.set(WorldController.getCenterX() * 128f, WorldController.camHeight, WorldController.getCenterY() * 128f);
			eye.set(sun[0], sun[1], sun[2]);
			// Up is -y because height grows negative upward in scene units.
			view.setToLookAt(eye, focus, up.set(0, -1, 0));
			// The box is 2 * 2560 = 5120 units a side around the focus. The far plane at twice the
			// sun's distance keeps the focus halfway into the depth range.
			projection.setToOrtho(-SHADOW_RANGE, SHADOW_RANGE, -SHADOW_RANGE, SHADOW_RANGE, 1f, eye.dst(focus) * 2f);
		} else if (!TerrainRenderer.buildViewProjection(view, projection)) {
			// When the camera matrices cannot be built, identity matrices are loaded instead.
			view.idt();
			projection.idt();
		}
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadMatrixf(projection.val);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadMatrixf(view.val);
		if (depth) {
			GL11.glEnable(GL11.GL_DEPTH_TEST);
			GL11.glDepthFunc(GL11.GL_LEQUAL);
			GL11.glDepthMask(true);
		} else {
			// The depth mask is left as it was.
			GL11.glDisable(GL11.GL_DEPTH_TEST);
		}
	}

	/**
	 * Samples the shadow map bound on unit 1 in the following draws: texture coordinates are
	 * generated from world positions (eye planes given under an identity modelview), and the
	 * texture matrix the shadow mapper left on unit 1 takes them into the map.
	 */
	public static void setShadowSampling(boolean on) {
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		int[] coords = { GL11.GL_S, GL11.GL_T, GL11.GL_R, GL11.GL_Q };
		int[] gens = { GL11.GL_TEXTURE_GEN_S, GL11.GL_TEXTURE_GEN_T, GL11.GL_TEXTURE_GEN_R, GL11.GL_TEXTURE_GEN_Q };
		if (on) {
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			// Eye planes are taken through the modelview current when they are set. The push and
			// pop keep the camera's modelview for the draws that follow.
			GL11.glPushMatrix();
			GL11.glLoadIdentity();
			for (int i = 0; i < 4; i++) {
				float[] plane = new float[4];
				// Unit plane i makes coordinate i equal to component i of the position, so Q
				// carries w.
				plane[i] = 1f;
				GL11.glTexGeni(coords[i], GL11.GL_TEXTURE_GEN_MODE, GL11.GL_EYE_LINEAR);
				GL11.glTexGenfv(coords[i], GL11.GL_EYE_PLANE, plane);
				GL11.glEnable(gens[i]);
			}
			GL11.glPopMatrix();
			// This applies to the texture bound on unit 1 and stays set when sampling is turned
			// off.
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL14.GL_COMPARE_R_TO_TEXTURE);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		} else {
			for (int gen : gens)
				GL11.glDisable(gen);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		// Unit 0 is left active because draw binds the atlas textures there.
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
	}

	/** Floors (planes above the player's only with roofs shown), then opaque and translucent models. */
	public static void renderScene() {
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glEnable(GL11.GL_ALPHA_TEST);
		// Drops texels with zero alpha, which TextureAtlas gives to transparent pixels.
		GL11.glAlphaFunc(GL11.GL_GREATER, 0f);
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
		drawFloors(!Client.roofsOff, true);
		List<VBOManager.Entry> models = VBOManager.models();
		// Pass 0 draws opaque models and pass 1 translucent ones, so blending lands on finished
		// opaque depth and colour.
		for (int pass = 0; pass < 2; pass++) {
			for (VBOManager.Entry entry : models) {
				if (entry.vbo.isTranslucent() == (pass == 1))
					drawPlaced(entry, true);
			}
		}
		// draw may have turned the texture coordinate array on.
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		// With the buffer unbound, later pointer calls read client memory, not offsets into the
		// last buffer.
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		GL11.glDisable(GL11.GL_ALPHA_TEST);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	/** Depth of the floors and of the models queued for shadows; roof planes only when roofs is set. */
	public static void renderShadowScene(boolean roofs) {
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		drawFloors(roofs, false);
		for (VBOManager.Entry entry : VBOManager.shadows())
			drawPlaced(entry, false);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
	}

	private static void drawFloors(boolean roofs, boolean colored) {
		for (Map.Entry<Long, ModelVBO> floor : Cache.getFloorVBOs().entrySet()) {
			// The floor loaders key blocks by (y << 24) + (plane << 16) + (x << 8).
			int plane = (int) (floor.getKey() >> 16) & 0xff;
			if (roofs || plane <= Client.plane)
				draw(floor.getValue(), colored);
		}
	}

	private static void drawPlaced(VBOManager.Entry e, boolean colored) {
		// Push and pop keep each entry's transform from carrying over to the next.
		GL11.glPushMatrix();
		GL11.glTranslatef(e.x, e.y, e.z);
		// 2048 units make a full turn, so 512 is 90 degrees.
		if (e.yaw != 0)
			GL11.glRotatef(e.yaw * 360f / 2048f, 0, 1, 0);
		if (e.pitch != 0)
			GL11.glRotatef(e.pitch * 360f / 2048f, 1, 0, 0);
		if (e.roll != 0)
			GL11.glRotatef(e.roll * 360f / 2048f, 0, 0, 1);
		// Scale 0,0,0 means unscaled.
		if (e.scaleX != 0 || e.scaleY != 0 || e.scaleZ != 0)
			GL11.glScalef(e.scaleX, e.scaleY, e.scaleZ);
		draw(e.vbo, colored);
		GL11.glPopMatrix();
	}

	/**
	 * Draws the buffer's triangles run by run, binding each run's atlas texture. Runs of the
	 * simple loader name game textures, not GL ones, and are drawn in their colours only. The
	 * count is held to what the vertex buffer holds (the simple floor loader's count is not
	 * exact).
	 */
	private static void draw(ModelVBO vbo, boolean colored) {
		// A zero handle or a failed build draws nothing.
		if (vbo.getVertexHandle() == 0 || vbo.clear)
			return;
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.getVertexHandle());
		GL11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0L);
		// This must follow the vertex buffer bind, since the size is read from the bound buffer.
		// 12 bytes are one vertex of 3 floats.
		int vertices = GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) / 12;
		boolean textured = false;
		if (colored) {
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.getColorHandle());
			GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, 0L);
			// When runs hold game texture ids, no UVs are used.
			textured = vbo.getUvHandle() != 0 && !vbo.isTextureID;
			if (textured) {
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.getUvHandle());
				GL11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0L);
				GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			} else {
				GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			}
		}
		List<int[]> runs = vbo.getTextures();
		if (runs.isEmpty()) {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, Math.min(vbo.getTriangles() * 3, vertices));
			return;
		}
		int first = 0;
		for (int[] run : runs) {
			// Example: 100 vertices with runs of 20 triangles each draws 60, then 40, and the
			// third run stops the loop.
			int count = Math.min(run[1] * 3, vertices - first);
			if (count <= 0)
				break;
			if (colored)
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, textured ? run[0] : 0);
			GL11.glDrawArrays(GL11.GL_TRIANGLES, first, count);
			first += count;
		}
	}
}
