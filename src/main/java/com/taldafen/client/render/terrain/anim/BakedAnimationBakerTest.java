package com.taldafen.client.render.terrain.anim;

import com.taldafen.client.model.Model;

import java.lang.reflect.Field;
import java.nio.ShortBuffer;

/**
 * Standalone checks that run without a GL context: the RGBA16F POSITION packing
 * round-trips, the baker encodes a constructed {@link Model}'s real vertex data
 * with sensible bounds, and the {@link BakedFrameTexture} row free-list
 * allocates, frees, reuses and refuses correctly.
 */
public final class BakedAnimationBakerTest {

    /**
     * Shared by all tests. A nonzero total makes main exit with status 1, so a script running it
     * can detect failure.
     */
    private static int failures = 0;

    public static void main(String[] args) {
        testHalfFloatRoundTrip();
        testEncodeRestPoseIsRealGeometry();
        testTextureRowFreeList();
        if (failures == 0) {
            System.out.println("BakedAnimationBakerTest: ALL PASS");
        } else {
            System.out.println("BakedAnimationBakerTest: " + failures + " FAILURE(S)");
            System.exit(1);
        }
    }

    /**
     * Round-trip through the RGBA16F packing. Half precision is lossy, so this
     * asserts within a relative tolerance, plus exact round-trips for exactly
     * representable values.
     */
    private static void testHalfFloatRoundTrip() {
        // Covers zero, both signs, exact fractions, the half maximum 65504, and values that lose
        // precision such as 3.14159 and -12345.
        float[] samples = new float[]{
                0f, 1f, -1f, 0.5f, -0.5f, 0.25f,
                100f, -256.5f, 0.0009765625f /* 2^-10, exactly representable */,
                65504f /* max normal half */, 3.14159f, -12345f
        };
        for (float f : samples) {
            short h = BakedAnimationBaker.floatToHalf(f);
            float back = BakedAnimationBaker.halfToFloat(h);
            // 1% relative tolerance, 0.01 absolute minimum.
            float tol = Math.max(0.01f, Math.abs(f) * 0.01f);
            check(Math.abs(back - f) <= tol,
                    "halfFloat round-trip f=" + f + " -> " + back + " (tol " + tol + ")");
        }
        // Exactly representable values are lossless.
        check(BakedAnimationBaker.halfToFloat(BakedAnimationBaker.floatToHalf(0.5f)) == 0.5f,
                "halfFloat 0.5 exact");
        check(BakedAnimationBaker.halfToFloat(BakedAnimationBaker.floatToHalf(0f)) == 0f,
                "halfFloat 0 exact");
        check(BakedAnimationBaker.halfToFloat(BakedAnimationBaker.floatToHalf(-1f)) == -1f,
                "halfFloat -1 exact");
    }

