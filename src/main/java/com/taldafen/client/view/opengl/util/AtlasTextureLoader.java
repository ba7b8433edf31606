/*
 * Queues atlas textures and, at most once per 100 ms, hands a few of them to Cache.textureForAtlas
 * while no map is loading and loadingStage is 2. Textures for which the cache call returns true
 * leave the queue, and the rest wait for a later pass. addTexture, clear and process all lock on
 * texturesToLoad.
 */
package com.taldafen.client.view.opengl.util;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.texture.TextureTemplate;
import com.taldafen.client.view.opengl.gl15.model.atlas.AtlasTexture;

import java.util.LinkedList;
import java.util.List;

public class AtlasTextureLoader {

	/**
	 * Texture id in the upper bits plus the atlas list id: id 3 with list 2 gives 196610.
	 */
	private static int hash(AtlasTexture original){
		return (original.getTextureID() << 16) +(original.getAtlas().getAtlasListId());
	}
	public static boolean addTexture(AtlasTexture original) {
		
		// Only texturesLoading is checked, so the same texture can be queued twice.
		if(texturesLoading.indexOf(hash(original)) != -1){
			return false;
		}
		synchronized (texturesToLoad) {
			texturesToLoad.add(original);
		}
		return true;
	}
	public static void clear() {
		synchronized (texturesToLoad) {
			texturesToLoadDeletes.clear();
			texturesToLoad.clear();
			texturesLoading.clear();
		}
	}
	public static void process() {
		if (System.currentTimeMillis() - lastCheck < 100) {
			return;
		}
		lastCheck = System.currentTimeMillis();
		if (Client.mapLoader == null && !Client.processMapLoading
				&& Client.loadingStage == 2) {
			int count = 0;
			synchronized (texturesToLoad) {
				for (AtlasTexture original : texturesToLoad) {
					// Textures without a template stay queued and do not count toward the per-pass
					// limit.
					if(TextureTemplate.get(original.getTextureID()) == null){
						continue;
					}
					original.setWidth(128);
					original.setHeight(128);
					// Tests the old value, so four textures reach the cache per pass, while a
					// fifth gets its size set before the break.
					if(count++ > 3)
						break;
					if(!Cache.textureForAtlas(original)){
						continue;
					}
					texturesToLoadDeletes.add(original);
				}
				// Removal waits for a second loop because removing inside the for-each would throw
				// ConcurrentModificationException.
				for (AtlasTexture loaded : texturesToLoadDeletes) {
					texturesToLoad.remove(loaded);
				}					
				texturesToLoadDeletes.clear();
			}

		}

	}

	private static List<AtlasTexture> texturesToLoad = new LinkedList<AtlasTexture>();
	private static List<AtlasTexture> texturesToLoadDeletes = new LinkedList<AtlasTexture>();
	private static List<Integer> texturesLoading = new LinkedList<Integer>();
	private static long lastCheck = 0;
}
