package com.taldafen.client.render.postprocess;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;

/**
 * Owns the FBO resources, the scene pass, the 3-pass bloom chain
 * (bloom extract → blur H → blur V), and the composite.
 */
public final class PostProcessPipeline {

	/** Rollout gate: off unless the {@code xyren.postProcess} system property is "true". */
	public static volatile boolean ENABLED =
			"true".equalsIgnoreCase(System.getProperty("xyren.postProcess"));

	/** Bloom FBO = backbuffer / 8. */
	private static final int BLOOM_DOWNSCALE = 8;

	private final BloomBlurShader bloomBlur = new BloomBlurShader();
	private final PostProcessShader composite = new PostProcessShader();

	private static final Matrix4 IDENTITY = new Matrix4();

	private FrameBuffer sceneFbo; // full-res RGBA8
	/** The scene FBO between begin and endAndComposite, for {@link #reactivateAfterNestedFbo()}. */
	private static FrameBuffer activeScene;
	private FrameBuffer bloomA;   // bloom-res target A
	private FrameBuffer bloomB;   // bloom-res target B
	private Texture emptyOutlineTex; // 1×1 stand-in for the absent Outline sampler
	private int width;
	private int height;
	private boolean initFailed;
	private Mesh quad;

	/**
	 * Returns false for good once initFailed is set. A missing GL30 context does not set it, so
	 * that case is retried on the next frame.
	 */
	private boolean ensureResources(int w, int h) {
		// Never create/bind GL objects without a live GL30 context.
		if (initFailed || Gdx.gl30 == null) {
			return false;
		}
		if (!bloomBlur.ensureCompiled() || !composite.ensureCompiled()) {
			// initFailed is never cleared, so one compile failure keeps post-processing off for
			// the lifetime of this object.
			initFailed = true; // compile failure → stay disabled
			return false;
		}
		// Shared fullscreen quad + 1×1 outline stand-in (created once).
		if (quad == null) {
			// Corners are already in clip space (-1..1), and indices 0,1,2 / 2,3,0 make two
			// triangles covering the viewport. No transform is needed, which is why the composite
			// gets IDENTITY matrices.
			quad = new Mesh(true, 4, 6, new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_pos"));
			quad.setVertices(new float[] { -1, -1, 1, -1, 1, 1, -1, 1 });
			quad.setIndices(new short[] { 0, 1, 2, 2, 3, 0 });
		}
		if (emptyOutlineTex == null) {
			Pixmap px = new Pixmap(1, 1, Pixmap.Format.RGBA8888); // transparent black
			px.setColor(0f, 0f, 0f, 0f);
			px.fill();
			emptyOutlineTex = new Texture(px);
			px.dispose();
		}
		// Targets recreated only when the backbuffer size changes.
		int bw = Math.max(1, w / BLOOM_DOWNSCALE);
		// Example: a 1920×1080 backbuffer gives a 240×135 bloom target. Anything under 8 pixels is
		// clamped to 1 rather than 0.
		int bh = Math.max(1, h / BLOOM_DOWNSCALE);
		try {
			// The bloom targets are keyed to the backbuffer size only, so they are always rebuilt
			// together with sceneFbo.
			if (sceneFbo == null || width != w || height != h) {
				disposeFbos();
				// Only the scene pass gets a depth attachment. The bloom targets draw a single
				// quad with depth testing off.
				sceneFbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, true);
				bloomA = new FrameBuffer(Pixmap.Format.RGBA8888, bw, bh, false);
				bloomB = new FrameBuffer(Pixmap.Format.RGBA8888, bw, bh, false);
				// Linear filtering smooths the 1/8 bloom when the composite samples it at full
				// size. Clamping keeps edge blur taps from wrapping to the opposite side.
				setLinear(sceneFbo);
				setLinear(bloomA);
				setLinear(bloomB);
				width = w;
				height = h;
			}
			return true;
		} catch (Throwable t) {
			// FBO/GL failure → stay disabled.
			initFailed = true;
			// Frees whatever was created before the throw and leaves sceneFbo null, so isReady()
			// reports false.
			disposeFbos();
			System.err.println("[PostProcessPipeline] FBO init failed — post-process disabled: " + t);
			return false;
		}
	}

	private static void setLinear(FrameBuffer fb) {
		Texture tex = fb.getColorBufferTexture();
		tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
	}

	/**
	 * Binds the scene FBO and clears it.
	 * @return {@code true} when the scene now renders into the offscreen FBO and must
	 *         be composited via {@link #endAndComposite}; {@code false} → render direct
	 *         to the backbuffer and do NOT call the composite.
	 */
	public boolean begin() {
		if (!ENABLED) {
			return false;
		}
		int w = Gdx.graphics.getBackBufferWidth();
		int h = Gdx.graphics.getBackBufferHeight();
		// A zero size, such as a minimized window, skips offscreen rendering for this frame only.
		if (w <= 0 || h <= 0 || !ensureResources(w, h)) {
			return false;
		}
		sceneFbo.begin();
		Gdx.gl.glViewport(0, 0, w, h);
		// Clears to the caller's clear colour (the bridge's sky colour), as the backbuffer would be.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		activeScene = sceneFbo;
		return true;
	}

	/** Re-bind the scene FBO after a nested FBO pass unbound it. */
	public static void reactivateAfterNestedFbo() {
		if (activeScene != null) {
			activeScene.begin();
		}
	}

