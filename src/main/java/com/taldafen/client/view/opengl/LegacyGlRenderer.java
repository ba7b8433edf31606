/*
 * Declares the rendering surface the client calls into: frame setup and world rendering, 2D boxes,
 * glyphs and sprites, floor geometry, model submission, and cache, atlas and shader upkeep. Only
 * signatures appear here, so any required call order or shared state belongs to the implementing
 * class. The ModelVBO returned by glLoadAtlasModel is the same type that glAddModel,
 * glAddModelShadow and glAddSelectionBufferModel take.
 */
package com.taldafen.client.view.opengl;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.view.TextDrawingArea;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.model.DrawableModel;

import java.util.List;

public interface LegacyGlRenderer {

    void initialize(Client client);

    boolean mayRender(Client client);

    void beginRenderingWorld(Client client);

    void renderScene();

    /**
     * Unlike the other frame calls, this one also receives a double partialTicks alongside the
     * Client.
     */
    void endRenderingWorld(Client client, double partialTicks);

    void drawStart(Client client);

    void drawEnd(Client client);

    void setDepthBuffer(boolean enabled);

    void setFog();

    void glOrthoReset();

    void ortho();

    void recomputeUiScaleFromDisplayMode();

    float getSpriteDepth();

    int getLastCycleTaken();

    void showVersion();

    /**
     * Returns a boolean and takes a caller-supplied string naming where the check is made.
     */
    boolean exitOnGLError(String callLocation);

    void exitError(String errorMessage);

    void addScrollbarBox2(int x, int y, int width, int height, int rgb, Client client);

    void addScrollbarBox(int x, int y, int width, int height, int rgb, Client client);

    void addBox(int x, int y, int width, int height, int rgb, Client client);

    /**
     * Same as the previous addBox, with an extra opacity argument before the Client.
     */
    void addBox(int x, int y, int width, int height, int rgb, int opacity, Client client);

    /**
     * Takes position components for the quad and three further corner points (bottom, right,
     * left), four separate corner colors, and tile, texture, material, type and rotation indices.
     */
    void addFloorQuad(
            float x,
            float z,
            float y,
            float bottomX,
            float bottomZ,
            float bottomY,
            float rightX,
            float rightZ,
            float rightY,
            float leftX,
            float leftZ,
            float leftY,
            int colorA,
            int colorD,
            int colorB,
            int colorC,
            int tileIndex,
            int texIdx,
            int material,
            int type,
            int rotation);

    void addFloorVertex(
            float x,
            float z,
            float y,
            float u,
            float v,
            float w,
            float quadX,
            float quadY,
            float quadZ,
            int colorA,
            int colorB,
            int colorC,
            int colorD,
            int texU,
            int texV,
            int type,
            int rotation);

    /**
     * Unlike the previous overload, this one has no rotation argument and instead takes three
     * triangle arrays plus texture index, overlay tile, remainder, a texture-blend flag and a
     * texture group id.
     */
    void addFloorVertex(
            float x,
            float z,
            float y,
            float u,
            float v,
            float w,
            float quadX,
            float quadY,
            float quadZ,
            int colorA,
            int colorB,
            int colorC,
            int colorD,
            int texU,
            int texV,
            int type,
            int triangleA[],
            int triangleB[],
            int triangleC[],
            int texIdx,
            int overlayTileIndex,
            int remainder,
            boolean texBlend,
            int texGroupID);

    void addLetter(byte glyph[], int x, int y, int width, int height, int color,
                          char character, TextDrawingArea drawingArea);

    /**
     * Adds a shadow flag to the basic addLetter signature.
     */
    void addLetter(byte glyph[], int x, int y, int width, int height, int color,
                          char character, TextDrawingArea drawingArea, boolean shadow);

    /**
     * Extends the shadow overload with an explicit shadowColor.
     */
    void addLetter(byte glyph[], int x, int y, int width, int height, int color,
                          char character, TextDrawingArea drawingArea, boolean shadow, int shadowColor);

    void addBackground(byte backgroundData[], int x, int y, int elementWidth, int elementGroupWidth,
                                         int element);

    void addSprite(Sprite sprite, int x, int y, int width, int height,
                          int spriteType, long spriteID);

