/*
 * Turns ground regions and models into vertex, colour and texture-coordinate data for OpenGL
 * buffers, and caches the result as ModelVBO objects. loadFloor walks a region twice. Its first
 * pass feeds tile corner colours into colorIntersections through putColor, and its second pass
 * reads them back through getSmoothedColor while writing triangles, so a corner's colours must be
 * stored before that corner is smoothed. Both loadFloor and loadModel repeat their geometry pass
 * once per texture, write only triangles of one texture in each pass, and record each run as a
 * {texture, count} pair, with textureLoaded marking the ids already written. The inherited vertex,
 * colour and UV buffers are cleared at the start of each build and flipped before the handles are
 * written, while colorIntersections persists across calls until clearColors.
 */
package com.taldafen.client.view.opengl.gl15.model.simple;

import com.taldafen.client.model.Model;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.model.texture.TextureDef;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;
import com.taldafen.client.view.opengl.gl15.model.AssetLoader;
import com.taldafen.client.view.opengl.gl15.model.ModelConfig;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.model.DrawableModel;
import com.taldafen.client.view.opengl.util.Cache;
import com.taldafen.client.view.opengl.util.GLBufferManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL15;

/**
 * Fills the vertexBuffer, colorBuffer and uvBuffer inherited from AssetLoader, so one instance
 * builds a single floor or model at a time. A build that starts clears whatever an earlier build
 * left in those buffers.
 */
public class ModelLoader extends AssetLoader {
    
    /**
     * Set to true by every loadFloor call that gets past the heights check, cache hits included,
     * and set back to false only by clearColors.
     */
    public boolean colorsLoaded = false;
    
    /**
     * Ground corner colours keyed by hashPos. putColor fills it in loadFloor's first pass and
     * getSmoothedColor averages it in the second pass. loadFloor never empties it, so corners
     * shared by neighbouring regions collect colours from every region whose first pass has run,
     * until clearColors is called.
     */
    private Map<Long, List<Integer>> colorIntersections;
    
    /**
     * Texture ids whose triangles are already in the buffers for the current build. loadFloor and
     * loadModel clear it before each build.
     */
    private List<Integer> textureLoaded;
    
    public ModelLoader() {
        colorIntersections = new HashMap<Long, List<Integer>>();
        textureLoaded = new LinkedList<Integer>();
    }
    
    /**
     * Packs the region origin into one int cache key. Example: plane 1, startX 8, startY 16 gives
     * 16<<24 + 1<<16 + 8<<8 = 268435456 + 65536 + 2048 = 268503040. startX must stay below 256 and
     * plane below 256 for the fields not to overlap, and starts below 104 keep startY<<24
     * positive.
     */
    private static int floorHash(int plane, int startX, int startY) {
        return (startY << 24) + (plane << 16) + (startX << 8);
    }
    
    /**
     * Key for one corner in world units. Example: x 256, y 384, plane 0 gives 384*65536 + 256 =
     * 25166080. x must stay below 65536 or it spills into the y bits. Tile corners reach at most
     * 104*128 = 13312, which fits.
     */
    private long hashPos(int x, int y, int plane) {
        return ((long) plane << 50) + ((long) (y / 1) << 16) + (long) (x / 1);
    }
    
    /**
     * Only faces with the default ground texture or with no texture (-1) take part in colour
     * smoothing.
     */
    private boolean smoothenTexture(int texture) {
        return texture == Rasterizer.DEFAULT_GROUND_TEXTURE || texture == -1;
    }
    
    /**
     * Adds one colour to the list at a corner. Nothing is stored when smoothing is off, when the
     * texture is not smoothed, or when the colour is one of the four listed values. Those four
     * values therefore never enter any average.
     */
    private void putColor(int x, int y, int plane, int color, int texture) {
        if (!Rasterizer.smoothGround) return;
        if (!smoothenTexture(texture)) return;
        if (color == 0xBDF3CF || color == 0xB1EBC3 || color == 0xA4E4B8 || color == 0x98DCAD) return;
        long hashPos = hashPos(x, y, plane);
        List<Integer> list = colorIntersections.get(hashPos);
        // Lists are created on first use and get a colour straight away, so every list in the map
        // holds at least one colour until clearColors runs.
        if (list == null) {
            list = new LinkedList<Integer>();
            colorIntersections.put(hashPos, list);
        }
        list.add(color);
    }
    
    /**
     * The coordinates are truncated to ints, so they must match the integer corner positions that
     * putColor stored. A corner with no stored colours returns defaultColor unchanged.
     */
    public int getSmoothedColor(float x, float y, int plane, int defaultColor) {
        long hashPos = hashPos((int)x, (int)y, plane);
        List<Integer> list = colorIntersections.get(hashPos);
        if (list == null) return defaultColor;
        
        float red = 0.0f, green = 0.0f, blue = 0.0f;
        // The count is never zero here, because a list is only put in the map together with its
        // first colour.
        float count = list.size();
        for (Integer integer : list) {
            red += ((integer >> 16) & 0xFF);
            green += ((integer >> 8) & 0xFF);
            blue += (integer & 0xFF);
        }
        // Each channel is averaged separately and rounded. Example: 0x102030 and 0x304050 average
        // to red (16+48)/2=32, green (32+64)/2=48 and blue (48+80)/2=64, which gives 0x203040.
        return (Math.round(red / count) << 16) + (Math.round(green / count) << 8) + Math.round(blue / count);
    }
    
    
    /**
     * Empties each list before dropping the map, so any list still held by a caller of the map is
     * emptied too. colorsLoaded is reset so the flag matches the empty map.
     */
    public void clearColors() {
        for (Map.Entry<Long, List<Integer>> entry : colorIntersections.entrySet()) {
            entry.getValue().clear();
        }
        colorIntersections.clear();
        colorsLoaded = false;
    }
    
