/*
 * Builds OpenGL vertex, colour and UV buffers for ground tiles and models, placing every textured
 * triangle inside a cell of a shared texture atlas and recording runs of triangles that share one
 * atlas texture. loadFloor turns a block of ground tiles into a cached floor VBO. loadModel turns
 * one model into a VBO, or hands static, action-less models to addMapDecoration, which groups them
 * into DrawableAreas keyed by hashPosition. organizeMapDecorations runs later and builds one
 * combined VBO per area by calling loadModel for each model with the area key as preHash, then
 * removes the areas it queued. The atlas-tracking fields and the inherited buffers carry state
 * from call to call, so clearValues and clearBuffers must run before each new buffer.
 */
package com.taldafen.client.view.opengl.gl15.model.atlas;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;
import com.taldafen.client.view.opengl.gl15.model.AssetLoader;
import com.taldafen.client.view.opengl.gl15.model.ModelConfig;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.gl15.model.TextureAtlas;
import com.taldafen.client.view.opengl.model.DrawableArea;
import com.taldafen.client.view.opengl.model.DrawableModel;
import com.taldafen.client.view.opengl.util.Cache;
import com.taldafen.client.view.opengl.util.GLBufferManager;
import com.taldafen.client.view.opengl.util.VBOManager;
import org.lwjgl.opengl.GL15;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AtlasModelLoader extends AssetLoader {

	/**
	 * Atlas that receives the current run of triangles; it is replaced when a texture's atlas has
	 * a different list id, and clearValues sets it to null so the first triangle of a buffer
	 * fetches one.
	 */
	private TextureAtlas atlas = null;
	/**
	 * Texture id of the previous triangle; atlas lookups are skipped while consecutive triangles
	 * share it, and clearValues sets it to -1 so the first triangle always triggers a lookup.
	 */
	private int lastTexture = 0;
	/**
	 * Texture id of the triangle being written; after the loops it still holds the last triangle's
	 * id, which loadFloor uses to pick the GL texture of the closing run.
	 */
	private int texture = 0;
	/**
	 * Triangles written since the last atlas switch; it becomes the count of the run recorded when
	 * the atlas changes or the buffer ends.
	 */
	private int trianglesCounted = 0;
	/**
	 * Triangles in the whole buffer, accumulated across every loadModel call that shares one
	 * preHash, passed to vbo.update and then zeroed.
	 */
	private int totalTrianglesCounted = 0;
	private int lastAtlas = 0;
	/**
	 * Runs in buffer order as {glTexture, triangleCount}; 10 triangles in atlas A followed by 4 in
	 * atlas B give [{A,10},{B,4}].
	 */
	private List<int[]> textureMappings = null;

	/**
	 * Texture id that clamp treats like an untextured triangle, giving it the widest inset.
	 */
	private static int DEFAULT_TEXTURE = 225;

	/**
	 * organizeMapDecorations zeroes these counters each frame; loadModel checks
	 * modelBuffersCreated and addMapDecoration checks multiModelBuffersCreated against the
	 * matching maximum below.
	 */
	public int modelBuffersCreated = 0;
	public int floorBuffersCreated = 0;
	public int multiModelBuffersCreated = 0;
	/**
	 * These starting maxima hold only until the first organizeMapDecorations call, which sets them
	 * from the loading state.
	 */
	public int maxModelBuffersPerFrame = 84;
	public int maxFloorBuffersPerFrame = 4;
	public int maxMultiModelBuffersPerFrame = 16;

	/**
	 * Pulls a coordinate toward 0.5 by an inset chosen from the texture's config, so a coordinate
	 * of 0 or 1 stops short of the cell edge; with offset 0.05, 1.0 becomes 0.95 and 0.0 becomes
	 * 0.05.
	 */
	private static double clamp(double d_coord, int texture, boolean UV, boolean floor) {
		double offset = 0.005;
		if(texture > 0 && ModelConfig.flipUVTexture[texture]) {
			offset = 0.01;
		}
		else if(texture > 0 && texture <= 51 && !ModelConfig.animatedTexture[texture]) {
			offset = 0.05;
		}
		else if(texture == 91) {
			offset = 0.05;
		}
		// This test overrides every earlier choice, so an untextured triangle maps 0.0 to 0.25 and
		// 1.0 to 0.75.
		if(UV || texture == DEFAULT_TEXTURE || texture <= 0) {
			offset = 0.25;
		}
		return d_coord >= 0.5 ? (d_coord - offset) : (d_coord + offset);
	}

	/**
	 * Float overload for callers with no UV flag; the floats widen to double and UV is false.
	 */
	private void addUV(TextureAtlas newAtlas, int texture, float u1, float v1, float u2, float v2, float u3, float v3, boolean floor) {
		addUV(newAtlas, texture, u1, v1, u2, v2, u3, v3, floor, false);
	}

	/**
	 * Writes six floats, a (u, v) pair for each of the triangle's three vertices, in the same
	 * order as the vertices just written. Each coordinate is inset by clamp, divided by listSize
	 * and shifted by the cell origin. With listSize 4, cell (1, 2) and inset 0.05, u = 1.0 gives
	 * 0.95 / 4 + (1.5 / 4) / 128 ≈ 0.2404.
	 */
	private void addUV(TextureAtlas newAtlas, int texture, double u1, double v1, double u2, double v2, double u3, double v3, boolean floor, boolean UV) {
		if(newAtlas != null) {
			double listSize = newAtlas.getMaxCapacity() / 2;
			double targetX = 0;
			double targetY = 0;
			int[] grid_positions = newAtlas.getOffsets(texture);
			// When the atlas returns no offsets for this texture, both origins stay 0 and the
			// coordinates are only scaled.
			if(grid_positions != null) {
				targetX = ((grid_positions[0] + 0.5) / listSize) / 128.0;
				targetY = ((grid_positions[1] + 0.5) / listSize) / 128.0;
			}

			double d_u1 = clamp(u1, texture, UV, floor) / listSize;
			double d_u2 = clamp(u2, texture, UV, floor) / listSize;
			double d_u3 = clamp(u3, texture, UV, floor) / listSize;
			double d_v1 = clamp(v1, texture, UV, floor) / listSize;
			double d_v2 = clamp(v2, texture, UV, floor) / listSize;
			double d_v3 = clamp(v3, texture, UV, floor) / listSize;

			if(targetX != 0 && targetY != 0) {
				if(Math.random() < 0.001) {
				}
			}

			double u1_fix = d_u1 + targetX;
			double u2_fix = d_u2 + targetX;
			double u3_fix = d_u3 + targetX;

			double v1_fix = d_v1 + targetY;
			double v2_fix = d_v2 + targetY;
			double v3_fix = d_v3 + targetY;

			uvBuffer.put((float) u1_fix);
			uvBuffer.put((float) v1_fix);

			uvBuffer.put((float) u2_fix);
			uvBuffer.put((float) v2_fix);

			uvBuffer.put((float) u3_fix);
			uvBuffer.put((float) v3_fix);
		}
		else {
			// With no atlas the stack trace is printed and six zeros are still written, so the UV
			// buffer keeps one pair per vertex in step with the vertex buffer.
			new Throwable("[AtlasModelLoader]: atlas null for "+(floor ? "floor" : "model")+" texture: "+texture).printStackTrace();
			uvBuffer.put(0.0f);
			uvBuffer.put(0.0f);
			uvBuffer.put(0.0f);
			uvBuffer.put(0.0f);
			uvBuffer.put(0.0f);
			uvBuffer.put(0.0f);
		}
	}

	/**
	 * Packs y above bit 24, z into bits 16 to 23 and x into bits 8 to 15; z = 1, x = 8, y = 16
	 * gives 268435456 + 65536 + 2048 = 268503040, and an x or z above 255 runs into the next
	 * field.
	 */
	private static int floorHash(int z, int x, int y) {
		return (y << 24) + (z << 16) + (x << 8);
	}

	/**
	 * Resets the atlas-tracking fields before a new buffer; it leaves totalTrianglesCounted and
	 * textureMappings alone, so callers reset those themselves. Every caller here passes null, so
	 * the atlas starts out null.
	 */
	private void clearValues(boolean floor, List<Integer> list) {
		if(list != null) {
			atlas = Cache.loadAtlasTextures(floor, list);
		}
		else {
			atlas = null;
		}
		lastTexture = -1;
		texture = -1;
		trianglesCounted = 0;
		lastAtlas = 0;
	}	

	/**
	 * Returns the cached VBO, or builds one, for a size by size block of tiles from (group_x,
	 * group_y) on plane z. Returns null when heights are missing. Square tiles give two triangles
	 * and cut tiles one per face.
	 */
	public ModelVBO loadFloor(int z, WorldController controller, int group_x, int group_y, int size) {
		// Square tiles read their corner heights from this array, so the method stops here before
		// it touches any buffer.
		if(controller.getHeights() == null) {
			System.err.println("[AtlasModelLoader]: heights null");
			return null;
		}
		clearBuffers();

		// The block is built only once per key; later calls return the cached VBO as it is, even
		// if the tiles have changed since.
		long floorHash = floorHash(z, group_x, group_y);
		ModelVBO vbo = Cache.getFloorVBOs().get(floorHash);
		if(vbo != null) {
			return vbo;
		}

		Ground[][] groups = controller.groundArray[z];
		// The end is capped at 104, so group_x 96 with size 16 stops at 104 and the x + 1 and y +
		// 1 height reads go no higher than index 104.
		int x_end = group_x + size;
		if(x_end > 104) {
			x_end = 104;
		}
		int y_end = group_y + size;
		if(y_end > 104) {
			y_end = 104;
		}
		// Starting with a null atlas makes the first textured tile fetch its atlas.
		clearValues(true, null);
		textureMappings = new LinkedList<int[]>();

		boolean hasTexture = false;
		for(int x = group_x; x < x_end; x++) {
			for(int y = group_y; y < y_end; y++) {
				// Pass 0 uses the ground itself and pass 1 its subGround; a null at either level
				// breaks the pass loop, so a missing ground also skips its subGround.
				for(int c = 0; c < 2; c++) {
					Ground wg = groups[x][y];
					if(wg == null) {
						break;
					}
					if (c == 1)
						wg = wg.subGround; // 1 is underlay, 0 is regular
					if(wg == null) {
						break;
					}
					if(wg.squareTile != null) { //Plain Tile
						SquareTile model = wg.squareTile;
						int c1 = Rasterizer.hsl2rgb[ model.colorTL & 0xffff ];
						int c2 = Rasterizer.hsl2rgb[ model.colorBL & 0xffff ];
						int c3 = Rasterizer.hsl2rgb[ model.colorTR & 0xffff ];
						int c4 = Rasterizer.hsl2rgb[ model.colorBR & 0xffff ];
						// The hsl2rgb lookups above mask their index, so they cannot go out of
						// range; a colour outside 0..65535 still drops the whole square, and
						// continue moves on to the next pass.
						boolean invalid = model.colorTL > 65535 || model.colorBL > 65535 || model.colorTR > 65535 || model.colorBR > 65535 || model.colorTL < 0 || model.colorBL < 0 || model.colorTR < 0 || model.colorBR < 0;

						if(invalid)
							continue;

						// Each tile spans 128 units, so tile x = 3 covers 384 to 512.
						int tex_x = x << 7;
						int tex_z = y << 7;
						texture = model.groundTexture;
						if(texture == -1) {
							texture = Rasterizer.DEFAULT_GROUND_TEXTURE; //default texture
						}		
						// With ground texturing off, every tile is untextured, so its UVs get the
						// 0.25 inset and its runs are recorded with GL texture 0.
						if(!Rasterizer.groundTextured) {
							texture = -1;
						}
						// A run is closed only when the new texture sits in an atlas with a
						// different list id. The run records GL texture 0 when the incoming
						// texture is untextured and the outgoing atlas's texture otherwise. At the
						// start atlas and newAtlas come from the same addTexture call, so no empty
						// run is recorded.
						if(texture != lastTexture || atlas == null) {

							if(atlas == null) {
								atlas = Cache.groundTextureAtlas128.addTexture(true, texture);
							}

							TextureAtlas newAtlas =	Cache.groundTextureAtlas128.addTexture(true, texture);

							if(newAtlas.getAtlasListId() != atlas.getAtlasListId()) {

								int glTexture = 0;
								if(texture <= 0) {
									glTexture = 0;
								}
								else {
									glTexture = atlas.getGlTexture();
								}
								textureMappings.add(new int[] {glTexture, trianglesCounted});
								trianglesCounted = 0;
								atlas = newAtlas;

							}
							lastTexture = texture;
						}		

						float x1 = tex_x;
						float x2 = tex_x+128;
						float z1 = tex_z;
						float z2 = tex_z+128;

						int level = z;
						if(c == 0 && wg.subGround != null && level < 3) {
							level++;
						}
						// groundHeight selects the height plane, and the four corners read [x][y],
						// [x][y+1], [x+1][y] and [x+1][y+1].
						int height = wg.groundHeight;

						float y1 = controller.getHeights()[height][x][y+1];
						float y2 = controller.getHeights()[height][x][y];
						float y3 = controller.getHeights()[height][x+1][y+1];
						float y4 = controller.getHeights()[height][x+1][y];

						trianglesCounted += 2;
						totalTrianglesCounted += 2;

						int c1r = (c1 >> 16) & 0xFF;
						int c1g = (c1 >> 8) & 0xFF;
						int c1b = (c1 >> 0) & 0xFF;

						int c2r = (c2 >> 16) & 0xFF;
						int c2g = (c2 >> 8) & 0xFF;
						int c2b = (c2 >> 0) & 0xFF;							

						int c3r = (c3 >> 16) & 0xFF;
						int c3g = (c3 >> 8) & 0xFF;
						int c3b = (c3 >> 0) & 0xFF;

						int c4r = (c4 >> 16) & 0xFF;
						int c4g = (c4 >> 8) & 0xFF;
						int c4b = (c4 >> 0) & 0xFF;	

						// The two triangles share the right-top and left-bottom corners; the
						// colour and UV writes below follow this vertex order exactly.
						vertexBuffer.put(x2); vertexBuffer.put(y3); vertexBuffer.put(z2); //right top
						vertexBuffer.put(x1); vertexBuffer.put(y1); vertexBuffer.put(z2); //left top 
						vertexBuffer.put(x1); vertexBuffer.put(y2); vertexBuffer.put(z1); //left bottom

						vertexBuffer.put(x2); vertexBuffer.put(y3); vertexBuffer.put(z2); //right top 
						vertexBuffer.put(x1); vertexBuffer.put(y2); vertexBuffer.put(z1); //left bottom
						vertexBuffer.put(x2); vertexBuffer.put(y4); vertexBuffer.put(z1); //right bottom

						colorBuffer.put((byte)c3r); colorBuffer.put((byte)c3g); colorBuffer.put((byte)c3b); colorBuffer.put((byte)255); //right top
						colorBuffer.put((byte)c1r); colorBuffer.put((byte)c1g); colorBuffer.put((byte)c1b); colorBuffer.put((byte)255); //left top 
						colorBuffer.put((byte)c2r); colorBuffer.put((byte)c2g); colorBuffer.put((byte)c2b); colorBuffer.put((byte)255); //left bottom

						colorBuffer.put((byte)c3r); colorBuffer.put((byte)c3g); colorBuffer.put((byte)c3b); colorBuffer.put((byte)255); //right top 
						colorBuffer.put((byte)c2r); colorBuffer.put((byte)c2g); colorBuffer.put((byte)c2b); colorBuffer.put((byte)255); //left bottom
						colorBuffer.put((byte)c4r); colorBuffer.put((byte)c4g); colorBuffer.put((byte)c4b); colorBuffer.put((byte)255); //right bottom

						// First triangle gets (1,0), (0,0), (0,1) and the second (1,0), (0,1),
						// (1,1), matching the corner order of the vertex writes.
						addUV(atlas, texture, 1.0f, 0.0f, 0.0f,
								0.0f, 0.0f, 1.0f, true);

						addUV(atlas, texture, 1.0f, 0.0f, 0.0f,
								1.0f, 1.0f, 1.0f, true);

						hasTexture = true;
					}

					if(wg.cutTile != null) { //Triangle Tile

						CutTile model = wg.cutTile;

						// Each index t is one triangle whose three corners come from
						// trianglePoints1..3.
						for(int t = 0; t < model.trianglePoints1.length; t++) {

							// An out-of-range colour drops only this triangle; the tile's other
							// triangles are still written.
							boolean invalid = model.color1[t] > 65535 || model.color2[t] > 65535 || model.color3[t] > 65535;
							invalid = invalid || model.color1[t] < 0 || model.color2[t] <	0 || model.color3[t] < 0;
							if(invalid)
								continue;	

							int _c1 = Rasterizer.hsl2rgb[ model.color1[t] & 0xffff ];
							int _c2 = Rasterizer.hsl2rgb[ model.color2[t] & 0xffff ];
							int _c3 = Rasterizer.hsl2rgb[ model.color3[t] & 0xffff ];

							// A tile without a groundTextures array uses the default ground
							// texture for every triangle.
							texture = model.groundTextures == null ? -1 : model.groundTextures[t];

							if(texture == -1) {
								texture = Rasterizer.DEFAULT_GROUND_TEXTURE; //default texture
							}		

							if(!Rasterizer.groundTextured) {
								texture = -1;
							}
							if(texture != lastTexture || atlas == null) {
								if(atlas == null) {
									atlas = Cache.groundTextureAtlas128.addTexture(true, texture);
								}

								TextureAtlas newAtlas =	Cache.groundTextureAtlas128.addTexture(true, texture);

								if(newAtlas.getAtlasListId() != atlas.getAtlasListId()) {

									int glTexture = 0;
									if(texture <= 0) {
										glTexture = 0;
									}
									else {
										glTexture = atlas.getGlTexture();
									}
									textureMappings.add(new int[] {glTexture, trianglesCounted});
									trianglesCounted = 0;
									atlas = newAtlas;

								}
								lastTexture = texture;
							}		

							int _p1 = model.trianglePoints1[t];
							int _p2 = model.trianglePoints2[t];
							int _p3 = model.trianglePoints3[t];							

							float x1 = model.verticesX[_p1];
							float y1 = model.verticesY[_p1];
							float z1 = model.verticesZ[_p1];

							float x2 = model.verticesX[_p2];
							float y2 = model.verticesY[_p2];
							float z2 = model.verticesZ[_p2];

							float x3 = model.verticesX[_p3];
							float y3 = model.verticesY[_p3];
							float z3 = model.verticesZ[_p3];

							trianglesCounted += 1;
							totalTrianglesCounted += 1;


							int c1r = (_c1 >> 16) & 0xFF;
							int c1g = (_c1 >> 8) & 0xFF;
							int c1b = (_c1 >> 0) & 0xFF;

							int c2r = (_c2 >> 16) & 0xFF;
							int c2g = (_c2 >> 8) & 0xFF;
							int c2b = (_c2 >> 0) & 0xFF;							

							int c3r = (_c3 >> 16) & 0xFF;
							int c3g = (_c3 >> 8) & 0xFF;
							int c3b = (_c3 >> 0) & 0xFF;							

							vertexBuffer.put(x1); vertexBuffer.put(y1); vertexBuffer.put(z1);
							vertexBuffer.put(x2); vertexBuffer.put(y2); vertexBuffer.put(z2);
							vertexBuffer.put(x3); vertexBuffer.put(y3); vertexBuffer.put(z3);							

							colorBuffer.put((byte)c1r); colorBuffer.put((byte)c1g); colorBuffer.put((byte)c1b); colorBuffer.put((byte)255);
							colorBuffer.put((byte)c2r); colorBuffer.put((byte)c2g); colorBuffer.put((byte)c2b); colorBuffer.put((byte)255);
							colorBuffer.put((byte)c3r); colorBuffer.put((byte)c3g); colorBuffer.put((byte)c3b); colorBuffer.put((byte)255);

							// Corners 0, 1 and 3 span the tile's texture plane; heights are ignored
							float x_0 = model.verticesX[0];
							float z_0 = model.verticesZ[0];
							float[] vec1 = new float[]{(model.verticesX[1] - x_0), 0.0f,
									(model.verticesZ[1] - z_0)};
							float[] vec2 = new float[]{(model.verticesX[3] - x_0), 0.0f,
									(model.verticesZ[3] - z_0)};
							float[] v0 = new float[]{(model.verticesX[_p1] - x_0), 0.0f,
									(model.verticesZ[_p1] - z_0)};
							float[] v1 = new float[]{(model.verticesX[_p2] - x_0), 0.0f,
									(model.verticesZ[_p2] - z_0)};
							float[] v2 = new float[]{(model.verticesX[_p3] - x_0), 0.0f,
									(model.verticesZ[_p3] - z_0)};

							// The edge vectors have no y component, so only the y part of this
							// normal can be non-zero and it points straight up or down.
							float[] normal = new float[]{
									(vec1[1] * vec2[2]) - (vec1[2] * vec2[1]),
									(vec1[2] * vec2[0]) - (vec1[0] * vec2[2]),
									(vec1[0] * vec2[1]) - (vec1[1] * vec2[0]),
							};

							// tangent is perpendicular to vec2 in the tile plane, so a point's dot
							// product with it, divided by tangent·vec1, gives its coordinate along
							// vec1. With vec1 = (128,0,0), vec2 = (0,0,128) and a point at
							// (64,0,32), u = 64 / 128 = 0.5.
							float[] tangent = new float[]{
									(vec2[1] * normal[2]) - (vec2[2] * normal[1]),
									(vec2[2] * normal[0]) - (vec2[0] * normal[2]),
									(vec2[0] * normal[1]) - (vec2[1] * normal[0]),
							};
							float inv_tan_vec1 = 1.0f / ((tangent[0] * vec1[0]) + (tangent[1] * vec1[1]) + (tangent[2] * vec1[2]));

							float u1 = ((tangent[0] * v0[0]) + (tangent[1] * v0[1]) + (tangent[2] * v0[2])) * inv_tan_vec1;
							float u2 = ((tangent[0] * v1[0]) + (tangent[1] * v1[1]) + (tangent[2] * v1[2])) * inv_tan_vec1;
							float u3 = ((tangent[0] * v2[0]) + (tangent[1] * v2[1]) + (tangent[2] * v2[2])) * inv_tan_vec1;

							// The same projection along vec2; for that point v = 32 / 128 = 0.25,
							// which is written as 1 - 0.25 = 0.75 below.
							float[] bi_tangent = new float[] {
									(vec1[1] * normal[2]) - (vec1[2] * normal[1]),
									(vec1[2] * normal[0]) - (vec1[0] * normal[2]),
									(vec1[0] * normal[1]) - (vec1[1] * normal[0]),
							};
							float inv_bi_vec2 = 1.0f / ((bi_tangent[0] * vec2[0]) + (bi_tangent[1] * vec2[1]) + (bi_tangent[2] * vec2[2]));

							float v1_ = ((bi_tangent[0] * v0[0]) + (bi_tangent[1] * v0[1]) + (bi_tangent[2] * v0[2])) * inv_bi_vec2;
							float v2_ = ((bi_tangent[0] * v1[0]) + (bi_tangent[1] * v1[1]) + (bi_tangent[2] * v1[2])) * inv_bi_vec2;
							float v3_ = ((bi_tangent[0] * v2[0]) + (bi_tangent[1] * v2[1]) + (bi_tangent[2] * v2[2])) * inv_bi_vec2;

							// Corners that project outside the parallelogram spanned by vec1 and
							// vec2 are clamped into 0..1, so their UVs stay inside the tile's
							// atlas cell.
							if(u1 < 0) {
								u1 = 0;
							}
							if(u1 > 1) {
								u1 = 1;
							}
							if(u2 < 0) {
								u2 = 0;
							}
							if(u2 > 1) {
								u2 = 1;
							}
							if(u3 < 0) {
								u3 = 0;
							}
							if(u3 > 1) {
								u3 = 1;
							}
							if(v1_ < 0) {
								v1_ = 0;
							}
							if(v1_ > 1) {
								v1_ = 1;
							}
							if(v2_ < 0) {
								v2_ = 0;
							}
							if(v2_ > 1) {
								v2_ = 1;
							}
							if(v3_ < 0) {
								v3_ = 0;
							}
							if(v3_ > 1) {
								v3_ = 1;
							}
							addUV(atlas, texture, u1, 1.0f - v1_, u2, 1.0f - v2_, u3, 1.0f - v3_, true);
							hasTexture = true;
						}
					}

				}
			}
		}

		// Flipping switches each buffer from writing to reading, so the upload covers exactly the
		// data written above.
		vertexBuffer.flip();
		colorBuffer.flip();
		uvBuffer.flip();

		int vertexHandle = 0;
		int colorHandle = 0;
		int uvHandle = 0;

		if(vbo == null) {
			// Three handles when any triangle got UVs, two otherwise; uvHandle then stays 0.
			int handleCount = hasTexture ? 3 : 2;
			int[] handles = GLBufferManager.genBuffers(handleCount);
			vertexHandle = handles[0];
			colorHandle = handles[1];
			if(hasTexture)
				uvHandle = handles[2];
		}
		else {
			vertexHandle = vbo.getVertexHandle();
			colorHandle	= vbo.getColorHandle();
			uvHandle = vbo.getUvHandle();
		}
		//----Write Handles----
		writeHandles(vbo, vbo == null, vertexHandle, colorHandle, uvHandle, hasTexture, GL15.GL_STATIC_DRAW);

		// Closes the last run, so every build ends with a mapping, even one with a count of 0; its
		// GL texture is chosen from the last triangle's texture.
		int glTexture = 0;
		if(texture <= 0) {
			glTexture = 0;
		}
		else {
			glTexture = atlas.getGlTexture();
		}
		textureMappings.add(new int[] {glTexture, trianglesCounted});
		trianglesCounted = 0;

		GraphicsDisplay.getInstance().exitOnGLError("error in loadAtlasFloor("+floorHash+", "+vertexHandle+", "+colorHandle+")");

		if(vbo == null) {
			// The new VBO is cached under floorHash, so the next call for this block returns it at
			// the lookup above.
			vbo = new ModelVBO(group_x, group_y, true);
			vbo.isTextureID = false;
			Cache.addFloorVBO(floorHash, vbo);
		}

		vbo.update(vertexHandle, colorHandle, uvHandle, totalTrianglesCounted, floorHash, false, -1, false, textureMappings, 0);

		// totalTrianglesCounted is a field, so it must be zeroed here or the next floor would add
		// to this floor's count.
		totalTrianglesCounted = 0;

		return vbo;
	}

	/**
	 * Frees every area's cached VBOs and empties both maps, including any removals still queued.
	 */
	public void clearMapDecorations() {
		for(Entry<Long, DrawableArea> entry : mapDecoration.entrySet()) {
			clearArea(entry.getKey(), entry.getValue());
		}
		mapDecoration.clear();
		mapDecorationRemovals.clear();
	}

	/**
	 * Drops the area's combined VBO, which is cached under the area hash, then each member model's
	 * own cache entry, before clearing the area.
	 */
	private void clearArea(long hash, DrawableArea area) {
		Cache.clearModel(hash);
		for(DrawableModel model : area.getModels()) {
			Cache.clearModel(model.getModelUid());
			model.clear();
		}
		area.clear();
	}

	/**
	 * Runs each frame: sets the buffer budgets, decides for every area whether it is drawn,
	 * rebuilt or queued for removal, and then applies the removals.
	 */
	public void organizeMapDecorations() {

		modelBuffersCreated = 0;
		floorBuffersCreated = 0;
		multiModelBuffersCreated = 0;

		// While a map or its objects are loading, the model and floor budgets are halved, giving
		// 21 and 10 instead of 42 and 20.
		boolean busy = Client.mapLoader != null || Client.processMapLoading || (Client.objectManager != null && !Client.objectManager.areAllObjectsLoaded());
		maxModelBuffersPerFrame = busy ? 21 : 42;
		maxFloorBuffersPerFrame = busy ? 10 : 20;
		maxMultiModelBuffersPerFrame = GraphicsDisplay.multiModelBuffers ? 3 : 6;

		long time = System.currentTimeMillis();

		int multiBases = 0;

		for(Entry<Long, DrawableArea> entry : mapDecoration.entrySet()) { //Organize models into buffer sets for combining and culling
			long key = entry.getKey();
			DrawableArea area = entry.getValue();
			boolean renderState = true;

			ModelVBO _vbo = Cache.getModelVBOs().get(key);

			int size = area.getModels().size();

			// An area not yet seen still gets shadows, but only when it already has a VBO and lies
			// within 20 tiles; its tile position includes the DX and DY offsets divided by 128.
			if(Client.useShadows && (!area.isOneSeen() && !Client.forceOneHeightOnly && !Client.forceLowerHeightOnly)) { //Add shadows for this area!
				int d = Client.distanceToMeLocal(area.getX()+1+(area.getDX() / 128), area.getY()+1+(area.getDY() / 128));							 		
				if(_vbo != null && d <= 20)
					VBOManager.addModelShadow(key, area.getDX(), area.getDY(), 0, 0, 0, 0, _vbo, 0f, 0f, 0f);
			}

			// Areas that are unseen, empty or marked for clearing are not drawn this frame.
			if(!area.isOneSeen() || area.getModels().size() <= 0) {
				renderState = false;
			}
			if(_vbo != null && area.getModels().size() != area.getLastAmount()) {
				area.update(time);
			}
			if(area.mustClear()) {
				renderState = false;
			}

			// Areas that are not drawn are queued if they are marked for clearing, outside the
			// local area, or farther than viewDistance / 2 + 8 (33 for a view distance of 50);
			// during map loading only the clearing test applies.
			if(!renderState) {
				if(area.mustClear()) {
					mapDecorationRemovals.put(key, area);
				}
				if(Client.mapLoader != null || Client.processMapLoading) {
					continue;
				}
				if(!Client.inLocalArea(area.getWorldX(), area.getWorldY())) {
					mapDecorationRemovals.put(key, area);
				}
				if(Client.distanceToMe(area.getWorldX(), area.getWorldY()) > (WorldController.viewDistance / 2) + 8) {
					mapDecorationRemovals.put(key, area);
					continue;
				}
				continue;
			}

			// Resets the shared buffers and atlas tracking, so this area's models are written into
			// empty buffers.
			clearBuffers();
			clearValues(false, null);
			totalTrianglesCounted = 0;
			int triangles = 0;
			boolean lastModel = false;

			int m = 0;

			area.setLastSeen(time);

			// Rebuilds only when the VBO is missing or the area needs an update, and more than 500
			// ms have passed; updated at 1000 and checked at 1400, the area is skipped.
			boolean updatedOrMissing = (_vbo == null || area.requiresUpdate()) && (time - area.getLastUpdate()) > 500;
			if(updatedOrMissing) { //Group models & add them to their respective areas

				// At most 5000 areas are rebuilt per call; an area past the cap skips drawing this
				// frame.
				if(multiBases++ >= 5000) {
					continue;
				}

				textureMappings = new LinkedList<int[]>();
				// Every model is loaded with the area key as preHash and cached = false, so all of
				// them append to the same buffers and the same textureMappings; only the last one
				// has writeBuffers true, which uploads all triangles at once.
				for(DrawableModel model : area.getModels()) {
					try {
						m++;
						if(m == size) {
							lastModel = true;
						}

						// Turns the model back to face 0 before its vertices are read; a model at
						// face 3 gets three 90° left turns, and setFace(0) keeps a later rebuild
						// from turning it again.
						int curFace = model.getModel().getFace();
						if(curFace != 0) {
							while(curFace-- > 0) {
								model.getModel().rotate90DegLeft();
							}
							model.getModel().setFace(0);
						}
						// triangles holds the count from before this model and is printed only if
						// an exception occurs.
						if(totalTrianglesCounted != 0) {
							triangles = totalTrianglesCounted;
						}
						_vbo = loadModel(model, false, key, lastModel, false);
						// After a GL error the area's models and cache entries are freed, the VBO
						// is flagged for clearing and the remaining models are skipped.
						if(GraphicsDisplay.getInstance().exitOnGLError("error in organizeMapDecorations("+key+", "+area.getModels().size()+")")) {									
							clearArea(key, area);
							if(_vbo != null) {
								_vbo.clear = true;
							}
							break;
						}
					} catch(Exception e) {
						System.err.println("triangles["+area+"]: "+triangles);
						System.err.println("update["+area+"]: "+area.getModels().size()+": "+area.getModels().toString().replaceAll("]], D", "]]\nD"));								
						area.getModels().clear();
						e.printStackTrace();
					}
				}
				area.updated(time);
			}

			area.drawn();

			if(_vbo == null) {
				continue;
			}

			_vbo.isAreaBuffer = true;

			VBOManager.addModel(key, area.getDX(), area.getDY(), 0, 0, 0, 0, _vbo, 0f, 0f, 0f);
			if(Client.useShadows)
				VBOManager.addModelShadow(key, area.getDX(), area.getDY(), 0, 0, 0, 0, _vbo, 0f, 0f, 0f);
		}

		// Removals are collected during the loop and applied here, because removing entries from a
		// HashMap while iterating over it throws ConcurrentModificationException.
		for(Entry<Long, DrawableArea> entry : mapDecorationRemovals.entrySet()) {
			clearArea(entry.getKey(), entry.getValue());
			mapDecoration.remove(entry.getKey());
		}											
		mapDecorationRemovals.clear();

		clearBuffers();
	}

	/**
	 * Moves every area by the opposite of the map shift; a zero shift changes nothing.
	 */
	public void updateMapDecorationOffsets(int deltaX, int deltaY) {
		if(deltaX == 0 && deltaY == 0) {
			return;
		}
		for(Entry<Long, DrawableArea> entry : mapDecoration.entrySet()) {
			entry.getValue().offsetMap(-deltaX, -deltaY);
		}
	}

	/**
	 * Snaps the model's position down to a multiple of AREA_RANGE, so nearby models share a key.
	 * The key packs the range above bit 54, the plane at bit 40, x at bit 20 and y at bit 1, so
	 * the fields do not overlap. Range 4, plane 0, x 4, y 8 gives (4 << 54) + (4 << 20) + 16; a
	 * change of range gives a new key.
	 */
	private static long hashPosition(DrawableModel model) {

		int baseX = Client.baseDX != 0 ? Client.baseDX : Client.baseOffsetX;
		int baseY = Client.baseDY != 0 ? Client.baseDY : Client.baseOffsetY;

		int x = (Client.baseX + (model.getX() + 1) - baseX) / AREA_RANGE * AREA_RANGE;
		int y = (Client.baseY + (model.getY() + 1) - baseY) / AREA_RANGE * AREA_RANGE;
		int z = model.getZ();
		int par = (z & 0xFF);

		return ((long) AREA_RANGE << 54) + ((long) (par & 0xFF) << 40) + ((long) (x & 0xFFFF) << 20) + ((y & 0xFFFF) << 1);
	}

	/**
	 * Reassigned by every addMapDecoration call: 8 with multi-model buffers and 4 without.
	 */
	private static int AREA_RANGE = 4;
	/**
	 * Areas keyed by hashPosition; mapDecorationRemovals holds areas waiting to be removed after
	 * iteration.
	 */
	private Map<Long, DrawableArea> mapDecoration = new HashMap<Long, DrawableArea>();
	private Map<Long, DrawableArea> mapDecorationRemovals = new HashMap<Long, DrawableArea>();

	private void addMapDecoration(DrawableModel model) {

		AREA_RANGE = GraphicsDisplay.multiModelBuffers ? 8 : 4;

		long posHash = hashPosition(model);

		DrawableArea area = mapDecoration.get(posHash);

		boolean busy = Client.mapLoader != null || Client.processMapLoading || (Client.objectManager != null && !Client.objectManager.areAllObjectsLoaded());

		// While loading, a model that is not already in its area is not added; an existing area
		// still records whether the model was seen.
		if(busy && (area == null || !area.containsModel(model))) {
			if(area != null) {
				area.drawableSeen(model.isSeen());
			}
			return;
		}

		// New areas count against the per-frame budget; past it, the model is not added on this
		// call.
		if(area == null) {
			if(multiModelBuffersCreated++ >= maxMultiModelBuffersPerFrame) {
				return;
			}
			// The area origin is the model's tile plus one on each axis, the same +1 that
			// hashPosition uses.
			area = new DrawableArea(posHash, model.getX()+1, model.getY()+1, model.getZ(), AREA_RANGE);
			mapDecoration.put(posHash, area);
		}

		area.drawableSeen(model.isSeen());
		area.addModel(model);
	}

	/**
	 * The ordinary entry point: cached, no preHash, and the buffers are uploaded.
	 */
	public ModelVBO loadModel(DrawableModel model, boolean perspective) {
		return loadModel(model, true, 0, true, perspective);
	}

	/**
	 * True with multi-model buffers on, for object type above 11, or for at most 200 triangles, so
	 * a 150-triangle model of type 10 qualifies.
	 */
	public boolean canBeMultiModelBuffered(DrawableModel model, int triangles, int height) {
		return GraphicsDisplay.multiModelBuffers || model.getObjectType() > 11 || triangles <= 200;
	}

	/**
	 * Writes the model's triangles into the shared buffers and, when writeBuffers is set, uploads
	 * them to a cached VBO. With a preHash, successive calls append to one buffer and share the
	 * atlas tracking, and the last call uploads the result.
	 */
	public ModelVBO loadModel(DrawableModel model, boolean cached, long preHash, boolean writeBuffers, boolean perspective) {
		Model _model = model.getModel();
		boolean rotate = model.isAdjustGround();
		boolean hasNoActions = model.hasNoActions();
		boolean preHash_set = preHash != 0;
		boolean animated = model.isAnimated();

		int entity_count = Client.playerCount + Client.npcCount;
		int distanceToPlayer = model.distanceToPlayer();

		if(_model.triangleCount < 1) {
			return null;
		}

		// Eligible static models go into an area and return null; organizeMapDecorations later
		// loads them with cached = false, which keeps this branch from running a second time.
		if(canBeMultiModelBuffered(model, _model.triangleCount, model.getZ()) && hasNoActions && cached && !animated && _model.bufferUpdatePossible) {
			addMapDecoration(model);
			return null;
		}

		// Areas cache under their key and single models under their own uid.
		long newUid = preHash == 0 ? model.getModelUid() : preHash;

		int objectID = model.getObjectId();
		ModelVBO vbo = null;

		int animCount = 0;
		int animation_id = 0;

		// Only cached loads clear the buffers; an area build must keep the triangles written by
		// the earlier models.
		if(cached) {
			clearBuffers();
			vbo = Cache.getModelVBOs().get(newUid);
		}
		boolean newBuffers = vbo == null;

		boolean uvsWritten = false;

		boolean animSpeedChanged = false;

		if(vbo != null && vbo.getTriangles() != _model.triangleCount && cached) {
			newBuffers = true;
		}
		// Animation progress is loopCycle % speed / speed, so loopCycle 250 with speed 400 gives
		// 0.625; a new value forces the UVs to be rewritten.
		if(vbo != null && Client.useAnimatedTextures && vbo.hasAnimatedTextures && !newBuffers) {

			animated = true;

			float animation = (Client.loopCycle % _model.textureAnimationSpeed) / (float) _model.textureAnimationSpeed;
			if(animation != vbo.lastAnimatedTextureProgress) {
				newBuffers = true;
				animSpeedChanged = true;
				vbo.lastAnimatedTextureProgress = animation;
			}
		}

		// A model whose buffers cannot be updated returns whatever is cached, which may be null.
		if(!_model.bufferUpdatePossible) {
			return vbo;
		}
		if(vbo != null && !animated && !newBuffers && writeBuffers) {
			return vbo;
		}
		// The && chain increments the budget counter only for uploads that are not animated and
		// not cached, which includes the last model of each area; with a limit of 42, the 43rd
		// such upload gets null and its triangle total is discarded.
		if(writeBuffers && !animated && !cached && modelBuffersCreated++ >= maxModelBuffersPerFrame) {
			totalTrianglesCounted = 0;
			return null;
		}

		boolean updateAtlasTextures = true;

		// With a preHash the tracking is left alone, so atlas runs continue across an area's
		// models.
		if(!preHash_set) {
			clearValues(false, null);
		}

		// A reused VBO keeps its mapping list; when no rebuild is needed, atlas tracking is turned
		// off so the stored runs stay valid.
		if(vbo != null) {
			textureMappings = vbo.getTextures();			
			if(newBuffers)
				textureMappings.clear();
			else 
				updateAtlasTextures = false;
		}
		else if(!preHash_set) {
			textureMappings = new LinkedList<int[]>();
		}

		// The area path looks up its existing VBO so its GL handles are reused, and always writes
		// UVs.
		if(!cached) {
			vbo = Cache.getModelVBOs().get(newUid);
			newBuffers = true;
		}

		boolean transparencyCheck = false;
		totalTrianglesCounted += _model.triangleCount;
		for(int t = 0; t < _model.triangleCount; t++) {
			int _type = _model.drawTypes == null || t >= _model.drawTypes.length ? 0 : (_model.drawTypes[t] & 0xff);
			int c1 = 0;
			int c2 = 0;
			int c3 = 0;

			// Stored values are transparency, so a value of 125 gives alpha 130; a model without
			// alpha values is opaque, and any alpha below 255 marks the VBO as transparent.
			int c_a = _model.triangleAlphaValues == null || t >= _model.triangleAlphaValues.length ? 255 : 255 - _model.triangleAlphaValues[t];
			if(c_a > 255) {
				c_a = 255;
			}
			if(c_a < 255) {
				transparencyCheck = true;
			}

			int p1 = _model.triangleVertexA[t];
			int p2 = _model.triangleVertexB[t];
			int p3 = _model.triangleVertexC[t];

			// Perspective vertices come from the shared static pool instead of this model's own
			// getters.
			float x1 = perspective ? Model.vertexPerspectiveX[Model.DEFAULT_POOL][p1] : _model.getVertexX(p1);
			float y1 = perspective ? Model.vertexPerspectiveY[Model.DEFAULT_POOL][p1] : _model.getVertexY(p1);
			float z1 = perspective ? Model.vertexPerspectiveZ[Model.DEFAULT_POOL][p1] : _model.getVertexZ(p1);

			float x2 = perspective ? Model.vertexPerspectiveX[Model.DEFAULT_POOL][p2] : _model.getVertexX(p2);
			float y2 = perspective ? Model.vertexPerspectiveY[Model.DEFAULT_POOL][p2] : _model.getVertexY(p2);
			float z2 = perspective ? Model.vertexPerspectiveZ[Model.DEFAULT_POOL][p2] : _model.getVertexZ(p2);

			float x3 = perspective ? Model.vertexPerspectiveX[Model.DEFAULT_POOL][p3] : _model.getVertexX(p3);
			float y3 = perspective ? Model.vertexPerspectiveY[Model.DEFAULT_POOL][p3] : _model.getVertexY(p3);
			float z3 = perspective ? Model.vertexPerspectiveZ[Model.DEFAULT_POOL][p3] : _model.getVertexZ(p3);

			if(_model.requiresGroundAdjustment) {
				y1 = _model.getAdjustedY(p1);
				y2 = _model.getAdjustedY(p2);
				y3 = _model.getAdjustedY(p3);
			}

			// The translation's Z is added to y and its Y to z, because y is the vertical axis
			// here.
			if(model.getCoords() != null) {
				x1 += model.getCoords().getTranslateX();
				x2 += model.getCoords().getTranslateX();
				x3 += model.getCoords().getTranslateX();

				y1 += model.getCoords().getTranslateZ();
				y2 += model.getCoords().getTranslateZ();
				y3 += model.getCoords().getTranslateZ();

				z1 += model.getCoords().getTranslateY();
				z2 += model.getCoords().getTranslateY();
				z3 += model.getCoords().getTranslateY();
			}

			int dx = model.getOffsetX();
			int dy = model.getOffsetY();

			if(dx != 0 || dy != 0) {

				x1 -= dx;
				x2 -= dx;
				x3 -= dx;

				z1 -= dy;
				z2 -= dy;
				z3 -= dy;

			}

			int color_type = 0;

			int hsl1;
			// Per-vertex colours when colorValues1 exists, one flat colour otherwise; a second or
			// third colour of 0 or 1 falls back to the first.
			if(_model.colorValues1 != null) {
				c1 = Rasterizer.hsl2rgb[_model.colorValues1[t]];
				c2 = Rasterizer.hsl2rgb[_model.colorValues2[t]];
				c3 = Rasterizer.hsl2rgb[_model.colorValues3[t]];

				hsl1 = _model.colorValues1[t];							
				if(c2 <= 1) {
					c2 = c1;
				}
				if(c3 <= 1) {
					c3 = c1;
				}
			}
			else {
				c1 = Rasterizer.hsl2rgb[ _model.colorValues[t] ];
				c2 = c1;
				c3 = c1;
				hsl1 = _model.colorValues[t];
			}

			// Only triangles whose alpha is exactly 130 are checked, so these colours keep their
			// alpha at any other value.
			if(c_a == 130 && (hsl1 >= 32798 && hsl1 <= 32870)) { //make these colours fully transparent
				if(hsl1 == 32863) {
					c_a = 0;
				}												
				else if(hsl1 == 32829) {
					c_a = 0;
				}												
				else if(hsl1 == 32817) {
					c_a = 0;
				}												
				else if(hsl1 == 32864) {
					c_a = 0;
				}									
				else if(hsl1 == 32800) {
					c_a = 0;
				}									
				else if(hsl1 == 32858) {
					c_a = 0;
				}									
				else if(hsl1 == 32822) {
					c_a = 0;
				}									
				else if(hsl1 == 32798) {
					c_a = 0;
				}									
			}

			// Priority-0 triangles are moved by 0.05: y and z go up by 0.05 and x goes down by
			// 0.05; other priorities are not moved.
			if(_model.trianglePriorities != null) {
				int priority = _model.trianglePriorities[t];
				float priority_decrease = 0.0f;
				if(priority == 0) {
					priority_decrease = -0.05f;
				}
				y1 -= priority_decrease;
				y2 -= priority_decrease;
				y3 -= priority_decrease;

				x1 += priority_decrease;
				x2 += priority_decrease;
				x3 += priority_decrease;

				z1 -= priority_decrease;
				z2 -= priority_decrease;
				z3 -= priority_decrease;
			}

			boolean brighten = false;

			texture = _model.getTexture(t);

			// An id below -1 marks a brightened triangle and is made positive, so -40 becomes
			// texture 40 with brightening.
			if(texture < -1) {
				brighten = true;
				texture *= -1;
			}
			if(texture == 922) {
				// 922 keeps its texture
			}
			else if(texture == 970) {
				texture = -1;
			}
			else if(texture == 65) {
				texture = -1;
			}

			// Same run logic as the floor, but a closed run always records the outgoing atlas's GL
			// texture.
			if(updateAtlasTextures && (texture != lastTexture || atlas == null)) {

				if(atlas == null) {
					atlas = Cache.modelTextureAtlas128.addTexture(false, texture);
				}

				TextureAtlas newAtlas =	Cache.modelTextureAtlas128.addTexture(false, texture);

				if(newAtlas.getAtlasListId() != atlas.getAtlasListId()) {

					int glTexture = atlas.getGlTexture();
					textureMappings.add(new int[] {glTexture, trianglesCounted});

					trianglesCounted = 0;
					atlas = newAtlas;

				}
				lastTexture = texture;
			}

			trianglesCounted++;

			// Brightened triangles take a flat grey that depends on brightness: 0.85 gives
			// 0xBBBBBB, and anything below 0.7 gives 0xFFFFFF.
			if(brighten && texture != -1) {
				double b = Rasterizer.getBrightness();
				int fullBright = 0xFFFFFF;
				if(b >= 0.9) {
					fullBright = 0x999999;
				}
				else if(b >= 0.8) {
					fullBright = 0xBBBBBB;
				}
				else if(b >= 0.7) {
					fullBright = 0xDDDDDD;
				}
				else if(b >= 0.6) {
					fullBright = 0xFFFFFF;
				}
				c1 = c2 = c3 = fullBright;			
			}

			if(_model.trianglePriorities != null) {
				int priority = _model.trianglePriorities[t];
				int orientation = 0;
				float depthAdjust = orientation == 1 ? 1 : -1; 
				if(priority == 0) {
					depthAdjust = 0;
				}
			}

			int c1r = (c1 >> 16) & 0xFF;
			int c1g = (c1 >> 8) & 0xFF;
			int c1b = (c1 >> 0) & 0xFF;
			int c1a = c_a; //Alpha..

			int c2r = (c2 >> 16) & 0xFF;
			int c2g = (c2 >> 8) & 0xFF;
			int c2b = (c2 >> 0) & 0xFF;							
			int c2a = c_a; //Alpha..					

			int c3r = (c3 >> 16) & 0xFF;
			int c3g = (c3 >> 8) & 0xFF;
			int c3b = (c3 >> 0) & 0xFF;							
			int c3a = c_a; //Alpha..

			vertexBuffer.put(x1); vertexBuffer.put(y1); vertexBuffer.put(z1); 
			vertexBuffer.put(x2); vertexBuffer.put(y2); vertexBuffer.put(z2);
			vertexBuffer.put(x3); vertexBuffer.put(y3); vertexBuffer.put(z3);

			colorBuffer.put((byte)c1r); colorBuffer.put((byte)c1g); colorBuffer.put((byte)c1b); colorBuffer.put((byte)c1a);
			colorBuffer.put((byte)c2r); colorBuffer.put((byte)c2g); colorBuffer.put((byte)c2b); colorBuffer.put((byte)c2a);
			colorBuffer.put((byte)c3r); colorBuffer.put((byte)c3g); colorBuffer.put((byte)c3b); colorBuffer.put((byte)c3a);

			if(texture > 0 && ModelConfig.animatedTexture[texture]) {
				animCount++;
				animation_id = texture;
			}

			// Vertices and colours are written on every call, but UVs only when buffers are
			// rebuilt.
			if(newBuffers) {
				uvsWritten = true;

				if(_model.uv != null && texture > 0) {
					float u1 = _model.uv[t][0];
					float v1 = _model.uv[t][1];
					float u2 = _model.uv[t][2];
					float v2 = _model.uv[t][3];
					float u3 = _model.uv[t][4];
					float v3 = _model.uv[t][5];
					if(ModelConfig.animatedTexture[texture] && animSpeedChanged) {
						float animation = (Client.loopCycle % _model.textureAnimationSpeed) / (float) _model.textureAnimationSpeed;

						// Texture 17 scrolls v and divides by the largest value, so (0.2, 0.5,
						// 0.8) plus 0.25 becomes (0.45, 0.75, 1.05) and then about (0.43, 0.71,
						// 1.0); other animated textures shift u by the progress.
						if(texture == 17) {
							float _v1 = v1 + animation;
							float _v2 = v2 + animation;
							float _v3 = v3 + animation;

							float max = max(_v1, _v2, _v3);

							v1 = (_v1) / max;
							v2 = (_v2) / max;
							v3 = (_v3) / max;

						}
						else {
							u1 -= animation;
							u2 -= animation;
							u3 -= animation;
						}
					}

					addUV(atlas, texture, u1, v1, u2, v2, u3, v3, false);
				}
				else {
					// For untextured triangles these fixed coordinates are inset to 0.25 or 0.75
					// by clamp.
					addUV(atlas, texture, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, false); //Default texture coords
				}
			}
		}

		// With writeBuffers false, as for an area's earlier models, the data stays in the buffers
		// for the next call.
		if(writeBuffers) {

			vertexBuffer.flip();
			colorBuffer.flip();
			uvBuffer.flip();

			int usage = GL15.GL_STATIC_DRAW;
			if(animated) {
				usage = GL15.GL_DYNAMIC_DRAW;
			}

			int vertexHandle = 0;
			int colorHandle = 0;
			int uvHandle = 0;

			if(vbo == null) {
				int handleCount = uvsWritten ? 3 : 2;
				int[] handles = GLBufferManager.genBuffers(handleCount);
				vertexHandle = handles[0];
				colorHandle = handles[1];
				if(uvsWritten)
					uvHandle = handles[2];
			}
			else {
				vertexHandle = vbo.getVertexHandle();
				colorHandle = vbo.getColorHandle();
				uvHandle = vbo.getUvHandle();
			}
			//----Write Handles----
			if(writeBuffers) {
				writeHandles(vbo, vbo == null, vertexHandle, colorHandle, uvHandle, newBuffers, uvsWritten, true, usage, cached);
			}

			// The GL error check runs only for cached loads; area builds check for errors in
			// organizeMapDecorations.
			if(cached && GraphicsDisplay.getInstance().exitOnGLError("error in loadAtlasModel("+newUid+", "+vertexHandle+", "+colorHandle+", "+uvHandle+", "+uvsWritten+")")) {
				return null;
			}

			int glTexture = 0;
			if(updateAtlasTextures) {
				glTexture = atlas.getGlTexture();
				textureMappings.add(new int[] {glTexture, trianglesCounted});
				trianglesCounted = 0;
			}

			if(vbo == null) {						
				vbo = new ModelVBO(model.getX(), model.getY(), model.hasPositionHash());
				Cache.addModelVBO(newUid, vbo);
			}

			// Mappings are passed only when atlas tracking ran and UVs were written, otherwise
			// null.
			vbo.update(vertexHandle, colorHandle, uvHandle, totalTrianglesCounted, newUid, animated, objectID, transparencyCheck, updateAtlasTextures && uvsWritten ? textureMappings : null, 0);
			vbo.isTextureID = false;	

			totalTrianglesCounted = 0;

		}

		// More than five animated triangles flag the VBO; the speed set here, 100 for texture 17
		// and 400 otherwise, is the divisor in the progress formula.
		if(animCount > 5 && vbo != null) {
			vbo.hasAnimatedTextures = true;

			if(animation_id == 17) {
				_model.textureAnimationSpeed = 100;
			}
			else {
				_model.textureAnimationSpeed = 400;
			}
		}

		return vbo;
	}

	/**
	 * Starts from 0, so the result is never below 0 and only positive elements can raise it.
	 */
	public static float max(float... elements) {
		float x = 0;
		for(float el : elements) {
			if(el > x) {
				x = el;
			}
		}
		return x;
	}

	private static float roundUV(float uv) {
		if(uv >= 0 && uv <= 1) {
			return uv;
		}
		float deltaUV = uv < 0 ? (uv * -1) : uv;
		return deltaUV - ((int) deltaUV);
	}

	private static float[] normals(float x1, float y1, float z1, float x2, float y2, float z2) {
		float m_cross_r = (y1 * z2) - (z1 * y2);
		float m_cross_i = (z1 * x2) - (x1 * z2);
		float m_cross_j = (x1 * y2) - (y1 * x2);
		float a_ =  (float) Math.sqrt( (m_cross_r * m_cross_r) + (m_cross_i * m_cross_i) + (m_cross_j * m_cross_j));
		return new float[]{m_cross_r, m_cross_i, m_cross_j, a_};
	}


}
