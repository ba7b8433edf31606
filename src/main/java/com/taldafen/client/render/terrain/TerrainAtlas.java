package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.texture.TextureDef;
import com.taldafen.client.model.texture.TextureTemplate;
import com.taldafen.client.view.Rasterizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repacks the textures present in the current scene into ONE 2D-array texture atlas. Every layer is a 128×128 RGBA
 * image decoded via {@link Rasterizer#getTexturePixels}.
 * <p>
 * A texture that has not been decoded yet is uploaded as a WHITE placeholder layer rather than being dropped/black, and its
 * slot is rebuilt in place once the real pixels land — {@link #needsRebuild} watches for that.</p>
 */
public final class TerrainAtlas {

    private static final int TILE_PX = 128;
    private static final int IMG_TEXELS = TILE_PX * TILE_PX;

    private int handle;
    private int layerCount;
    /** Resident textureId → layer index (keyed on the canonical id, NOT the raw per-tile id). */
    private final ConcurrentHashMap<Integer, Integer> idToLayer = new ConcurrentHashMap<>();
    private final ArrayList<Integer> layerIds = new ArrayList<>();
    /** Textures whose pixels are still undecoded (placeholder layer) — they trigger a rebuild once they land. */
    private final Set<Integer> pendingLayerUploads = ConcurrentHashMap.newKeySet();
    /** Pending textures that were seen while texture requests were ready. */
    private final Set<Integer> requestedPendingTextures = ConcurrentHashMap.newKeySet();

    /** True if {@code textureIds} needs a rebuild: not yet built, or a NEW texture, or a placeholder awaiting its real pixels. */
    public boolean needsRebuild(final int[] textureIds) {
        if (handle == 0) return true;
        for (final int textureId : textureIds) {
            final int canonicalTextureId = canonicalTextureId(textureId);
            if (canonicalTextureId >= 0 && !idToLayer.containsKey(canonicalTextureId)) return true;
            // a placeholder-layer texture whose pixels have now decoded must be re-uploaded into its slot.
            if (canonicalTextureId < 0 || !pendingLayerUploads.contains(canonicalTextureId)) continue;
            // A placeholder built before texture requests were possible is rebuilt as soon as they
            // are, so its decode can be requested.
            if (!requestedPendingTextures.contains(canonicalTextureId) && textureRequestsReady()) return true;
            if (TextureTemplate.isLoaded(canonicalTextureId)) return true;
        }
        return false;
    }

    /** Builds the atlas from the given terrain texture ids (deduped, order-stable). @return false if GL30 is unavailable. */
    public boolean build(final int[] textureIds) {
        if (Gdx.gl30 == null) return false;
        for (final int textureId : textureIds) {
            final int canonicalTextureId = canonicalTextureId(textureId);
            if (canonicalTextureId < 0 || idToLayer.containsKey(canonicalTextureId)) continue;
            layerIds.add(canonicalTextureId);
            // Layer indices start at 1 because slot 0 is always the white placeholder. Earlier
            // entries are never cleared here, so resident textures keep their index and new ones
            // are appended. For ids [5, 9] on a fresh atlas: 5→1, 9→2, three slots.
            idToLayer.put(canonicalTextureId, layerIds.size()); // 1-based; layer 0 is the placeholder (not keyed)
        }
        // Every build uploads all slots again, including ones already resident, so the array is
        // re-specified at its new depth.
        final int slots = 1 + layerIds.size(); // slot 0 = placeholder for untextured terrain
        // 128×128 texels × 4 bytes is 65536 bytes per slot; three slots need 196608 bytes.
        final ByteBuffer buf = ByteBuffer.allocateDirect(IMG_TEXELS * 4 * slots).order(ByteOrder.nativeOrder());
        putWhite(buf); // slot 0: neutral placeholder so untextured terrain is unaffected
        for (int layer = 0; layer < layerIds.size(); layer++) {
            final int id = layerIds.get(layer);
            int[] pixels = null;
            try {
                pixels = Rasterizer.getTexturePixels(id, true); // canonical id; may still be undecoded
            } catch (final Throwable ignored) {
                pixels = null;
            }
            // A short or missing pixel array is treated the same as a failed decode, so every slot
            // still gets exactly IMG_TEXELS texels and the layer offsets stay aligned.
            if (pixels == null || pixels.length < IMG_TEXELS) {
                // UNDECODED (first-use) — upload a white placeholder; needsRebuild re-uploads it once the real pixels land.
                pendingLayerUploads.add(id);
                // Records whether requests were possible at build time. needsRebuild then forces
                // one more build once requests become ready, even before the pixels arrive.
                if (textureRequestsReady()) requestedPendingTextures.add(id);
                else requestedPendingTextures.remove(id);
                putWhite(buf);
                continue;
            }
            pendingLayerUploads.remove(id); // decoded — no longer a placeholder
            requestedPendingTextures.remove(id);
            final boolean transparentTexture = preservesTextureAlpha(id);
            // Source texels are packed ARGB ints; they are written as RGBA bytes to match
            // GL_RGBA/GL_UNSIGNED_BYTE.
            for (int i = 0; i < IMG_TEXELS; i++) {
                // transparent textures keep per-texel alpha; opaque ones get A=255 and fully zero texels become white.
                final int p = pixels[i];
                int r = p >> 16 & 255;
                int g = p >> 8 & 255;
                int b = p & 255;
                int a = p >>> 24 & 255;
                if (!transparentTexture) {
                    // In an opaque texture a texel that is entirely zero becomes white instead of
                    // black.
                    if (r == 0 && g == 0 && b == 0 && a == 0) {
                        r = g = b = 255;
                    }
                    a = 0xFF;
                }
                buf.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
            }
        }
        // The buffer position must be back at 0 before the upload reads it.
        buf.flip();
        // The dump gets a duplicate, so its absolute reads leave the upload buffer's position and
        // limit untouched.
        if (Boolean.getBoolean("xyren.dumpAtlas")) dumpAtlasPng(buf.duplicate(), slots);

        if (handle == 0) handle = Gdx.gl30.glGenTexture();
        Gdx.gl30.glActiveTexture(GL30.GL_TEXTURE0);
        Gdx.gl30.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, handle);
        Gdx.gl30.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8, TILE_PX, TILE_PX, slots,
                0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, buf);
        Gdx.gl30.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR_MIPMAP_LINEAR);
        Gdx.gl30.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
        Gdx.gl30.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_S, GL30.GL_REPEAT);
        Gdx.gl30.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_T, GL30.GL_REPEAT);
        // Mipmaps must be regenerated after each upload because the min filter samples them.
        Gdx.gl30.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY);
        TextureMaterials.ensureMaterialTexture(Gdx.gl30);
        for (int layer = 0; layer < layerIds.size(); layer++) {
            // Material slots use the same 1-based index as idToLayer, so layer + 1 here matches
            // layerFor.
            TextureMaterials.packMaterial(Gdx.gl30, layer + 1, layerIds.get(layer));
        }

        layerCount = slots;
        return true;
    }

    /**
     * Static, so the dump threshold is shared by every atlas instance.
     */
    private static int atlasDumpedLayers = 0;

    /** Diagnostic PNG dump of the packed atlas (opt-in; only dumps again when the layer count grew). */
    private static void dumpAtlasPng(final ByteBuffer buf, final int slots) {
        if (slots <= 1 || slots <= atlasDumpedLayers) return;
        atlasDumpedLayers = slots;
        try {
            // This gives a near-square grid: 5 slots make 3 columns and 2 rows.
            final int cols = Math.max(1, (int) Math.ceil(Math.sqrt(slots)));
            final int rows = (int) Math.ceil(slots / (double) cols);
            final Pixmap pm = new Pixmap(cols * TILE_PX, rows * TILE_PX, Pixmap.Format.RGBA8888);
            for (int s = 0; s < slots; s++) {
                final int ox = (s % cols) * TILE_PX, oy = (s / cols) * TILE_PX;
                final int base = s * IMG_TEXELS * 4;
                for (int y = 0; y < TILE_PX; y++) for (int x = 0; x < TILE_PX; x++) {
                    final int i = base + (y * TILE_PX + x) * 4;
                    // Pixmap takes RGBA8888 ints, so the bytes are packed R first.
                    pm.drawPixel(ox + x, oy + y,
                            (buf.get(i) & 255) << 24 | (buf.get(i + 1) & 255) << 16 | (buf.get(i + 2) & 255) << 8
                                    | (buf.get(i + 3) & 255));
                }
            }
            final FileHandle out =
                    new FileHandle(new File(System.getProperty("user.home", "."), "xyren-atlas-dump.png"));
            PixmapIO.writePNG(out, pm);
            pm.dispose();
            System.out.println("[TerrainAtlas] dumped " + slots + " atlas layers to " + out.path());
        } catch (final Throwable t) {
            System.out.println("[TerrainAtlas] atlas dump failed: " + t);
        }
    }

    private static void putWhite(final ByteBuffer buf) {
        for (int i = 0; i < IMG_TEXELS; i++) buf.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
    }

    /** Layer index for a terrain texture id (0 = the white placeholder, used for untextured terrain / unmapped ids). */
    public int layerFor(final int textureId) {
        final int canonicalTextureId = canonicalTextureId(textureId);
        if (canonicalTextureId < 0) return 0;
        final Integer layer = idToLayer.get(canonicalTextureId);
        // Ids that are unmapped or not yet built fall back to the white layer 0.
        return layer == null ? 0 : layer;
    }

    /** True if the texture has an atlas layer holding its decoded pixels (not a placeholder). */
    public boolean isLayerDecoded(final int textureId) {
        final int canonicalTextureId = canonicalTextureId(textureId);
        return canonicalTextureId >= 0 && idToLayer.containsKey(canonicalTextureId) && !pendingLayerUploads.contains(canonicalTextureId);
    }

    /** Maps a per-tile terrain id through {@link TextureMaterials#remap} and the rasterizer's texture wrapper; -1 if none. */
    private static int canonicalTextureId(final int textureId) {
        if (textureId < 0) return -1;
        final int remappedId = TextureMaterials.remap(textureId);
        if (remappedId < 0) return -1;
        final int wrapperId = Rasterizer.textureWrapper(remappedId);
        // A wrapper id of 0 or below counts as no texture, so it maps to -1 and then to layer 0.
        return wrapperId > 0 ? wrapperId : -1;
    }

    private static boolean preservesTextureAlpha(final int textureId) {
        final TextureDef def = textureId >= 0 && TextureDef.textures != null && textureId < TextureDef.textures.length
                ? TextureDef.textures[textureId]
                : null;
        // Without a definition, the texture keeps its alpha.
        if (def == null) return true;
        // Alpha is also kept when alphaMode is 1 or 2. Any other value counts as 0.
        final int alphaMode = def.alphaMode == 1 || def.alphaMode == 2 ? def.alphaMode : 0;
        return def.transparentTexture || alphaMode == 1 || alphaMode == 2;
    }

    public boolean isBuilt() {
        // This is true only after a successful build.
        return handle != 0 && layerCount > 0;
    }

    /** Binds the atlas on texture unit {@code unit}. */
    public void bind(final int unit) {
        // Binding does nothing until the atlas has been built on GL30.
        if (Gdx.gl30 == null || handle == 0) return;
        Gdx.gl30.glActiveTexture(GL30.GL_TEXTURE0 + unit);
        Gdx.gl30.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, handle);
    }

    public void dispose() {
        if (handle != 0 && Gdx.gl != null) {
            Gdx.gl.glDeleteTexture(handle);
            handle = 0;
        }
        layerCount = 0;
        idToLayer.clear();
        layerIds.clear();
        pendingLayerUploads.clear();
        requestedPendingTextures.clear();
    }

    private static boolean textureRequestsReady() {
        // Decodes are only requested while the texture templates are initialized, the loading
        // stage is 2, and no map load is running.
        return TextureTemplate.isInitialized() && Client.loadingStage == 2 && !Client.processMapLoading;
    }
}
