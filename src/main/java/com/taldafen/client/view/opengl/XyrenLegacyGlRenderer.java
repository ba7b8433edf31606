package com.taldafen.client.view.opengl;

import com.badlogic.gdx.Gdx;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.view.TextDrawingArea;
import com.taldafen.client.view.opengl.gl15.VBORenderer;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.gl15.model.atlas.AtlasModelLoader;
import com.taldafen.client.view.opengl.gl15.model.simple.ModelLoader;
import com.taldafen.client.view.opengl.gl30.ShadowMapper;
import com.taldafen.client.view.opengl.gl30.ShadowMapperARB;
import com.taldafen.client.view.opengl.gl30.ShadowMapperGL30;
import com.taldafen.client.view.opengl.model.DrawableModel;
import com.taldafen.client.view.opengl.util.AtlasTextureLoader;
import com.taldafen.client.view.opengl.util.Cache;
import com.taldafen.client.view.opengl.util.VBOManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.GL11;

/**
 * GraphicsDisplay's backend on LWJGL3: the fixed-function VBO path (compatibility profile) for
 * floors, models, texture atlases and shadows, through the gl15 loaders, VBORenderer and the
 * gl30 shadow mappers. 2-D drawing, terrain meshes and shaders belong to the libGDX path, so
 * those methods do nothing here. GL work runs only on the thread holding the GL context
 * (libGDX's render thread); a call from another thread is handed to it with
 * Gdx.app.postRunnable. The launcher keeps GraphicsDisplay.enabled off, so the client's GL hooks
 * stay unreached; only glClearSprites is called (from the world map's worker thread).
 */
public class XyrenLegacyGlRenderer implements LegacyGlRenderer {

	/**
	 * The loaders are created on first use by atlasLoader() and modelLoader(), and are null until
	 * then.
	 */
	private AtlasModelLoader atlasLoader;
	private ModelLoader modelLoader;
	private ShadowMapper shadowMapper;
	/**
	 * Set by exitError and never cleared, so mayRender stays false from then on.
	 */
	private boolean failed = false;
	/**
	 * Both are in milliseconds: frameStart is set in beginRenderingWorld and lastCycleTaken in
	 * endRenderingWorld (a begin at 1000 and an end at 1016 give 16).
	 */
	private long frameStart = 0;
	private int lastCycleTaken = 0;

	private AtlasModelLoader atlasLoader() {
		if (atlasLoader == null)
			atlasLoader = new AtlasModelLoader();
		return atlasLoader;
	}

	private ModelLoader modelLoader() {
		if (modelLoader == null)
			modelLoader = new ModelLoader();
		return modelLoader;
	}

	/** True on the thread holding the GL context. */
	private static boolean onGlThread() {
		// A current GLFW context means this thread can issue GL calls; this is false before libGDX
		// starts.
		return Gdx.app != null && GLFW.glfwGetCurrentContext() != 0L;
	}

	/** Runs now on the GL thread, else hands the work to it. */
	private static void gl(Runnable work) {
		// Posted work runs later on the render thread, so its effects are not yet visible when gl
		// returns. With no Gdx.app, the work is dropped.
		if (onGlThread())
			work.run();
		else if (Gdx.app != null)
			Gdx.app.postRunnable(work);
	}

	private static int viewWidth() {
		// The viewport uses back-buffer pixels, which can exceed the client size on scaled
		// displays; the client size stands in before libGDX is up.
		return Gdx.graphics != null ? Gdx.graphics.getBackBufferWidth() : Client.clientWidth;
	}

	private static int viewHeight() {
		return Gdx.graphics != null ? Gdx.graphics.getBackBufferHeight() : Client.clientHeight;
	}

