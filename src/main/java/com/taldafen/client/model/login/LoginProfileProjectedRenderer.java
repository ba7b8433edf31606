package com.taldafen.client.model.login;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.XyrenGdxBridge;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.Rasterizer;

/**
 * Renders a head model into the login profile slot.
 *
 * <p>The model is rotated to a fixed view, parallel-projected into the slot,
 * and shaded with per-corner HSL colours looked up through
 * {@link Rasterizer#hsl2rgb}.
 *
 * <p>Submission goes through {@link XyrenGdxBridge#LibgdxDrawQueue} as a
 * {@link XyrenGdxBridge.LibgdxDrawCmd}; the GL commands run later on the render
 * thread, with the sprite batch ended for the duration of the mesh draw and
 * begun again afterwards.
 */
public final class LoginProfileProjectedRenderer {

    // ===================== Knobs =====================
    // Rotation angles in 2048-units-per-turn.
    public static final int X_ROTATION = 1984;
    /**
     * 64 units is 1/32 of a turn, or 11.25 degrees.
     */
    public static final int Y_ROTATION = 64;
    // Tilt applied after the yaw.
    private static final int X_ROTATION_UPRIGHT = 960;
    // Extra azimuth in 2048-units-per-turn added to the Y_ROTATION baseline.
    private static final int Y_YAW = Integer.getInteger("xyren.loginHeadYaw", 0);
    /**
     * The mask wraps the sum into the 0..2047 table range. For example, 64 + 2000 = 2064 becomes
     * 16, and 64 - 100 = -36 becomes 2012.
     */
    private static final int Y_ROTATION_FACE = (Y_ROTATION + Y_YAW) & 2047;

    // Head-size target: the top HEAD_FRACTION of the model's height is scaled
    // to span ORB_PX pixels.
    private static final float ORB_PX = Float.parseFloat(System.getProperty("xyren.loginHeadOrbPx", "48"));
    private static final float HEAD_FRACTION = Float.parseFloat(System.getProperty("xyren.loginHeadFraction", "0.30"));
    // Vertical bias on the projected head centre, as a fraction of ORB_PX.
    private static final float CENTER_BIAS = Float.parseFloat(System.getProperty("xyren.loginHeadCenterBias", "0.04"));
    // Reference scale: the caller's scale is divided by this before it is
    // applied to the projection.
    private static final float BASE_PROJECTION_SCALE = 0.12f;

    // Screen-space clip rectangle around the head centre, in the same
    // viewport pixel coordinates the GL scissor is derived from.
    private static final float CLIP_HALF_W = Float.parseFloat(System.getProperty("xyren.loginHeadClipW", "26"));
    /**
     * The clip box extends CLIP_TOP above and CLIP_BOTTOM below the centre, and CLIP_HALF_W to
     * either side.
     */
    private static final float CLIP_TOP = Float.parseFloat(System.getProperty("xyren.loginHeadClipTop", "33"));
    private static final float CLIP_BOTTOM = Float.parseFloat(System.getProperty("xyren.loginHeadClipBottom", "23"));

    // Initial per-vertex scratch size; the scratch grows in draw() when a
    // model has more vertices.
    private static final int SCRATCH_SIZE = 4096;

    /**
     * These are shared static scratch arrays. Their contents are only meaningful within a single
     * draw() call.
     */
    private static float[] screenX = new float[SCRATCH_SIZE];
    private static float[] screenY = new float[SCRATCH_SIZE];
    private static float[] depth = new float[SCRATCH_SIZE];

    // ===================== GL/libGDX state =====================
    // Mesh + shader are reused across frames.
    // Allocated lazily on the first render-thread interaction.
    private static Mesh sharedMesh;
    private static ShaderProgram sharedShader;
    /**
     * Counted in vertices, not floats.
     */
    private static int sharedMeshCapacity;
    /**
     * Reused to avoid allocating a matrix every frame.
     */
    private static final Matrix4 projMatrix = new Matrix4();

