package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.render.ShaderPreprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Water shader wrapper.
 *
 * <p>Water rendering runs reflection passes for quality 2+, a refraction
 * pass, and a depth pass. Quality 1 keeps the surface path but binds the
 * optional samplers to neutral textures instead of FBO attachments.</p>
 */
public final class WaterShader {
    /** Size substituted for WATER_FLOW_BUFFER in the shader sources. */
    private static final int WATER_FLOW_BUFFER_SLOTS = 64;

    // Texture units for the optional water FBO attachments.
    public static final int REFLECTION_UNIT = 6;
    /**
     * OpenGL ES 2 guarantees only 8 fragment texture units (0-7), so REFRACTION_UNIT and
     * MATERIAL_UNIT need a context that exposes more.
     */
    public static final int DEPTH_UNIT = 7;
    public static final int REFRACTION_UNIT = 8;
    /**
     * Shares unit 0 with the world atlas that WaterRenderer binds there, so TexSampler reads the
     * atlas.
     */
    public static final int WAVE_TEX_UNIT = 0;

    private static final int BACKGROUND_UNIT = 1;
    private static final int MATERIAL_UNIT = 9;

    private ShaderProgram program;
    private String compileLog;
    private int white2dHandle;
    // Time channels are accumulated in double on the CPU and only cast
    // to float at upload time.
    private double piTime;
    private double aTime;

    /**
     * Compiles water_render.vert / water_render.frag. Returns
     * {@code false} when a source is missing or compilation fails.
     * Safe to call every frame — it no-ops after the first successful
     * compile.
     */
    public boolean ensureCompiled() {
        // While the program is missing or failed, every call re-reads the sources and compiles
        // again.
        if (program != null && program.isCompiled()) return true;
        String vertSrc = preprocess(readClasspath("/assets/shaders/water_render.vert"), false);
        String fragSrc = preprocess(readClasspath("/assets/shaders/water_render.frag"), true);
        if (vertSrc == null || fragSrc == null) {
            compileLog = "water shader source missing on classpath";
            return false;
        }
        // The global pedantic flag is read when a uniform is set; it stays off so a missing or
        // optimised-out uniform is skipped instead of throwing.
        ShaderProgram.pedantic = false;
        // A program that failed on an earlier call is released before the retry replaces it.
        if (program != null) program.dispose();
        program = new ShaderProgram(vertSrc, fragSrc);
        // A failed program is kept until the next retry; isCompiled() then reports false and the
        // log explains why.
        compileLog = program.getLog();
        return program.isCompiled();
    }

    public boolean isCompiled() { return program != null && program.isCompiled(); }
    public String  getCompileLog() { return compileLog; }
    public ShaderProgram raw() { return program; }

    public void bind() { if (program != null) program.bind(); }

