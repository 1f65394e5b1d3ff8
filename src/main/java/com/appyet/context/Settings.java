package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.main.config.types.ListStyle;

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

    /** The values are read from the preferences on each call, so there is nothing to reload. */
    public void refresh() {
    }

    public boolean isHideRead() {
        return prefs.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** Index into sortarticleby_entries: 0 = newest first, 1 = oldest first. */
    public int getSortArticleBy() {
        return prefs.getInt("SortArticleBy", 0);
    }

    public void setSortArticleBy(int sortBy) {
        prefs.edit().putInt("SortArticleBy", sortBy).apply();
    }

    /** The article list layout of modules that have none of their own. */
    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "LIST");
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("MarkUnreadOnStar", true);
    }

    public boolean isConfirmMarkAllRead() {
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public ListStyle getListStyle() {
        return ListStyle.valueOf(prefs.getString("ListStyle", ListStyle.Magazine.name()));
    }
}
