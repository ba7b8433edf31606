/*
 * Routes desktop window events into the client. Focus loss clears the client's awtFocus flag and
 * zeroes keyArray, and focus gain sets awtFocus again. Both focus handlers reach the client
 * through XyrenGdxBridge.INSTANCE and do nothing while that bridge or its client is null. A close
 * request clears RSApplet.keepGoing, and the remaining callbacks are empty.
 */
package com.taldafen.client;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowListener;
import com.taldafen.client.model.Client;
import com.taldafen.client.view.RSApplet;

import java.util.Arrays;

/**
 * libGDX GLFW window callbacks mapped onto the client.
 */
public final class XyrenGdxWindowListener implements Lwjgl3WindowListener {
    @Override
    public void created(Lwjgl3Window window) {
    }

    @Override
    public void iconified(boolean isIconified) {
    }

    @Override
    public void maximized(boolean isMaximized) {
    }

    @Override
    public void focusLost() {
        XyrenGdxBridge b = XyrenGdxBridge.INSTANCE;
        if (b == null) {
            return;
        }
        Client c = b.client();
        if (c == null) {
            return;
        }
        c.awtFocus = false;
        if (c.keyArray != null) {
            // Zeroing every entry means no key stays marked as held while the window is unfocused.
            Arrays.fill(c.keyArray, 0);
        }
    }

    @Override
    public void focusGained() {
        XyrenGdxBridge b = XyrenGdxBridge.INSTANCE;
        if (b == null) {
            return;
        }
        Client c = b.client();
        if (c == null) {
            return;
        }
        c.awtFocus = true;
    }

    @Override
    public boolean closeRequested() {
        RSApplet.keepGoing = false;
        // Returning true lets the window close after keepGoing has been cleared.
        return true;
    }

    @Override
    public void filesDropped(String[] files) {
    }

    @Override
    public void refreshRequested() {
    }
}
