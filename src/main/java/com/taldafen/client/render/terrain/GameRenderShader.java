package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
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
 * Loads and compiles the game-render GLSL program and sets its uniforms.
 */
public final class GameRenderShader {

    /** Value substituted for the shader's {@code LIGHT_BUFFER} define. */
    private static final int LIGHT_BUFFER_SLOTS = 64;

    /**
     * This stays null until ensureCompiled runs, and every setter is a no-op while it is null.
     */
    private ShaderProgram program;
    private String compileLog;

    /** Classpath locations of the vertex and fragment shader sources. */
    private final String vertexPath;
    private final String fragmentPath;
    /**
     * Applies only to the fragment source; the vertex source is always preprocessed with inlining
     * off.
     */
    private final boolean inlineGlobals;

    /** 1×1 white texture for {@code GL_TEXTURE_2D_ARRAY} (TexSampler). */
    private int whiteTexHandle;
    /** 1×1 white texture for {@code GL_TEXTURE_2D} samplers we never bind. */
    private int white2dHandle;
    /** Texture unit every unbound sampler2D is parked on. */
    private static final int SAFE_2D_UNIT = 7;
    /** Avoid spamming the log when gl30 is absent every frame. */
    private boolean warnedNoGl30;

    /** Reused identity matrix so we don't allocate one per frame. */
    private static final Matrix3 IDENTITY_NORMAL = new Matrix3();

    public GameRenderShader() {
        this("/assets/shaders/game_render.vert",
             "/assets/shaders/game_render.frag",
             /* inline globals.glsl */ true);
    }

    /**
     * Depth-only shadow-map shader. Same compile path as {@link #GameRenderShader()}
     * but the vert/frag pair is {@code shadow.vert} / {@code shadow.frag}.
     */
    static GameRenderShader shadowDepthShader() {
        return new GameRenderShader(
                "/assets/shaders/shadow.vert",
                "/assets/shaders/shadow.frag",
                /* inline globals? */ true);
    }

    private GameRenderShader(String vertexPath, String fragmentPath, boolean inlineGlobals) {
        this.vertexPath = vertexPath;
        this.fragmentPath = fragmentPath;
        this.inlineGlobals = inlineGlobals;
    }

    /**
     * Lazy-compile the shader. No-op once {@code program} is non-null and
     * compiled. Returns {@code true} if the program compiled; {@code false}
     * if the sources were missing on the classpath or compilation failed.
     */
    public boolean ensureCompiled() {
        // A program that failed to compile does not stop this method. Each call reads,
        // preprocesses and compiles the sources again.
        if (program != null && program.isCompiled()) return true;
        String vsrc = preprocess(readClasspath(vertexPath), false);
        String fsrc = preprocess(readClasspath(fragmentPath), inlineGlobals);
        if (vsrc == null || fsrc == null) {
            compileLog = "shader source missing on classpath";
            return false;
        }
        // ShaderProgram.pedantic is a global static read when a uniform is set, not here. It stays
        // off, so setting a uniform the program lacks or had optimised out does nothing.
        ShaderProgram.pedantic = false;
        // A program that failed on an earlier call is released before the retry replaces it.
        if (program != null) program.dispose();
        program = new ShaderProgram(vsrc, fsrc);
        // The log is kept even on failure so getCompileLog can report why.
        compileLog = program.getLog();
        return program.isCompiled();
    }

    private static String preprocess(String raw, boolean inlineGlobals) {
        if (raw == null) return null;
        // INTEL_GPU selects the shader's Intel-specific path.
        String src = raw.replace("#define INTEL_GPU ?",
                isIntelGpu() ? "#define INTEL_GPU 1" : "");
        if (inlineGlobals) {
            String globals = readClasspath("/assets/shaders/globals.glsl");
            // If globals.glsl is missing, the marker is simply removed and compilation goes ahead.
            src = src.replace("#define GLOBALS", globals != null ? globals : "");
        }
        // For example, this yields "#define LIGHT_BUFFER 64". It only takes effect if the source
        // contains this exact placeholder text.
        src = src.replace("#define LIGHT_BUFFER XXX_FROM_CLIENT",
                "#define LIGHT_BUFFER " + LIGHT_BUFFER_SLOTS);
        // Add the GLSL #version and precision header for the current platform.
        return ShaderPreprocess.versionAndPrecision(src);
    }

