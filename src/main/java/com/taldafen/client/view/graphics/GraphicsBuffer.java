package com.taldafen.client.view.graphics;

import com.taldafen.client.view.DrawingArea;

/**
 * Holds a buffer's size and pixel array. Subclasses allocate the array in init and then hand all
 * three to DrawingArea through initDrawingArea.
 */
public abstract class GraphicsBuffer {

    /**
     * Initializes the renderer for drawing to the object.
     * @param width the width of the target in pixels
     * @param height the height of the target in pixels
     * @param alpha whether transparency is supported
     */
    public abstract void init(int width, int height, boolean alpha, boolean loadingScreen);

    /**
     * Initializes the renderer for drawing to the object.
     * @param width the width of the target in pixels
     * @param height the height of the target in pixels
     * @param alpha whether transparency is supported
     */
    public abstract void init(int width, int height, boolean alpha);

    /**
     * Signals the renderer to draw the graphics (pixels) to the screen.
     * @param x the x coordinate to start drawing the graphics at
     * @param y the y coordinate to start drawing the graphics at
     */
    public abstract void drawGraphics(int x, int y);

    /**
     * The current rendering buffer width.
     */
    public int width;
    /**
     * The current rendering buffer height.
     */
    public int height;
    /**
     * The pixel data.
     */
    int[] pixels;

    /**
     * Whether this buffer is the game buffer.
     */
    public boolean isGameBuffer = false;


    /**
     * Initializes this graphics renderer.
     */
    protected GraphicsBuffer() {
    }

    /**
     * Initializes the renderer draw the pixels.
     */
    public void initDrawingArea() {
        // Height is passed before width, matching DrawingArea's parameter order. Call this only
        // after width, height and pixels are set, or DrawingArea keeps stale values. pixels may
        // still be null if the subclass skipped allocation.
        DrawingArea.initDrawingArea(this.height, this.width, pixels);
    }

    /**
     * Returns the pixel data.
     * @return the pixel data
     */
     public int[] pixels() {
        // This returns the live array, so writes through it land in the buffer.
        return this.pixels;
    }

}