    private static final String VERTEX_GLSL =
            "attribute vec3 a_position;\n" +
            "attribute vec4 a_color;\n" +
            "uniform mat4 u_projTrans;\n" +
            "uniform float u_viewportHeight;\n" +
            "varying vec4 v_color;\n" +
            "void main() {\n" +
            "  v_color = a_color;\n" +
            // Projected screen Y is stored pointing down; libGDX's projection
            // matrix is Y-up, so flip here.
            "  vec3 p = a_position;\n" +
            "  p.y = u_viewportHeight - p.y;\n" +
            "  gl_Position = u_projTrans * vec4(p, 1.0);\n" +
            "}\n";

    private static final String FRAGMENT_GLSL =
            "#ifdef GL_ES\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec4 v_color;\n" +
            "void main() {\n" +
            "  gl_FragColor = v_color;\n" +
            "}\n";

    // ===================== Diagnostics =====================
    // Pass `-Dxyren.loginHeadDebug=true` to enable. Logs the first 8 calls
    // and every 50th after that.
    private static long diagCount;
    /**
     * Not final, so code in the same package can switch logging at run time.
     */
    static boolean DIAG = Boolean.getBoolean("xyren.loginHeadDebug");
    private static void diag(String s) {
        if (!DIAG) return;
        // The counter advances on every diag call, not per draw, and several diag calls happen per
        // draw.
        if (diagCount < 8 || diagCount % 50 == 0) {
            System.out.println("[LHD][renderer] " + s);
        }
        diagCount++;
    }

    private LoginProfileProjectedRenderer() {
    }

    /**
     * Queue a head render onto the libGDX bridge queue. Returns true when the
     * draw was submitted; false when preconditions are not met. Projection and
     * colour work run on the calling thread; GL commands run later when the
     * queued command is rendered.
     */
    public static boolean draw(Model b, int centerX, int centerY, float scale) {
        if (b == null || b.vertexCount <= 0 || b.triangleCount <= 0) {
            diag("EARLY: body null/empty");
            return false;
        }
        if (b.triangleVertexA == null || b.triangleVertexB == null || b.triangleVertexC == null
                || b.colorValues == null) {
            diag("EARLY: triangle arrays null (tvsX=" + (b.triangleVertexA != null)
                    + " colorValues=" + (b.colorValues != null) + ")");
            return false;
        }
        if (Rasterizer.SINE == null || Rasterizer.COSINE == null || Rasterizer.hsl2rgb == null) {
            diag("EARLY: Rasterizer tables null");
            return false;
        }
        int vc = b.vertexCount;
        // The 256 extra slots spare a second reallocation for models slightly larger than this
        // one.
        if (vc > screenX.length) {
            screenX = new float[vc + 256];
            screenY = new float[vc + 256];
            depth = new float[vc + 256];
        }
        int[] bounds = project(b, screenX, screenY, depth, centerX, centerY, scale);
        if (bounds == null) {
            diag("EARLY: projection null (no vertex in front of near plane) center=" + centerX + "," + centerY + " scale=" + scale);
            return false;
        }
        diag("projected vc=" + vc + " tc=" + b.triangleCount + " center=" + centerX + "," + centerY
                + " scale=" + scale + " screenBounds=["
                + bounds[0] + "," + bounds[1] + " .. " + bounds[2] + "," + bounds[3] + "]");
        int triCount = b.triangleCount;
        // Per-vertex pack: (x, y, z, packedColor) = 4 floats. Three verts per
        // triangle. Total upper bound: tc * 12 floats.
        float[] packed = new float[triCount * 3 * 4];
        // The result is 12 floats per kept triangle. It is zero only when every triangle had an
        // out-of-range vertex index.
        int packedFloatCount = packTriangles(b, screenX, screenY, depth, packed);
        if (packedFloatCount <= 0) {
            diag("EARLY: packTriangles produced 0 floats (all culled?) tc=" + triCount);
            return false;
        }
        diag("QUEUED: " + (packedFloatCount / 4) + " verts (" + (packedFloatCount / 12) + " tris) to LibgdxDrawQueue");
        XyrenGdxBridge.LibgdxDrawQueue.offer(
                new LibgdxProfileHeadCmd(packed, packedFloatCount, centerX, centerY));
        return true;
    }

