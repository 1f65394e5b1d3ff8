package com.appyet.manager;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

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

    public int accentColor() {
        return Color.parseColor(theme.AccentColor);
    }

    public int successColor() {
        return Color.parseColor(theme.SuccessColor);
    }

    public int progressColor() {
        return accentColor();
    }

    /** Snackbars in the theme's colours: the action bar colour behind, the accent on the action. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(Color.parseColor(theme.ActionBarBgColor));
        snackbar.setActionTextColor(accentColor());
    }

    /** Colours an article row: unread titles strong, read ones dimmed; card and row backgrounds follow the theme. */
    public void applyItemStyle(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcastText,
                               TextView subtitle, View unused1, View unused2, View unused3, MaterialCardView card,
                               RelativeLayout frame, String layoutStyle) {
        int strong = theme.IsDarkTheme ? 0xFFEEEEEE : 0xFF212121;
        int dim = theme.IsDarkTheme ? 0xFF9E9E9E : 0xFF757575;
        if (title != null) {
            title.setTextColor(isRead ? dim : strong);
        }
        for (TextView t : new TextView[]{pubDate, snippet, podcastText, subtitle}) {
            if (t != null) {
                t.setTextColor(dim);
            }
        }
        if (card != null) {
            card.setCardBackgroundColor(theme.IsDarkTheme ? 0xFF303030 : Color.WHITE);
        }
        if (frame != null) {
            frame.setBackgroundColor(theme.IsDarkTheme ? 0xFF212121 : Color.WHITE);
        }
    }
}
