/*
 * Backs the explore home list, which mixes four row kinds in one RecyclerView: a header, group
 * titles, a search box and content items with a title, subtitle, badge and thumbnail. The
 * HomeItem.type string decides the kind. getItemViewType maps it to a number, onCreateViewHolder
 * inflates the matching layout and holder for that number, and onBindViewHolder branches on the
 * same strings, so each cast matches its holder. Text entered in the search row, and clearing that
 * row, are passed to the ExploreHomeController. updateItems swaps in new contents through a
 * computed diff, and refreshItem rebinds one item in place.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.world.football.news.latest.R;

import app.util.ErrorLogger;
import app.ui.ExploreHomeController;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public ApplicationContext context;
	public List<ExploreHomeController.HomeItem> items;
	public int itemLayoutRes;
	/**
	 * Fixed at construction and read on every bind to choose the text colours.
	 */
	public boolean darkTheme;
	public ExploreHomeController controller;
	/**
	 * A square of 150 dp converted to pixels, shared by every thumbnail request as its decode
	 * bound.
	 */
	public com.facebook.imagepipeline.common.ResizeOptions resizeOptions;
	/**
	 * Title size in dp units, applied to every item row.
	 */
	public int textSize;
	/**
	 * Chooses which of the two header layouts onCreateViewHolder inflates.
	 */
	public boolean withTabBar;

	/**
	 * The header row has no child views to look up or bind.
	 */
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View view) {
			super(view);
		}
	}

	public static class SearchViewHolder extends RecyclerView.ViewHolder {
		public ClearableEditText searchEdit;
		public SearchViewHolder(View view) {
			super(view);
			searchEdit = (ClearableEditText) view.findViewById(R.id.search_edittext);
		}
	}

	public static class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;

		public GroupViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.group_title);
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout rootLayout;
		public MaterialCardView cardView;
		public TextView titleView;
		public TextView subtitleView;
		public SimpleDraweeView thumbView;
		public LinearLayout thumbWrap;
		public q.rorbin.badgeview.Badge badge;

		public ItemViewHolder(View view) {
			super(view);
			rootLayout = (RelativeLayout) view.findViewById(R.id.home_item_root);
			cardView = (MaterialCardView) view.findViewById(R.id.card_view);
			titleView = (TextView) view.findViewById(R.id.home_item_title);
			subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
			thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);
			thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);
			// The badge is attached to the thumbnail wrapper. The colours read here from resources
			// are replaced by theme colours in onCreateViewHolder, which runs right after this
			// constructor.
			q.rorbin.badgeview.QBadgeView badge = new q.rorbin.badgeview.QBadgeView(view.getContext());
			badge.setBadgePadding(0, true);
			badge.setBadgeTextSize(17, true);
			badge.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
			badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));
			badge.setShowShadow(false);
			badge.setGravityOffset(0, 0, true);
			badge.bindTarget(thumbWrap);
			this.badge = badge;
		}
	}

	public HomeListAdapter(ApplicationContext context, ExploreHomeController controller, List<ExploreHomeController.HomeItem> items, int itemLayoutRes, boolean
			withTabBar, boolean darkTheme) {
		this.context = context;
		this.items = items;
		this.itemLayoutRes = itemLayoutRes;
		this.darkTheme = darkTheme;
		this.controller = controller;
		this.withTabBar = withTabBar;
		// Both resize dimensions use the same pixel value, so thumbnails decode within a square
		// bound.
		final int thumbSize = DisplayUtils.dpToPx(context, 150);
		resizeOptions = new com.facebook.imagepipeline.common.ResizeOptions(thumbSize, thumbSize);
		textSize = 13;
		// Tablets get 20% larger titles: 13 × 1.2 = 15.6, which the int cast truncates to 15.
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			textSize = (int)((float) textSize * 1.2f);
		}
	}

	/**
	 * Unlike getItemCount this has no null check, so callers need a list and a valid position.
	 */
	public ExploreHomeController.HomeItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Finds the item with equals and rebinds only that row, passing the item as the change
	 * payload. The payload-aware bind is not overridden, so RecyclerView's default sends it to the
	 * full onBindViewHolder below. A null list, a null item or an item not in the list is ignored.
	 */
	public void refreshItem(ExploreHomeController.HomeItem item) {
        if (this.items == null || item == null) {
            return;
        }

        final int itemIndex = this.items.indexOf(item);
        if (itemIndex >= 0) {
            notifyItemChanged(itemIndex, item);
        }
	}

	@Override
	public int getItemCount() {
		if (this.items != null) {
			return this.items.size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns 0 for header, 2 for group, 3 for search and 1 for anything else, including a null
	 * type. These numbers must match onCreateViewHolder, which treats every unlisted number as an
	 * item row.
	 */
	@Override
	public int getItemViewType(int position) {
		final ExploreHomeController.HomeItem item = items.get(position);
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

	/**
	 * The diff is computed before clear because the callback reads this.items, which clear and
	 * addAll then overwrite in place. The same list object stays the backing list.
	 * dispatchUpdatesTo then sends separate insert, remove, move and change events instead of a
	 * full refresh.
	 */
	public void updateItems(List<ExploreHomeController.HomeItem> items) {
		androidx.recyclerview.widget.DiffUtil.DiffResult diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(new HomeItemDiffCallback(items, this.items));
		this.items.clear();
		this.items.addAll(items);
		diff.dispatchUpdatesTo(this);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final ExploreHomeController.HomeItem item = items.get(position);
		// Header rows need no binding.
		if (item.type != null && item.type.equals("_HEADER")) {

		} else if (item.type != null && item.type.equals("_GROUP")) {
			GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
			groupViewHolder.titleView.setText(item.title);
			if (darkTheme) {
				groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			} else {
				groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			final SearchViewHolder searchViewHolder = (SearchViewHolder)holder;
			// In right-to-left layouts the clear icon sits at the left edge.
			if (context.isRtl()) {
				searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
			} else {
				searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}
			// Listeners are set on every bind and replace those from any earlier bind of this
			// holder.
			searchViewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action starts a search, with the query trimmed,
					// and then hides the keyboard. Returning true consumes that action; other
					// actions return false so default handling runs.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						controller.search(v.getText().toString().trim());
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchViewHolder.searchEdit.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});
			searchViewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
					// Clearing the field searches with null, not with an empty string.
					controller.search(null);
				}
			});
			if (darkTheme) {
				searchViewHolder.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			} else {
				searchViewHolder.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}
		} else {
			final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
			itemViewHolder.titleView.setText(item.title);

			if (darkTheme) {
				itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			} else {
				itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
			}

			// In dp units the size scales with screen density but not with the user's font scale.
			itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

			// Tablets also get bold titles.
			if (context.getResources().getBoolean(R.bool.is_tablet)) {
				itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
			}

			// A null or empty subtitle removes the view from the layout instead of leaving a blank
			// gap.
			if (TextUtils.isEmpty(item.subtitle)) {
                itemViewHolder.subtitleView.setVisibility(View.GONE);
            } else {
                itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
				itemViewHolder.subtitleView.setText(item.subtitle);
            }

			// A null badge is hidden first, and the selected check below then sets the badge text
			// again.
			if (item.badge == null) {
                itemViewHolder.badge.hide(false);
            } else {
                itemViewHolder.badge.setBadgeText(item.badge);
            }

            // A selected item shows "√" in place of its own badge and a highlighted background.
            // Otherwise the normal background is set again, which a recycled row needs after
            // showing a selected item.
            if (item.selected) {
                itemViewHolder.badge.setBadgeText("√");
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                // The item's own badge, or none.
                itemViewHolder.badge.setBadgeText(item.badge);
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each URL becomes a request capped by resizeOptions. A URL that fails to build is
            // logged and skipped, so the remaining ones still load.
            List<com.facebook.imagepipeline.request.ImageRequest> requests = new ArrayList<com.facebook.imagepipeline.request.ImageRequest>();
            if (item.images != null && item.images.size() > 0) {
                for (String url: item.images) {
                    try {
                        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
                        imageRequestBuilder.setProgressiveRenderingEnabled(false);
                        imageRequestBuilder.setResizeOptions(resizeOptions);
                        requests.add(imageRequestBuilder.build());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
            com.facebook.imagepipeline.request.ImageRequest[] requestArray = requests.toArray(new com.facebook.imagepipeline.request.ImageRequest[requests.size()]);
            // With no usable images the thumbnail view is hidden, so a recycled row does not
            // show the previous item's picture.
            if (requestArray.length > 0) {
                com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                // Fresco tries the requests in array order and shows the first one it can load;
                // false turns off a first pass that checks caches only.
                controllerBuilder.setFirstAvailableImageRequests(requestArray, false);
                controllerBuilder.setAutoPlayAnimations(false);
                // Handing over the recycled view's controller lets Fresco reuse it instead of
                // building a new one.
                controllerBuilder.setOldController(itemViewHolder.thumbView.getController());
                com.facebook.drawee.interfaces.DraweeController controller = controllerBuilder.build();
                itemViewHolder.thumbView.setController(controller);
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.thumbView.setVisibility(View.GONE);
            }

		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The header layout depends on withTabBar.
		if (viewType == 0) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(withTabBar ?
							R.layout.home_list_header_footer : R.layout.home_list_header_footer_notabbar,
            parent, false);
			return new HeaderViewHolder(view);
		} else if (viewType == 2) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
			// The group tag colour comes from the theme's primary colour once, at creation, not on
			// each bind.
			view.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
			return new GroupViewHolder(view);
		} else if (viewType == 3) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
			return new SearchViewHolder(view);
		} else {
			final View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
			final ItemViewHolder itemViewHolder = new ItemViewHolder(view);

			// These theme badge colours override the ones the holder's constructor read from
			// resources.
			itemViewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
			itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

			return itemViewHolder;
		}
	}

}
