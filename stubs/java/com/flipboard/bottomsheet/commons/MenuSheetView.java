// MenuSheetView: simple menu sheet replacement written for this project (not the original bottomsheet library).
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

public class MenuSheetView extends FrameLayout {

    public enum MenuType { LIST, GRID }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final CharSequence title;
    private final OnMenuItemClickListener listener;
    private final int textColor;
    private final LinearLayout list;
    private MenuBuilder menu;

    /**
     * menuType is ignored in this stub, so every menu is a vertical list of text rows. The library
     * lays a GRID menu out as a grid.
     */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title,
                         OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.title = title;
        this.listener = listener;
        this.textColor = dark ? 0xFFFFFFFF : 0xDE000000;
        this.menu = new MenuBuilder(context);
        setBackgroundColor(dark ? 0xFF212121 : 0xFFFFFFFF);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rebuild();
    }

    public MenuSheetView inflateMenu(int menuRes, List<Integer> excludeIds) {
        menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (excludeIds != null && excludeIds.contains(item.getItemId()))) {
                menu.removeItemAt(i);
            }
        }
        rebuild();
        return this;
    }

    public Menu getMenu() {
        return menu;
    }

    private void rebuild() {
        list.removeAllViews();
        if (title != null) {
            TextView header = row(title);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            list.addView(header);
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            TextView row = row(item.getTitle());
            if (item.getIcon() != null) {
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setCompoundDrawablePadding(dp(16));
            }
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
            });
            list.addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        tv.setPadding(dp(16), 0, dp(16), 0);
        tv.setSingleLine(true);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return tv;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
