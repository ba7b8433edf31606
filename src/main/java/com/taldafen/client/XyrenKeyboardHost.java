package com.taldafen.client;

/**
 * On-screen keyboard backend hook (see {@link XyrenSoftKeyboard}); a backend supplies
 * {@link #show}/{@link #hide}.
 */
public interface XyrenKeyboardHost {

    /**
     * Raise the keyboard. {@code currentText} is the pending input to show in the keyboard's text
     * readout; {@code fullKeyboard} selects whether the full keyboard is shown.
     */
    void show(String currentText, boolean fullKeyboard);

    /** Lower the keyboard. */
    void hide();
}