	@Override
	public void initialize(Client client) {
		gl(() -> {
			GLCapabilities caps = GL.getCapabilities();
			// The feature flags come from the live context; FBOsSupported picks the GL30 shadow
			// mapper over the ARB one.
			GraphicsDisplay.vboRenderingSupported = caps.OpenGL15;
			GraphicsDisplay.shadersSupported = caps.OpenGL20;
			GraphicsDisplay.FBOsSupported = caps.OpenGL30;
			GraphicsDisplay.FBOsSupportedARB = caps.GL_ARB_framebuffer_object;
			GraphicsDisplay.GPU_VENDOR = GL11.glGetString(GL11.GL_VENDOR);
			GraphicsDisplay.MAX_TEXTURE_SIZE = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
			atlasLoader().clearBuffers();
			modelLoader().clearBuffers();
			GL11.glShadeModel(GL11.GL_SMOOTH);
			GL11.glDisable(GL11.GL_CULL_FACE);
		});
	}

	@Override
	public boolean mayRender(Client client) {
		return !failed;
	}

	/**
	 * Uploads waiting atlas textures, draws the shadow map when shadows are on, clears to the sky
	 * and loads the camera.
	 */
	@Override
	public void beginRenderingWorld(Client client) {
		gl(() -> {
			frameStart = System.currentTimeMillis();
			AtlasTextureLoader.process();
			boolean shadows = Client.useShadows && Client.shadowSetting > 0;
			// The mapper is created once, on the first frame with shadows on. Without GL30 or ARB
			// framebuffer support, shadows stay off.
			if (shadows && shadowMapper == null && (GraphicsDisplay.FBOsSupported || GraphicsDisplay.FBOsSupportedARB)) {
				// A resolution of 0 or below means 2048. The mapper keeps the size it was created
				// with, while drawShadowMap gets the current resolution each frame.
				int size = Client.shadowMapResolution > 0 ? Client.shadowMapResolution : 2048;
				shadowMapper = GraphicsDisplay.FBOsSupported ? new ShadowMapperGL30(size) : new ShadowMapperARB(size);
				// Its setup enables texturing on unit 1; the depth pass must not sample its own target.
				VBORenderer.setShadowSampling(false);
			}
			// The shadow pass runs before the viewport and clear below, so none of its own
			// viewport carries into the main pass.
			if (shadows && shadowMapper != null)
				shadowMapper.drawShadowMap(!Client.roofsOff, Client.shadowMapResolution > 0 ? Client.shadowMapResolution : 2048);
			GL11.glViewport(0, 0, viewWidth(), viewHeight());
			int sky = Client.getSkyColor();
			GL11.glClearColor((sky >> 16 & 0xff) / 255f, (sky >> 8 & 0xff) / 255f, (sky & 0xff) / 255f, 1f);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			VBORenderer.setPerspective(false, true);
			// Sampling is on only when the shadow map was drawn this frame.
			VBORenderer.setShadowSampling(shadows && shadowMapper != null);
			setFog();
		});
	}

	@Override
	public void renderScene() {
		gl(VBORenderer::renderScene);
	}

	/** Ends the 3-D pass: the frame's model lists are emptied and 2-D state restored. */
	@Override
	public void endRenderingWorld(Client client, double partialTicks) {
		gl(() -> {
			// Queued models are dropped so the next frame starts with empty lists.
			VBOManager.clear();
			// Shadow sampling is switched off so the 2-D drawing after this is not
			// shadow-textured.
			if (shadowMapper != null)
				VBORenderer.setShadowSampling(false);
			GL11.glDisable(GL11.GL_FOG);
			ortho();
			lastCycleTaken = (int) (System.currentTimeMillis() - frameStart);
		});
	}

	/** Sets the whole window as the viewport in 2-D; XyrenGdxBridge.render clears it each frame. */
	@Override
	public void drawStart(Client client) {
		gl(this::glOrthoReset);
	}

	@Override
	public void drawEnd(Client client) {
		// libGDX swaps the buffers after XyrenGdxBridge.render returns.
	}

	@Override
	public void setDepthBuffer(boolean enabled) {
		// The depth test and depth writes are switched together, so disabling also leaves the
		// depth buffer unwritten.
		gl(() -> {
			if (enabled) {
				GL11.glEnable(GL11.GL_DEPTH_TEST);
				GL11.glDepthMask(true);
			} else {
				GL11.glDisable(GL11.GL_DEPTH_TEST);
				GL11.glDepthMask(false);
			}
		});
	}

