package com.taldafen.client.model.image;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.taldafen.client.XyrenGdxBridge;
import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.view.DrawingArea;

/**
 * A 0xRRGGBB image where 0 is transparent, drawn into the current DrawingArea surface and, while
 * DrawingArea.offersGl(), also queued for XyrenGdxBridge as a texture.
 */
public class Sprite {

	public int[] myPixels;
	/** Size drawn on the GL path; MinimapPart changes it to zoom. */
	public int maxWidth;
	public int maxHeight;
	/** Negative while the pixels are fresh (MinimapPart). */
	public long UID;
	/** Names the sprite's uploaded texture (0 = none) for GraphicsDisplay.glClearSprites. */
	public volatile long gpuHash;
	private static final AtomicLong nextGpuHash = new AtomicLong(1);
	private static final Map<Long, Sprite> uploaded = new ConcurrentHashMap<Long, Sprite>();
	private final int myWidth;
	private final int myHeight;
	/** Degrees clockwise, used by the next draw only. */
	private float rotation;
	/** Pixels the GL thread builds the texture from; kept since callers may drop myPixels. */
	private volatile int[] texSource;
	private Texture libgdxTex;

	public Sprite(int w, int h) {
		myWidth = maxWidth = w;
		myHeight = maxHeight = h;
		myPixels = new int[w * h];
	}

	/** Loads the sprite file {@code name} of the archive. */
	public Sprite(StreamLoader archive, String name) {
		this(archive.getDataForName(name));
	}

	/**
	 * Sprite file, big-endian: u16 width, u16 height, then width * height pixels row by row from
	 * the top left, 3 bytes each (red, green, blue); 0,0,0 is transparent.
	 */
	public Sprite(byte[] data) {
		// Width and height are unsigned 16-bit from bytes 0 to 3, and pixels start at byte 4. A 2
		// by 2 sprite needs 4 + 12 = 16 bytes.
		this(((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff));
		for (int i = 0, p = 4; i < myPixels.length; i++, p += 3) {
			myPixels[i] = ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff);
		}
	}

	/** Clears the pixels to transparent. */
	public void clearPixels() {
		Arrays.fill(myPixels, 0);
	}

	public void setRotation(float degrees) {
		rotation = degrees;
	}

	public float getRotation() {
		return rotation;
	}

	public void drawSprite(int x, int y) {
		draw(x, y, myWidth, myHeight);
	}

	/** As drawSprite(x, y), except that the GL path draws at maxWidth by maxHeight when glScaled. */
	public void drawSprite(int x, int y, boolean glScaled) {
		draw(x, y, glScaled ? maxWidth : myWidth, glScaled ? maxHeight : myHeight);
	}

	private void draw(int x, int y, int glWidth, int glHeight) {
		if (myPixels != null) {
			// The software path draws rotated only while a rotation is set.
			if (rotation != 0) {
				drawRotated(x, y);
			} else {
				blit(x, y);
			}
		}
		if (DrawingArea.offersGl()) {
			// Texture pixels are captured at the first GL draw. Later edits to myPixels do not
			// reach a texture that is already built.
			if (texSource == null && libgdxTex == null) {
				texSource = myPixels;
			}
			if (rotation != 0) {
				XyrenGdxBridge.LibgdxDrawQueue.offer(new XyrenGdxBridge.LibgdxRotatedFanDrawCmd(this, x, y, glWidth,
						glHeight, maxWidth / 2, maxHeight / 2, 256, Math.round(rotation * 2048 / 360)));
			} else {
				XyrenGdxBridge.LibgdxDrawQueue.offer(new SpriteCmd(this, x, y, glWidth, glHeight));
			}
		}
		// Rotation lasts for one draw only.
		rotation = 0;
	}

