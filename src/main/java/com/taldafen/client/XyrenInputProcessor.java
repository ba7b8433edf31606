package com.taldafen.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.taldafen.client.model.Client;
import com.taldafen.client.view.UiScale;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.awt.event.KeyEvent;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * libGDX input adapter that queues mouse, touch and key events and drives the {@code Client} input
 * methods when the queue is drained.
 */
public final class XyrenInputProcessor extends InputAdapter {
    /** Opt-in input tracing: -Dxyren.touchDebug=true. */
    private static final boolean TOUCH_DEBUG =
            "true".equalsIgnoreCase(System.getProperty("xyren.touchDebug", "false"));

    private final Client client;
    /**
     * Input callbacks only enqueue work here, and drainEvents runs it later on the draining
     * thread, so the post methods may be called from any thread.
     */
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();

    /**
     * On Android, touches are classified into taps, long-presses, drags and pinches; elsewhere they are
     * passed on as plain mouse events.
     */
    private final boolean android;

    // --- Android touch classification (logical px) ---
    /** Pixels of travel before a down becomes a drag rather than a tap. */
    private static final int DRAG_THRESHOLD_PX = 10;
    /** Touch held at least this long = long-press → right-click instead of a plain tap. */
    private static final long LONG_PRESS_MS = 350;
    /** Change in pinch distance needed before a zoom step is posted. */
    private static final float PINCH_DEADZONE_PX = 4f;

    /** Number of tracked touch pointers. */
    private static final int MAX_POINTERS = 20;
    /**
     * Per-pointer state in logical pixels. Pointer indices outside 0 to MAX_POINTERS - 1 are
     * ignored everywhere.
     */
    private final int[] ptrX = new int[MAX_POINTERS];
    private final int[] ptrY = new int[MAX_POINTERS];
    private final boolean[] ptrActive = new boolean[MAX_POINTERS];
    private int activePointers;

    private int gDownX;
    private int gDownY;
    private long gDownTime;
    private boolean gDragging;
    /** A drag press was emitted for the current touch (so the matching up must release it). */
    private boolean gDragEmitted;
    private boolean gPinching;
    /** The finger left after a pinch: its lift is no tap. */
    private boolean gAfterPinch;
    private float gLastPinchDist;

    /** Whether the soft keyboard was shown for a currently open prompt. */
    private boolean kbPromptShown;
    /** Heartbeat counter for [XyrenIME] diagnostics (only emitted when TOUCH_DEBUG). */
    private int imeHeartbeat;

    public XyrenInputProcessor(Client client) {
        this.client = client;
        // Fixed at construction, so touch classification cannot be switched on or off later.
        this.android = GraphicsDisplay.isAndroidApp();
    }

    /**
     * Run all queued input events on the calling thread. Errors from a single event are logged and do
     * not stop the drain.
     */
    public void drainEvents() {
        // Events offered while the drain is running are also run in this call, because polling
        // continues until the queue is empty.
        Runnable r;
        while ((r = events.poll()) != null) {
            try {
                r.run();
            } catch (Throwable t) {
                System.err.println("[XyrenInputProcessor] event drain error: " + t);
                t.printStackTrace();
            }
        }
    }

    /** Pointer motion (position only). */
    public void postMove(int x, int y) {
        events.offer(() -> client.mouseMoved(x, y));
    }

    /** Android tap = instant click at a location (press → move → release). */
    public void postTap(int x, int y, boolean rightClick) {
        // Press, move and release are one event, so no other queued event can land between them.
        events.offer(() -> {
            client.mousePressed(x, y, 0, rightClick);
            client.mouseMoved(x, y);
            client.mouseReleased();
        });
    }

    /** Android drag start: press and hold at the touch-down point. */
    public void postDragStart(int x, int y) {
        events.offer(() -> {
            // Button 0 on the world map or where the client asks for a left drag, button 2 otherwise.
            boolean worldMap = client.renderingWorldMap;
            boolean leftDragScene = client.shouldAndroidUseLeftDrag(x, y);
            // Passes false for the right-click flag in both cases. Only the button number (0 or 2)
            // changes.
            client.mousePressed(x, y, (worldMap || leftDragScene) ? 0 : 2, false);
        });
    }

