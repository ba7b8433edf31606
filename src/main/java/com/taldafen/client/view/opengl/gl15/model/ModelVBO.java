package com.taldafen.client.view.opengl.gl15.model;

import com.taldafen.client.view.opengl.util.GLBufferManager;

import java.util.LinkedList;
import java.util.List;

/**
 * The GL buffers of one model, one floor block or one area of merged decorations: three
 * vertices per triangle (3 floats each), RGBA bytes per vertex and, when textured, one UV pair
 * per vertex. The texture list holds runs {texture, triangle count} in buffer order; texture is
 * a game texture id when isTextureID is set (simple ModelLoader), else the GL name of the atlas
 * texture (AtlasModelLoader, 0 = none).
 */
public class ModelVBO {

	/** Set when a build failed: the buffers are not drawn and go at the next deletion check. */
	public boolean clear = false;
	public boolean hasAnimatedTextures = false;
	public boolean isAreaBuffer = false;
	/**
	 * Runs are read as game texture ids until a loader clears this.
	 */
	public boolean isTextureID = true;
	public float lastAnimatedTextureProgress = 0;

	/** Tile of the model or floor block (not read by the renderer). */
	public final int tileX, tileY;
	public final boolean positionHash;

	private int vertexHandle, colorHandle, uvHandle;
	private int triangles;
	private boolean translucent;
	/**
	 * An empty list draws the whole buffer in one call with no texture.
	 */
	private List<int[]> textures = new LinkedList<int[]>();

	public ModelVBO(int tileX, int tileY, boolean positionHash) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.positionHash = positionHash;
	}

	public void update(int vertexHandle, int colorHandle, int uvHandle, int triangles, long uid, boolean animated,
			int objectId, boolean translucent, List<int[]> textures) {
		// The trailing number defaults to 0.
		update(vertexHandle, colorHandle, uvHandle, triangles, uid, animated, objectId, translucent, textures, 0);
	}

	/**
	 * A null texture list keeps the runs already held (the atlas loader passes null when it
	 * reused them). The uid, object id, animated flag and the trailing number are the loaders'
	 * bookkeeping; the caches already key the buffers by uid.
	 */
	public void update(int vertexHandle, int colorHandle, int uvHandle, int triangles, long uid, boolean animated,
			int objectId, boolean translucent, List<int[]> textures, int textureNumber) {
		this.vertexHandle = vertexHandle;
		this.colorHandle = colorHandle;
		this.uvHandle = uvHandle;
		this.triangles = triangles;
		this.translucent = translucent;
		if (textures != null) {
			this.textures = textures;
		}
	}

	/** Frees the buffers (GL thread). */
	public void delete() {
		GLBufferManager.deleteBuffers(vertexHandle, colorHandle, uvHandle);
		// Zero handles and count make the renderer skip this object.
		vertexHandle = colorHandle = uvHandle = 0;
		triangles = 0;
	}

	public int getVertexHandle() {
		return vertexHandle;
	}

	public int getColorHandle() {
		return colorHandle;
	}

	public int getUvHandle() {
		return uvHandle;
	}

	public int getTriangles() {
		return triangles;
	}

	public boolean isTranslucent() {
		return translucent;
	}

	/** The live run list: the atlas loader clears and refills it on a rebuild. */
	public List<int[]> getTextures() {
		return textures;
	}
}
