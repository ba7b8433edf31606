/*
 * Turns a model's triangles into interleaved vertex floats appended to a caller-owned FloatArray,
 * three vertices per kept triangle. appendModel works in two passes. The first sums face normals
 * per vertex. The second resolves each face's opacity, colours, optional atlas UVs and layer, and
 * normals, then hands each corner to emit, which applies yaw, placement and palette lookup.
 * appendModelBaked follows the same colour and alpha rules but writes raw model-space vertices
 * through emitBaked. Nothing is cached between calls, so the Rasterizer tables and any atlas must
 * be ready before each call.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.Rasterizer;

/**
 * Appends a {@link Model} into a {@link FloatArray} as triangle vertices of 15 floats each:
 * {@code position(3), color(3), alpha(1), normal(3), uv(2), layer(1)} followed by two extra slots.
 *
 * <p>Colours come from the face HSL values through {@code Rasterizer.hsl2rgb}. Textured faces (only
 * when an atlas is used) carry UVs and their atlas layer; faces with a negative texture id are
 * emitted white so the texture shows untinted.</p>
 *
 * <p>World placement and yaw rotation are applied on the CPU; {@code Rasterizer.hsl2rgb},
 * {@code SINE} and {@code COSINE} must already be initialised.</p>
 */
public final class ModelMeshBuilder {

    /**
     * A colour equal to this value skips the palette lookup, so the vertex falls back to magenta
     * in both emit paths.
     */
    private static final int TRANSPARENT = 12345678;

    /**
     * Only static methods are offered, so instances are never created.
     */
    private ModelMeshBuilder() {}

    /**
     * Plain vertex-coloured path: no atlas, no textured faces and no material collection.
     */
    public static void appendModel(FloatArray out, Model model, int positionX, int height, int positionY,
                                   int rotation, int scale2D, int scale3D) {
        appendModel(out, model, positionX, height, positionY, rotation, scale2D, scale3D,
                null, false, null);
    }