    /** Android drag: pointer move while held (feeds the held button). */
    public void postDrag(int x, int y) {
        events.offer(() -> {
            client.mouseDragged(x, y);
            client.mouseMoved(x, y);
        });
    }

    /** Android drag end: release the held button. */
    public void postDragEnd() {
        events.offer(() -> client.mouseReleased());
    }

    /**
     * Android two-finger pinch → zoom. Adds to the client's {@code globalScrollChange} accumulator
     * (the same one the mouse wheel feeds via {@link #scrolled}).
     */
    public void postZoom(int notches) {
        events.offer(() -> client.globalScrollChange += notches);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Every handler converts screen coordinates to logical coordinates first. The pointer
        // arrays and thresholds are all in logical pixels.
        int lx = UiScale.toLogical(screenX), ly = UiScale.toLogical(screenY);
        if (TOUCH_DEBUG) {
            System.out.println("[XyrenInputProcessor] touchDown raw=(" + screenX + "," + screenY
                    + ") logical=(" + lx + "," + ly + ") ptr=" + pointer + " btn=" + button
                    + " android=" + android);
        }
        if (android) {
            trackPointer(pointer, lx, ly);
            if (activePointers >= 2) {
                // 2nd finger down: cancel any pending 1-finger drag and start a pinch.
                if (gDragEmitted) { postDragEnd(); gDragEmitted = false; }
                // The pinch takes over. A lone finger left after the pinch is re-anchored in
                // touchUp rather than resuming this drag.
                gDragging = false;
                gPinching = true;
                gLastPinchDist = pinchDistance();
            } else {
                gDownX = lx;
                gDownY = ly;
                gDownTime = System.currentTimeMillis();
                gDragging = false;
                gDragEmitted = false;
                gPinching = false;
                gAfterPinch = false;
                // Only hovers here. The press is held back until the finger lifts (tap) or moves
                // past the drag threshold.
                postMove(lx, ly);
            }
            return true;
        }
        // Desktop: press at the pointer, then move there.
        boolean rightClick = (button == Input.Buttons.RIGHT);
        events.offer(() -> {
            client.mousePressed(lx, ly, button, rightClick);
            client.mouseMoved(lx, ly);
        });
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        int lx = UiScale.toLogical(screenX), ly = UiScale.toLogical(screenY);
        if (android) {
            // Captured before untrackPointer because the slot is cleared there.
            boolean wasPrimaryFinger = pointer == 0;
            untrackPointer(pointer);
            if (gPinching) {
                // Still two or more fingers down → keep pinching.
                if (activePointers >= 2) {
                    // A third finger lifted while two remain changes which pair is measured, so
                    // the baseline is reset to avoid a zoom jump on the next move.
                    gLastPinchDist = pinchDistance();
                    return true;
                }
                gPinching = false;
                // Re-anchor on whichever finger remains so a lift doesn't trigger a stray click/drag.
                int p = firstActivePointer();
                if (p >= 0) {
                    gDownX = ptrX[p];
                    gDownY = ptrY[p];
                    gDownTime = System.currentTimeMillis();
                    gDragging = false;
                    gDragEmitted = false;
                    gAfterPinch = true;
                }
                return true;
            }
            // Outside a pinch, lifting a secondary finger never clicks.
            if (!wasPrimaryFinger) {
                return true;
            }
            if (gDragEmitted) {
                // A drag press was emitted while dragging → release it here.
                postDragEnd();
                gDragEmitted = false;
                gDragging = false;
                return true;
            }
            if (gAfterPinch) {
                return true;
            }
            // Stationary touch → a tap at the touch-down location (long-press → right-click).
            long held = System.currentTimeMillis() - gDownTime;
            // Held 400 ms gives a right-click; held 349 ms gives a left-click.
            boolean rightClick = held >= LONG_PRESS_MS;
            if (TOUCH_DEBUG) System.out.println("[XyrenInputProcessor] TAP logical=(" + gDownX + ","
                    + gDownY + ") heldMs=" + held + " rightClick=" + rightClick);
            // Uses the touch-down point, not the lift point, so wobble of up to 10 px still clicks
            // where the finger first landed.
            postTap(gDownX, gDownY, rightClick);
            return true;
        }
        // Desktop: release, then move to the pointer's current position.
        events.offer(() -> {
            client.mouseReleased();
            client.mouseMoved(lx, ly);
        });
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        int lx = UiScale.toLogical(screenX), ly = UiScale.toLogical(screenY);
        if (android) {
            if (pointer >= 0 && pointer < MAX_POINTERS) {
                ptrX[pointer] = lx;
                ptrY[pointer] = ly;
            }
            if (gPinching && activePointers >= 2) {
                // Two-finger pinch → camera zoom.
                float d = pinchDistance();
                float delta = d - gLastPinchDist;
                // The baseline is only moved when a step is posted, so small moves add up. Going
                // from 200 to 203.5 posts nothing, but reaching 212 posts -12 notches.
                if (Math.abs(delta) >= PINCH_DEADZONE_PX) {
                    // Fingers apart (delta > 0) → negative notches, together → positive notches.
                    postZoom(-(int) delta);
                    // Keep the cursor at the midpoint of the pinch.
                    postMove(pinchMid(ptrX), pinchMid(ptrY));
                    gLastPinchDist = d;
                }
                return true;
            }
            // Only the primary finger drags.
            if (pointer != 0) {
                return true;
            }
            // Checked per axis, not by straight-line distance. A move of exactly 10 px on each
            // axis is still a tap, and 11 px on either axis starts a drag.
            if (!gDragging && (Math.abs(lx - gDownX) > DRAG_THRESHOLD_PX
                    || Math.abs(ly - gDownY) > DRAG_THRESHOLD_PX)) {
                gDragging = true;
            }
            if (gDragging) {
                // The press is sent once per drag. Every later move only feeds postDrag.
                if (!gDragEmitted) {
                    // Press at the TOUCH-DOWN location (drag origin), then feed the move.
                    postDragStart(gDownX, gDownY);
                    gDragEmitted = true;
                }
                postDrag(lx, ly);
            }
            return true;
        }
        // Desktop: plain mouse drag.
        events.offer(() -> {
            client.mouseDragged(lx, ly);
            client.mouseMoved(lx, ly);
        });
        return true;
    }

