package com.taldafen.client.render.postprocess;

import com.badlogic.gdx.math.Matrix4;

/**
 * The composite program. Combines the scene, the bloom target, and the 1×1
 * outline stand-in into the final output.
 */
public final class PostProcessShader extends PostProcessShaderBase {

	/** Fixed texture units (each sampler's {@code setUniformi} value). */
	public static final int SCENE_UNIT = 12;
	/**
	 * These units differ from each other and from BloomBlurShader.BLOOM_IMAGE_UNIT (16), so
	 * composite binds do not disturb the bloom chain's unit.
	 */
	public static final int BLOOM_UNIT = 13;
	public static final int OUTLINE_UNIT = 18;

	public PostProcessShader() {
		super("/assets/shaders/post_quad.vert", "/assets/shaders/post_process.frag");
	}

	@Override
	protected void onBind() {
		// Reapplied on every bind(), so a program rebound after other programs always gets these
		// units.
		setInt("Scene", SCENE_UNIT);
		setInt("Bloom", BLOOM_UNIT);
		setInt("Outline", OUTLINE_UNIT);
	}

	/**
	 * Sets every composite uniform just before the fullscreen-quad draw.
	 * Caller must have bound the three textures (with the active unit restored to
	 * {@code GL_TEXTURE0}).
	 */
	public void setComposite(float baseExposure, float bloomExposure, float outlineExposure,
							 float outlineThickness, float fxaaQuality,
							 float screenWidth, float screenHeight,
							 Matrix4 model, Matrix4 view, Matrix4 projection) {
		// baseExposure goes into the uniform named Brightness.
		setFloat("Brightness", baseExposure);
		setFloat("BloomExposure", bloomExposure);
		setFloat("OutlineExposure", outlineExposure);
		setFloat("OutlineThickness", outlineThickness);
		setFloat("FXAAQuality", fxaaQuality);
		setFloat2("ScreenSize", screenWidth, screenHeight);
		// The pipeline passes identity for all three matrices because its quad is already in clip
		// space.
		setMatrix("Model", model);
		setMatrix("View", view);
		setMatrix("Projection", projection);
	}
}
