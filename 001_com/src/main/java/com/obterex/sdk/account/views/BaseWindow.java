/*
 * Base of the account windows: it pairs a view with its WindowId and gives WindowManager two
 * hooks, a reload when the window is back on top and whether back may close it.
 */
package com.obterex.sdk.account.views;

import android.view.View;

/**
 * A window of the account module: its view, shown by WindowManager while the window is on top of
 * the stack.
 */
public abstract class BaseWindow {

    private final View view;
    private final WindowId windowId;

    public BaseWindow(View view, WindowId windowId) {
        this.view = view;
        this.windowId = windowId;
    }

    public View getView() {
        return view;
    }

    public WindowId getWindowId() {
        return windowId;
    }

    /**
     * Called when the window comes back on top, after the window above it was closed.
     */
    public void reload() {
    }

    /**
     * Whether back closes the window.
     */
    protected boolean canBeClosedByUser() {
        return true;
    }
}
