/*
 * Tells DiffUtil how two lists of Explore rows differ. A row keeps its identity when its type,
 * title and module id all match. Its content is unchanged when its selected flag, subtitle and
 * images all match. TextUtils.equals and Objects.equals treat two nulls as equal, so any of these
 * fields may be null on both sides.
 */
package app.ui.list;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.ui.ExploreHomeController;

/** What changed between two lists of Explore rows. */
public class HomeItemDiffCallback extends DiffUtil.Callback {
    private final List<ExploreHomeController.HomeItem> newItems;
    private final List<ExploreHomeController.HomeItem> oldItems;

    public HomeItemDiffCallback(List<ExploreHomeController.HomeItem> newItems, List<ExploreHomeController.HomeItem> oldItems) {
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
        ExploreHomeController.HomeItem o = oldItems.get(oldPosition);
        ExploreHomeController.HomeItem n = newItems.get(newPosition);
        // Title is part of identity, so a renamed row is treated as one removal plus one insertion
        // rather than as an in-place change.
        return TextUtils.equals(o.type, n.type) && TextUtils.equals(o.title, n.title) && Objects.equals(o.moduleId, n.moduleId);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreHomeController.HomeItem o = oldItems.get(oldPosition);
        ExploreHomeController.HomeItem n = newItems.get(newPosition);
        // The images comparison relies on the images type's own equals through Objects.equals.
        return o.selected == n.selected && TextUtils.equals(o.subtitle, n.subtitle) && Objects.equals(o.images, n.images);
    }
}
