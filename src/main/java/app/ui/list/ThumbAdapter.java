/*
 * Drives a RecyclerView of thumbnail rows built from ThumbData.ThumbItem objects, with divider
 * items shown as empty header rows. Each thumb row gets a title, an optional status badge and a
 * thumbnail taken from the first loadable of its URLs. Rounding and overlay colors are fixed per
 * holder when it is created. Row ids come from moduleId. The item list is shared with the caller
 * and changed in place by removeItem and replaceItems, which notify the RecyclerView after
 * changing it.
 */
package app.ui.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.world.football.news.latest.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.ErrorLogger;
import app.download.ui.ThumbData;
import app.util.DisplayUtils;
import app.download.util.ThumbnailCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail list adapter with two row kinds: items with isDivider become type 0 headers and all
 * others type 1 thumb rows.
 */
public class ThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext appContext;
    /**
     * Held by reference, so removeItem and replaceItems also change the caller's list.
     */
    public List<ThumbData.ThumbItem> items;
    public int layoutRes;
    /**
     * Selects which header layout divider rows inflate: the tab-bar variant when true, the
     * no-tab-bar variant when false.
     */
    public boolean useTabBar;
    /**
     * Square decode size for thumbnails, 144 dp in pixels, computed once per adapter.
     */
    public com.facebook.imagepipeline.common.ResizeOptions imageSize;
    /**
     * Title size in dp: 13, or (int) 15.6 = 15 on tablets, because the cast truncates.
     */
    public int textSize;

    public ThumbAdapter(ApplicationContext appContext, List<ThumbData.ThumbItem> items, int layoutRes, boolean useTabBar) {
        this.appContext = appContext;
        this.items = items;
        this.layoutRes = layoutRes;
        this.useTabBar = useTabBar;
        int imageSizeInPx = DisplayUtils.dpToPx(appContext, 144.0F);
        this.imageSize = new com.facebook.imagepipeline.common.ResizeOptions(imageSizeInPx, imageSizeInPx);
        this.textSize = 13;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            this.textSize = (int) (this.textSize * 1.2F);
        }
    }

    public ThumbData.ThumbItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Removes the first element equal to item and announces the removal at that index. It then
     * sends a change notice from that index on, so the rows below rebind with their shifted
     * positions. Null or absent items are ignored.
     */
    public void removeItem(ThumbData.ThumbItem item) {
        if (this.items == null || item == null) {
            return;
        }
        int index = this.items.indexOf(item);
        if (index >= 0) {
            this.items.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, this.items.size());
        }
    }

    public void replaceItems(List<ThumbData.ThumbItem> newItems) {
        // The diff must see the old rows before clear(), and the rows must have changed before
        // the updates are dispatched. Passing this.items itself as newItems would leave the list
        // empty.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ThumbDiffCallback(newItems, this.items));
        this.items.clear();
        this.items.addAll(newItems);
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * A leading or trailing item with no moduleId gets a fixed id, -1 for the first row and -2 for the
     * last, so the two stay distinct. A one-item list takes the first branch. Every other item
     * needs a non-null id, since unboxing null throws NullPointerException.
     */
    @Override
    public long getItemId(int position) {
        if (position == 0 && this.items.get(position).moduleId == null) {
            return RecyclerView.NO_ID;
        }
        if (position == this.items.size() - 1 && this.items.get(position).moduleId == null) {
            return RecyclerView.NO_ID - 1;
        }
        return this.items.get(position).moduleId;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows must have isDivider set; everything else is inflated from layoutRes.
        return this.items.get(position).isDivider ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider rows have fixed content and bind nothing.
        ThumbData.ThumbItem item = this.items.get(position);
        if (item.isDivider) {
            // do nothing
        } else {
            ThumbViewHolder itemViewHolder = (ThumbViewHolder) holder;

            itemViewHolder.titleView.setText(item.title);

            // Change text color
            if (appContext.themeManager.isDarkTheme()) {
                itemViewHolder.titleView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
            } else {
                itemViewHolder.titleView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
            }

            // Change text size
            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            // Check if it's tablet, change textStyle to bold
            if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null status label hides the badge; otherwise the label becomes the badge text.
            if (item.statusLabel == null) {
                itemViewHolder.badge.hide(false);
            } else {
                itemViewHolder.badge.setBadgeText(item.statusLabel);
            }

            // Load Thumb list
            List<com.facebook.imagepipeline.request.ImageRequest> offlineRequestList = new ArrayList<>();
            List<com.facebook.imagepipeline.request.ImageRequest> onlineRequestList = new ArrayList<>();
            if (!item.isDivider) {
                List<String> urlList = item.thumbUrls;
                if (urlList != null && urlList.size() > 0) {
                    for (String url : urlList) {
                        try {
                            Uri uri = Uri.parse(url);
                            com.facebook.imagepipeline.request.ImageRequestBuilder request = com.facebook.imagepipeline.request.ImageRequestBuilder
                                    .newBuilderWithSource(uri);
                            request.setProgressiveRenderingEnabled(false);
                            request.setResizeOptions(imageSize);
                            com.facebook.imagepipeline.request.ImageRequest theRequest = request.build();
                            onlineRequestList.add(theRequest);
                            if (ThumbnailCache.isCached(uri)) {
                                offlineRequestList.add(theRequest);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                // Show thumb if found or hide it if not
                com.facebook.imagepipeline.request.ImageRequest[] requests = onlineRequestList.toArray(new com.facebook.imagepipeline.request.ImageRequest[onlineRequestList.size()]);
                if (requests.length > 0) {
                    com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                    // Shows the first loadable request in URL order. false means there is no
                    // separate cache-only pass first.
                    builder.setFirstAvailableImageRequests(requests, false);
                    builder.setAutoPlayAnimations(false);
                    // Reusing the holder's current controller avoids building a new drawee setup
                    // on every rebind.
                    builder.setOldController(itemViewHolder.thumbView.getController());
                    com.facebook.drawee.interfaces.DraweeController controller = builder.build();
                    itemViewHolder.thumbView.setController(controller);
                    itemViewHolder.thumbView.setVisibility(View.VISIBLE);
                } else {
                    // With no valid URL the thumbnail is hidden, so a recycled holder does not
                    // show the previous row's image.
                    itemViewHolder.thumbView.setVisibility(View.GONE);
                }
            } else {
                ThumbViewHolder viewHolder = (ThumbViewHolder) holder;
                viewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view;
            // Divider rows use the tab-bar header layout or the no-tab-bar variant, depending on
            // useTabBar.
            if (this.useTabBar) {
                view = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.home_list_header_footer, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.home_list_header_footer_notabbar, parent, false);
            }
            HeaderViewHolder viewHolder = new HeaderViewHolder(view);
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
            ThumbViewHolder viewHolder = new ThumbViewHolder(view);

            // Badge colors from the theme
            viewHolder.badge.setBadgeBackgroundColor(appContext.themeManager.getBadgeBackgroundColor());
            viewHolder.badge.setBadgeTextColor(appContext.themeManager.getBadgeTextColor());

            // Rounding is set once per holder. Thumb style 1 draws the image as a circle, and any
            // other value uses 10 dp corners. The overlay color, the dark background or the light
            // card color, paints the area outside the rounded shape so it blends with what lies
            // behind the row.
            com.facebook.drawee.generic.RoundingParams hierarchy = com.facebook.drawee.generic.RoundingParams.fromCornersRadius(0.0F);
            if (appContext.settings.getThumbStyle() == 1) {
                hierarchy.setRoundAsCircle(true);
            } else {
                hierarchy.setCornersRadius(DisplayUtils.dpToPx(appContext, 10.0F));
            }
            if (appContext.themeManager.isDarkTheme()) {
                hierarchy.setOverlayColor(appContext.getResources()
                        .getColor(com.world.football.news.latest.R.color.main_background_dark));
            } else {
                hierarchy.setOverlayColor(appContext.getResources()
                        .getColor(com.world.football.news.latest.R.color.card_background_light));
            }
            viewHolder.thumbView.getHierarchy().setRoundingParams(hierarchy);

            return viewHolder;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the thumb row's views once. The layout given as layoutRes must contain these ids,
     * and thumbWrap must exist because the badge is attached to it.
     */
    public static class ThumbViewHolder extends RecyclerView.ViewHolder {

        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            this.cardView = (MaterialCardView) itemView.findViewById(com.world.football.news.latest.R.id.card_view);
            this.titleView = (TextView) itemView.findViewById(com.world.football.news.latest.R.id.home_item_title);
            this.subtitleView = (TextView) itemView.findViewById(com.world.football.news.latest.R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) itemView.findViewById(com.world.football.news.latest.R.id.home_item_thumb);
            this.thumbWrap = (LinearLayout) itemView.findViewById(com.world.football.news.latest.R.id.home_item_thumb_wrap);

            // badge
            q.rorbin.badgeview.QBadgeView badgeTemp = new q.rorbin.badgeview.QBadgeView(itemView.getContext());
            badgeTemp.setShowShadow(false);
            badgeTemp.setGravityOffset(0.0F, 0.0F, true);
            badgeTemp.bindTarget(this.thumbWrap);
            this.badge = badgeTemp;
        }
    }
}
