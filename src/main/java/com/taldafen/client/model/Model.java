package com.taldafen.client.model;

import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.animation.FrameReader;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.model.definition.ModelDef;
import com.taldafen.client.view.Rasterizer;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A triangle mesh: vertices (128 units per tile, negative Y up), faces with 16-bit HSL colours
 * (see {@link Rasterizer}), planar texture triangles, per-vertex skin labels for animation, and the
 * per-id registry of decoded model files.
 */
public class Model extends Animable {

	public static int DEFAULT_POOL = 0;
	/** Projected vertices per pool, written by a software projection pass. */
	public static float[][] vertexPerspectiveX = new float[4][4096];
	public static float[][] vertexPerspectiveY = new float[4][4096];
	public static float[][] vertexPerspectiveZ = new float[4][4096];
	/** Number of model files the cache holds; the client sets it. */
	public static int totalModels;

	private static final Map<Integer, ModelDef> modelDefs = new ConcurrentHashMap<>();
	private static final BitSet objectModels = new BitSet(65787);

	/** x, y, z and one unused float per vertex. */
	private float[] verticesData;
	/** Vertex capacity of verticesData. */
	private int verticesLen;
	public int vertexCount;
	public int[] vertexSkins;
	public int[][] vertexSkin;

	public int triangleCount;
	public int[] triangleVertexA;
	public int[] triangleVertexB;
	public int[] triangleVertexC;
	public int[] colorValues;
	public int[] colorValues1;
	public int[] colorValues2;
	public int[] colorValues3;
	public int[] drawTypes;
	public int[] triangleAlphaValues;
	public int[] trianglePriorities;

	public int texTriangleCount;
	/** Per face: texture id (-1 none, below -1 unlit |id|) and texture triangle (-1 none). */
	public int[] triangleTextures;
	public int[] texturePointers;
	public byte[] textureTypes;
	public int[] textureTrianglePIndex;
	public int[] textureTriangleMIndex;
	public int[] textureTriangleNIndex;
	public byte[] particleLifespanX;
	public float[][] uv;
	public int textureAnimationSpeed = 400;

	public boolean isEntity;
	public boolean animated;
	public boolean zBuffer;
	public boolean requiresGroundAdjustment;
	public boolean bufferUpdatePossible;

	public Model bakeRestModel;
	public int bakeModelId = -1;
	public int bakeFrame1 = -1;
	public int bakeFrame2 = -1;
	public float bakeProgress;

	public float scaleX = 1;
	public float scaleY = 1;
	public float scaleZ = 1;
	public int modelRadius;
	public int itemHeight;
	private int face;

	public Model() {
	}