    /**
     * Whether the GL renderer string names an Intel GPU. Override with
     * {@code -Dxyren.forceIntelShader=true} to force the Intel path.
     */
    private static boolean isIntelGpu() {
        // The system property is checked first, so forcing the Intel path does not query GL at
        // all.
        if ("true".equalsIgnoreCase(System.getProperty("xyren.forceIntelShader"))) {
            return true;
        }
        try {
            // This needs a current GL context. Any exception, including Gdx.gl being null, is
            // treated as a non-Intel GPU.
            String renderer = Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_RENDERER);
            return renderer != null && renderer.toLowerCase().contains("intel");
        } catch (Exception e) {
            return false;
        }
    }

    private static String readClasspath(String path) {
        try (java.io.InputStream in = GameRenderShader.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            // Read errors and absent resources both return null, which ensureCompiled reports as
            // missing source.
            return null;
        }
    }

    public boolean isCompiled() {
        return program != null && program.isCompiled();
    }

    public String getCompileLog() {
        return compileLog;
    }

    /**
     * Raw {@link ShaderProgram} for {@code Mesh.render} calls.
     */
    public ShaderProgram raw() {
        return program;
    }

    /**
     * Bind the program for direct uniform assignments.
     */
    public void bind() {
        // Uniform writes go to the currently bound GL program, so this must be called before any
        // of the setters below.
        if (program != null) program.bind();
    }

    public void setNormalMatrix(Matrix3 m) {
        if (program == null) return;
        if (program.hasUniform("Normal")) program.setUniformMatrix("Normal", m);
    }

    public void setMvp(Matrix4 model, Matrix4 view, Matrix4 proj) {
        if (program == null) return;
        // The hasUniform checks let one method drive programs that lack a uniform or had it
        // optimized out, such as the shadow depth pair.
        if (program.hasUniform("Model"))      program.setUniformMatrix("Model", model);
        if (program.hasUniform("View"))       program.setUniformMatrix("View", view);
        if (program.hasUniform("Projection")) program.setUniformMatrix("Projection", proj);
        // Reset the 4-component clipping plane.
        if (program.hasUniform("ClippingPlane")) program.setUniformf("ClippingPlane", 0f, 0f, 0f, 0f);
    }

    public void setClipPlane(float a, float b, float c, float d) {
        if (program != null && program.hasUniform("ClippingPlane")) {
            program.setUniformf("ClippingPlane", a, b, c, d);
        }
    }

    public void setFloat(String name, float v) {
        if (program != null && program.hasUniform(name)) program.setUniformf(name, v);
    }

    public void setInt(String name, int v) {
        if (program != null && program.hasUniform(name)) program.setUniformi(name, v);
    }

    /**
     * Disable the baked-frame animation path.
     */
    public void disableBakedAnimation() {
        if (program != null && program.hasUniform("BakedAnimationEnabled")) {
            program.setUniformi("BakedAnimationEnabled", 0);
        }
    }

    /**
     * Enables baked animation: the texture units of the baked position/alpha
     * and normals textures, the two frame rows and the progress between them.
     */
    public void setBakedAnimation(int bakedUnit, int normalsUnit,
            int previousRow, int nextRow, float progress) {
        if (program == null) return;
        setInt("BakedAnimationEnabled", 1);
        setInt("BakedPositionAlpha", bakedUnit);
        setInt("BakedNormals", normalsUnit);
        setInt("BakedFrame1Row", previousRow);
        setInt("BakedFrame2Row", nextRow);
        setFloat("BakedFrameProgress", progress);
    }

    /**
     * Material uniforms. While {@link TextureMaterials} has no data,
     * {@code TexturePropertyDimension} is 0; once it is ready the dimension is
     * 2048 and {@code TexturePropertySampler} points at unit 9.
     */
    public void setMaterialUniforms(float animationTimeSec) {
        if (program == null) return;
        // Flip TexturePropertyDimension to 2048 once TextureMaterials is ready.
        boolean ready = TextureMaterials.isMaterialReady();
        if (program.hasUniform("TexturePropertyDimension")) {
            // While materials are not ready, the sampler unit and Time are left as they were.
            // setSceneLighting sets Time regardless.
            program.setUniformf("TexturePropertyDimension", ready ? TextureMaterials.MATERIAL_DIM : 0f);
        }
        if (ready && program.hasUniform("TexturePropertySampler")) {
            program.setUniformi("TexturePropertySampler", 9);
        }
        if (ready && program.hasUniform("Time")) {
            program.setUniformf("Time", animationTimeSec);
        }
    }

    /**
     * Sets the floor-blending switch, its sampler units, tile size, decay
     * distance and blend origin.
     */
    public void setFloorBlending(boolean enabled, int sampler1, int sampler2,
                                 int texturesSampler, int weightsSampler,
                                 float floorSamplerTileSize, float floorDecayDistance,
                                 float floorBlendOriginZ, float floorBlendOriginX) {
        if (program == null) return;
        program.setUniformf("FloorBlending", enabled ? 1f : 0f);
        if (program.hasUniform("FloorBlendingSampler1")) {
            program.setUniformi("FloorBlendingSampler1", sampler1);
        }
        if (program.hasUniform("FloorBlendingSampler2")) {
            program.setUniformi("FloorBlendingSampler2", sampler2);
        }
        if (program.hasUniform("FloorBlendingTextures")) {
            program.setUniformi("FloorBlendingTextures", texturesSampler);
        }
        if (program.hasUniform("FloorBlendingWeights")) {
            program.setUniformi("FloorBlendingWeights", weightsSampler);
        }
        if (program.hasUniform("FloorSamplerTileSize")) {
            program.setUniformf("FloorSamplerTileSize", floorSamplerTileSize);
        }
        if (program.hasUniform("FloorDecayDistance")) {
            program.setUniformf("FloorDecayDistance", floorDecayDistance);
        }
        if (program.hasUniform("FloorBlendOrigin")) {
            program.setUniformf("FloorBlendOrigin", floorBlendOriginX, floorBlendOriginZ);
        }
    }

    /**
     * Set every uniform a flat, direct-textured pass needs to a neutral value,
     * so the program renders plain textured geometry regardless of the state
     * an earlier pass left behind: brightness and alpha multiplier 1, alpha
     * cut-off, render type, floor blending, normal maps, baked animation,
     * shadow maps and lights off, identity normal matrix. A white 2D texture
     * is bound on {@link #SAFE_2D_UNIT} and every unused sampler2D is parked
     * there.
     */
    public void setFlatTerrainUniforms() {
        if (program == null) return;
        setFloat("Brightness", 1f);
        setFloat("RenderLimit", 0f);
        setFloat("FogData[0]", 0f);
        setFloat("AlphaMult", 1f);
        setFloat("AlphaCutOff", 0f);
        setInt("RenderType", 0);
        setFloat("FloorBlending", 0f);
        if (program.hasUniform("FloorBlendOrigin")) {
            program.setUniformf("FloorBlendOrigin", 0f, 0f);
        }
        setFloat("NormalMaps", 0f);
        // Identity Normal so the pass is safe if the normal branch is used.
        setNormalMatrix(IDENTITY_NORMAL);
        // Keeps baked animation off: the baked samplers are parked on the white texture just
        // below.
        setInt("BakedAnimationEnabled", 0);
        setInt("ActiveShadowMaps", 0);
        setInt("LightCount", 0);
        // Make sure every sampler2D points at an initialized 2D texture.
        bindWhite2DTexture(SAFE_2D_UNIT);
        parkSampler2D("ShadowSampler0");
        parkSampler2D("ShadowSampler1");
        parkSampler2D("ShadowSampler2");
        parkSampler2D("ShadowSampler3");
        parkSampler2D("TexturePropertySampler");
        parkSampler2D("BakedPositionAlpha");
        parkSampler2D("BakedNormals");
        parkSampler2D("BackgroundSampler");
    }

    /**
     * Per-frame global inputs: area brightness, shader time and camera world
     * position.
     */
    public void setSceneLighting(float areaBrightness, float timeSec,
                                 float camX, float camY, float camZ) {
        if (program == null) return;
        if (program.hasUniform("AreaBrightness")) program.setUniformf("AreaBrightness", areaBrightness);
        if (program.hasUniform("Camera"))         program.setUniformf("Camera", camX, camY, camZ);
        if (program.hasUniform("Time"))           program.setUniformf("Time", timeSec);
    }

    /**
     * Local player world position — the {@code Player} uniform.
     */
    public void setPlayer(float x, float y, float z) {
        if (program != null) program.setUniformf("Player", x, y, z);
    }

    /**
     * Sets the shadow-mapping uniforms for a single shadow map: binds
     * {@code ShadowProjections[0]}, the matching shadow sampler and step,
     * plus direction, resolution and density.
     *
     * @param lightProjBias the matrix the shader applies to a world vertex to
     *                      get its shadow-map texel.
     */
    public void setShadowUniforms(Matrix4 lightProjBias, int shadowSamplerUnit,
                                  float dirX, float dirY, float dirZ,
                                  float shadowMapStep,
                                  float shadowResolution,
                                  float shadowDensity) {
        if (program == null) return;
        program.setUniformi("ActiveShadowMaps", 1);
        program.setUniformMatrix("ShadowProjections[0]", lightProjBias);
        program.setUniformi("ShadowSampler0", shadowSamplerUnit);
        program.setUniformf("ShadowDirection", dirX, dirY, dirZ);
        program.setUniformf("ShadowMapSteps[0]", shadowMapStep);
        program.setUniformf("ShadowResolution", shadowResolution);
        program.setUniformf("ShadowDensity", shadowDensity);
        program.setUniformf("ShadowInterpolationDistance", 128f);
    }

    /**
     * Binds multiple shadow maps.
     *
     * @param lightProjBias      one projection matrix per shadow map.
     * @param shadowSamplerUnits per-map texture unit indices.
     * @param shadowMapSteps     per-map step values.
     * @param activeCount        how many shadow maps are active.
     */
    public void setShadowUniforms(Matrix4[] lightProjBias,
                                  int[] shadowSamplerUnits,
                                  float[] shadowMapSteps,
                                  int activeCount,
                                  float dirX, float dirY, float dirZ,
                                  float shadowResolution,
                                  float shadowDensity) {
        if (program == null) return;
        program.setUniformi("ActiveShadowMaps", activeCount);
        program.setUniformf("ShadowDirection", dirX, dirY, dirZ);
        program.setUniformf("ShadowResolution", shadowResolution);
        program.setUniformf("ShadowDensity", shadowDensity);
        program.setUniformf("ShadowInterpolationDistance", 128f);
        // All three arrays need at least activeCount entries. Shadow samplers at or above
        // activeCount keep whatever units they had before, such as SAFE_2D_UNIT after
        // setFlatTerrainUniforms.
        for (int i = 0; i < activeCount; i++) {
            String p = "ShadowProjections[" + i + "]";
            String s = "ShadowSampler" + i;
            String m = "ShadowMapSteps[" + i + "]";
            // GL lists an array uniform once, as name[0], so hasUniform is false for the later
            // elements; they are set unguarded (pedantic is off, so a missing one is skipped).
            program.setUniformMatrix(p, lightProjBias[i]);
            if (program.hasUniform(s)) program.setUniformi(s, shadowSamplerUnits[i]);
            program.setUniformf(m, shadowMapSteps[i]);
        }
    }

    /**
     * Uploads the five fog parameters to {@code FogData[0..4]} and zeroes
     * {@code FogData[5..7]} and {@code BackgroundSampling[0]}.
     */
    public void setFog(float fogData0, float fogData1,
                       float fogData2, float fogData3,
                       float fogData4) {
        if (program == null) return;
        program.setUniformf("FogData[0]", fogData0);
        program.setUniformf("FogData[1]", fogData1);
        program.setUniformf("FogData[2]", fogData2);
        program.setUniformf("FogData[3]", fogData3);
        program.setUniformf("FogData[4]", fogData4);
        // Entries 5 to 7 are always zeroed, so callers of this method cannot set them.
        program.setUniformf("FogData[5]", 0f);
        program.setUniformf("FogData[6]", 0f);
        program.setUniformf("FogData[7]", 0f);
        program.setUniformf("BackgroundSampling[0]", 0f);
    }

    /**
     * Bind a 1×1 white {@code GL_TEXTURE_2D_ARRAY} on {@code unit} and set
     * {@code TexSampler} to that slot.
     */
    public void bindWhiteArrayTexture(int unit) {
        GL30 gl = Gdx.gl30;
        if (gl == null) {
            // The warning is printed once per instance. Without GL30, TexSampler keeps its
            // previous unit.
            if (!warnedNoGl30) {
                warnedNoGl30 = true;
                System.err.println("[GameRenderShader] Gdx.gl30 null — sampler2DArray TexSampler cannot be bound; terrain will be black.");
            }
            return;
        }
        if (whiteTexHandle == 0) {
            // Handle 0 means not yet created, since glGenTexture never returns 0 as a valid name.
            // The texture is built once and rebound afterwards.
            whiteTexHandle = gl.glGenTexture();
            // Create the array texture on the requested unit with NEAREST filters.
            gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
            gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, whiteTexHandle);
            java.nio.ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            px.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
            px.flip();
            // glTexImage3D(target, level, internalFormat, width, height, depth, border, format, type, data)
            gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8,
                    1, 1, 1, /* border */ 0, GL20.GL_RGBA, GL30.GL_UNSIGNED_BYTE, px);
            // NEAREST filters are required because the texture has no mipmaps. With GL's default
            // mipmapped MIN_FILTER the texture would be incomplete and sample as black.
            gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
            gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        } else {
            gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
            gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, whiteTexHandle);
        }
        if (program != null && program.hasUniform("TexSampler")) {
            program.setUniformi("TexSampler", unit);
        }
    }

    /**
     * Points the named sampler2D uniform at {@link #SAFE_2D_UNIT}, if present.
     */
    private void parkSampler2D(String name) {
        if (program != null && program.hasUniform(name)) {
            program.setUniformi(name, SAFE_2D_UNIT);
        }
    }

    /**
     * Bind a 1×1 white {@link GL20#GL_TEXTURE_2D} on {@code unit} for sampler2D
     * slots that are not otherwise bound, then restore unit 0 as active.
     */
    public void bindWhite2DTexture(int unit) {
        GL20 gl = Gdx.gl;
        if (gl == null) return;
        gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
        if (white2dHandle == 0) {
            white2dHandle = gl.glGenTexture();
            gl.glBindTexture(GL20.GL_TEXTURE_2D, white2dHandle);
            java.nio.ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            px.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
            px.flip();
            gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA,
                    1, 1, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, px);
            gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
            gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        } else {
            gl.glBindTexture(GL20.GL_TEXTURE_2D, white2dHandle);
        }
        // Unit 0 is made active again so later glBindTexture calls that assume unit 0 are not
        // redirected to the safe unit.
        gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    public void dispose() {
        if (program != null) {
            program.dispose();
            program = null;
        }
        // If there is no GL context, the handles stay non-zero and the textures are not deleted.
        if (whiteTexHandle != 0 && Gdx.gl != null) {
            Gdx.gl.glDeleteTexture(whiteTexHandle);
            whiteTexHandle = 0;
        }
        if (white2dHandle != 0 && Gdx.gl != null) {
            Gdx.gl.glDeleteTexture(white2dHandle);
            white2dHandle = 0;
        }
    }
}
