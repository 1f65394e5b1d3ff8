package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's settings, kept in shared preferences. */
public class Settings {
    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public void setLastModuleId(Long moduleId) {
        prefs.edit().putLong("LastModuleId", moduleId == null ? -1 : moduleId).apply();
    }

    /** 1 = circle tiles, 0 = square tiles. */
    public int getLayoutMode() {
        return prefs.getInt("LayoutMode", 0);
    }

    public void setLayoutMode(int mode) {
        prefs.edit().putInt("LayoutMode", mode).apply();
    }

    /** 1 = round thumbnails; they follow the tile layout. */
    public int getThumbStyle() {
        return getLayoutMode();
    }

    /** Index into sorthomeby_entries: 1 = unread first. */
    public int getSortBy() {
        return prefs.getInt("SortBy", 0);
    }

    public void setSortBy(int sortBy) {
        prefs.edit().putInt("SortBy", sortBy).apply();
    }
}
