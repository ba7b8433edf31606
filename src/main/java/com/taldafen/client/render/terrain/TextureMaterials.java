/*
 * Builds per-texture terrain material values and uploads them to a small GPU lookup texture. remap
 * folds texture ids onto the id whose material they share, sometimes depending on a
 * caller-supplied type. ensureInit fills static tables indexed by texture id 0 to 1420 once.
 * uvScale reads the UV table directly, while packMaterial turns one table row into a single RGBA
 * byte texel of the texture that ensureMaterialTexture creates on unit 9. packMaterial and
 * bindMaterial do nothing until that texture exists, disposeMaterialTexture resets it so it can be
 * created again, and each method that activates unit 9 reactivates unit 0 before returning.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;

/**
 * Remap table and per-texture material parameters for the terrain shader.
 * Each material row is uploaded as one RGBA texel of a MATERIAL_DIM x 1
 * texture:
 *
 *   R: detail scale
 *   G: 0.0 for fixed-scale textures, 0.1 otherwise
 *   B: displacement depth
 *   A: always 0
 */
public final class TextureMaterials {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private TextureMaterials() {}

    /** Number of texture ids that have a material row. */
    private static final int MAX = 1421;

    /** Width in texels of the material texture. */
    public static final int MATERIAL_DIM = 2048;

    /**
     * Maps a texture id to the id whose material it uses; ids without an
     * entry map to themselves.
     */
    public static int remap(int id) {
        // Passes -1 as the type, which no type-dependent rule matches, so only the id-based rules
        // apply; ids 61 and 62 both map to 62 this way.
        return remap(id, -1);
    }