    /**
     * Builds the floor model of a square region of the given plane and stores it in the cache.
     * The first pass collects the corner colours used for ground smoothing, the second pass
     * fills the buffers, grouping the triangles by texture.
     * 
     * @param plane map level
     * @param controller the world holding the ground tiles and heights
     * @param startX
     *            the western-most tile of the region
     * @param startY
     *            the southern-most tile of the region
     * @param size
     *            the number of tiles per side, clamped to the 104 tile map edge
     * @param smartLoad
     *            if true only the smoothing colours are collected and null is returned
     * @return the cached or newly built {@link ModelVBO}, or null if there is nothing to draw
     */
    public ModelVBO loadFloor(int plane, WorldController controller, int startX, final int startY, int size, boolean smartLoad) {
        // Returns before any state changes, so textureLoaded, the buffers and colorsLoaded keep
        // their earlier values.
        if (controller.getHeights() == null) {
            System.err.println("[ModelLoader]: heights null");
            return null;
        }
        
        // The build state is cleared before the cache lookup, so even a cache hit leaves the
        // buffers empty.
        textureLoaded.clear();
        clearBuffers();
        
        colorsLoaded = true;
        
        //caching calculations
        long hash = floorHash(plane, startX, startY);
        // A cached region returns at once, without the first pass. A smartLoad call on a cached
        // region therefore adds no colours and returns the cached object instead of null.
        ModelVBO vbo = Cache.getFloorVBOs().get(hash);
        if (vbo != null) {
            return vbo;
        }
        
        // The ground grid is indexed [x][y], where y is the tile row that becomes the Z axis
        // below.
        Ground[][] grounds = controller.groundArray[plane];

        // The region is clamped at tile 104. Example: startX 96 with size 16 ends at 104, not at
        // 112, so only 8 columns are built.
        int endX = startX + size;
        if (endX > 104) {
            endX = 104;
        }
        int endY = startY + size;
        if (endY > 104) {
            endY = 104;
        }

        //-------------------------------------------------------------First floor generation
        int vertcount = 0;
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                // Layer 0 is the tile itself and layer 1 is its subGround. A missing tile or
                // subGround ends the layers for that position.
                for (int ground = 0; ground < 2; ground++) {
                    Ground groundTile = grounds[x][y];
                    if (groundTile == null) {//if ground not exist then stop last plane
                        break;
                    }
                    if (ground == 1) {
                        groundTile = groundTile.subGround;
                    }
                    if (groundTile == null) {
                        break;
                    }
                    
                    if (groundTile.squareTile != null) {
                        
                        SquareTile squareTile = groundTile.squareTile;
                        // All four corner colours must lie in 0..0xffff to index hsl2rgb.
                        // Otherwise the continue skips the rest of this layer, including its cut
                        // tile.
                        if (squareTile.colorTL > 0xffff || squareTile.colorBL > 0xffff || squareTile.colorTR > 0xffff
                                || squareTile.colorBR > 0xffff || squareTile.colorTL < 0 || squareTile.colorBL < 0
                                || squareTile.colorTR < 0 || squareTile.colorBR < 0) {
                            continue;
                        }
                        
                        vertcount += 2;

                        // Tiles are 128 world units wide. Example: tile x 3 spans 384 to 512.
                        int adjTileX = x << 7;
                        int adjTileY = y << 7;
                        int minX = adjTileX;
                        int maxX = adjTileX + 128;
                        int minZ = adjTileY;
                        int maxZ = adjTileY + 128;
                        
                        // Square tile colours are stored without scaleRGB, while cut tile colours
                        // below are stored after scaleRGB.
                        putColor(minX, minZ, plane,
                                Rasterizer.hsl2rgb[squareTile.colorBL & 0xffff], squareTile.groundTexture);
                        putColor(minX, maxZ, plane,
                                Rasterizer.hsl2rgb[squareTile.colorTL & 0xffff], squareTile.groundTexture);
                        putColor(maxX, minZ, plane,
                                Rasterizer.hsl2rgb[squareTile.colorBR & 0xffff], squareTile.groundTexture);
                        putColor(maxX, maxZ, plane,
                                Rasterizer.hsl2rgb[squareTile.colorTR & 0xffff], squareTile.groundTexture);
                    }

                    if (groundTile.cutTile != null) {//check if cutTile exist
                        CutTile cutTile = groundTile.cutTile;
                        
                        for (int face = 0; face < cutTile.trianglePoints1.length; face++) {
                            // Out-of-range faces only lower vertcount here. Their colours are
                            // still masked with 0xffff and may still be stored by putColor below.
                            if (cutTile.color1[face] > 0xffff || cutTile.color2[face] > 0xffff || cutTile.color3[face] > 0xffff) {
                                vertcount--;
                            } else if (cutTile.color1[face] < 0 || cutTile.color2[face] < 0 || cutTile.color3[face] < 0) {
                                vertcount--;
                            }
                            
                            // A null groundTextures array means no texture (-1) for every face,
                            // which smoothenTexture accepts.
                            int texture = cutTile.groundTextures == null ? -1 : cutTile.groundTextures[face];
                            
                            // The cut tile colours are brightened by scaleRGB before they are
                            // stored, because cutTile is true and animated is false.
                            int color1 = scaleRGB(Rasterizer.hsl2rgb[cutTile.color1[face] & 0xffff], false, true);
                            int color2 = scaleRGB(Rasterizer.hsl2rgb[cutTile.color2[face] & 0xffff], false, true);
                            int color3 = scaleRGB(Rasterizer.hsl2rgb[cutTile.color3[face] & 0xffff], false, true);

                            int i = cutTile.trianglePoints1[face];
                            int j = cutTile.trianglePoints2[face];
                            int k = cutTile.trianglePoints3[face];

                            int x1 = cutTile.verticesX[i];
                            int y1 = cutTile.verticesY[i];
                            int z1 = cutTile.verticesZ[i];

                            int x2 = cutTile.verticesX[j];
                            int y2 = cutTile.verticesY[j];
                            int z2 = cutTile.verticesZ[j];

                            int y3 = cutTile.verticesY[k];

                            int x3 = cutTile.verticesX[k];
                            int z3 = cutTile.verticesZ[k];

                            // A cut tile whose color field is 0 adds no smoothing colours. Its
                            // corners then keep their own colour unless other tiles stored colours
                            // at the same positions.
                            if (cutTile.color != 0) {                                
                                putColor(x1, z1, plane, color1, texture);
                                putColor(x2, z2, plane, color2, texture);
                                putColor(x3, z3, plane, color3, texture);
                            }
                        }
                        vertcount += groundTile.cutTile.verticesX.length;
                    }
                }
            }
        }
        
        // smartLoad stops after the colour pass. Calling it over neighbouring regions before their
        // full builds lets shared corners average colours from both sides.
        if (smartLoad) {
            return null;
        }
        
        // Nothing valid was found, so no GL buffers are created and nothing is cached.
        if (vertcount <= 0) {
            return null;
        }
        
        // Set only once a triangle with texture coordinates has been written. It decides whether a
        // third buffer handle is generated.
        boolean uv = false;

        // Each pass writes only the triangles whose texture matches the first unwritten texture it
        // meets. Any other texture sets change, which forces another pass. Example: faces textured
        // 7, 9, 7 are written as the run of two 7s in pass one, and the 9 is written in pass two.
        boolean change = true;
        boolean loadTex = false;
        int pass = 0;
        int texture = -1;
        int index = 0;
        
        // Each entry is {texture id, triangle count} for one run, in the order the runs sit in the
        // buffers.
        List<int[]> list = new LinkedList<int[]>();
        while (change) {
            change = false;
            pass++;

            if (pass != 1)
            {
              list.add(new int[] { texture, index });
              textureLoaded.add(texture);
              index = 0;
            }
            
            // Cleared each pass, so the first unwritten texture met in the new pass becomes that
            // pass's texture.
            loadTex = false;
            
            //generate final floor
            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {

                    for (int ground = 0; ground < 2; ground++) {

                        Ground groundTile = grounds[x][y];
                        if (groundTile == null) {//if ground not exist then stop last plane
                            break;
                        }
                        if (ground == 1) {
                            groundTile = groundTile.subGround;
                        }
                        if (groundTile == null) {
                            break;
                        }
                        
                        SquareTile squareTile = groundTile.squareTile;
                        CutTile tile = null;
                        // The second slot is always null, so the loop below visits at most this
                        // layer's cut tile.
                        CutTile[] cutTiles = { groundTile.cutTile, tile };
                        
                        if (squareTile != null) {
                            int adjTileX = x << 7;
                            int adjTileY = y << 7;
                            float minX = adjTileX;
                            float maxX = adjTileX + 128;
                            float minZ = adjTileY;
                            float maxZ = adjTileY + 128;
                            
                            // The names do not follow the tile's corner names. TR holds the
                            // (minX,minZ) corner, TL (minX,maxZ), BR (maxX,minZ) and BL
                            // (maxX,maxZ). The heights and vertices below use the same mapping.
                            int topColorTR;
                            int topColorTL;
                            int topColorBL;
                            int topColorBR;
                            
                            // Smoothed colours are plain averages and are not passed through
                            // scaleRGB, unlike the else branch.
                            if (Rasterizer.smoothGround && smoothenTexture(squareTile.groundTexture)) {
                                topColorTR = getSmoothedColor(minX, minZ, plane,
                                        Rasterizer.hsl2rgb[squareTile.colorBL & 0xffff]);
                                topColorTL = getSmoothedColor(minX, maxZ, plane,
                                        Rasterizer.hsl2rgb[squareTile.colorTL & 0xffff]);
                                topColorBR = getSmoothedColor(maxX, minZ, plane,
                                        Rasterizer.hsl2rgb[squareTile.colorBR & 0xffff]);
                                topColorBL = getSmoothedColor(maxX, maxZ, plane,
                                        Rasterizer.hsl2rgb[squareTile.colorTR & 0xffff]);
                            } else {
                                topColorTR = scaleRGB(Rasterizer.hsl2rgb[squareTile.colorBL & 0xffff], false, true);
                                topColorTL = scaleRGB(Rasterizer.hsl2rgb[squareTile.colorTL & 0xffff], false, true);
                                topColorBR = scaleRGB(Rasterizer.hsl2rgb[squareTile.colorBR & 0xffff], false, true);
                                topColorBL = scaleRGB(Rasterizer.hsl2rgb[squareTile.colorTR & 0xffff], false, true);
                            }

                            if (squareTile.colorTL > 0xffff || squareTile.colorBL > 0xffff || squareTile.colorTR > 0xffff
                                    || squareTile.colorBR > 0xffff || squareTile.colorTL < 0 || squareTile.colorBL < 0
                                    || squareTile.colorTR < 0 || squareTile.colorBR < 0) {
                                // Invalid colours skip this layer for every pass. The continue
                                // also skips this layer's cut tile.
                                continue;
                            }
                            
                            // A missing texture falls back to the default ground texture. With
                            // ground textures off, every tile maps to -1, so all square tiles form
                            // one run.
                            int texId = squareTile.groundTexture;
                            if (texId == -1) {
                                texId = Rasterizer.DEFAULT_GROUND_TEXTURE;
                            }
                            if (!Rasterizer.groundTextured) {
                                texId = -1;
                            }
                            int level = plane;
                            if (ground == 0) {
                                if (groundTile.subGround != null) {
                                    if (level < 3) {
                                        level++;
                                    }
                                }
                            }

                            // groundHeight chooses the height level. Corners at x+1 and y+1
                            // require the heights array to reach one index past the last tile of
                            // the region.
                            int heightOverlay = groundTile.groundHeight;
                            float topHeightTL = controller.getHeights()[heightOverlay][x][y + 1];
                            float topHeightTR = controller.getHeights()[heightOverlay][x][y];
                            float topHeightBL = controller.getHeights()[heightOverlay][x + 1][y + 1];
                            float topHeightBR = controller.getHeights()[heightOverlay][x + 1][y];

                            // A different texture is left for a later pass. change makes sure that
                            // pass happens.
                            if (loadTex && texId != texture) {
                                change = true;
                                continue;
                            }
                            // Texture ids written in an earlier pass are skipped, so each triangle
                            // is written only once.
                            if (textureLoaded.indexOf(texId) != -1) {
                                continue;
                            }
                            texture = texId;
                            loadTex = true;
                            // index counts triangles, and a square tile adds two.
                            index += 2;

                            int tr = topColorTL >> 16 & 0xff;
                            int tg = topColorTL >> 8 & 0xff;
                            int tb = topColorTL >> 0 & 0xff;
                            int br = topColorTR >> 16 & 0xff;
                            int bg = topColorTR >> 8 & 0xff;
                            int bb = topColorTR >> 0 & 0xff;
                            int blr = topColorBL >> 16 & 0xff;
                            int blg = topColorBL >> 8 & 0xff;
                            int blb = topColorBL >> 0 & 0xff;
                            int tlr = topColorBR >> 16 & 0xff;
                            int tlg = topColorBR >> 8 & 0xff;
                            int tlb = topColorBR >> 0 & 0xff;

                             // Two triangles share the diagonal from (maxX,maxZ) to (minX,minZ).
                             // The first adds the (minX,maxZ) corner and the second adds the
                             // (maxX,minZ) corner.
                             vertexBuffer.put(maxX);
                             vertexBuffer.put(topHeightBL);
                             vertexBuffer.put(maxZ);
                            
                             vertexBuffer.put(minX);
                             vertexBuffer.put(topHeightTL);
                             vertexBuffer.put(maxZ);
                            
                             vertexBuffer.put(minX);
                             vertexBuffer.put(topHeightTR);
                             vertexBuffer.put(minZ);
                            
                             vertexBuffer.put(maxX);
                             vertexBuffer.put(topHeightBL);
                             vertexBuffer.put(maxZ);
                            
                             vertexBuffer.put(minX);
                             vertexBuffer.put(topHeightTR);
                             vertexBuffer.put(minZ);
                            
                             vertexBuffer.put(maxX);
                             vertexBuffer.put(topHeightBR);
                             vertexBuffer.put(minZ);

                            // Each vertex gets four bytes (RGB and opaque alpha 0xFF), in the same
                            // order as the six vertices above.
                            colorBuffer.put((byte) blr);
                            colorBuffer.put((byte) blg);
                            colorBuffer.put((byte) blb);
                            colorBuffer.put((byte) 0xFF);
                            
                            colorBuffer.put((byte) tr);
                            colorBuffer.put((byte) tg);
                            colorBuffer.put((byte) tb);
                            colorBuffer.put((byte) 0xFF);
                            
                            colorBuffer.put((byte) br);
                            colorBuffer.put((byte) bg);
                            colorBuffer.put((byte) bb);
                            colorBuffer.put((byte) 0xFF);
                            
                            colorBuffer.put((byte) blr);
                            colorBuffer.put((byte) blg);
                            colorBuffer.put((byte) blb);
                            colorBuffer.put((byte) 0xFF);
                            
                            colorBuffer.put((byte) br);
                            colorBuffer.put((byte) bg);
                            colorBuffer.put((byte) bb);
                            colorBuffer.put((byte) 0xFF);
                            
                            colorBuffer.put((byte) tlr);
                            colorBuffer.put((byte) tlg);
                            colorBuffer.put((byte) tlb);
                            colorBuffer.put((byte) 0xFF);

                            // u is 1 at maxX and v is 1 at minZ, so the texture covers the whole
                            // tile once.
                            uvBuffer.put(1);
                            uvBuffer.put(0);

                            uvBuffer.put(0);
                            uvBuffer.put(0);

                            uvBuffer.put(0);
                            uvBuffer.put(1);

                            uvBuffer.put(1);
                            uvBuffer.put(0);

                            uvBuffer.put(0);
                            uvBuffer.put(1);

                            uvBuffer.put(1);
                            uvBuffer.put(1);

                            uv = true;
                        }

                        for (CutTile cutTile : cutTiles) {
                            if (cutTile != null) {
                                for (int face = 0; face < cutTile.trianglePoints1.length; face++) {
                                    // Faces with colours outside 0..0xffff are not written in any
                                    // pass.
                                    if (cutTile.color1[face] > 0xffff || cutTile.color2[face] > 0xffff || cutTile.color3[face] > 0xffff) {
                                        continue;
                                    } else if (cutTile.color1[face] < 0 || cutTile.color2[face] < 0 || cutTile.color3[face] < 0) {
                                        continue;
                                    }

                                    // Same texture mapping as for square tiles, so cut tile faces
                                    // join the run of the square tiles with the same id.
                                    int texId = cutTile.groundTextures == null ? -1 : cutTile.groundTextures[face];
                                    if (texId == -1) {
                                        texId = Rasterizer.DEFAULT_GROUND_TEXTURE;
                                    }
                                    if (!Rasterizer.groundTextured) {
                                        texId = -1;
                                    }

                                    int i = cutTile.trianglePoints1[face];
                                    int j = cutTile.trianglePoints2[face];
                                    int k = cutTile.trianglePoints3[face];

                                    float vx1 = cutTile.verticesX[i];
                                    float vy1 = cutTile.verticesY[i];
                                    float vz1 = cutTile.verticesZ[i];

                                    float vx2 = cutTile.verticesX[j];
                                    float vy2 = cutTile.verticesY[j];
                                    float vz2 = cutTile.verticesZ[j];

                                    float vx3 = cutTile.verticesX[k];
                                    float vy3 = cutTile.verticesY[k];
                                    float vz3 = cutTile.verticesZ[k];

                                    int topColorTR;
                                    int topColorTL;
                                    int topColorBL;
                                    // The smoothing test uses the face's own texture, before the
                                    // default and disabled mappings above.
                                    int texture2 = cutTile.groundTextures == null ? -1 : cutTile.groundTextures[face];
                                    if (Rasterizer.smoothGround && smoothenTexture(texture2)) {
                                        topColorTR = getSmoothedColor(vx1, vz1, plane,
                                                Rasterizer.hsl2rgb[cutTile.color1[face] & 0xffff]);
                                        topColorTL = getSmoothedColor(vx2, vz2, plane,
                                                Rasterizer.hsl2rgb[cutTile.color2[face] & 0xffff]);
                                        topColorBL = getSmoothedColor(vx3, vz3, plane,
                                                Rasterizer.hsl2rgb[cutTile.color3[face] & 0xffff]);
                                    } else {
                                        topColorTR = scaleRGB(Rasterizer.hsl2rgb[cutTile.color1[face] & 0xffff], false, true);
                                        topColorTL = scaleRGB(Rasterizer.hsl2rgb[cutTile.color2[face] & 0xffff], false, true);
                                        topColorBL = scaleRGB(Rasterizer.hsl2rgb[cutTile.color3[face] & 0xffff], false, true);
                                    }

                                    // A face with another texture sets change and is not written,
                                    // and the loop goes on to the next face.
                                    if (loadTex && texId != texture) {
                                        change = true;
                                    } else if (textureLoaded.indexOf(texId) != -1) {
                                        continue;
                                    } else {
                                        texture = texId;
                                        loadTex = true;
                                        // A cut tile face is one triangle.
                                        index += 1;
                                        
                                        int cr1 = topColorTR >> 16 & 0xff;
                                        int cg1 = topColorTR >> 8 & 0xff;
                                        int cb1 = topColorTR >> 0 & 0xff;
                                        int cr2 = topColorTL >> 16 & 0xff;
                                        int cg2 = topColorTL >> 8 & 0xff;
                                        int cb2 = topColorTL >> 0 & 0xff;
                                        int cr3 = topColorBL >> 16 & 0xff;
                                        int cg3 = topColorBL >> 8 & 0xff;
                                        int cb3 = topColorBL >> 0 & 0xff;

                                         vertexBuffer.put(vx1);
                                         vertexBuffer.put(vy1);
                                         vertexBuffer.put(vz1);
                                        
                                         vertexBuffer.put(vx2);
                                         vertexBuffer.put(vy2);
                                         vertexBuffer.put(vz2);
                                        
                                         vertexBuffer.put(vx3);
                                         vertexBuffer.put(vy3);
                                         vertexBuffer.put(vz3);

                                        colorBuffer.put((byte) cr1);
                                        colorBuffer.put((byte) cg1);
                                        colorBuffer.put((byte) cb1);
                                        colorBuffer.put((byte) 0xFF);
                                        
                                        colorBuffer.put((byte) cr2);
                                        colorBuffer.put((byte) cg2);
                                        colorBuffer.put((byte) cb2);
                                        colorBuffer.put((byte) 0xFF);
                                        
                                        colorBuffer.put((byte) cr3);
                                        colorBuffer.put((byte) cg3);
                                        colorBuffer.put((byte) cb3);
                                        colorBuffer.put((byte) 0xFF);
                                        
                                        // UV coordinates: project the triangle onto the tile's edge vectors.
                                        float vx0 = cutTile.verticesX[0];
                                        float vz0 = cutTile.verticesZ[0];

                                        // Local edge vectors in the XZ plane.
                                        float e1x = cutTile.verticesX[1] - vx0;
                                        float e1z = cutTile.verticesZ[1] - vz0;
                                        float e2x = cutTile.verticesX[3] - vx0;
                                        float e2z = cutTile.verticesZ[3] - vz0;

                                        // Shift triangle corners to the tile origin.
                                        float A_x = cutTile.verticesX[i] - vx0;
                                        float A_z = cutTile.verticesZ[i] - vz0;
                                        float B_x = cutTile.verticesX[j] - vx0;
                                        float B_z = cutTile.verticesZ[j] - vz0;
                                        float C_x = cutTile.verticesX[k] - vx0;
                                        float C_z = cutTile.verticesZ[k] - vz0;

                                        // Normal of the tile plane (e1 cross e2).
                                        float n_x = 0 * e2z - e1z * 0;
                                        float n_y = e1z * e2x - e1x * e2z;
                                        float n_z = e1x * 0 - 0 * e2x;

                                        float u1,u2,u3;
                                        float v1,v2,v3;
                                        {
                                          // u axis: e2 cross n, scaled so that e1 maps to 1
                                          float h_x = 0 * n_z - e2z * n_y;
                                          float h_y = e2z * n_x - e2x * n_z;
                                          float h_z = e2x * n_y - 0 * n_x;
                                          float f = 1f / (h_x * e1x + h_y * 0 + h_z * e1z);
                                          u1 = (h_x * A_x + h_y * 0 + h_z * A_z) * f;
                                          u2 = (h_x * B_x + h_y * 0 + h_z * B_z) * f;
                                          u3 = (h_x * C_x + h_y * 0 + h_z * C_z) * f;
                                        }
                                        {
                                          // v axis: e1 cross n, scaled so that e2 maps to 1
                                          float h_x = 0 * n_z - e1z * n_y;
                                          float h_y = e1z * n_x - e1x * n_z;
                                          float h_z = e1x * n_y - 0 * n_x;
                                          float f = 1f / (h_x * e2x + h_y * 0 + h_z * e2z);
                                          v1 = (h_x * A_x + h_y * 0 + h_z * A_z) * f;
                                          v2 = (h_x * B_x + h_y * 0 + h_z * B_z) * f;
                                          v3 = (h_x * C_x + h_y * 0 + h_z * C_z) * f;
                                        }
                                        
                                        // Clamping keeps coordinates of corners outside the e1/e2
                                        // parallelogram inside the texture.
                                        if (u1 < 0) u1 = 0;
                                        if (u1 > 1) u1 = 1;
                                        if (u2 < 0) u2 = 0;
                                        if (u2 > 1) u2 = 1;
                                        if (u3 < 0) u3 = 0;
                                        if (u3 > 1) u3 = 1;
                                        if (v1 < 0) v1 = 0;
                                        if (v1 > 1) v1 = 1;
                                        if (v2 < 0) v2 = 0;
                                        if (v2 > 1) v2 = 1;
                                        if (v3 < 0) v3 = 0;
                                        if (v3 > 1) v3 = 1;
                                        // v is stored flipped, as 1 - v.
                                        uvBuffer.put(u1);
                                        uvBuffer.put(1-v1);
                                        uvBuffer.put(u2);
                                        uvBuffer.put(1-v2);
                                        uvBuffer.put(u3);
                                        uvBuffer.put(1-v3);

                                        uv = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Closes the run of this pass. A pass that wrote nothing leaves change false, which
            // ends the loop.
            if (index > 0) {
                list.add(new int[] { texture, index });
                textureLoaded.add(texture);
                index = 0;
            }
        }
        
        // Flipping sets each buffer's limit to what was written and its position to 0, ready for
        // writeHandles.
        vertexBuffer.flip();
        colorBuffer.flip();
        uvBuffer.flip();

        int vertexHandle = 0, colorHandle = 0, uvHandle = 0;
        
        // A cached region returned earlier, so vbo is null here and new handles are always
        // generated.
        boolean create = vbo == null;
        if (create) {
            // The UV handle is requested only when some triangle wrote texture coordinates.
            // Otherwise uvHandle stays 0.
            int count = 2;//only vertex and color
            if (uv) {
                count = 3;
            }
            int[] handles = GLBufferManager.genBuffers(count);
            vertexHandle = handles[0];
            colorHandle = handles[1];
            if (uv) {
                uvHandle = handles[2];
            }
        } else {
            vertexHandle = vbo.getVertexHandle();
            colorHandle = vbo.getColorHandle();
            uvHandle = vbo.getUvHandle();
        }
        
        writeHandles(vbo, create, vertexHandle, colorHandle, uvHandle, uv, GL15.GL_STATIC_DRAW);
        
        GraphicsDisplay.getInstance().exitOnGLError(
                "error in loadFloor(" + hash + ", " + vertexHandle + ", " + colorHandle + ")");

        //store usefull information in cache
        if (!Rasterizer.groundTextured) {
            list = null;
        }
        // The new object is cached under the same floorHash key that is looked up at the start, so
        // the next call for this region is a cache hit.
        if (vbo == null) {
            vbo = new ModelVBO(startX, startY, true);
            Cache.addFloorVBO(hash, vbo);
        }
        vbo.update(vertexHandle, colorHandle, uvHandle, vertcount, hash, false, -1, false, list);
        
        return vbo;
    }
    
    /**
     * Only cut tile colours that are not animated are brightened. Any other combination of flags
     * returns rgb unchanged.
     */
    public static int scaleRGB(int rgb, boolean animated, boolean cutTile) {
        if (!animated && cutTile) {
            float r = (rgb >> 16) & 0xFF;
            float g = (rgb >> 8) & 0xFF;
            float b = rgb & 0xFF;
            // Inside this branch animated is false, so the factor is always 1.15.
            float multi = animated ? 1.0f : 1.15f;
            
            float newR = r * multi;
            float newG = g * multi;
            float newB = b * multi;
     
            if (newR > 255) newR = 255;
            if (newG > 255) newG = 255;
            if (newB > 255) newB = 255;  
            
            // Each channel is truncated after scaling and capping. Example: 0x64C8F0 gives red
            // 100*1.15=115, green 200*1.15=230 and blue 240*1.15=276, capped at 255, so the result
            // is 0x73E6FF.
            return ((int)newR << 16) + ((int)newG << 8) + ((int)newB << 0);
        }
        return rgb;
    }
        
    /**
     * Check if the model of the given uid is loaded into the cache
     * @param animated animated models are never reported as loaded
     * @param uid the model uid
     * @return true if the model is already loaded, false otherwise
     */
    public static boolean isModelLoaded(boolean animated, long uid) {
        if (animated) return false;
        return Cache.getModelVBOs().get(uid) != null;
    }

    
    /**
     * Builds or rebuilds the buffers of one model. A model that is not animated is reused from the
     * cache. An animated one is rewritten every call into the handles it already has.
     */
    public ModelVBO loadModel(DrawableModel model, boolean smartLoad) {
        
        Model m = model.getModel();
        long hash = model.getModelUid();
        int objectHash = model.getObjectId();
        float scale = GraphicsDisplay.SF;
        boolean animated = model.isAnimated();
        boolean adjustGround = model.isAdjustGround();
        model.hasNoActions();
        
        // Clearing the low 14 bits makes models whose uids differ only there share one cache
        // entry. Example: 0x12345 becomes 0x10000.
        if (adjustGround) {
            hash = (hash >> 14) << 14;
        }
        
        // Cleared before the cache lookup, so a cache hit leaves the buffers empty.
        textureLoaded.clear();
        clearBuffers();
        
        //fetch in cache if possible
        ModelVBO vbo = Cache.getModelVBOs().get(hash);
        // A cached model that is animated falls through, and update then stays true so its
        // existing handles are reused.
        if (vbo != null && !animated)
            return vbo;
        
        //else create
        int[] colIndic = null, vertIndic = null;
        // Starts true, so three buffer handles are always generated for a model.
        boolean uv = true;
        boolean update = vbo != null;
        
        boolean change = true;
        boolean loadTex = false;
        int pass = 0;
        // Starts at 0, so on the first pass a face with texture 0 counts as matching until loadTex
        // is set.
        int texture = 0;
        int index = 0;
        boolean translucent = false;
        
        List<int[]> list = new LinkedList<int[]>();
        while (change) {
            change = false;
            pass++;

            if (pass != 1) {
                list.add(new int[]{texture, index});
                textureLoaded.add(texture);
                index = 0;
            }
            
            loadTex = false;
            for(int face = 0; face < m.triangleCount; face++) {

                // Faces beyond the drawTypes array, or every face when the array is null, use draw
                // type 0.
                int mask = m.drawTypes != null && face < m.drawTypes.length ? m.drawTypes[face] : 0;
                int hsl = 0;
                int shadow = 0;
                int priority = 0;
                int alpha = 0;

                if(m.triangleAlphaValues == null || face >= m.triangleAlphaValues.length) {
                    alpha = 0;
                } else {
                    alpha = m.triangleAlphaValues[face];
                }
                // The table stores transparency, so alpha is 255 minus it. A missing value gives
                // 255, which is opaque. Example: a value of 100 gives alpha 155.
                alpha = 255 - alpha;

                if (alpha > 255) {
                    alpha = 255;
                }

                // The translucent flag passed to the ModelVBO comes only from this table value,
                // before the alpha overrides further down.
                if (alpha < 255) {
                    translucent = true;
                }
                
                int faceA = m.triangleVertexA[face];
                int faceB = m.triangleVertexB[face];
                int faceC = m.triangleVertexC[face];
                
                // With smartLoad, the vertices come from the shared static arrays of the default
                // pool instead of from the model. Those arrays must already hold this model's
                // vertices at the indices faceA, faceB and faceC.
                float vx1 = smartLoad ? Model.vertexPerspectiveX[Model.DEFAULT_POOL][faceA] : m.getVertexX(faceA);
                float vy1 = smartLoad ? Model.vertexPerspectiveY[Model.DEFAULT_POOL][faceA] : m.getVertexY(faceA);
                float vz1 = smartLoad ? Model.vertexPerspectiveZ[Model.DEFAULT_POOL][faceA] 
                        : m.getVertexZ(faceA);
                float vx2 = smartLoad ? Model.vertexPerspectiveX[Model.DEFAULT_POOL][faceB] : m.getVertexX(faceB);
                float vy2 = smartLoad ? Model.vertexPerspectiveY[Model.DEFAULT_POOL][faceB] : m.getVertexY(faceB);
                float vz2 = smartLoad ? Model.vertexPerspectiveZ[Model.DEFAULT_POOL][faceB]
                        : m.getVertexZ(faceB);
                float vx3 = smartLoad ? Model.vertexPerspectiveX[Model.DEFAULT_POOL][faceC] : m.getVertexX(faceC);
                float vy3 = smartLoad ? Model.vertexPerspectiveY[Model.DEFAULT_POOL][faceC] : m.getVertexY(faceC);
                float vz3 = smartLoad ? Model.vertexPerspectiveZ[Model.DEFAULT_POOL][faceC] 
                        : m.getVertexZ(faceC);
                
                if (smartLoad) {
                    float CORRECTION_Z_INDEX = 0;
                    vz1 += CORRECTION_Z_INDEX;
                    vz2 += CORRECTION_Z_INDEX;
                    vz3 += CORRECTION_Z_INDEX;
                }
                
                int colorTR, colorBL, colorBR;
                
                //per vertex coloring
                int vertexOffset = 0;
                int faceHsl = 0;
                
                // Draw type 1 without per-vertex colours gives a flat face colour. Every other
                // case reads colorValues1, colorValues2 and colorValues3, which must then be
                // present. With cutTile false, scaleRGB returns these colours unchanged.
                if (mask == 1 && m.colorValues1 == null) {
                    colorTR = colorBL = colorBR = Rasterizer.hsl2rgb[m.colorValues[face]];
                    colorTR = scaleRGB(colorTR, animated, false);
                    colorBL = scaleRGB(colorBL, animated, false);
                    colorBR = scaleRGB(colorBR, animated, false);
                    faceHsl = m.colorValues[face];
                } else {
                    colorTR = Rasterizer.hsl2rgb[m.colorValues1[face]];
                    colorBL = Rasterizer.hsl2rgb[m.colorValues2[face]];
                    colorBR = Rasterizer.hsl2rgb[m.colorValues3[face]];
                    
                    colorTR = scaleRGB(colorTR, animated, false);
                    colorBL = scaleRGB(colorBL, animated, false);
                    colorBR = scaleRGB(colorBR, animated, false);
                    faceHsl = m.colorValues1[face];
                    // Second and third vertex colours of 0 or 1 fall back to the first vertex
                    // colour.
                    if (colorBL <= 1) {
                        colorBL = colorTR;
                    }
                    if (colorBR <= 1) {
                        colorBR = colorTR;
                    }
                }
                
                // For alpha 130 (a table value of 125) and one of the eight listed face colours,
                // the face becomes fully transparent.
                if (alpha == 0x82 && (faceHsl >= 0x801E && faceHsl <= 0x8066)) {
                    if (faceHsl == 0x805F) {
                        alpha = 0x0;
                    } else if (faceHsl == 0x803D) {
                        alpha = 0x0;
                    } else if (faceHsl == 0x8031) {
                        alpha = 0x0;
                    } else if (faceHsl == 0x8060) {
                        alpha = 0x0;
                    } else if (faceHsl == 0x8020) {
                        alpha = 0x0;
                    } else if (faceHsl == 0x805A) {
                        alpha = 0x0;
                    } else if (faceHsl == 0x8036) {
                        alpha = 0x0;
                    } else if (faceHsl == 0x801E) {
                        alpha = 0x0;
                    }
                }
                
                int primaryTexture = m.texturePointers == null ? 0 : m.texturePointers[face];
                int textureMapId = 5;
                if (primaryTexture >= 0) {
                    byte mapType = m.textureTypes != null && primaryTexture < m.textureTypes.length
                            ? m.textureTypes[primaryTexture] : 15;
                }
                
                if (m.textureTrianglePIndex == null || primaryTexture >= m.textureTrianglePIndex.length) {
                    int textureMap = 16;
                }
                
                // Without a triangleTextures array, each face starts untextured (-1).
                int texId = m.triangleTextures != null ? m.triangleTextures[face] : -1;
                
                boolean tex = false;
                if ((m.colorValues[face] <= 50 ||
                        m.texturePointers != null && face < m.texturePointers.length && 
                            m.texturePointers[face] != -1) && texId == 0 && m.colorValues[face] <= 50 &&
                                m.triangleTextures == null) {
                    texId = m.colorValues[face];
                    tex = true;
                }
                
                // A face with a texture id of 0 or less, a draw type other than 0 and a colour
                // value of 50 or less uses that colour value as its texture id.
                if (texId <= 0 && m.colorValues[face] <= 50 && mask != 0) {
                    texId = m.colorValues[face];
                }
                if (texId == 0 && m.colorValues[face] == 40) {
                }
                
                TextureDef textureDef = null;

                // Any non-negative texId must lie within TextureDef.textures and
                // ModelConfig.basicTexture.
                if (texId >= 0) {
                    textureDef = TextureDef.textures[texId];
                }

                // Ids of 50 or less and ids flagged in basicTexture are basic. Basic textures
                // survive the checks below that turn textures off.
                boolean basic = false;
                if (texId >= 0) {
                    if (ModelConfig.basicTexture[texId] || texId <= 50) {
                        basic = true;
                    } else {
                        basic = false;
                    }
                }

                // A transparent texture counts as basic and, except for id 922, makes the face use
                // white vertex colours.
                if (textureDef != null && textureDef.transparentTexture && texId > 0) {
                    basic = true;
                    if (texId != 922) {
                        tex = true;
                    }
                }

                // With model texturing off, only basic textures are kept. Any other id becomes -1.
                if (!basic && !Rasterizer.modelsTextured) {
                    if (texId >= 0 && !ModelConfig.basicTexture[texId]) {
                        tex = false;
                        texId = -1;
                    }
                }
                // Animated models keep only basic textures.
                if (animated && !basic) {
                    texId = -1;
                }
                
                // Faces with id 922 get a fixed alpha, 150 when models are textured and 180
                // otherwise.
                if (texId == 922) {
                    int transparency;
                    if (Rasterizer.modelsTextured) {
                        transparency = 150;
                    } else {
                        transparency = 180;
                    }
                    alpha = transparency;
                }
                if (texId == 970) {
                    texId = -1;
                }

                // The same run grouping as in loadFloor. A face with another texture waits for a
                // later pass, and faces whose texture is already written are skipped. Every face
                // is therefore written exactly once across all passes.
                if (loadTex && texId != texture) {
                    change = true;
                } else if (textureLoaded.indexOf(texId) != -1) {
                    continue;
                } else {
                    
                    if (tex && texId != -1) {//textured faces are drawn with white vertex colors
                        colorTR = colorBL = colorBR = 0xFFFFFF;
                    }
                    
                    texture = texId;
                    loadTex = true;
                    // One triangle per face.
                    index++;
                    
                    // Faces with priority 0 are shifted by 0.05 world units: up in y, down in x
                    // and up in z. Faces with any other priority are not moved. Example: vy 10
                    // becomes 10.05.
                    if (m.trianglePriorities != null) {
                        priority = m.trianglePriorities[face];
                        float pr = 0.0f;
                        if (priority == 0) {
                            pr = -0.05f;
                        }
                        vy1 -= (float) pr;
                        vy2 -= (float) pr;
                        vy3 -= (float) pr;
                        vx1 += (float) pr;
                        vx2 += (float) pr;
                        vx3 += (float) pr;
                        vz1 -= (float) pr;
                        vz2 -= (float) pr;
                        vz3 -= (float) pr;
                    }
                    
                    // The RGBA bytes of each vertex. All three vertices share the face's alpha.
                    int tr = colorTR >> 16 & 0xff;
                    int tg = colorTR >> 8 & 0xff;
                    int tb = colorTR >> 0 & 0xff;
                    int ta = alpha;
                    int br = colorBL >> 16 & 0xff;
                    int bg = colorBL >> 8 & 0xff;
                    int bb = colorBL >> 0 & 0xff;
                    int ba = alpha;
                    int blr = colorBR >> 16 & 0xff;
                    int blg = colorBR >> 8 & 0xff;
                    int blb = colorBR >> 0 & 0xff;
                    int bla = alpha;
                    
                    //pack
                    vertexBuffer.put(vx1);
                    vertexBuffer.put(vy1);
                    vertexBuffer.put(vz1);

                    vertexBuffer.put(vx2);
                    vertexBuffer.put(vy2);
                    vertexBuffer.put(vz2);

                    vertexBuffer.put(vx3);
                    vertexBuffer.put(vy3);
                    vertexBuffer.put(vz3);

                    colorBuffer.put((byte) tr);
                    colorBuffer.put((byte) tg);
                    colorBuffer.put((byte) tb);
                    colorBuffer.put((byte) ta);

                    colorBuffer.put((byte) br);
                    colorBuffer.put((byte) bg);
                    colorBuffer.put((byte) bb);
                    colorBuffer.put((byte) ba);

                    colorBuffer.put((byte) blr);
                    colorBuffer.put((byte) blg);
                    colorBuffer.put((byte) blb);
                    colorBuffer.put((byte) bla);
                    if (loadTex && texId != texture) {
                        change = true;
                    } else {
                        uv = true;
                        //generate UV coordinates for each face (triangle)
                        if (m.uv != null && texture > 0) {
                            addUV(
                                    m.uv[face][0],//texcoordsA
                                    m.uv[face][1], m.uv[face][2],//texcoordsB
                                    m.uv[face][3], m.uv[face][4],//texcoordsC
                                    m.uv[face][5]
                            );
                        } else {
                            addUV(
                                    0,
                                    1,
                                    1,
                                    1,
                                    0,
                                    0
                            );
                        }
                    }
                }
            }

            // Closes the run of this pass, as in loadFloor.
            if (index > 0) {
                list.add(new int[]{texture, index});
                textureLoaded.add(texture);
                index = 0;
            }
        }
        
        vertexBuffer.flip();
        colorBuffer.flip();
        uvBuffer.flip();
        
        // Animated models are rewritten on every call, so their buffers are created with
        // GL_DYNAMIC_DRAW instead of GL_STATIC_DRAW.
        int usage = GL15.GL_STATIC_DRAW;
        if (animated) 
            usage = GL15.GL_DYNAMIC_DRAW;
        
        int vertexHandle = 0, colorHandle = 0, uvHandle = 0;
        
        // New handles are generated only on a cache miss. An animated model that is already cached
        // reuses the handles it has.
        boolean create = vbo == null;
        if (create) {
            int count = 2;//only vertex and color
            if (uv) {
                count = 3;
            }
            int[] handles = GLBufferManager.genBuffers(count);
            vertexHandle = handles[0];
            colorHandle = handles[1];
            if (uv) {
                uvHandle = handles[2];
            }
        } else {
            vertexHandle = vbo.getVertexHandle();
            colorHandle = vbo.getColorHandle();
            uvHandle = vbo.getUvHandle();
        }
        
        writeHandles(vbo, create, vertexHandle, colorHandle, uvHandle, uv, usage);

        GraphicsDisplay.getInstance().exitOnGLError(
                "error in loadModel(" + hash + ", " + vertexHandle + ", " + colorHandle + ", " + uvHandle + ", " + uv + ")");

        // The object is created and cached under the possibly truncated hash on the first build
        // only. Later animated rebuilds update this same object.
        if (vbo == null) {
            vbo = new ModelVBO(model.getX(), model.getY(), model.hasPositionHash());
            Cache.addModelVBO(hash, vbo);
        }
        // triangleCount matches the number of triangles written, because each face lands in
        // exactly one run.
        vbo.update(vertexHandle, colorHandle, uvHandle, m.triangleCount, hash, animated, objectHash, translucent, list);
        
        return vbo;
    }
    
    /**
     * Appends one (u,v) pair for each corner A, B and C. It must be called once for each triangle
     * written, so that the UV buffer stays aligned with the vertex and colour buffers.
     */
    private void addUV(float texcoordAx, float texcoordAy, float texcoordBx, float texcoordBy, float texcoordCx,
            float texcoordCy) {
        
        uvBuffer.put(texcoordAx);
        uvBuffer.put(texcoordAy);
        uvBuffer.put(texcoordBx);
        uvBuffer.put(texcoordBy);
        uvBuffer.put(texcoordCx);
        uvBuffer.put(texcoordCy);
    }
}