    // ===================== Projection =====================

    /**
     * Rotates the model, then parallel-projects it to the slot. Returns the
     * screen-space bounds (minX, minY, maxX, maxY) of the projected vertices,
     * or null when the model has no vertical extent.
     *
     * <p>No perspective: the model is rotated by the yaw and tilt angles, the
     * top HEAD_FRACTION of its height is scaled to ORB_PX, and a uniform
     * orthographic scale is applied around the slot centre.
     */
    static int[] project(Model b, float[] outX, float[] outY, float[] outDepth,
                                    float centerX, float centerY, float scale) {
        // Table entries are scaled by 65536. Dividing brings them to unit range. The first pair is
        // the yaw angle and the second pair is the tilt angle.
        float sinXC = Rasterizer.SINE[Y_ROTATION_FACE] * (1.0f / 65536.0f);
        float cosXC = Rasterizer.COSINE[Y_ROTATION_FACE] * (1.0f / 65536.0f);
        float sinYC = Rasterizer.SINE[X_ROTATION_UPRIGHT] * (1.0f / 65536.0f);
        float cosYC = Rasterizer.COSINE[X_ROTATION_UPRIGHT] * (1.0f / 65536.0f);

        int vc = b.vertexCount;
        float srcMinX = Float.MAX_VALUE;
        float srcMaxX = -Float.MAX_VALUE;
        float srcMinY = Float.MAX_VALUE;
        float srcMaxY = -Float.MAX_VALUE;

        // Rotate each vertex (yaw, then tilt) and store the rotated X/Y and
        // depth; the screen mapping is applied in the second pass.
        for (int i = 0; i < vc; i++) {
            float x = b.getVertexX(i);
            float y = b.getVertexY(i);
            float z = b.getVertexZ(i);
            float x1 = x * cosXC + z * sinXC;
            float z1 = z * cosXC - x * sinXC;
            float y2 = y * cosYC - z1 * sinYC;
            float z2 = y * sinYC + z1 * cosYC;
            float srcX = x1;
            float srcY = y2;
            outX[i] = srcX;
            outY[i] = srcY;
            outDepth[i] = z2;
            if (srcX < srcMinX) srcMinX = srcX;
            if (srcX > srcMaxX) srcMaxX = srcX;
            if (srcY < srcMinY) srcMinY = srcY;
            if (srcY > srcMaxY) srcMaxY = srcY;
        }

        // A flat model has no vertical extent to scale against, so it yields null. srcMinX keeps
        // its start value only if no vertex updated it.
        if (srcMinX == Float.MAX_VALUE || srcMaxY <= srcMinY) return null;

        // The head spans the top HEAD_FRACTION of the rotated Y range.
        float headTop = srcMaxY;
        // Example: with srcMinY = -200, srcMaxY = 800 and HEAD_FRACTION 0.30, headBottom = 800 -
        // 1000 * 0.30 = 500, so the measured size is 300.
        float headBottom = srcMaxY - (srcMaxY - srcMinY) * HEAD_FRACTION;
        // The floor of 1 avoids dividing by zero when HEAD_FRACTION is 0 or the band is thinner
        // than one unit.
        float sizeMeasured = Math.max(1.0f, headTop - headBottom);

        // Example: 48 / 300 = 0.16 pixels per model unit when scale equals 0.12. A scale of 0.24
        // doubles this to 0.32.
        float projectionScale = (ORB_PX / sizeMeasured) * (scale / BASE_PROJECTION_SCALE);

        // Center X/Y in slot space (parallel projection: model layout maps to
        // screen layout under fixed scale + offset).
        float modelCX = (srcMinX + srcMaxX) * 0.5f;
        // Only the head band is centred. The rest of the model extends below the slot and is cut
        // off by the scissor in render().
        float modelCY = (headTop + headBottom) * 0.5f;

        // With the defaults this is 48 * 0.04 = 1.92 pixels. Screen Y points down, so positive
        // values move the head lower.
        float centerBiasPx = ORB_PX * CENTER_BIAS;
        int outMinX = Integer.MAX_VALUE, outMaxX = Integer.MIN_VALUE;
        int outMinY = Integer.MAX_VALUE, outMaxY = Integer.MIN_VALUE;
        for (int i = 0; i < vc; i++) {
            float srcX = outX[i];
            float srcY = outY[i];
            float psx = centerX + (srcX - modelCX) * projectionScale;
            // Rotated model Y is subtracted, so larger model Y maps to a
            // smaller screen Y.
            float psy = centerY + centerBiasPx - (srcY - modelCY) * projectionScale;
            outX[i] = psx;
            outY[i] = psy;
            // The cast truncates toward zero. These bounds feed only the diagnostic message in
            // draw().
            int ix = (int) psx;
            int iy = (int) psy;
            if (ix < outMinX) outMinX = ix;
            if (ix > outMaxX) outMaxX = ix;
            if (iy < outMinY) outMinY = iy;
            if (iy > outMaxY) outMaxY = iy;
        }
        return new int[] { outMinX, outMinY, outMaxX, outMaxY };
    }

