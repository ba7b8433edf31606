package com.taldafen.client.view.graphics;

import com.taldafen.client.view.opengl.GraphicsDisplay;

/**
 * A game graphics buffer that only allocates a pixel array when the GL
 * display is disabled.
 *
 *
 */
public class ProducingGraphicsBuffer extends GraphicsBuffer {

    /**
     * Constructs a new producer, default graphics renderer
     */
    public ProducingGraphicsBuffer() {
    }

    /*
     * (non-Javadoc)
     * @see com.taldafen.client.view.graphics.GraphicsBuffer#init(int, int, boolean)
     */
    @Override
    public void init(int width, int height, boolean alpha) {
        // The three-argument form is always treated as a non-loading-screen init.
        init(width, height, alpha, false);
    }

    @Override
    public void init(int width, int height, boolean alpha, boolean loadingScreen) {
        this.width = width;
        this.height = height;
        // While the GL display is enabled, no array is allocated. The previous array, possibly
        // null, is what initDrawingArea receives.
        if (!GraphicsDisplay.enabled)
            pixels = new int[height * width + 1];
        initDrawingArea();

    }

    /*
     * (non-Javadoc)
     * @see com.taldafen.client.view.graphics.GraphicsBuffer#drawGraphics(int, int)
     */
    @Override
    public void drawGraphics(int x, int y) {
        // When LibGDX owns the frame and no frame is in progress, publish the queued draws here.
        if (com.taldafen.client.view.opengl.GraphicsDisplay.libgdxOwned
                && !com.taldafen.client.model.Client.frameInProgress) {
            // The LibGDX draw queue is published before the interface models. Nothing is published
            // while a frame is in progress or when LibGDX does not own the frame.
            com.taldafen.client.XyrenGdxBridge.LibgdxDrawQueue.publishFrame();
            com.taldafen.client.render.terrain.InterfaceModelRenderer.publishFrame();
        }
    }
}