    /**
     * Per-frame uniform uploads that don't depend on the matrices:
     * Time, Brightness, Camera, etc.
     */
    public void activate(float dt, int quality, float viewCamX, float viewCamY, float viewCamZ) {
        if (program == null) return;
        // Two time channels; PI_TIME = (TIME/200) mod pi, A_TIME = (TIME/50).
        piTime += dt * (1.0 / 200.0);
        if (piTime > Math.PI) piTime -= Math.PI;
        // Never wraps; it grows by 1 every 50 s of frame time.
        aTime += dt * (1.0 / 50.0);
        // samplers.
        setIntIfPresent("ReflectionSampler", REFLECTION_UNIT);
        setIntIfPresent("DepthSampler",      DEPTH_UNIT);
        setIntIfPresent("RefractionSampler", REFRACTION_UNIT);
        // The water shader samples the ripple from TexSampler. The materials
        // texture is reserved for TexturePropertySampler material attributes.
        setIntIfPresent("TexSampler", WAVE_TEX_UNIT);
        TextureMaterials.bindMaterial(Gdx.gl30);
        // Unit 9 gets white only when TextureMaterials has no material ready. Otherwise
        // bindMaterial supplies it.
        if (!TextureMaterials.isMaterialReady()) bindWhite2DTexture(MATERIAL_UNIT);
        bindWhite2DTexture(BACKGROUND_UNIT);
        setIntIfPresent("TexturePropertySampler", MATERIAL_UNIT);
        setIntIfPresent("BackgroundSampler",      BACKGROUND_UNIT);
        // Time and ATime both receive aTime.
        setFloatIfPresent("Time",   (float) aTime);
        setFloatIfPresent("PiTime", (float) piTime);
        setFloatIfPresent("ATime",  (float) aTime);
        // Camera is passed in view-space components (camX, camHeight,
        // camY); the underwater camera mirrors the height.
        setVec3IfPresent("Camera", viewCamX, viewCamY, viewCamZ);
        // Same camera with the height negated.
        setVec3IfPresent("UnderwaterCamera", viewCamX, -viewCamY, viewCamZ);
        setFloatIfPresent("Brightness", 1f);
        setFloatIfPresent("AreaBrightness", 1f);
        // Render limit, background sampling and fog are left disabled.
        setFloatIfPresent("RenderLimit", 0f);
        // Resets FogData[0] every frame, so setFog must run after activate to take effect.
        setFloatIfPresent("BackgroundSampling[0]", 0f);
        setFloatIfPresent("FogData[0]", 0f);
        setFloatIfPresent("WaterBrightness", 1f);
        // Quality is already 1 here if the FBO fell back, so reflections are off whenever no FBO
        // textures are bound.
        setFloatIfPresent("Reflections", (quality >= 2 ? 1f : 0f));
        // No water-flow control points are uploaded.
        setIntIfPresent("WaterFlowControlPoints", 0);
        setFloatIfPresent("AlphaMult", 1f);
        setFloatIfPresent("AlphaCutOff", 0f);
        setIntIfPresent("LightCount", 0);
        // Default foam depth; setWaveParams overrides it per surface.
        setFloatIfPresent("FoamDepth", 128f);
        // Material property dimension: 2048 when the material texture is
        // ready; otherwise 0 selects the shader's fallback.
        setFloatIfPresent("TexturePropertyDimension",
            TextureMaterials.isMaterialReady() ? TextureMaterials.MATERIAL_DIM : 0f);
    }

    public void setMvp(Matrix4 model, Matrix4 view, Matrix4 proj) {
        if (program == null) return;
        program.setUniformMatrix("Model", model);
        program.setUniformMatrix("View",  view);
        program.setUniformMatrix("Projection",   proj);
    }

    public void setNormalMatrix(Matrix3 normal) {
        if (program != null && program.hasUniform("Normal")) {
            program.setUniformMatrix("Normal", normal);
        }
    }

    /**
     * Passes the player's world position (X, height, Z).
     */
    public void setPlayer(float worldX, float worldHeight, float worldZ) {
        setVec3IfPresent("Player", worldX, worldHeight, worldZ);
    }

    /**
     * Sets the per-surface XZ model offset uniform.
     */
    public void setTileOffset(float tileOffsetX, float tileOffsetZ) {
        if (program != null && program.hasUniform("TileOffset")) {
            program.setUniformf("TileOffset", tileOffsetX, tileOffsetZ);
        }
    }

    // Atlas layer holding the ripple texture.
    public void setRippleTextureLayer(float layer) {
        setFloatIfPresent("RippleTextureLayer", layer);
    }

    // Wave + fresnel params from WaterAreaRegistry.WaterProfile.
    // linearWaves flips WaveCosMult between 0.0 (linear) and 2.0 (cosine).
    public void setWaveParams(boolean linearWaves, float waveStrength,
                              float waveSpeed, float fresnelWeight,
                              float waveMovementType, float waveU, float waveV,
                              float foamDepth) {
        if (program == null) return;
        setFloatIfPresent("WaveCosMult", linearWaves ? 0f : 2f);
        setFloatIfPresent("WaveStrength", waveStrength);
        setFloatIfPresent("WaveSpeed", waveSpeed);
        setFloatIfPresent("FresnelWeight", fresnelWeight);
        setFloatIfPresent("FoamDepth", foamDepth);
        setFloatIfPresent("WaveMovementType", waveMovementType);
        // Uploaded as a vec2, so it goes through a direct hasUniform check rather than the float
        // or vec3 helpers.
        if (program.hasUniform("WaveMovementUV"))
            program.setUniformf("WaveMovementUV", waveU, waveV);
    }

    public void setReflectionDither(float dither) {
        setFloatIfPresent("ReflectionDither", dither);
    }

    /**
     * Per-surface water brightness; replaces the default 1.0 set in
     * {@link #activate}.
     */
    public void setWaterBrightness(float brightness) {
        setFloatIfPresent("WaterBrightness", brightness);
    }