	/** Linear fog in the sky colour over the last third of the view distance, when fog is on. */
	@Override
	public void setFog() {
		gl(() -> {
			if (!Client.useFog) {
				GL11.glDisable(GL11.GL_FOG);
				return;
			}
			int sky = Client.getSkyColor();
			// Fog ends at viewDistance * 128 and starts at two thirds of that: viewDistance 25
			// gives a range of 2133 to 3200.
			float end = WorldController.viewDistance * 128f;
			GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
			GL11.glFogfv(GL11.GL_FOG_COLOR, new float[] { (sky >> 16 & 0xff) / 255f, (sky >> 8 & 0xff) / 255f, (sky & 0xff) / 255f, 1f });
			GL11.glFogf(GL11.GL_FOG_START, end * 2f / 3f);
			GL11.glFogf(GL11.GL_FOG_END, end);
			GL11.glEnable(GL11.GL_FOG);
		});
	}

	@Override
	public void glOrthoReset() {
		gl(() -> {
			GL11.glViewport(0, 0, viewWidth(), viewHeight());
			ortho();
		});
	}

	/** Pixel coordinates over the client, origin top left, no depth. */
	@Override
	public void ortho() {
		gl(() -> {
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			// Passing clientHeight as bottom and 0 as top puts y = 0 at the top. This is in client
			// units, while the viewport is in back-buffer pixels.
			GL11.glOrtho(0, Client.clientWidth, Client.clientHeight, 0, -1, 1);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			GL11.glDisable(GL11.GL_DEPTH_TEST);
		});
	}

	@Override
	public void recomputeUiScaleFromDisplayMode() {
		// XyrenGdxBridge anchors UiScale at the display mode (create) and the window size (resize).
	}

	@Override
	public float getSpriteDepth() {
		// Sprites are drawn by libGDX (XyrenGdxBridge.LibgdxDrawQueue), not layered in depth here.
		return 0f;
	}

	@Override
	public int getLastCycleTaken() {
		return lastCycleTaken;
	}

	/** Prints the GL strings XyrenGdxBridge cached on the GL thread. */
	@Override
	public void showVersion() {
		System.out.println("[XyrenLegacyGlRenderer] GL renderer='" + Client.cachedGlRenderer + "' vendor='"
				+ Client.cachedGlVendor + "' version='" + Client.cachedGlVersion + "'");
	}

	/** Reports (with the error code: LWJGL3 has no gluErrorString) and returns true on a GL error. */
	@Override
	public boolean exitOnGLError(String callLocation) {
		// Off the GL thread nothing is checked, and the error flag waits for a call on that
		// thread. glGetError reports one error per call, so any others are left for later calls.
		if (!onGlThread())
			return false;
		int error = GL11.glGetError();
		if (error == GL11.GL_NO_ERROR)
			return false;
		System.err.println("[XyrenLegacyGlRenderer] GL error 0x" + Integer.toHexString(error) + " at " + callLocation);
		return true;
	}

	/** Reports the error, stops rendering through this backend and closes the application. */
	@Override
	public void exitError(String errorMessage) {
		System.err.println("[XyrenLegacyGlRenderer] " + errorMessage);
		// Set before exit so that mayRender refuses further frames while the application closes.
		failed = true;
		if (Gdx.app != null)
			Gdx.app.exit();
	}

	@Override
	public void addScrollbarBox2(int x, int y, int width, int height, int rgb, Client client) {
		// Boxes are drawn by DrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void addScrollbarBox(int x, int y, int width, int height, int rgb, Client client) {
		// Boxes are drawn by DrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void addBox(int x, int y, int width, int height, int rgb, Client client) {
		// Boxes are drawn by DrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void addBox(int x, int y, int width, int height, int rgb, int opacity, Client client) {
		// Boxes are drawn by DrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void addFloorQuad(float x, float z, float y, float bottomX, float bottomZ, float bottomY, float rightX,
			float rightZ, float rightY, float leftX, float leftZ, float leftY, int colorA, int colorD, int colorB,
			int colorC, int tileIndex, int texIdx, int material, int type, int rotation) {
		// Floor tiles are meshed by TerrainRenderer from WorldController, and here by glAddFloor.
	}

