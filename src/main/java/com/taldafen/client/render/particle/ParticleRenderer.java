package com.taldafen.client.render.particle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.taldafen.client.render.ShaderPreprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Particle sprite renderer drawn through libGDX:
 * <ul>
 *   <li>no depth writes</li>
 *   <li>{@code SRC_ALPHA / ONE_MINUS_SRC_ALPHA} blend</li>
 *   <li>depth-tested</li>
 * </ul>
 *
 * <p>The matching vertex / fragment shaders live in
 * {@code assets/shaders/particle_render.{vert,frag}}; the fragment shader
 * gets {@code globals.glsl} injected.
 *
 * <p><b>Per-frame cost:</b> single uniform setup, per-particle vertex
 * upload into a {@link Mesh} sized to the pool capacity, single draw call.
 */
public class ParticleRenderer {

    private static final String VERT    = "/assets/shaders/particle_render.vert";
    private static final String FRAG    = "/assets/shaders/particle_render.frag";
    private static final String GLOBALS = "/assets/shaders/globals.glsl";

    /** Value substituted for the {@code LIGHT_BUFFER} placeholder in the shader source. */
    private static final int LIGHT_BUFFER_SLOTS = 64;

    /**
     * 10 floats / particle: pos(x,y,z) colour(r,g,b,a) tex(size, brightness, spriteIdx).
     * Matches the a_pos / a_color / a_tex attributes in the vertex shader.
     */
    private static final int FLOATS_PER_VERTEX = 10;

    private ShaderProgram program;
    private Mesh mesh;
    private float[] vertexScratch;
    private boolean initialised;
    private String compileLog = "";

    private final ParticlePool pool;
    private final Matrix4 identity = new Matrix4();

    /** Value of the {@code Brightness} uniform; 1.0 is neutral. */
    private float brightness = 1.0f;
    /** Value of the {@code SizeMult} uniform. */
    private float sizeMult = 1.0f;
    /** Value of the {@code AlphaCutOff} uniform. */
    private float alphaCutOff = 0.001f;

    public ParticleRenderer(ParticlePool pool) {
        this.pool = pool;
    }

    public boolean init() {
        // Runs once. Later calls only report whether a program exists, so a failed compile is
        // never retried.
        if (initialised) return program != null;
        initialised = true;

        // Presets must be registered before rendering.
        if (!ParticleConfig.isInitialised()) ParticleConfig.init();

        String vert = preprocess(readClasspath(VERT), false);
        String frag = preprocess(readClasspath(FRAG), true);
        // With missing source, program stays null and isReady() stays false.
        if (vert == null || frag == null) {
            compileLog = "particle shader source missing on classpath";
            return false;
        }

        // Pedantic mode is read when a uniform is set, so it stays off: setting a uniform the
        // program lacks or dropped does nothing instead of throwing.
        ShaderProgram.pedantic = false;
        program = new ShaderProgram(vert, frag);
        // The log is captured before the compile check so getCompileLog can explain a failure.
        compileLog = program.getLog();
        if (!program.isCompiled()) {
            program = null;
            return false;
        }

        int cap = pool.capacity();
        VertexAttribute a_pos   = new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_pos");
        VertexAttribute a_color = new VertexAttribute(VertexAttributes.Usage.Generic, 4, "a_color");
        VertexAttribute a_tex   = new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_tex");
        // One vertex per particle with no indices, so the pool's capacity bounds the vertex count.
        mesh = new Mesh(false, cap, 0, a_pos, a_color, a_tex);
        vertexScratch = new float[cap * FLOATS_PER_VERTEX];

        return true;
    }

    /** Diagnostic — safe to call before {@link #init}. */
    public String getCompileLog() { return compileLog; }

    public boolean isReady() { return program != null && mesh != null; }

    /** Sets the {@code Brightness} uniform. 1.0 is neutral. */
    public void setBrightness(float b) { this.brightness = b; }

    /** Sets the {@code SizeMult} uniform. */
    public void setSizeMult(float s) { this.sizeMult = s; }