    /**
     * Outer cases are tested first, so an id listed there never reaches the type checks in the
     * default branch: remap(65, 26699) returns 303 from its outer case, while remap(100, 26699)
     * returns 1158. The mapping is a single step, so 572 gives 434 even though 434 itself maps to
     * 128.
     */
    public static int remap(int id, int cacheType) {
        return switch (id) {
            case 1 -> 638;
            case 288, 291 -> 244;
            case 65 -> 303;
            case 92 -> 94;
            case 360 -> 63;
            case 315 -> 502;
            case 740 -> 1405;
            case 894 -> 303;
            case 435 -> 169;
            case 380 -> 335;
            case 481 -> 330;
            case 429 -> 96;
            case 434, 443, 216, 182, 599, 347, 329, 299, 129, 370, 232, 353, 150 -> 128;
            case 436, 362 -> 352;
            case 271 -> 123;
            case 537 -> 164;
            case 188 -> 145;
            case 433 -> 199;
            case 780 -> 779;
            case 743, 752, 753, 754, 755 -> 745;
            case 750, 751 -> 749;
            case 713 -> 714;
            case 558, 569 -> 553;
            case 568 -> 419;
            case 559 -> 388;
            case 306 -> 222;
            case 488 -> 198;
            case 346 -> 172;
            case 528 -> 426;
            case 549 -> 427;
            case 542 -> 153;
            case 104 -> 105;
            case 551 -> 126;
            case 577 -> 75;
            case 97 -> 95;
            case 117 -> 119;
            case 342 -> 196;
            case 319 -> 320;
            case 316 -> 318;
            case 313 -> 314;
            case 338 -> 337;
            case 413 -> 412;
            case 572 -> 434;
            case 472 -> 473;
            case 604 -> 603;
            case 704 -> 674;
            case 746, 747 -> 741;
            case 733 -> 732;
            case 726 -> 724;
            case 727 -> 728;
            case 708 -> 709;
            case 703 -> 702;
            case 535 -> 540;
            case 536 -> 539;
            case 557 -> 552;
            case 420 -> 417;
            case 392 -> 393;
            case 1162 -> 1163;
            case 1120 -> 1118;
            case 1106, 1107 -> 1108;
            case 976 -> 977;
            case 548 -> 554;
            case 231 -> 256;
            case 242 -> 243;
            case 282 -> 237;
            case 260, 261, 263 -> 264;
            case 208 -> 206;
            case 210 -> 132;
            case 221, 226, 227 -> 234;
            case 36 -> 39;
            case 146 -> 148;
            case 116 -> 57;
            case 215 -> 216;
            case 696 -> 80;
            case 1136 -> 1132;
            case 113 -> 114;
            case 531 -> 532;
            case 118 -> 398;
            case 90, 109 -> 91;
            case 161 -> 132;
            case 85 -> 84;
            case 428 -> 430;
            case 217 -> 175;
            case 476, 120 -> 122;
            case 64 -> 63;
            case 340 -> 341;
            case 343 -> 344;
            case 200 -> 199;
            case 369 -> 228;
            case 693, 694 -> 695;
            case 184 -> 185;
            case 432, 438 -> 379;
            case 327, 286 -> 207;
            case 211 -> 1163;
            case 386 -> 387;
            case 538 -> 133;
            case 167 -> 75;
            case 101 -> 102;
            case 874 -> 1295;
            case 477 -> 374;
            case 351 -> 170;
            case 68 -> 69;
            case 270 -> 133;
            case 273 -> 277;
            case 141 -> 143;
            case 255 -> 251;
            case 59 -> 147;
            case 67 -> 70;
            case 159 -> 163;
            case 140 -> 125;
            case 204 -> 179;
            case 241 -> 238;
            case 293 -> 247;
            case 404, 574 -> 372;
            case 576 -> 220;
            case 457 -> 456;
            case 296 -> 297;
            case 298 -> 299;
            case 124 -> 125;
            case 527, 414, 304, 259 -> 262;
            case 307 -> 743;
            case 384, 73 -> 132;
            case 139 -> 111;
            case 364, 439 -> 366;
            case 466, 467 -> 397;
            case 471, 397 -> 399;
            case 767 -> 778;
            case 402 -> 401;
            case 265, 267 -> 82;
            case 371 -> 374;
            case 302 -> 303;
            case 240 -> 239;
            case 1384 -> 741;
            case 979 -> 923;
            case 78 -> 77;
            case 475, 478 -> 106;
            case 149 -> 147;
            case 565 -> 177;
            case 555 -> 421;
            case 567 -> 376;
            case 561, 563 -> 624;
            case 160 -> 132;
            case 229, 230 -> 228;
            case 257 -> 203;
            case 233 -> 202;
            case 252 -> 253;
            case 176 -> 127;
            case 254 -> 258;
            case 483 -> 144;
            case 375 -> 377;
            case 152 -> 80;
            case 83 -> 72;
            // Only types 34133, 34250 and 34251 give 61; any other type, including -1, gives 62.
            case 61, 62 -> cacheType != 34133 && cacheType != 34250 && cacheType != 34251 ? 62 : 61;
            default -> {
                // Remaps that also depend on the caller-supplied type; a type
                // match takes precedence over the plain id entries below.
                if (id == 415 && cacheType == 34137) yield 308;
                // Ids 318 and 447 become 447 only for type 10322; with any other type both fall
                // through to the inner default and return themselves.
                if ((id == 318 || id == 447) && cacheType == 10322) yield 447;
                // Type 26699 overrides every id that reaches this branch, returning 1158 before
                // the range check and inner table are consulted.
                if (id == 65 || cacheType == 26699) yield 1158;
                // Ids 657 through 667 return -1 rather than a texture id; uvScale and packMaterial
                // treat a negative id as out of range and give 1 and row 0.
                if (id >= 657 && id <= 667) yield -1;
                yield switch (id) {
                    case 359 -> 142;
                    case 187, 970, 921, 166 -> 134;
                    case 309 -> 96;
                    case 550 -> 390;
                    case 562 -> 131;
                    case 87 -> 86;
                    case 533 -> 225;
                    case 914 -> 77;
                    case 675 -> 1273;
                    case 729, 730 -> 731;
                    case 534, 180 -> 177;
                    case 295 -> 294;
                    // Any id with no rule maps to itself, e.g. remap(5) returns 5.
                    default -> id;
                };
            }
        };
    }

    // Ids whose detail scale is halved.
    private static final int[] halfScaleIds = {524, 524, 621, 526, 526};

    // Ids that get a detail scale of 0.5 unless a more specific value applies.
    private static final int[] WORLD_SETTINGS_TEX = {
        1, 24, 25, 31, 61, 137, 138, 174, 336, 598, 638, 639, 650, 651,
        668, 669, 670, 671, 701, 763, 781, 782, 786, 895, 896, 1096
    };

