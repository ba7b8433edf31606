/*
 * Decodes, patches and caches scenery object definitions, and builds their renderable models.
 * unpackConfig must run first: it loads loc.dat into one shared Stream and turns the loc.idx
 * length table into the byte offsets that forID seeks to. forID sends the requested id through two
 * replacement tables, decodes its opcode stream with readValues into a fresh instance, applies
 * long chains of per-id overrides and texture swaps, and stores the result in a definition cache.
 * generateModel and getModelInfo go through getAnimatedModel, which takes base models from one
 * cache, builds recoloured, scaled and lit copies held in a second cache, and passes them to
 * animate. forID, readValues and getAnimatedModel all lock the single object synch, which also
 * guards the shared stream and the modelParts scratch array.
 */
package com.taldafen.client.model.definition;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.InternalCache;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ObjectChange;
import com.taldafen.client.model.animation.Animation;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.model.ground.VarBit;
import com.taldafen.client.net.Stream;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances come only from forID, because the constructor is private. Each one holds one decoded
 * definition, whose fields the override chains in forID may still rewrite before it is cached.
 */
public class ObjectDef {
    
    /**
     * Definition cache with a capacity argument of 500. forID keys it by the id it finally reports
     * as objectId. For a model redirect that is the requested id; for a plain replacement it is
     * the target, so 36705 and 1116 share one entry.
     */
    private static InternalCache<Integer, ObjectDef> cache = new InternalCache<>(500);
    /**
     * When set, the next forID call writes a listing of every definition before it does its own
     * lookup. That call clears the flag first, because the listing loop calls forID again.
     */
    public static boolean dumping = false;
    private static List<Integer> dumped = null;
    /**
     * Writer for that listing. It is opened and closed inside a single forID call and is not
     * reopened between calls.
     */
    private static BufferedWriter dump = null;

    /**
     * Built lazily by prepareTextureChanges. It maps an object id to a single from/to pair that
     * forID writes over the definition's decoded texture arrays.
     */
    private static Map<Integer, ObjectChange> changes = null;
    /**
     * Requested id to the id to load. A negative value makes forID return null. Only one step is
     * applied, so a target that is itself a key is not followed further.
     */
    private static Map<Integer, Integer> replacements = null;
    /**
     * Ids that load another id's data but keep their own id. forID checks this table after the
     * plain replacement, on the already-replaced id.
     */
    private static Map<Integer, Integer> modelReplacements = null;

    /**
     * The single monitor behind forID, readValues and getAnimatedModel. Java monitors are
     * reentrant, so the nested forID calls made while it is held (the listing loop, the lookup of
     * 9717, and getChildDef when called from a locked path) do not deadlock.
     */
    private static Object synch = new Object();

    // Object ids redirected to another definition; a negative target hides the object.
    private static void prepareReplacements() {
        // Both maps are rebuilt from empty. forID calls this again on every lookup while
        // Client.showDeveloperInfos is set, so in that mode each lookup rebuilds both tables.
        replacements = new HashMap<>();
        modelReplacements = new HashMap<>();

        // Both model redirects keep the requested id. forID then recolours 14861 and 11940 on top
        // of the definitions loaded from 11932 and 11931.
        modelReplacements.put(14861, 11932);
        modelReplacements.put(11940, 11931);
        replacements.put(36705, 1116);
        replacements.put(36706, 1116);
        replacements.put(32684, 31930);
        replacements.put(32682, 31045);
        replacements.put(32683, 31930);
        // A -1 target makes forID return null for that id before any decoding, so the object gets
        // no definition.
        replacements.put(58488, -1);
        replacements.put(58489, -1);
        replacements.put(45857, 45856);
        replacements.put(45859, 45858);
        replacements.put(45861, 45860);
        replacements.put(45863, 45862);
        replacements.put(43520, -1);
        replacements.put(31277, 31292);
        replacements.put(31278, 31292);
        replacements.put(31176, 9383);
        replacements.put(5772, 11932);
        replacements.put(5771, 11931);
        replacements.put(5770, 11930);
        replacements.put(5776, 11933);
        replacements.put(5777, 11934);
        replacements.put(5778, 11935);
        replacements.put(5779, 11936);
        replacements.put(5780, 11937);
        replacements.put(5781, 11938);
        replacements.put(5773, 2093);
        replacements.put(5774, 2092);
        replacements.put(5775, 2093);
        replacements.put(5768, 2098);
        replacements.put(5769, 2099);
        replacements.put(5783, 11941);
        replacements.put(5782, 11939);
        replacements.put(5784, 11942);
        replacements.put(5785, 11943);
        replacements.put(5786, 11944);
        replacements.put(5766, 11936);
        replacements.put(5767, 11937);
        replacements.put(2492, 2466);
        replacements.put(1528, 1529);
        replacements.put(4250, 4251);
        replacements.put(10284, 6774);
        // Entries whose target equals the key leave the id unchanged.
        replacements.put(61351, 61351);
        replacements.put(61352, 61352);
        replacements.put(1814, 1815);
        replacements.put(3568, 3567);
        replacements.put(3569, -1);
        replacements.put(8958, 8962);
        replacements.put(8959, 8962);
        replacements.put(8960, 8962);
        // i runs 0 to 4 inclusive, so the five ids 15669 to 15673 all load 15668.
        for (int i = 0; i <= 4; i++)
            replacements.put(15669 + i, 15668);

        replacements.put(31276, 31292);
        replacements.put(879, 2654);
        replacements.put(880, 2654);
        replacements.put(47150, 35469);
        replacements.put(4505, 4376);
        replacements.put(53590, 15035);
        // 15553 loads 15552. That id falls in the 15552..15556 range that forID later gives 15211
        // as its first model.
        replacements.put(15553, 15552);
    }
    
    public boolean rotate = false;

    /**
     * Multiplies all three stretch values in place. Compound assignment on an int truncates, so
     * 128 * 1.5 gives 192, 128 * 1.75 gives 224 and 128 * 1.4 (179.2) gives 179.
     */
    public static void resize(ObjectDef def, double scale) {
        def.stretchY *= scale;
        def.stretchX *= scale;
        def.stretchZ *= scale;
    }

    /**
     * Candidate definitions chosen by getChildDef, indexed by a varbit or setting value. An entry
     * of -1 means no child for that value.
     */
    public int[] childrenIDs;
    /**
     * Set by opcode 73.
     */
    public boolean translucent;
    /**
     * Replacement textures, parallel by index to originalModelTextures. getAnimatedModel calls
     * reTexture pairwise with them.
     */
    private int[] modifiedModelTextures;
    /**
     * Scale along X, where 128 counts as unscaled. getAnimatedModel skips scaling only when all
     * three stretch values are 128.
     */
    private int stretchX;
    /**
     * Index into clientInstance.variousSettings that getChildDef reads when no varbit is set. It
     * is -1 when absent.
     */
    public int settingIndex;
    /**
     * Set by opcode 62. getAnimatedModel XORs it with orientation > 3 to decide whether the base
     * model is mirrored.
     */
    private boolean mirrored;
    public static boolean lowMem;
    /**
     * The whole loc.dat content. forID moves its currentOffset for each decode, so decoding must
     * stay under synch.
     */
    private static Stream stream;
    /**
     * After forID this is the requested id, even when the data came from a model redirect, and it
     * is the key the definition is cached under.
     */
    public int objectId;
    /**
     * Byte offset of each definition in loc.dat, filled by unpackConfig. It has 20 extra trailing
     * slots that stay zero.
     */
    private static int[] streamIndices;
    public boolean impenetrable;
    public int mapSceneID;
    private int stretchY;
    private int stretchZ;
    /**
     * Model ids read as unsigned words. When objectTypes is non-null, they are parallel to it by
     * index.
     */
    public int[] modelIds;
    /**
     * Varbit index used by getChildDef. -1 means none, and 65535 in the stream is stored as -1.
     */
    public int varbitId;
    public String name;
    private int[] originalModelTextures;
    /**
     * Placement type for each model. When it is null, getAnimatedModel serves only type 10 and
     * merges every model id into one.
     */
    private int[] objectTypes;
    /**
     * Shared scratch slots for a multi-part merge in getAnimatedModel. They are reused across
     * calls, which the synch lock keeps consistent.
     */
    private static final Model[] modelParts = new Model[4];
    /**
     * Raw description bytes. forID and the listing turn them into text with new String.
     */
    public byte[] description;
    /**
     * Derived at the end of readValues unless opcode 19 gave it. forID sets it true after its
     * overrides if any action is non-empty.
     */
    public boolean hasActions;
    /**
     * Cleared by opcode 64.
     */
    public boolean displayed;

    /**
     * Base models keyed by model id plus a mirror offset (65536 or 1048576). Either offset leaves
     * the low 16 bits equal to the id, so a model is mirrored and stored once per key.
     */
    private static InternalCache<Long, Model> staticModels = new InternalCache<>(100);
    /**
     * Finished models keyed by hash(). An entry is built once and is reused until it is evicted or
     * flushModelCache runs.
     */
    private static InternalCache<Long, Model> animatedModels = new InternalCache<>(500);

    /**
     * Offsets applied by Model.translate in getAnimatedModel. Opcodes 70 to 72 read them as signed
     * words, and forID adjusts translateY for a few ids.
     */
    public int translateX;
    public int translateY;
    private int translateZ;

    /**
     * Footprint in tiles, 1 by 1 unless opcodes 14 and 15 or a forID override set it.
     */
    public int sizeX;
    public int sizeY;
    /**
     * Read by opcode 60, -1 by default.
     */
    public int mapIconId;
    /**
     * Read by opcode 28, 16 by default.
     */
    public int thickness;
    /**
     * Signed byte added to the first lighting argument in getAnimatedModel. contrast is multiplied
     * by 5 and added to the second.
     */
    private byte brightness;
    private byte contrast;

    /**
     * Animation id from opcode 24, or -1. animate passes it to getUid.
     */
    public int animationId;
    /**
     * Five option slots. Opcode 30+n fills slot n, a null slot is a hidden option, and forID
     * writes into it directly for several ids.
     */
    public String[] actions;

    /**
     * Returns a new array one longer, with value appended. preValues must not be null, because its
     * length is read; addArrayValue is the variant that accepts null.
     */
    private static int[] addValue(int[] preValues, int value) {
        int[] revisedValues = new int[preValues.length + 1];
        System.arraycopy(preValues, 0, revisedValues, 0, preValues.length);
        revisedValues[preValues.length] = value;
        return revisedValues;
    }