	@Override
	public void addFloorVertex(float x, float z, float y, float u, float v, float w, float quadX, float quadY,
			float quadZ, int colorA, int colorB, int colorC, int colorD, int texU, int texV, int type, int rotation) {
		// Floor tiles are meshed by TerrainRenderer from WorldController, and here by glAddFloor.
	}

	@Override
	public void addFloorVertex(float x, float z, float y, float u, float v, float w, float quadX, float quadY,
			float quadZ, int colorA, int colorB, int colorC, int colorD, int texU, int texV, int type,
			int[] triangleA, int[] triangleB, int[] triangleC, int texIdx, int overlayTileIndex, int remainder,
			boolean texBlend, int texGroupID) {
		// Floor tiles are meshed by TerrainRenderer from WorldController, and here by glAddFloor.
	}

	@Override
	public void addLetter(byte[] glyph, int x, int y, int width, int height, int color, char character,
			TextDrawingArea drawingArea) {
		// Text is drawn by TextDrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void addLetter(byte[] glyph, int x, int y, int width, int height, int color, char character,
			TextDrawingArea drawingArea, boolean shadow) {
		// Text is drawn by TextDrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void addLetter(byte[] glyph, int x, int y, int width, int height, int color, char character,
			TextDrawingArea drawingArea, boolean shadow, int shadowColor) {
		// Text is drawn by TextDrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void addBackground(byte[] backgroundData, int x, int y, int elementWidth, int elementGroupWidth,
			int element) {
		// Backgrounds reach the screen in the client's pixel surface, drawn by XyrenGdxBridge.render.
	}

	@Override
	public void addSprite(Sprite sprite, int x, int y, int width, int height, int spriteType, long spriteID) {
		// Sprites are drawn by Sprite through XyrenGdxBridge.LibgdxDrawQueue (Sprite.getOrBuildLibgdxTex).
	}

	@Override
	public void addSprite(Sprite sprite, int x, int y, int width, int height, int spriteType, long spriteID,
			float spriteDepth) {
		// Sprites are drawn by Sprite through XyrenGdxBridge.LibgdxDrawQueue (Sprite.getOrBuildLibgdxTex).
	}

	@Override
	public void addSpritePixels(int[] pixels, int x, int y, int width, int height, int pulseOffset, long spriteID) {
		// Sprites are drawn by Sprite through XyrenGdxBridge.LibgdxDrawQueue (Sprite.getOrBuildLibgdxTex).
	}

	/** Frees the floor blocks; the next glAddFloor builds them again with the colours kept. */
	@Override
	public void glFlushFloorVBOs() {
		gl(Cache::clearFloors);
	}

	/** Frees the floor blocks and forgets the smoothing colours (a new region). */
	@Override
	public void glClearFloorVBOs() {
		gl(() -> {
			Cache.clearFloors();
			modelLoader().clearColors();
		});
	}

	@Override
	public boolean glFloorColorsLoaded() {
		// This reads the field rather than modelLoader(), so asking never creates the loader; it
		// returns false until one exists.
		return modelLoader != null && modelLoader.colorsLoaded;
	}

	/**
	 * Builds (or finds cached) the floor block of size x size tiles from (tileX, tileY) on the
	 * plane: with smartLoad only the smoothing colours are gathered (simple loader); with atlas
	 * the block is textured through the ground atlas (AtlasModelLoader), else the simple loader
	 * builds it.
	 */
	@Override
	public void glAddFloor(int plane, WorldController world, int tileX, int tileY, int size, boolean smartLoad,
			boolean atlas) {
		gl(() -> {
			// smartLoad always goes to the simple loader, even with atlas set, since only that
			// loader gathers the smoothing colours.
			if (atlas && !smartLoad)
				atlasLoader().loadFloor(plane, world, tileX, tileY, size);
			else
				modelLoader().loadFloor(plane, world, tileX, tileY, size, smartLoad);
		});
	}

