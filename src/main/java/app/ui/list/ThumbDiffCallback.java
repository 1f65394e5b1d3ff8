/*
 * Tells DiffUtil how two lists of home tiles differ. A tile is the same tile when its module id
 * matches, and it is unchanged when its title, status label and thumbnail URLs all match. Entries
 * are read without null checks, so neither list may hold nulls.
 */
package app.ui.list;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.download.ui.ThumbData;

/** What changed between two lists of home tiles. */
public class ThumbDiffCallback extends DiffUtil.Callback {
    private final List<ThumbData.ThumbItem> newItems;
    private final List<ThumbData.ThumbItem> oldItems;

    public ThumbDiffCallback(List<ThumbData.ThumbItem> newItems, List<ThumbData.ThumbItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Objects.equals treats two null module ids as equal, so tiles without a module id all
        // match one another.
        return Objects.equals(oldItems.get(oldPosition).moduleId, newItems.get(newPosition).moduleId);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ThumbData.ThumbItem o = oldItems.get(oldPosition);
        ThumbData.ThumbItem n = newItems.get(newPosition);
        // A changed status label alone is enough to make DiffUtil rebind the tile.
        return TextUtils.equals(o.title, n.title) && TextUtils.equals(o.statusLabel, n.statusLabel)
                && Objects.equals(o.thumbUrls, n.thumbUrls);
    }
}
