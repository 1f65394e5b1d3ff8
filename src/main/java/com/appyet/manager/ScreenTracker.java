package com.appyet.manager;

import app.common.core.model.ScreenName;

/** Stand-in for the analytics tracker (no SDK here): it only remembers the last screen shown. */
public class ScreenTracker {
    public ScreenName lastScreen;

    public void trackScreen(ScreenName screen) {
        lastScreen = screen;
    }
}