    /**
     * @param atlas    terrain atlas; ignored unless {@code useAtlas}
     * @param useAtlas {@code true} to emit textured faces with per-vertex UVs and atlas layers
     *                 (needs the model's texture tables); {@code false} keeps the plain
     *                 vertex-colored path
     * @param usedMaterials collects every remapped material id that is emitted; may be {@code null}
     */
    public static void appendModel(FloatArray out, Model model, int positionX, int height, int positionY,
                                   int rotation, int scale2D, int scale3D,
                                   TerrainAtlas atlas, boolean useAtlas, IntSet usedMaterials) {
        // Null or empty models append nothing, so the caller's array is left unchanged.
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return;

        // These three arrays hold each triangle's corner vertex indices, read as a, b and c below.
        int[] vx = model.triangleVertexA;
        int[] vy = model.triangleVertexB;
        int[] vz = model.triangleVertexC;
        int[] c1 = model.colorValues1;
        int[] c2 = model.colorValues2;
        int[] c3 = model.colorValues3;
        int[] faceColors = model.colorValues;
        int[] drawTypes = model.drawTypes;
        int[] triAlpha = model.triangleAlphaValues;
        int[] palette = Rasterizer.hsl2rgb;
        // A missing index table, primary colour table, palette or trig table aborts the whole
        // model. Missing second and third colour tables are tolerated and fall back to the first
        // colour per face.
        if (vx == null || vy == null || vz == null || c1 == null || palette == null
                || Rasterizer.SINE == null || Rasterizer.COSINE == null) return;

        // Masks the rotation to a table index in 0..2047, so 2048 maps to 0 and -1 maps to 2047.
        int yaw = rotation & 2047;
        boolean rotated = yaw != 0;
        int sine = rotated ? Rasterizer.SINE[yaw] : 0;
        // 65536 is fixed-point one; when yaw is 0 the rotation branches in emit are skipped
        // anyway.
        int cosine = rotated ? Rasterizer.COSINE[yaw] : 65536;

        // Both texture tables must exist, which is what lets texPointers be indexed without a null
        // check further down.
        boolean texturedMode = useAtlas && atlas != null
                && model.texturePointers != null && model.textureTrianglePIndex != null;
        int[] texPointers = model.texturePointers;
        byte[] texTypes = model.textureTypes;
        // Scratch buffer filled by computeFaceUV and copied out straight away, so one allocation
        // serves every face.
        float[] uv = new float[6];

        // Accumulate face normals per vertex (unrotated space) so shared vertices shade smoothly;
        // they are rotated into world space at emit.
        final int vCount = model.vertexCount;
        final int tCount = model.triangleCount;
        float[] nx = new float[vCount];
        float[] ny = new float[vCount];
        float[] nz = new float[vCount];
        // The cross product AB×AC is left unnormalised, so larger faces weigh more in the shared
        // vertex normal. Flat-shaded faces are left out so they do not bend their neighbours'
        // shading.
        for (int t = 0; t < tCount; t++) {
            if (drawTypes != null && t < drawTypes.length && (drawTypes[t] & 1) != 0) continue;
            int a = vx[t], b = vy[t], c = vz[t];
            // Triangles with out-of-range corner indices are skipped here and again in the emit
            // pass.
            if (a < 0 || b < 0 || c < 0 || a >= vCount || b >= vCount || c >= vCount) continue;
            float ax = model.getVertexX(a), ay = model.getVertexY(a), az = model.getVertexZ(a);
            float abx = model.getVertexX(b) - ax, aby = model.getVertexY(b) - ay, abz = model.getVertexZ(b) - az;
            float acx = model.getVertexX(c) - ax, acy = model.getVertexY(c) - ay, acz = model.getVertexZ(c) - az;
            float fx = aby * acz - abz * acy;
            float fy = abz * acx - abx * acz;
            float fz = abx * acy - aby * acx;
            nx[a] += fx; ny[a] += fy; nz[a] += fz;
            nx[b] += fx; ny[b] += fy; nz[b] += fz;
            nx[c] += fx; ny[c] += fy; nz[c] += fz;
        }

        for (int t = 0; t < tCount; t++) {
            int a = vx[t], b = vy[t], c = vz[t];
            if (a < 0 || b < 0 || c < 0 || a >= vCount || b >= vCount || c >= vCount) continue;
            // Alpha 254 and above drops the face. Otherwise opacity is (255 - alpha) / 255: alpha
            // 128 gives 127/255, about 0.498.
            if (triAlpha != null && t < triAlpha.length && triAlpha[t] >= 254) continue;
            float opacity = (triAlpha != null && t < triAlpha.length) ? (255 - triAlpha[t]) * (1f / 255f) : 1f;

            int colorA, colorB, colorC;
            // Only the low two bits matter. Value 1 paints all corners with the first colour; 0, 2
            // and 3 use per-corner colours.
            int drawType = drawTypes != null && t < drawTypes.length ? (drawTypes[t] & 3) : 0;
            if (drawType == 1) {
                colorA = colorB = colorC = c1[t];
            } else {
                colorA = c1[t];
                colorB = c2 != null ? c2[t] : c1[t];
                colorC = c3 != null ? c3[t] : c1[t];
            }
            // Only the first corner's sign is checked. A negative value falls back to the face
            // colour, and if that is also negative or absent the triangle is not emitted.
            if (colorA < 0) {
                int flat = faceColors != null && t < faceColors.length ? faceColors[t] : -1;
                if (flat < 0) continue;
                colorA = colorB = colorC = flat;
            }

            // Resolve the face's material: textured faces get UVs and their atlas layer; a negative
            // texture id emits the face white.
            float lu1 = 0, lv1 = 0, lu2 = 0, lv2 = 0, lu3 = 0, lv3 = 0;
            float layer = 0f;
            boolean faceUnlit = false;
            if (texturedMode) {
                int texture = model.getTexture(t);
                // Ids 0 and -1 count as untextured. Other ids lose their sign first, so -7 becomes
                // 7 before remapping with the triangle count.
                if (texture != -1 && texture != 0) {
                    int materialID = texture < 0 ? -texture : texture;
                    materialID = TextureMaterials.remap(materialID, tCount);
                    boolean haveUV = false;
                    // Stored per-face UVs win when all six are finite. Otherwise UVs are projected
                    // from the texture triangle, but only for texture type 0; a missing type
                    // defaults to 16, which never projects.
                    if (model.uv != null && t < model.uv.length && model.uv[t] != null
                            && model.uv[t].length >= 6 && isFiniteUV(model.uv[t])) {
                        lu1 = model.uv[t][0]; lv1 = model.uv[t][1];
                        lu2 = model.uv[t][2]; lv2 = model.uv[t][3];
                        lu3 = model.uv[t][4]; lv3 = model.uv[t][5];
                        haveUV = true;
                    } else {
                        // A pointer of -1 forces type 16, so the projection bounds check below
                        // never sees a negative pointer.
                        int pointer = t < texPointers.length ? texPointers[t] : -1;
                        int type = (texTypes != null && pointer >= 0 && pointer < texTypes.length)
                                ? texTypes[pointer] : 16;
                        if (type == 0 && pointer < model.textureTrianglePIndex.length
                                && computeFaceUV(model, pointer, a, b, c, vCount, uv)) {
                            lu1 = uv[0]; lv1 = uv[1]; lu2 = uv[2]; lv2 = uv[3]; lu3 = uv[4]; lv3 = uv[5];
                            haveUV = true;
                        }
                    }
                    // Without UVs or a positive remapped id, the face keeps layer 0, zero UVs and
                    // its HSL colour.
                    if (haveUV && materialID > 0) {
                        // Per-material UV scale.
                        float scale = TextureMaterials.uvScale(materialID);
                        // A scale of 2 turns UV (0.5, 1) into (1, 2) for all three corners.
                        if (scale != 1.0f) {
                            lu1 *= scale; lv1 *= scale; lu2 *= scale; lv2 *= scale; lu3 *= scale; lv3 *= scale;
                        }
                        layer = atlas.layerFor(materialID);
                        // Passing -1 as the colour makes emit write white.
                        faceUnlit = texture < 0; // negative id: emit white instead of the face colour
                        if (usedMaterials != null) usedMaterials.add(materialID);
                    }
                }
            }

            // Flat-shaded faces (draw type bit 0) use their own face normal; all others use the
            // accumulated per-vertex normals.
            float anx, any, anz, bnx, bny, bnz, cnx, cny, cnz;
            // Flat-shaded faces recompute their own unnormalised face normal, and all three
            // corners share it.
            if (drawTypes != null && t < drawTypes.length && (drawTypes[t] & 1) != 0) {
                float ax = model.getVertexX(a), ay = model.getVertexY(a), az = model.getVertexZ(a);
                float abx = model.getVertexX(b) - ax, aby = model.getVertexY(b) - ay, abz = model.getVertexZ(b) - az;
                float acx = model.getVertexX(c) - ax, acy = model.getVertexY(c) - ay, acz = model.getVertexZ(c) - az;
                float fx = aby * acz - abz * acy;
                float fy = abz * acx - abx * acz;
                float fz = abx * acy - aby * acx;
                anx = bnx = cnx = fx; any = bny = cny = fy; anz = bnz = cnz = fz;
            } else {
                anx = nx[a]; any = ny[a]; anz = nz[a];
                bnx = nx[b]; bny = ny[b]; bnz = nz[b];
                cnx = nx[c]; cny = ny[c]; cnz = nz[c];
            }

            // Corners are written in a, b, c order, which keeps the model's winding.
            emit(out, model, a, faceUnlit ? -1 : colorA, palette, positionX, height, positionY, rotated, sine, cosine,
                    lu1, lv1, layer, opacity, anx, any, anz);
            emit(out, model, b, faceUnlit ? -1 : colorB, palette, positionX, height, positionY, rotated, sine, cosine,
                    lu2, lv2, layer, opacity, bnx, bny, bnz);
            emit(out, model, c, faceUnlit ? -1 : colorC, palette, positionX, height, positionY, rotated, sine, cosine,
                    lu3, lv3, layer, opacity, cnx, cny, cnz);
        }
    }