	/** Merges the first count parts (null parts are skipped) into one new model. */
	public Model(int count, Model[] parts) {
		// The first pass sizes the merged arrays. An optional array exists in the result if any
		// part has one. Lit colours are kept only when every part has them, since an unlit part
		// has no lit colours to copy.
		int vc = 0, tc = 0, xc = 0;
		boolean skins = false, types = false, alphas = false, priorities = false, textures = false, lit = true;
		for (int i = 0; i < count; i++) {
			Model p = parts[i];
			if (p == null) {
				continue;
			}
			vc += p.vertexCount;
			tc += p.triangleCount;
			xc += p.texTriangleCount;
			skins |= p.vertexSkins != null;
			types |= p.drawTypes != null;
			alphas |= p.triangleAlphaValues != null;
			priorities |= p.trianglePriorities != null;
			textures |= p.triangleTextures != null;
			lit &= p.colorValues1 != null;
		}
		allocate(vc, tc, xc);
		vertexSkins = skins ? new int[vc] : null;
		drawTypes = types ? new int[tc] : null;
		triangleAlphaValues = alphas ? new int[tc] : null;
		trianglePriorities = priorities ? new int[tc] : null;
		if (textures) {
			triangleTextures = new int[tc];
			texturePointers = new int[tc];
			uv = new float[tc][];
		}
		if (lit) {
			colorValues1 = new int[tc];
			colorValues2 = new int[tc];
			colorValues3 = new int[tc];
		}
		// The counters restart and now hold the index of each part's first vertex, face and
		// texture triangle in the merged arrays.
		vc = tc = xc = 0;
		for (int i = 0; i < count; i++) {
			Model p = parts[i];
			if (p == null) {
				continue;
			}
			System.arraycopy(p.verticesData, 0, verticesData, vc * 4, p.vertexCount * 4);
			if (skins) {
				for (int v = 0; v < p.vertexCount; v++) {
					// A part without skins gets label -1, which groupSkins leaves out of every
					// group.
					vertexSkins[vc + v] = p.vertexSkins == null ? -1 : p.vertexSkins[v];
				}
			}
			for (int t = 0; t < p.triangleCount; t++) {
				int o = tc + t;
				// Face corners are rebased by the vertices of earlier parts. For example, after a
				// 10-vertex part, the next part's vertex 0 becomes vertex 10.
				triangleVertexA[o] = p.triangleVertexA[t] + vc;
				triangleVertexB[o] = p.triangleVertexB[t] + vc;
				triangleVertexC[o] = p.triangleVertexC[t] + vc;
				colorValues[o] = p.colorValues[t];
				if (types) drawTypes[o] = p.drawTypes == null ? 0 : p.drawTypes[t];
				if (alphas) triangleAlphaValues[o] = p.triangleAlphaValues == null ? 0 : p.triangleAlphaValues[t];
				if (priorities) trianglePriorities[o] = p.trianglePriorities == null ? 0 : p.trianglePriorities[t];
				if (textures) {
					triangleTextures[o] = p.triangleTextures == null ? -1 : p.triangleTextures[t];
					int pointer = p.texturePointers == null ? -1 : p.texturePointers[t];
					// Texture triangle pointers are rebased the same way; a negative pointer stays
					// -1.
					texturePointers[o] = pointer < 0 ? -1 : pointer + xc;
					// Each face's uv array is shared with its part, not copied.
					uv[o] = p.uv == null ? null : p.uv[t];
				}
				if (lit) {
					colorValues1[o] = p.colorValues1[t];
					colorValues2[o] = p.colorValues2[t];
					colorValues3[o] = p.colorValues3[t];
				}
			}
			for (int x = 0; x < p.texTriangleCount; x++) {
				textureTrianglePIndex[xc + x] = p.textureTrianglePIndex[x] + vc;
				textureTriangleMIndex[xc + x] = p.textureTriangleMIndex[x] + vc;
				textureTriangleNIndex[xc + x] = p.textureTriangleNIndex[x] + vc;
			}
			vc += p.vertexCount;
			tc += p.triangleCount;
			xc += p.texTriangleCount;
		}
		bufferUpdatePossible = true;
		calculateModelRadius(0);
	}

	/** A fresh copy of the parts merged into one model (ModelDef hands out its origin this way). */
	public Model(Model[] parts, int mode) {
		// mode does not affect the result.
		this(parts.length, parts);
	}

	/** A copy with its own vertex data, sharing everything else with src. */
	public Model(boolean adjustToTerrain, boolean nonFlatShading, Model src) {
		// Both flags are ignored; only the vertex data is made separate from src.
		copyFrom(src);
		copyVertices(src);
	}

	/**
	 * A copy of a cached model. Each true flag lets one group of arrays be shared with src: the
	 * colours (no recolour follows), the face textures (no retexture follows), the face alphas (no
	 * frame is set) and the vertices (no rotation, animation, scale or translation follows). Skins
	 * are kept.
	 */
	public Model(boolean sameColours, boolean sameTextures, boolean noFrame, boolean sameVertices, Model src, int type) {
		// copyFrom runs first, because the clones below copy the arrays it has just shared.
		copyFrom(src);
		if (!sameVertices) {
			copyVertices(src);
		}
		if (!sameColours && colorValues != null) {
			colorValues = colorValues.clone();
		}
		if (!sameTextures && triangleTextures != null) {
			triangleTextures = triangleTextures.clone();
		}
		if (!noFrame && triangleAlphaValues != null) {
			triangleAlphaValues = triangleAlphaValues.clone();
		}
	}

	/**
	 * Optional per-face arrays are left null. verticesData holds four floats per vertex.
	 */
	private void allocate(int vc, int tc, int xc) {
		vertexCount = vc;
		verticesLen = vc;
		verticesData = new float[vc * 4];
		triangleCount = tc;
		triangleVertexA = new int[tc];
		triangleVertexB = new int[tc];
		triangleVertexC = new int[tc];
		colorValues = new int[tc];
		texTriangleCount = xc;
		textureTypes = new byte[xc];
		textureTrianglePIndex = new int[xc];
		textureTriangleMIndex = new int[xc];
		textureTriangleNIndex = new int[xc];
	}