	/**
	 * Ends the scene FBO, runs the bloom blur chain (only when bloom on), and
	 * draws the composite fullscreen quad to the backbuffer. Call ONLY when
	 * {@link #begin()} returned true.
	 */
	public void endAndComposite(float baseExposure, float bloomExposure, float bloomThreshold, float[] bloomLightColor) {
		if (!ENABLED || sceneFbo == null) {
			return;
		}
		sceneFbo.end();
		activeScene = null;
		Texture scene = sceneFbo.getColorBufferTexture();

		// When bloom is off, all three bloom passes are skipped and bloomA holds no result for
		// this frame.
		if (bloomExposure > 0f) {
			runBloom(scene, bloomThreshold, bloomLightColor);
		}

		// Composite to the default framebuffer.
		Gdx.gl.glViewport(0, 0, width, height);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDisable(GL20.GL_BLEND);

		composite.bind();
		scene.bind(PostProcessShader.SCENE_UNIT);
		// Without a fresh bloom result, the scene texture fills the Bloom sampler so that it still
		// has a valid texture bound.
		Texture bloomSrc = bloomExposure > 0f ? bloomA.getColorBufferTexture() : scene;
		bloomSrc.bind(PostProcessShader.BLOOM_UNIT);
		emptyOutlineTex.bind(PostProcessShader.OUTLINE_UNIT);
		// Re-activate TEX0.
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

		composite.setComposite(baseExposure, bloomExposure,
				/*outline*/ 0f, /*thickness*/ 1f,
				/*fxaaQuality*/ 0f,
				width, height, IDENTITY, IDENTITY, IDENTITY);
		quad.render(composite.raw(), GL20.GL_TRIANGLES, 0, 6);
	}

	/** Bloom extract → blur H → blur V, run on {@link #bloomA}/{@link #bloomB}; result ends in bloomA. */
	private void runBloom(Texture scene, float threshold, float[] lightColor) {
		// bloomB has the same size, because ensureResources creates both at (bw, bh).
		int bw = bloomA.getWidth();  // == bloomB.getWidth(): both created at (bw,bh)
		int bh = bloomA.getHeight();
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDisable(GL20.GL_BLEND);

		// Pass 1: extract bright areas scene → bloomA.
		{
			// Example: threshold 0 gives 1.0 and threshold 1 gives 0.7. At about 3.33 the result
			// reaches 0, which the shader treats as blur mode, not extract.
			float thr = 1.0f - threshold * 0.3f; // higher threshold input lowers the extract cutoff
			bloomA.begin();
			Gdx.gl.glViewport(0, 0, bloomA.getWidth(), bloomA.getHeight());
			bloomBlur.bind();
			// Unit 16 does not collide with the composite's units 12, 13 and 18.
			scene.bind(BloomBlurShader.BLOOM_IMAGE_UNIT);
			Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
			bloomBlur.setBloomImageUnit(BloomBlurShader.BLOOM_IMAGE_UNIT);
			bloomBlur.setExtract(thr,
					lightColor != null ? lightColor[0] : 1f,
					lightColor != null ? lightColor[1] : 1f,
					lightColor != null ? lightColor[2] : 1f,
					lightColor != null ? lightColor[3] : 1f);
			quad.render(bloomBlur.raw(), GL20.GL_TRIANGLES, 0, 6);
			bloomA.end();
		}
		// Pass 2: horizontal blur bloomA → bloomB.
		{
			bloomB.begin();
			Gdx.gl.glViewport(0, 0, bloomB.getWidth(), bloomB.getHeight());
			bloomBlur.bind();
			// The targets ping-pong: each pass samples one FBO while drawing into the other, never
			// into the texture being read.
			bloomA.getColorBufferTexture().bind(BloomBlurShader.BLOOM_IMAGE_UNIT);
			Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
			bloomBlur.setBloomImageUnit(BloomBlurShader.BLOOM_IMAGE_UNIT);
			bloomBlur.setBlur(true, bw, bh);
			quad.render(bloomBlur.raw(), GL20.GL_TRIANGLES, 0, 6);
			bloomB.end();
		}
		// Pass 3: vertical blur bloomB → bloomA.
		{
			bloomA.begin();
			Gdx.gl.glViewport(0, 0, bloomA.getWidth(), bloomA.getHeight());
			bloomBlur.bind();
			bloomB.getColorBufferTexture().bind(BloomBlurShader.BLOOM_IMAGE_UNIT);
			Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
			bloomBlur.setBloomImageUnit(BloomBlurShader.BLOOM_IMAGE_UNIT);
			bloomBlur.setBlur(false, bw, bh);
			quad.render(bloomBlur.raw(), GL20.GL_TRIANGLES, 0, 6);
			bloomA.end();
		}
	}

	/** True once the FBO resources exist and initialization has not failed. */
	public boolean isReady() {
		return sceneFbo != null && !initFailed;
	}

	private void disposeFbos() {
		if (sceneFbo != null) {
			sceneFbo.dispose();
			sceneFbo = null;
		}
		if (bloomA != null) {
			bloomA.dispose();
			bloomA = null;
		}
		if (bloomB != null) {
			bloomB.dispose();
			bloomB = null;
		}
	}

	public void dispose() {
		disposeFbos();
		if (quad != null) {
			quad.dispose();
			quad = null;
		}
		if (emptyOutlineTex != null) {
			emptyOutlineTex.dispose();
			emptyOutlineTex = null;
		}
		bloomBlur.dispose();
		composite.dispose();
	}
}
