/*
 * Adapts a list of ExploreHomeController.HomeItem for a RecyclerView, mapping each item's type
 * string to one of three row kinds: a header with nothing bound, a group row showing a title, and
 * a selectable item row with a title, a tick badge and a thumbnail. getItemViewType and
 * onCreateViewHolder share the codes 0, 2 and 1, so onBindViewHolder can cast the holder after the
 * same type test. The adapter keeps the caller's list in items and changes it in place through
 * replaceItems, which diffs the old contents against the new ones before swapping them. Thumbnails
 * load through Fresco with one shared ResizeOptions sized from 150 dp, trying the urls of an item
 * in turn.
 */
package app.ui.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.world.football.news.latest.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.util.ErrorLogger;
import app.ui.ExploreHomeController;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Held by reference, since the constructor stores the caller's list, and replaceItems clears
     * and refills this same list, so any other holder of it sees the change. getItemCount treats
     * null as empty, but getItem, getItemViewType, replaceItems and onBindViewHolder dereference
     * it.
     */
    public List<ExploreHomeController.HomeItem> items;
    /**
     * Layout resource inflated for type-1 item rows only; header and group rows use fixed layouts.
     */
    public int itemLayout;
    /**
     * Title size in dip, applied on every item bind: 13, or 15 on tablets (see the constructor).
     */
    public int textSize;
    public ApplicationContext context;

    // setting how large to scale down the image
    public com.facebook.imagepipeline.common.ResizeOptions resizeOptions;

    public HomeListAdapter2(ApplicationContext context, List<ExploreHomeController.HomeItem> items, int itemLayout)
    {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        // 150 dp converted to pixels by DisplayUtils.dpToPx, used as both width and height of the
        // decode size cap on every thumbnail request.
        int imageSize = DisplayUtils.dpToPx(context, 150.0F);
        this.resizeOptions = new com.facebook.imagepipeline.common.ResizeOptions(imageSize, imageSize);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet))
        {
            // The compound assignment truncates back to int: 13 * 1.2 = 15.6 becomes 15.
            textSize *= 1.2f;
        }
    }

    public ExploreHomeController.HomeItem getItem(int position)
    {
        return items.get(position);
    }

    public List<ExploreHomeController.HomeItem> getItems()
    {
        return items;
    }

    /**
     * Finds the first position whose element equals item (List.indexOf uses equals) and notifies
     * only that row. A null list, a null item or an absent item is ignored. The item goes in as a
     * payload, but only the two-argument onBindViewHolder is overridden, so the row is rebound in
     * full.
     */
    public void refreshItem(ExploreHomeController.HomeItem item)
    {
        if (items == null || item == null) return;
        int index = items.indexOf(item);
        if (index >= 0)
        {
            notifyItemChanged(index, item);
        }
    }

    @Override
    public int getItemCount()
    {
        if (items != null) return items.size();
        else return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        ExploreHomeController.HomeItem item = items.get(position);

        // "_HEADER" gives 0, "_GROUP" gives 2, and anything else, including a null type, gives 1.
        // onCreateViewHolder picks the holder class from these codes, and onBindViewHolder casts
        // to it.
        if (item.type != null && item.type.equals("_HEADER"))
        {
            return 0;
        }
        else if (item.type != null && item.type.equals("_GROUP"))
        {
            return 2;
        }
        return 1;
    }

    public void replaceItems(final List<ExploreHomeController.HomeItem> newItems)
    {
        // The diff runs before items changes, so HomeItemDiffCallback gets the old contents, and
        // is dispatched after. items is cleared in place, so passing the adapter's own list as
        // newItems empties it.
        androidx.recyclerview.widget.DiffUtil.DiffResult diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items));
        // items has to be non-null and modifiable here, because it is cleared and refilled rather
        // than replaced.
        items.clear();
        items.addAll(newItems);
        // Dispatching after the swap means that when RecyclerView rebinds the changed rows, it
        // reads the new contents at the new positions.
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final ExploreHomeController.HomeItem item = items.get(position);

        // Header rows bind nothing; their layout is static.
        if (item.type != null && item.type.equals("_HEADER"))
        {
        }
        else if (item.type != null && item.type.equals("_GROUP"))
        {
            ((GroupHolder) holder).title.setText(item.title);
        }
        else
        {
            final ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.title.setText(item.title);
            // The colour and size are set on every bind, because holders are recycled between
            // items.
            if (context.themeManager.isDarkTheme())
            {
                itemHolder.title.setTextColor(context.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
            }
            else
            {
                itemHolder.title.setTextColor(context.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
            }
            itemHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.title.setTypeface(null, Typeface.BOLD);
            }

            // The selection drives both the tick badge and the row background. Each is set in both
            // branches, so a recycled row never keeps the previous item's state.
            if (item.selected)
            {
                itemHolder.badge.setBadgeText("√");
                itemHolder.root.setBackgroundColor(context.getResources().getColor(com.world.football.news.latest.R.color.home_item_background_selected));
            }
            else
            {
                itemHolder.badge.hide(false);
                itemHolder.root.setBackgroundColor(context.getResources().getColor(com.world.football.news.latest.R.color.home_item_background));
            }
            List<com.facebook.imagepipeline.request.ImageRequest> list = new ArrayList<>();
            if (item.images != null && item.images.size() > 0)
            {
                for (String url : item.images)
                {
                    // Each url is built inside its own try, so a url that fails is logged and
                    // skipped while the remaining urls still produce requests.
                    try
                    {
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
                        builder.setProgressiveRenderingEnabled(false);
                        builder.setResizeOptions(resizeOptions);
                        list.add(builder.build());
                    }
                    catch (Exception ex)
                    {
                        ErrorLogger.log(ex);
                    }
                }
            }
            com.facebook.imagepipeline.request.ImageRequest[] requestList = list.toArray(new com.facebook.imagepipeline.request.ImageRequest[list.size()]);

            // An item with no usable url hides the thumbnail entirely. VISIBLE is restored in the
            // other branch because the holder may have been hidden for an earlier item.
            if (requestList.length > 0)
            {
                com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                // Fresco tries the requests in array order and shows the first that yields an
                // image, so the order of item.images is the order of preference.
                controllerBuilder.setFirstAvailableImageRequests(requestList, false);
                controllerBuilder.setAutoPlayAnimations(false);
                // Passing the holder's current controller lets Fresco reuse it for the recycled
                // view instead of starting from a fresh one.
                controllerBuilder.setOldController(itemHolder.thumb.getController());

                com.facebook.drawee.interfaces.DraweeController controller = controllerBuilder.build();

                itemHolder.thumb.setController(controller);
                itemHolder.thumb.setVisibility(View.VISIBLE);
            }
            else
            {
                itemHolder.thumb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == 0)
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.home_list_header_footer, parent, false);
            return new HeaderHolder(item);
        }
        else if (viewType == 2)
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.explore_home_list_group, parent, false);
            // The group tag's colour is applied once per holder here. onBindViewHolder only sets
            // the title, so the tag keeps the primary colour the theme had when the holder was
            // created.
            item.findViewById(com.world.football.news.latest.R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupHolder(item);
        }
        else
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ItemHolder holder = new ItemHolder(item);
            // These run after the ItemHolder constructor, which already set the explore badge
            // colours. The theme values passed here are therefore the last ones applied.
            holder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
            return holder;
        }
    }

    /**
     * Looks up the item row's views once and attaches a QBadgeView over thumbWrap.
     * onBindViewHolder uses root, title, thumb and badge without null checks, so the layout given
     * as itemLayout needs these ids.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout root;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public ItemHolder(View v)
        {
            super(v);

            root = v.findViewById(com.world.football.news.latest.R.id.home_item_root);
            title = v.findViewById(com.world.football.news.latest.R.id.home_item_title);
            thumb = v.findViewById(com.world.football.news.latest.R.id.home_item_thumb);
            thumbWrap = v.findViewById(com.world.football.news.latest.R.id.home_item_thumb_wrap);

            // Created once per holder on the holder's own context and bound to thumbWrap, not
            // rebuilt on each bind.
            q.rorbin.badgeview.QBadgeView badgeView = new q.rorbin.badgeview.QBadgeView(v.getContext());

            badgeView.setBadgePadding(0.0F, true);
            badgeView.setBadgeTextSize(17.0F, true);
            badgeView.setBadgeTextColor(v.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(v.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_bg_color));
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0.0F, 0.0F, true);
            badgeView.bindTarget(thumbWrap);

            badge = badgeView;
            // Starts with √. onBindViewHolder sets "√" or hides the badge on every bind according
            // to item.selected.
            badgeView.setBadgeText("√");
        }
    }

    /**
     * Header rows have no bound views; this holder only wraps the inflated header/footer layout.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder
    {
        public HeaderHolder(View v)
        {
            super(v);
        }
    }

    /**
     * Holds the group row's title, which onBindViewHolder fills from the item's title.
     */
    public static class GroupHolder extends RecyclerView.ViewHolder
    {
        public TextView title;

        public GroupHolder(View v)
        {
            super(v);

            title = v.findViewById(com.world.football.news.latest.R.id.group_title);
        }
    }
}
