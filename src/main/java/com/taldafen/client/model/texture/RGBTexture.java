/*
 * Builds a texture from one colour value per pixel, treating colour 0 as transparent and giving
 * every other colour full alpha.
 */
package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;

public class RGBTexture extends TextureTemplate
{
  public int[] pixels;

  public void reset()
  {
    this.pixels = null;
  }

  public RGBTexture(int width, int height, Stream cache)
  {
    super(width, height);

    this.pixels = new int[width * height];

    for (int i = 0; i != this.pixels.length; i++) {
      int rgb = cache.getMedium();

      // For example 0x123456 becomes 0xFF123456, while 0 stays 0 and clears opaque.
      if (rgb != 0)
        rgb |= -16777216;
      else
        this.opaque = false;
      this.pixels[i] = rgb;
    }
  }

  public int getPixel(int i)
  {
    if (this.pixels == null) {
      return 0;
    }
    return this.pixels[i];
  }

  public String toString() {
    return "1\t" + super.toString();
  }
}
