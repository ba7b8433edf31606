package com.taldafen.client.view;

import com.taldafen.client.model.Client;

/**
 * Derives the UI scale bounds from the physical framebuffer size and keeps
 * {@code Client.scaled} clamped to them.
 *
 * <ul>
 *   <li>The upper bound is the framebuffer's short side divided by a
 *       per-platform baseline (430 on Android, 570 on desktop), rounded to
 *       0.1 steps and clamped to {@code [1, 10]}.</li>
 *   <li>The lower bound is one step (Android) or three steps (desktop) below
 *       the upper bound, never below 1.</li>
 *   <li>The default scale is 0.95x (Android) or 0.75x (desktop) of the
 *       rounded baseline scale.</li>
 * </ul>
 */
public final class UiScale {

    private UiScale() {
    }

    public static boolean initialized;
    public static boolean isAndroid;
    public static float maxScale = 1f;
    public static float minScale = 1f;
    /** Last physical framebuffer size passed to {@link #resize}. */
    public static int lastPhysW;
    public static int lastPhysH;

    /**
     * Computes the scale bounds from the framebuffer's short side and, if no
     * scale has been set yet or a re-derive is requested, sets
     * {@code Client#scaled} to the platform default.
     *
     * @param physW the physical framebuffer width (real pixels)
     * @param physH the physical framebuffer height (real pixels)
     * @param android {@code true} if running on Android
     * @param orientationChanged {@code true} to reset the scale to the default
     *                           even if one is already set
     */
    public static void recompute(int physW, int physH, boolean android, boolean orientationChanged) {
        isAndroid = android;
        final float baseline = android ? 430f : 570f;
        // The short side keeps portrait and landscape at the same scale. On Android, 1080x2400
        // gives 1080 / 430 = 2.51, which rounds to 2.5.
        final float s = Math.min(physW, physH) / baseline;
        // Round to 0.1 steps.
        final float discrete = Math.round(s * 10f) * 0.1f;
        // A short side under one baseline still yields 1, so minScale and maxScale both become 1.
        maxScale = clamp(discrete, 1f, 10f);
        // For 1080x2400 on Android the bounds are [1.5, 2.5]. For 1920x1080 on desktop they are
        // [1, 1.9], because 1.9 - 3 falls below the floor of 1.
        minScale = Math.max(maxScale - (android ? 1f : 3f), 1f);
        // A scale of exactly 1.0, as left by reset(), counts as already set, so only
        // orientationChanged re-derives it then.
        if (Client.scaled < 1.0 || orientationChanged) {
            final float startScale = android ? 0.95f : 0.75f;
            // The default comes from the unclamped discrete value. 2.5 * 0.95 = 2.375 on Android,
            // and 1.9 * 0.75 = 1.425 on desktop, both inside the bounds.
            float next = clamp(discrete * startScale, minScale, maxScale);
            Client.scaled = next;
        }
        initialized = true;
    }

    /** Tracks the latest physical framebuffer size. */
    public static void resize(int physW, int physH) {
        lastPhysW = physW;
        lastPhysH = physH;
    }

    /**
     * Overrides the live scale (clamped to {@code [minScale, maxScale]}). Does
     * nothing until {@link #recompute} has run.
     */
    public static void setUserScale(float userScale) {
        if (!initialized) return;
        Client.scaled = clamp(userScale, minScale, maxScale);
    }

    /** Resets to the {@code 1.0} identity and clears the tracked state. */
    public static void reset() {
        Client.scaled = 1.0;
        initialized = false;
        lastPhysW = 0;
        lastPhysH = 0;
    }

    /**
     * The scale factor to apply to input coords; {@code 1} if no positive
     * scale is set.
     */
    public static float inputScale() {
        double s = Client.scaled;
        // A zero or negative scale falls back to 1, so toLogical never divides by zero or flips
        // sign.
        return s > 0 ? (float) s : 1f;
    }

    /** Converts a physical extent (real pixels) to logical units. */
    public static int toLogical(int physical) {
        // At a scale of 2.5, a 1080 px extent gives round(432.0) = 432 logical units.
        return Math.round(physical / inputScale());
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN fails both tests and is returned unchanged.
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