    /**
     * Tick the pool forward, pack alive particles into the vertex
     * buffer, and issue the draw.
     *
     * @param view  world view matrix
     * @param proj  projection matrix
     * @param player player position for the {@code Player} uniform, may be null
     * @param dt    frame delta in ticks
     */
    public void renderFrame(Matrix4 view, Matrix4 proj, Vector3 player, double dt) {
        // When not ready, the pool is not ticked either, so particles do not age.
        if (!isReady()) return;

        // Move live particles forward.
        pool.tick(dt);

        // Pack all active particles into the scratch buffer,
        // skipping config-less and zero-sized ones.
        int active = pool.activeCount();
        // Nothing is drawn and no GL state changes when no particles remain.
        if (active <= 0) return;
        int packed = packVertices(active);
        if (packed <= 0) return;

        // Uploads only the packed vertices, not the whole scratch array.
        mesh.setVertices(vertexScratch, 0, packed * FLOATS_PER_VERTEX);

        // Configure shader.
        program.bind();
        program.setUniformMatrix("Model",      identity);
        program.setUniformMatrix("View",       view);
        program.setUniformMatrix("Projection", proj);
        program.setUniformf("SizeMult",   sizeMult);
        program.setUniformf("Brightness", brightness);
        program.setUniformf("AlphaCutOff", alphaCutOff);
        // No clipping plane: pass (0,0,0,0).
        program.setUniformf("ClippingPlane", 0f, 0f, 0f, 0f);
        // A null player sends the origin.
        if (player != null) program.setUniformf("Player", player.x, player.y, player.z);
        else program.setUniformf("Player", 0f, 0f, 0f);
        program.setUniformi("TexSampler", 0);

        // Optional uniforms; only set when the shader declares them.
        if (program.hasUniform("RenderLimit")) program.setUniformf("RenderLimit", 0f);
        if (program.hasUniform("FogData[0]"))  program.setUniformf("FogData[0]", 0f);

        // Render.
        //   Depth test: ON  — particles get occluded by closer scene geometry.
        //   Depth write: OFF — particles don't write to the depth buffer.
        //   Blend: standard alpha — particles are translucent sprites.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // The depth mask is off only for this draw. Blend is disabled afterwards, but depth
        // testing stays enabled.
        Gdx.gl.glDepthMask(false);
        // Desktop GL ignores gl_PointSize (points stay 1 px) unless GL_PROGRAM_POINT_SIZE is on.
        Gdx.gl.glEnable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        // GL_POINTS draws one vertex per particle. Sprite size comes from a_tex.x.
        mesh.render(program, GL20.GL_POINTS, 0, packed);
        Gdx.gl.glDisable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    // ─── internal ────────────────────────────────────────────────────────

    private int packVertices(int active) {
        float[] a = vertexScratch;
        int w = 0;
        int packed = 0;
        for (int i = 0; i < active; i++) {
            Particle p = pool.at(i);
            // w advances only for emitted particles, so the buffer stays dense and packed can be
            // less than active.
            if (p.config == null) continue;
            float size = (float) p.finalSize();
            if (size <= 0f) continue;

            // Position — raw world XYZ.
            a[w++] = p.position.x;
            a[w++] = p.position.y;
            a[w++] = p.position.z;

            // Colour — lerp between config colours over the lifetime;
            // clamped brightness sent as alpha.
            double t = p.elapsed / p.config.lifetimeTicks();
            int startRgb = p.config.startColorRgb();
            int endRgb   = p.config.endColorRgb();
            float r, g, b;
            // Colours are 0xRRGGBB.
            if (startRgb < 0) {
                r = g = b = 1f;
            } else {
                float sr = ((startRgb >> 16) & 0xFF) / 255f;
                float sg = ((startRgb >>  8) & 0xFF) / 255f;
                float sb = ((startRgb      ) & 0xFF) / 255f;
                if (endRgb < 0) { r = sr; g = sg; b = sb; }
                else {
                    float er = ((endRgb >> 16) & 0xFF) / 255f;
                    float eg = ((endRgb >>  8) & 0xFF) / 255f;
                    float eb = ((endRgb      ) & 0xFF) / 255f;
                    r = sr + (er - sr) * (float) t;
                    g = sg + (eg - sg) * (float) t;
                    b = sb + (eb - sb) * (float) t;
                }
            }
            // brightness holds size-curve values such as 80 to 64 for snow, so alpha clamps to 1.
            // tex.y gets the raw value.
            float alpha = (float) p.brightness;
            if (alpha < 0f) alpha = 0f; else if (alpha > 1f) alpha = 1f;
            a[w++] = r;
            a[w++] = g;
            a[w++] = b;
            a[w++] = alpha;

            // Tex — (size, brightness, spriteIdx) as vec3.
            a[w++] = size;
            a[w++] = (float) p.brightness;
            // The float holds the frame id exactly up to 2^24.
            a[w++] = (float) p.spriteFrameId;

            packed++;
        }
        return packed;
    }

    public void dispose() {
        // Fields are nulled, so a second call is harmless. initialised stays true, so init() will
        // not rebuild.
        if (mesh != null) { mesh.dispose(); mesh = null; }
        if (program != null) { program.dispose(); program = null; }
    }

    // ─── source loading ──────────────────────────────────────────────────

    private static String preprocess(String src, boolean injectGlobals) {
        if (src == null) return null;
        String out = src;
        if (injectGlobals) {
            String globals = readClasspath(GLOBALS);
            // A missing globals file replaces the placeholder with nothing.
            out = out.replace("#define GLOBALS", globals != null ? globals : "");
        }
        // Replace the light-buffer size placeholder with the client's value.
        out = out.replace("#define LIGHT_BUFFER XXX_FROM_CLIENT",
                          "#define LIGHT_BUFFER " + LIGHT_BUFFER_SLOTS);

        return ShaderPreprocess.versionAndPrecision(out);
    }

    private static String readClasspath(String path) {
        try (InputStream in = ParticleRenderer.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
