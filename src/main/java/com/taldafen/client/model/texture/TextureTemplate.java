package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;
import com.taldafen.client.view.Rasterizer;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TextureTemplate
{
  /**
   * A missing key means the texture has not been decoded yet.
   */
  private static final ConcurrentHashMap<Integer, TextureTemplate> templates = new ConcurrentHashMap<>();

  public int width;
  public int height;
  public boolean opaque = true;
  public boolean hasAlpha;

  public TextureTemplate(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public abstract int getPixel(int i);

  public abstract void reset();

  /** Null until the texture's file has arrived and decoded. */
  public static TextureTemplate get(int id) {
    return templates.get(id);
  }

  public static boolean isLoaded(int id) {
    return templates.containsKey(id);
  }

  /** Textures may be asked for once the rasterizer knows how many there are. */
  public static boolean isInitialized() {
    return Rasterizer.textureCount > 0;
  }

  /**
   * Decodes one texture file (dataType 4) and records its definition. Layout, big-endian:
   * u8 type, u16 width, u16 height, then the body of that type:
   * 0 PalettedTexture (u8 n, n x u24 RGB, w*h u8 indices, 0 = transparent),
   * 1 RGBTexture (w*h x u24 RGB, 0 = transparent),
   * 2 AlphaPalettedTexture (as 0, then w*h u8 alpha),
   * 3 ARGBTexture (w*h x u32 ARGB).
   */
  public static void load(int id, byte[] data) {
    Stream stream = new Stream(data);
    int type = stream.getUnsigned();
    int width = stream.readWord();
    int height = stream.readWord();
    TextureTemplate template;
    if (type == 0) {
      template = new PalettedTexture(width, height, stream, false);
    } else if (type == 1) {
      template = new RGBTexture(width, height, stream);
    } else if (type == 2) {
      template = new AlphaPalettedTexture(width, height, stream);
    } else if (type == 3) {
      template = new ARGBTexture(width, height, stream);
    } else {
      // An unknown type throws before anything is recorded, so the texture stays unloaded.
      throw new IllegalArgumentException("texture " + id + ": unknown type " + type);
    }
    // The definition is recorded before the template becomes visible to get and isLoaded.
    TextureDef.define(id, !template.opaque);
    templates.put(id, template);
  }
}
