package com.taldafen.client.model.texture;

/**
 * What the renderers know of a texture besides its pixels; filled as texture files decode.
 */
public class TextureDef
{
  public static TextureDef[] textures = new TextureDef[0];

  public int alphaMode;
  public boolean transparentTexture;

  /**
   * Synchronized so that two definitions growing the array at once do not lose an entry.
   */
  static synchronized void define(int id, boolean transparent) {
    if (id >= textures.length) {
      // Grows to exactly id + 1. Existing definitions are kept, and skipped ids stay null.
      TextureDef[] grown = new TextureDef[id + 1];
      System.arraycopy(textures, 0, grown, 0, textures.length);
      textures = grown;
    }
    TextureDef def = new TextureDef();
    def.transparentTexture = transparent;
    textures[id] = def;
  }
}