    /**
     * Returns the patched, cached definition for an id, or null when the id is hidden or any step
     * throws. On a miss it decodes the data and runs the override chains in source order. Later
     * branches can overwrite earlier ones, and several chains are separate if/else sequences, so
     * one id can match in more than one of them.
     */
    public static ObjectDef forID(int objectId) {
        // Holding synch serialises the use of the shared stream, the replacement tables and the
        // recursive lookups below.
        synchronized (synch) {
            try {
                // Stays -1 unless a model redirect applies. It then holds the id before the
                // redirect, which becomes the cache key and the reported objectId.
                int replacedFrom = -1;

                // The tables are built on first use, and rebuilt on every call while developer
                // info is shown.
                if (replacements == null || Client.showDeveloperInfos) {
                    prepareReplacements();
                }

                // A plain replacement swaps the id for good: the definition is cached and reported
                // under the target, so forID(36705) yields objectId 1116.
                Integer replacement = replacements.get(objectId);
                if (replacement != null) objectId = replacement.intValue();

                // This lookup uses the id after the plain replacement, so a plain target that is
                // also a model-redirect key would take both steps.
                Integer modelReplacement = modelReplacements.get(objectId);
                if (modelReplacement != null) {
                    replacedFrom = objectId;
                    objectId = modelReplacement.intValue();
                }

                // A -1 target from either table ends here with null, before the cache or the
                // stream is touched.
                if (objectId < 0) return null;


                // Writes one tab-separated line per non-null definition: id, name, size as XxY,
                // and the description or "None".
                if (dumping) {
                    // The flag is cleared before the loop, because each forID(id) inside re-enters
                    // this method and would otherwise start a second listing.
                    dumping = false;
                    dumped = new ArrayList<Integer>();
                    try {
                        int written = 0;
                        // The file is objectinfo.cfg in the Desktop folder under the user.home
                        // system property, and any earlier file there is overwritten.
                        String userHome = System.getProperty("user.home");
                        dump = new BufferedWriter(new FileWriter(userHome + "/Desktop/objectinfo.cfg"));
                        // totalObjects includes the 20 padding slots that unpackConfig adds, so
                        // the loop also visits those ids.
                        for (int id = 0; id < totalObjects; id++) {
                            ObjectDef def = ObjectDef.forID(id);
                            if (def != null) {
                                String s = "None";
                                if (def.description != null) {
                                    s = new String(def.description);
                                }
                                dump.write("object = " + id + "\t" + def.name + "\t\t\t" + def.sizeX + "x" + def.sizeY + "\t" + s + "");
                                dump.newLine();
                                // The post-increment tests the old count, so the writer flushes
                                // after the 1st, 1001st, 2001st line and so on.
                                if (written++ % 1000 == 0) {
                                    dump.flush();
                                }
                            }
                        }
                        dump.flush();
                        dump.close();
                    } catch (Exception e) {
                        // A failure part-way stops the listing, but the lookup that triggered it
                        // carries on normally.
                        e.printStackTrace();
                        try {
                            if (dump != null) dump.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // The list is set back to null once the listing ends or fails.
                    dumped = null;
                }

                // The cache key matches the id that cache.add uses below: the requested id for
                // model redirects and the replaced id otherwise.
                ObjectDef def = cache.get(replacedFrom == -1 ? objectId : replacedFrom);
                if (def != null) {
                    return def;
                } else {
                    // A miss builds a fresh instance. Nothing is cached until every override has
                    // run, so a throw below leaves no partial entry.
                    def = new ObjectDef();

                    // streamIndex selects which record to decode, while objectId remains the id
                    // that the overrides test and the cache uses.
                    int streamIndex = objectId;
                    // 19190, 19191 and 19192 decode the records of 19187, 19188 and 19189 but keep
                    // their own ids. Later their actions are reset to five nulls.
                    if (objectId >= 19190 && objectId <= 19192)
                        streamIndex = objectId - 3;
                    // totalObjects here includes the 20 padding slots, so only ids past that bound
                    // take this path. 62354 reads record 28698 and every other such id reads
                    // record 1.
                    if (objectId >= totalObjects) {
                        if (objectId == 62354)
                            streamIndex = 28698;
                        else streamIndex = 1;
                    }

                    try {
                        // The shared stream is moved to the record's start. readValues then reads
                        // until opcode 0, leaving currentOffset just past the record.
                        stream.currentOffset = streamIndices[streamIndex];
                        def.objectId = objectId;
                        // Defaults must come before decoding, because readValues only writes
                        // fields whose opcodes are present.
                        def.setDefaults();
                        def.readValues(stream, streamIndex);
                        // This sets nonFlatShading to false whatever opcode 22 decoded. A later
                        // branch sets it false again for a list of ids.
                        def.nonFlatShading = false;
                        if (replacedFrom != -1) {
                            def.objectId = replacedFrom; // the re-modelled definition keeps the requested id
                            // The local id is switched back too, so the override chains below test
                            // the requested id. That is why 14861 and 11940 reach their own colour
                            // branches.
                            objectId = replacedFrom;
                        }
                    } catch (Exception e) {
                        // A decode failure returns null and caches nothing, so the next call tries
                        // to decode again.
                        e.printStackTrace();
                        return null;
                    }

                    // These branches replace only modifiedModelColors and keep the decoded
                    // originalModelColors. getAnimatedModel recolours only when both arrays are
                    // present, indexing by the original's length.
                    if (objectId == 14859 || objectId == 14860)
                        def.modifiedModelColors = new int[]{7594, 7587, 7580, 7446, 7444, 34126, 34110, 34093,
                                34082, 34066};
                    else if (objectId == 14861)
                        def.modifiedModelColors = new int[]{7594, 7587, 7580, 7446, 7444, 34126, 34110, 34093,
                                34082, 34066};
                    else if (objectId == 11940)
                        def.modifiedModelColors = new int[]{7594, 7587, 7580, 7446, 7444, 21663, 21667, 21662,
                                21659, 21655};
                    else if (objectId == 7725 || objectId == 7726) {
                        // 7725 and 7726 get a single Pick-from option and a stretch of 100 on
                        // every axis, against the 128 taken as unscaled. Only 7725 also has its
                        // model list replaced.
                        def.actions = new String[]{"Pick-from", null, null, null, null};
                        if (objectId == 7725)
                            def.modelIds = new int[]{7825};
                        def.stretchX = 100;
                        def.stretchY = def.stretchX;
                        def.stretchZ = def.stretchX;
                    }

                    // Both listed textures, 339 and 670, map to 666 for 30789, 30768..30773 and
                    // 30624. A texture pair from the changes table later replaces these arrays if
                    // the id has one.
                    if (objectId == 30789 || objectId >= 30768 && objectId <= 30773 || objectId == 30624) {
                        def.originalModelTextures = new int[]{339, 670};
                        def.modifiedModelTextures = new int[]{666, 666};
                    }
                    // A second if/else chain, independent of the one above, so an id can be
                    // patched by both.
                    if (objectId == 33485 || objectId == 25281 || objectId == 25280) {
                        def.stretchX = 128;
                        def.stretchY = 140;
                        def.stretchZ = 128;
                    } else if (objectId == 25274) {
                        def.stretchX = 174;
                        def.stretchY = 174;
                        def.stretchZ = 174;
                    } else if (objectId == 11601 || objectId == 2643) {
                        def.name = "Furnace";
                        def.description = "A hot furnace.".getBytes();
                        // This writes slot 0 of the decoded actions array, so those furnace
                        // records must have had at least one option opcode.
                        def.actions[0] = "Smelt";
                    } else if (objectId >= 31177 && objectId <= 31195 || objectId >= 31214 && objectId <= 31220)
                        def.animationId = -1;
                    else if (objectId == 40699) {
                        def.animationId = -1;
                    } else if (objectId == 28698) {
                        def.description = "I can enter all rune altars with the appropriate talismans here.".getBytes();
                        def.name = "Prismatic altar";
                        def.actions = new String[]{"Enter", null, null, null, null};
                        // The altar record is placed without terrain adjustment and is stretched
                        // to 156 along Z only.
                        def.adjustToTerrain = false;
                        def.adjustToTerrainInitial = false;
                        def.stretchZ = 156;
                    } else if (objectId == 9379)
                        def.actions = new String[]{"Investigate", null, null, null, null};
                    // A third chain. Its first test is on the decoded model and not on the id, so
                    // any definition whose first model is 8037 gets 1571 and skips the rest of
                    // this chain.
                    if (def.modelIds != null && def.modelIds[0] == 8037) {
                        def.modelIds[0] = 1571;
                    } else if (objectId == 5463) {
                        // Removes every option from 5463. The later loop that turns hasActions on
                        // finds no actions and leaves it false.
                        def.hasActions = false;
                        def.actions = null;
                    } else if (objectId == 11662) {
                        // Appending a model and dropping objectTypes moves 11662 onto the type-10
                        // path, where getAnimatedModel merges all ids, now including 7906, into
                        // one model.
                        def.modelIds = addValue(def.modelIds, 7906);
                        def.objectTypes = null;
                        def.adjustToTerrainInitial = false;
                        def.adjustToTerrain = false;
                    } else if (objectId == 10186) {
                        def.adjustToTerrainInitial = true;
                        def.adjustToTerrain = true;
                    } else if (objectId >= 15552 && objectId <= 15556) {
                        // Replaces only the first decoded model of 15552..15556, so those records
                        // must carry at least one model id.
                        def.modelIds[0] = 15211;
                    } else if (objectId >= 3567 && objectId <= 3569 || objectId == 34661 || objectId == 34662 || objectId >= 34836 && objectId <= 34839
                            || objectId == 21249 || objectId == 24417 || objectId >= 41519 && objectId <= 41521 || objectId == 16045
                            || objectId >= 6238 && objectId <= 6241 || objectId == 12962 || objectId == 4727)
                        def.nonFlatShading = false;
                    else if (objectId == 3478)
                        def.animationId = -1;
                    else if (objectId == 2363) {
                        // 2363 shrinks X and Y to 16, an eighth of 128, and keeps Z as decoded.
                        def.stretchY = 16;
                        def.stretchX = 16;
                    } else if (objectId == 37247)
                        def.animationId = -1;
                    else if (objectId == 47109 || objectId == 47110) {
                        def.animationId = -1;
                    } else if (objectId == 2531) {
                        def.modelIds = new int[]{11451};
                        // translateY is set to 2 outright here, while the branches further down
                        // shift the decoded translateY instead.
                        def.translateY = 2;
                    } else if (objectId == 27922) {
                        def.modelIds = new int[]{33973};
                        def.translateY = 180;
                        // A single recolour pair, 0 to 5442, replaces any decoded colours for
                        // 27922.
                        def.originalModelColors = new int[]{0};
                        def.modifiedModelColors = new int[]{5442};
                    } else if (objectId == 47758) {
                        // One 1x1 tile that blocks in both solid and impenetrable, with Take in
                        // slot 1.
                        def.actions = new String[]{null, "Take", null, null, null};
                        def.solid = true;
                        def.impenetrable = true;
                        def.sizeX = def.sizeY = 1;
                    } else if (objectId == 19435) {
                        def.solid = true;
                        def.impenetrable = true;
                        def.sizeX = def.sizeY = 1;
                    } else if (objectId == 27921 || objectId == 27962 || objectId == 27920)
                        def.translateY -= 60;
                    else if (objectId == 3113 || objectId == 3111)
                        def.translateY += 160;
                    else if (objectId == 35676 || objectId == 42196)
                        def.modelIds = new int[]{31066};

                    // A fourth chain. 2531 matches its Plant branch before reaching the branch
                    // below that also lists it.
                    if (objectId == 11758 || objectId == 35647 || objectId == 782 || objectId == 2213 || objectId == 2012 || objectId == 2015 || objectId == 2019 || objectId == 24914 || objectId == 25808)
                        def.solid = true;
                    else if (objectId == 2531)
                        def.actions = new String[]{null, "Plant", null, null, null};
                    else if (objectId == 2654) {
                        // The fountain that 879 and 880 redirect to, with no options and its own
                        // name and text.
                        def.name = "Fountain";
                        def.actions = null;
                        def.description = "Everyone needs a water feature.".getBytes();
                    } else if (objectId >= 6714 && objectId <= 6750) {
                        // Every id from 6714 to 6750 becomes an Open door drawn with model 6623.
                        // hasActions is set here directly.
                        def.actions = new String[5];
                        def.actions[1] = "Open";
                        def.name = "Barrow door";
                        def.hasActions = true;
                        def.modelIds = new int[]{6623};
                    } else if (objectId == 2531 || objectId == 7517 || objectId == 3615 || objectId >= 5712 && objectId <= 5717 || objectId == 6951 || objectId >= 3567 && objectId <= 3569 || objectId == 734)
                        def.solid = false;
                    else if (objectId == 5259) {
                        def.hasActions = true;
                    } else if (objectId == 19334) {
                        // 19334 and 19335 share model 23903 with the animation turned off. They
                        // differ only in 19334 keeping a Check option in slot 1.
                        def.actions = new String[]{null, "Check", null, null, null};
                        def.modelIds = new int[]{23903};
                        def.animationId = -1;
                    } else if (objectId == 19335) {
                        def.actions = new String[]{null, null, null, null, null};
                        def.modelIds = new int[]{23903};
                        def.animationId = -1;
                    } else if (objectId == 8487 || objectId == 8488) {
                        // Worked sizes: 8487 scales to 192 per axis and loses option 0, and 8488
                        // scales to 224. Both become 3x3 with model 8135.
                        def.modelIds = new int[]{8135};
                        if (objectId == 8487) {
                            resize(def, 1.5);
                            def.actions[0] = null;
                        } else {
                            resize(def, 1.75);
                        }
                        def.sizeX = 3;
                        def.sizeY = 3;
                    } else if (objectId == 8489) {
                        // 128 * 1.4 truncates to 179 on each axis, on a 1x1 footprint.
                        def.modelIds = new int[]{8139};
                        resize(def, 1.4);
                        def.sizeX = def.sizeY = 1;
                    } else if (objectId == 9709 || objectId == 9708 || objectId == 9710) {
                        // Copies the first six colour pairs from 9717's definition through a
                        // nested forID, which is reentrant under synch and caches 9717 too. Both
                        // definitions need at least six colours.
                        ObjectDef def2 = ObjectDef.forID(9717);
                        for (int i = 0; i < 6; i++) {
                            def.originalModelColors[i] = def2.originalModelColors[i];
                            def.modifiedModelColors[i] = def2.modifiedModelColors[i];
                        }

                    } else if (objectId == 12774) {
                        def.actions = new String[]{null, "Go-through", null, null, null};
                        def.hasActions = true;
                    } else if (objectId == 4277) {
                        // addArrayValue accepts a null list, so 4277 ends up with at least model
                        // 1421 and the type-10 merge path.
                        def.modelIds = addArrayValue(def.modelIds, 1421);
                        def.objectTypes = null;
                    } else if (objectId == 4278) {
                        // Starting from an empty array gives exactly {1456, 1421} for 4278,
                        // whatever was decoded.
                        def.modelIds = new int[0];
                        def.modelIds = addArrayValue(def.modelIds, 1456);
                        def.modelIds = addArrayValue(def.modelIds, 1421);
                        def.objectTypes = null;
                    } else if (objectId == 632) {
                        // The branches from here to 4902 replace the model list outright and drop
                        // objectTypes, so each object draws as one merged type-10 model.
                        def.modelIds = new int[3];
                        def.modelIds[0] = 1456;
                        def.modelIds[1] = 24908;
                        def.modelIds[2] = 24907;
                        def.objectTypes = null;
                    } else if (objectId == 15478) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 12636;
                        def.modelIds[1] = 11233;
                        def.objectTypes = null;
                    } else if (objectId == 13405) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 11234;
                        def.modelIds[1] = 11242;
                        def.objectTypes = null;
                    } else if (objectId == 23632) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 25779;
                        def.modelIds[1] = 24905;
                        def.objectTypes = null;
                    } else if (objectId == 34386) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 1421;
                        def.modelIds[1] = 1484;
                        def.objectTypes = null;
                    } else if (objectId == 34387) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 1421;
                        def.modelIds[1] = 1456;
                        def.objectTypes = null;
                    } else if (objectId == 34383) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 1421;
                        def.modelIds[1] = 1485;
                        def.objectTypes = null;
                    } else if (objectId == 34384) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 1421;
                        def.modelIds[1] = 1445;
                        def.objectTypes = null;
                    } else if (objectId == 34382) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 1421;
                        def.modelIds[1] = 1493;
                        def.objectTypes = null;
                    } else if (objectId == 38437) {
                        // 38437 keeps a type list with a single type-10 entry, so it stays on the
                        // per-type path and only type 10 finds a model.
                        def.modelIds = new int[1];
                        def.modelIds[0] = 41817;
                        def.objectTypes = new int[1];
                        def.objectTypes[0] = 10;
                    } else if (objectId == 36585) {
                        // Worked ids: 36585 + 1744 - 12 = 38317 and 36580 + 1744 - 2 = 38322.
                        // These exact ids come before the range branches below.
                        def.modelIds = new int[2];
                        def.modelIds[0] = 7906;
                        def.modelIds[1] = objectId + 1744 - 12;
                        def.objectTypes = null;
                    } else if (objectId == 36580) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 7906;
                        def.modelIds[1] = objectId + 1744 - 2;
                        def.objectTypes = null;
                    } else if (objectId == 36573) {
                        // 36573 + 1744 + 5 = 38322 and 36578 + 1744 - 5 = 38317, the reverse of
                        // where the general +1744 rule would put the ends of the 36573..36578
                        // range.
                        def.modelIds = new int[2];
                        def.modelIds[0] = 7906;
                        def.modelIds[1] = objectId + 1744 + 5;
                        def.objectTypes = null;
                    } else if (objectId == 36578) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 7906;
                        def.modelIds[1] = objectId + 1744 - 5;
                        def.objectTypes = null;
                    } else if (objectId >= 36573 && objectId <= 36578) {
                        // The middle ids use id + 1744, for example 36574 to 38318. Together with
                        // the two ends above, 36573..36578 cover 38317..38322 with the first and
                        // last swapped.
                        def.modelIds = new int[2];
                        def.modelIds[0] = 7906;
                        def.modelIds[1] = objectId + 1744;
                        def.objectTypes = null;
                    } else if (objectId >= 36580 && objectId <= 36585) {
                        // Same layout for 36580..36585 with offset 1737, for example 36581 to
                        // 38318, while the exact-id branches above swap the two ends.
                        def.modelIds = new int[2];
                        def.modelIds[0] = 7906;
                        def.modelIds[1] = objectId + 1744 - 7;
                        def.objectTypes = null;
                    } else if (objectId == 36586 || objectId == 36579) {
                        // The two ids between the ranges use the fixed model 38316.
                        def.modelIds = new int[2];
                        def.modelIds[0] = 7906;
                        def.modelIds[1] = 38316;
                        def.objectTypes = null;
                    } else if (objectId == 4903) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 38184;
                        def.modelIds[1] = 38183;
                        def.objectTypes = null;
                    } else if (objectId == 4902) {
                        def.modelIds = new int[2];
                        def.modelIds[0] = 38184;
                        def.modelIds[1] = 38182;
                        def.objectTypes = null;
                    } else if (objectId == 4907) {
                        // A fresh five-slot array holding only Return in slot 1 replaces any
                        // decoded options for 4907.
                        def.actions = new String[5];
                        def.actions[1] = "Return";
                        def.name = "Flag";
                        def.hasActions = true;
                    } else if (objectId == 31300) {
                        def.animationId = -1;
                    } else if (objectId == 6906 || objectId == 6901 || objectId == 6912) {
                        // Three ids become 1x1 solid holes with Squeeze-through in slot 1.
                        def.sizeX = def.sizeY = 1;
                        def.solid = true;
                        def.name = "Hole";
                        def.actions = new String[]{null, "Squeeze-through", null, null, null};
                    } else if (objectId >= 14826 && objectId <= 14831) {
                        def.actions = new String[]{null, "Activate", null, null, null};
                    } else if (objectId == 10433) {
                        // Only the footprint changes for 10433, to 3x3.
                        def.sizeX = def.sizeY = 3;
                    } else if (objectId >= 19190 && objectId <= 19192) {
                        // These are the three ids that decoded the records three lower. Here they
                        // lose every option while keeping the models of those records.
                        def.actions = new String[]{null, null, null, null, null};
                    }


                    // The texture table is filled lazily on the first decode. Calling
                    // prepareTextureChanges again later affects only definitions decoded after
                    // that.
                    if (changes == null) {
                        prepareTextureChanges();
                    }

                    // The lookup uses the id after any plain replacement, so forID(3568) takes the
                    // changes entry of 3567, which it was redirected to.
                    ObjectChange change = changes.get(objectId);
                    // 1948 replaces any decoded colours with the single pair 2 to 23.
                    if (objectId == 1948) {
                        def.originalModelColors = new int[1];
                        def.modifiedModelColors = new int[1];

                        def.originalModelColors[0] = 2;
                        def.modifiedModelColors[0] = 23;
                    }
                    // The entry's fromColor and toColor go into the texture arrays and overwrite
                    // any texture pairs set by decoding or by the branches above.
                    if (change != null) {
                        def.originalModelTextures = new int[]{change.fromColor};
                        def.modifiedModelTextures = new int[]{change.toColor};
                    }
                    // Writes slot 2 of the decoded actions, so 13497..13506 need an option array
                    // from their records.
                    if (objectId >= 13497 && objectId <= 13506)
                        def.actions[2] = "Build-room";

                    if (objectId == 15276) {
                        def.sizeX = 2;
                        def.sizeY = 1;
                    }
                    // Applies to every definition: a Remove in slot 4 is blanked. The test for a
                    // null def cannot fail here, since def was created above.
                    if (def != null && def.actions != null && def.actions[4] != null && def.actions[4].equals("Remove")) {
                        def.actions[4] = null;
                    }
                    // Any earlier options of 19188 are discarded and only Check in slot 1 remains.
                    if (objectId == 19188) {
                        def.actions = new String[5];
                        def.actions[1] = "Check";
                    }
                    // A fifth chain. 19403, 19388, 19389 and 43247 overwrite slots 0 and 1 of
                    // their decoded options.
                    if (objectId == 19403 || objectId == 19388 || objectId == 19389 || objectId == 43247) {
                        def.actions[0] = "Search";
                        def.actions[1] = "Attack";
                    } else if (objectId == 21273) {
                        // Two appends keep the decoded models and add 16292 and 16294, then drop
                        // the type list so all of them merge on the type-10 path.
                        def.modelIds = addValue(def.modelIds, 16292);
                        def.modelIds = addValue(def.modelIds, 16294);
                        def.objectTypes = null;
                        def.adjustToTerrainInitial = false;
                        def.adjustToTerrain = false;
                    } else if (objectId == 31284) {
                        def.adjustToTerrainInitial = true;
                        def.adjustToTerrain = true;
                    }

                    // The clan portals get fixed names and descriptions. 13405 renames option slot
                    // 1, which relies on its decoded action array.
                    switch (objectId) {
                        case 13625:
                            def.name = "Free for all portal";
                            def.description = "This portal takes you into the clan wars free for all mode.".getBytes();
                            break;
                        case 13626:
                            def.name = "Clan vs clan portal";
                            def.description = "This portal takes you into the clan wars clan vs clan mode.".getBytes();
                            break;
                        case 13627:
                            def.name = "Clan-V-Clan Portal";
                            def.description = "This portal takes you into the clan wars clan-v-clan mode.".getBytes();
                            break;
                        case 13405:
                            def.actions[1] = "Switch Mode";
                            break;
                    }

                    // This only turns hasActions on, for the first non-empty option. It never
                    // turns it off, so a value set by opcode 19 or by the derivation in readValues
                    // stays true.
                    if (def.actions != null) {
                        for (String action : def.actions) {
                            if (action != null && !action.equals("")) {
                                def.hasActions = true;
                                break;
                            }
                        }
                    }

                    // def.objectId equals the requested id here, including after a model
                    // redirect.
                    cache.add(def.objectId, def);
                    return def;
                }
            } catch (Exception e) {
                // Any exception outside the decode step also yields null with nothing cached,
                // including a write to an action array that was never decoded.
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Null-tolerant append: null plus 1421 gives {1421}, and {1456} plus 1421 gives {1456, 1421}.
     * The input array is not modified.
     */
    private static int[] addArrayValue(int[] preValues, int value) {
        int s = preValues == null ? 0 : preValues.length;
        int[] values = new int[s + 1];
        if (preValues != null) System.arraycopy(preValues, 0, values, 0, s);
        values[s] = value;
        return values;
    }

    /**
     * The baseline that readValues builds on. stretch values of 128 and zero translation mean no
     * transform, -1 marks the unset ids and placeItemOnObject, and solid and impenetrable start
     * true until opcodes 17, 18 or 74 clear them.
     */
    private void setDefaults() {
        modelIds = null;
        objectTypes = null;
        name = null;
        description = null;
        originalModelColors = null;
        modifiedModelColors = null;
        modifiedModelTextures = null;
        originalModelTextures = null;
        sizeX = 1;
        sizeY = 1;
        solid = true;
        impenetrable = true;
        hasActions = false;
        adjustToTerrain = false;
        nonFlatShading = false;
        occludes = false;
        animationId = -1;
        thickness = 16;
        brightness = 0;
        contrast = 0;
        actions = null;
        mapIconId = -1;
        mapSceneID = -1;
        mirrored = false;
        displayed = true;
        stretchX = 128;
        stretchZ = 128;
        stretchY = 128;
        lightingLevel = 0;
        translateX = 0;
        translateY = 0;
        translateZ = 0;
        translucent = false;
        forceUnclippable = false;
        // -1 tells readValues that opcode 75 was absent, so it derives the value from solid once
        // decoding ends.
        placeItemOnObject = -1;
        varbitId = -1;
        settingIndex = -1;
        childrenIDs = null;
    }

    /**
     * Queues every model id of the definition with the fetcher, masked to its low 16 bits and with
     * 0 as the second argument. A definition without models requests nothing.
     */
    public void prefetchModels(OnDemandFetcher fetcher) {
        if (modelIds == null) return;

        for (int i = 0; i < modelIds.length; i++) {
            fetcher.requestFile(modelIds[i] & 0xffff, 0);
        }

    }

    /**
     * Empties both model caches and drops the stream, the offset table and the definition cache
     * reference. The definition cache is set to null, not cleared.
     */
    public static void nullLoader() {
        staticModels.clear();
        animatedModels.clear();
        streamIndices = null;
        cache = null;
        stream = null;
    }

    /**
     * Must run before any forID call. forID reads both stream and streamIndices, and totalObjects
     * decides which ids take the out-of-range mapping.
     */
    public static void unpackConfig(StreamLoader streamLoader) {
        stream = new Stream(streamLoader.getDataForName("loc.dat"));
        Stream stream2 = new Stream(streamLoader.getDataForName("loc.idx"));
        // The first word of loc.idx is the record count, and each following word is the length of
        // one record.
        ObjectDef.totalObjects = stream2.readWord();
        // The 20 extra slots are left at zero, so ids in the padding decode from offset 0.
        streamIndices = new int[totalObjects + 20];
        // Records start at byte 2 of loc.dat and each offset adds the previous length. Lengths 10
        // and 7 give offsets 2, 12 and 19.
        int i = 2;
        for (int j = 0; j < totalObjects; j++) {
            streamIndices[j] = i;
            i += stream2.readWord();
        }
        // totalObjects becomes count + 20. A table of 40000 records makes it 40020, so forID sends
        // only ids from 40020 upward to record 1 or 28698.
        totalObjects = streamIndices.length;
        // Clears definitions decoded from any earlier stream. Cached models are left in place.
        flushCache();
    }

    /**
     * Clears definitions only. Built models stay until flushModelCache runs.
     */
    public static void flushCache() {
        cache.clear();
    }

    /**
     * Models keep whatever colours, stretch, region texture swaps and Client.newRendering lighting
     * were in effect when they were built. After changing any of these, this must run before the
     * change shows.
     */
    public static void flushModelCache() {
        staticModels.clear();
        animatedModels.clear();
    }

    /**
     * Reports whether the models that getAnimatedModel would load for this placement type are
     * present. A type with nothing to load, or one for which it would return null, counts as
     * loaded.
     */
    public boolean isLoaded(int type) {

        if (objectTypes != null) {
            for (int i = 0; i < objectTypes.length; i++) {
                if (objectTypes[i] == type) {
                    // Only the first type entry that matches decides, which mirrors the
                    // first-match search in getAnimatedModel.
                    return Model.isModelLoaded(modelIds[i]);
                }
            }
            // No entry matches the type, so getAnimatedModel would return null without loading
            // anything.
            return true;
        }

        if (modelIds == null) {
            return true;
        }

        // Without a type list only type 10 has a model, so every other type has nothing to wait
        // for.
        if (type != 10) {
            return true;
        }

        // Type 10 on the merge path needs every model id. One missing part makes the whole result
        // false.
        boolean loaded = true;

        for (int i = 0; i < modelIds.length; i++) {
            loaded &= Model.isModelLoaded(modelIds[i]);
        }

        return loaded;

    }

    /**
     * Requests the unanimated model at orientation 0 from getAnimatedModel, skipping the copy,
     * face and terrain steps of generateModel. animParam4 lands in getAnimatedModel's time
     * parameter.
     */
    public Model getModelInfo(int type, int animParam4) {
        return this.getAnimatedModel(type, -1, 0, -1, 0, 0, animParam4, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Delegates with anim, primary and secondary set to -1, animON as time, and zero for
     * loopCycle, effectType and orient4.
     */
    public Model generateModel(int type, int face, int hXY, int hX1Y, int hX1Y1, int hXY1, int frame, int animON) {
        return generateModel(type, face, hXY, hX1Y, hX1Y1, hXY1, frame, -1, -1, -1, animON, 0, 0, 0);
    }

    /**
     * Prefix match against each non-null option. With actions {"Pick-from", null, ...}, "Pick"
     * returns true, while a null actions array returns false.
     */
    public boolean actionsContain(String action) {
        if (actions == null) return false;
        for (String act : actions) {
            if (act == null) continue;
            if (act.startsWith(action)) return true;
        }

        return false;
    }

    /**
     * Remembers the failure keys already printed, so each distinct failure is logged once per
     * process. It is a concurrent set because generateModel runs outside synch.
     */
    private static final Set<String> generateModelLogged =
            ConcurrentHashMap.newKeySet();

    /**
     * Formats the model list for log lines: {1421, 1456} gives "[1421,1456]", and a null or empty
     * list gives "[]".
     */
    private String describeModels() {
        if (modelIds == null) return "[]";
        if (modelIds.length == 0) return "[]";
        if (modelIds.length == 1) return "[" + modelIds[0] + "]";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < modelIds.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(modelIds[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * Builds the model for one placement, with orientation from face and the four corner heights
     * used for terrain. Failures are logged and return null instead of throwing. An animated
     * result (frame not -1) is returned as getAnimatedModel produced it, while an unanimated one
     * is rebuilt through the Model constructor before terrain adjustment.
     */
    public Model generateModel(int type, int face, int hXY, int hX1Y, int hX1Y1, int hXY1, int frame, int anim, int primary, int secondary, int time, int loopCycle, int effectType, long orient4) {
        // A frame of -1 means the cached unanimated model, which animate returns untouched.
        boolean animated = frame != -1;
        Model model;
        try {
            // face is passed as getAnimatedModel's orientation, and time, loopCycle and effectType
            // keep their positions in the argument list.
            model = getAnimatedModel(type, frame, face, anim, primary, secondary, time, loopCycle, effectType, orient4, hXY, hX1Y, hX1Y1, hXY1);
        } catch (Throwable t) {
            // The key leaves out frame and face, so failures that differ only in those are printed
            // once.
            String key = "anim:" + objectId + ",type=" + type + ",anim=" + animationId + ",models=" + describeModels();
            if (generateModelLogged.add(key)) {
                System.err.println("[ObjectDef.generateModel] skipped objectId=" + objectId
                        + " name=\"" + name + "\" type=" + type + " face=" + face
                        + " anim=" + animationId + " frame=" + frame
                        + " modelIds=" + describeModels()
                        + " ex=" + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return null;
        }
        if (model == null) {
            return null;
        }

        // Models that cannot be buffer-updated, which animate marks on the cached model, skip the
        // reconstruction and terrain steps and are returned with only the animated flag set.
        if (!model.bufferUpdatePossible) {
            model.animated = animated;
            return model;
        }

        boolean newRender = (adjustToTerrain || nonFlatShading);
        int localFace = 0;
        if (model == null) {
            localFace = 0;
        } else {
            // The face of the source model is read here and set on the result after construction.
            localFace = model.getFace();
        }
        Model result;

        try {
            // Only unanimated results go through the constructor that takes the terrain and
            // flat-shading flags. Animated ones are used as returned.
            result = animated ? model : new Model(adjustToTerrain, nonFlatShading, model);
        } catch (Throwable t) {
            // Separate key prefix, so a constructor failure is logged apart from a build failure
            // for the same object.
            String key = "ctor:" + objectId + ",type=" + type
                    + ",terrain=" + adjustToTerrain + ",flat=" + nonFlatShading;
            if (generateModelLogged.add(key)) {
                System.err.println("[ObjectDef.generateModel] ctor failed objectId=" + objectId
                        + " name=\"" + name + "\" type=" + type
                        + " terrainAdjust=" + adjustToTerrain
                        + " nonFlat=" + nonFlatShading
                        + " modelIds=" + describeModels()
                        + " ex=" + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return null;
        }
        result.setFace(localFace);
        // The corner heights are passed in the order hXY, hX1Y, hXY1, hX1Y1, which swaps the last
        // two relative to this method's parameter order.
        if (adjustToTerrain)
            result.adjustToGround(hXY, hX1Y, hXY1, hX1Y1);
        result.animated = animated;
        return result;
    }

    /**
     * True when every non-negative model id is loaded. Unlike isLoaded it ignores objectTypes, and
     * a null list counts as loaded.
     */
    public boolean areModelsLoaded() {
        if (modelIds == null) {
            return true;
        }
        
        boolean loaded = true;
        for (int i = 0; i < modelIds.length; i++) {
            int modelId = this.modelIds[i];
            if (modelId >= 0) {
                loaded &= Model.isModelLoaded(modelId);
            }
        }
        return loaded;
    }

    /**
     * Picks the variant definition selected by current client settings. For example, with
     * settingIndex 5, variousSettings[5] = 2 and childrenIDs {-1, 100, 200}, the result is
     * forID(200). A value of 3, or an entry of -1, gives null.
     */
    public ObjectDef getChildDef() {
        // Stays -1 when neither a varbit nor a setting index is present, which makes the method
        // return null.
        int i = -1;

        if (varbitId != -1) {
            VarBit varBit = VarBit.cache[varbitId];
            int settingId = varBit.settingId;
            int lowBit = varBit.lowBit;
            int highBit = varBit.highBit;
            // The selected bits are the setting value shifted right by lowBit and masked with
            // Client.bitMasks[highBit - lowBit]. clientInstance must be set before this runs.
            int mask = Client.bitMasks[highBit - lowBit];
            i = clientInstance.variousSettings[settingId] >> lowBit & mask;
        } else if (settingIndex != -1)
            i = clientInstance.variousSettings[settingIndex];

        // Opcode 77 sets varbitId, settingIndex and childrenIDs together, so a decoded definition
        // with either index set also has a children array.
        if (i >= 0 && i < childrenIDs.length && childrenIDs[i] != -1) {
            // The child goes through forID, so the replacement tables and cache apply to it as
            // well.
            return forID(childrenIDs[i]);
        }

        return null;
    }

    /**
     * Read when models are built: it makes getAnimatedModel rotate the geometry instead of setting
     * a face, and makes generateModel fit the result to the corner heights.
     */
    public boolean adjustToTerrain = false;
    public boolean adjustToTerrainInitial = false;
    /**
     * Set by opcode 23.
     */
    public boolean occludes;
    /**
     * Source of variousSettings for getChildDef. It must be assigned before any child lookup.
     */
    public static Client clientInstance;
    /**
     * Set by opcode 74. At the end of decoding it clears solid and impenetrable.
     */
    private boolean forceUnclippable;


    /**
     * Cleared by opcode 17 or by opcode 74, and overridden for many ids in forID. When opcode 75
     * is absent, readValues uses it to derive placeItemOnObject.
     */
    public boolean solid;

    public int lightingLevel;
    /**
     * Passed to the Model constructor in generateModel, and inverted as the last lighting argument
     * in getAnimatedModel. forID resets it to false after decoding.
     */
    private boolean nonFlatShading;
    private static int cacheIndex;

    /**
     * For the five listed animation ids the uid becomes -1. Every other id keeps the caller's
     * value, so getUid(x, 1071) is -1 and getUid(x, 5) is x.
     */
    private static long getUid(long uid, int anim) {
        switch (anim) {
            case 1071:
            case 2871:
            case 1727:
            case 6731:
            case 9644:
                return -1L;
        }

        return uid;
    }

    /**
     * At the call sites the arguments shift: nextFrame receives anim, scale primary, interpolation
     * secondary, anim loopCycle and primary effectType. The uid is chosen by this definition's
     * animationId, not by the anim argument.
     */
    private Model animate(Model s, int frame, int nextFrame, int scale, int interpolation, int anim, int primary, long orient4) {
        // Frame -1 returns the cached model itself, so callers get the stored entry.
        if (frame != -1) {

            Model temp = Model.anim(s, anim, primary, getUid(orient4, animationId), 2);

            // When the animated model cannot be buffer-updated, the cached source is flagged the
            // same way and returned unanimated. From then on generateModel returns it without
            // reconstruction.
            if (!temp.bufferUpdatePossible) {
                s.bufferUpdatePossible = false;
                return s;
            } else {
                s = temp;
            }

            // Only the model returned by Model.anim is interpolated. The cached source is not.
            s.interpolateFrames(frame, nextFrame, scale, interpolation, Model.DEFAULT_POOL);
        }

        return s;
    }

    /**
     * Packs the cache key. The low 16 bits of objectId sit at bit 0, orientation at bit 33, type
     * at bit 36, anim at bit 46 and primary at bit 54, and the mirrored argument does not enter
     * the key. With objectId 1116, orientation 1 and type 10 the key is 1116 + 2^33 + 10 * 2^36.
     */
    private long hash(long orientation, long type, long mirrored, long anim, long primary) {
        return (((long) objectId & 0xffffL) + (orientation << 33) + (type << 36) + (0L << 42) + (anim << 46) + (primary << 54));
    }

    /**
     * Returns the fully transformed model for a placement type and orientation, from
     * animatedModels when present or else by building it. Building takes base models from
     * staticModels (loading and mirroring on a miss), merges multiple parts, then recolours,
     * retextures, scales, translates and lights a new model. That model is cached and then passed
     * to animate.
     */
    private Model getAnimatedModel(int type, int frame, int orientation, int anim, int primary, int secondary, int time, int loopCycle, int effectType, long orient4, int hXY, int hX1Y, int hX1Y1, int hXY1) {

        synchronized (synch) {
            Model model = null;

            long key = 0;

            // 1 means a derived Model is still built from the base model. The merge path sets 0
            // because the merged model is already a new object.
            int copyModel = 1;

            if (objectTypes != null) {
                // The first index whose type equals the requested type selects the single model to
                // use.
                int objectTypeIndex = -1;
                for (int j = 0; j < objectTypes.length; j++) {
                    if (objectTypes[j] == type) {
                        objectTypeIndex = j;
                        break;
                    }
                }
                if (objectTypeIndex == -1) {
                    return null;
                }

                // loopCycle and effectType fill the anim and primary fields of the key, and the
                // mirrored argument 1 is not used by hash.
                key = hash(orientation, type, 1, loopCycle, effectType);

                {
                    Model s = animatedModels.get(key);
                    if (s != null) {
                        // A cache hit skips the copy, recolour, scale, translate and lighting
                        // steps below, because the stored model already went through them. Later
                        // edits to this definition's colours, textures or stretch therefore only
                        // show after flushModelCache or after the entry is evicted.
                        return animate(s, frame, anim, primary, secondary, loopCycle, effectType, orient4);
                    }
                }

                // Checked after the cache lookup, so a definition without models returns null even
                // for a listed type.
                if (modelIds == null) {
                    return null;
                }
                long tempKey = modelIds[objectTypeIndex];
                // orientation > 3 flips the mirror state. With mirrored false and orientation 5
                // the model is mirrored, and with mirrored true and orientation 6 it is not.
                boolean mirrored = this.mirrored ^ orientation > 3;
                if (mirrored) {
                    // This offset keeps the mirrored copy in its own staticModels entry. The &
                    // 0xffff below recovers the plain model id for loading.
                    tempKey += 65536;
                }
                {
                    model = staticModels.get(tempKey);
                    if (model == null) {
                        // If loading fails, null is returned and nothing is cached, so a later
                        // call retries once the model arrives.
                        model = Model.grabModel((int) (tempKey & 0xffffL), false, true);
                        if (model == null) {
                            return null;
                        }
                        if (mirrored) {
                            // The model is mirrored before caching, so the cached entry under the
                            // offset key is already mirrored.
                            model.mirror();
                        }
                        staticModels.add(tempKey, model);
                    }
                }
            } else {
                // Without a type list only type 10 is served, as isLoaded also assumes.
                if (type != 10) {
                    return null;
                }

                key = hash(orientation, type, 0, loopCycle, effectType);

                {
                    Model s = animatedModels.get(key);
                    if (s != null) {
                        return animate(s, frame, anim, primary, secondary, loopCycle, effectType, orient4);
                    }
                }

                if (modelIds == null) {
                    return null;
                }

                // Same mirror rule as the per-type path, with a larger key offset, so the same
                // model id mirrored is cached under a different key on each path.
                boolean mirrored = this.mirrored ^ orientation > 3;
                int len = modelIds.length;
                for (int index = 0; index < len; index++) {
                    long tempKey = modelIds[index];
                    if (mirrored) {
                        tempKey += 1048576;
                    }
                    {
                        model = staticModels.get(tempKey);
                        if (model == null) {
                            model = Model.grabModel((int) (tempKey & 0xffffL), false, true);
                            // A single missing part aborts the whole build with null, leaving any
                            // earlier parts cached in staticModels.
                            if (model == null)
                                return null;
                            if (mirrored)
                                model.mirror();
                            staticModels.add(tempKey, model);
                        }
                    }

                    // A single part needs no merge and is used directly. With several parts, each
                    // is kept in the shared scratch slots until the merge below.
                    if (len > 1) {
                        modelParts[index] = model;
                    }
                }

                if (len > 1) {
                    // The merged model is a new object, so it is transformed in place instead of
                    // being copied first.
                    model = new Model(len, modelParts);
                    copyModel = 0;
                }
            }
            if (model == null) {
                return null;
            }

            // model calculations with stretch/translate
            boolean scaled = stretchX != 128 || stretchZ != 128 || stretchY != 128;
            // Both tests decide whether the transforms run. The scaled and translated flags also
            // feed the constructor flags at 1020.
            boolean translated = translateX != 0 || translateY != 0 || translateZ != 0;

            // Inside the block baseX 2730..2980 and baseY 3380..3680, the listed ids gain texture
            // swaps 2→23 and, except for 1927, 6→44. The swaps go into copies of this definition's
            // arrays, so each model built there gets them once and the definition keeps its own.
            int[] originalModelTextures = this.originalModelTextures, modifiedModelTextures = this.modifiedModelTextures;
            // The test uses Client.baseX and baseY at build time. A model built inside the block
            // is cached with the extra swaps until the caches are cleared.
            if (Client.baseX >= 2730 && Client.baseY >= 3380 && Client.baseX <= 2980 && Client.baseY <= 3680) {
                if (objectId == 1902 || objectId == 7271 || objectId == 1660 || (objectId >= 1943 && objectId <= 1951) || objectId == 1925 || objectId == 1643 || objectId == 1928 || objectId == 1927 || (objectId >= 33440 && objectId <= 33442) || (objectId >= 1911 && objectId <= 1913) || (objectId >= 3682 && objectId <= 3684) || (objectId >= 33430 && objectId <= 33431) || (objectId >= 33438 && objectId <= 33439)) {
                    originalModelTextures = addArrayValue(originalModelTextures, 2);
                    modifiedModelTextures = addArrayValue(modifiedModelTextures, 23);
                    if (objectId != 1927) {
                        originalModelTextures = addArrayValue(originalModelTextures, 6);
                        modifiedModelTextures = addArrayValue(modifiedModelTextures, 44);
                    }
                }
            }

            // The flags passed depend on missing colours and textures, on frame being a null
            // frame, and on an unrotated, unanimated, untransformed request. The merged model
            // skips this copy.
            Model model1 = copyModel != 0 ? new Model(originalModelColors == null, originalModelTextures == null, SkinList.isNullFrame(frame), (orientation == 0 && frame == -1) && !(scaled || translated), model, type) : model;

            model1.setFace(orientation);

            // With terrain adjustment or GraphicsDisplay disabled, the face stays 0 and the
            // geometry is turned instead. Orientation 3 gives three 90-degree left turns, and
            // orientation 5 gives five.
            if (adjustToTerrain || !GraphicsDisplay.enabled) {
                model1.setFace(0);
                for (int i = orientation; i-- > 0; ) {
                    model1.rotate90DegLeft();
                }
            }

            // Each original colour is mapped to the modified colour at the same index, so the
            // modified array must be at least as long.
            if (originalModelColors != null && modifiedModelColors != null)
                for (int i = 0; i < originalModelColors.length; i++)
                    model1.reColor(originalModelColors[i], modifiedModelColors[i]);
            // The local arrays may include the region swaps. For 1925 inside the block, the
            // changes pair 6 to 44 plus the region pairs gives {6, 2, 6} mapped to {44, 23, 44}.
            if (originalModelTextures != null && modifiedModelTextures != null) {
                for (int i = 0; i < originalModelTextures.length; i++) {
                    model1.reTexture(originalModelTextures[i], modifiedModelTextures[i]);
                }
            }

            // scale128 receives X, Y, Z in that order, while opcode 66 fills stretchZ and opcode
            // 67 fills stretchY.
            if (scaled)
                model1.scale128(stretchX, stretchY, stretchZ);
            if (translated)
                model1.translate(translateX, translateY, translateZ);
            // The lighting constants depend on Client.newRendering when the model is built. With
            // brightness 10 and contrast -4, the first two arguments are 84 and 980 in one mode
            // and 74 and 748 in the other.
            if (Client.newRendering) {
                model1.applyLightening(74 + brightness, 1000 + contrast * 5, -90, -580, -90, !nonFlatShading);
            } else {
                model1.applyLightening(64 + brightness, 768 + contrast * 5, -50, -10, -50, !nonFlatShading);
            }
            // With placeItemOnObject 1, items placed on the object sit at the model's own height.
            if (placeItemOnObject == 1)
                model1.itemHeight = model1.modelHeight;

            // The model is stored before animation, so the cache holds the unanimated transformed
            // model that animate starts from on later hits.
            animatedModels.add(key, model1);

            return animate(model1, frame, anim, primary, secondary, loopCycle, effectType, orient4);
        }
    }

    /**
     * Reads opcodes from the stream's current position until opcode 0, filling fields on top of
     * setDefaults. The index argument is not read. An opcode that no branch handles consumes no
     * payload, and the next byte is read as a fresh opcode.
     */
    private void readValues(Stream s, int index) {
        synchronized (synch) {
            // -1 means opcode 19 never appeared, which tells the end-of-record step to derive
            // hasActions itself.
            int hasActionsValue = -1;
            for (; ; ) {
                int opcode = s.readByte();
                if (opcode == 0) {

                    if (hasActionsValue == -1) {
                        // Derived rule: the object has options when it has models and either no
                        // type list or type 10 first, or when any option opcode appeared. A
                        // missing name, or the literal name "null", turns it off again.
                        hasActions = (modelIds != null && (objectTypes == null || objectTypes[0] == 10));
                        if (actions != null) {
                            hasActions = true;
                        }
                        if (name == null || name.equals("null")) {
                            hasActions = false;
                        }
                    }
                    // Opcode 74 is applied at the end, so it wins over any later opcode 17 or 18
                    // and over the defaults.
                    if (forceUnclippable) {
                        solid = false;
                        impenetrable = false;
                    }

                    // When opcode 75 was absent, items sit on the object only if it is still
                    // solid.
                    if (placeItemOnObject == -1) {
                        placeItemOnObject = solid ? 1 : 0;
                    }
                    break;
                }
                if (opcode == 1) {
                    // Each entry is a model word followed by a type byte, three bytes in all. Each
                    // model id is also registered through Model.setObjectModel.
                    int j = s.readByte();
                    if (j > 0) {
                        if (modelIds == null) {
                            objectTypes = new int[j];
                            modelIds = new int[j];
                            for (int k = 0; k < j; k++) {
                                modelIds[k] = s.readWord();
                                objectTypes[k] = s.readByte();
                                Model.setObjectModel(modelIds[k]);
                            }
                        } else {
                            // A model list already read by an earlier opcode 1 or 5 wins, and this
                            // one is skipped at three bytes per entry.
                            s.currentOffset += j * 3;
                        }
                    }
                } else if (opcode == 2) {
                    name = s.readString();
                } else if (opcode == 3) {
                    description = s.readBytes();
                } else if (opcode == 5) {
                    // Each entry has two words. The first is read and discarded and the second is
                    // the model id. Without a type list the definition uses the type-10 merge
                    // path.
                    int j = s.readByte();
                    if (j > 0) {
                        if (modelIds == null) {
                            objectTypes = null;
                            modelIds = new int[j];
                            for (int k = 0; k < j; k++) {
                                s.readWord();
                                modelIds[k] = s.readWord();
                            }
                        } else {
                            // A later list is skipped at 4 bytes per entry, as opcode 1 skips its own.
                            s.currentOffset += j * 4;
                        }
                    }
                } else if (opcode == 14) {
                    // The size opcodes read a single byte each.
                    sizeX = s.readByte();
                } else if (opcode == 15) {
                    sizeY = s.readByte();
                } else if (opcode == 17) {
                    solid = false;
                } else if (opcode == 18) {
                    impenetrable = false;
                } else if (opcode == 19) {
                    // Any opcode 19 disables the derivation at opcode 0. Only the value 1 sets
                    // hasActions, and any other value leaves it false until forID finds a
                    // non-empty option.
                    hasActionsValue = s.readByte();
                    if (hasActionsValue == 1) {
                        hasActions = true;
                    }
                } else if (opcode == 21) {
                    // Opcode 21 turns on both terrain flags, and forID overrides them for a few
                    // ids.
                    adjustToTerrainInitial = true;
                    adjustToTerrain = true;
                } else if (opcode == 22) {
                    nonFlatShading = true;
                } else if (opcode == 23) {
                    occludes = true;
                } else if (opcode == 24) {
                    // 65535 and ids beyond the loaded animation table both become -1.
                    animationId = s.readWord();
                    if (animationId == 65535) {
                        animationId = -1;
                    }
                    if (animationId >= Animation.anims.length) {
                        animationId = -1;
                    }

                    // Each positive animation id is loaded the first time any definition names it.
                    // Client.preparedAnimations records the ids already loaded.
                    if (animationId > 0 && !Client.preparedAnimations.contains(animationId)) {
                        Client.preparedAnimations.add(animationId);
                        Animation.anims[animationId].load(animationId);
                    }

                } else if (opcode == 28) {
                    thickness = s.readByte();
                } else if (opcode == 29) {
                    brightness = s.readSignedByte();
                } else if (opcode == 39) {
                    contrast = s.readSignedByte();
                } else if (opcode >= 30 && opcode < 39) {
                    // The option array is created on the first option opcode, with five slots.
                    if (actions == null) {
                        actions = new String[5];
                    }
                    actions[opcode - 30] = s.readString();
                    // The text "hidden", in any case, leaves that slot null, which later code
                    // treats as no option.
                    if (actions[opcode - 30].equalsIgnoreCase("hidden")) {
                        actions[opcode - 30] = null; //mark the option as invisible
                    }
                } else if (opcode == 40) {
                    // Opcode 40 reads each pair as original, then modified colour.
                    int j = s.readByte();
                    originalModelColors = new int[j];
                    modifiedModelColors = new int[j];
                    for (int k = 0; k < j + 0; k++) {
                        originalModelColors[k] = s.readWord();
                        modifiedModelColors[k] = s.readWord();
                    }

                } else if (opcode == 41) {
                    // Opcode 41 reads each pair as modified, then original texture, the reverse of
                    // opcode 40's order.
                    int j = s.readByte();
                    modifiedModelTextures = new int[j];
                    originalModelTextures = new int[j];
                    for (int k = 0; k < j; k++) {
                        modifiedModelTextures[k] = s.readWord();
                        originalModelTextures[k] = s.readWord();
                    }
                } else if (opcode == 60) {
                    // Map icon and map scene ids are unsigned words. Opcode 62 sets mirrored.
                    mapIconId = s.readWord();
                } else if (opcode == 62) {
                    mirrored = true;
                } else if (opcode == 64) {
                    // Opcode 64 hides the object from display. In the unbraced branches that
                    // follow, 65, 66 and 67 fill stretchX, stretchZ and stretchY, and 70 to 72
                    // read signed translations.
                    displayed = false;
                } else if (opcode == 65)
                    stretchX = s.readWord();
                else if (opcode == 66)
                    stretchZ = s.readWord();
                else if (opcode == 67)
                    stretchY = s.readWord();
                else if (opcode == 68)
                    mapSceneID = s.readWord();
                else if (opcode == 69)
                    lightingLevel = s.readByte();
                else if (opcode == 70)
                    translateX = s.readSignedWord();
                else if (opcode == 71)
                    translateY = s.readSignedWord();
                else if (opcode == 72)
                    translateZ = s.readSignedWord();
                else if (opcode == 73)
                    translucent = true;
                else if (opcode == 74) {
                    forceUnclippable = true;
                } else if (opcode == 75) {
                    // Any explicit value here suppresses the solid-based derivation at opcode 0.
                    placeItemOnObject = s.readByte();
                } else if (opcode == 77) {
                    // 65535 in either index word means none and becomes -1.
                    varbitId = s.readWord();
                    if (varbitId == 65535) {
                        varbitId = -1;
                    }
                    settingIndex = s.readWord();
                    if (settingIndex == 65535) {
                        settingIndex = -1;
                    }
                    // The count byte is one less than the number of children: a count of 2 reads
                    // three child ids.
                    int j = s.readByte();
                    childrenIDs = new int[j + 1];
                    for (int k = 0; k <= j; k++) {
                        childrenIDs[k] = s.readWord();
                        if (childrenIDs[k] == 65535) {
                            childrenIDs[k] = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * objectId is -1 until forID assigns it.
     */
    private ObjectDef() {
        objectId = -1;
    }

    /**
     * After unpackConfig this is the record count plus the 20 padding slots.
     */
    public static int totalObjects;

    /**
     * 1 lets items rest at the model height, and -1 is the unset marker resolved at the end of
     * readValues.
     */
    private int placeItemOnObject;
    /**
     * Parallel arrays from opcode 40 or the forID overrides. A recolour happens only when both are
     * non-null.
     */
    private int[] originalModelColors;
    private int[] modifiedModelColors;

    /**
     * Rebuilds the map from scratch. A repeated put for the same id keeps the last pair, and
     * definitions already cached keep the arrays they were given.
     */
    public static void prepareTextureChanges() {
        changes = new HashMap<Integer, ObjectChange>();
        // Each entry gives one id one texture pair. Ids not listed keep their decoded or
        // overridden textures.
        changes.put(97, new ObjectChange(37, 24));
        changes.put(155, new ObjectChange(2, 23));
        changes.put(156, new ObjectChange(2, 23));
        changes.put(157, new ObjectChange(2, 23));
        changes.put(158, new ObjectChange(2, 23));
        changes.put(159, new ObjectChange(2, 23));
        changes.put(579, new ObjectChange(5, 16));
        changes.put(580, new ObjectChange(5, 16));

        changes.put(581, new ObjectChange(5, 16));
        changes.put(582, new ObjectChange(5, 16));
        changes.put(583, new ObjectChange(5, 16));
        changes.put(584, new ObjectChange(5, 16));
        changes.put(585, new ObjectChange(5, 16));

        changes.put(586, new ObjectChange(22, 16));
        changes.put(587, new ObjectChange(22, 16));
        changes.put(588, new ObjectChange(22, 16));
        changes.put(589, new ObjectChange(22, 16));

        changes.put(590, new ObjectChange(22, 16));
        changes.put(591, new ObjectChange(22, 16));
        changes.put(592, new ObjectChange(22, 16));
        changes.put(593, new ObjectChange(22, 16));

        changes.put(594, new ObjectChange(22, 16));
        changes.put(595, new ObjectChange(22, 16));
        changes.put(596, new ObjectChange(22, 16));
        changes.put(597, new ObjectChange(22, 16));

        changes.put(598, new ObjectChange(22, 16));
        changes.put(599, new ObjectChange(22, 16));
        changes.put(600, new ObjectChange(22, 16));
        changes.put(601, new ObjectChange(22, 16));

        changes.put(602, new ObjectChange(22, 16));
        changes.put(603, new ObjectChange(22, 16));
        changes.put(604, new ObjectChange(22, 16));
        changes.put(605, new ObjectChange(22, 16));

        changes.put(606, new ObjectChange(22, 16));
        changes.put(607, new ObjectChange(22, 16));
        changes.put(608, new ObjectChange(22, 16));
        changes.put(609, new ObjectChange(22, 16));

        changes.put(610, new ObjectChange(22, 16));
        changes.put(611, new ObjectChange(22, 16));
        changes.put(612, new ObjectChange(22, 16));
        changes.put(613, new ObjectChange(22, 16));

        changes.put(614, new ObjectChange(22, 16));
        changes.put(615, new ObjectChange(22, 16));
        changes.put(616, new ObjectChange(22, 16));
        changes.put(617, new ObjectChange(22, 16));

        changes.put(618, new ObjectChange(22, 16));
        changes.put(619, new ObjectChange(22, 16));
        changes.put(620, new ObjectChange(22, 16));
        changes.put(621, new ObjectChange(22, 16));

        changes.put(622, new ObjectChange(22, 16));
        changes.put(623, new ObjectChange(22, 16));
        changes.put(624, new ObjectChange(22, 16));
        changes.put(787, new ObjectChange(22, 35));
        changes.put(788, new ObjectChange(22, 35));

        changes.put(789, new ObjectChange(22, 35));
        changes.put(790, new ObjectChange(22, 35));

        changes.put(791, new ObjectChange(22, 35));
        changes.put(792, new ObjectChange(22, 35));

        changes.put(851, new ObjectChange(22, 16));
        changes.put(852, new ObjectChange(22, 16));

        changes.put(853, new ObjectChange(22, 16));
        changes.put(854, new ObjectChange(22, 16));
        changes.put(855, new ObjectChange(22, 16));
        changes.put(856, new ObjectChange(22, 16));
        changes.put(857, new ObjectChange(22, 16));
        changes.put(858, new ObjectChange(22, 16));
        changes.put(859, new ObjectChange(22, 16));
        changes.put(860, new ObjectChange(22, 16));
        changes.put(861, new ObjectChange(22, 16));
        changes.put(862, new ObjectChange(22, 16));
        changes.put(863, new ObjectChange(22, 16));
        changes.put(864, new ObjectChange(22, 16));
        changes.put(865, new ObjectChange(22, 16));

        changes.put(866, new ObjectChange(22, 16));
        changes.put(867, new ObjectChange(22, 16));
        changes.put(868, new ObjectChange(22, 16));
        changes.put(869, new ObjectChange(22, 16));
        changes.put(870, new ObjectChange(22, 16));
        changes.put(871, new ObjectChange(22, 16));
        changes.put(872, new ObjectChange(22, 16));
        changes.put(873, new ObjectChange(22, 16));
        changes.put(874, new ObjectChange(22, 16));

        changes.put(1511, new ObjectChange(2, 45));
        changes.put(1512, new ObjectChange(2, 45));

        changes.put(1513, new ObjectChange(2, 45));
        changes.put(1514, new ObjectChange(2, 45));
        changes.put(1515, new ObjectChange(2, 45));

        changes.put(1530, new ObjectChange(2, 45));
        changes.put(1531, new ObjectChange(2, 45));

        changes.put(1533, new ObjectChange(2, 45));
        changes.put(1534, new ObjectChange(2, 45));
        changes.put(1535, new ObjectChange(2, 45));
        changes.put(1536, new ObjectChange(2, 4));
        changes.put(1537, new ObjectChange(2, 4));
        changes.put(1538, new ObjectChange(2, 4));
        changes.put(1586, new ObjectChange(2, 23));
        changes.put(1587, new ObjectChange(2, 23));

        changes.put(1588, new ObjectChange(2, 23));
        changes.put(1589, new ObjectChange(2, 23));
        changes.put(1590, new ObjectChange(2, 23));
        changes.put(1591, new ObjectChange(2, 23));
        changes.put(1592, new ObjectChange(2, 23));
        changes.put(1593, new ObjectChange(2, 23));
        changes.put(1604, new ObjectChange(6, 18));
        changes.put(1605, new ObjectChange(6, 18));

        changes.put(1608, new ObjectChange(6, 18));
        changes.put(1609, new ObjectChange(23, 16));
        changes.put(1610, new ObjectChange(23, 16));

        changes.put(1611, new ObjectChange(23, 16));
        changes.put(1612, new ObjectChange(23, 16));
        changes.put(1613, new ObjectChange(23, 16));
        changes.put(1614, new ObjectChange(23, 16));

        changes.put(1620, new ObjectChange(2, 23));
        changes.put(1621, new ObjectChange(2, 23));
        changes.put(1622, new ObjectChange(2, 23));

        changes.put(1623, new ObjectChange(2, 23));

        changes.put(1631, new ObjectChange(2, 23));
        changes.put(1632, new ObjectChange(2, 23));
        changes.put(1633, new ObjectChange(2, 23));
        changes.put(1634, new ObjectChange(6, 18));

        changes.put(1635, new ObjectChange(2, 23));
        changes.put(1636, new ObjectChange(2, 23));

        changes.put(1637, new ObjectChange(2, 23));
        changes.put(1638, new ObjectChange(2, 23));
        changes.put(1639, new ObjectChange(6, 18));

        changes.put(1640, new ObjectChange(6, 16));
        changes.put(1641, new ObjectChange(6, 18));

        changes.put(1642, new ObjectChange(2, 23));
        changes.put(1643, new ObjectChange(2, 23));
        changes.put(1644, new ObjectChange(2, 23));
        changes.put(1649, new ObjectChange(2, 23));
        changes.put(1650, new ObjectChange(2, 23));
        changes.put(1652, new ObjectChange(2, 23));
        changes.put(1653, new ObjectChange(2, 23));
        changes.put(1654, new ObjectChange(2, 23));

        changes.put(1655, new ObjectChange(2, 23));
        changes.put(1656, new ObjectChange(2, 23));
        changes.put(1657, new ObjectChange(6, 16));
        changes.put(1658, new ObjectChange(2, 23));
        changes.put(1659, new ObjectChange(2, 23));
        changes.put(1661, new ObjectChange(2, 36));
        changes.put(1662, new ObjectChange(2, 36));
        changes.put(1663, new ObjectChange(2, 36));
        changes.put(1664, new ObjectChange(2, 36));
        changes.put(1687, new ObjectChange(2, 48));
        changes.put(1688, new ObjectChange(2, 11));
        changes.put(1689, new ObjectChange(23, 11));
        changes.put(1690, new ObjectChange(23, 11));
        changes.put(1691, new ObjectChange(23, 11));
        changes.put(1692, new ObjectChange(23, 11));
        changes.put(1693, new ObjectChange(23, 48));
        changes.put(1694, new ObjectChange(23, 48));
        changes.put(1718, new ObjectChange(2, 23));
        changes.put(1719, new ObjectChange(2, 23));
        changes.put(1720, new ObjectChange(2, 23));
        changes.put(1722, new ObjectChange(2, 22));
        changes.put(1723, new ObjectChange(2, 22));
        changes.put(1724, new ObjectChange(2, 22));
        changes.put(1725, new ObjectChange(2, 22));
        changes.put(1726, new ObjectChange(2, 22));
        changes.put(1727, new ObjectChange(2, 22));
        changes.put(1728, new ObjectChange(2, 22));
        changes.put(1729, new ObjectChange(2, 22));
        changes.put(1730, new ObjectChange(2, 22));
        changes.put(1731, new ObjectChange(2, 22));
        changes.put(1732, new ObjectChange(2, 22));
        changes.put(1733, new ObjectChange(2, 22));
        changes.put(1734, new ObjectChange(2, 22));
        changes.put(1735, new ObjectChange(2, 22));
        changes.put(1736, new ObjectChange(2, 22));
        changes.put(1737, new ObjectChange(2, 22));
        changes.put(1738, new ObjectChange(2, 22));
        changes.put(1739, new ObjectChange(2, 22));
        changes.put(1740, new ObjectChange(2, 22));

        changes.put(1741, new ObjectChange(2, 22));
        changes.put(1742, new ObjectChange(2, 22));
        changes.put(1743, new ObjectChange(2, 22));
        changes.put(1744, new ObjectChange(2, 22));
        changes.put(1745, new ObjectChange(2, 22));
        changes.put(1746, new ObjectChange(2, 22));
        changes.put(1747, new ObjectChange(2, 22));
        changes.put(1748, new ObjectChange(2, 22));
        changes.put(1749, new ObjectChange(2, 22));
        changes.put(1750, new ObjectChange(2, 22));
        changes.put(1751, new ObjectChange(2, 22));
        changes.put(1752, new ObjectChange(2, 22));
        changes.put(1753, new ObjectChange(2, 22));
        changes.put(1754, new ObjectChange(2, 22));
        changes.put(1755, new ObjectChange(2, 22));
        changes.put(1756, new ObjectChange(2, 22));
        changes.put(1757, new ObjectChange(2, 22));
        changes.put(1758, new ObjectChange(2, 22));
        changes.put(1759, new ObjectChange(2, 22));
        changes.put(1760, new ObjectChange(2, 22));
        changes.put(1761, new ObjectChange(2, 22));
        changes.put(1763, new ObjectChange(2, 22));
        changes.put(1764, new ObjectChange(2, 22));
        changes.put(1765, new ObjectChange(2, 22));
        changes.put(1766, new ObjectChange(2, 22));
        changes.put(1767, new ObjectChange(2, 22));
        changes.put(1768, new ObjectChange(2, 22));
        changes.put(1769, new ObjectChange(2, 22));
        changes.put(1770, new ObjectChange(2, 3));
        changes.put(1791, new ObjectChange(6, 44));
        changes.put(1792, new ObjectChange(6, 18));
        changes.put(1793, new ObjectChange(6, 16));
        changes.put(1794, new ObjectChange(6, 18));
        changes.put(1795, new ObjectChange(6, 18));
        changes.put(1808, new ObjectChange(2, 47));
        changes.put(1809, new ObjectChange(2, 11));
        changes.put(1811, new ObjectChange(12, 26));
        changes.put(1925, new ObjectChange(6, 44));
        changes.put(1926, new ObjectChange(6, 18));

        changes.put(1928, new ObjectChange(6, 44));
        changes.put(1929, new ObjectChange(6, 18));
        changes.put(1930, new ObjectChange(6, 18));
        changes.put(1931, new ObjectChange(6, 18));
        changes.put(1932, new ObjectChange(6, 18));
        changes.put(1933, new ObjectChange(6, 16));

        changes.put(1934, new ObjectChange(2, 23));
        changes.put(1935, new ObjectChange(2, 23));
        changes.put(1936, new ObjectChange(2, 23));
        changes.put(1939, new ObjectChange(2, 23));
        changes.put(1940, new ObjectChange(2, 23));
        changes.put(1945, new ObjectChange(2, 23));
        changes.put(1946, new ObjectChange(2, 23));

        // 1949..1953 map 23 to 2. 1949, 1950 and 1951 are also in the region list, which adds 2 to
        // 23 and 6 to 44 after this pair.
        changes.put(1949, new ObjectChange(23, 2));
        changes.put(1950, new ObjectChange(23, 2));
        changes.put(1951, new ObjectChange(23, 2));
        changes.put(1952, new ObjectChange(23, 2));
        changes.put(1953, new ObjectChange(23, 2));
        changes.put(2001, new ObjectChange(2, 4));
        changes.put(2003, new ObjectChange(2, 4));
        changes.put(2062, new ObjectChange(2, 23));
        changes.put(2063, new ObjectChange(2, 23));
        changes.put(2064, new ObjectChange(2, 23));
        changes.put(2065, new ObjectChange(2, 23));

        changes.put(2066, new ObjectChange(2, 23));
        changes.put(2070, new ObjectChange(2, 45));
        changes.put(2527, new ObjectChange(2, 0));
        changes.put(2529, new ObjectChange(2, 0));
        changes.put(2536, new ObjectChange(2, 0));
        changes.put(2538, new ObjectChange(2, 0));
        changes.put(2713, new ObjectChange(2, 23));
        changes.put(2714, new ObjectChange(2, 23));
        changes.put(2715, new ObjectChange(2, 23));
        changes.put(2716, new ObjectChange(2, 23));
        changes.put(2717, new ObjectChange(2, 23));
        changes.put(2718, new ObjectChange(2, 23));
        changes.put(2719, new ObjectChange(2, 23));
        changes.put(2720, new ObjectChange(2, 23));

        changes.put(2721, new ObjectChange(2, 23));
        changes.put(2722, new ObjectChange(2, 23));
        changes.put(2723, new ObjectChange(2, 23));
        changes.put(2724, new ObjectChange(2, 23));
        changes.put(2725, new ObjectChange(2, 23));
        changes.put(2726, new ObjectChange(2, 23));
        changes.put(2924, new ObjectChange(24, 4));
        changes.put(2925, new ObjectChange(24, 4));
        changes.put(3209, new ObjectChange(2, 23));
        changes.put(3210, new ObjectChange(2, 23));
        changes.put(3211, new ObjectChange(2, 23));
        changes.put(3212, new ObjectChange(2, 23));
        changes.put(3371, new ObjectChange(8, 45));
        changes.put(3372, new ObjectChange(8, 45));
        changes.put(3373, new ObjectChange(8, 45));
        changes.put(3374, new ObjectChange(8, 45));
        changes.put(3375, new ObjectChange(8, 45));
        changes.put(3376, new ObjectChange(8, 45));
        changes.put(3377, new ObjectChange(8, 45));
        changes.put(3378, new ObjectChange(8, 45));
        changes.put(3379, new ObjectChange(8, 45));
        changes.put(3380, new ObjectChange(8, 45));
        changes.put(3381, new ObjectChange(8, 45));
        changes.put(3382, new ObjectChange(8, 45));

        changes.put(3383, new ObjectChange(8, 45));
        changes.put(3384, new ObjectChange(8, 45));
        changes.put(3385, new ObjectChange(8, 45));
        changes.put(3386, new ObjectChange(8, 45));
        changes.put(3435, new ObjectChange(16, 5));
        changes.put(3436, new ObjectChange(16, 5));

        changes.put(3437, new ObjectChange(16, 5));
        changes.put(3438, new ObjectChange(16, 5));
        changes.put(3439, new ObjectChange(16, 5));
        changes.put(3441, new ObjectChange(16, 5));
        changes.put(3442, new ObjectChange(16, 5));
        changes.put(3450, new ObjectChange(16, 5));
        changes.put(3451, new ObjectChange(16, 5));

        changes.put(3452, new ObjectChange(16, 5));
        changes.put(3453, new ObjectChange(16, 5));
        changes.put(3454, new ObjectChange(16, 5));
        changes.put(3475, new ObjectChange(16, 5));
        changes.put(3476, new ObjectChange(16, 5));

        changes.put(3477, new ObjectChange(16, 5));
        changes.put(3479, new ObjectChange(0, 24));
        changes.put(3480, new ObjectChange(0, 24));
        changes.put(3481, new ObjectChange(0, 24));
        changes.put(3491, new ObjectChange(16, 5));
        changes.put(3492, new ObjectChange(16, 5));
        changes.put(3551, new ObjectChange(2, 35));
        changes.put(3552, new ObjectChange(2, 35));
        changes.put(3553, new ObjectChange(2, 35));
        changes.put(3554, new ObjectChange(2, 35));
        changes.put(3555, new ObjectChange(2, 35));
        changes.put(3556, new ObjectChange(2, 35));
        changes.put(3557, new ObjectChange(2, 35));
        changes.put(3558, new ObjectChange(2, 35));
        changes.put(3559, new ObjectChange(2, 35));
        changes.put(3560, new ObjectChange(2, 35));
        changes.put(3561, new ObjectChange(2, 35));
        changes.put(3562, new ObjectChange(2, 35));
        changes.put(3563, new ObjectChange(2, 35));
        changes.put(3564, new ObjectChange(2, 35));
        changes.put(3565, new ObjectChange(2, 35));
        changes.put(3566, new ObjectChange(2, 35));
        // 3568 and 3569 are never looked up by their own ids: forID sends 3568 to 3567 and hides
        // 3569 before this table is consulted.
        changes.put(3567, new ObjectChange(2, 35));
        changes.put(3568, new ObjectChange(2, 35));
        changes.put(3569, new ObjectChange(2, 35));
        changes.put(3570, new ObjectChange(2, 35));
        changes.put(3571, new ObjectChange(2, 35));
        changes.put(3572, new ObjectChange(2, 35));

        changes.put(3573, new ObjectChange(2, 35));
        changes.put(3574, new ObjectChange(2, 35));
        changes.put(3575, new ObjectChange(2, 35));
        changes.put(3576, new ObjectChange(2, 35));
        changes.put(3577, new ObjectChange(2, 35));
        changes.put(3578, new ObjectChange(2, 35));
        changes.put(3579, new ObjectChange(2, 35));
        changes.put(3580, new ObjectChange(2, 35));
        changes.put(3581, new ObjectChange(2, 35));
        changes.put(3582, new ObjectChange(2, 35));
        changes.put(3583, new ObjectChange(2, 35));
        changes.put(3584, new ObjectChange(2, 35));
        changes.put(3585, new ObjectChange(2, 35));
        changes.put(3586, new ObjectChange(2, 35));
        changes.put(3587, new ObjectChange(2, 35));
        changes.put(3588, new ObjectChange(2, 35));
        changes.put(3595, new ObjectChange(23, 35));
        changes.put(3596, new ObjectChange(23, 35));
        changes.put(32723, new ObjectChange(2, 35));
        changes.put(32725, new ObjectChange(23, 35));

        changes.put(32728, new ObjectChange(23, 35));
        changes.put(32729, new ObjectChange(23, 35));
        changes.put(3597, new ObjectChange(23, 35));
        changes.put(3620, new ObjectChange(16, 5));
        changes.put(3621, new ObjectChange(16, 5));
        changes.put(3622, new ObjectChange(44, 18));
        changes.put(3623, new ObjectChange(0, 24));
        changes.put(3624, new ObjectChange(0, 24));
        changes.put(3625, new ObjectChange(0, 24));
        changes.put(3744, new ObjectChange(2, 45));
        changes.put(4004, new ObjectChange(46, 35));
        changes.put(4005, new ObjectChange(46, 35));

        changes.put(4006, new ObjectChange(46, 35));
        changes.put(4007, new ObjectChange(46, 35));
        changes.put(4008, new ObjectChange(46, 35));
        changes.put(4009, new ObjectChange(46, 35));
        changes.put(4010, new ObjectChange(46, 35));
        changes.put(4011, new ObjectChange(46, 35));
        changes.put(4012, new ObjectChange(46, 35));
        changes.put(4013, new ObjectChange(46, 35));
        changes.put(4014, new ObjectChange(46, 35));
        changes.put(4015, new ObjectChange(46, 35));
        changes.put(4016, new ObjectChange(46, 35));
        changes.put(4017, new ObjectChange(46, 35));
        changes.put(4018, new ObjectChange(46, 35));
        changes.put(4019, new ObjectChange(46, 35));
        changes.put(4020, new ObjectChange(46, 35));
        changes.put(4021, new ObjectChange(46, 35));
        changes.put(4022, new ObjectChange(46, 35));
        changes.put(4023, new ObjectChange(46, 35));

        changes.put(4131, new ObjectChange(22, 16));
        changes.put(4296, new ObjectChange(16, 22));
        changes.put(4297, new ObjectChange(16, 22));

        changes.put(4298, new ObjectChange(16, 22));
        changes.put(4299, new ObjectChange(16, 22));
        changes.put(4306, new ObjectChange(16, 22));
        changes.put(4307, new ObjectChange(16, 22));
        changes.put(4325, new ObjectChange(47, 46));
        changes.put(4375, new ObjectChange(16, 5));
        changes.put(4406, new ObjectChange(2, 35));
        changes.put(4407, new ObjectChange(2, 35));
        changes.put(4409, new ObjectChange(2, 35));
        changes.put(4410, new ObjectChange(2, 35));
        changes.put(4415, new ObjectChange(2, 35));
        changes.put(4417, new ObjectChange(23, 35));
        changes.put(4444, new ObjectChange(2, 35));
        changes.put(4445, new ObjectChange(2, 35));
        changes.put(4449, new ObjectChange(23, 35));

        changes.put(4450, new ObjectChange(23, 35));
        changes.put(4452, new ObjectChange(23, 35));
        changes.put(4453, new ObjectChange(23, 35));
        changes.put(4454, new ObjectChange(23, 35));
        changes.put(4455, new ObjectChange(23, 35));
        changes.put(4456, new ObjectChange(23, 35));
        changes.put(4457, new ObjectChange(23, 35));
        changes.put(4502, new ObjectChange(2, 23));
        changes.put(4503, new ObjectChange(2, 23));
        changes.put(4610, new ObjectChange(23, 2));
        changes.put(4611, new ObjectChange(23, 2));
        changes.put(4612, new ObjectChange(23, 2));

        changes.put(4613, new ObjectChange(23, 2));
        changes.put(4614, new ObjectChange(23, 2));
        changes.put(4615, new ObjectChange(23, 2));
        changes.put(4616, new ObjectChange(23, 2));
        changes.put(4617, new ObjectChange(23, 2));

        changes.put(4618, new ObjectChange(23, 2));
        changes.put(4629, new ObjectChange(2, 23));
        changes.put(4630, new ObjectChange(2, 23));
        changes.put(4631, new ObjectChange(2, 23));
        changes.put(4632, new ObjectChange(2, 23));
        changes.put(4633, new ObjectChange(2, 23));
        changes.put(4634, new ObjectChange(2, 23));
        changes.put(4635, new ObjectChange(2, 23));
        changes.put(4636, new ObjectChange(2, 4));
        changes.put(4637, new ObjectChange(2, 4));

        changes.put(4638, new ObjectChange(2, 4));
        changes.put(4639, new ObjectChange(2, 4));
        changes.put(4640, new ObjectChange(2, 4));
        changes.put(4673, new ObjectChange(2, 45));
        changes.put(4901, new ObjectChange(23, 35));
        // 4903 and 4907 also have model or option overrides in forID, and this texture pair is
        // applied after those overrides.
        changes.put(4903, new ObjectChange(23, 35));
        changes.put(4904, new ObjectChange(23, 35));
        changes.put(4905, new ObjectChange(23, 35));
        changes.put(4906, new ObjectChange(23, 35));
        changes.put(4907, new ObjectChange(23, 35));
        changes.put(4908, new ObjectChange(2, 23));
        changes.put(5053, new ObjectChange(2, 23));
        changes.put(5190, new ObjectChange(2, 23));
        changes.put(5191, new ObjectChange(2, 23));
        changes.put(5625, new ObjectChange(22, 16));
        changes.put(5635, new ObjectChange(6, 18));
        changes.put(5637, new ObjectChange(6, 18));
        changes.put(5638, new ObjectChange(6, 18));

        changes.put(5664, new ObjectChange(6, 44));
        changes.put(5665, new ObjectChange(6, 44));

        changes.put(5666, new ObjectChange(6, 44));
        changes.put(5667, new ObjectChange(6, 44));
        changes.put(5668, new ObjectChange(6, 44));
        changes.put(5669, new ObjectChange(6, 44));
        changes.put(5670, new ObjectChange(6, 44));
        changes.put(5671, new ObjectChange(6, 44));
        changes.put(5672, new ObjectChange(6, 44));
        changes.put(5673, new ObjectChange(6, 44));
        changes.put(5674, new ObjectChange(6, 44));
        changes.put(5675, new ObjectChange(6, 44));
        changes.put(5676, new ObjectChange(6, 44));
        changes.put(5677, new ObjectChange(6, 44));
        changes.put(5678, new ObjectChange(6, 44));
        changes.put(5679, new ObjectChange(6, 44));
        changes.put(5680, new ObjectChange(6, 44));
        changes.put(5681, new ObjectChange(6, 44));
        changes.put(5682, new ObjectChange(6, 44));
        changes.put(5683, new ObjectChange(6, 44));
        changes.put(5684, new ObjectChange(6, 44));
        changes.put(5685, new ObjectChange(6, 44));

        changes.put(5686, new ObjectChange(6, 44));
        changes.put(5687, new ObjectChange(6, 44));
        changes.put(5688, new ObjectChange(6, 18));
        changes.put(5689, new ObjectChange(6, 18));
        changes.put(5690, new ObjectChange(6, 18));
        changes.put(5691, new ObjectChange(6, 18));
        changes.put(5692, new ObjectChange(6, 18));
        changes.put(5693, new ObjectChange(6, 18));
        changes.put(5694, new ObjectChange(6, 18));
        changes.put(5695, new ObjectChange(6, 18));
        changes.put(5696, new ObjectChange(6, 18));
        changes.put(5697, new ObjectChange(6, 18));
        changes.put(5698, new ObjectChange(6, 18));
        changes.put(5699, new ObjectChange(6, 18));
        changes.put(5700, new ObjectChange(6, 18));
        changes.put(5701, new ObjectChange(6, 18));
        changes.put(5702, new ObjectChange(6, 18));
        changes.put(5703, new ObjectChange(6, 18));
        changes.put(5704, new ObjectChange(6, 18));
        changes.put(5705, new ObjectChange(6, 18));

        changes.put(5706, new ObjectChange(6, 18));
        changes.put(5707, new ObjectChange(6, 18));
        changes.put(5708, new ObjectChange(6, 18));
        changes.put(5709, new ObjectChange(6, 18));
        changes.put(5710, new ObjectChange(2, 23));
        changes.put(5711, new ObjectChange(2, 23));

        changes.put(5712, new ObjectChange(2, 23));
        changes.put(5713, new ObjectChange(2, 23));
        changes.put(5714, new ObjectChange(2, 23));
        changes.put(5715, new ObjectChange(2, 23));
        changes.put(5716, new ObjectChange(2, 23));
        changes.put(5717, new ObjectChange(2, 23));
        changes.put(5718, new ObjectChange(2, 23));
        changes.put(5719, new ObjectChange(2, 23));
        changes.put(5720, new ObjectChange(2, 23));
        changes.put(5721, new ObjectChange(2, 23));
        changes.put(5722, new ObjectChange(2, 23));
        changes.put(5723, new ObjectChange(2, 23));
        changes.put(5724, new ObjectChange(2, 23));
        changes.put(5725, new ObjectChange(2, 23));
        changes.put(5726, new ObjectChange(2, 23));
        changes.put(5727, new ObjectChange(2, 23));
        changes.put(5728, new ObjectChange(2, 23));
        changes.put(5729, new ObjectChange(2, 23));

        changes.put(5730, new ObjectChange(2, 23));
        changes.put(5731, new ObjectChange(2, 23));
        changes.put(5732, new ObjectChange(2, 23));
        changes.put(5733, new ObjectChange(2, 23));
        changes.put(5734, new ObjectChange(6, 44));
        changes.put(5735, new ObjectChange(6, 44));
        changes.put(5736, new ObjectChange(6, 44));

        changes.put(5737, new ObjectChange(6, 44));
        changes.put(5738, new ObjectChange(6, 44));
        changes.put(5739, new ObjectChange(6, 44));
        changes.put(5740, new ObjectChange(6, 44));
        changes.put(5741, new ObjectChange(6, 44));
        changes.put(5742, new ObjectChange(6, 44));
        changes.put(5743, new ObjectChange(6, 44));
        changes.put(5744, new ObjectChange(6, 44));
        changes.put(5745, new ObjectChange(6, 44));
        changes.put(5746, new ObjectChange(6, 44));
        changes.put(5747, new ObjectChange(6, 44));
        changes.put(5748, new ObjectChange(6, 44));
        changes.put(5749, new ObjectChange(6, 44));
        changes.put(5750, new ObjectChange(6, 44));
        changes.put(5751, new ObjectChange(6, 44));
        changes.put(5752, new ObjectChange(6, 44));
        changes.put(5753, new ObjectChange(6, 44));
        changes.put(5754, new ObjectChange(6, 44));
        changes.put(5755, new ObjectChange(6, 44));
        changes.put(5756, new ObjectChange(6, 44));

        changes.put(5757, new ObjectChange(6, 44));
        changes.put(5758, new ObjectChange(6, 18));
        changes.put(5759, new ObjectChange(6, 18));
        changes.put(5760, new ObjectChange(6, 18));
        changes.put(5761, new ObjectChange(6, 18));
        changes.put(5762, new ObjectChange(6, 18));
        changes.put(5763, new ObjectChange(6, 18));
        changes.put(5764, new ObjectChange(6, 18));
        changes.put(5765, new ObjectChange(6, 18));
        // 5766 to 5786 are plain replacement keys, so forID looks up the target id, such as 11936,
        // in this table instead.
        changes.put(5766, new ObjectChange(6, 18));
        changes.put(5767, new ObjectChange(6, 18));
        changes.put(5768, new ObjectChange(6, 18));
        changes.put(5769, new ObjectChange(6, 18));
        changes.put(5770, new ObjectChange(6, 18));
        changes.put(5771, new ObjectChange(6, 18));
        changes.put(5772, new ObjectChange(6, 18));
        changes.put(5773, new ObjectChange(6, 18));
        changes.put(5774, new ObjectChange(6, 18));
        changes.put(5775, new ObjectChange(6, 18));

        changes.put(5776, new ObjectChange(6, 18));
        changes.put(5777, new ObjectChange(6, 18));

        changes.put(5778, new ObjectChange(6, 18));
        changes.put(5779, new ObjectChange(6, 18));
        changes.put(5830, new ObjectChange(16, 22));
        changes.put(5831, new ObjectChange(16, 22));
        changes.put(5832, new ObjectChange(16, 22));
        changes.put(6146, new ObjectChange(2, 23));
        changes.put(6147, new ObjectChange(2, 23));

        changes.put(6148, new ObjectChange(2, 23));
        changes.put(6149, new ObjectChange(2, 23));
        changes.put(6150, new ObjectChange(2, 23));

        changes.put(6151, new ObjectChange(2, 23));

        changes.put(6152, new ObjectChange(2, 23));
        changes.put(6153, new ObjectChange(2, 23));
        changes.put(6154, new ObjectChange(2, 23));
        changes.put(6155, new ObjectChange(2, 23));
        changes.put(6156, new ObjectChange(2, 23));
        changes.put(6157, new ObjectChange(2, 23));
        changes.put(6158, new ObjectChange(2, 23));
        changes.put(6159, new ObjectChange(2, 23));
        changes.put(6160, new ObjectChange(2, 23));
        changes.put(6161, new ObjectChange(2, 23));
        changes.put(6162, new ObjectChange(2, 23));
        changes.put(6173, new ObjectChange(2, 23));
        changes.put(6174, new ObjectChange(2, 23));
        changes.put(6175, new ObjectChange(2, 23));
        changes.put(6176, new ObjectChange(2, 23));

        changes.put(6177, new ObjectChange(2, 23));

        changes.put(6178, new ObjectChange(2, 23));
        changes.put(6179, new ObjectChange(2, 23));
        changes.put(6180, new ObjectChange(2, 23));
        changes.put(6181, new ObjectChange(2, 23));

        changes.put(6182, new ObjectChange(2, 23));
        changes.put(6183, new ObjectChange(2, 23));
        changes.put(6184, new ObjectChange(2, 23));
        changes.put(6185, new ObjectChange(2, 23));
        changes.put(6186, new ObjectChange(2, 23));
        changes.put(6187, new ObjectChange(2, 23));
        changes.put(6188, new ObjectChange(2, 23));
        changes.put(6189, new ObjectChange(2, 23));
        changes.put(6190, new ObjectChange(2, 23));

        changes.put(6191, new ObjectChange(2, 23));
        changes.put(6192, new ObjectChange(2, 23));

        changes.put(6193, new ObjectChange(2, 23));
        changes.put(6194, new ObjectChange(2, 23));
        changes.put(6195, new ObjectChange(2, 23));
        changes.put(6196, new ObjectChange(2, 23));
        changes.put(6197, new ObjectChange(2, 23));
        changes.put(6198, new ObjectChange(2, 23));
        changes.put(6199, new ObjectChange(2, 23));
        changes.put(6200, new ObjectChange(2, 23));
        changes.put(6201, new ObjectChange(2, 23));
        changes.put(6202, new ObjectChange(2, 23));

        changes.put(6203, new ObjectChange(2, 23));
        changes.put(6204, new ObjectChange(2, 23));
        changes.put(6205, new ObjectChange(2, 23));
        changes.put(6206, new ObjectChange(2, 23));
        changes.put(6207, new ObjectChange(2, 23));
        changes.put(6208, new ObjectChange(2, 23));
        changes.put(6209, new ObjectChange(2, 23));
        changes.put(6283, new ObjectChange(45, 16));
        changes.put(6284, new ObjectChange(45, 16));
        changes.put(6285, new ObjectChange(45, 16));
        changes.put(6286, new ObjectChange(45, 16));

        changes.put(6287, new ObjectChange(45, 16));
        changes.put(6301, new ObjectChange(41, 4));
        changes.put(6302, new ObjectChange(41, 4));
        changes.put(6421, new ObjectChange(41, 20));
        changes.put(7248, new ObjectChange(2, 4));
        changes.put(7249, new ObjectChange(2, 4));
        changes.put(7250, new ObjectChange(2, 4));
        changes.put(7251, new ObjectChange(2, 4));
        changes.put(7252, new ObjectChange(2, 4));
        changes.put(7253, new ObjectChange(2, 4));
        changes.put(7254, new ObjectChange(2, 4));
        changes.put(7255, new ObjectChange(2, 4));
        changes.put(7256, new ObjectChange(2, 4));
        changes.put(7257, new ObjectChange(2, 4));
        changes.put(7258, new ObjectChange(2, 4));
        changes.put(7259, new ObjectChange(2, 4));
        changes.put(7260, new ObjectChange(2, 4));
        changes.put(8471, new ObjectChange(8, 41));
        changes.put(8472, new ObjectChange(8, 41));
        changes.put(8785, new ObjectChange(2, 0));
        changes.put(8786, new ObjectChange(2, 0));
        changes.put(8787, new ObjectChange(2, 0));
        changes.put(8788, new ObjectChange(2, 0));
        changes.put(8789, new ObjectChange(2, 0));
        changes.put(8790, new ObjectChange(2, 0));
        changes.put(8791, new ObjectChange(2, 0));
        changes.put(8792, new ObjectChange(2, 0));
        changes.put(8793, new ObjectChange(2, 0));

        changes.put(9070, new ObjectChange(22, 16));
        changes.put(9071, new ObjectChange(22, 16));
        changes.put(9072, new ObjectChange(22, 16));

        changes.put(9073, new ObjectChange(22, 16));
        changes.put(9074, new ObjectChange(22, 16));
        changes.put(9075, new ObjectChange(22, 16));
        changes.put(9076, new ObjectChange(22, 16));
        changes.put(9077, new ObjectChange(22, 16));
        changes.put(9078, new ObjectChange(22, 16));
        changes.put(9079, new ObjectChange(22, 16));
        changes.put(9080, new ObjectChange(22, 16));
        changes.put(9081, new ObjectChange(22, 16));
        changes.put(9082, new ObjectChange(22, 16));
        changes.put(9140, new ObjectChange(2, 23));
        changes.put(9141, new ObjectChange(2, 23));
        changes.put(9142, new ObjectChange(2, 23));
        changes.put(9143, new ObjectChange(2, 23));
        changes.put(9144, new ObjectChange(2, 23));
        changes.put(9145, new ObjectChange(2, 23));
        changes.put(9146, new ObjectChange(2, 23));
        changes.put(9147, new ObjectChange(2, 23));
        changes.put(9148, new ObjectChange(2, 23));
        changes.put(9149, new ObjectChange(2, 23));
        changes.put(9150, new ObjectChange(2, 23));
        changes.put(9151, new ObjectChange(2, 23));
        changes.put(9152, new ObjectChange(2, 23));
        changes.put(9153, new ObjectChange(2, 23));
        changes.put(9154, new ObjectChange(2, 23));
        changes.put(9475, new ObjectChange(6, 16));
        changes.put(9476, new ObjectChange(6, 44));
        changes.put(9477, new ObjectChange(6, 44));
        changes.put(9478, new ObjectChange(6, 44));
        changes.put(9479, new ObjectChange(6, 44));
        changes.put(9480, new ObjectChange(6, 44));
        changes.put(9481, new ObjectChange(6, 44));
        changes.put(9482, new ObjectChange(6, 44));
        changes.put(9483, new ObjectChange(6, 44));
        changes.put(9514, new ObjectChange(16, 22));
        changes.put(9515, new ObjectChange(16, 22));
        changes.put(9516, new ObjectChange(16, 22));
        changes.put(9517, new ObjectChange(16, 22));
        changes.put(9518, new ObjectChange(16, 22));
        changes.put(9570, new ObjectChange(6, 44));
        changes.put(9571, new ObjectChange(6, 44));
        changes.put(10062, new ObjectChange(2, 23));
        changes.put(10063, new ObjectChange(2, 23));
        changes.put(10285, new ObjectChange(2, 4));
        changes.put(10286, new ObjectChange(2, 23));
        changes.put(10287, new ObjectChange(2, 23));
        changes.put(10288, new ObjectChange(2, 23));
        changes.put(10289, new ObjectChange(2, 23));
        changes.put(10322, new ObjectChange(2, 23));
        changes.put(10323, new ObjectChange(2, 23));
        changes.put(10324, new ObjectChange(2, 23));
        changes.put(10325, new ObjectChange(2, 23));
        changes.put(10326, new ObjectChange(2, 23));
        changes.put(10327, new ObjectChange(2, 23));
        changes.put(10328, new ObjectChange(2, 23));
        changes.put(10329, new ObjectChange(2, 23));
        changes.put(10330, new ObjectChange(2, 23));
        changes.put(11448, new ObjectChange(2, 23));
        changes.put(11449, new ObjectChange(2, 23));
        changes.put(11450, new ObjectChange(2, 23));
        changes.put(11451, new ObjectChange(2, 23));
        changes.put(11452, new ObjectChange(2, 23));
        changes.put(11453, new ObjectChange(2, 23));
        changes.put(11454, new ObjectChange(2, 23));
        changes.put(11455, new ObjectChange(2, 23));
        changes.put(11456, new ObjectChange(2, 23));
        changes.put(11457, new ObjectChange(2, 23));
        changes.put(11458, new ObjectChange(2, 23));
        changes.put(11459, new ObjectChange(2, 23));
        changes.put(11460, new ObjectChange(2, 23));
        changes.put(11461, new ObjectChange(2, 23));
        changes.put(11462, new ObjectChange(2, 23));
        changes.put(11463, new ObjectChange(2, 23));
        changes.put(11464, new ObjectChange(2, 23));
        changes.put(11465, new ObjectChange(2, 23));
        changes.put(11466, new ObjectChange(2, 23));
        changes.put(11467, new ObjectChange(2, 23));
        changes.put(11510, new ObjectChange(2, 23));

        changes.put(11511, new ObjectChange(2, 23));

        changes.put(11512, new ObjectChange(2, 23));

        changes.put(11513, new ObjectChange(2, 23));
        changes.put(11514, new ObjectChange(2, 23));
        changes.put(11515, new ObjectChange(2, 23));
        changes.put(11516, new ObjectChange(2, 23));
        changes.put(11517, new ObjectChange(2, 23));
        changes.put(11518, new ObjectChange(2, 23));
        changes.put(11519, new ObjectChange(2, 23));
        changes.put(11520, new ObjectChange(2, 23));
        changes.put(11521, new ObjectChange(2, 23));

        changes.put(11522, new ObjectChange(2, 23));

        changes.put(11523, new ObjectChange(2, 23));
        changes.put(11524, new ObjectChange(2, 23));
        changes.put(11525, new ObjectChange(2, 23));

        changes.put(11526, new ObjectChange(2, 23));

        changes.put(11527, new ObjectChange(2, 23));

        changes.put(11528, new ObjectChange(2, 23));
        changes.put(11529, new ObjectChange(2, 23));
        changes.put(11530, new ObjectChange(2, 23));
        changes.put(11531, new ObjectChange(2, 23));
        changes.put(11532, new ObjectChange(2, 23));

        changes.put(11533, new ObjectChange(2, 23));

        changes.put(11534, new ObjectChange(2, 23));
        changes.put(11535, new ObjectChange(2, 23));
        changes.put(11536, new ObjectChange(2, 23));
        changes.put(11537, new ObjectChange(2, 23));
        changes.put(11538, new ObjectChange(2, 23));
        changes.put(11539, new ObjectChange(2, 23));
        changes.put(11540, new ObjectChange(2, 23));
        changes.put(11541, new ObjectChange(2, 23));

        changes.put(11542, new ObjectChange(2, 23));

        changes.put(11543, new ObjectChange(2, 23));
        changes.put(11544, new ObjectChange(2, 23));
        changes.put(11545, new ObjectChange(2, 23));

        changes.put(12347, new ObjectChange(2, 4));
        changes.put(12348, new ObjectChange(2, 4));
        changes.put(12700, new ObjectChange(2, 0));
        changes.put(13012, new ObjectChange(6, 18));
        changes.put(13013, new ObjectChange(6, 18));
        changes.put(13014, new ObjectChange(6, 18));
        changes.put(14040, new ObjectChange(16, 22));
        changes.put(14041, new ObjectChange(16, 22));
        changes.put(14042, new ObjectChange(16, 22));
        changes.put(14384, new ObjectChange(43, 28));
        changes.put(14385, new ObjectChange(43, 28));

        changes.put(14386, new ObjectChange(43, 28));
        changes.put(14387, new ObjectChange(43, 28));
        changes.put(14388, new ObjectChange(43, 28));
        changes.put(14389, new ObjectChange(43, 28));
        changes.put(14390, new ObjectChange(43, 28));
        changes.put(14391, new ObjectChange(43, 28));
        changes.put(14392, new ObjectChange(43, 28));
        changes.put(14393, new ObjectChange(43, 28));
        changes.put(14394, new ObjectChange(43, 28));
        changes.put(14461, new ObjectChange(43, 28));
        changes.put(14462, new ObjectChange(43, 28));
        changes.put(14463, new ObjectChange(43, 28));
        changes.put(14464, new ObjectChange(43, 28));
        changes.put(14465, new ObjectChange(43, 28));
        changes.put(14466, new ObjectChange(43, 28));
        changes.put(14467, new ObjectChange(43, 28));
        changes.put(14468, new ObjectChange(43, 28));
        changes.put(14469, new ObjectChange(43, 28));
        changes.put(14470, new ObjectChange(43, 28));
        changes.put(14471, new ObjectChange(43, 28));
        changes.put(14883, new ObjectChange(37, 41));
        changes.put(14884, new ObjectChange(37, 41));
        changes.put(14885, new ObjectChange(37, 41));

        changes.put(14886, new ObjectChange(37, 41));

        changes.put(14887, new ObjectChange(37, 41));
        changes.put(14888, new ObjectChange(37, 41));
        changes.put(14889, new ObjectChange(37, 41));
        changes.put(14890, new ObjectChange(37, 41));
        changes.put(14891, new ObjectChange(37, 41));
        changes.put(14892, new ObjectChange(37, 41));
        changes.put(14893, new ObjectChange(37, 41));
        changes.put(14894, new ObjectChange(37, 41));
        changes.put(14895, new ObjectChange(37, 41));
        changes.put(14896, new ObjectChange(37, 41));
        changes.put(14897, new ObjectChange(37, 41));
        changes.put(14898, new ObjectChange(37, 41));
        changes.put(14899, new ObjectChange(37, 41));
        changes.put(14900, new ObjectChange(37, 41));
        changes.put(14901, new ObjectChange(37, 41));
        changes.put(14902, new ObjectChange(37, 41));
        changes.put(14903, new ObjectChange(37, 41));

        changes.put(14904, new ObjectChange(37, 41));
        changes.put(14905, new ObjectChange(37, 41));
        changes.put(14906, new ObjectChange(37, 41));
        changes.put(14907, new ObjectChange(37, 41));
        // The last entries, 14912 to 14916, map texture 24 to 41.
        changes.put(14912, new ObjectChange(24, 41));
        changes.put(14913, new ObjectChange(24, 41));
        changes.put(14914, new ObjectChange(24, 41));
        changes.put(14915, new ObjectChange(24, 41));
        changes.put(14916, new ObjectChange(24, 41));

    }



}