    /**
     * One four-float row per texture id holding the values packed into the R, G, B and A channels.
     */
    private static final float[][] materialRows = new float[MAX][4];
    /**
     * UV multiplier per texture id, returned by uvScale but never packed into the texture.
     */
    private static final float[] uvScales = new float[MAX];
    /**
     * Copy of the local fixed flag, later forced true for every id with a nonzero displacement
     * depth.
     */
    private static final boolean[] primaryFlags = new boolean[MAX];
    /**
     * Copy of the local scroll flag set by the first stage and some scale rules.
     */
    private static final boolean[] secondaryFlags = new boolean[MAX];
    // set for textures with a displacement depth
    private static final boolean[] scrollFlags = new boolean[MAX];
    // set for textures whose G channel is 0.0
    private static final boolean[] fixedScaleFlags = new boolean[MAX];

    /**
     * Set only after every row is built, so later ensureInit calls return at once.
     */
    private static boolean initialised;

    // texture unit used for the material texture (GL_TEXTURE9)
    private static final int UNIT9 = GL30.GL_TEXTURE9;

    /**
     * GL name of the material texture; 0 means none exists, which the upload, bind and dispose
     * methods check.
     */
    private static int materialTex;

    /**
     * Four-byte staging buffer reused for every packMaterial upload instead of allocating one per
     * texel.
     */
    private static final ByteBuffer ONE_TEXEL = BufferUtils.newByteBuffer(4);

    /**
     * Plain linear scan; the arrays are short and only read while ensureInit builds the tables.
     */
    private static boolean contains(final int[] values, final int value) {
        for (final int item : values)
            if (item == value) return true;
        return false;
    }

