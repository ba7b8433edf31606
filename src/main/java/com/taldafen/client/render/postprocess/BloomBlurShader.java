package com.taldafen.client.render.postprocess;

/**
 * Bloom extract (pass 1) and separable blur (passes 2/3) as one program.
 * The same body is reached by uniform switches (threshold == 0 ⇒ blur mode;
 * nonzero ⇒ extract / threshold mode). Operates on the small bloom target
 * ({@code BloomImage}).
 */
public final class BloomBlurShader extends PostProcessShaderBase {

	/** 5-tap Gaussian weights. */
	public static final float[] BLOOM_WEIGHTS = {
			0.227027f, 0.1945946f, 0.1216216f, 0.054054f, 0.016216f
	};

	/** Texture unit the bloom source is bound to. */
	public static final int BLOOM_IMAGE_UNIT = 16;

	/**
	 * Shares the fullscreen-quad vertex stage with the composite program. Only the fragment stage
	 * differs.
	 */
	public BloomBlurShader() {
		super("/assets/shaders/post_quad.vert", "/assets/shaders/bloom_blur.frag");
	}

	@Override
	protected void onBind() {
		// Runs on every bind(), so the sampler unit and all five weights are reapplied on each
		// pass instead of depending on earlier program state.
		setInt("BloomImage", BLOOM_IMAGE_UNIT);
		setFloatArray("BloomWeights", BLOOM_WEIGHTS);
	}

	/**
	 * Pass 1 — extract: keep only pixels above {@code threshold}, multiplied
	 * by the light color.
	 */
	public void setExtract(float threshold, float lightR, float lightG, float lightB, float lightA) {
		// Threshold mode = any nonzero value; blur mode needs exactly 0.
		setFloat("Threshold", threshold);
		setFloat4("LightColor", lightR, lightG, lightB, lightA);
	}

	/**
	 * Pass 2/3 — 5-tap separable Gaussian along X or Y.
	 * Sets {@code Threshold = 0} so the shader reaches the blur branch.
	 */
	public void setBlur(boolean horizontal, float bloomResolutionX, float bloomResolutionY) {
		setFloat("Threshold", 0.0f); // blur mode
		// 1 blurs along X and 0 along Y. Both directions get the same bloom-target resolution.
		setInt("Horizontal", horizontal ? 1 : 0);
		setFloat2("BloomResolution", bloomResolutionX, bloomResolutionY);
	}

	/**
	 * Re-sets the sampler after bind(). bind() always resets it to BLOOM_IMAGE_UNIT.
	 */
	public void setBloomImageUnit(int unit) {
		setInt("BloomImage", unit);
	}
}
