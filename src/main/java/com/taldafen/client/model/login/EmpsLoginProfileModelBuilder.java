package com.taldafen.client.model.login;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.RSInterface;
import com.taldafen.client.model.animation.Animation;
import com.taldafen.client.model.definition.IdentityKitDef;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.model.entity.Player;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an animated player model for the login-profile panel from a
 * remembered login record.
 *
 * <p>Appearance values in {@code 256..IDK_SIZE-1} are IdentityKit ids offset by
 * 256; values {@code >= IDK_SIZE} are item ids offset by {@code IDK_SIZE}. The
 * record's per-slot active emote ids select the equipment recolours.
 */
public final class EmpsLoginProfileModelBuilder {

    public static final int WIDGET_BASE_ID = 37467;

    /** Animation sequence played on the panel model. */
    public static final int ANIMATION_ID = 9840;

    /**
     * Counts calls made while DIAG is on, including those whose message is not printed.
     */
    private static long diagCount;

    /** {@code -Dxyren.loginHeadDebug=true} -> prints why build returns null. */
    static boolean DIAG = Boolean.getBoolean("xyren.loginHeadDebug");

    private static void diag(String msg) {
        if (!DIAG) return;
        // The first six messages print, then every fiftieth (counts 50, 100, ...), so a failure
        // repeated every frame cannot flood the console.
        if (diagCount < 6 || diagCount % 50 == 0) {
            System.out.println("[LHD][builder] " + msg);
        }
        diagCount++;
    }

    private EmpsLoginProfileModelBuilder() {
    }

    /**
     * Assembles the base model, applies the widget's current animation frame
     * and scales it. Returns {@code null} if the record is unusable or no parts
     * could be assembled.
     */
    public static Model build(RememberedLogins.Record record, RSInterface rsi, int tick) {
        // A missing record or widget returns null before any diagnostic is printed.
        if (record == null || rsi == null) {
            return null;
        }
        int[] appearance = record.appearanceSlots();
        int[] slotActiveEmoteIds = record.slotActiveEmoteIds();
        // Both arrays are required: appearance selects the parts, the emote ids the recolours.
        if (appearance == null || appearance.length == 0) {
            diag("NULL: appearance/slotActiveEmoteIds null/empty "
                    + "appearance=" + java.util.Arrays.toString(appearance)
                    + " colors=" + java.util.Arrays.toString(slotActiveEmoteIds));
            return null;
        }
        if (slotActiveEmoteIds == null || slotActiveEmoteIds.length == 0) {
            diag("NULL: appearance/slotActiveEmoteIds null/empty "
                    + "appearance=" + java.util.Arrays.toString(appearance)
                    + " colors=" + java.util.Arrays.toString(slotActiveEmoteIds));
            return null;
        }

        // Only accountStatus 1 selects gender 1. Every other value, including unexpected ones,
        // falls back to 0.
        int gender = (record.accountStatus == 1) ? 1 : 0;

        Model baseModel = baseModel(appearance, slotActiveEmoteIds, gender);
        if (baseModel == null) {
            diag("NULL: baseModel returned null gender=" + gender
                    + " appearance=" + java.util.Arrays.toString(appearance));
            return null;
        }
        // A model with no vertices or triangles counts as a failure, so the caller gets null
        // instead of an empty model.
        if (baseModel.vertexCount <= 0 || baseModel.triangleCount <= 0) {
            diag("NULL: base empty vc=" + baseModel.vertexCount
                    + " tc=" + baseModel.triangleCount);
            return null;
        }
        // Animate a copy so the cached base model stays untouched.
        Model posed = Model.anim(baseModel, 1, 1, -1L, 0);
        applyWidgetAnimation(posed, rsi, tick);
        posed.resetScale();
        posed.scale128H(128, 128, 128);
        // The radius is computed last, after posing and scaling, so it matches the final geometry.
        posed.calculateModelRadius(-2);
        diag("OK: built model vc=" + posed.vertexCount + " tc=" + posed.triangleCount);
        return posed;
    }

    /**
     * Touches every item and IdentityKit model the record references so their
     * loading starts before the model is built.
     */
    public static void warmupAssets(RememberedLogins.Record record) {
        if (record == null) {
            return;
        }
        int[] appearance = record.appearanceSlots();
        if (appearance == null) {
            return;
        }
        int gender = (record.accountStatus == 1) ? 1 : 0;
        // Values below 256 are neither kit nor item and are skipped.
        for (int slot = 0; slot < appearance.length; slot++) {
            int value = appearance[slot];
            if (value >= 256 && value < Player.IDK_SIZE) {
                int idk = value - 256;
                if (IdentityKitDef.cache != null && idk >= 0 && idk < IdentityKitDef.cache.length
                        && IdentityKitDef.cache[idk] != null) {
                    // Failures are caught per slot, so one bad id does not stop the remaining
                    // slots from being touched.
                    try {
                        IdentityKitDef.cache[idk].modelsLoaded();
                    } catch (RuntimeException ignored) {
                        // Warmup is best-effort.
                    }
                }
            } else if (value >= Player.IDK_SIZE) {
                try {
                    ItemDef def = ItemDef.forID(value - Player.IDK_SIZE);
                    if (def != null) {
                        // Item models are requested for the record's gender, the same one
                        // baseModel later uses.
                        def.modelsLoaded(gender);
                    }
                } catch (RuntimeException ignored) {
                    // Same.
                }
            }
        }
    }