    /**
     * A rest-pose Model, seeded via reflection, must bake into real, distinct
     * geometry with bounds derived from its vertices.
     */
    private static void testEncodeRestPoseIsRealGeometry() {
        // Expected bounds: -y * 0.25 gives 0, 12.5, 30 and -5, so maxY is 30 and minY is -5.
        // radiusXZ comes from vertex 1: sqrt(25^2 + 7.5^2) ≈ 26.1.
        float[] restX = new float[]{0f, 100f, 0f, -40f};
        float[] restY = new float[]{0f, -50f, -120f, 20f};
        float[] restZ = new float[]{0f, 30f, 60f, -10f};

        Model model = new Model();
        model.vertexCount = 4;
        if (!seedVertices(model, 4, restX, restY, restZ)) {
            check(false, "could not seed test Model vertices via reflection");
            return;
        }
        // Two skin groups, two vertices each; two triangles.
        model.vertexSkins = new int[]{0, 0, 1, 1};
        model.triangleCount = 2;
        model.triangleVertexA = new int[]{0, 1};
        model.triangleVertexB = new int[]{1, 2};
        model.triangleVertexC = new int[]{2, 3};
        model.colorValues1 = new int[]{10, 20};
        model.bufferUpdatePossible = true;

        // -1 = pure rest pose (no animation transforms).
        BakedAnimationBaker.Encoded e = BakedAnimationBaker.bake(model, -1, 2048);
        check(e != null, "bake(rest) returned non-null");
        if (e == null) {
            return;
        }
        check(e.vertexCount == 4, "encoded vertexCount == 4 (got " + e.vertexCount + ")");

        // POSITION round-trips to real geometry, within half-float precision.
        ShortBuffer pb = e.positionAlpha.duplicate();
        float[] gotX = new float[4], gotY = new float[4], gotZ = new float[4], gotA = new float[4];
        for (int i = 0; i < 4; i++) {
            gotX[i] = BakedAnimationBaker.halfToFloat(pb.get());
            gotY[i] = BakedAnimationBaker.halfToFloat(pb.get());
            gotZ[i] = BakedAnimationBaker.halfToFloat(pb.get());
            gotA[i] = BakedAnimationBaker.halfToFloat(pb.get());
        }
        for (int i = 0; i < 4; i++) {
            check(near(gotX[i], restX[i]), "vert " + i + " x = rest raw");
            check(near(gotY[i], restY[i]), "vert " + i + " y = rest raw");
            check(near(gotZ[i], restZ[i]), "vert " + i + " z = rest raw");
            check(near(gotA[i], 1f), "vert " + i + " alpha = 1 (opaque)");
        }
        // Non-degenerate: vertices are distinct from each other, not a constant.
        check(!near(gotX[0], gotX[1]) || !near(gotY[0], gotY[1]) || !near(gotZ[0], gotZ[1]),
                "vertices are distinct (real geometry, not a constant)");

        // Bounds tracking: maxY/minY follow -minVertY*0.25 / -maxVertY*0.25.
        check(near(e.maxY, 30f), "maxY tracks -minVertY*0.25 (got " + e.maxY + ")");
        check(near(e.minY, -5f), "minY tracks -maxVertY*0.25 (got " + e.minY + ")");
        check(e.radiusXZ > 0f, "radiusXZ > 0");
    }

    private static void testTextureRowFreeList() {
        // The second argument is the row count, so a fourth allocation must be refused.
        BakedFrameTexture t = new BakedFrameTexture(2048, 3); // 3 vertex rows
        check(t.fits(2048), "fits(2048) on width-2048 atlas");
        check(!t.fits(2049), "!fits(2049) on width-2048 atlas");

        Integer r0 = t.allocateRow("a");
        Integer r1 = t.allocateRow("b");
        Integer r2 = t.allocateRow("c");
        check(r0 != null && r1 != null && r2 != null, "3 rows allocate");
        check(r0 != r1 && r1 != r2 && r0 != r2, "rows are distinct");
        check(t.allocateRow("d") == null, "4th row refused (atlas full \u2192 caller falls back)");
        check(t.rowFor("b").equals(r1), "rowFor key lookup hits");
        check(t.rowFor("zzz") == null, "rowFor unknown key misses");

        // Free one -> it is reusable, and rowFor stops resolving the freed key.
        t.freeRow("b", r1);
        check(t.rowFor("b") == null, "freed key no longer mapped");
        Integer rReused = t.allocateRow("e");
        // The test pins that a freed row is the next one handed out.
        check(rReused != null && rReused.equals(r1), "freed row is reused");

        // resetRows() wipes every mapping and makes the rows available again.
        t.resetRows();
        check(t.rowFor("a") == null && t.rowFor("e") == null, "resetRows clears map");
        check(t.allocateRow("x") != null, "rows available again after reset");
    }

    private static boolean seedVertices(Model model, int n, float[] x, float[] y, float[] z) {
        try {
            // These fields are private, so they are set by reflection. A failure returns false, so
            // the test records one failure instead of aborting the run.
            Field data = Model.class.getDeclaredField("verticesData");
            Field len = Model.class.getDeclaredField("verticesLen");
            data.setAccessible(true);
            len.setAccessible(true);
            len.setInt(model, n);
            data.set(model, new float[n * 4]);
        } catch (Throwable t) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            model.setVertexX(i, x[i]);
            model.setVertexY(i, y[i]);
            model.setVertexZ(i, z[i]);
        }
        return true;
    }

    private static boolean near(float a, float b) {
        // The tolerance is 0.05 absolute or 1% relative, whichever is larger; comparing against 30
        // allows 0.3.
        return Math.abs(a - b) <= Math.max(0.05f, Math.abs(b) * 0.01f);
    }

    private static void check(boolean cond, String label) {
        if (cond) {
            System.out.println("  PASS: " + label);
        } else {
            failures++;
            System.out.println("  FAIL: " + label);
        }
    }
}