    /** Populate the scale/depth tables. Idempotent. */
    public static synchronized void ensureInit() {
        // The method is synchronized, so concurrent first callers wait and then see the flag set
        // rather than building twice.
        if (initialised) return;
        // Each id runs through four stages in order (fixed-scale, displacement, per-texture scale,
        // the 638 special case), and a later stage can overwrite or multiply what an earlier one
        // set.
        for (int i = 0; i < MAX; i++) {
            boolean fixed = false;
            boolean scroll = false;
            float disp    = 0f;
            // Default detail scale; later rules either replace it or multiply the current value,
            // so multipliers compound with earlier changes.
            float scale   = 0.03f;
            float uvScale = 1.0f;

            // Ids here get G = 0 and triple scale, e.g. 930 ends with R = 0.09, packed as byte 23.
            if (i == 678 || (i >= 930 && i <= 967) || i == 971
                    || (i >= 1348 && i <= 1354) || (i >= 1314 && i <= 1316)
                    || (i >= 1321 && i <= 1339) || i == 1170 || i == 1171 || i == 1173
                    || i == 809 || i == 14 || i == 30 || i == 29 || i == 8 || i == 1110) {
                fixedScaleFlags[i] = true; fixed = true; scale *= 3f;
            } else if ((i <= 50 && i != 26 && i != 15 && i != 39 && i != 10) || i == 55 || i == 1409) {
                fixedScaleFlags[i] = true; fixed = true;
            }
            else if (i == 375 || i == 564 || i == 377 || i == 555 || i == 565 || i == 824) {
                scroll = true;
            }
            else if (i == 922) {
                // 922 and 1227 set fixed but not fixedScaleFlags, so their G channel stays 0.1.
                fixed = true;
            }
            else if (i == 1227) {
                fixed = true;
            }

            // Displacement stage: the depth goes to B, e.g. 0.2 packs to byte 51, and any nonzero
            // depth later forces scrollFlags and primaryFlags.
            if (i == 1384 || i == 1420) {
                disp = 0.2f; fixed = true;
            }
            else if (i == 17)  { disp = 0.1f; fixed = true; }
            else if (i == 40)   { disp = 0.1f; fixed = true; }
            else if (i == 34)   { disp = 0.1f; scale = 0.25f; fixed = true; }
            else if (i == 824)  { disp 	 = 0.1f; }
            else if (i == 1109) { disp = 0.1f; fixed = true; }
            else if (i == 1285) { disp = 0.1f; fixed = true; }
            else if (i == 615)  { disp = 0.1f; fixed = true; }
            else if (i == 1193) { disp 	 = 0.1f; }
            else if (i == 61 || i == 62 || i == 325) {
                // The scale stage still changes two of these: 61 gets scale 0.1 from
                // WORLD_SETTINGS_TEX and 325 gets scale 0.15 with UV 4, so only 62 keeps 0.5 and
                // UV 2.
                disp 	 = 0.05f; scale = 0.5f;
                uvScale  = 2f;
            }

            // Per-texture detail scale and UV multiplier.
            if (i == 0) { scale = 0.03f * 0.875f; }
            else if (i == 2) { scale = 0.03f * 0.75f;  }
            else if (i == 228 || i == 185 || i == 247) { uvScale = 4f; scale = 0.03f * 2f; }
            else if (i == 249) { uvScale = 4f; scale = 0.03f * 2f; }
            else if (i == 426)                           { uvScale = 4f; scale = 0.03f * 2f; }
            else if (i == 268) { uvScale = 2f; }
            else if (i == 502)                           { uvScale = 2f; scale = 0.0375f; }
            else if (i == 407)                           { uvScale = 2f; scale = 0.0375f; }
            else if (i == 42 || i == 84)                 { scale = 0.03f * 0.25f; }
            else if (i == 236 || i == 239)                 { uvScale = 2f; scale = 0.15f; }
            else if (i == 121)                           { uvScale = 3f; scroll = true; }
            else if (i == 283 || i == 308 || i == 344)    { uvScale = 2f; }
            else if (i == 385)                           { uvScale = 8f; }
            else if (i == 96 || i == 294)                 { uvScale = 2f; }
            else if (i == 225 || i == 103 || i == 145)    { uvScale = 2f; }
            else if (i == 86)                  { uvScale = 2f; }
            else if (i == 377 || i == 133 || i == 379)    { uvScale = 2f; }
            else if (i == 458) { uvScale = 2f; scale = 0.3f; }
            else if (i == 695)                                { uvScale = 3f; scale = 0.075f; }
            else if (i == 421)                            { uvScale = 3f; }
            else if (i == 325)                            { uvScale = 4f; scale = 0.15f; }
            else if (i == 1305 || i == 1306)              { scale = 0.13125001f; }
            else if (i == 418 || i == 70)                 { scale = 0.0f; }
            else if (i == 177 || i == 127 || i == 264 || i == 258) { uvScale = 4f; }
            else if (i == 81 || i == 69 || i == 196 || i == 430 || i == 376
                    || i == 75 || i == 202 || i == 203
                    || i == 245 || i == 398 || i == 134 || i == 123 || i == 185 || i == 238 || i == 401 || i == 253 || i == 115) {
                // This group doubles UV, then the nested checks adjust 69, 134 and 123; 123 ends
                // with scale 0.045 and UV back at 1.
                uvScale = 2f;
                if (i == 69) { scale = 0.1f; }
                else if (i == 134) { scale = 0.1f; }
                else if (i == 123) { scale *= 1.5f; uvScale = 1f; }
            }
            else if (i == 77 || i == 78)  { uvScale = 2f; scroll = true; }
            else if (i == 166)                           { scroll = true; }
            else if (i == 396)                           { uvScale = 2f; }
            else if (i == 195)                           { uvScale = 3f; }
            else if (i >= 724 && i <= 728) { uvScale = 2f; scale = 0.3f; }
            else if (i >= 731 && i <= 734) { uvScale = 1.5f; scale = 0.03f * 1.3f; }
            else if (i == 321 || i == 346)               { scale = 0.03f * 3.5f; }
            else if (i == 767 || i == 778 || i == 831)  { scale = 0.15f * (i != 767 && i != 778 ? 1.5f : 2f); }
            else if (i == 894 || i == 1295)                       { scale = 1.5f; uvScale = 4f; }
            else if (i == 969) { scale = 0.0375f; }
            else if (i == 741 || i == 746 || i == 747) { scale = 0.03f * 1.25f; }
            else if (i == 179 || i == 111 || i == 90 || i == 91) { scale = 0.15f; if (i == 111) uvScale = 4f; }
            else if (i == 713 || i == 714)                { scale = 0.15f; uvScale = 2f; }
            else if (i == 125)            { scale = 0.0375f; uvScale = 3f; }
            else if ((i >= 238 && i <= 241) || i == 287)   { scale = 0.075f; uvScale = 2f; }
            else if (i == 249 || i == 303 || i == 39 || i == 244) {
                // For example 303 gets scale 0.075 with UV 3, while 39 and 244 get scale 0.075
                // with UV 2.
                scale = 0.15f * (i == 249 ? 0.25f : 0.5f); uvScale = i == 303 ? 3f : 2f;
            }
            else if (i == 139 || i == 57)                { scale = 0.15f; uvScale = (i == 57) ? 4f : 2f; }
            else if (i == 290)                           { scale = 0.3f; uvScale *= 2f; }
            else if (i == 607)                           { scale = 0.3f; uvScale *= 2.2f; }
            else if (i == 82)                            { scale = 0.15f; uvScale = 2f; }
            else if (i == 26 || i == 1311 || i == 1312)  { scale *= 1.75f; }
            else if (i >= 972 && i <= 978 || i == 1239)
                                                         { scale = 0.03f * 1.5f; }
            else if (i == 98 || i == 1109 || i == 1410 || i == 41
                    || i == 593 || i == 1184) {
                // 593 then overrides this with scale 0.105 and UV 2; the other ids keep about
                // 0.06.
                scale = 0.060000002f;
                if (i == 593) { uvScale = 2f; scale = 0.105000004f; }
            }
            else if (i == 235 || i == 455 || i == 679)   { scale = 0.075f; }
            else if (i == 6 || i == 21 || i == 27 || i == 44 || i == 352) { scale = 0.112500004f; }
            else if (i == 45 || i == 50 || i == 55)        { scale = 0.0375f; }
            else if (i == 600 || i ==  608 || i == 681 || i >= 737 && i <= 739
                    || i >= 764 && i <= 776 || i >= 851 && i <= 886)                            { scale *= 2f; }
            else if (i == 505 || i == 507 || i == 617 || i == 1132 || i == 492)                 { scale *= 3f; }
            else if (i == 43)                                 { scale *= 3f; }
            else if (contains(halfScaleIds, i))          { scale *= 0.5f; }
            else if (i == 422)                           { scale *= 1.25f; }
            else if (i == 441)                           { scale *= 1.25f; }
            else if (i == 276)                           { scale = 0.1f; }
            else if (i == 324)                           { scale = 0.75f; }
            else if (contains(WORLD_SETTINGS_TEX, i)) {
                // These ids take 0.5 unless a nested check picks another value; 638 takes 0.5 here
                // and is tripled in the block below.
                scale = 0.5f;
                if (i == 1096 || i == 61 || i == 31) { scale = 0.1f; }
                else if (i == 670) { scale = 1f; }
                else if (i == 174) { scale = 0.25f; }
                else if (i == 651)                       { scale = 0.75f; }
                else if (i == 668)                       { scale = 0.04f; }
                else if (i == 598)                       { scale = 0.04f; }
            }

            // The flags are copied before the 638 block and the depth check, so primaryFlags can
            // still be set afterwards.
            primaryFlags[i] = fixed;
            secondaryFlags[i] = scroll;
            // 638 ends with scale 1.5, which packMaterial clamps to byte 255, plus depth 0.03
            // (byte 8) and UV 2.
            if (i == 638) {
                scale *= 3f;
                disp = 0.03f;
                uvScale = 2f;
            }
            // G is 0 for fixedScaleFlags ids and 0.1 (byte 26) otherwise; 40, 1384, 1420 and 0 are
            // forced to 0.1, even though 40 and 0 are fixed-scale.
            float usePerturb = fixedScaleFlags[i] ? 0f : 0.1f;
            if (i == 40 || i == 1384 || i == 1420) {
                usePerturb = 0.1f;
            }
            if (i == 0) {
                usePerturb = 0.1f;
            }

            // Example for id 0: R = 0.02625 (byte 7), G = 0.1 (byte 26), B = 0.
            materialRows[i][0] = scale;
            materialRows[i][1] = usePerturb;
            materialRows[i][2] = disp;
            materialRows[i][3] = 0f;
            uvScales[i] = uvScale;
            // Any displaced texture is marked in both flag arrays, whatever the earlier stages
            // decided.
            if (disp > 0f) {
                scrollFlags[i] = true;
                primaryFlags[i] = true;
            }
        }
        // Set last, so a call that throws partway leaves the flag false and the next call rebuilds
        // every row.
        initialised = true;
    }

