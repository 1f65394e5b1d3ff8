package com.appyet.manager;

import android.view.View;

/** Hides and shows the overlay below the content (the bottom sheet frame) along with the toolbar. */
public class OverlayController {
    private View overlay;

    public void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    public void hide() {
        if (overlay != null) {
            overlay.animate().translationY(overlay.getHeight());
        }
    }

    public void show() {
        if (overlay != null) {
            overlay.animate().translationY(0);
        }
    }
}