    // ===================== Per-triangle pack =====================

    /**
     * Triangle sort scratch: indices of the packed triangles and their summed
     * vertex depth, sorted painter-style before submission. LibGDX does the
     * final fill/blend on the GL thread.
     */
    private static int[] triOrder = new int[2048];
    private static float[] triKey = new float[2048];

    private static final boolean DEPTH_FLIP = Boolean.parseBoolean(
            System.getProperty("xyren.loginHeadDepthFlip", "false"));

    /** Constant Z used for every vertex, so triangle draw order alone decides
     *  visibility. */
    private static final float CONST_CLIP_Z = -0.5f;

    /** Returns floats written. Skips triangles with out-of-range vertex
     *  indices, sorts the rest by summed depth, then emits them with a
     *  constant Z and per-corner colours. */
    private static int packTriangles(Model b, float[] sx, float[] sy, float[] sd, float[] out) {
        int[] tvx = b.triangleVertexA;
        int[] tvy = b.triangleVertexB;
        int[] tvz = b.triangleVertexC;
        int[] cv = b.colorValues;
        int[] ta = b.triangleAlphaValues;
        int[] hsl2rgb = Rasterizer.hsl2rgb;
        int tc = b.triangleCount;
        int vc = b.vertexCount;
        if (triOrder.length < tc) {
            triOrder = new int[tc];
            triKey = new float[tc];
        }
        int visibleTriangleCount = 0;
        for (int t = 0; t < tc; t++) {
            int a = tvx[t];
            int bb = tvy[t];
            int c = tvz[t];
            // Skipped triangles write nothing. The result can therefore be shorter than the tc *
            // 12 floats allocated for it.
            if (a < 0 || bb < 0 || c < 0 || a >= vc || bb >= vc || c >= vc) {
                continue;
            }
            triOrder[visibleTriangleCount] = t;
            // The summed depth is three times the mean depth, so sorting by the sum gives the same
            // order as sorting by the mean.
            triKey[visibleTriangleCount] = sd[a] + sd[bb] + sd[c];
            visibleTriangleCount++;
        }
        // Insertion sort painter-style: ascending summed depth, or descending
        // when DEPTH_FLIP is set.
        for (int i = 1; i < visibleTriangleCount; i++) {
            int t = triOrder[i];
            float k = triKey[i];
            int j = i - 1;
            while (j >= 0 && (DEPTH_FLIP ? triKey[j] < k : triKey[j] > k)) {
                triOrder[j + 1] = triOrder[j];
                triKey[j + 1] = triKey[j];
                j--;
            }
            triOrder[j + 1] = t;
            triKey[j + 1] = k;
        }

        int o = 0;
        for (int ii = 0; ii < visibleTriangleCount; ii++) {
            int t = triOrder[ii];
            int a = tvx[t], bb = tvy[t], c = tvz[t];
            float alpha = 1.0f;
            if (ta != null && t < ta.length) {
                // Stored value is transparency: opacity = 255 - value.
                int rasterAlpha = 255 - ta[t];
                if (rasterAlpha < 0) rasterAlpha = 0;
                alpha = rasterAlpha / 255.0f;
            }
            float c0 = packedRgba(litHsl(b, t, 0, cv, hsl2rgb), hsl2rgb, alpha);
            float c1 = packedRgba(litHsl(b, t, 1, cv, hsl2rgb), hsl2rgb, alpha);
            float c2 = packedRgba(litHsl(b, t, 2, cv, hsl2rgb), hsl2rgb, alpha);

            out[o++] = sx[a];
            out[o++] = sy[a];
            // Every vertex gets the same Z, so only the sorted emit order decides which triangle
            // covers another.
            out[o++] = CONST_CLIP_Z;
            out[o++] = c0;

            out[o++] = sx[bb];
            out[o++] = sy[bb];
            out[o++] = CONST_CLIP_Z;
            out[o++] = c1;

            out[o++] = sx[c];
            out[o++] = sy[c];
            out[o++] = CONST_CLIP_Z;
            out[o++] = c2;
        }
        return o;
    }

