package com.taldafen.client;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.music.MidiPlayer;
import com.taldafen.client.view.RSFrame;
import com.taldafen.client.view.UiScale;
import com.taldafen.client.view.opengl.GraphicsDisplay;
import com.taldafen.client.view.opengl.XyrenLegacyGlRenderer;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URISyntaxException;

import org.lwjgl.glfw.GLFW;

/**
 * Desktop launcher for the libGDX + LWJGL3 build:
 *
 *   1. Load the bundled native libraries.
 *   2. Put GraphicsDisplay into libGDX-owned mode with the legacy GL backend.
 *   3. Apply feature flags from system properties and size the window.
 *   4. Create the Lwjgl3Application, which owns the GL context and drives
 *      XyrenGdxBridge.
 *
 * The launch arguments are passed on to XyrenGdxBridge unchanged.
 */
public final class XyrenLibgdxLauncher {

    private XyrenLibgdxLauncher() {}

    /**
     * Startup order matters: the native libraries load before any renderer or GL object exists,
     * hiddenMode is set before setClientSize, and the monitor is probed through AWT because no GL
     * context exists until Lwjgl3Application is built.
     */
    public static void main(String[] args) {
        Client.installLogSink();

        // Load the native libraries; exit if that fails.
        try {
            NativeLibLoader.loadNativeLibs();
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
            // Exit status 1 marks a failed startup; nothing after this point runs without the
            // natives.
            System.exit(1);
            return;
        }

        // Flip GraphicsDisplay into legacy GL mode with libGDX ownership of
        // the GL context and install the legacy renderer backend.
        GraphicsDisplay.enabled    = false;
        GraphicsDisplay.libgdxOwned = true;
        XyrenLegacyGlRenderer renderer = new XyrenLegacyGlRenderer();
        GraphicsDisplay.getInstance().installBackend(renderer);

        // MIDI: install the shared MIDI backend; music keeps working without it.
        try {
            // Any Throwable is caught, including linkage errors, so launch goes on without MIDI;
            // playMidi then still plays Ogg data but returns false for anything else.
            signlink.setMidiBackend(new MidiPlayer());
        } catch (Throwable t) {
            System.out.println("[XyrenLibgdxLauncher] MIDI backend unavailable: " + t);
        }

        // Dev-tools spawner for the desktop build.
        Client.pendingDevTools = new DesktopDevTools();

        // --- Feature flags from system properties ---
        // -Dxyren.glTerrain=true: enable the GL terrain draw.
        if ("true".equalsIgnoreCase(System.getProperty("xyren.glTerrain"))) {
            // This flag can only switch the GL terrain draw on; without the property the existing
            // default stands.
            GraphicsDisplay.glTerrain = true;
            System.out.println("[XyrenLibgdxLauncher] -Dxyren.glTerrain=true — GL terrain draw already default-enabled.");
        }
        // -Dxyren.glEmpsNative=false: disable EMPS-native drawables for world draw.
        if ("false".equalsIgnoreCase(System.getProperty("xyren.glEmpsNative"))) {
            // This flag can only switch EMPS-native drawables off.
            GraphicsDisplay.glEmpsNative = false;
            System.out.println("[XyrenLibgdxLauncher] -Dxyren.glEmpsNative=false — EMPS-native world drawables DISABLED (diagnostic).");
        }
        // -Dxyren.forceShadows=true: force the shadow map on with shadowSetting 2.
        if ("true".equalsIgnoreCase(System.getProperty("xyren.forceShadows"))) {
            // useShadows and shadowSetting are set together so the shadow map is both enabled and
            // given a setting.
            Client.useShadows    = true;
            Client.shadowSetting = 2;
            System.out.println("[XyrenLibgdxLauncher] -Dxyren.forceShadows=true — shadow map ENABLED (dev).");
        }
        // -Dxyren.deltaCamera=true / =false: EMPS delta-scaled vs legacy Trinity camera.
        if ("false".equalsIgnoreCase(System.getProperty("xyren.deltaCamera"))) {
            // deltaCamera has three states: "false", "true", or any other value (or no property),
            // which leaves the default unchanged.
            GraphicsDisplay.deltaCamera = false;
            System.out.println("[XyrenLibgdxLauncher] -Dxyren.deltaCamera=false — legacy Trinity camera ENABLED (diagnostic).");
        } else if ("true".equalsIgnoreCase(System.getProperty("xyren.deltaCamera"))) {
            GraphicsDisplay.deltaCamera = true;
            System.out.println("[XyrenLibgdxLauncher] -Dxyren.deltaCamera=true — EMPS delta-scaled camera ENABLED.");
        }

        // Hidden mode: set before Client.setClientSize().
        RSFrame.hiddenMode = true;
        // The window size handed to buildConfig is read from Client.clientWidth and clientHeight
        // after this call and the UiScale recompute below.
        Client.setClientSize();

        // Detect the monitor size through AWT before any GL context exists,
        // falling back to 1920x1080.
        int initWidth  = 1920;
        int initHeight = 1080;
        boolean probedOk = false;
        // The probes run in order: Toolkit first, then the default screen's display mode. A zero
        // or negative size is rejected, and any Throwable (such as a HeadlessException) falls
        // through. If both fail, 1920x1080 stays in place.
        try {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            if (screen.width > 0 && screen.height > 0) {
                initWidth  = screen.width;
                initHeight = screen.height;
                probedOk   = true;
            }
        } catch (Throwable t) { t.printStackTrace(); }
        // The display-mode probe runs only when the Toolkit probe gave no usable size.
        if (!probedOk) {
            try {
                DisplayMode defaultDm = GraphicsEnvironment
                    .getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
                if (defaultDm.getWidth() > 0 && defaultDm.getHeight() > 0) {
                    initWidth  = defaultDm.getWidth();
                    initHeight = defaultDm.getHeight();
                    probedOk   = true;
                }
            } catch (Throwable t) { t.printStackTrace(); }
        }
        // Provisional UiScale for the detected (or default) size.
        try {
            // When probedOk is false, this scales for the 1920x1080 default. A failure here is
            // logged and launch continues.
            UiScale.recompute(initWidth, initHeight, false, true);
            System.out.println("[XyrenLibgdxLauncher] UiScale provisional fallback — "
                + "Client.scaled=" + Client.scaled + " for " + initWidth + "x" + initHeight
                + " monitor (probedOk=" + probedOk + ")");
        } catch (Throwable t) { t.printStackTrace(); }

        // Read the window size and hand it to Lwjgl3Application.
        System.out.println("[XyrenLibgdxLauncher] window size = "
            + Client.clientWidth + "x" + Client.clientHeight);

        // Configure the libGDX application.
        Lwjgl3ApplicationConfiguration config = buildConfig(Client.clientWidth, Client.clientHeight);

        // Hand off to libGDX with XyrenGdxBridge as the ApplicationListener.
        new Lwjgl3Application(new XyrenGdxBridge(args), config);
    }