	/** Shares every array of src and copies its scalars. */
	private void copyFrom(Model src) {
		verticesData = src.verticesData;
		verticesLen = src.verticesLen;
		vertexCount = src.vertexCount;
		vertexSkins = src.vertexSkins;
		vertexSkin = src.vertexSkin;
		triangleCount = src.triangleCount;
		triangleVertexA = src.triangleVertexA;
		triangleVertexB = src.triangleVertexB;
		triangleVertexC = src.triangleVertexC;
		colorValues = src.colorValues;
		colorValues1 = src.colorValues1;
		colorValues2 = src.colorValues2;
		colorValues3 = src.colorValues3;
		drawTypes = src.drawTypes;
		triangleAlphaValues = src.triangleAlphaValues;
		trianglePriorities = src.trianglePriorities;
		texTriangleCount = src.texTriangleCount;
		triangleTextures = src.triangleTextures;
		texturePointers = src.texturePointers;
		textureTypes = src.textureTypes;
		textureTrianglePIndex = src.textureTrianglePIndex;
		textureTriangleMIndex = src.textureTriangleMIndex;
		textureTriangleNIndex = src.textureTriangleNIndex;
		particleLifespanX = src.particleLifespanX;
		uv = src.uv;
		textureAnimationSpeed = src.textureAnimationSpeed;
		isEntity = src.isEntity;
		animated = src.animated;
		zBuffer = src.zBuffer;
		bufferUpdatePossible = src.bufferUpdatePossible;
		bakeRestModel = src.bakeRestModel;
		bakeModelId = src.bakeModelId;
		bakeFrame1 = src.bakeFrame1;
		bakeFrame2 = src.bakeFrame2;
		bakeProgress = src.bakeProgress;
		scaleX = src.scaleX;
		scaleY = src.scaleY;
		scaleZ = src.scaleZ;
		modelHeight = src.modelHeight;
		modelRadius = src.modelRadius;
		itemHeight = src.itemHeight;
		face = src.face;
	}

	private void copyVertices(Model src) {
		// verticesLen shrinks to the vertex count, so any spare capacity of src is dropped.
		verticesLen = src.vertexCount;
		verticesData = new float[src.vertexCount * 4];
		System.arraycopy(src.verticesData, 0, verticesData, 0, src.vertexCount * 4);
	}

	// ===== Decoding and the per-id registry =====

	/**
	 * Decodes one model file (gzip-wrapped or plain). Layout, big-endian:
	 * <pre>
	 * u16 vertexCount V, u16 faceCount T, u16 textureTriangleCount X
	 * V × (s16 x, s16 y, s16 z, u8 skin label)             y negative = up; 128 units per tile
	 * T × (u16 a, u16 b, u16 c, u16 colour,                 colour: 16-bit HSL
	 *      u8 drawType, u8 alpha, u8 priority,              drawType bit 0 = flat; alpha 0 opaque
	 *      s16 texture, s16 textureTriangle)                -1 = none; texture below -1 = unlit |id|
	 * X × (u16 p, u16 m, u16 n)                             planar: vertex P origin, u along PM, v along PN
	 * </pre>
	 * A textured face without a texture triangle maps with its own corners a, b, c as P, M, N.
	 * Faces are wound so that (b - a) × (c - a) points out of the model.
	 */
	public static Model decode(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(SkinList.gunzip(data));
		Model m = new Model();
		// Java evaluates arguments left to right, so the three counts are read in file order.
		m.allocate(in.getShort() & 0xffff, in.getShort() & 0xffff, in.getShort() & 0xffff);
		m.vertexSkins = new int[m.vertexCount];
		for (int v = 0; v < m.vertexCount; v++) {
			// Coordinates are signed shorts. The fourth float of each vertex stays 0.
			m.verticesData[v * 4] = in.getShort();
			m.verticesData[v * 4 + 1] = in.getShort();
			m.verticesData[v * 4 + 2] = in.getShort();
			m.vertexSkins[v] = in.get() & 0xff;
		}
		m.drawTypes = new int[m.triangleCount];
		m.triangleAlphaValues = new int[m.triangleCount];
		m.trianglePriorities = new int[m.triangleCount];
		int[] textures = new int[m.triangleCount];
		int[] pointers = new int[m.triangleCount];
		boolean textured = false;
		for (int t = 0; t < m.triangleCount; t++) {
			m.triangleVertexA[t] = in.getShort() & 0xffff;
			m.triangleVertexB[t] = in.getShort() & 0xffff;
			m.triangleVertexC[t] = in.getShort() & 0xffff;
			m.colorValues[t] = in.getShort() & 0xffff;
			m.drawTypes[t] = in.get() & 0xff;
			m.triangleAlphaValues[t] = in.get() & 0xff;
			m.trianglePriorities[t] = in.get() & 0xff;
			// texture and textureTriangle are read signed, so -1 stays -1.
			textures[t] = in.getShort();
			pointers[t] = in.getShort();
			textured |= textures[t] != -1;
		}
		for (int x = 0; x < m.texTriangleCount; x++) {
			m.textureTrianglePIndex[x] = in.getShort() & 0xffff;
			m.textureTriangleMIndex[x] = in.getShort() & 0xffff;
			m.textureTriangleNIndex[x] = in.getShort() & 0xffff;
		}
		// uv needs every vertex and texture triangle read first. When no face is textured,
		// triangleTextures stays null and every face reads as untextured.
		if (textured) {
			m.triangleTextures = textures;
			m.texturePointers = pointers;
			m.uv = new float[m.triangleCount][];
			for (int t = 0; t < m.triangleCount; t++) {
				if (textures[t] != -1) {
					m.uv[t] = m.planarUV(t);
				}
			}
		}
		m.bufferUpdatePossible = true;
		m.calculateModelRadius(0);
		return m;
	}