    /** Looks up the RGB for the HSL index {@code rgb565} and packs it with
     *  {@code alpha} into a single libGDX colour float. Out-of-range indices
     *  give 0. */
    private static float packedRgba(int rgb565, int[] hsl2rgb, float alpha) {
        // A packed float of 0 has every channel at zero, so out-of-range indices draw as
        // transparent black.
        if (rgb565 < 0 || rgb565 >= hsl2rgb.length) return 0f;
        int rgb = hsl2rgb[rgb565];
        // hsl2rgb entries hold colour as 0xRRGGBB.
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        return Color.toFloatBits(r, g, b, alpha);
    }

    /** Per-corner HSL color. Flat-shaded triangles (draw type 1) use the
     *  first corner's value for every corner; falls back to the triangle's
     *  base colour when no valid corner value exists. */
    private static int litHsl(Model b, int t, int corner, int[] hslFlat, int[] hsl2rgb) {
        int faceHsl = 0;
        if (hslFlat != null && t < hslFlat.length && hslFlat[t] >= 0) {
            // Negative entries leave the default of 0. Otherwise only the low 16 bits index the
            // table.
            faceHsl = hslFlat[t] & 0xFFFF;
        }
        if (faceHsl >= hsl2rgb.length) faceHsl = 0;

        int[] faceCvs;
        // Only the low two bits of the draw type are examined. Type 1 takes colorValues1 for all
        // three corners.
        int face = b.drawTypes != null && t < b.drawTypes.length ? b.drawTypes[t] & 3 : 0;
        if (face == 1) {
            faceCvs = b.colorValues1;
        } else if (corner == 0) {
            faceCvs = b.colorValues1;
        } else if (corner == 1) {
            faceCvs = b.colorValues2;
        } else {
            faceCvs = b.colorValues3;
        }

        // A missing, negative or out-of-range corner value keeps faceHsl from colorValues.
        if (faceCvs != null && t < faceCvs.length && faceCvs[t] >= 0) {
            int vertexHsl = faceCvs[t] & 0xFFFF;
            if (vertexHsl < hsl2rgb.length) {
                faceHsl = vertexHsl;
            }
        }
        return faceHsl;
    }

    // ===================== GL command =====================

    /** Per-frame command queued onto {@link XyrenGdxBridge#LibgdxDrawQueue}.
     *  Holds the packed vertex array for this draw so the GL thread can
     *  upload-and-render without re-reading model state. */
    private static final class LibgdxProfileHeadCmd extends XyrenGdxBridge.LibgdxDrawCmd {
        final float[] verts;
        final int floatCount;
        final int centerX;
        final int centerY;

