package com.taldafen.client.view;

import com.taldafen.client.model.image.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of in-game text tooltips drawn into the {@link DrawingArea} pixel
 * buffer. The queue is cleared on every render, so tooltips must be
 * re-queued each frame to stay visible.
 */
public final class Tooltip {

    /** Horizontal padding around the tooltip text. */
    private static final int PAD_X = 4;
    /** Vertical padding around the tooltip text. */
    private static final int PAD_Y = 3;

    /** Default text colour used by {@link #add(String, int, int)}. */
    public static final int DEFAULT_COLOR = 0xfdb91f;

    /** Queued tooltip entry — text + position + color. */
    static final class Entry {
        final String text;
        final int    x;
        final int    y;
        final int    color;
        Entry(String text, int x, int y, int color) {
            this.text  = text;
            this.x     = x;
            this.y     = y;
            this.color = color;
        }
    }

    /**
     * Guarded by its own monitor, since add may be called while a frame is being rendered.
     */
    private static final List<Entry> queue = new ArrayList<>(8);

    /** Static utility class. */
    private Tooltip() {
    }

    /**
     * Queue a tooltip entry with {@link #DEFAULT_COLOR}. Drawn on the
     * next {@link #drainAndRender} call. Null or empty text is a no-op.
     */
    public static void add(String text, int x, int y) {
        add(text, x, y, DEFAULT_COLOR);
    }

    /**
     * Queue a tooltip entry with an explicit colour (0xRRGGBB).
     */
    public static void add(String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) return;
        synchronized (queue) {
            // y is stored with the 20 px offset already applied
            queue.add(new Entry(text, x, y + 20, color));
        }
    }

    /**
     * Render all queued tooltips with {@code tda}, then clear the queue.
     */
    public static void drainAndRender(TextDrawingArea tda, Sprite[] sprites) {
        List<Entry> drained;
        synchronized (queue) {
            if (queue.isEmpty()) return;
            // Snapshot + clear so add() calls during render don't mix
            // into this frame's buffer.
            drained = new ArrayList<>(queue);
            queue.clear();
        }
        // The queue is already cleared, so without a font these entries are lost.
        if (tda == null) return;

        for (Entry e : drained) {
            // Text 40 px wide gives a 48x18 box centred on x. The left edge never goes below 4,
            // but the right edge is not clamped.
            int width  = tda.getTextWidth(e.text) + PAD_X * 2;
            int height = 12 + PAD_Y * 2;
            int boxX   = e.x - width / 2;
            int boxY   = e.y;
            if (boxX < 4) boxX = 4;

            // Backdrop and border
            DrawingArea.fillRectangle(height, boxY, boxX, 0x252525, width);
            DrawingArea.fillPixels(boxX, width, height, 0xA59B38, boxY);

            // Text centred on the box
            tda.drawCenteredText(e.color, boxX + width / 2, e.text,
                    boxY + PAD_Y + 12 - 2, true);
        }
    }
}
