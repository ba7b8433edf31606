package com.taldafen.client;

/**
 * Surface-agnostic entry point for soft-keyboard text input.
 *
 * <p>Game-side code calls {@link #show(String, boolean)} to open the
 * keyboard and {@link #hide()} to close it. Both calls do nothing when
 * no {@link XyrenKeyboardHost} is installed.
 *
 * <p>Platform code wires a host once at startup via {@link #install}.
 */
public final class XyrenSoftKeyboard {

    /**
     * Both fields are volatile because any thread may call in. show and hide copy host into a
     * local, so a concurrent install cannot null it between the check and the call.
     */
    private static volatile XyrenKeyboardHost host;
    private static volatile boolean visible;

    private XyrenSoftKeyboard() {}

    /** Wire the host that actually opens the platform keyboard. */
    public static void install(XyrenKeyboardHost h) { host = h; }

    public static boolean installed() { return host != null; }

    public static boolean isVisible() { return visible; }

    /** Open the soft keyboard (if a host is wired). */
    public static void show(String text, boolean fullKeyboard) {
        XyrenKeyboardHost h = host;
        if (h == null) return;
        // visible turns true whenever a host exists, whatever the host then does.
        visible = true;
        // Null text is passed on as an empty string.
        h.show(text == null ? "" : text, fullKeyboard);
    }

    /** Close the soft keyboard (if a host is wired and it is visible). */
    public static void hide() {
        XyrenKeyboardHost h = host;
        // hide is a no-op unless show ran first, so the host never receives an unmatched hide.
        if (h == null || !visible) return;
        visible = false;
        h.hide();
    }
}