    /** Detail-UV multiplier for a texture id; 1 for ids outside the table. */
    public static float uvScale(final int slot) {
        ensureInit();
        return slot < 0 || slot >= MAX ? 1f : uvScales[slot];
    }

    public static boolean isMaterialReady() {
        // True from when ensureMaterialTexture stores a texture name until disposeMaterialTexture
        // clears it.
        return materialTex != 0;
    }

    /** Creates the zero-filled MATERIAL_DIM x 1 RGBA material texture on texture unit 9 once. */
    public static void ensureMaterialTexture(final GL30 gl) {
        // Does nothing without a GL object or once the texture exists; ensureInit runs first so
        // the rows are ready for the first packMaterial.
        if (materialTex == 0 && gl != null) {
            ensureInit();
            // Binds on unit 9, so whatever is bound on the other units stays in place.
            gl.glActiveTexture(UNIT9);
            materialTex = gl.glGenTexture();
            gl.glBindTexture(GL30.GL_TEXTURE_2D, materialTex);
            // 2048 x 4 = 8192 zero bytes, so every column reads as an all-zero material until
            // packMaterial writes it.
            final ByteBuffer buffer = BufferUtils.newByteBuffer(MATERIAL_DIM * 4);
            for (int i = 0; i < MATERIAL_DIM * 4; i++) {
                buffer.put((byte) 0);
            }
            // Sets the limit to the bytes written and rewinds, so glTexImage2D reads the whole
            // buffer from the start.
            buffer.flip();
            gl.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA, MATERIAL_DIM, 1, 0,
                    GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, buffer);
            // Nearest filtering returns exactly one texel per lookup, so neighbouring materials
            // never blend; edge clamping keeps lookups on the first or last column.
            gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
            gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
            gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
            // Leaves unit 0 active again for the rest of the renderer.
            gl.glActiveTexture(GL30.GL_TEXTURE0);
        }
    }

    /**
     * Writes the material row of a texture id into one texel of the material
     * texture; unknown ids use row 0. Channels are clamped to [0, 1].
     */
    public static void packMaterial(final GL30 gl, final int column, final int textureId) {
        // Silently skips the upload without a GL object, before the texture is created, or for a
        // column outside 0 to 2047; the caller picks the column, which need not equal the texture
        // id.
        if (gl != null && materialTex != 0 && column >= 0 && column < MATERIAL_DIM) {
            ensureInit();
            // For example textureId -1 or 1500 uploads the row of id 0.
            final float[] row = textureId >= 0 && textureId < MAX ? materialRows[textureId] : materialRows[0];
            // clear resets the position so the four puts start at byte 0; flip then limits the
            // upload to those four bytes.
            ONE_TEXEL.clear();
            // Each channel is clamped and scaled to a byte, e.g. depth 0.05 becomes round(12.75) =
            // 13.
            for (int c = 0; c < 4; c++) {
                float value = row[c];
                if (value < 0f) {
                    value = 0f;
                } else if (value > 1f) {
                    value = 1f;
                }
                ONE_TEXEL.put((byte) Math.round(value * 255f));
            }
            ONE_TEXEL.flip();
            gl.glActiveTexture(UNIT9);
            gl.glBindTexture(GL30.GL_TEXTURE_2D, materialTex);
            // Replaces only the single texel at this column and leaves the rest of the texture
            // unchanged.
            gl.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, column, 0, 1, 1,
                    GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, ONE_TEXEL);
            gl.glActiveTexture(GL30.GL_TEXTURE0);
        }
    }

    /**
     * Rebinds the texture to unit 9 and leaves unit 0 active; does nothing before the texture is
     * created.
     */
    public static void bindMaterial(final GL30 gl) {
        if (gl != null && materialTex != 0) {
            gl.glActiveTexture(UNIT9);
            gl.glBindTexture(GL30.GL_TEXTURE_2D, materialTex);
            gl.glActiveTexture(GL30.GL_TEXTURE0);
        }
    }

    public static void disposeMaterialTexture() {
        // Deletes through the global GL30 handle when one is present; materialTex is reset in any
        // case, so the next ensureMaterialTexture call creates a fresh texture.
        if (materialTex != 0 && Gdx.gl30 != null) {
            Gdx.gl30.glDeleteTexture(materialTex);
        }
        materialTex = 0;
    }

}
