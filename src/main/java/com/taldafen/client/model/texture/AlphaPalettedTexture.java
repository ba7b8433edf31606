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

  public AlphaPalettedTexture(int size, int textureId, Stream cache) {
    super(size, textureId, cache, true);

    this.alpha = new byte[size * textureId];
    byte[] buf = this.alpha;

    for (int i = 0; i != buf.length; i++) {
      buf[i] = cache.get();

      if (buf[i] == 0)
      {
        this.indices[i] = 0;
        this.opaque = false;
      }
      else if (buf[i] != -1) {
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