    /**
     * Uploads five fog values; the sixth slot is zeroed.
     */
    public void setFog(float a, float b, float c, float d, float e) {
        // Covers FogData[0..5]; slot 5 is always zeroed.
        if (program == null) return;
        setFloatIfPresent("FogData[0]", a);
        setFloatIfPresent("FogData[1]", b);
        setFloatIfPresent("FogData[2]", c);
        setFloatIfPresent("FogData[3]", d);
        setFloatIfPresent("FogData[4]", e);
        setFloatIfPresent("FogData[5]", 0f);
    }

    /** Bind 1x1 white textures to the reflection/depth/refraction
     *  units when the FBO is not active so the shader can safely sample its
     *  own unused optional path. */
    public void bindNeutralWaterSamplers() {
        bindWhite2DTexture(REFLECTION_UNIT);
        bindWhite2DTexture(DEPTH_UNIT);
        bindWhite2DTexture(REFRACTION_UNIT);
    }

    // ==== low-level setters ====

    private void setFloatIfPresent(String name, float value) {
        // Uniforms the program lacks, including ones the GLSL compiler stripped, are skipped
        // silently. A misspelt name gives no error.
        if (program != null && program.hasUniform(name)) program.setUniformf(name, value);
    }
    private void setIntIfPresent(String name, int value) {
        if (program != null && program.hasUniform(name)) program.setUniformi(name, value);
    }
    private void setVec3IfPresent(String name, float x, float y, float z) {
        if (program != null && program.hasUniform(name)) program.setUniformf(name, x, y, z);
    }

    // ==== source loading + preprocessing ====

    /**
     * Preprocesses one GLSL source.
     *
     * <ul>
     *   <li>Substitutes the {@code WATER_FLOW_BUFFER} and
     *       {@code LIGHT_BUFFER} {@code XXX_FROM_CLIENT} macros with 64.</li>
     *   <li>Replaces the {@code #define GLOBALS} placeholder with the
     *       shared {@code globals.glsl} body (only when
     *       {@code substituteGlobals} is true).</li>
     *   <li>Delegates version and precision handling to
     *       {@link ShaderPreprocess}.</li>
     * </ul>
     */
    private static String preprocess(String source, boolean substituteGlobals) {
        // Null passes through so ensureCompiled can report a missing source.
        if (source == null) return null;
        // Exact text match: a define written differently is left unreplaced.
        String s = source
                .replace("#define WATER_FLOW_BUFFER XXX_FROM_CLIENT",
                        "#define WATER_FLOW_BUFFER " + WATER_FLOW_BUFFER_SLOTS);
        if (substituteGlobals) {
            String globals = readClasspath("/assets/shaders/globals.glsl");
            // Fragment shader only. A missing globals.glsl removes the placeholder and substitutes
            // nothing.
            s = s.replace("#define GLOBALS", globals != null ? globals : "");
        }
        s = s.replace("#define LIGHT_BUFFER XXX_FROM_CLIENT",
                "#define LIGHT_BUFFER " + 64);
        return ShaderPreprocess.versionAndPrecision(s);
    }

    private static String readClasspath(String path) {
        // A missing resource or any read error yields null. Line endings become '\n', with one
        // after the last line.
        try (InputStream in = WaterShader.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public void dispose() {
        if (program != null) { program.dispose(); program = null; }
        // Skips the texture delete when no GL context exists; the handle stays non-zero in that
        // case.
        if (white2dHandle != 0 && Gdx.gl != null) {
            Gdx.gl.glDeleteTexture(white2dHandle);
            white2dHandle = 0;
        }
    }

    private void bindWhite2DTexture(int unit) {
        if (Gdx.gl == null) return;
        // Creating or binding here attaches the texture to the requested unit.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
        // One 1x1 texture is created lazily and shared by every unit that needs a neutral sampler.
        if (white2dHandle == 0) {
            white2dHandle = Gdx.gl.glGenTexture();
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, white2dHandle);
            // libGDX passes pixel data to GL through direct buffers.
            ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            pixel.put((byte) 255).put((byte) 255).put((byte) 255).put((byte) 255);
            pixel.flip();
            Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, 1, 1, 0,
                    GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixel);
            // NEAREST filters without mipmaps keep the texture complete. The GL default
            // minification filter expects mipmaps and would leave it incomplete.
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        } else {
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, white2dHandle);
        }
        // Returns the active unit to 0 so later binds, such as the world atlas, land on unit 0.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }
}