	private void blit(int x, int y) {
		// Clip to the DrawingArea bounds. A sprite lying wholly outside draws nothing.
		int x1 = Math.max(x, DrawingArea.leftX);
		int y1 = Math.max(y, DrawingArea.topY);
		int x2 = Math.min(x + myWidth, DrawingArea.rightX);
		int y2 = Math.min(y + myHeight, DrawingArea.bottomY);
		int[] dst = DrawingArea.pixels;
		for (int row = y1; row < y2; row++) {
			// src + col is the sprite pixel for screen column col on this row.
			int src = (row - y) * myWidth - x;
			int off = row * DrawingArea.width;
			for (int col = x1; col < x2; col++) {
				int rgb = myPixels[src + col];
				// 0 is transparent and leaves the destination pixel as it is.
				if (rgb != 0) {
					dst[off + col] = rgb;
				}
			}
		}
	}

	/** Nearest-pixel rotation about the centre, inside the sprite's own box. */
	private void drawRotated(int x, int y) {
		double rad = Math.toRadians(rotation);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		double cx = myWidth / 2.0;
		double cy = myHeight / 2.0;
		int x1 = Math.max(x, DrawingArea.leftX);
		int y1 = Math.max(y, DrawingArea.topY);
		int x2 = Math.min(x + myWidth, DrawingArea.rightX);
		int y2 = Math.min(y + myHeight, DrawingArea.bottomY);
		for (int row = y1; row < y2; row++) {
			for (int col = x1; col < x2; col++) {
				// Samples at the pixel centre, rotated back into sprite space. Samples that fall
				// outside the sprite draw nothing.
				double dx = col - x + 0.5 - cx;
				double dy = row - y + 0.5 - cy;
				int sx = (int) Math.floor(cx + dx * cos + dy * sin);
				int sy = (int) Math.floor(cy - dx * sin + dy * cos);
				if (sx >= 0 && sy >= 0 && sx < myWidth && sy < myHeight) {
					int rgb = myPixels[sy * myWidth + sx];
					if (rgb != 0) {
						DrawingArea.pixels[row * DrawingArea.width + col] = rgb;
					}
				}
			}
		}
	}

	/** GL thread: the sprite's texture, built once from the pixels of its first queued draw. */
	public Texture getOrBuildLibgdxTex() {
		if (libgdxTex == null) {
			int[] src = texSource != null ? texSource : myPixels;
			if (src == null) {
				return null;
			}
			Pixmap pm = new Pixmap(myWidth, myHeight, Pixmap.Format.RGBA8888);
			IntBuffer ib = pm.getPixels().asIntBuffer();
			for (int rgb : src) {
				// Moves RGB up one byte with alpha 0xFF below it. For example, 0x123456 becomes
				// 0x123456FF, and 0 stays fully transparent.
				ib.put(rgb == 0 ? 0 : (rgb << 8) | 0xFF);
			}
			libgdxTex = new Texture(pm);
			// Nearest filtering keeps pixel edges sharp when the texture is drawn scaled.
			libgdxTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			pm.dispose();
			// The captured pixels are dropped once the texture exists.
			texSource = null;
			// The hash is set only when the texture is built, and disposeTextures uses it to find
			// the sprite.
			gpuHash = nextGpuHash.getAndIncrement();
			uploaded.put(gpuHash, this);
		}
		return libgdxTex;
	}

	/** GL thread: frees the textures of sprites that were dropped (world-map tiles scrolled away). */
	public static void disposeTextures(List<Long> gpuHashes) {
		for (long hash : gpuHashes) {
			Sprite sprite = uploaded.remove(hash);
			if (sprite != null && sprite.libgdxTex != null) {
				sprite.libgdxTex.dispose();
				// With the texture cleared, the next GL draw captures pixels again and builds a
				// new one.
				sprite.libgdxTex = null;
			}
		}
	}

	/** The sprite's texture stretched over a top-down rectangle. */
	private static final class SpriteCmd extends XyrenGdxBridge.LibgdxDrawCmd {
		private final Sprite sprite;
		private final int x, y, w, h;

		SpriteCmd(Sprite sprite, int x, int y, int w, int h) {
			this.sprite = sprite;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		@Override
		public void render(SpriteBatch batch, int surfaceHeightPx) {
			Texture tex = sprite.getOrBuildLibgdxTex();
			if (tex != null) {
				// Flips y, since queued coordinates run top-down and the batch draws bottom-up.
				batch.draw(tex, x, surfaceHeightPx - y - h, w, h);
			}
		}
	}
}
