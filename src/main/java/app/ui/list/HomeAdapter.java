/*
 * Feeds a RecyclerView with home rows built from ExploreHomeController.HomeItem objects. Each
 * item's type string picks one of four row kinds: an empty header, a group title, a search box, or
 * a default row with a title, a badge and a thumbnail. getItemViewType and onCreateViewHolder must
 * agree on the numbers 0 to 3, and onBindViewHolder repeats the same string tests to decide how to
 * cast the holder it receives. The item list is held by reference and refilled in place by
 * replaceItems. Image decode size and title size are computed once in the constructor and reused
 * on every bind.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.world.football.news.latest.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.ErrorLogger;
import app.ui.ExploreHomeController;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for resources, the theme manager, the right-to-left check and system services on every
     * bind.
     */
    public ApplicationContext appContext;
    /**
     * Kept by reference, not copied, so replaceItems clears and refills the caller's own list.
     */
    public List<ExploreHomeController.HomeItem> items;
    /**
     * Layout inflated only for default rows (view type 1); headers, groups and search rows use
     * fixed layouts.
     */
    public int layoutRes;
    /**
     * Square decode size for thumbnails, 150 dp converted to pixels once, so images are downscaled
     * before display.
     */
    public com.facebook.imagepipeline.common.ResizeOptions imageSize;
    /**
     * Title size in dp: 13 on phones, and on tablets (int) (13 * 1.2F) = (int) 15.6 = 15, since
     * the cast truncates.
     */
    public int textSize;

    public HomeAdapter(ApplicationContext appContext, ExploreHomeController source, List<ExploreHomeController.HomeItem> items, int layoutRes) {
        this.appContext = appContext;
        this.items = items;
        this.layoutRes = layoutRes;
        int imageSizeInPx = DisplayUtils.dpToPx(appContext, 150.0F);
        this.imageSize = new com.facebook.imagepipeline.common.ResizeOptions(imageSizeInPx, imageSizeInPx);
        this.textSize = 13;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            this.textSize = (int) (this.textSize * 1.2F);
        }
    }

    public void replaceItems(List<ExploreHomeController.HomeItem> newItems) {
        // The diff must be calculated while this.items still holds the old rows, and dispatched
        // once they have changed. newItems must not be this.items itself, because clear() would
        // empty it before addAll.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, this.items));
        this.items.clear();
        this.items.addAll(newItems);
        diff.dispatchUpdatesTo(this);
    }

    /**
     * No bounds or null check: position must be within the list, or List.get throws
     * IndexOutOfBoundsException.
     */
    public ExploreHomeController.HomeItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Returns the live list, so changes made through it are not announced to the RecyclerView.
     */
    public List<ExploreHomeController.HomeItem> getItems() {
        return this.items;
    }

    /**
     * Finds the row with indexOf, which compares with equals, and rebinds only the first match.
     * Null or absent items are ignored. The item is passed as a payload, but only the two-argument
     * onBindViewHolder is overridden, so the whole row is bound again.
     */
    public void updateItem(ExploreHomeController.HomeItem item) {
        if (this.items == null || item == null) {
            return;
        }
        int position = this.items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position, item);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the RecyclerView shows nothing instead of failing.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // "_HEADER" maps to 0, "_GROUP" to 2 and "_SEARCH" to 3. Any other string, including a
        // null type, maps to 1. These numbers must match the branches in onCreateViewHolder.
        ExploreHomeController.HomeItem item = this.items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }
        if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }
        if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder casts below rely on these string tests matching getItemViewType exactly. A
        // type handled in one method but not the other would throw ClassCastException.
        ExploreHomeController.HomeItem item = this.items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            // do nothing
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.title.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
            // The clear icon is placed on each bind, left for right-to-left layouts and right
            // otherwise, because a holder can be reused after the direction changes.
            if (appContext.isRtl()) {
                searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // The search IME action only hides the keyboard and returns true to consume the event.
            // Other actions return false, so the default editor handling still runs.
            searchViewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean ret = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchViewHolder.searchEdit.getWindowToken(), 0);
                        ret = true;
                    }
                    return ret;
                }
            });
            searchViewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            itemViewHolder.titleView.setText(item.title);

            // Change text color
            if (appContext.themeManager.isDarkTheme()) {
                // The title color is chosen on each bind from the current theme, so a recycled
                // holder picks up a theme change when it is rebound.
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
            // A null badge hides the badge view. Otherwise the item's badge text is shown.
            if (item.badge == null) {
                itemViewHolder.badge.hide(false);
            } else {
                itemViewHolder.badge.setBadgeText(item.badge);
            }
            // A selected row replaces the badge text with a check mark and uses the selected
            // background color. Both are set in each branch, because recycled holders keep the
            // previous row's state.
            if (item.selected) {
                itemViewHolder.badge.setBadgeText("√");
                itemViewHolder.itemRoot.setBackgroundColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.home_item_background_selected));
            } else {
                // The item's own badge, or none.
                itemViewHolder.badge.setBadgeText(item.badge);
                itemViewHolder.itemRoot.setBackgroundColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.home_item_background));
            }

            // Load Thumb list
            List<com.facebook.imagepipeline.request.ImageRequest> requestList = new ArrayList<>();
            List<String> urlList = item.images;
            if (urlList != null && urlList.size() > 0) {
                for (String url : urlList) {
                    try {
                        Uri uri = Uri.parse(url);
                        com.facebook.imagepipeline.request.ImageRequestBuilder request = com.facebook.imagepipeline.request.ImageRequestBuilder
                                .newBuilderWithSource(uri);
                        request.setProgressiveRenderingEnabled(false);
                        request.setResizeOptions(imageSize);
                        requestList.add(request.build());
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            // Show thumb if found
            com.facebook.imagepipeline.request.ImageRequest[] requests = requestList.toArray(new com.facebook.imagepipeline.request.ImageRequest[requestList.size()]);
            // When no request was built, the view is hidden, so a recycled holder does not show
            // the previous row's thumbnail.
            if (requests.length > 0) {
                com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                // The first request in list order that can be loaded is shown, so the order of
                // item.images sets priority. false means there is no separate cache-only pass
                // first.
                builder.setFirstAvailableImageRequests(requests, false);
                builder.setAutoPlayAnimations(false);
                // Handing over the previous controller lets it be reused on rebinds instead of
                // building a new drawee setup each time.
                builder.setOldController(itemViewHolder.thumbView.getController());
                com.facebook.drawee.interfaces.DraweeController controller = builder.build();
                itemViewHolder.thumbView.setController(controller);
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The numbers match getItemViewType: 0 header, 2 group, 3 search, and anything else
        // becomes a default row from layoutRes.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.home_list_header_footer, parent, false);
            HeaderViewHolder viewHolder = new HeaderViewHolder(view);
            return viewHolder;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.explore_home_list_group, parent, false);
            // The group tag takes the theme's primary color only when the holder is created, so a
            // later color change reaches only newly created holders.
            view.findViewById(com.world.football.news.latest.R.id.group_title_tag).setBackgroundColor(appContext.themeManager.getPrimaryColor());
            GroupViewHolder viewHolder = new GroupViewHolder(view);
            return viewHolder;
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.explore_home_list_search, parent, false);
            SearchViewHolder viewHolder = new SearchViewHolder(view);
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);

            // Badge colors from the theme
            viewHolder.badge.setBadgeBackgroundColor(appContext.themeManager.getBadgeBackgroundColor());
            viewHolder.badge.setBadgeTextColor(appContext.themeManager.getBadgeTextColor());

            return viewHolder;
        }
    }

    /**
     * Holds no views; header rows are never bound with data.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(com.world.football.news.latest.R.id.group_title);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {

        public ClearableEditText searchEdit;

        public SearchViewHolder(View itemView) {
            super(itemView);
            this.searchEdit = (ClearableEditText) itemView.findViewById(com.world.football.news.latest.R.id.search_edittext);
        }
    }

    /**
     * Looks up the default row's views once per holder. layoutRes must contain these ids, because
     * findViewById returns null for a missing id and the casts would then leave the fields null.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public MaterialCardView cardView;
        public RelativeLayout itemRoot;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.cardView = (MaterialCardView) itemView.findViewById(com.world.football.news.latest.R.id.card_view);
            this.itemRoot = (RelativeLayout) itemView.findViewById(com.world.football.news.latest.R.id.home_item_root);
            this.titleView = (TextView) itemView.findViewById(com.world.football.news.latest.R.id.home_item_title);
            this.subtitleView = (TextView) itemView.findViewById(com.world.football.news.latest.R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) itemView.findViewById(com.world.football.news.latest.R.id.home_item_thumb);
            this.thumbWrap = (LinearLayout) itemView.findViewById(com.world.football.news.latest.R.id.home_item_thumb_wrap);

            // badge
            q.rorbin.badgeview.QBadgeView badgeTemp = new q.rorbin.badgeview.QBadgeView(itemView.getContext());
            badgeTemp.setBadgePadding(0.0F, true);
            badgeTemp.setBadgeTextSize(17.0F, true);
            badgeTemp.setBadgeTextColor(itemView.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_text_color));
            badgeTemp.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_bg_color));
            badgeTemp.setShowShadow(false);
            badgeTemp.setGravityOffset(0.0F, 0.0F, true);
            badgeTemp.bindTarget(this.thumbWrap);
            this.badge = badgeTemp;
        }
    }
}