	/** Rebuilds the merged decoration areas and queues them (and their shadows) for this frame. */
	@Override
	public void glOrganizeMapDecorations() {
		gl(() -> atlasLoader().organizeMapDecorations());
	}

	@Override
	public boolean glIsModelVboCached(long modelHash) {
		// This reads the cache on the calling thread; a build still posted to the GL thread does
		// not count yet.
		return Cache.getModelVBOs().containsKey(modelHash);
	}

	@Override
	public void glClearSprites(List<Long> usedSpritesData) {
		// Sprites are uploaded by libGDX (Sprite.getOrBuildLibgdxTex); their textures are freed on the
		// GL thread, since the world map calls this from the worker thread.
		List<Long> hashes = new ArrayList<Long>(usedSpritesData);
		// This is always posted, even from the GL thread, so the textures are freed on a later
		// pass of posted work.
		Gdx.app.postRunnable(() -> Sprite.disposeTextures(hashes));
	}

	/** Frees every model buffer and the merged decoration areas. */
	@Override
	public void glClearVBOModels() {
		gl(() -> {
			atlasLoader().clearMapDecorations();
			Cache.clearModels();
		});
	}

	/** The region base moved by (xOffset, yOffset) tiles: the decoration areas follow. */
	@Override
	public void glUpdateMapDecorationOffsets(int xOffset, int yOffset) {
		gl(() -> atlasLoader().updateMapDecorationOffsets(xOffset, yOffset));
	}

	/** Starts a new window for the deletion check: only models queued from now on count as used. */
	@Override
	public void glResetVBOModelDeletion() {
		// This runs at once on the calling thread, not through gl(), and the taken set is
		// discarded.
		VBOManager.takeUsed();
	}

	/** Frees the model buffers not queued since the last check (or reset), and failed builds. */
	@Override
	public void glMarkVBODeletionCheck() {
		gl(() -> {
			// takeUsed returns the used set and starts a new one, so each check covers only the
			// models queued since the one before.
			Set<Long> used = VBOManager.takeUsed();
			// The keys are copied because clearModel removes entries from the map being walked.
			for (Long uid : new ArrayList<Long>(Cache.getModelVBOs().keySet())) {
				ModelVBO vbo = Cache.getModelVBOs().get(uid);
				// A model is freed when it was not queued since the last check, or when its build
				// is marked clear.
				if (!used.contains(uid) || (vbo != null && vbo.clear))
					Cache.clearModel(uid);
			}
		});
	}

	/** Frees the models and floors; atlases and smoothing colours stay. */
	@Override
	public void glSoftClearCache() {
		gl(() -> {
			atlasLoader().clearMapDecorations();
			Cache.clearModels();
			Cache.clearFloors();
		});
	}

	/** Frees everything: models, floors, atlases, waiting textures and smoothing colours. */
	@Override
	public void glHardClearCache() {
		gl(() -> {
			// This is already on the GL thread, so the nested gl() in glReleaseAtlases runs at
			// once and the colours are cleared after it.
			glReleaseAtlases();
			modelLoader().clearColors();
		});
	}

	@Override
	public void glDeleteSpriteCaches() {
		// Sprite textures belong to libGDX (Sprite.getOrBuildLibgdxTex); this backend holds none.
	}

	/** (Re)allocates the loaders' vertex, colour and UV streaming buffers. */
	@Override
	public void glInitStreamingArrays() {
		gl(() -> {
			atlasLoader().clearBuffers();
			modelLoader().clearBuffers();
		});
	}

	/**
	 * Frees the atlas textures and forgets their packing, with every buffer whose UVs point into
	 * them and the textures still waiting for pixels.
	 */
	@Override
	public void glReleaseAtlases() {
		gl(() -> {
			// Everything whose UVs point into the atlases is freed before the atlas textures
			// themselves.
			atlasLoader().clearMapDecorations();
			Cache.clearModels();
			Cache.clearFloors();
			AtlasTextureLoader.clear();
			Cache.groundTextureAtlas128.delete(false);
			Cache.modelTextureAtlas128.delete(false);
		});
	}

