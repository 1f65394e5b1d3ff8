/*
 * Turns a list of feed items into RecyclerView rows. A null entry in the list becomes a
 * placeholder row: a top offset spacer at position 0 and an ad banner anywhere else. Real items
 * are bound into one of two layouts, chosen by whether a grid layout is configured and the item
 * has all three thumbnails. getItemViewType maps each position to an int code, onCreateViewHolder
 * inflates a view for that code, and onBindViewHolder fills it from the item, its feed (looked up
 * in feedsById) and the state held on appContext. The adapter keeps its own copy of the list and
 * changes it only through addItems, removeItem and replaceItems, each of which sends the matching
 * change notification.
 */
package app.ui.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.world.football.news.latest.R;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;

import app.main.ads.AdHelper;
import app.main.config.types.ListStyle;
import app.common.enums.ThumbnailSize;
import app.common.util.DateUtils2;
import app.util.DisplayUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Shown in a drawee when building its image request throws, so a recycled row does not keep
	 * another item's picture.
	 */
	public static final Uri placeholderUri = Uri.parse("assets://html/pixel.webp");
	/**
	 * Shared application state read on every bind: the playing item and play state, the theme
	 * colours, the settings, the metadata flags and the ad banners.
	 */
	public ApplicationContext appContext;
	/**
	 * When true, onCreateViewHolder adds 46 dp to the height of the top offset row.
	 */
	public final boolean statusBarOffset;

	/**
	 * Added as raw pixels to the layout height of the top offset row, after the dp part has been
	 * converted.
	 */
	public int topInset;
	/**
	 * Layout inflated for the image view codes (2, 5 to 16 and 30); the value -1 sends every item
	 * to the itemLayoutId codes instead.
	 */
	public final int gridLayoutId;
	/**
	 * Layout inflated for the plain view codes; also compared with the magazine card layout id
	 * when deciding whether to show the snippet.
	 */
	public final int itemLayoutId;
	/**
	 * Keyed by feed id; bind looks up each item's feed here, and a missing entry gives a null feed
	 * that later steps handle.
	 */
	public final Hashtable<Long, Feed> feedsById;
	/**
	 * Keyed by module id, reached through feed.getModuleId() when asking appContext for thumbnail
	 * URLs.
	 */
	public final Hashtable<Long, Module> modulesById;
	/**
	 * The adapter's own list, which may hold nulls that stand for offset and ad rows; getItemCount
	 * is its size.
	 */
	public List<FeedItem> items;
	/**
	 * When true, bind sets only the title text and its read or unread colour, plus the thumbnails,
	 * the star and the media info.
	 */
	public boolean titleOnly;
	/**
	 * Resize target for the main and extra thumbnails, computed once in the constructor.
	 */
	public ResizeOptions thumbSize;
	/**
	 * Resize target for the publisher icon next to the subtitle, 24 dp square.
	 */
	public ResizeOptions smallThumbSize;
	/**
	 * Compared with equals() in getItemViewType for every non-null item, so it must be non-null
	 * whenever the list holds real items.
	 */
	public String layoutStyle;
	/**
	 * An ad row at exactly this position loads the featured banner instead of the regular one.
	 */
	public final int featuredPosition;

	/**
	 * Copies the given items into a new ArrayList, so later changes to the caller's list do not
	 * reach the adapter. It refreshes the settings that bind reads later and fixes both thumbnail
	 * sizes from the display metrics.
	 */
	public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int itemLayoutId, int gridLayoutId, int topInset, boolean titleOnly, boolean canLoadMore, String layoutStyle, boolean statusBarOffset, int featuredPosition)
	{
		this.topInset = topInset;
		this.statusBarOffset = statusBarOffset;
		this.feedsById = feedsById;
		this.modulesById = modulesById;
		this.items = new ArrayList<FeedItem>();
		this.items.addAll(items);
		this.itemLayoutId = itemLayoutId;
		this.gridLayoutId = gridLayoutId;
		this.titleOnly = titleOnly;
		this.appContext = appContext;
		this.layoutStyle = layoutStyle;
		this.featuredPosition = featuredPosition;

		// load settings
		appContext.settings.refresh();

		// get display width
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// The screen size in pixels in the current orientation; it is used only to size the square
		// magazine thumbnail.
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int thumbSize = width;
		// The thumbnail size follows the module's layout rather than layoutStyle. For
		// CARD_MAGAZINE it is a square of the shorter screen side: 1080x2400 portrait or 2400x1080
		// landscape both give 1080x1080. Any other layout uses 140 dp converted to pixels.
		if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE"))
		{
			if (height < width) thumbSize = height;
			this.thumbSize = new ResizeOptions(thumbSize, thumbSize);
		}
		else
		{
			thumbSize = DisplayUtils.dpToPx(appContext, 140);
			this.thumbSize = new ResizeOptions(thumbSize, thumbSize);
		}

		// The local variable is reused here for the small 24 dp publisher icon size.
		thumbSize = DisplayUtils.dpToPx(appContext, 24);
		this.smallThumbSize = new ResizeOptions(thumbSize, thumbSize);
	}

	/**
	 * Appends the items and notifies an insert starting at the old end. For example, 20 existing
	 * rows plus 10 new ones give notifyItemRangeInserted(20, 10). A null or empty argument, or a
	 * null internal list, changes nothing and sends no notification.
	 */
	public void addItems(List<FeedItem> items)
	{
		if (this.items == null) return;

		if (items == null) return;

		if (items.size() <= 0) return;

		int position = this.items.size();

		this.items.addAll(items);

		this.notifyItemRangeInserted(position, items.size());
	}

	public List<FeedItem> getItems()
	{
		return this.items;
	}

	/**
	 * Returns null both for an index out of range and for a null placeholder entry;
	 * getItemViewType treats the two cases the same.
	 */
	public FeedItem getItem(int position)
	{
		if (this.items == null) return null;

		if (position < 0) return null;

		if (position >= this.items.size()) return null;

		return this.items.get(position);
	}

	public int getItemCount()
	{
		int count = 0;
		if (this.items != null) count = this.items.size();

		return count;
	}

	/**
	 * Maps a position to a view code. Null entries give -2 or -1 at position 0, depending on
	 * displayMode, and 0 (ad) elsewhere. A real item gets a code in the image family (5 to 16, 30,
	 * or 2 for an unknown style) only when gridLayoutId is set and all three thumbnails are
	 * non-null; otherwise it gets the plain family (17 to 28, 31, or 1). For example, "GRID" with
	 * all thumbnails gives 15, which inflates gridLayoutId; the same item without thumbnail2 gives
	 * 27, which inflates itemLayoutId. RecyclerView keeps a separate recycle pool per code, so
	 * each style keeps its own holders.
	 */
	public int getItemViewType(int position)
	{
		FeedItem feedItem = getItem(position);

		// no feed item at this position: action bar offset at the top, ad slot elsewhere
		if (feedItem == null)
		{
			if (position == 0)
			{
				// displayMode 2 selects the shorter 48 dp offset row (-2) in onCreateViewHolder;
				// any other mode gets the 56 dp one (-1).
				if (appContext.displayMode == 2)
				{
					return -2;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				// return Ad View
				return 0;
			}
		}
		else
		{
			if (gridLayoutId == -1 || feedItem.getThumbnail() == null || feedItem.getThumbnail1() == null || feedItem.getThumbnail2() == null)
			{
				if (layoutStyle.equals("LIST")) return 17;
				if (layoutStyle.equals("LIST_RICH")) return 31;
				if (layoutStyle.equals("CARD_LIST")) return 18;
				if (layoutStyle.equals("CARD_FLAT")) return 19;
				if (layoutStyle.equals("CARD_MAGAZINE")) return 20;
				if (layoutStyle.equals("CARD_MAGAZINE_FLAT")) return 21;
				if (layoutStyle.equals("CARD_MAGAZINE_X2")) return 22;
				if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X2")) return 23;
				if (layoutStyle.equals("CARD_MAGAZINE_X3")) return 24;
				if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X3")) return 25;
				if (layoutStyle.equals("TILE")) return 26;
				if (layoutStyle.equals("GRID")) return 27;
				if (layoutStyle.equals("GRID_COMPACT")) return 28;
				return 1;
			}
			else
			{
				if (layoutStyle.equals("LIST")) return 5;
				if (layoutStyle.equals("LIST_RICH")) return 30;
				if (layoutStyle.equals("CARD_LIST")) return 6;
				if (layoutStyle.equals("CARD_FLAT")) return 7;
				if (layoutStyle.equals("CARD_MAGAZINE")) return 8;
				if (layoutStyle.equals("CARD_MAGAZINE_FLAT")) return 9;
				if (layoutStyle.equals("CARD_MAGAZINE_X2")) return 10;
				if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X2")) return 11;
				if (layoutStyle.equals("CARD_MAGAZINE_X3")) return 12;
				if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X3")) return 13;
				if (layoutStyle.equals("TILE")) return 14;
				if (layoutStyle.equals("GRID")) return 15;
				if (layoutStyle.equals("GRID_COMPACT")) return 16;
				return 2;
			}
		}
	}

	/**
	 * Removes the first entry equal to the given item, by indexOf and equals. Following rows move
	 * up one position, and bind depends on position for the featured ad and the top row, so the
	 * rows from the removal index onward are marked changed and rebound. Nothing happens for a
	 * null or absent item.
	 */
	public void removeItem(FeedItem feedItem)
	{
		if (this.items == null) return;

		if (feedItem != null)
		{
			int index = this.items.indexOf(feedItem);

			if (index >= 0)
			{
				items.remove(index);
				notifyItemRemoved(index);
				notifyItemRangeChanged(index, this.items.size());
			}
		}
	}

	/**
	 * Rebinds the item's row in place. The payload goes to RecyclerView's three-argument bind,
	 * whose default forwards to the two-argument onBindViewHolder here, so the whole row is
	 * redrawn.
	 */
	public void refreshItem(FeedItem feedItem)
	{
		if (this.items == null) return;

		if (feedItem != null)
		{
			int index = this.items.indexOf(feedItem);

			if (index >= 0)
			{
				notifyItemChanged(index, feedItem);
			}
		}
	}

	/**
	 * The diff callback is given the live items list, so the diff must be computed before clear()
	 * empties it, and dispatched once the items have changed. list must not be null.
	 */
	public void replaceItems(List<FeedItem> list)
	{
		// DiffUtil.calculateDiff runs synchronously on the calling thread, so a long list makes
		// this call slow.
		FeedItemDiffCallback callback = new FeedItemDiffCallback(appContext, list, items);
		DiffUtil.DiffResult diff = DiffUtil.calculateDiff(callback);

		this.items.clear();
		this.items.addAll(list);
		diff.dispatchUpdatesTo(this);
	}

	public void setLoadingVisible(boolean visible)
	{
	}

	/**
	 * Dispatches on the holder's view type rather than recomputing it from the position. Offset
	 * rows need no binding. Ad rows load a banner, and every item code shares one path. That path
	 * checks each holder view for null because the two layouts carry different sets of views.
	 */
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, final int position)
	{
		int type = genericHolder.getItemViewType();

		switch (type)
		{
			case -1:
				break;

			case -2:
				break;

			case 0:
				AdViewHolder adHolder = (AdViewHolder) genericHolder;
				// Any style starting with CARD_MAGAZINE (including the FLAT, X2 and X3 variants)
				// gets a RECTANGLE banner; all other styles get LARGE_BANNER. One of four banner
				// objects on appContext is then chosen from the featured position and the magazine
				// check.
				AdHelper.AdBannerSize bannerSize = AdHelper.AdBannerSize.LARGE_BANNER;
				if (layoutStyle != null && layoutStyle.startsWith("CARD_MAGAZINE"))
					bannerSize = AdHelper.AdBannerSize.RECTANGLE;
				if (position == this.featuredPosition)
				{
					if (layoutStyle != null && layoutStyle.startsWith("CARD_MAGAZINE"))
						appContext.adBannerMagazineFeatured.loadAd(adHolder.adLayout, bannerSize);
					else
						appContext.adBannerFeatured.loadAd(adHolder.adLayout, bannerSize);
				}
				else
				{
					if (layoutStyle != null && layoutStyle.startsWith("CARD_MAGAZINE"))
						appContext.adBannerMagazine.loadAd(adHolder.adLayout, bannerSize);
					else
						appContext.adBanner.loadAd(adHolder.adLayout, bannerSize);
				}
				break;

			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 30:
			case 31:
				// Any exception escaping the steps below is logged by the outer catch, which
				// leaves the row with whatever was already set on it.
				try
				{
					FeedItemViewHolder holder = (FeedItemViewHolder) genericHolder;
					final FeedItem item = items.get(position);
					Feed feed = feedsById.get(item.getFeed().getFeedId());

					try
					{
						// Writes the playing flag and play state onto the item itself, by matching
						// its id with appContext.playingFeedItemId. Play state 1 shows the
						// animated playing icon tinted with the accent colour; any other state
						// shows the pause icon. Rows that are not playing hide both icons.
						if (holder.playingIcon != null)
						{
							if (item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId))
							{
								item.isPlaying = true;
								item.playState = appContext.playState;
							}
							else
							{
								item.isPlaying = false;
							}

							if (item.isPlaying == true)
							{
								if (appContext.playState == 1)
								{
									// isRunning is checked first so that rebinding a row that is
									// already playing does not restart the animation.
									if (holder.playingAnimation.isRunning() == false)
									{
										holder.playingAnimation.start();
									}
									holder.playingIcon.setVisibility(View.VISIBLE);
									holder.playingIcon.setBackgroundTintList(ColorStateList.valueOf(appContext.themeManager.accentColor()));
									holder.pauseIcon.setVisibility(View.GONE);
								}
								else
								{
									holder.playingIcon.setVisibility(View.GONE);
									holder.pauseIcon.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								// A recycled holder may still be animating for the item it showed
								// before, so the animation is stopped before its icon is hidden.
								if (holder.playingAnimation.isRunning() == true)
								{
									holder.playingAnimation.stop();
								}
								holder.playingIcon.setVisibility(View.GONE);
								holder.pauseIcon.setVisibility(View.GONE);
							}
						}

						// The thumbnail is shown when the feed is unknown or the item has an
						// enclosure link or a thumbnail MD5. It is hidden only when titleOnly is
						// false and the feed does not fall back to the module image; otherwise it
						// is shown. If this check throws, the thumbnail is hidden.
						if (feed == null || ((item.getEnclosureLink() != null || item.getThumbnailMD5() != null) || (feed.getFavIcon() != null && (feed.getFavIcon().startsWith("http") && item.getEnclosureLink() != null))))
						{
							holder.thumb.setVisibility(View.VISIBLE);
						}
						else if (titleOnly == false && feed.getIsModuleImageDefault() == false)
						{
							holder.thumb.setVisibility(View.GONE);
						}
						else
						{
							holder.thumb.setVisibility(View.VISIBLE);
						}
					}
					catch (Exception e)
					{
						holder.thumb.setVisibility(View.GONE);
						ErrorLogger.log(e);
					}

					// Kept outside the try so the publisher icon step below can reuse the URL list
					// instead of fetching it a second time.
					List<String> thumbnailUrls = null;
					try
					{
						if (holder.thumb != null && holder.thumb.getVisibility() == View.VISIBLE)
						{
							// handle thumbs with controller builder
							final List<ImageRequest> requests = new ArrayList<>();

							// Only strings starting with "http" (which includes "https") become
							// requests; any other thumbnail value is ignored here.
							if (item.getThumbnail() != null && item.getThumbnail().startsWith("http"))
							{
								ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail()));
								builder.setLocalThumbnailPreviewsEnabled(false);
								builder.setProgressiveRenderingEnabled(false);
								builder.setResizeOptions(thumbSize);
								requests.add(builder.build());
							}

							if (holder.thumb != null && holder.thumb.getVisibility() == View.VISIBLE && feed != null)
							{
								thumbnailUrls = appContext.getThumbnailUrls(modulesById.get(feed.getModuleId()), feed, ThumbnailSize.Small);

								if (thumbnailUrls != null)
								{
									for (String thumbnailUrl : thumbnailUrls)
									{
										// Each URL is parsed in its own try, so one bad URL is
										// logged and skipped without losing the rest.
										try
										{
											ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbnailUrl));
											builder.setLocalThumbnailPreviewsEnabled(false);
											builder.setResizeOptions(thumbSize);
											requests.add(builder.build());
										}
										catch (Exception e1)
										{
											ErrorLogger.log(e1);
										}
									}
								}
							}

							if (holder.thumb != null && requests.size() > 0)
							{
								PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
								controllerBuilder.setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false);
								controllerBuilder.setAutoPlayAnimations(appContext.metadata.MetadataSetting.IsAutoPlayGif);
								// Passing the old controller lets Fresco reuse it on a recycled
								// view instead of building a fresh hierarchy.
								controllerBuilder.setOldController(holder.thumb.getController());

								AbstractDraweeController controller = controllerBuilder.build();
								holder.thumb.setController(controller);
							}
						}
					}
					catch (Exception e)
					{
						holder.thumb.setImageURI(placeholderUri);
						ErrorLogger.log(e);
					}

					// if thumbs are replaced
					if (item.getThumbnail1() != null && item.getThumbnail1().startsWith("http") && item.getThumbnail2() != null && item.getThumbnail2().startsWith("http"))
					{
						if (holder.thumb1 != null)
						{
							try
							{
								holder.thumb1.setVisibility(View.VISIBLE);

								ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail1()));
								builder.setLocalThumbnailPreviewsEnabled(false);
								builder.setProgressiveRenderingEnabled(false);
								builder.setResizeOptions(thumbSize);

								ImageRequest[] requests = {builder.build()};

								PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
								controllerBuilder.setFirstAvailableImageRequests(requests);
								controllerBuilder.setAutoPlayAnimations(appContext.metadata.MetadataSetting.IsAutoPlayGif);
								controllerBuilder.setOldController(holder.thumb1.getController());

								AbstractDraweeController controller = controllerBuilder.build();
								holder.thumb1.setController(controller);
							}
							catch (Exception e)
							{
								holder.thumb1.setImageURI(placeholderUri);
								ErrorLogger.log(e);
							}
						}

						if (holder.thumb2 != null)
						{
							try
							{
								holder.thumb2.setVisibility(View.VISIBLE);

								ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail2()));
								builder.setLocalThumbnailPreviewsEnabled(false);
								builder.setProgressiveRenderingEnabled(false);
								builder.setResizeOptions(thumbSize);

								ImageRequest[] requests = {builder.build()};

								PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
								controllerBuilder.setFirstAvailableImageRequests(requests);
								controllerBuilder.setAutoPlayAnimations(appContext.metadata.MetadataSetting.IsAutoPlayGif);
								controllerBuilder.setOldController(holder.thumb2.getController());

								AbstractDraweeController controller = controllerBuilder.build();
								holder.thumb2.setController(controller);
							}
							catch (Exception e)
							{
								holder.thumb2.setImageURI(placeholderUri);
								ErrorLogger.log(e);
							}
						}
					}
					else
					{
						if (holder.thumb1 != null && holder.thumb2 != null)
						{
							holder.thumb1.setVisibility(View.GONE);
							holder.thumb2.setVisibility(View.GONE);
						}
					}

					// In title-only mode, unread items use the theme_dark_title colour and read
					// items the theme_dark_footer colour. No other text field is touched in this
					// branch.
					if (titleOnly == true)
					{
						if (holder.titleView != null)
						{
							holder.titleView.setText(item.getTitle());
							holder.titleView.setVisibility(View.VISIBLE);
							if (item.getIsRead() == false)
								holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							else
								holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
					}
					else
					{
						if (holder.titleView != null)
							holder.titleView.setText(item.getTitle());

						if (holder.subtitleView != null)
						{
							// The publisher line needs a known feed, a title that is not blank
							// after trimming, and the feed's show-publisher flag. The whole
							// subtitle layout is toggled when present, else just the text view.
							if (feed != null && feed.getTitle() != null && feed.getTitle().trim().length() != 0 && feed.getIsShowPublisher())
							{
								if (holder.subtitleLayout != null)
									holder.subtitleLayout.setVisibility(View.VISIBLE);
								else
									holder.subtitleView.setVisibility(View.VISIBLE);

								holder.subtitleView.setText(feed.getTitle());

								if (holder.subtitleIcon != null)
								{
									// URLs are fetched here only when the thumbnail step did not
									// fetch them, for example when the thumbnail was hidden or the
									// feed was unknown.
									if (thumbnailUrls == null)
										thumbnailUrls = appContext.getThumbnailUrls(modulesById.get(feed.getModuleId()), feed, ThumbnailSize.Small);

									if (thumbnailUrls != null)
									{
										final List<ImageRequest> requests = new ArrayList<>();
										for (String thumbnailUrl : thumbnailUrls)
										{
											try
											{
												ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbnailUrl));
												builder.setLocalThumbnailPreviewsEnabled(false);
												builder.setResizeOptions(smallThumbSize);
												requests.add(builder.build());
											}
											catch (Exception e)
											{
												ErrorLogger.log(e);
											}
										}

										// INVISIBLE keeps the icon's space when URLs existed but
										// none could be parsed; GONE, below, drops the space when
										// there were no URLs at all.
										if (requests.size() > 0)
										{
											PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
											controllerBuilder.setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false);
											controllerBuilder.setAutoPlayAnimations(false);
											controllerBuilder.setOldController(holder.subtitleIcon.getController());

											AbstractDraweeController controller = controllerBuilder.build();
											holder.subtitleIcon.setController(controller);
											holder.subtitleIcon.setVisibility(View.VISIBLE);
										}
										else
										{
											holder.subtitleIcon.setVisibility(View.INVISIBLE);
										}
									}
									else
									{
										if (holder.subtitleIcon != null)
											holder.subtitleIcon.setVisibility(View.GONE);
									}
								}
							}
							else
							{
								if (holder.subtitleLayout != null)
									holder.subtitleLayout.setVisibility(View.GONE);
								else
									holder.subtitleView.setVisibility(View.GONE);
							}
						}
						else
						{
							if (holder.subtitleLayout != null)
								holder.subtitleLayout.setVisibility(View.GONE);
						}

						if (holder.snippetView != null)
						{
							holder.snippetView.setText(item.getSnippet());
						}

						if (holder.starIcon != null)
						{
							if (item.getIsStar())
							{
								holder.starIcon.setVisibility(View.VISIBLE);
								holder.starIcon.setColorFilter(appContext.themeManager.accentColor());
							}
							else
							{
								holder.starIcon.setVisibility(View.GONE);
							}
						}

						if (holder.podcastIcon != null)
						{
							// The enclosure type is lower-cased and searched for "video" to pick
							// the movie or audio icon, so it must be non-null whenever a link is
							// set.
							if (item.getEnclosureLink() != null)
							{
								holder.podcastIcon.setVisibility(View.VISIBLE);
								if (item.getEnclosureType().toLowerCase().contains("video"))
								{
									holder.podcastIcon.setImageResource(R.drawable.status_movie);
								}
								else
								{
									holder.podcastIcon.setImageResource(R.drawable.status_audio);
								}
							}
							else
							{
								holder.podcastIcon.setVisibility(View.GONE);
							}
						}

						if (holder.progressBar != null)
						{
							if (item.getEnclosureLink() != null)
							{
								// The maximum falls back to 1 when the duration is missing or
								// zero, which keeps the bar's range valid. With a duration of 300
								// and a position of 120 the bar shows 40 percent. The bar appears
								// only when a current position is stored.
								if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0)
									holder.progressBar.setMax(item.getEnclosureDuration());
								else
									holder.progressBar.setMax(1);

								if (item.getEnclosureCurrentPosition() != null)
								{
									holder.progressBar.setProgress(item.getEnclosureCurrentPosition().intValue());
									holder.progressBar.setVisibility(View.VISIBLE);
								}
								else
								{
									holder.progressBar.setVisibility(View.GONE);
								}
							}
							else
							{
								holder.progressBar.setVisibility(View.GONE);
							}
						}

						if (item.getPubDate() == null)
						{
							// INVISIBLE rather than GONE keeps the date's space, so rows with and
							// without dates line up.
							if (holder.pubDateView != null)
								holder.pubDateView.setVisibility(View.INVISIBLE);
						}
						else
						{
							// The resolution is one minute with abbreviated units. The date of an
							// item whose feed is unknown is shown.
							CharSequence dateString = DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
							if (holder.pubDateView != null)
							{
								holder.pubDateView.setText(dateString);

								// The date is shown when the feed is unknown or the feed allows
								// publish dates.
								if (feed == null || feed.getIsShowPubDate())
									holder.pubDateView.setVisibility(View.VISIBLE);
								else
									holder.pubDateView.setVisibility(View.GONE);
							}
						}

						if (holder.commentsView != null && holder.commentsIcon != null)
						{
							// The comment count and icon are hidden on every bind whenever the
							// layout has both.
							holder.commentsView.setVisibility(View.GONE);
							holder.commentsIcon.setVisibility(View.GONE);
						}

						if (holder.downloadWrap != null)
						{
							// -2 marks an item whose download has not been looked up yet. The
							// ExoPlayer tracker is asked once by media URL, and the state and
							// percent are cached on the item, so later binds skip the lookup. No
							// media URL, no tracker or no download gives -1, which hides the
							// download views.
							if (item.DownloadState == -2)
							{
								Download download;
								DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
								if (item.getMediaUrl() != null && downloadTracker != null)
								{
									download = downloadTracker.getDownload(item.getMediaUrl());
								}
								else
								{
									download = null;
								}

								if (download != null)
								{
									item.DownloadState = download.state;
									item.PercentDownloaded = download.getPercentDownloaded();
								}
								else
								{
									item.DownloadState = -1;
								}
							}

							if (item.DownloadState < 0)
							{
								holder.downloadWrap.setVisibility(View.GONE);
								holder.downloadIcon.setVisibility(View.GONE);
								holder.downloadProgress.setVisibility(View.GONE);
							}
							else
							{
								// The states are ExoPlayer Download states: 3 is completed
								// (success colour, no ring), 2 is downloading, and 0 is queued
								// (clock icon). Any other non-negative state shows the plain arrow
								// in the accent colour.
								if (item.DownloadState == 3)
								{
									holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
									holder.downloadIcon.setColorFilter(appContext.themeManager.successColor());
									holder.downloadProgress.setVisibility(View.GONE);
								}
								else if (item.DownloadState == 2)
								{
									// The float percent is truncated, so 42.7 becomes 42. The ring
									// animates only when progress rises. It jumps without
									// animation when progress falls, as on a holder recycled from
									// another item, and is left alone when unchanged.
									int progress = (int) item.PercentDownloaded;
									if (holder.downloadProgress.getProgress() > progress)
									{
										holder.downloadProgress.setAnimationEnabled(false);
										holder.downloadProgress.setCurrentProgress(progress);
									}
									else if (holder.downloadProgress.getProgress() < progress)
									{
										holder.downloadProgress.setAnimationEnabled(true);
										holder.downloadProgress.setCurrentProgress(progress);
									}
									// Zero progress hides the ring and shows the plain arrow, so a
									// download that has started but has no bytes yet looks like a
									// ready download.
									if (progress <= 0)
									{
										if (holder.downloadProgress.getVisibility() != View.GONE)
											holder.downloadProgress.setVisibility(View.GONE);

										holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
										holder.downloadIcon.setColorFilter(appContext.themeManager.accentColor());
									}
									else
									{
										// The ring colour is set only when the ring turns visible,
										// which avoids resetting it on every progress update.
										if (holder.downloadProgress.getVisibility() != View.VISIBLE)
										{
											holder.downloadProgress.setVisibility(View.VISIBLE);
											holder.downloadProgress.setProgressColor(appContext.themeManager.accentColor());
										}
										holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline_down);
										holder.downloadIcon.setColorFilter(appContext.themeManager.accentColor());
									}
								}
								else if (item.DownloadState == 0)
								{
									holder.downloadIcon.setImageResource(R.drawable.clock_check_outline);
									holder.downloadIcon.setColorFilter(appContext.themeManager.accentColor());
									holder.downloadProgress.setVisibility(View.GONE);
								}
								else
								{
									holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
									holder.downloadIcon.setColorFilter(appContext.themeManager.accentColor());
									holder.downloadProgress.setVisibility(View.GONE);
								}
								holder.downloadIcon.setVisibility(View.VISIBLE);
								holder.downloadWrap.setVisibility(View.VISIBLE);
							}
						}

						if (holder.podcastLayout != null && holder.podcastTextView != null)
						{
							if (item.getEnclosureLink() != null)
							{
								holder.podcastLayout.setVisibility(View.VISIBLE);
								// The same duration text helper is used for the media info overlay
								// further down.
								holder.podcastTextView.setText(DateUtils2.formatDuration(item.getEnclosureDuration()));
							}
							else
							{
								holder.podcastLayout.setVisibility(View.GONE);
							}
						}

						// Tablets scale every text size by 1.2, so a 17 dp title becomes 20.4 dp;
						// phones keep the base sizes.
						float contentTextSizeFactor = 1.0f;
						if (appContext.getResources().getBoolean(R.bool.is_tablet))
						{
							contentTextSizeFactor = 1.2f;
						}

						// if you are on classic presentation, remove content layout visibility
						if (holder.snippetView != null)
						{
							// ClassicSimple always hides the snippet and ClassicRich always shows
							// it. Other list styles hide it only on the magazine card layout when
							// the item has a picture.
							if (appContext.settings.getListStyle() == ListStyle.ClassicSimple)
							{
								holder.snippetView.setVisibility(View.GONE);
							}
							else if (appContext.settings.getListStyle() == ListStyle.ClassicRich)
							{
								holder.snippetView.setVisibility(View.VISIBLE);
							}
							else
							{
								// if you are on Magazine presentation and you have a picture, remove text content
								if (itemLayoutId == R.layout.feeditem_list_item_classic_mg_card_light && (item.getThumbnailMD5() != null || holder.thumb.getVisibility() == View.VISIBLE))
								{
									holder.snippetView.setVisibility(View.GONE);
								}
								else
								{
									holder.snippetView.setVisibility(View.VISIBLE);
								}
							}
						}

						if (holder.articleIcon != null)
						{
							// The article icon appears only while the article download is pending;
							// completed and all other statuses hide it.
							if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted)
							{
								holder.articleIcon.setVisibility(View.GONE);
							}
							else if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending)
							{
								holder.articleIcon.setImageResource(R.drawable.article_red);
								holder.articleIcon.setVisibility(View.VISIBLE);
							}
							else
							{
								holder.articleIcon.setVisibility(View.GONE);
							}
						}

						if (holder.titleView != null)
						{
							holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * contentTextSizeFactor);

							if (holder.subtitleView != null)
								holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * contentTextSizeFactor);

							if (holder.snippetView != null)
								holder.snippetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * contentTextSizeFactor);

							if (holder.pubDateView != null)
								holder.pubDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * contentTextSizeFactor);

							if (holder.podcastTextView != null)
								holder.podcastTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * contentTextSizeFactor);
						}

						// Runs after the text sizes are set. It hands the read flag, the text and
						// container views and the layout style to the theme manager, passing null
						// for views this holder does not have.
						appContext.themeManager.applyItemStyle(item.getIsRead(), holder.titleView, holder.pubDateView, holder.snippetView, holder.podcastTextView, holder.subtitleView, null, null, null, holder.cardView, holder.frameLayout,
						                                  layoutStyle);
					}

					// Sits outside the titleOnly branch, so title-only rows also get the star. In
					// full rows it repeats the earlier star step with the same result.
					if (holder.starIcon != null)
					{
						if (item.getIsStar())
						{
							holder.starIcon.setVisibility(View.VISIBLE);
							holder.starIcon.setColorFilter(appContext.themeManager.accentColor());
						}
						else
						{
							holder.starIcon.setVisibility(View.GONE);
						}
					}

					if (holder.mediaInfo != null)
					{
						// The duration overlay needs both an enclosure and a visible thumbnail to
						// sit on. The duration text is hidden when the duration is missing or
						// zero.
						if (item.getEnclosureLink() == null || holder.thumb.getVisibility() != View.VISIBLE)
						{
							holder.mediaInfo.setVisibility(View.GONE);
						}
						else
						{
							holder.mediaInfo.setVisibility(View.VISIBLE);

							if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0)
							{
								holder.mediaInfoText.setVisibility(View.VISIBLE);
								holder.mediaInfoText.setText(DateUtils2.formatDuration(item.getEnclosureDuration()));
							}
							else
								holder.mediaInfoText.setVisibility(View.GONE);
						}
					}
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
				break;
		}
	}

	/**
	 * Builds the view for a code produced by getItemViewType. Offset rows are 56 dp (code -1) or
	 * 48 dp (code -2), plus 46 dp when statusBarOffset is set, with topInset pixels added on top.
	 * For example, displayMode 2 with the offset gives 94 dp converted to pixels plus topInset.
	 * The minimum height leaves out the inset.
	 */
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// if status bar offset is activated
		int offsetHeight = 0;
		if (this.statusBarOffset) offsetHeight = 46;

		switch (viewType)
		{
			case -1:
				// Create Actionbar Offset Layout
				int offsetWithActionBarHeightLight = DisplayUtils.dpToPx(appContext, 56 + offsetHeight);
				View actionbarViewLight = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
				FrameLayout.LayoutParams lightParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topInset + offsetWithActionBarHeightLight);
				actionbarViewLight.setLayoutParams(lightParams);
				actionbarViewLight.setMinimumHeight(offsetWithActionBarHeightLight);
				return new ActionBarViewHolder(actionbarViewLight);

			case -2:
				// Create Actionbar Offset Layout
				int offsetWithActionBarHeightDark = DisplayUtils.dpToPx(appContext, 48 + offsetHeight);
				View actionbarViewDark = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
				FrameLayout.LayoutParams darkParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topInset + offsetWithActionBarHeightDark);
				actionbarViewDark.setLayoutParams(darkParams);
				actionbarViewDark.setMinimumHeight(offsetWithActionBarHeightDark);
				return new ActionBarViewHolder(actionbarViewDark);

			// Ad rows start empty; onBindViewHolder loads a banner into them on every bind.
			case 0:
				// Create ListView-Ad Layout
				View adView = AdHelper.createAdView(this.appContext);
				return new AdViewHolder(adView);

			case 1:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 31:
				// Create List Layout
				View rowView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
				FeedItemViewHolder feedItemViewHolder = new FeedItemViewHolder(rowView);
				// The progress bar is tinted once at creation, because a holder keeps its views
				// when it is rebound to other items.
				if (feedItemViewHolder.progressBar != null)
				{
					feedItemViewHolder.progressBar.getProgressDrawable().setColorFilter(appContext.themeManager.progressColor(), PorterDuff.Mode.SRC_IN);
				}
				return feedItemViewHolder;

			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 30:
				View gridRowView = LayoutInflater.from(parent.getContext()).inflate(gridLayoutId, parent, false);
				FeedItemViewHolder imageFeedItemViewHolder = new FeedItemViewHolder(gridRowView);
				if (imageFeedItemViewHolder.progressBar != null)
				{
					imageFeedItemViewHolder.progressBar.getProgressDrawable().setColorFilter(appContext.themeManager.progressColor(), PorterDuff.Mode.SRC_IN);
				}
				return imageFeedItemViewHolder;

			default:
				// getItemViewType never produces the codes 3, 4 or 29, so no other code reaches
				// this method.
				return null;
		}
	}

	/**
	 * Holds no views: the offset row is an empty spacer whose height pushes the first item below
	 * the action bar.
	 */
	public static class ActionBarViewHolder extends RecyclerView.ViewHolder
	{
		public ActionBarViewHolder(View actionbarView)
		{
			super(actionbarView);
		}
	}

	/**
	 * adLayout is the container the banner objects fill in onBindViewHolder; adRoot is looked up
	 * but not used by this adapter.
	 */
	public static class AdViewHolder extends RecyclerView.ViewHolder
	{
		public RelativeLayout adLayout;
		public LinearLayout adRoot;

		public AdViewHolder(View adView)
		{
			super(adView);
			adLayout = (RelativeLayout) adView.findViewById(R.id.ad_view_layout);
			adRoot = (LinearLayout) adView.findViewById(R.id.ad_root);
		}
	}

	// the ViewHolder is responsible for finding the various views it displays
	// so that they can be updated when the ViewHolder is re-bound to a different item
	public static class FeedItemViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Both layouts are searched for the same ids, so any of these fields is null when the
		 * inflated layout lacks that view; bind checks the fields it relies on.
		 */
		public TextView titleView, snippetView;
		public TextView pubDateView;

		public TextView podcastTextView;
		public ImageView articleIcon;
		public ImageView starIcon;
		public ImageView podcastIcon;
		public ProgressBar progressBar;
		public SimpleDraweeView thumb, thumb1, thumb2;
		public LinearLayout contentLayout;
		public LinearLayout podcastLayout;
		public LinearLayout subtitleLayout;
		public LinearLayout mediaInfo;
		public TextView mediaInfoText;

		public TextView subtitleView;
		public SimpleDraweeView subtitleIcon;

		public TextView commentsView;
		public ImageView commentsIcon;
		public RelativeLayout downloadWrap;
		public CircularProgressIndicator downloadProgress;
		public ImageView downloadIcon;

		public FrameLayout selectableItem;
		public MaterialCardView cardView;
		public RelativeLayout frameLayout;
		public ImageView playingIcon;
		/**
		 * The playing icon's background animation, cast once here so bind can start and stop it
		 * without looking it up again.
		 */
		public AnimationDrawable playingAnimation;
		public ImageView pauseIcon;

		public FeedItemViewHolder(View baseView)
		{
			super(baseView);
			downloadWrap = baseView.findViewById(R.id.exo_media_player_download_wrap);
			downloadProgress = baseView.findViewById(R.id.exo_media_player_download_progress);
			downloadIcon = baseView.findViewById(R.id.exo_media_player_download);

			mediaInfo = baseView.findViewById(R.id.feeditem_item_media_info);
			mediaInfoText = baseView.findViewById(R.id.feeditem_item_media_info_text);
			titleView = (TextView) baseView.findViewById(R.id.feeditem_item_title);
			snippetView = (TextView) baseView.findViewById(R.id.feeditem_item_snippet);
			subtitleView = (TextView) baseView.findViewById(R.id.feeditem_item_subtitle);
			pubDateView = (TextView) baseView.findViewById(R.id.feeditem_item_pubdate);
			podcastTextView = (TextView) baseView.findViewById(R.id.feeditem_item_podcasttxt);
			selectableItem = (FrameLayout) baseView.findViewById(R.id.selectableItem);
			starIcon = (ImageView) baseView.findViewById(R.id.feeditem_item_star);
			podcastIcon = (ImageView) baseView.findViewById(R.id.feeditem_item_podcast);
			articleIcon = (ImageView) baseView.findViewById(R.id.feeditem_item_article);
			progressBar = (ProgressBar) baseView.findViewById(R.id.feeditem_item_progressbar);
			thumb = (SimpleDraweeView) baseView.findViewById(R.id.feeditem_item_thumb);
			thumb1 = (SimpleDraweeView) baseView.findViewById(R.id.feeditem_item_thumb1);
			thumb2 = (SimpleDraweeView) baseView.findViewById(R.id.feeditem_item_thumb2);
			contentLayout = (LinearLayout) baseView.findViewById(R.id.feeditem_item_content);
			podcastLayout = (LinearLayout) baseView.findViewById(R.id.feeditem_item_podcast_layout);
			commentsView = (TextView) baseView.findViewById(R.id.feeditem_item_comments);
			commentsIcon = (ImageView) baseView.findViewById(R.id.feeditem_item_comments_icon);
			subtitleIcon = (SimpleDraweeView) baseView.findViewById(R.id.feeditem_item_subtitle_icon);
			subtitleLayout = (LinearLayout) baseView.findViewById(R.id.feeditem_item_subtitle_layout);
			cardView = (MaterialCardView) baseView.findViewById(R.id.feeditem_item_cardview);
			frameLayout = baseView.findViewById(R.id.feeditem_item_frame);
			playingIcon = baseView.findViewById(R.id.exo_media_player_playing);
			// Set only when the layout has a playing icon; bind touches the animation only inside
			// its check for a non-null playing icon.
			if (playingIcon != null)
				playingAnimation = (AnimationDrawable) playingIcon.getBackground();
			pauseIcon = baseView.findViewById(R.id.exo_media_player_pause);

		}
	}
}
