/*
 * Shows the clear icon as a compound drawable only while the field holds text, refreshing it on
 * each text change and whenever its side changes. A touch released over the icon's area empties
 * the field, tells the listener if one is set, and consumes the event.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.world.football.news.latest.R;

/** A text field with a clear icon at its left or right end, shown while it holds text. */
public class ClearableEditText extends AppCompatEditText {
    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    private Location location = Location.RIGHT;
    private Listener listener;
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.clear_icon);
        // setCompoundDrawables draws with the bounds already on the drawable, so they are set once
        // here from the icon's intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        // Only one side gets the icon; the other side, top and bottom get null, which replaces any
        // other compound drawables on the field.
        setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            // The hit zone is the icon width plus both paddings. With a 48px icon and 16px padding
            // on each side it is 80px, so on a 500px-wide field with the icon on the right, a
            // release at x above 420 counts as a tap on it.
            int width = clearIcon.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
            boolean onIcon = location == Location.LEFT ? event.getX() < width : event.getX() > getWidth() - width;
            if (onIcon) {
                // Emptying the text fires onTextChanged, which hides the icon again.
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
                // Returning true skips the parent's handling of this release.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
