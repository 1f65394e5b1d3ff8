package com.appyet.manager;

import app.common.core.model.ScreenName;

/** Analytics stand-in: there is no analytics service here, so it only keeps the name of the screen last shown. */
public class ScreenTracker {
    private String screen;

    public void track(ScreenName name) {
        screen = name.name();
    }

    public String getScreen() {
        return screen;
    }
}
