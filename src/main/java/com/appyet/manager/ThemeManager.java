package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;

/** The theme the metadata gives: dark or light, and its colours. */
public class ThemeManager {
    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDarkTheme;
    }

    public MetadataTheme getCurrentTheme() {
        return theme;
    }

    /** The theme's main colour, that of the action bar. */
    public int getPrimaryColor() {
        return Color.parseColor(theme.ActionBarBgColor);
    }

    public int getBadgeBackgroundColor() {
        return Color.parseColor(theme.BadgeBgColor);
    }

    public int getBadgeTextColor() {
        return Color.parseColor(theme.BadgeTextColor);
    }
}