    /**
     * Each attempt builds a fresh configuration, so settings from a failed attempt are never
     * carried into the one returned. Rows are {emulation, major, minor}, e.g. GL30 is tried as 3.1
     * and then as 3.0. The setters never throw, so an attempt fails when the driver cannot make a
     * context of its version.
     */
    private static Lwjgl3ApplicationConfiguration buildConfig(final int width, final int height) {
        // Try the highest GL version first; fall back to lower ones if the driver
        // lacks it.
        Object[][] tryVersions = {
            { Lwjgl3ApplicationConfiguration.GLEmulation.GL32, 3, 2 },
            { Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 1 },
            { Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 0 },
            { Lwjgl3ApplicationConfiguration.GLEmulation.GL20, 2, 1 },
            { Lwjgl3ApplicationConfiguration.GLEmulation.GL20, 2, 0 },
        };
        for (Object[] attempt : tryVersions) {
            try {
                Lwjgl3ApplicationConfiguration cfg = new Lwjgl3ApplicationConfiguration();
                cfg.setTitle(Client.clientName);
                cfg.setWindowedMode(width, height);
                cfg.setResizable(true);
                // The window can never shrink below 978x550; -1 leaves the maximum width and
                // height unbounded.
                cfg.setWindowSizeLimits(978, 550, -1, -1);
                cfg.useVsync(false);           // no vsync; frame rate is capped below
                cfg.setIdleFPS(15);            // rate while the window is unfocused
                cfg.setForegroundFPS(50);      // rate while the window is focused
                cfg.setOpenGLEmulation((Lwjgl3ApplicationConfiguration.GLEmulation) attempt[0],
                                       (int) attempt[1], (int) attempt[2]);
                // Back buffer samples follow the shared AA preference (4x or off).
                cfg.setBackBufferConfig(8, 8, 8, 8, 24, 8,
                    GraphicsDisplay.readAaPref() ? 4 : 0);
                cfg.setWindowListener(new XyrenGdxWindowListener());
                if (!contextAvailable((int) attempt[1], (int) attempt[2])) {
                    throw new IllegalStateException("no OpenGL " + attempt[1] + "." + attempt[2] + " context");
                }
                System.out.println("[XyrenLibgdxLauncher] GLEmulation="
                    + attempt[0] + " major=" + attempt[1] + " minor=" + attempt[2]);
                return cfg;
            } catch (Exception e) {
                // try next version
            }
        }
        // Reached only when all five attempts threw.
        throw new RuntimeException("[XyrenLibgdxLauncher] No suitable OpenGL version found.");
    }

    /**
     * Opens and closes a hidden window with the context version hints libGDX gives its window
     * (core profile on macOS), then ends GLFW again so libGDX initialises it with its own hints.
     */
    private static boolean contextAvailable(int major, int minor) {
        if (!GLFW.glfwInit()) {
            return false;
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, major);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, minor);
        if (major >= 3 && SharedLibraryLoader.isMac) {
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        }
        long window = GLFW.glfwCreateWindow(1, 1, "", 0, 0);
        if (window != 0) {
            GLFW.glfwDestroyWindow(window);
        }
        GLFW.glfwTerminate();
        return window != 0;
    }
}