    /**
     * Assembles the kit and item parts for the appearance into one recoloured,
     * lit model, or returns the cached one. The result is only cached when every
     * referenced slot produced a part.
     */
    private static Model baseModel(int[] appearance, int[] slotActiveEmoteIds, int gender) {
        long baseKey = cacheKey(appearance, slotActiveEmoteIds, gender);

        // Only reuse cached models that are not empty.
        Model cached = BASE_CACHE.get(baseKey);
        if (cached != null && cached.vertexCount > 0 && cached.triangleCount > 0) {
            return cached;
        }

        // The parts array is packed. count only advances on a resolved part, so entries 0..count-1
        // have no gaps.
        Model[] parts = new Model[appearance.length];
        int count = 0;
        boolean allResolved = true;
        for (int slot = 0; slot < appearance.length; slot++) {
            int value = appearance[slot];
            // Values below 256 add no part and do not make the model incomplete.
            if (value >= 256 && value < Player.IDK_SIZE) {
                int idk = value - 256;
                if (IdentityKitDef.cache == null || idk < 0
                        || idk >= IdentityKitDef.cache.length
                        || IdentityKitDef.cache[idk] == null) {
                    diag("  slot kit val=" + value + " idk=" + idk + " -> cache MISSING");
                    allResolved = false;
                    continue;
                }
                Model idkModel = IdentityKitDef.cache[idk].getCharacterModel();
                if (idkModel == null) {
                    diag("  slot kit val=" + value + " idk=" + idk + " -> getCharacterModel NULL");
                    allResolved = false;
                    continue;
                }
                parts[count++] = idkModel;
            } else if (value >= Player.IDK_SIZE) {
                int itemId = value - Player.IDK_SIZE;
                ItemDef def = ItemDef.forID(itemId);
                if (def == null) {
                    diag("  slot item val=" + value + " id=" + itemId + " -> ItemDef NULL");
                    allResolved = false;
                    continue;
                }
                Model itemModel = def.getWornModel(gender, itemId);
                if (itemModel == null) {
                    diag("  slot item val=" + value + " id=" + itemId + " -> getWornModel NULL");
                    allResolved = false;
                    continue;
                }
                parts[count++] = itemModel;
            }
        }
        // With no parts there is nothing to merge, so return null rather than an empty composite.
        if (count <= 0) {
            diag("baseModel: count<=0 (no parts assembled) appearance=" + java.util.Arrays.toString(appearance));
            return null;
        }
        diag("baseModel: assembled " + count + " parts complete=" + allResolved);
        // Recolouring comes before bones and lighting, and lighting runs last on the merged model.
        Model composite = new Model(count, parts);
        applyEmpsRecolours(composite, slotActiveEmoteIds);
        composite.createBones();
        composite.applyLightening(84, 1000, -90, -580, -90, true);

        // Incomplete models are not cached so a later call can retry.
        if (allResolved) {
            // Entries are never removed, so every distinct complete signature keeps its model for
            // the life of the class.
            BASE_CACHE.put(baseKey, composite);
        }
        return composite;
    }

    // ===== Slot composition + recolour helpers =====

    /**
     * True iff every kit and item referenced by the appearance reports its
     * models as loaded.
     */
    private static boolean allModelsLoaded(int[] appearance, int gender) {
        boolean allReady = true;
        for (int slot = 0; slot < appearance.length; slot++) {
            int value = appearance[slot];
            if (value >= 256 && value < Player.IDK_SIZE) {
                int idk = value - 256;
                if (IdentityKitDef.cache == null || idk < 0
                        || idk >= IdentityKitDef.cache.length
                        || IdentityKitDef.cache[idk] == null
                        || !IdentityKitDef.cache[idk].modelsLoaded()) {
                    String why = (IdentityKitDef.cache == null) ? "cache[]null"
                            : (idk < 0 || idk >= IdentityKitDef.cache.length) ? "idxOOB"
                            : (IdentityKitDef.cache[idk] == null) ? "entryNull" : "modelsLoaded=false";
                    diag("  allLoaded? kit val=" + value + " idk=" + idk + " NOTLOADED(" + why + ")");
                    allReady = false;
                }
            } else if (value >= Player.IDK_SIZE) {
                ItemDef def = ItemDef.forID(value - Player.IDK_SIZE);
                if (def == null || !def.modelsLoaded(gender)) {
                    diag("  allLoaded? item val=" + value + " id=" + (value - Player.IDK_SIZE) + " NOTLOADED(" + (def == null ? "defNull" : "modelsLoaded=false") + ")");
                    allReady = false;
                }
            }
        }
        return allReady;
    }