    /**
     * Appends a model in its own space without placement, rotation, textures or normals; each
     * vertex carries its model vertex index in the first extra slot.
     */
    public static void appendModelBaked(FloatArray out, Model model) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return;

        int[] vx = model.triangleVertexA;
        int[] vy = model.triangleVertexB;
        int[] vz = model.triangleVertexC;
        int[] c1 = model.colorValues1;
        int[] c2 = model.colorValues2;
        int[] c3 = model.colorValues3;
        int[] faceColors = model.colorValues;
        int[] drawTypes = model.drawTypes;
        int[] triAlpha = model.triangleAlphaValues;
        int[] palette = Rasterizer.hsl2rgb;
        if (vx == null || vy == null || vz == null || c1 == null || palette == null) return;

        final int vCount = model.vertexCount;
        final int tCount = model.triangleCount;
        for (int t = 0; t < tCount; t++) {
            int a = vx[t], b = vy[t], c = vz[t];
            if (a < 0 || b < 0 || c < 0 || a >= vCount || b >= vCount || c >= vCount) continue;
            if (triAlpha != null && t < triAlpha.length && triAlpha[t] >= 254) continue;
            float opacity = (triAlpha != null && t < triAlpha.length) ? (255 - triAlpha[t]) * (1f / 255f) : 1f;

            int colorA, colorB, colorC;
            int drawType = drawTypes != null && t < drawTypes.length ? (drawTypes[t] & 3) : 0;
            if (drawType == 1) {
                colorA = colorB = colorC = c1[t];
            } else {
                colorA = c1[t];
                colorB = c2 != null ? c2[t] : c1[t];
                colorC = c3 != null ? c3[t] : c1[t];
            }
            if (colorA < 0) {
                int flat = faceColors != null && t < faceColors.length ? faceColors[t] : -1;
                if (flat < 0) continue;
                colorA = colorB = colorC = flat;
            }

            emitBaked(out, model, a, colorA, palette, opacity);
            emitBaked(out, model, b, colorB, palette, opacity);
            emitBaked(out, model, c, colorC, palette, opacity);
        }
    }

    /**
     * Writes model-space position with no yaw or placement, a fixed up normal (0, 1, 0), zero UVs
     * and layer, and the vertex index as a float.
     */
    private static void emitBaked(FloatArray out, Model m, int idx, int color, int[] palette, float alpha) {
        float x = m.getVertexX(idx);
        float y = m.getVertexY(idx);
        float z = m.getVertexZ(idx);
        // Magenta marks the transparent sentinel or an HSL index past the palette's end.
        int rgb = 0xff00ff;
        // Only the low 16 bits select the palette entry, so any higher bits are ignored.
        int hsl = color & 0xffff;
        if (color != TRANSPARENT && hsl < palette.length) {
            rgb = palette[hsl];
        }

        out.add(x);
        out.add(y);
        out.add(z);
        // Unpacks 0xRRGGBB into 0..1 channels: 0xff8000 gives 1.0, about 0.502, and 0.
        out.add(((rgb >> 16) & 0xff) / 255f);
        out.add(((rgb >> 8) & 0xff) / 255f);
        out.add((rgb & 0xff) / 255f);
        out.add(alpha);
        out.add(0f);
        out.add(1f);
        out.add(0f);
        out.add(0f);
        out.add(0f);
        out.add(0f);
        // model vertex index, then an unused slot
        out.add(idx);
        out.add(0f);
    }

    /**
     * Expresses each corner offset from P as u·PM + v·PN. An index at or past vertexCount is
     * replaced by the face's own matching corner, and a negative index fails. Example: PM = (1, 0,
     * 0) and PN = (0, 0, 1) give uv (1, 0) for the point P + PM.
     */
    private static boolean computeFaceUV(Model m, int tri, int vx, int vy, int vz, int vertexCount, float[] uv) {
        int[] mI = m.textureTriangleMIndex;
        int[] nI = m.textureTriangleNIndex;
        if (mI == null || nI == null || tri >= mI.length || tri >= nI.length) return false;
        int pIndex = m.textureTrianglePIndex[tri];
        int mIndex = mI[tri];
        int nIndex = nI[tri];
        if (pIndex >= vertexCount) pIndex = vx;
        if (mIndex >= vertexCount) mIndex = vy;
        if (nIndex >= vertexCount) nIndex = vz;
        if (pIndex < 0 || mIndex < 0 || nIndex < 0) return false;

        float pX = m.getVertexX(pIndex), pY = m.getVertexY(pIndex), pZ = m.getVertexZ(pIndex);
        float mX = m.getVertexX(mIndex) - pX, mY = m.getVertexY(mIndex) - pY, mZ = m.getVertexZ(mIndex) - pZ;
        float nX = m.getVertexX(nIndex) - pX, nY = m.getVertexY(nIndex) - pY, nZ = m.getVertexZ(nIndex) - pZ;
        float rX = m.getVertexX(vx) - pX, rY = m.getVertexY(vx) - pY, rZ = m.getVertexZ(vx) - pZ;
        float sX = m.getVertexX(vy) - pX, sY = m.getVertexY(vy) - pY, sZ = m.getVertexZ(vy) - pZ;
        float tX = m.getVertexX(vz) - pX, tY = m.getVertexY(vz) - pY, tZ = m.getVertexZ(vz) - pZ;

        // l is the texture plane normal M×N, and k = N×l is perpendicular to N, so k·offset / k·M
        // isolates the M coefficient.
        float lX = mY * nZ - mZ * nY;
        float lY = mZ * nX - mX * nZ;
        float lZ = mX * nY - mY * nX;
        float kX = nY * lZ - nZ * lY;
        float kY = nZ * lX - nX * lZ;
        float kZ = nX * lY - nY * lX;
        float den = kX * mX + kY * mY + kZ * mZ;
        // A zero denominator means M and N are parallel or zero, so no mapping exists and the
        // caller emits no UVs.
        if (den == 0f) return false;
        den = 1f / den;

        uv[0] = (kX * rX + kY * rY + kZ * rZ) * den;
        uv[2] = (kX * sX + kY * sY + kZ * sZ) * den;
        uv[4] = (kX * tX + kY * tY + kZ * tZ) * den;

        // M×l is perpendicular to M, so this projection isolates the N coefficient for v.
        kX = mY * lZ - mZ * lY;
        kY = mZ * lX - mX * lZ;
        kZ = mX * lY - mY * lX;
        den = kX * nX + kY * nY + kZ * nZ;
        if (den == 0f) return false;
        den = 1f / den;
        uv[1] = (kX * rX + kY * rY + kZ * rZ) * den;
        uv[3] = (kX * sX + kY * sY + kZ * sZ) * den;
        uv[5] = (kX * tX + kY * tY + kZ * tZ) * den;
        return true;
    }

    /**
     * Rejects NaN or infinite values; the caller has already checked that there are at least six
     * entries.
     */
    private static boolean isFiniteUV(float[] uv) {
        for (int i = 0; i < 6; i++) {
            if (!Float.isFinite(uv[i])) return false;
        }
        return true;
    }

    private static void emit(FloatArray out, Model m, int idx, int color, int[] palette,
                             int positionX, int height, int positionY,
                             boolean rotated, int sine, int cosine,
                             float u, float v, float layer, float alpha,
                             float normalX, float normalY, float normalZ) {
        // Coordinates are truncated to ints so the fixed-point yaw can use integer maths;
        // fractional parts are lost.
        int x = (int) m.getVertexX(idx);
        int y = (int) m.getVertexY(idx);
        int z = (int) m.getVertexZ(idx);
        if (rotated) {
            // Yaw about the vertical axis in 16.16 fixed point. x' = (z·s + x·c) >> 16, so with c
            // = 65536 and s = 0, (100, 0) stays (100, 0). The arithmetic shift rounds toward
            // negative infinity.
            int rx = (z * sine + x * cosine) >> 16;
            int rz = (z * cosine - x * sine) >> 16;
            x = rx;
            z = rz;
        }

        // White is used only for negative colours, which come from negative texture ids.
        // Non-negative colours start from the magenta fallback.
        int rgb = 0xffffff;
        if (color >= 0) {
            rgb = 0xff00ff;
            int hsl = color & 0xffff;
            if (color != TRANSPARENT && hsl < palette.length) {
                rgb = palette[hsl];
            }
        }

        // The model's z is placed along positionY, and y is offset by height.
        out.add(positionX + x);
        out.add(height + y);
        out.add(positionY + z);
        out.add(((rgb >> 16) & 0xff) / 255f);
        out.add(((rgb >> 8) & 0xff) / 255f);
        out.add((rgb & 0xff) / 255f);
        out.add(alpha);

        if (rotated) {
            // The same yaw as positions, but in floats divided by 65536, so normals keep their
            // fractional precision.
            float rx = (normalZ * sine + normalX * cosine) * (1f / 65536f);
            float rz = (normalZ * cosine - normalX * sine) * (1f / 65536f);
            normalX = rx;
            normalZ = rz;
        }
        // A near-zero normal, from degenerate faces or sums that cancel out, falls back to
        // straight up.
        float nl = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (nl > 1e-6f) {
            out.add(normalX / nl);
            out.add(normalY / nl);
            out.add(normalZ / nl);
        } else {
            out.add(0f);
            out.add(1f);
            out.add(0f);
        }

        out.add(u);
        out.add(v);
        out.add(layer);
        // The two trailing slots stay zero here; emitBaked puts the vertex index in the first.
        out.add(0f);
        out.add(0f);
    }
}