	/** Uploads decoded textures waiting for their atlas cells (a few per call). */
	@Override
	public void glProcessAtlasTextures() {
		gl(AtlasTextureLoader::process);
	}

	@Override
	public void glReloadShaders() {
		// This backend is fixed-function; the libGDX renderers load their own shaders.
	}

	@Override
	public void glDrawBox(int y, int x, int textureCount, int pulseOffset, int luminace, Client client) {
		// Boxes are drawn by DrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	@Override
	public void glDrawString(String text, int x, int y, int color, Client client) {
		// Text is drawn by TextDrawingArea through XyrenGdxBridge.LibgdxDrawQueue.
	}

	/**
	 * Builds (or finds cached) the model's buffers through AtlasModelLoader; static decorations
	 * join a merged area instead (null). Off the GL thread the build is handed to it and the
	 * cached buffers, if any, are returned.
	 */
	@Override
	public ModelVBO glLoadAtlasModel(DrawableModel model, boolean loadAsPlayer) {
		// On the GL thread, the buffers are built and returned now.
		if (onGlThread())
			return atlasLoader().loadModel(model, loadAsPlayer);
		// Off the GL thread, the build is posted and whatever the cache holds now is returned,
		// which is null until a posted build has run. Each such call posts another build.
		gl(() -> atlasLoader().loadModel(model, loadAsPlayer));
		return Cache.getModelVBOs().get(model.getModelUid());
	}

	/** Queues the model for this frame at (x, z, y) with the given rotations and scale (VBOManager). */
	@Override
	public void glAddModel(long uid, int x, int z, int y, int yaw, int pitch, int roll, ModelVBO vbo,
			float scaleX, float scaleY, float scaleZ) {
		// This is not routed through gl(), so the model is queued on the calling thread.
		VBOManager.addModel(uid, x, z, y, yaw, pitch, roll, vbo, scaleX, scaleY, scaleZ);
	}

	/** Queues the model for this frame's shadow map. */
	@Override
	public void glAddModelShadow(long uid, int x, int z, int y, int yaw, int pitch, int roll, ModelVBO vbo,
			float scaleX, float scaleY, float scaleZ) {
		VBOManager.addModelShadow(uid, x, z, y, yaw, pitch, roll, vbo, scaleX, scaleY, scaleZ);
	}

	@Override
	public void glAddSelectionBufferModel(long hintItemId, int hitX, int hitZ, int hitY, int yaw, int pitch,
			int roll, ModelVBO vbo, int textureNumber) {
		// Picking is done by the scene walk (WorldController) on the client's own thread.
	}

	/** Whether buffers are cached for the key; animated models never count as loaded. */
	@Override
	public boolean glIsModelLoaded(boolean animated, long resourceKey) {
		return ModelLoader.isModelLoaded(animated, resourceKey);
	}

	@Override
	public void addModel(float[][] verticesParticle, float[] vertexNormalX, float[] vertexNormalY,
			float[] vertexNormalZ, int[] verticesX, int[] verticesY, int[] verticesZ, int[] faceIntensity,
			int[] facePriority, int triCount, int vertexCount, int[] face_a, int[][] faceMapArray, int[] faceColors,
			int[] faceAlphas, int[] faceRenderTypes, int[] texTriangle, int[] particleAlpha, int[] particleColor,
			byte[] triangleShading, int[] particleScale, int[] particleTextures, int[] faceIdx, int[] someX,
			int[] someY, int[] someZ, int[] verticesSkin, int[] VerticesParent, int[] particleDirectionsX,
			int[] particleDirectionsY, int[] particleDirectionsZ, int[] faceTextureA, int[] faceTextureB,
			int[] faceTextureC, int modelType, int mapNumber, int mapModelModifier, long mediaID,
			boolean interactive, boolean particle, int textureNumber) {
		// Models reach the GPU through EmpsWorldRenderer on the libGDX path, and here through glLoadAtlasModel.
	}
}
