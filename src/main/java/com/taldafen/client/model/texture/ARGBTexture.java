/*
 * Builds a texture from one ARGB int per pixel read from the stream, clearing opaque when any
 * pixel lacks full alpha and setting hasAlpha when any pixel is partly transparent.
 */
package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;

public class ARGBTexture extends TextureTemplate
{
  public int[] pixels;

  public void reset()
  {
    this.pixels = null;
  }

  public ARGBTexture(int width, int height, Stream cache)
  {
    super(width, height);

    this.pixels = new int[width * height];

    for (int i = 0; i != this.pixels.length; i++)
    {
      int argb = cache.getInt();

      // Fully transparent pixels become 0 whatever their colour bits, so only mask 0 or partial
      // masks clear opaque.
      if ((argb & 0xFF000000) == 0)
      {
        argb = 0;
      }
      int mask = argb & 0xFF000000;

      if (mask != -16777216) {
        this.opaque = false;
        if (mask != 0)
          this.hasAlpha = true;
      }
      this.pixels[i] = argb;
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
    return "3\t" + super.toString();
  }
}
