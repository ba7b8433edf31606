/*
 * Builds a texture from a colour count, that many palette colours and one index byte per pixel,
 * read from the stream in that order; getPixel maps each index through the palette.
 */
package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;

public class PalettedTexture extends TextureTemplate
{
  public int[] palette;
  public byte[] indices;

  public void reset()
  {
    this.palette = null;
    this.indices = null;
  }

  public PalettedTexture(int width, int height, Stream cache, boolean hasAlpha) {
    super(width, height);
    int colourCount = cache.getUnsigned();

    // Slot 0 is left as 0 and colours fill slots 1 to colourCount, so index 0 gives an empty
    // pixel.
    this.palette = new int[colourCount + 1];

    for (int i = 0; i != colourCount; i++) {
      int argb = cache.getMedium();

      // Without separate alpha each colour is forced fully opaque.
      if (!hasAlpha) {
        argb |= -16777216;
      }

      this.palette[(i + 1)] = argb;
    }

    this.indices = new byte[width * height];

    for (int i = 0; i != this.indices.length; i++) {
      this.indices[i] = cache.get();

      if ((!hasAlpha) && (this.indices[i] == 0))
        this.opaque = false;
    }
  }

  public int getPixel(int i)
  {
    if ((this.indices == null) || (this.palette == null)) {
      return -1;
    }
    // Indices are masked because bytes are signed, giving slots 0 to 255.
    return this.palette[(this.indices[i] & 0xFF)];
  }

  public String getType() {
    return "0";
  }

  public String toString() {
    return getType() + "\t" + super.toString() + "\t" + (this.palette.length - 1);
  }
}
