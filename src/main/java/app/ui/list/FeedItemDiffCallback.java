/*
 * Tells DiffUtil which rows of two article lists hold the same article and whether that article's
 * shown content changed, so a RecyclerView adapter updates only the differences. Both lists are
 * held by reference and indexed by position. A null entry pairs only with another null entry.
 * Identity compares feed item ids, and content compares titles first, then FeedItem.compare with
 * the application context.
 */
package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.Objects;

/** What changed between two article lists; null slots (header, ad) match null slots. */
public class FeedItemDiffCallback extends DiffUtil.Callback {
    private final ApplicationContext appContext;
    private final List<FeedItem> newItems;
    private final List<FeedItem> oldItems;

    public FeedItemDiffCallback(ApplicationContext appContext, List<FeedItem> newItems, List<FeedItem> oldItems) {
        this.appContext = appContext;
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
        FeedItem o = oldItems.get(oldPosition);
        FeedItem n = newItems.get(newPosition);
        // Two nulls count as the same slot, but a null against an article never does: old [null,
        // A] and new [null, B] pair their nulls at position 0.
        return o == null || n == null ? o == n : Objects.equals(o.getFeedItemId(), n.getFeedItemId());
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        FeedItem o = oldItems.get(oldPosition);
        FeedItem n = newItems.get(newPosition);
        // Because of the && short-circuit, compare runs only when the titles already match.
        return o == null || n == null ? o == n : Objects.equals(o.getTitle(), n.getTitle()) && o.compare(n, appContext);
    }
}
