/*
 * Turns a model's vertices into the packed buffers for one atlas row, either in the rest pose or
 * posed by an animation frame. bake copies the positions into three float scratch arrays and finds
 * the skin groups. It then runs poseFrame, which sends each frame step through applyTransform in
 * order, and finally calls encode. Every transform reads and writes the same scratch arrays. A
 * PoseState object carries the pivot that opcode 0 sets over to the rotate and scale steps that
 * follow it. Any exception thrown while posing or encoding makes bake return null.
 */
package com.taldafen.client.render.terrain.anim;

import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.FrameReader;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.view.Rasterizer;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Bakes one {@link Model}'s animation frame into the cache's packed per-vertex
 * layout: vertex POSITION (RGBA16F) + NORMAL (RGBA8_SNORM).
 *
 * <p>The frame is resolved through {@link SkinList#forID(int)} and its
 * {@link FrameReader}; each transform opcode (0 = pivot, 1 = translate,
 * 2 = rotate, 3 = scale) is applied to a scratch copy of the model's vertex
 * positions, leaving the model itself untouched. Normals are written as a
 * constant placeholder.
 */
public final class BakedAnimationBaker {

    /**
     * Holds the result of one bake. encode flips both buffers, so each one reads from index 0 and
     * its limit is vertexCount times four elements, not the full capacity.
     */
    public static final class Encoded {
        /** RGBA16F POSITION+alpha: xyz in model units, a = 1 = opaque. */
        public final ShortBuffer positionAlpha;
        /** RGBA8_SNORM NORMAL: xyz = packed normal (currently 0,127,0). */
        public final ByteBuffer normals;

        public final int vertexCount;
        /**
         * encode always sets this to 255.
         */
        public final float scaleFactor;
        /**
         * minY and maxY come from the negated Y scaled by 0.25. For vertex Y values 0, -50, -120
         * and 20 this gives 0, 12.5, 30 and -5, so minY is -5 and maxY is 30.
         */
        public final float minY;
        public final float maxY;
        /**
         * Largest distance from the Y axis, in the same quarter-scale units as minY and maxY.
         */
        public final float radiusXZ;

        Encoded(ShortBuffer positionAlpha, ByteBuffer normals, int vertexCount,
                float scaleFactor, float minY, float maxY, float radiusXZ) {
            this.positionAlpha = positionAlpha;
            this.normals = normals;
            this.vertexCount = vertexCount;
            this.scaleFactor = scaleFactor;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusXZ = radiusXZ;
        }
    }

    private BakedAnimationBaker() {
    }

    /**
     * Bakes the model's vertex positions, posed by the given animation frame when
     * {@code frameId >= 0}, or the rest pose otherwise. Returns null if the model
     * doesn't fit, has no vertex groups, or the pose can't be evaluated.
     */
    public static Encoded bake(Model model, int frameId, int maxDim) {
        if (model == null) {
            return null;
        }
        int vc = model.vertexCount;
        // A mesh wider than the atlas row is rejected, and so is a model that stores fewer
        // vertices than vertexCount claims, since reading those would run past its data.
        if (vc <= 0 || vc > maxDim || model.getVertexLen() < vc) {
            return null;
        }

        // Use the model's vertex groups, or group the flat vertexSkins array here.
        int[][] vs = model.vertexSkin != null ? model.vertexSkin : buildVertexSkin(model, vc);
        if (vs == null) {
            return null;
        }

        // The pose is applied to these copies, so the model's own vertices are never written.
        float[] sx = new float[vc];
        float[] sy = new float[vc];
        float[] sz = new float[vc];
        for (int k = 0; k < vc; k++) {
            sx[k] = model.getVertexX(k);
            sy[k] = model.getVertexY(k);
            sz[k] = model.getVertexZ(k);
        }

        try {
            // A negative frameId skips posing, and the rest pose is encoded as it is.
            if (frameId >= 0 && !poseFrame(model, vs, frameId, sx, sy, sz)) {
                return null;
            }
            return encode(model, sx, sy, sz, vc, maxDim);
        } catch (Throwable t) {
            // A partially posed scratch copy must never be encoded.
            return null;
        }
    }

    /** Group vertex indices by vertexSkins skin id (flat format). */
    private static int[][] buildVertexSkin(Model model, int vc) {
        if (model.vertexSkins == null) {
            return null;
        }
        int maxSkin = -1;
        // The counts array has 256 slots, so only skin ids 0 to 255 form groups. Vertices with any
        // other id are never moved by a transform.
        int[] counts = new int[256];
        for (int i = 0; i < vc; i++) {
            int skin = model.vertexSkins[i];
            if (skin < 0 || skin >= counts.length) {
                continue; // skip out-of-range skin ids
            }
            counts[skin]++;
            if (skin > maxSkin) {
                maxSkin = skin;
            }
        }
        // No vertex had an in-range id, so there are no groups to pose.
        if (maxSkin < 0) {
            return null;
        }
        // This is the second pass. Each group gets an array of exactly its counted size. The
        // counter is then reset and reused as that group's write cursor. For example, vertexSkins
        // {0,0,1,1} gives groups {{0,1},{2,3}}, and an unused id below maxSkin gets an empty
        // array.
        int[][] groups = new int[maxSkin + 1][];
        for (int s = 0; s <= maxSkin; s++) {
            groups[s] = new int[counts[s]];
            counts[s] = 0;
        }
        for (int i = 0; i < vc; i++) {
            int skin = model.vertexSkins[i];
            if (skin < 0 || skin > maxSkin) {
                continue;
            }
            groups[skin][counts[skin]++] = i;
        }
        return groups;
    }

    /**
     * Walks the frame's transform steps and applies each one to the scratch vertex
     * arrays. Steps whose transform index is out of range are skipped.
     */
    private static boolean poseFrame(Model model, int[][] vs, int frameId,
                                     float[] sx, float[] sy, float[] sz) {
        // frameId is used directly as the SkinList id.
        SkinList skinList = SkinList.forID(frameId);
        if (skinList == null || skinList.frameReader == null) {
            return false; // no skeleton data for this id
        }
        FrameReader fr = skinList.frameReader;
        // A new pivot is made for each frame and starts at 0,0,0, so a rotate or scale before any
        // opcode 0 works around the origin.
        PoseState pose = new PoseState();
        // The order of steps matters, because a translate changes the positions that a later pivot
        // step averages.
        for (int q = 0; q < skinList.stepCount; q++) {
            int transformId = skinList.transformIds[q];
            // transformId must index both fr.opcode and fr.labels. Steps outside either array
            // are skipped instead of failing the bake.
            if (transformId >= 0 && transformId < fr.opcode.length
                    && transformId < fr.labels.length) {
                // The opcode and group list are looked up by transform id, while the three
                // modifiers are looked up by step index q.
                applyTransform(pose, vs, sx, sy, sz, fr.opcode[transformId],
                        fr.labels[transformId],
                        skinList.modifierX[q], skinList.modifierY[q], skinList.modifierZ[q]);
            }
        }
        return true;
    }

    /** Transform pivot, set by opcode 0. */
    private static final class PoseState {
        int pivotX;
        int pivotY;
        int pivotZ;
    }

    /**
     * Dispatches on type: 0 sets the pivot, 1 translates, 2 rotates and 3 scales. Any other type
     * does nothing. group holds skin group indices into vs.
     */
    private static void applyTransform(PoseState pose, int[][] vs, float[] sx, float[] sy, float[] sz,
                                       int type, int[] group,
                                       int mx, int my, int mz) {
        if (group == null || vs == null) {
            return;
        }

        if (type == 0) {
            // The pivot is the integer mean of the truncated positions of every vertex in the
            // listed groups, plus the modifier. For x values 0 and 100 with mx 5, the sum is 100,
            // n is 2 and pivotX is 55.
            int n = 0;
            int ax = 0;
            int ay = 0;
            int az = 0;
            for (int gi : group) {
                if (gi < 0 || gi >= vs.length) {
                    continue;
                }
                for (int vi : vs[gi]) {
                    ax += (int) sx[vi];
                    ay += (int) sy[vi];
                    az += (int) sz[vi];
                    n++;
                }
            }
            // When the groups hold no vertices, the pivot is just the modifier.
            if (n > 0) {
                pose.pivotX = ax / n + mx;
                pose.pivotY = ay / n + my;
                pose.pivotZ = az / n + mz;
            } else {
                pose.pivotX = mx;
                pose.pivotY = my;
                pose.pivotZ = mz;
            }
            return;
        }

        if (type == 1) {
            forEachVertex(vs, group, (idx) -> {
                sx[idx] += mx;
                sy[idx] += my;
                sz[idx] += mz;
            });
            return;
        }

        if (type == 2) {
            // Masking keeps each angle in 0 to 2047, which is a valid index into the Rasterizer
            // sine and cosine tables.
            int rx = mx & 2047;
            int ry = my & 2047;
            int rz = mz & 2047;
            forEachVertex(vs, group, (idx) -> {
                float xx = sx[idx] - pose.pivotX;
                float yy = sy[idx] - pose.pivotY;
                float zz = sz[idx] - pose.pivotZ;

                // Rotations run around Z, then X, then Y, and any axis with a zero angle is
                // skipped. Each product is truncated to int and shifted right by 16, so the
                // results are whole numbers rounded toward negative infinity.
                if (rz != 0) {
                    float sin = Rasterizer.SINE[rz];
                    float cos = Rasterizer.COSINE[rz];
                    float nx = (int) (yy * sin + xx * cos) >> 16;
                    float ny = (int) (yy * cos - xx * sin) >> 16;
                    xx = nx;
                    yy = ny;
                }
                if (rx != 0) {
                    float sin = Rasterizer.SINE[rx];
                    float cos = Rasterizer.COSINE[rx];
                    float ny = (int) (yy * cos - zz * sin) >> 16;
                    float nz = (int) (yy * sin + zz * cos) >> 16;
                    yy = ny;
                    zz = nz;
                }
                if (ry != 0) {
                    float sin = Rasterizer.SINE[ry];
                    float cos = Rasterizer.COSINE[ry];
                    float nx = (int) (zz * sin + xx * cos) >> 16;
                    float nz = (int) (zz * cos - xx * sin) >> 16;
                    xx = nx;
                    zz = nz;
                }

                // Adds the pivot back, so the rotation happens about the pivot and not the origin.
                sx[idx] = xx + pose.pivotX;
                sy[idx] = yy + pose.pivotY;
                sz[idx] = zz + pose.pivotZ;
            });
            return;
        }

        if (type == 3) {
            forEachVertex(vs, group, (idx) -> {
                // A modifier of 128 leaves a coordinate unchanged. For example, with the pivot at
                // 0, x = 10 and mx = 256 gives 20.
                sx[idx] = (sx[idx] - pose.pivotX) * mx / 128f + pose.pivotX;
                sy[idx] = (sy[idx] - pose.pivotY) * my / 128f + pose.pivotY;
                sz[idx] = (sz[idx] - pose.pivotZ) * mz / 128f + pose.pivotZ;
            });
        }
    }

    private interface VertexConsumer {
        void accept(int vertexIndex);
    }

    /**
     * Group indices outside vs are skipped. Vertex indices inside a group are not checked. One
     * beyond the scratch arrays throws, and bake turns that into null.
     */
    private static void forEachVertex(int[][] vs, int[] group, VertexConsumer consumer) {
        for (int gi : group) {
            if (gi < 0 || gi >= vs.length) {
                continue;
            }
            int[] idx = vs[gi];
            for (int i : idx) {
                consumer.accept(i);
            }
        }
    }

    private static Encoded encode(Model model, float[] sx, float[] sy, float[] sz, int vc, int maxDim) {
        // Both buffers are sized for a full atlas row of four elements per vertex, but only the
        // first vc vertices are written.
        ShortBuffer posBuf = BufferUtils.newShortBuffer(maxDim * 4);
        ByteBuffer nrmBuf = BufferUtils.newByteBuffer(maxDim * 4);

        // These are sentinels that the first vertex replaces. They only stay when there are no
        // vertices, which the later swap check covers.
        float minVertY = 99999f;
        float maxVertY = -99999f;
        float radiusXZSquared = 0;
        for (int k = 0; k < vc; k++) {
            float x = sx[k];
            float y = sy[k];
            float z = sz[k];

            posBuf.put(floatToHalf(x));
            posBuf.put(floatToHalf(y));
            posBuf.put(floatToHalf(z));
            // The fourth channel is alpha, always 1.
            posBuf.put(floatToHalf(1f));

            float nx = x;
            float ny = y;
            float nz = z;

            nx *= 0.25f;    // model units -> bounds units
            ny *= 0.25f;
            nz *= 0.25f;

            // Bounds use the negated Y, so the sign is flipped relative to the stored position.
            if (-ny > maxVertY) {
                maxVertY = -ny;
            }
            if (-ny < minVertY) {
                minVertY = -ny;
            }

            // The squared distance is compared here, and the square root is taken only once, after
            // the loop.
            float radiusEuclidean = nx * nx + nz * nz;
            if (radiusEuclidean > radiusXZSquared) {
                radiusXZSquared = radiusEuclidean;
            }

            // Placeholder up-facing normal
            nrmBuf.put((byte) 0);
            nrmBuf.put((byte) 127);
            nrmBuf.put((byte) 0);
            nrmBuf.put((byte) 0);
        }
        // Flipping sets each limit to the written length and the position to 0, ready for upload.
        posBuf.flip();
        nrmBuf.flip();

        // If min is still above max, no vertex was seen, so both bounds become 0.
        if (minVertY > maxVertY) {
            minVertY = 0f;
            maxVertY = 0f;
        }
        float radiusXZ = (float) Math.sqrt(radiusXZSquared);

        return new Encoded(posBuf, nrmBuf, vc, 255f, minVertY, maxVertY, radiusXZ);
    }

    // RGBA16F helpers.

    static short floatToHalf(float f) {
        // 0x1000 is added to the magnitude bits so that dropping the low 13 mantissa bits rounds
        // to nearest instead of truncating.
        int i = Float.floatToIntBits(f);
        int s = (i >>> 16) & 0x8000;
        int e = (i & 0x7fffffff) + 0x00001000;
        // Inputs already past the overflow threshold become the half exponent-all-ones pattern.
        // Values pushed past it only by rounding are clamped to 0x7bff, the largest finite half.
        if (e >= 0x47800000) {
            if ((i & 0x7fffffff) >= 0x47800000) {
                return (short) (e < 0x7f800000
                        ? (s | 0x7c00)
                        : (s | 0x7c00 | ((i & 0x007fffff) >>> 13)));
            }
            return (short) (s | 0x7bff);
        } else if (e >= 0x38800000) {
            // For the normal range, the exponent is rebiased by subtracting 0x38000000, which is
            // (127 - 15) shifted into the exponent field, and the result is shifted down 13 bits.
            return (short) (s | ((e - 0x38000000) >>> 13));
        } else if (e < 0x33000000) {
            return (short) s;
        }
        // This is the subnormal case. The mantissa with its implicit leading bit restored is
        // rounded and then shifted right by an amount that depends on the exponent.
        e = (i & 0x7fffffff) >>> 23;
        return (short) (s | (((i & 0x7fffff | 0x800000) + (0x800000 >>> (e - 102))) >>> (126 - e)));
    }

    /** Inverse of {@link #floatToHalf}, used by the tests. */
    static float halfToFloat(short h) {
        // Moves the half sign bit up to the float sign position.
        int s = (h & 0x8000) << 16;
        int e = (h & 0x7c00) >>> 10;
        int m = h & 0x03ff;
        int bits;
        if (e == 0) {
            if (m == 0) {
                bits = s;
            } else {
                // Each shift that normalises the mantissa lowers the exponent by one.
                e = 1;
                do {
                    e--;
                    m <<= 1;
                } while ((m & 0x0400) == 0);
                // The normalised mantissa drops its leading bit, and the exponent is rebiased from
                // 15 to 127.
                bits = s | ((e + (127 - 15)) << 23) | ((m & 0x03ff) << 13);
            }
        } else if (e == 0x1f) {
            // An all-ones half exponent gives float infinity or NaN, with the mantissa carried
            // over.
            bits = s | 0x7f800000 | (m << 13);
        } else {
            bits = s | ((e + (127 - 15)) << 23) | (m << 13);
        }
        return Float.intBitsToFloat(bits);
    }
}