        LibgdxProfileHeadCmd(float[] verts, int floatCount, int centerX, int centerY) {
            // The array is kept by reference, not copied, so it must not be reused after it is
            // queued.
            this.verts = verts;
            this.floatCount = floatCount;
            this.centerX = centerX;
            this.centerY = centerY;
        }

        @Override
        public void render(SpriteBatch batch, int vh) {
            // Four floats per vertex, matching the packing in packTriangles.
            ensureGlResources(floatCount / 4);
            if (sharedMesh == null || sharedShader == null) {
                diag("GL: render ABORT mesh=" + (sharedMesh != null) + " shader=" + (sharedShader != null) + " (shaderLog=" + (sharedShader == null ? "compile-failed" : "ok") + ")");
                return;
            }
            diag("GL: drawing " + (floatCount / 4) + " verts on GL thread viewportH=" + vh);
            // End the SpriteBatch so the mesh draw doesn't get mixed into its
            // texture state.
            if (batch.isDrawing()) batch.end();
            try {
                sharedShader.bind();
                // The mesh is drawn in the same pixel space as the sprite batch. The shader then
                // flips Y against u_viewportHeight.
                projMatrix.set(batch.getProjectionMatrix());
                sharedShader.setUniformMatrix("u_projTrans", projMatrix);
                sharedShader.setUniformf("u_viewportHeight", (float) vh);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                // Visibility comes from the sorted draw order, so depth test
                // and face culling are off.
                Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDisable(GL20.GL_CULL_FACE);
                // Clip to a rectangle around the head. Vertex coords are
                // Y-down; GL scissor is Y-up, so we flip here.
                float headScale = (float) Gdx.graphics.getHeight() / (float) vh;
                int clipX = Math.round((centerX - CLIP_HALF_W) * headScale);
                int clipW = Math.round((CLIP_HALF_W * 2f) * headScale);
                // GL scissor Y is the bottom edge in Y-up coordinates. Example: centerY 100,
                // CLIP_BOTTOM 23, scale 2.0 and window 1006 gives 1006 - 246 = 760.
                int clipTop = Math.round(Gdx.graphics.getHeight() - (centerY + CLIP_BOTTOM) * headScale);
                // With the defaults the box is 52 by 56 viewport pixels before scaling.
                int clipH = Math.round((CLIP_TOP + CLIP_BOTTOM) * headScale);
                Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
                Gdx.gl.glScissor(clipX, clipTop, clipW, clipH);

                sharedMesh.setVertices(verts, 0, floatCount);
                int vertexCount = floatCount / 4;
                sharedMesh.render(sharedShader, GL20.GL_TRIANGLES, 0, vertexCount);

                Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            } catch (Throwable t) {
                // Catches everything so that the finally block still restores the batch.
                t.printStackTrace();
            } finally {
                // Restore the batch for the caller.
                batch.begin();
            }
        }
    }

    private static void ensureGlResources(int minVertices) {
        if (sharedShader == null) {
            // Created on the first render() call, so compilation happens on the GL thread with a
            // live context.
            sharedShader = new ShaderProgram(VERTEX_GLSL, FRAGMENT_GLSL);
            if (!sharedShader.isCompiled()) {
                System.err.println("[LoginProfileProjectedRenderer] shader compile failed: " + sharedShader.getLog());
                sharedShader.dispose();
                // Cleared so the next render() tries to compile again.
                sharedShader = null;
                return;
            }
        }
        if (sharedMesh == null || sharedMeshCapacity < minVertices) {
            if (sharedMesh != null) sharedMesh.dispose();
            // Capacity is counted in vertices, each 4 floats: 3 for position and 1 for the packed
            // colour. It never drops below 4096. The old mesh is disposed before it is replaced.
            sharedMeshCapacity = Math.max(minVertices, 4096);
            sharedMesh = new Mesh(false, sharedMeshCapacity, 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"));
        }
    }
}