    /**
     * Same as the previous addSprite, with a caller-supplied float depth as the last argument.
     */
    void addSprite(Sprite sprite, int x, int y, int width, int height,
                          int spriteType, long spriteID, float spriteDepth);

    /**
     * Takes a raw int pixel array instead of a Sprite, plus a pulseOffset.
     */
    void addSpritePixels(int[] pixels, int x, int y, int width, int height,
                               int pulseOffset, long spriteID);

    //Map Loading
    void glFlushFloorVBOs();

    void glClearFloorVBOs();

    boolean glFloorColorsLoaded();

    /**
     * Takes the plane, the WorldController, a tile position, a size and two flags, smartLoad and
     * atlas.
     */
    void glAddFloor(int plane, WorldController world, int tileX, int tileY, int size, boolean smartLoad, boolean atlas);

    void glOrganizeMapDecorations();

	/**
	 * Looked up by a long hash, the same key type as the uid passed to glAddModel.
	 */
	boolean glIsModelVboCached(long modelHash);

	/**
	 * Receives the sprite ids as a List of Long values.
	 */
	void glClearSprites(List<Long> usedSpritesData);

	void glClearVBOModels();

	void glUpdateMapDecorationOffsets(int xOffset, int yOffset);

	void glResetVBOModelDeletion();

	void glMarkVBODeletionCheck();

	void glSoftClearCache();

	void glHardClearCache();

	void glDeleteSpriteCaches();

	void glInitStreamingArrays();

	void glReleaseAtlases();

	void glProcessAtlasTextures();

	void glReloadShaders();

	/**
	 * Note the argument order: y comes before x here, unlike glDrawString and the add methods.
	 */
	void glDrawBox(int y, int x, int textureCount, int pulseOffset, int luminace, Client client);

	void glDrawString(String text, int x, int y, int color, Client client);

	ModelVBO glLoadAtlasModel(DrawableModel model, boolean loadAsPlayer);

	/**
	 * Arguments are a uid, a hit position, three rotation angles (yaw, pitch, roll), the VBO, and
	 * independent scale factors for each axis.
	 */
	void glAddModel(long uid, int hitX, int hitZ, int hitY, int yaw, int pitch, int roll, ModelVBO vbo, float scaleX, float scaleY, float scaleZ);

	/**
	 * Takes the same arguments as glAddModel; the model is queued for the shadow map.
	 */
	void glAddModelShadow(long uid, int hitX, int hitZ, int hitY, int yaw, int pitch, int roll, ModelVBO vbo, float scaleX, float scaleY, float scaleZ);

	/**
	 * Takes a hint item id where glAddModel takes a uid, and a textureNumber in place of the three
	 * scale factors.
	 */
	void glAddSelectionBufferModel(long hintItemId, int hitX, int hitZ, int hitY, int yaw, int pitch, int roll, ModelVBO vbo, int textureNumber);

	/**
	 * Keyed by an animated flag together with a long resource key.
	 */
	boolean glIsModelLoaded(boolean animated, long resourceKey);

	/**
	 * Object3D loading
	 */
	void addModel(
			float[][] verticesParticle,
			float[] vertexNormalX,
			float[] vertexNormalY,
			float[] vertexNormalZ,
			int[] verticesX,
			int[] verticesY,
			int[] verticesZ,
			int[] faceIntensity,
			int[] facePriority,
			int triCount,
			int vertexCount,
			int[] face_a,
			int[][] faceMapArray,
			int[] faceColors,
			int[] faceAlphas,
			int[] faceRenderTypes,
			int[] texTriangle,
			int[] particleAlpha,
			int[] particleColor,
			byte[] triangleShading,
			int[] particleScale,
			int[] particleTextures,
            int[] faceIdx,
            int[] someX,
            int[] someY,
			int[] someZ,
            int[] verticesSkin,
			int[] VerticesParent,
			int[] particleDirectionsX,
            int[] particleDirectionsY,
            int[] particleDirectionsZ,
            int[] faceTextureA,
            int[] faceTextureB,
            int[] faceTextureC,
            int modelType,
            int mapNumber,
            int mapModelModifier,
            long mediaID,
            boolean interactive,
			boolean particle, int textureNumber);
}
