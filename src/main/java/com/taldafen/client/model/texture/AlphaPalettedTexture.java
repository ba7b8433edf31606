/*
 * Adds one alpha byte per pixel, read after the palette and indices the parent constructor
 * consumes, and getPixel puts that byte above the palette colour.
 */
package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;

public class AlphaPalettedTexture extends PalettedTexture
{
  private byte[] alpha;

  public void reset()
  {
    super.reset();
    this.alpha = null;
  }

  public AlphaPalettedTexture(int width, int height, Stream cache) {
    super(width, height, cache, true);

    this.alpha = new byte[width * height];

    for (int i = 0; i != this.alpha.length; i++) {
      this.alpha[i] = cache.get();

      // A zero alpha also points the pixel at palette slot 0, so getPixel gives 0; an alpha of -1
      // is byte 0xFF, full opacity.
      if (this.alpha[i] == 0)
      {
        this.indices[i] = 0;
        this.opaque = false;
      }
      else if (this.alpha[i] != -1) {
        this.opaque = false;
        this.hasAlpha = true;
      }
    }
  }

  public String getType() {
    return "2";
  }

  public int getPixel(int i)
  {
    if ((this.alpha == null) || (this.palette == null)) {
      return -1;
    }
    return (this.alpha[i] & 0xFF) << 24 | this.palette[(this.indices[i] & 0xFF)];
  }
}