    /**
     * Poses the model at the widget's current frame of {@link #ANIMATION_ID},
     * interpolating towards the next frame.
     */
    private static void applyWidgetAnimation(Model model, RSInterface rsi, int tick) {
        Animation seq = pickAnimation();
        if (seq == null || seq.frameCount <= 0 || seq.frameIds == null) {
            return; // Animation not in this cache; widget stays at base pose.
        }
        // Only frames that have both a frame count and an id entry are used.
        int count = Math.min(seq.frameCount, seq.frameIds.length);
        if (count <= 0) {
            return;
        }
        // The widget's frame state is only read here, never advanced.
        int f1 = rsi.currentFrame;
        // An out-of-range frame restarts at 0 instead of indexing past the table.
        if (f1 < 0 || f1 >= count) {
            f1 = 0;
        }
        // The next frame wraps around. With 4 frames, f1 = 3 gives f2 = 0.
        int f2 = (f1 + 1) % count;

        int id1 = seq.frameIds[f1];
        int id2 = seq.frameIds[f2];
        // If either frame is not loaded yet, the copy keeps its base pose for this call.
        if (!Animation.framesLoaded(id1, id2)) {
            return;
        }
        // The length is at least 1. A missing entry or a non-positive length becomes 1.
        int length = (seq.frameLengths != null && f1 < seq.frameLengths.length)
                ? Math.max(1, seq.frameLengths[f1])
                : 1;
        // Advancement is rounded and clamped at zero, so 2.6 becomes 3 and -0.4 becomes 0.
        int t = Math.max(0, (int) Math.round(rsi.advancement));
        int mask = tick;

        model.interpolateFrames(id1, id2, length, t, mask);
    }

    /**
     * Returns the sequence for {@link #ANIMATION_ID}, or {@code null} when it is
     * not registered.
     */
    private static Animation pickAnimation() {
        // An id past the table end returns null, the same as an empty entry.
        if (Animation.anims == null || ANIMATION_ID >= Animation.anims.length) {
            return null;
        }
        return Animation.anims[ANIMATION_ID];
    }

    /**
     * Applies the per-slot equipment recolours selected by the active emote
     * ids, including the fixed extra colours for slots 0, 1 and 4.
     */
    private static void applyEmpsRecolours(Model model, int[] slotActiveEmoteIds) {
        if (model == null || slotActiveEmoteIds == null || Client.equipmentColors == null) {
            return;
        }
        // Slots beyond either the emote-id array or the colour table are ignored.
        int limit = Math.min(slotActiveEmoteIds.length, Client.equipmentColors.length);
        for (int slot = 0; slot < limit; slot++) {
            int mapped = slotActiveEmoteIds[slot];
            // Entry 0 of each colour row is the colour being replaced, so id 0 means "no
            // recolour". Negative ids and ids past the row are skipped too.
            if (mapped == 0 || mapped < 0 || Client.equipmentColors[slot] == null
                    || mapped >= Client.equipmentColors[slot].length) {
                continue;
            }
            int mappedColor = Client.equipmentColors[slot][mapped];
            model.reColor(Client.equipmentColors[slot][0], mappedColor);
            if (slot == 1) {
                // Slot 1 also uses the secondary table, indexed by the same id, but only when the
                // id fits that table.
                if (Client.equipmentColors2 != null && mapped < Client.equipmentColors2.length) {
                    model.reColor(Client.equipmentColors2[0], Client.equipmentColors2[mapped]);
                    model.reColor(25485, mappedColor);
                }
            }
            // This colour is recoloured for every slot that passes the checks, not just one.
            model.reColor(6804, mappedColor);
            if (slot == 0) model.reColor(55232, mappedColor);
            if (slot == 1 || slot == 4) model.reColor(4540, mappedColor);
        }
    }

    private static long cacheKey(int[] appearance, int[] slotActiveEmoteIds, int gender) {
        long hash = java.util.Arrays.hashCode(appearance);
        // The appearance hash fills the upper 32 bits and the emote hash the lower 32. The lower
        // hash is masked so a negative value cannot borrow from the upper half. Gender is XORed
        // into bits 48..63. Example: hashes 1 and -1 with gender 1 give 0x1_FFFF_FFFF ^
        // 0x0001_0000_0000_0000 = 0x0001_0001_FFFF_FFFF.
        hash = (hash << 32) + (java.util.Arrays.hashCode(slotActiveEmoteIds) & 0xffffffffL);
        hash ^= (gender & 0xffffL) << 48;
        return hash;
    }

    /**
     * Assembled base models keyed by the (appearance, emote ids, gender)
     * signature, so repeated builds reuse the model instead of re-assembling it.
     */
    private static final Map<Long, Model> BASE_CACHE = new HashMap<>();

}