	/** u, v of the face's three corners projected onto its texture triangle's plane. */
	private float[] planarUV(int t) {
		int a = triangleVertexA[t], b = triangleVertexB[t], c = triangleVertexC[t];
		int pointer = texturePointers[t];
		int p = a, m = b, n = c;
		// A pointer outside the texture triangles falls back to the face's own corners.
		if (pointer >= 0 && pointer < texTriangleCount) {
			p = textureTrianglePIndex[pointer];
			m = textureTriangleMIndex[pointer];
			n = textureTriangleNIndex[pointer];
		}
		float[] mv = sub(m, p), nv = sub(n, p);
		float[] l = cross(mv, nv);
		// uAxis lies in the plane and is perpendicular to PN, so u is 0 at P and 1 at M; vAxis
		// works the same way for v. For example, with P (0,0,0), M (128,0,0) and N (0,0,128), the
		// corner (64,0,32) maps to u 0.5 and v 0.25.
		float[] uAxis = cross(nv, l), vAxis = cross(l, mv);
		float uDen = dot(mv, uAxis), vDen = dot(nv, vAxis);
		float[] out = new float[6];
		int[] corners = { a, b, c };
		for (int i = 0; i < 3; i++) {
			float[] r = sub(corners[i], p);
			// A collinear texture triangle gives a zero denominator; u and v then become 0 rather
			// than NaN.
			out[i * 2] = uDen == 0 ? 0 : dot(r, uAxis) / uDen;
			out[i * 2 + 1] = vDen == 0 ? 0 : dot(r, vAxis) / vDen;
		}
		return out;
	}

	private float[] sub(int v, int origin) {
		return new float[] { getVertexX(v) - getVertexX(origin), getVertexY(v) - getVertexY(origin),
				getVertexZ(v) - getVertexZ(origin) };
	}