    private void trackPointer(int pointer, int lx, int ly) {
        if (pointer >= 0 && pointer < MAX_POINTERS) {
            if (!ptrActive[pointer]) {
                ptrActive[pointer] = true;
                activePointers++;
            }
            ptrX[pointer] = lx;
            ptrY[pointer] = ly;
        }
    }

    private void untrackPointer(int pointer) {
        if (pointer >= 0 && pointer < MAX_POINTERS) {
            if (ptrActive[pointer]) {
                ptrActive[pointer] = false;
                activePointers--;
                // Keeps the counter from going negative.
                if (activePointers < 0) {
                    activePointers = 0;
                }
            }
        }
    }

    /** Index of the first currently-active pointer, or -1. */
    private int firstActivePointer() {
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (ptrActive[i]) {
                return i;
            }
        }
        return -1;
    }

    /** Distance between the first two active pointers (the pinch), or the last distance if unavailable. */
    private float pinchDistance() {
        int a = -1;
        int b = -1;
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (!ptrActive[i]) continue;
            if (a < 0) a = i;
            else { b = i; break; }
        }
        // Fewer than two active pointers returns the previous distance, so the computed delta is 0
        // and no zoom is posted.
        if (a < 0 || b < 0) return gLastPinchDist;
        float dx = ptrX[a] - ptrX[b];
        float dy = ptrY[a] - ptrY[b];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Midpoint of the first two active pointers on an axis. */
    private int pinchMid(int[] axis) {
        int a = -1;
        int b = -1;
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (!ptrActive[i]) continue;
            if (a < 0) a = i;
            else { b = i; break; }
        }
        if (a < 0) return 0;
        if (b < 0) return axis[a];
        // Integer division rounds down, so 100 and 205 give 152.
        return (axis[a] + axis[b]) / 2;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        int lx = UiScale.toLogical(screenX), ly = UiScale.toLogical(screenY);
        events.offer(() -> client.mouseMoved(lx, ly));
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Each wheel step adds or removes 64 units of scroll.
        int amount = amountY > 0 ? 64 : amountY < 0 ? -64 : 0;
        if (amount != 0) {
            events.offer(() -> client.globalScrollChange += amount);
        }
        return true;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Arrow keys drive the delta camera when it is enabled.
        int deltaCameraSlot = deltaCameraSlotForGdxKey(keycode);
        // While the delta camera is on, arrow keys go only to the camera slots and are never sent
        // as key presses.
        if (GraphicsDisplay.deltaCamera && deltaCameraSlot != 0) {
            events.offer(() -> client.deltaCameraKeyPressed(deltaCameraSlot));
            return true;
        }
        int awt = gdxKeyToAwt(keycode);
        // Unmapped keys are still reported as handled, so they are swallowed rather than passed
        // on.
        if (awt <= 0) return true;
        // Backspace, tab, enter and delete are not pressed from here.
        if (awt == KeyEvent.VK_BACK_SPACE || awt == KeyEvent.VK_TAB
                || awt == KeyEvent.VK_ENTER || awt == KeyEvent.VK_DELETE) return true;
        // Backspace, tab and enter get their key code through postTypedChar from keyTyped.
        // Pressing them here as well would deliver them twice.
        // A key-down has no character (AWT's CHAR_UNDEFINED); 0 would mark a mouse drag.
        events.offer(() -> client.keyPressed(awt, KeyEvent.CHAR_UNDEFINED, 0));
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        int deltaCameraSlot = deltaCameraSlotForGdxKey(keycode);
        if (GraphicsDisplay.deltaCamera && deltaCameraSlot != 0) {
            events.offer(() -> client.deltaCameraKeyReleased(deltaCameraSlot));
            return true;
        }
        int awt = gdxKeyToAwt(keycode);
        if (awt > 0) {
            events.offer(() -> client.keyReleased(awt, (char) 0));
        }
        return true;
    }

    @Override
    public boolean keyTyped(char character) {
        postTypedChar(character);
        return true;
    }

    /**
     * Post a typed ASCII character. Backspace, tab, newline and delete (127, which the client maps
     * to backspace) also carry themselves as key code; carriage return is sent as newline.
     */
    public void postTypedChar(char character) {
        // Drops NUL and anything outside 7-bit ASCII.
        if (character == 0 || character >= 128) return;
        char keyCode = 0;
        char keyChar = character;
        switch (character) {
            case '\b': case '\t': case '\n': case 127:
                // Only these control characters carry a key code. Ordinary characters are sent
                // with key code 0 and the character itself.
                keyCode = keyChar = character;
                break;
            case '\r':
                keyCode = keyChar = '\n';
                break;
            default:
                break;
        }
        final char code = keyCode;
        final char ch = keyChar;
        events.offer(() -> client.keyPressed(code, ch, 0));
    }

    public void postBackspace() {
        postTypedChar('\b');
    }

    public void postEnter() {
        postTypedChar('\n');
    }

    /** Queue soft-keyboard text to be submitted to the client when events are drained. */
    public void postSoftKeyboardSubmit(final String text) {
        events.offer(() -> client.submitSoftKeyboardText(text));
    }

    /**
     * Poll the held arrow keys and feed them to the client, either as delta-camera slots or as AWT
     * arrow key presses.
     */
    public void tickHeldKeys() {
        if (client == null) return;
        if (GraphicsDisplay.deltaCamera) {
            // Polled every tick, and unheld slots get an explicit release, so a missed keyUp
            // cannot leave the camera turning.
            pollDeltaCamera(Input.Keys.LEFT, 1);
            pollDeltaCamera(Input.Keys.RIGHT, 2);
            pollDeltaCamera(Input.Keys.UP, 3);
            pollDeltaCamera(Input.Keys.DOWN, 4);
            return;
        }
        // The AWT path only presses. Each tick a key stays held sends another press, which acts as
        // key repeat.
        pollHeld(Input.Keys.LEFT, KeyEvent.VK_LEFT);
        pollHeld(Input.Keys.RIGHT, KeyEvent.VK_RIGHT);
        pollHeld(Input.Keys.UP, KeyEvent.VK_UP);
        pollHeld(Input.Keys.DOWN, KeyEvent.VK_DOWN);
    }

    /**
     * Show or hide the on-screen keyboard from the client's prompt and text-input state (Android only).
     * An open message prompt or input dialog shows the keyboard once; when it closes the keyboard is
     * hidden. Outside login states 2 and 3 and without a focused chat input, a visible keyboard is hidden.
     */
    public void tickSoftKeyboard() {
        if (!android || client == null) return;
        int login = client.getLoginScreenState();
        // Login states 2 and 3 count as text entry even without chat focus.
        boolean typingContext = (login == 2 || login == 3);
        boolean promptRaised = client.messagePromptRaised || client.inputDialogState != 0;
        boolean focused = client.isNormalChatInputFocused();
        boolean interactive = focused || typingContext;
        // Prints one line every 50 ticks.
        if (TOUCH_DEBUG && (++imeHeartbeat % 50) == 0) {
            System.out.println("[XyrenIME] heartbeat loginState=" + login + " prompt=" + client.messagePromptRaised
                    + " inputDialog=" + client.inputDialogState + " chat=" + focused
                    + " visible=" + XyrenSoftKeyboard.isVisible());
        }
        if (promptRaised) {
            // Show the prompt's pending input text in the keyboard's text bar.
            client.clearNormalChatInputFocus();
            // Shows once per prompt, not every tick, so the keyboard is not raised again while it
            // stays open.
            if (!kbPromptShown) {
                kbPromptShown = true;
                System.out.println("[XyrenIME] prompt open -> show keyboard");
                XyrenSoftKeyboard.show(client.getActiveSoftKeyboardText(), false);
            }
            return; // stay up for the whole prompt; closing the prompt closes the keyboard below.
        }
        if (kbPromptShown) {
            kbPromptShown = false;
            System.out.println("[XyrenIME] prompt closed -> hide keyboard");
            XyrenSoftKeyboard.hide();
        }
        // Hide whenever the text context ends.
        if (!interactive && XyrenSoftKeyboard.isVisible()) {
            System.out.println("[XyrenIME] left text context (loginState=" + login + ") -> hide keyboard");
            XyrenSoftKeyboard.hide();
        }
    }

    private void pollDeltaCamera(int gdxKey, int slot) {
        if (Gdx.input.isKeyPressed(gdxKey)) {
            client.deltaCameraKeyPressed(slot);
        } else {
            client.deltaCameraKeyReleased(slot);
        }
    }

    private void pollHeld(int gdxKey, int awt) {
        if (Gdx.input.isKeyPressed(gdxKey)) {
            client.keyPressed(awt, KeyEvent.CHAR_UNDEFINED, 0);
        }
    }

    /**
     * Slots 1 to 4 are left, right, up and down. 0 means the key is not an arrow.
     */
    private static int deltaCameraSlotForGdxKey(int gdxKey) {
        switch (gdxKey) {
            case Input.Keys.LEFT:  return 1;
            case Input.Keys.RIGHT: return 2;
            case Input.Keys.UP:    return 3;
            case Input.Keys.DOWN:  return 4;
            default: return 0;
        }
    }

    /** Maps a libGDX key code to an AWT virtual key code, or 0 if unmapped. */
    private static int gdxKeyToAwt(int gdxKey) {
        switch (gdxKey) {
            case Input.Keys.SHIFT_LEFT: case Input.Keys.SHIFT_RIGHT:
                return KeyEvent.VK_SHIFT;
            case Input.Keys.CONTROL_LEFT: case Input.Keys.CONTROL_RIGHT:
                return KeyEvent.VK_CONTROL;
            case Input.Keys.ALT_LEFT: case Input.Keys.ALT_RIGHT:
                return KeyEvent.VK_ALT;
            case Input.Keys.TAB: return KeyEvent.VK_TAB;
            case Input.Keys.BACKSPACE: return KeyEvent.VK_BACK_SPACE;
            case Input.Keys.FORWARD_DEL: return KeyEvent.VK_DELETE;
            case Input.Keys.ENTER: return KeyEvent.VK_ENTER;
            case Input.Keys.ESCAPE: return KeyEvent.VK_ESCAPE;
            case Input.Keys.SPACE: return KeyEvent.VK_SPACE;
            case Input.Keys.LEFT: return KeyEvent.VK_LEFT;
            case Input.Keys.RIGHT: return KeyEvent.VK_RIGHT;
            case Input.Keys.UP: return KeyEvent.VK_UP;
            case Input.Keys.DOWN: return KeyEvent.VK_DOWN;
            case Input.Keys.HOME: return KeyEvent.VK_HOME;
            case Input.Keys.END: return KeyEvent.VK_END;
            case Input.Keys.PAGE_UP: return KeyEvent.VK_PAGE_UP;
            case Input.Keys.PAGE_DOWN: return KeyEvent.VK_PAGE_DOWN;
            case Input.Keys.INSERT: return KeyEvent.VK_INSERT;
            case Input.Keys.F1: return KeyEvent.VK_F1;
            case Input.Keys.F2: return KeyEvent.VK_F2;
            case Input.Keys.F3: return KeyEvent.VK_F3;
            case Input.Keys.F4: return KeyEvent.VK_F4;
            case Input.Keys.F5: return KeyEvent.VK_F5;
            case Input.Keys.F6: return KeyEvent.VK_F6;
            case Input.Keys.F7: return KeyEvent.VK_F7;
            case Input.Keys.F8: return KeyEvent.VK_F8;
            case Input.Keys.F9: return KeyEvent.VK_F9;
            case Input.Keys.F10: return KeyEvent.VK_F10;
            case Input.Keys.F11: return KeyEvent.VK_F11;
            case Input.Keys.F12: return KeyEvent.VK_F12;
            case Input.Keys.GRAVE: return KeyEvent.VK_BACK_QUOTE;
            case Input.Keys.MINUS: return KeyEvent.VK_MINUS;
            case Input.Keys.EQUALS: return KeyEvent.VK_EQUALS;
            case Input.Keys.COMMA: return KeyEvent.VK_COMMA;
            case Input.Keys.PERIOD: return KeyEvent.VK_PERIOD;
            case Input.Keys.SLASH: return KeyEvent.VK_SLASH;
            case Input.Keys.SEMICOLON: return KeyEvent.VK_SEMICOLON;
            case Input.Keys.APOSTROPHE: return KeyEvent.VK_QUOTE;
            case Input.Keys.LEFT_BRACKET: return KeyEvent.VK_OPEN_BRACKET;
            case Input.Keys.RIGHT_BRACKET: return KeyEvent.VK_CLOSE_BRACKET;
            case Input.Keys.BACKSLASH: return KeyEvent.VK_BACK_SLASH;
            default: break;
        }
        // Assumes the libGDX codes for A to Z and for 0 to 9 are contiguous. C is A + 2, which
        // maps to 67, and NUM_7 maps to 55.
        if (gdxKey >= Input.Keys.A && gdxKey <= Input.Keys.Z) {
            return KeyEvent.VK_A + (gdxKey - Input.Keys.A);
        }
        if (gdxKey >= Input.Keys.NUM_0 && gdxKey <= Input.Keys.NUM_9) {
            return KeyEvent.VK_0 + (gdxKey - Input.Keys.NUM_0);
        }
        return 0;
    }
}
