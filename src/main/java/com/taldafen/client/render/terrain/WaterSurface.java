/*
 * Builds one GPU triangle mesh for a chunk's water tiles on a single plane, with one translucent,
 * upward-facing vertex per tile corner. Callers add tiles with addTile, then build reads ground
 * heights from the world controller, stores each tile's four corner heights as deduplicated
 * samples keyed by chunk-local corner, smooths every corner over nearby samples and writes two
 * triangles per tile. Vertices are chunk-local, so drawing them in place needs the offset from
 * modelX, modelY and modelZ. Adding a tile clears both cached flags, so the next build or
 * averageRegisteredHeight recomputes everything.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.taldafen.client.model.Client;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.light.LightManager;

import java.util.HashMap;
import java.util.Map;

public final class WaterSurface {
	private static final int TILE = 128;
	/**
	 * Floats per vertex, in the order vertex writes them: position 3, RGBA colour 4, normal 3, UV
	 * 2, atlas layer 1, then two zeros.
	 */
	private static final int FLOATS = 15;

	public final int plane;
	public final int chunkOriginX;
	public final int chunkOriginY;
	public final int overlayTextureId;
	public final int areaColor;
	public final WaterAreaRegistry.WaterProfile profile;
	/**
	 * Each entry packs tileX in the high 16 bits and tileY in the low 16; duplicates are not
	 * removed, so a tile added twice emits two quads.
	 */
	private final IntArray tiles = new IntArray(64);
	private Mesh mesh;
	private int vertexCount;
	private boolean built;
	private boolean heightPrepared;
    /**
     * Maps a chunk-local corner key (same 16-bit packing) to the distinct heights registered for
     * that corner; equal heights from adjacent tiles are stored once.
     */
    private final Map<Integer, FloatArray> heightSamples = new HashMap<>();
    private float registeredHeightSum;
	private int registeredHeightCount;

	public WaterSurface(int plane, int chunkOriginX, int chunkOriginY, int overlayTextureId,
				 int areaColor, WaterAreaRegistry.WaterProfile profile) {
		this.plane = plane;
		this.chunkOriginX = chunkOriginX;
		this.chunkOriginY = chunkOriginY;
		this.overlayTextureId = overlayTextureId;
		this.areaColor = areaColor;
		this.profile = profile;
	}

	public void addTile(int tileX, int tileY) {
		// Unpacking uses >>> 16, so tileX round-trips only in 0..65535; clearing both flags forces
		// heights and mesh to be rebuilt.
		tiles.add((tileX << 16) | (tileY & 0xFFFF));
		built = false;
		heightPrepared = false;
	}

	public int tileCount() {
		return tiles.size;
	}

	public boolean build(WorldController world) {
		// A cached build reports success only if it produced vertices.
		if (built && mesh != null) {
			return vertexCount > 0;
		}

		if (!prepareHeightData(world)) {
			return false;
		}

		// Six vertices (two triangles) per tile.
		FloatArray vertices = new FloatArray(tiles.size * 6 * FLOATS);
		for (int i = 0; i < tiles.size; i++) {
			int packed = tiles.get(i);
			int tileX = packed >>> 16;
			int tileY = packed & 0xFFFF;
			emitTile(vertices, tileX, tileY);
		}
		vertexCount = vertices.size / FLOATS;
		if (vertexCount <= 0) {
			return false;
		}
		// The existing mesh is reused while its capacity covers the new vertex count; otherwise
		// its buffers are freed and a larger mesh is created.
		if (mesh == null || mesh.getMaxVertices() < vertexCount) {
			if (mesh != null) {
				mesh.dispose();
			}
			mesh = TerrainRenderer.newWorldMesh(vertexCount);
		}
		mesh.setVertices(vertices.items, 0, vertices.size);
		built = true;
		return true;
	}

	private boolean prepareHeightData(WorldController world) {
		// The early returns below leave heightPrepared false, so a later call retries once the
		// world's height data exists.
		if (heightPrepared) return registeredHeightCount > 0;
		heightSamples.clear();
		registeredHeightSum = 0.0f;
		registeredHeightCount = 0;
		if (world == null || world.pixelHeightGroundArray == null || tiles.size == 0) {
			return false;
		}
		int[][] ground;
		try {
			ground = world.pixelHeightGroundArray[plane];
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
		if (ground == null) {
			return false;
		}
		for (int i = 0; i < tiles.size; i++) {
			int packed = tiles.get(i);
			int tileX = packed >>> 16;
			int tileY = packed & 0xFFFF;
			// Tiles whose +1 column or row lies outside the ground array add no samples, but
			// emitTile still emits them using neighbouring samples or height 0.
			if (tileX + 1 >= ground.length) continue;
			int[] row0 = ground[tileX];
			int[] row1 = ground[tileX + 1];
			if (row0 == null || row1 == null) continue;
			if (tileY + 1 >= row0.length || tileY + 1 >= row1.length) continue;
			int localTileX = tileX - chunkOriginX;
			int localTileY = tileY - chunkOriginY;
			// Each corner sits 2 units plus the profile's offset above the ground, e.g. ground 100
			// with heightOffset 3 gives 105.
			float offset = 2.0f + profile.heightOffset;
			registerHeightSample(localTileX, localTileY, row0[tileY] + offset);
			registerHeightSample(localTileX + 1, localTileY, row1[tileY] + offset);
			registerHeightSample(localTileX + 1, localTileY + 1, row1[tileY + 1] + offset);
			registerHeightSample(localTileX, localTileY + 1, row0[tileY + 1] + offset);
		}
		heightPrepared = true;
		return registeredHeightCount > 0;
	}

	private void registerHeightSample(int localTileX, int localTileY, float height) {
		// Masking to 16 bits lets negative local coordinates form keys; sampleWaterHeight builds
		// keys the same way, so lookups match.
		int key = ((localTileX & 0xFFFF) << 16) | (localTileY & 0xFFFF);
		FloatArray samples = heightSamples.get(key);
		if (samples == null) {
			samples = new FloatArray(2);
			heightSamples.put(key, samples);
		}
		// Only distinct values per corner are kept and counted, so averageRegisteredHeight weights
		// each distinct corner height once.
		for (int j = 0; j < samples.size; j++) {
			if (samples.get(j) == height) return;
		}
		samples.add(height);
		registeredHeightSum += height;
		registeredHeightCount++;
	}

    /**
     * Averages every sample in the (2r+1)-square of corners around this one together with one
     * extra term, the highest sample plus heightBoost, biasing the surface upward; e.g. samples 10
     * and 20 with boost 4 give (30 + 24) / 3 = 18. A corner with no samples nearby gets height 0.
     */
    private float sampleWaterHeight(int tileX, int tileY) {
        float sum = 0;
        float max = -Float.MAX_VALUE;
        int count = 0;
        int heightSampleRadius = profile.heightSampleRadius;
        for (int dx = -heightSampleRadius; dx <= heightSampleRadius; dx++) {
            for (int dy = -heightSampleRadius; dy <= heightSampleRadius; dy++) {
                int x = tileX + dx;
                int y = tileY + dy;
                int key = ((x & 0xFFFF) << 16) | (y & 0xFFFF);
                FloatArray samples = heightSamples.get(key);
                if (samples == null) continue;
                for (int i = 0; i < samples.size; i++) {
                    float h = samples.get(i);
                    sum += h;
                    count++;
                    if (h > max) max = h;
                }
            }
        }
        if (count <= 0) return 0;
		return (sum + (max + profile.heightBoost)) / (count + 1);
    }

	private void emitTile(FloatArray vertices, int tileX, int tileY) {
		int localTileX = tileX - chunkOriginX;
		int localTileY = tileY - chunkOriginY;

		float h00 = sampleWaterHeight(localTileX, localTileY);
		float h10 = sampleWaterHeight(localTileX + 1, localTileY);
		float h11 = sampleWaterHeight(localTileX + 1, localTileY + 1);
		float h01 = sampleWaterHeight(localTileX, localTileY + 1);

		// Positions are 128 units per tile relative to the chunk origin; modelX and modelZ add the
		// origin back.
		int x0 = localTileX * TILE;
		int x1 = (localTileX + 1) * TILE;
		int z0 = localTileY * TILE;
		int z1 = (localTileY + 1) * TILE;

		// The quad is split along the x0,z0 to x1,z1 diagonal, which both triangles share.
		vertex(vertices, x1, h11, z1, 1f, 1f);
		vertex(vertices, x0, h01, z1, 0f, 1f);
		vertex(vertices, x0, h00, z0, 0f, 0f);

		vertex(vertices, x1, h11, z1, 1f, 1f);
		vertex(vertices, x0, h00, z0, 0f, 0f);
		vertex(vertices, x1, h10, z0, 1f, 0f);
	}

	private void vertex(FloatArray vertices, int x, float y, int z, float u, float v) {
		// An override of -1 selects the area colour; each channel is then scaled from a byte to
		// 0..1.
		int color = profile.surfaceColorOverride == -1 ? areaColor : profile.surfaceColorOverride;
		float red = ((color >> 16) & 0xFF) * 0.003921569f;
		float green = ((color >> 8) & 0xFF) * 0.003921569f;
		float blue = (color & 0xFF) * 0.003921569f;
		// The alpha byte is base plus waterAlpha times a weight: base 75 at light quality 0 or
		// below, weight fresnelWeight at reflection quality 1 or below; e.g. 75 + 120 * 0.5 = 135,
		// about 0.53 after clamping to 0..255 and scaling.
		int alphaBase = LightManager.instance().qualityIndex() <= 0 ? 75 : 0;
		float alphaWeight = Client.waterReflectionQuality <= 1 ? profile.fresnelWeight : 1.0f;
		int alphaByte = Math.round(alphaBase + profile.waterAlpha * alphaWeight);
		float alpha = clamp(alphaByte, 0, 255) * 0.003921569f;
		float uvScale = TextureMaterials.uvScale(overlayTextureId);
		// A negative layer lookup falls back to layer 0.
		int layer = Math.max(0, TerrainRenderer.worldAtlasLayerFor(overlayTextureId));
		vertices.add(x);
		vertices.add(y);
		vertices.add(z);
		vertices.add(red);
		vertices.add(green);
		vertices.add(blue);
		vertices.add(alpha);
		// The normal is (0, 1, 0) for every vertex.
		vertices.add(0f);
		vertices.add(1f);
		vertices.add(0f);
		vertices.add(u * uvScale);
		vertices.add(v * uvScale);
		vertices.add(layer);
		vertices.add(0f);
		vertices.add(0f);
	}

	private static int clamp(int value, int min, int max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	public float averageRegisteredHeight(WorldController world) {
		// NaN means no heights could be read, so callers must test with Float.isNaN.
		if (!prepareHeightData(world) || registeredHeightCount <= 0) {
			return Float.NaN;
		}
		return registeredHeightSum / registeredHeightCount;
	}

	public float distanceSqToTile(float tileX, float tileY) {
		// Distance is measured in tiles from the point four tiles past the chunk origin on each
		// axis, not in the 128-unit vertex space.
		float centerX = chunkOriginX + 4.0f;
		float centerZ = chunkOriginY + 4.0f;
		float dx = centerX - tileX;
		float dz = centerZ - tileY;
		return dx * dx + dz * dz;
	}

	public float modelX() {
		return chunkOriginX * TILE;
	}

	public float modelY() {
		// Vertical offset is half the wave strength, rounded to a whole number.
		return Math.round(profile.waveStrength * 0.5f);
	}

	public float modelZ() {
		return chunkOriginY * TILE;
	}

	public void render(ShaderProgram shader) {
		if (mesh == null || vertexCount <= 0) {
			return;
		}
		// Draws the vertex count from the last build; before any successful build this is a no-op.
		mesh.render(shader, GL20.GL_TRIANGLES, 0, vertexCount);
	}

	public int vertexCount() {
		return vertexCount;
	}

	public void dispose() {
		if (mesh != null) {
			mesh.dispose();
			mesh = null;
		}
		// Clearing built makes the next build create a new mesh, while the cached height samples
		// are kept.
		built = false;
		vertexCount = 0;
	}
}