	private static float[] cross(float[] a, float[] b) {
		return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/** Called by the on-demand fetcher when model file id arrives. */
	public static void loadModelData(int id, byte[] data) {
		Model model = decode(data);
		ModelDef def = new ModelDef();
		def.id = id;
		def.verticeCount = model.vertexCount;
		def.triangleCount = model.triangleCount;
		def.texTriangleCount = model.texTriangleCount;
		def.uv = model.uv;
		def.setOrigin(model);
		def.finishedLoading();
		// The def is stored only when complete. A second arrival of the same id replaces it.
		modelDefs.put(id, def);
	}

	/** True once model id is decoded; otherwise it is asked for. */
	public static boolean isModelLoaded(int id) {
		ModelDef def = modelDefs.get(id);
		// A def that is still loading counts as absent and is asked for again.
		if (def != null && !def.isLoading()) {
			return true;
		}
		request(id);
		return false;
	}

	/**
	 * A fresh copy of model id, or null while it is not loaded; then, when request is set, it is
	 * asked for. The first flag changes nothing.
	 */
	public static Model grabModel(int id, boolean unused, boolean request) {
		ModelDef def = modelDefs.get(id);
		Model copy = def == null ? null : def.grabCopy();
		if (copy == null && request) {
			request(id);
		}
		return copy;
	}

	/** A prior request: the fetcher hands the file to loadModelData. */
	private static void request(int id) {
		Client client = Client.instance;
		// Until a client with a fetcher exists, a request does nothing; callers keep polling.
		OnDemandFetcher fetcher = client == null ? null : client.onDemandFetcher;
		if (fetcher != null) {
			fetcher.addRequest(0, id, true);
		}
	}

	/** Marks a model id as used by a world object (the fetchers favour those). */
	public static void setObjectModel(int id) {
		// BitSet is not thread-safe, so every access locks it. set grows the bitset past its
		// initial size when needed.
		synchronized (objectModels) {
			objectModels.set(id);
		}
	}

	public static boolean isObjectModel(int id) {
		synchronized (objectModels) {
			// BitSet.get throws on a negative index, so negative ids answer false.
			return id >= 0 && objectModels.get(id);
		}
	}

	// ===== Vertices =====

	public int getVertexLen() {
		return verticesLen;
	}

	public float getVertexX(int v) {
		return verticesData[v * 4];
	}

	public float getVertexY(int v) {
		return verticesData[v * 4 + 1];
	}

	public float getVertexZ(int v) {
		return verticesData[v * 4 + 2];
	}

	public void setVertexX(int v, float x) {
		verticesData[v * 4] = x;
	}

	public void setVertexY(int v, float y) {
		verticesData[v * 4 + 1] = y;
	}

	public void setVertexZ(int v, float z) {
		verticesData[v * 4 + 2] = z;
	}

	/** Y after ground adjustment; adjustToGround moves the vertices themselves. */
	public float getAdjustedY(int v) {
		return getVertexY(v);
	}

	@Override
	public Model getRotatedModel(int pool) {
		// A model is its own drawable form, whatever the pool.
		return this;
	}

	/** Texture id of a face: -1 or 0 none, below -1 unlit |id|. */
	public int getTexture(int t) {
		return triangleTextures == null ? -1 : triangleTextures[t];
	}

	public int getFace() {
		return face;
	}

	public void setFace(int face) {
		this.face = face;
	}

	// ===== Skins and animation =====

	/** Groups the vertices by skin label: vertexSkin[label] lists its vertex indices. */
	public void createBones() {
		vertexSkin = groupSkins(vertexSkins, vertexCount);
	}

	private static int[][] groupSkins(int[] labels, int count) {
		if (labels == null) {
			return null;
		}
		// If there are no vertices or every label is negative, max stays -1 and no groups are
		// returned. Negative labels are skipped below.
		int max = -1;
		for (int i = 0; i < count; i++) {
			max = Math.max(max, labels[i]);
		}
		int[] sizes = new int[max + 1];
		for (int i = 0; i < count; i++) {
			if (labels[i] >= 0) {
				sizes[labels[i]]++;
			}
		}
		int[][] groups = new int[max + 1][];
		// sizes is reused as each group's fill cursor.
		for (int s = 0; s <= max; s++) {
			groups[s] = new int[sizes[s]];
			sizes[s] = 0;
		}
		for (int i = 0; i < count; i++) {
			if (labels[i] >= 0) {
				groups[labels[i]][sizes[labels[i]]++] = i;
			}
		}
		return groups;
	}

	/**
	 * A copy of src with its own vertices, to be posed by interpolateFrames; it keeps src's lit
	 * colours, skins and face, and src (or the rest model src was posed from) as its bake rest
	 * model. The animation id and uid only name the caller's cache entries.
	 */
	public static Model anim(Model src, int animationId, int primary, long uid, int pool) {
		Model m = new Model(false, false, src);
		// A model that is already posed points back to its original rest model, so poses never
		// stack.
		m.bakeRestModel = src.bakeRestModel != null ? src.bakeRestModel : src;
		// Clearing the sign bit keeps ids non-negative, so an id never equals the -1 that means
		// none.
		m.bakeModelId = System.identityHashCode(m.bakeRestModel) & 0x7fffffff;
		m.bakeFrame1 = -1;
		m.bakeFrame2 = -1;
		m.bakeProgress = 0;
		return m;
	}

	/**
	 * Poses the rest model at frame1, blended towards frame2 by time / length, into this model's
	 * vertices, and records the frames for GPU baking. A frame that is not loaded leaves the rest
	 * pose (frame2 alone: frame1 only).
	 */
	public void interpolateFrames(int frame1, int frame2, int length, int time, int pool) {
		if (bakeRestModel == null) {
			bakeRestModel = new Model(false, false, this);
			bakeModelId = System.identityHashCode(bakeRestModel) & 0x7fffffff;
		}
		Model rest = bakeRestModel;
		// While the vertex array is still shared with the rest model, it is copied before being
		// written, so the rest pose stays intact.
		if (verticesData == rest.verticesData) {
			copyVertices(rest);
		}
		// Every call starts again from the rest pose, so frames do not accumulate.
		System.arraycopy(rest.verticesData, 0, verticesData, 0, vertexCount * 4);
		bakeFrame1 = -1;
		bakeFrame2 = -1;
		bakeProgress = 0;
		int[][] groups = rest.vertexSkin != null ? rest.vertexSkin : groupSkins(rest.vertexSkins, vertexCount);
		SkinList first = SkinList.forID(frame1);
		if (groups == null || first == null) {
			return;
		}
		pose(first, groups, verticesData);
		bakeFrame1 = frame1;
		// Blending needs a second frame that differs from the first and a time past 0; otherwise
		// frame1 is shown alone.
		SkinList second = frame2 != frame1 && length > 0 && time > 0 ? SkinList.forID(frame2) : null;
		if (second == null) {
			return;
		}
		// For example, time 3 of length 4 gives progress 0.75. A time beyond the length clamps to
		// 1.
		float progress = Math.min(1f, time / (float) length);
		// The second frame is posed from the rest model separately, with the same groups, and then
		// blended in.
		float[] other = rest.verticesData.clone();
		pose(second, groups, other);
		for (int i = 0; i < vertexCount * 4; i++) {
			verticesData[i] += (other[i] - verticesData[i]) * progress;
		}
		bakeFrame2 = frame2;
		bakeProgress = progress;
	}

	/**
	 * Applies a frame's steps in order, the same way BakedAnimationBaker does: 0 sets the pivot to
	 * the truncated mean of the groups plus the modifier, 1 translates, 2 rotates Z, X then Y about
	 * the pivot (each product truncated and shifted right 16), 3 scales by modifier / 128.
	 */
	private static void pose(SkinList frame, int[][] groups, float[] v) {
		FrameReader skeleton = frame.frameReader;
		int pivotX = 0, pivotY = 0, pivotZ = 0;
		for (int q = 0; q < frame.stepCount; q++) {
			int t = frame.transformIds[q];
			// Transform ids outside the skeleton's arrays are skipped.
			if (t < 0 || t >= skeleton.opcode.length || t >= skeleton.labels.length) {
				continue;
			}
			int[] labels = skeleton.labels[t];
			int mx = frame.modifierX[q], my = frame.modifierY[q], mz = frame.modifierZ[q];
			int op = skeleton.opcode[t];
			if (op == 0) {
				int n = 0, ax = 0, ay = 0, az = 0;
				for (int label : labels) {
					// Labels beyond the last skin group have no vertices and are ignored.
					if (label < groups.length) {
						for (int i : groups[label]) {
							// Coordinates are truncated before summing, and the mean truncates
							// toward zero. For example, x values -3 and 0 give -1.
							ax += (int) v[i * 4];
							ay += (int) v[i * 4 + 1];
							az += (int) v[i * 4 + 2];
							n++;
						}
					}
				}
				// The pivot holds for every later step until the next op 0. Without an op 0 it
				// stays at the origin.
				pivotX = (n > 0 ? ax / n : 0) + mx;
				pivotY = (n > 0 ? ay / n : 0) + my;
				pivotZ = (n > 0 ? az / n : 0) + mz;
				continue;
			}
			for (int label : labels) {
				if (label >= groups.length) {
					continue;
				}
				for (int i : groups[label]) {
					int o = i * 4;
					if (op == 1) {
						v[o] += mx;
						v[o + 1] += my;
						v[o + 2] += mz;
					} else if (op == 2) {
						float x = v[o] - pivotX, y = v[o + 1] - pivotY, z = v[o + 2] - pivotZ;
						// Angles wrap to 0..2047; for example, -1 becomes 2047.
						int rx = mx & 2047, ry = my & 2047, rz = mz & 2047;
						if (rz != 0) {
							int sin = Rasterizer.SINE[rz], cos = Rasterizer.COSINE[rz];
							// nx is held aside because the new y still needs the old x.
							float nx = (int) (y * sin + x * cos) >> 16;
							y = (int) (y * cos - x * sin) >> 16;
							x = nx;
						}
						if (rx != 0) {
							int sin = Rasterizer.SINE[rx], cos = Rasterizer.COSINE[rx];
							float ny = (int) (y * cos - z * sin) >> 16;
							z = (int) (y * sin + z * cos) >> 16;
							y = ny;
						}
						if (ry != 0) {
							int sin = Rasterizer.SINE[ry], cos = Rasterizer.COSINE[ry];
							float nx = (int) (z * sin + x * cos) >> 16;
							z = (int) (z * cos - x * sin) >> 16;
							x = nx;
						}
						v[o] = x + pivotX;
						v[o + 1] = y + pivotY;
						v[o + 2] = z + pivotZ;
					} else if (op == 3) {
						// A modifier of 128 leaves the axis unchanged; 64 halves each distance to
						// the pivot.
						v[o] = (v[o] - pivotX) * mx / 128f + pivotX;
						v[o + 1] = (v[o + 1] - pivotY) * my / 128f + pivotY;
						v[o + 2] = (v[o + 2] - pivotZ) * mz / 128f + pivotZ;
					}
				}
			}
		}
	}

	// ===== Geometry edits =====

	/** Scale applied when the model is drawn (not to the vertices). */
	public void resetScale() {
		scaleX = scaleY = scaleZ = 1;
	}

	public void scale128H(int x, int y, int z) {
		scaleX = x / 128f;
		scaleY = y / 128f;
		scaleZ = z / 128f;
	}

	/** Scales the vertices by x/128, y/128, z/128. */
	public void scale128(int x, int y, int z) {
		for (int v = 0; v < vertexCount; v++) {
			// Writes in place, so a copy that shares its vertices with a cached model changes that
			// model too.
			verticesData[v * 4] = verticesData[v * 4] * x / 128f;
			verticesData[v * 4 + 1] = verticesData[v * 4 + 1] * y / 128f;
			verticesData[v * 4 + 2] = verticesData[v * 4 + 2] * z / 128f;
		}
		calculateModelRadius(0);
	}

	/** Refreshes modelHeight (highest point above the origin) and modelRadius (in X/Z). */
	public void calculateModelRadius(int unused) {
		float height = 0, radius = 0;
		for (int v = 0; v < vertexCount; v++) {
			float x = getVertexX(v), z = getVertexZ(v);
			// Up is negative Y. The height never drops below 0, even when every vertex lies below
			// the origin.
			height = Math.max(height, -getVertexY(v));
			// Squared distances are compared, so the square root is taken only once.
			radius = Math.max(radius, x * x + z * z);
		}
		modelHeight = (int) Math.ceil(height);
		modelRadius = (int) Math.ceil(Math.sqrt(radius));
	}

	/** Mirrors Z, reversing each face's winding so it still faces out. */
	public void mirror() {
		for (int v = 0; v < vertexCount; v++) {
			verticesData[v * 4 + 2] = -verticesData[v * 4 + 2];
		}
		// B and C are swapped, so they are cloned first to leave any model sharing them untouched.
		// The vertex Z values are negated in place.
		triangleVertexB = triangleVertexB.clone();
		triangleVertexC = triangleVertexC.clone();
		if (uv != null) {
			uv = uv.clone();
		}
		for (int t = 0; t < triangleCount; t++) {
			int b = triangleVertexB[t];
			triangleVertexB[t] = triangleVertexC[t];
			triangleVertexC[t] = b;
			if (uv != null && uv[t] != null) {
				float[] r = uv[t];
				// The uv pairs of corners B and C swap along with the vertices.
				uv[t] = new float[] { r[0], r[1], r[4], r[5], r[2], r[3] };
			}
		}
		// The lit colours of corners B and C follow their vertices.
		if (colorValues2 != null) {
			int[] c2 = colorValues2;
			colorValues2 = colorValues3;
			colorValues3 = c2;
		}
	}

	/** Turns the model a quarter to the left: (x, z) becomes (z, -x). */
	public void rotate90DegLeft() {
		// x² + z² is unchanged, so the radius needs no refresh.
		for (int v = 0; v < vertexCount; v++) {
			float x = verticesData[v * 4];
			verticesData[v * 4] = verticesData[v * 4 + 2];
			verticesData[v * 4 + 2] = -x;
		}
	}

	public void translate(int x, int y, int z) {
		for (int v = 0; v < vertexCount; v++) {
			verticesData[v * 4] += x;
			verticesData[v * 4 + 1] += y;
			verticesData[v * 4 + 2] += z;
		}
		calculateModelRadius(0);
	}

	public void reColor(int from, int to) {
		for (int t = 0; t < triangleCount; t++) {
			// Only exact 16-bit matches change. Lit colours made earlier by applyLightening are
			// not touched.
			if (colorValues[t] == from) {
				colorValues[t] = to;
			}
		}
	}

	public void reTexture(int from, int to) {
		if (triangleTextures == null) {
			return;
		}
		for (int t = 0; t < triangleCount; t++) {
			if (triangleTextures[t] == from) {
				triangleTextures[t] = to;
			}
		}
	}

	/**
	 * Moves each vertex by the ground height under it, interpolated between the tile's corner
	 * heights (x, y), (x+1, y), (x, y+1), (x+1, y+1), relative to the height at the tile centre.
	 * Vertex X and Z run -64..64 across the tile.
	 */
	public void adjustToGround(int hXY, int hX1Y, int hXY1, int hX1Y1) {
		// The mean is an integer. For example, with corner heights 0, 128, 0 and 128 the centre is
		// 64, and a vertex at x 64 moves by 128 - 64 = 64.
		int centre = (hXY + hX1Y + hXY1 + hX1Y1) / 4;
		for (int v = 0; v < vertexCount; v++) {
			// Clamping makes vertices outside the tile take the edge height.
			float fx = Math.max(0, Math.min(1, (getVertexX(v) + 64) / 128f));
			float fz = Math.max(0, Math.min(1, (getVertexZ(v) + 64) / 128f));
			float near = hXY + (hX1Y - hXY) * fx;
			float far = hXY1 + (hX1Y1 - hXY1) * fx;
			verticesData[v * 4 + 1] += near + (far - near) * fz - centre;
		}
	}

	/** Ground items follow the tile the same way as objects. */
	public void adjustItemsToGround(int hXY, int hX1Y, int hXY1, int hX1Y1) {
		adjustToGround(hXY, hX1Y, hXY1, hX1Y1);
	}

	// ===== Lighting =====

	/**
	 * Fills colorValues1..3 from colorValues: each corner keeps its hue and saturation, and its
	 * lightness l becomes l · (ambient + contrast · cos / 16) / 64, clamped to 2..126, where cos is
	 * the cosine between the corner's normal and the direction (lx, ly, lz) towards the light.
	 * With smooth set, corners of faces whose draw type has bit 0 clear use the mean normal of the
	 * smooth faces around their vertex; otherwise every corner uses its face's normal. Negative
	 * colours stay -1.
	 */
	public void applyLightening(int ambient, int contrast, int lx, int ly, int lz, boolean smooth) {
		// The squares are taken in double so large light components cannot overflow int.
		float lightLen = (float) Math.sqrt((double) lx * lx + (double) ly * ly + (double) lz * lz);
		float[] light = { lx / lightLen, ly / lightLen, lz / lightLen };
		float[][] faceNormals = new float[triangleCount][];
		float[] vertexNormals = new float[vertexCount * 3];
		for (int t = 0; t < triangleCount; t++) {
			int a = triangleVertexA[t];
			// Given the outward winding, this normal points out of the model.
			float[] n = cross(sub(triangleVertexB[t], a), sub(triangleVertexC[t], a));
			faceNormals[t] = normalize(n);
			if (smooth && !isFlat(t)) {
				for (int v : new int[] { a, triangleVertexB[t], triangleVertexC[t] }) {
					// Each smooth face adds its unit normal once per corner, so every face weighs
					// the same in the vertex normal.
					vertexNormals[v * 3] += faceNormals[t][0];
					vertexNormals[v * 3 + 1] += faceNormals[t][1];
					vertexNormals[v * 3 + 2] += faceNormals[t][2];
				}
			}
		}
		colorValues1 = new int[triangleCount];
		colorValues2 = new int[triangleCount];
		colorValues3 = new int[triangleCount];
		int[][] outs = { colorValues1, colorValues2, colorValues3 };
		for (int t = 0; t < triangleCount; t++) {
			int[] corners = { triangleVertexA[t], triangleVertexB[t], triangleVertexC[t] };
			for (int c = 0; c < 3; c++) {
				float[] n = faceNormals[t];
				if (smooth && !isFlat(t)) {
					int v = corners[c];
					n = normalize(new float[] { vertexNormals[v * 3], vertexNormals[v * 3 + 1], vertexNormals[v * 3 + 2] });
				}
				// The cast and the division by 16 happen before ambient is added. For example,
				// ambient 64, contrast 768 and cos 1 give 112, so lightness is scaled by 112/64.
				outs[c][t] = light(colorValues[t], ambient + (int) (contrast * dot(n, light)) / 16);
			}
		}
		calculateModelRadius(0);
	}

	private boolean isFlat(int t) {
		// Without draw types, every face counts as smooth.
		return drawTypes != null && (drawTypes[t] & 1) != 0;
	}

	private static float[] normalize(float[] n) {
		float len = (float) Math.sqrt(dot(n, n));
		// A degenerate face keeps a zero normal, so only ambient light reaches it.
		if (len > 0) {
			n[0] /= len;
			n[1] /= len;
			n[2] /= len;
		}
		return n;
	}

	private static int light(int hsl, int intensity) {
		if (hsl < 0) {
			return -1;
		}
		// The low 7 bits are lightness. For example, 0x1234 at intensity 96 gives 52 · 96 >> 6 =
		// 78, so the result is 0x124E.
		int l = (hsl & 127) * intensity >> 6;
		return hsl & 0xff80 | Math.max(2, Math.min(126, l));
	}
}
