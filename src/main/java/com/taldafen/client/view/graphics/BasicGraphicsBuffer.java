package com.taldafen.client.view.graphics;

/**
 * A simple game graphics buffer source that provides an in-memory backing
 * array of pixels and only provides a graphics draw event that does nothing.
 * This class can be used as a simple pixel buffer for in-memory image drawing.
 *
 */
public class BasicGraphicsBuffer extends GraphicsBuffer {

    /**
     * Constructs a new, basic graphics renderer.
     */
    public BasicGraphicsBuffer() {
    }

    @Override
    public void init(int width, int height, boolean alpha) {
        // A new array is allocated on every call, one element longer than width * height. Earlier
        // pixel contents are dropped.
        pixels = new int[width * height + 1];
        this.height = height;
        this.width = width;
        initDrawingArea();
    }

    /**
     * @see com.taldafen.client.view.graphics.GraphicsBuffer#init(int, int, boolean, boolean)
     */
    @Override
    public void init(int width, int height, boolean alpha, boolean loadingScreen) {
        // Loading-screen inits leave the current array and size untouched.
        if (!loadingScreen)
            init(width, height, alpha);
    }

    /**
     * This draws nothing. Callers read the result through pixels().
     */
    @Override
    public void drawGraphics(int x, int y) {

    }
}
