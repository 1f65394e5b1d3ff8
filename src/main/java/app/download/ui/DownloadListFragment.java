/*
 * Shows a pageable list of feed items in a RecyclerView whose spans and row layouts follow the
 * current module's layout setting. The list can hold module, feed group, query, search, all-items,
 * parsed preview-feed or tracked-download items. LoadItemsTask fetches the first page and either
 * builds a new adapter through configureLayout or replaces the adapter's items. LoadMoreTask
 * appends 50 rows each time the endless scroll listener fires, and RefreshItemsTask patches
 * existing rows from the database after a pause. Every item list the adapter holds starts with a
 * null header slot and may carry null placeholders at layout-dependent intervals, so paging sizes,
 * placeholder positions and the empty check all count them. Per-item and bulk actions run as
 * background tasks that show the refresh spinner and reload or redraw rows when done, and a
 * one-second timer re-checks visible rows against the download tracker and the playing item.
 */
package app.download.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.world.football.news.latest.R;

import app.ui.list.FeedItemAdapter;

import app.download.base.BackKeyHandler;
import app.dialog.ThemedBottomSheetDialog;
import app.download.core.type.DisplayType;
import app.common.core.model.ScreenName;
import app.theme.ThemeUtils;
import app.helper.BackgroundTask;
import app.util.DisplayUtils;
import app.helper.MenuIconUtils;
import app.helper.NameUtils;
import app.model.FeedGroupData;
import app.download.parser.feed.AtomFeedParser;
import app.download.parser.feed.ParseResult;
import app.download.parser.feed.RdfFeedParser;
import app.download.parser.feed.RssFeedParser;
import app.receiver.HomeReceiver;
import app.receiver.RefreshListener;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/**
 * Implements the search, swipe-to-refresh, scroll, back-key, refresh-broadcast and layout-picker
 * callbacks itself, so this one instance is handed to each of those widgets and dialogs as their
 * listener.
 */
public class DownloadListFragment extends Fragment
        implements RefreshListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, BackKeyHandler, SpeedDialogFragment.OnLayoutSelectedListener {
	public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
	public ApplicationContext appContext;
	public MainActivity mainActivity;
	public ArticleOpenListener listener;
	/**
	 * Lookup tables rebuilt by LoadItemsTask on every load and passed into each new
	 * FeedItemAdapter; feedsById is also published as appContext.feedData.feedsById, which the
	 * preview branch writes into.
	 */
	public Hashtable<Long, Feed> feedsById;
	public Hashtable<Long, Module> modulesById;
	public EndlessScrollListener scrollListener;
	public FeedItemAdapter feedAdapter;
	/**
	 * Id of the item to bring back into view. onConfigurationChanged sets it from the first fully
	 * visible row, and scrollToSavedItem clears it whether or not it finds a match.
	 */
	public Long scrollTargetId;
	public int itemSpacing;
	/**
	 * Number of rows the first page asks for. It is 50 by default; when the adapter already holds
	 * more than 50 rows, a reload asks for that many so the list does not shrink, and LoadMoreTask
	 * takes its offsets from it.
	 */
	public long pageSize;
	public HomeReceiver receiver;
	// Views
	public TextView emptyView;
	public MultiSwipeRefreshLayout swipeRefresh;
	public ObservableRecyclerView recyclerView;
	public TextView appBarSearch;
	public SearchView searchView;
	public AppBarLayout appBarLayout;
	public TabLayout tabLayout;
	public RelativeLayout tabFrame;
	// Data
	public Long moduleId = null;
	public DisplayType displayType;
	public String searchTerm;
	public String previewLink;
	public String previewTitle;
	public List<String> previewImages;
	public MenuItem searchMenuItem = null;
	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	/**
	 * Count of tasks that called showRefreshing since the last resetRefresh; the delayed spinner
	 * only turns on while it is above zero.
	 */
	public int pendingRefreshes = 0;
	public RefreshItemsTask refreshTask;
	public LoadItemsTask loadItemsTask;
	public LoadMoreTask loadMoreTask = null;
	public boolean hideTabStrip = true;
	public Module module;
	public final Handler handler = new Handler();
	public int pageIndex = 0;
	/**
	 * Stops LoadMoreTask from querying once a page comes back short or empty. onCreate and each
	 * LoadItemsTask reset it to false.
	 */
	public boolean endReached = true;
	/**
	 * Set in onPause so that the next onResume runs RefreshItemsTask. onActivityCreated clears it,
	 * so the first resume after creation does not refresh.
	 */
	public boolean paused = false;
	public Handler uiHandler = new Handler();
	/**
	 * Orientation that the current layout was built for, -1 until onActivityCreated reads it.
	 * onConfigurationChanged and onResume compare against it to decide whether to rebuild the
	 * layout, and getHeaderOffset reads it.
	 */
	public int orientation = -1;
	public int itemCount;
	/**
	 * Layout manager state saved on pause, on save-instance, on restore and on orientation change.
	 * configureLayout applies it to the next GridLayoutManager it creates and then drops it, so
	 * each saved state is restored at most once.
	 */
	public Parcelable listState;
	/**
	 * Posted by onResume after one second; updateVisibleItems then reposts it on the fragment view
	 * each second while a view exists.
	 */
	public final Runnable visibleUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			updateVisibleItems();
		}
	};

	/**
	 * Reloads the list whenever the activity's bottom sheet settles hidden or collapsed; sliding
	 * does nothing. onResume adds it and onPause removes it, so it only fires while this fragment
	 * is resumed.
	 */
	public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(@NonNull View bottomSheet, int newState) {
			try {
				if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					loadItems();
				} else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					loadItems();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onSlide(@NonNull View bottomSheet, float slideOffset) {

		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			View view = getView();

			// Find Views
			appBarLayout = getActivity().findViewById(R.id.appBarLayout);
			tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
			tabFrame = getActivity().findViewById(R.id.home_tab_frame);
			emptyView = view.findViewById(R.id.empty);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
			}
			recyclerView = view.findViewById(R.id.feeditem_recycler);
			recyclerView.setHasFixedSize(true);
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			// The recycled view pool comes from the application context, so row views can be
			// reused across every list fragment that shares it.
			recyclerView.setRecycledViewPool(appContext.recycledViewPool);

			// SwipeToRefresh Layout
			swipeRefresh = view.findViewById(R.id.swipe_container);
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(
				android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
			swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

			// Arguments
			Bundle bundle = getArguments();
			// A bundle without DisplayType shows all items, and moduleId stays null, as it does
			// for a DisplayType without ModuleId (a search from such a list).
			if (bundle != null && bundle.containsKey("DisplayType")) {
				String feedItemListType = bundle.getString("DisplayType");
				moduleId = bundle.containsKey("ModuleId") ? bundle.getLong("ModuleId") : null;

				// Both "Module" and "Feed" map to DisplayType.Module and load by moduleId. A
				// string matching none of the branches leaves displayType as it was.
				if (feedItemListType.equals("Module")) {
					displayType = DisplayType.Module;
				} else if (feedItemListType.equals("Search")) {
					displayType = DisplayType.Search;
					searchTerm = bundle.getString("SearchTerm");
				} else if (feedItemListType.equals("FeedQuery")) {
					displayType = DisplayType.FeedQuery;
				} else if (feedItemListType.equals("Feed")) {
					displayType = DisplayType.Module;
				} else if (feedItemListType.equals("FeedGroup")) {
					displayType = DisplayType.FeedGroup;
				} else if (feedItemListType.equals("Preview")) {
					displayType = DisplayType.Preview;
					previewLink = bundle.getString("PreviewLink");
					previewTitle = bundle.getString("PreviewTitle");
					previewImages = bundle.getStringArrayList("PreviewImages");
				} else if (feedItemListType.equals("Download")) {
					displayType = DisplayType.Download;
				} else if (feedItemListType.equals("Media")) {
					displayType = DisplayType.Media;
				}
			} else {
				displayType = DisplayType.All;
			}
			// Read HideTabStrip argument
			if (bundle != null && bundle.containsKey("HideTabStrip")) {
				hideTabStrip = bundle.getBoolean("HideTabStrip");
			} else {
				hideTabStrip = true;
			}

			// Hide tab strip if requested
			if (hideTabStrip) {
				mainActivity.setTabStripVisibility(View.GONE);
			}

			// Only a standalone list resets the activity's tab strip; when nested in a
			// ParentListFragment the parent owns the tabs.
			if (!(getParentFragment() instanceof ParentListFragment)) {
				mainActivity.resetTabStrip();
			}

			// Read SavedState
			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
				pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
			}
			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
				pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
			}

			appContext.screenTracker.track(ScreenName.FeedArticleView);

			// Current orientation
			orientation = getActivity().getResources().getConfiguration().orientation;

			// Get Data
			if (feedAdapter == null) {
				loadItems();
			} else {
				configureLayout(false, null, false, false);

				// A count of 1 means the adapter holds only the leading null header slot that
				// LoadItemsTask always inserts, so there are no real items and the empty text
				// replaces the list. The same check follows every load and layout change.
				if (feedAdapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(feedAdapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			}

			// Not paused
			paused = false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			listener = (ArticleOpenListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			ThemeUtils.applyTheme(getActivity());
			// Load first visible item
			if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
				FeedItem firstFeedItem = feedAdapter.getItem(
						((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
				if (firstFeedItem != null) {
					scrollTargetId = firstFeedItem.getFeedItemId();
				}
			}
			// Detect if orientation changed
			if (newConfig.orientation != orientation) {
				orientation = newConfig.orientation;
				// Remember scroll position
				if (recyclerView != null && recyclerView.getLayoutManager() != null) {
					listState = recyclerView.getLayoutManager().onSaveInstanceState();
				}
				// Dropping the layout manager is what makes configureLayout rebuild: it only
				// creates a GridLayoutManager when none is set or forceRefresh is true.
				recyclerView.setLayoutManager(null);
				// Insert or remove null placeholders
				if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.placeholdersDisabled) {
					insertPlaceholders(feedAdapter.getItems(), true, false);
					feedAdapter.getItems().add(0, null);
				}
			}
			// Build layout (onConfigurationChanged)
			configureLayout(false, null, false, false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			int position = info.position;
			position = validatePosition(position);

			if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
				toggleStar(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
				toggleRead(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
				togglePlayed(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
				deleteItem(position);
				return true;
			} else {
				return super.onContextItemSelected(item);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		mainActivity = (MainActivity)getActivity();
		// Reset pageIndex
		pageIndex = 0;
		endReached = false;
		scrollTargetId = null;
		// Has options menu
		setHasOptionsMenu(true);
		appContext.settings.refresh();
		// Calculate item spacing
		itemSpacing = DisplayUtils.dpToPx(appContext, 0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			position = validatePosition(position);

			FeedItem item = itemAt(position);
			if (item == null) return;

			if (item.getTitle() != null) {
				menu.setHeaderTitle(item.getTitle());
			}

			MetadataModuleFeed metadataModuleFeed = appContext.feedData.metadataFeedsById.get(item.getFeed().getFeedId());

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.feeditem_context_menu, menu);

			MenuItem menuDelete = menu.findItem(R.id.feeditem_context_menu_delete);

			if (metadataModuleFeed != null) {
				menuDelete.setVisible(metadataModuleFeed.IsAllowDelete);
			} else {
				menuDelete.setVisible(true);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feeditem_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.moduleManager.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();

			// Change search button image color based on theme contrast
			int appBarTextColor = ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);

			// Set app bar search icon
			if (appBarTextColor == Color.WHITE) {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconUtils.tint(appContext, searchMenuItem, R.color.white);
			} else {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconUtils.tint(appContext, searchMenuItem, R.color.grey600);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.feeditem, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detach the adapter
		try {
			if (recyclerView != null) {
				recyclerView.setAdapter(null);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onLowMemory() {
		appContext.releaseMemory();
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_show_read: {
				appContext.settings.setHideRead(false);
				// Reload items
				loadItems();
				break;
			}
			case R.id.menu_hide_read: {
				appContext.settings.setHideRead(true);
				// Reload items
				loadItems();
				break;
			}
			case R.id.menu_unsubscribe: {
				showUnsubscribeDialog();
				break;
			}
			case R.id.menu_sortby: {
				showSortDialog();
				break;
			}
			case R.id.menu_layout: {
				showSpeedDialog();
				break;
			}
			case R.id.menu_delete_all: {
				confirmDeleteAll(false);
				break;
			}

			case R.id.menu_deleteallread: {
				confirmDeleteAll(true);
				break;
			}

			case R.id.menu_mark_all_read: {
				confirmMarkAllRead();
				break;
			}

			case R.id.menu_search: {
				getActivity().onSearchRequested();
				break;
			}

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (feedAdapter != null) {
			feedAdapter.setLoadingVisible(false);
		}

		// This pairs with registerHomeReceiver in onResume, which registers a new receiver on each
		// resume.
		unregisterHomeReceiver();

		// Collapse search toolbar
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		// Remember list position
		if(recyclerView!= null && recyclerView.getLayoutManager()!= null){
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
		}

		paused = true;
		// Removes the visibleUpdateRunnable that onResume posted on uiHandler, along with anything
		// else queued there.
		uiHandler.removeCallbacksAndMessages(null);

		// Unregister bottom sheet callback
		BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
		bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem showRead = menu.findItem(R.id.menu_show_read);
		MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
		MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
		MenuItem search = menu.findItem(R.id.menu_search);
		MenuItem mark_all_read = menu.findItem(R.id.menu_mark_all_read);
		MenuItem delete_all = menu.findItem(R.id.menu_delete_all);
		MenuItem deleteallread = menu.findItem(R.id.menu_deleteallread);
		MenuItem sortby = menu.findItem(R.id.menu_sortby);
		MenuItem layout = menu.findItem(R.id.menu_layout);

		if (displayType == DisplayType.Preview) {
			search.setVisible(false);
			showRead.setVisible(false);
			hideRead.setVisible(false);
			mark_all_read.setVisible(false);
			delete_all.setVisible(false);
			deleteallread.setVisible(false);
			sortby.setVisible(false);
			unsubscribe.setVisible(false);
		} else {
			showRead.setEnabled(true);
			hideRead.setEnabled(true);

			if (appContext.settings.isHideRead()) {
				// Read items hidden: offer to show them
				showRead.setVisible(true);
				hideRead.setVisible(false);
			} else {
				// Read items shown: offer to hide them
				showRead.setVisible(false);
				hideRead.setVisible(true);
			}
			// Metadata settings win over the user toggle: when hiding read items, deleting or
			// switching layout is not allowed, those entries are hidden whatever the branches
			// above chose.
			if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
				showRead.setVisible(false);
				hideRead.setVisible(false);
			}

			if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
				delete_all.setVisible(false);
				deleteallread.setVisible(false);
			}

			unsubscribe.setVisible(false);

			// The layout picker only makes sense for a module list, because onLayoutSelected
			// writes the choice into module.
			if (moduleId == null) {
				layout.setVisible(false);
			} else {
				layout.setVisible(true);
			}
			if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
				layout.setVisible(false);
			}

		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		mainActivity.setCurrentFragment(this);

		if (feedAdapter != null) {
			feedAdapter.setLoadingVisible(true);
		}

		// Show hidden read hint
		if (appContext.settings.isHideRead()) {
			Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
		}

		setMenuVisibility(true);
		appBarLayout.setExpanded(true);

		// Any fragment the activity still has open over the content is closed by passing null.
		if (mainActivity.hasOpenFragment()) {
			mainActivity.openFragment(null, false);
		}

		appBarSearch = getActivity().findViewById(R.id.app_bar_search);

		// Setup app bar search
		if (getParentFragment() instanceof DownloadFragment || displayType == DisplayType.Preview) {
			appBarSearch.setVisibility(View.GONE);
		} else {
			if (appBarSearch != null) {
				appBarSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						searchMenuItem.expandActionView();
					}
				});
				if (appContext.moduleManager.getSearchMode() == 2) {
					appBarSearch.setVisibility(View.VISIBLE);
				} else {
					appBarSearch.setVisibility(View.GONE);
				}
			}
		}

		// Register refresh receiver
		registerHomeReceiver();

		appContext.screenTracker.track(ScreenName.FeedArticleView);

		// Rebuild layout if orientation changed since the UI was built
		if (orientation != getActivity().getResources().getConfiguration().orientation) {
			// Remember scroll position
			if (recyclerView != null && recyclerView.getLayoutManager() != null) {
				listState = recyclerView.getLayoutManager().onSaveInstanceState();
			}
			configureLayout(false, null, false, false);
			// Save current orientation
			orientation = getActivity().getResources().getConfiguration().orientation;
		}

		// Set title (a parent screen such as Downloads keeps its own)
		if (!(getParentFragment() instanceof ParentListFragment)) {
			updateTitle();
		}

		// RefreshItemsTask patches existing rows in place instead of reloading, so items changed
		// elsewhere while paused are updated without losing scroll position.
		if (paused) {
			refreshItems();
			paused = false;
		}

		// Hook up the BottomCallback
		BottomSheetBehaviorEx bottomSheetBehaviorEx = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
		bottomSheetBehaviorEx.addBottomSheetCallback(bottomSheetCallback);

		// Update visible items
		uiHandler.postDelayed(visibleUpdateRunnable, 1000);

		// Pushes the pull-to-refresh spinner down by the header height. For example, portrait
		// inside a parent fragment adds 102 dp to both the start and end margins.
		int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int headerHeight = getHeaderOffset();
		swipeRefresh.setProgressViewOffset(false, start + headerHeight, end + headerHeight);

		if (!appContext.placeholdersDisabled) {
			mainActivity.updateUi();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
		// Remember current list position
		if(recyclerView!= null && recyclerView.getLayoutManager()!= null){
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("LIST_STATE_KEY", listState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarShown()) {
				mainActivity.hideToolbar(null);
				appContext.overlayController.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarShown()) {
				mainActivity.showToolbar(null);
				appContext.overlayController.show();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Restore saved list state
			listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
		}
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	/**
	 * Marks the item deleted at once so that a second request for the same item is ignored, then
	 * deletes it in the background with permanent set to true.
	 */
	public void deleteItem(int position) {
		FeedItem feedItem = itemAt(position);
		if (feedItem == null) return;
		if (!feedItem.getIsDeleted()) {
			feedItem.setIsDeleted(true);

			DeleteItemTask deleteItemTask = new DeleteItemTask(feedItem, true);
			deleteItemTask.execute();
		}
	}

	/**
	 * Starts a download only when the tracker has none for this media URL; an existing download
	 * leaves everything as is. Nothing happens when the download manager singleton is not
	 * available.
	 */
	public void downloadItem(int position) {
		FeedItem feedItem = itemAt(position);
		if (feedItem == null) return;

		if (ExoDownLoadManger.getSingle() == null) return;

		DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

		if (download == null) {
			// The feed item id is passed as a string to identify the download; collectDownloadIds
			// later parses these ids back into feed item ids for the Download list.
			downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(),
				"mp4", new DefaultRenderersFactory(getContext()));

			// Snackbar
			String downloadingStr = getResources().getString(R.string.downloading) + ": " + feedItem.getTitle();
			Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), downloadingStr, 6000);
			appContext.themeManager.styleSnackbar(snackbar);
			snackbar.show();

			// Update ui
			mainActivity.updateUi();
		}
	}

	/**
	 * The three toggles only start a task; the task resolves the item on the UI thread and does
	 * the database write in the background.
	 */
	public final void toggleRead(int position) {
		try {
			ToggleReadTask toggleReadTask = new ToggleReadTask(position);
			toggleReadTask.execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void togglePlayed(int position) {
		try {
			TogglePlayedTask togglePlayedTask = new TogglePlayedTask(position);
			togglePlayedTask.execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void toggleStar(int position) {
		try {
			ToggleStarTask toggleStarTask = new ToggleStarTask(position);
			toggleStarTask.execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Deletes one item. With permanent true it also removes the row and offers an undo; undo runs
	 * the same task with permanent false, which reloads the list after 500 ms.
	 */
	public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
		public FeedItem item;
		public final boolean permanent;

		public DeleteItemTask(FeedItem item, boolean permanent) {
			this.item = item;
			this.permanent = permanent;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshing();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				MetadataModuleFeed metadataModuleFeed = appContext.feedData.metadataFeedsById.get(item.getFeed().getFeedId());
				// Feeds whose metadata forbids deletion are skipped in the background even though
				// the item was already flagged deleted on the UI thread.
				if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
					return null;
				}

				appContext.db.deleteFeedItem(item, permanent);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}


			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			//Determine if fragment is still added to its parent activity
			if (!isAdded()) {
				return;
			}

			// The item is removed from the adapter and then from the adapter's backing list, so it
			// disappears at once without a reload.
			if (permanent) {
				feedAdapter.removeItem(item);

				List<FeedItem> feedItems = feedAdapter.getItems();
				if (appContext.feedData != null) {
					if (feedItems != null) {
						feedItems.remove(item);
					}
				}

				// Show undo snackbar message
				String deletedStr = "1 " + getResources().getString(R.string.deleted);
				Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedStr, 6000);
				appContext.themeManager.styleSnackbar(snackbar);

				// Undo captures this item and runs a non-permanent delete task for it, which
				// reloads the list from the database when done.
				snackbar.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DeleteItemTask undoTask = new DeleteItemTask(item, false);
						undoTask.execute();
					}
				});

				snackbar.show();

				// Update ui
				mainActivity.updateUi();
			} else {
				// Refresh after short delay
				Handler refreshHandler = new Handler();
				refreshHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadItems();
					}
				}, 500);
			}

			resetRefresh();
			// Update unread count
			mainActivity.updateUnreadCount();
		}
	}

	/**
	 * Flips the starred flag on the item and in the database, then redraws only that row.
	 */
	public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
		public int position;
		public FeedItem item;

		public ToggleStarTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshing();

			// The item is resolved on the UI thread from the position, so the background step
			// works on the object that was on screen when the task started; a null item makes the
			// background step do nothing.
			try {
				item = itemAt(position);
				if (item == null) return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (item == null) return null;

				if (item.getIsStar()) {
					// Remove Star
					item.setIsStar(false);
					appContext.db.updateStar(item.getFeedItemId(), false);
				} else {
					// Add Star
					item.setIsStar(true);
					appContext.db.updateStar(item.getFeedItemId(), true);

					// When the setting is on, adding a star also marks the item unread. Removing a
					// star never changes the read state.
					if (appContext.settings.isMarkUnreadOnStar()) {
						item.setIsRead(false);
						appContext.db.updateRead(item, false);
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			//Determine if fragment is still added to its parent activity
			if (!isAdded()) return;

			resetRefresh();
			// Refresh view
			feedAdapter.refreshItem(item);
		}
	}

	/**
	 * Flips the played state of a media item, keeping its playback position and read flag in step.
	 * For example, with duration 300: position 300 becomes 0 and the item unread, and position 120
	 * becomes 300 and the item read.
	 */
	public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
		public int position;
		public FeedItem item;

		public TogglePlayedTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshing();

			try {
				item = itemAt(position);
				if (item == null) return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Played means the position equals a positive duration. Resetting to 0 is written
				// to the database here, while the other branches share the write after the else.
				if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null &&
						item.getEnclosureDuration() > 0 &&
						item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {

					// Remove position and mark as unread
					if (item.getIsRead()) {
						item.setIsRead(false);
						appContext.db.updateRead(item, false);
					}
					item.setEnclosureCurrentPosition(0);
					appContext.db.updateEnclosurePosition(item.getFeedItemId(), 0);
				} else {
					// Without a known duration, a positive position is reset to 0 and the item
					// marked unread. A position that is null or 0 is set to 1 and the item marked
					// read, so 1 stands for played when the length is unknown.
					if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
						// Set position to the end
						item.setEnclosureCurrentPosition(item.getEnclosureDuration());

						// Mark as read
						if (!item.getIsRead()) {
							item.setIsRead(true);
							appContext.db.updateRead(item, true);
						}
					} else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
						// Reset position
						item.setEnclosureCurrentPosition(0);
						// Mark as unread
						if (item.getIsRead()) {
							item.setIsRead(false);
							appContext.db.updateRead(item, false);
						}
					} else {
						// Not started playing - mark as played
						item.setEnclosureCurrentPosition(1);
						// Mark as read
						if (!item.getIsRead()) {
							item.setIsRead(true);
							appContext.db.updateRead(item, true);
						}
					}
					appContext.db.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			//Determine if fragment is still added to its parent activity
			if (!isAdded()) return;

			resetRefresh();
			// Refresh view
			feedAdapter.refreshItem(item);
			// Update unread count
			mainActivity.updateUnreadCount();
		}
	}

	/**
	 * Flips the read flag on the item and in the database, then redraws the row and updates the
	 * unread count.
	 */
	public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
		public int position;
		public FeedItem item;

		public ToggleReadTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshing();

			try {
				item = itemAt(position);
				if (item == null) return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (item.getIsRead()) {
					item.setIsRead(false);
					appContext.db.updateRead(item, false);
				} else {
					item.setIsRead(true);
					appContext.db.updateRead(item, true);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			//Determine if fragment is still added to its parent activity
			if (!isAdded()) return;

			resetRefresh();
			// Refresh view
			feedAdapter.refreshItem(item);
			// Update unread count
			mainActivity.updateUnreadCount();
		}
	}

	/**
	 * Starts a sync of only this module's feeds; onRefresh uses it when the module type is "Feed".
	 */
	public final void refreshModuleFeed() {
		appContext.syncManager.startSync(moduleId, true);
	}

	/**
	 * Header height in pixels for the spinner offset. It is 56 dp in portrait or 48 dp in
	 * landscape, and 102 dp or 94 dp when the fragment has a parent fragment.
	 */
	public int getHeaderOffset() {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getParentFragment() != null) {
				return DisplayUtils.dpToPx(appContext, 94);
			} else {
				return DisplayUtils.dpToPx(appContext, 48);
			}
		} else {
			if (getParentFragment() != null) {
				return DisplayUtils.dpToPx(appContext, 102);
			} else {
				return DisplayUtils.dpToPx(appContext, 56);
			}
		}
	}

	/**
	 * Called from onPause to balance registerHomeReceiver, which creates a new receiver on each
	 * resume.
	 */
	public final void unregisterHomeReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Asks for confirmation before unsubscribing; confirming starts UnsubscribeTask and closes the
	 * dialog, and Cancel only closes it.
	 */
	public final void showUnsubscribeDialog() {
		try {
			SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			pDialog.setContentText(getResources().getString(R.string.confirm_message));
			pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			pDialog.setCancelable(true);
			pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					UnsubscribeTask task = new UnsubscribeTask();
					task.execute();

					sweetAlertDialog.dismiss();
				}
			});
			pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismiss();
				}
			});
			pDialog.show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Marks the module unsubscribed and clears the feed cache, then pops the back stack so the
	 * user leaves the now-unsubscribed list.
	 */
	public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			appContext.db.setSubscribed(moduleId, false);
			appContext.db.clearFeedCache();
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Void result) {
			//Determine if fragment is still added to its parent activity
			if (!isAdded()) return;
			// Go back
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Brings the visible rows in line with the download tracker and the player. A row is only
	 * notified when its state differs, and the payload makes it a partial update. The method then
	 * reschedules itself one second later.
	 */
	public final void updateVisibleItems() {
		try {
			DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager == null) return;

			int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
			int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
			for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++) {
				FeedItem feedItem = feedAdapter.getItem(position);

				if (feedItem != null && feedItem.getFeedItemId() != null) {
					// Negative ids are skipped here and in RefreshItemsTask.
					if (feedItem.getFeedItemId() < 0) continue;

					if (feedItem.getEnclosureLink() != null && downloadTracker != null) {
						Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
						if (download != null) {
							// The download state and percentage are copied from the tracker, and
							// the row is notified only when either one differs from what the item
							// holds.
							if (feedItem.DownloadState != download.state ||
									feedItem.PercentDownloaded != download.getPercentDownloaded()) {
								feedItem.DownloadState = download.state;
								feedItem.PercentDownloaded = download.getPercentDownloaded();

								feedAdapter.notifyItemChanged(position, feedItem);

								ErrorLogger.debug("position: " + position);
							}
						} else {
							// With no tracked download, the state is set to -1 unless it is
							// already -2 or -1, so a row is notified once rather than every
							// second.
							if (feedItem.DownloadState != -2 &&
								feedItem.DownloadState != -1) {
								feedItem.DownloadState = -1;
								feedAdapter.notifyItemChanged(position, feedItem);

								ErrorLogger.debug("position: " + position);
							}
						}
					}

					// A row is redrawn when its isPlaying flag disagrees with whether it is
					// appContext.playingFeedItemId, or when it is the playing row but its
					// playState differs from the app's.
					if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) ||
							(feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId))) {
						feedAdapter.notifyItemChanged(position, feedItem);

						ErrorLogger.debug("position: " + position);
					}

					if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
						if (feedItem.playState != appContext.playState) {
							feedAdapter.notifyItemChanged(position, feedItem);

							ErrorLogger.debug("position: " + position);
						}
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		// Reposts on the view rather than on uiHandler, so the loop stops on its own once the
		// fragment has no view.
		if (getView() != null) {
			getView().postDelayed(visibleUpdateRunnable, 1000);
		}
	}

	/**
	 * Attaches a new endless scroll listener to the current grid, replacing any earlier one. On a
	 * rebuild, pageSize is recomputed so that the next page's offset follows the real items
	 * already shown.
	 */
	public final void setupEndlessScroll() {
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
			if (scrollListener == null) {
				scrollListener = new EndlessScrollListener(layoutManager) {
					@Override
					public void onLoadMore(int page) {
						// Only run 1 task at the time
						if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};
			} else {
				scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
					@Override
					public void onLoadMore(int page) {
						// Only run 1 task at the time
						if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};

				// Placeholders and the header are nulls, so they are subtracted from the count.
				// For example, 120 adapter rows with 11 nulls give pageSize 109, and the next page
				// starts at offset 109.
				if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
					pageSize = feedAdapter.getItemCount() - java.util.Collections.frequency(feedAdapter.getItems(), null);
					pageIndex = 0;
				} else {
					pageSize = 50;
				}
			}
		}

		// Clearing every scroll listener first keeps a rebuilt layout from triggering load-more
		// through an older listener.
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(scrollListener);
	}

	/**
	 * Removes decorations from the front until none remain, so no spacing from an earlier layout
	 * stays on the recycler.
	 */
	public final void clearItemDecorations() {
		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}
	}

	/**
	 * Picks the row layouts and span count for the module's layout. It builds a new adapter only
	 * when recreateAdapter is true, and a new GridLayoutManager only when none is set or
	 * forceRefresh is true. A call with all flags false therefore changes nothing unless the
	 * layout manager was cleared first.
	 */
	public final void configureLayout(boolean recreateAdapter, final List<FeedItem> viewModeItems, boolean restorePosition, boolean forceRefresh) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density  = getResources().getDisplayMetrics().density;
		float dpWidth  = outMetrics.widthPixels / density;

		// Count columns based on current screen width
		int numColumns = 1;
		FragmentActivity activity = getActivity();

		if (activity != null) {
			// The column count uses the screen width in dp: at least 660 dp plus twice itemSpacing
			// gives 2 columns, and the 980 dp check also gives 2, so the count is 1 or 2.
			if (dpWidth >= itemSpacing * 2 + 640 + 20) {
				numColumns = 2;
			}
			if (dpWidth >= itemSpacing * 2 + 960 + 20) {
				numColumns = 2;
			}
		}

		GridLayoutManager layoutManager;
		Parcelable savedState;
		GridLayoutManager.SpanSizeLookup sizeLookup;

		// A module without a layout takes the default layout from settings, and that value is
		// written into the module.
		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(appContext.settings.getDefaultLayout());
			}

			if (module.getLayout().equals("GRID") ||
					module.getLayout().equals("GRID_COMPACT") ||
					module.getLayout().equals("TILE")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}

				// Grid layouts use three spans per column and tiles use two. For example, one
				// column with GRID gives 3 spans, so three one-span items fit on each row.
				int spanCount = numColumns * 3;

				int useLayout;

				if (module.getLayout().equals("GRID_COMPACT")) {
					useLayout = R.layout.feeditem_grid_item_classic_simple_compact;
				} else  {
					if (module.getLayout().equals("TILE")) {
						useLayout = R.layout.feeditem_tile_item_classic_simple;
						spanCount = numColumns * 2;
					} else {
						useLayout = R.layout.feeditem_grid_item_classic_simple;
					}
				}

				// 6dp spacing, no secondary layout
				if (recreateAdapter) {
					// Each layout branch passes its own row layouts, spacing and flags, and a
					// value one above its span count, to the adapter. The adapter is created
					// without stable ids.
					feedAdapter = new FeedItemAdapter(appContext, viewModeItems, module, feedsById, modulesById,
							useLayout, -1, DisplayUtils.dpToPx(appContext, 6), true, false,
							module.getLayout(), mainActivity.getAdapterOptions(), spanCount + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || forceRefresh) {
					layoutManager = new GridLayoutManager(appContext, spanCount);
					final int fullSpan = spanCount;
					// View types -1, -2 and 0 take the full row width and every other type takes
					// one span. Until an adapter exists every position counts as one span.
					sizeLookup = new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (feedAdapter == null) {
								return 1;
							}

							int itemViewType = feedAdapter.getItemViewType(position);
							switch (itemViewType) {
								case -1:
									return fullSpan;
								case -2:
									return fullSpan;

								case 0:
									return fullSpan;

								default:
									return 1;

							}
						}
					};
					layoutManager.setSpanSizeLookup(sizeLookup);

					// The saved scroll state is applied before the layout manager is attached,
					// then cleared so that later rebuilds do not jump back to it.
					savedState = listState;
					if (savedState != null) {
						layoutManager.onRestoreInstanceState(savedState);
						listState = null;
					}

					// Set UI
					recyclerView.setLayoutManager(layoutManager);

					// Setup infinity scroll
					setupEndlessScroll();

					// Setup item decoration
					clearItemDecorations();

					// Setup item click
					setupItemClicks();

					// restorePosition scrolls so that the saved item sits this many positions
					// further down, a full grid row for grids.
					if (restorePosition) {
						scrollToSavedItem(spanCount);
					}
				}
				// Each recognised layout returns here, so the default list setup below only runs
				// when there is no module or the layout is not recognised.
				return;
			} else if (module.getLayout().equals("LIST") ||
					module.getLayout().equals("LIST_RICH")) {

				// Both list layouts use one span per column and a rich list row; LIST_RICH only
				// swaps in its own primary row layout.
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.card_background_light);
				}

				// Create Adapter
				if (recreateAdapter) {
					int layoutId = R.layout.feeditem_list_item_classic_rich;
					if (module.getLayout().equals("LIST_RICH")) {
						layoutId = R.layout.feeditem_list_item_classic_rich_ex;
					}

					feedAdapter = new FeedItemAdapter(appContext, viewModeItems, module, feedsById, modulesById,
					        layoutId, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true,
							module.getLayout(), mainActivity.getAdapterOptions(), numColumns + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || forceRefresh) {
					layoutManager = new GridLayoutManager(appContext, numColumns);
					final int fullSpan = numColumns;
					sizeLookup = new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (feedAdapter == null) {
								return 1;
							}

							int itemViewType = feedAdapter.getItemViewType(position);
							switch (itemViewType) {
								case -1:
									return fullSpan;
								case -2:
									return fullSpan;

								case 0:
									return fullSpan;

								default:
									return 1;

							}
						}
					};
					layoutManager.setSpanSizeLookup(sizeLookup);

					savedState = listState;
					if (savedState != null) {
						layoutManager.onRestoreInstanceState(savedState);
						listState = null;
					}

					recyclerView.setLayoutManager(layoutManager);

					// Setup infinity scroll
					setupEndlessScroll();

					// Setup item decoration
					clearItemDecorations();

					// Setup item click
					setupItemClicks();

					if (restorePosition) {
						scrollToSavedItem(0);
					}
				}
				return;
			} else if (module.getLayout().equals("CARD_MAGAZINE") ||
					module.getLayout().equals("CARD_MAGAZINE_X2") ||
					module.getLayout().equals("CARD_MAGAZINE_X3") ||
					module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
					module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
					module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}

				// Set layout and layout 2x
				int layoutId;
				int layout2xId;
				int spanCount;

				// Magazine cards double the spans for X2 and triple them for X3. For example, two
				// columns with CARD_MAGAZINE_X3 give 6 spans, so six one-span cards fit on a row.
				if (module.getLayout().contains("FLAT")) {
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						// Double numColumns for mag card x2 on any display size
						spanCount = numColumns * 2;
						layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						layout2xId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					} else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
						// Triple numColumns for mag card x3 on any display size
						spanCount = numColumns * 3;
						layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						layout2xId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
					} else {
						spanCount = numColumns;
						layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						layout2xId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					}
				} else {
					if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
						// Double numColumns for mag card x2 on any display size
						spanCount = numColumns * 2;
						layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
						layout2xId = R.layout.feeditem_list_item_classic_mg_card_light;
					} else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
						// Triple numColumns for mag card x3 on any display size
						spanCount = numColumns * 3;
						layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						layout2xId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
					} else {
						spanCount = numColumns;
						layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
						layout2xId = R.layout.feeditem_list_item_classic_mg_card_light;
					}
				}

				// Create Adapter
				if (recreateAdapter) {
					feedAdapter = new FeedItemAdapter(appContext, viewModeItems, module, feedsById, modulesById,
							layoutId, layout2xId, DisplayUtils.dpToPx(appContext, 4), false, false,
							module.getLayout(), mainActivity.getAdapterOptions(), spanCount + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || forceRefresh) {
					layoutManager = new GridLayoutManager(appContext, spanCount);
					final int fullSpan = spanCount;
					sizeLookup = new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (feedAdapter == null) {
								return 1;
							}

							int itemViewType = feedAdapter.getItemViewType(position);
							switch (itemViewType) {
								case -1:
									return fullSpan;
								case -2:
									return fullSpan;

								case 0:
									return fullSpan;

								default:
									return 1;

							}
						}
					};
					layoutManager.setSpanSizeLookup(sizeLookup);

					savedState = listState;
					if (savedState != null) {
						layoutManager.onRestoreInstanceState(savedState);
						listState = null;
					}

					recyclerView.setLayoutManager(layoutManager);

					// Setup infinity scroll
					setupEndlessScroll();

					// Setup item decoration
					clearItemDecorations();

					// Setup item click
					setupItemClicks();

					if (restorePosition) {
						scrollToSavedItem(1);
					}
				}
				return;
			} else if (module.getLayout().equals("CARD_FLAT")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}

				// Create Adapter
				if (recreateAdapter) {
					feedAdapter = new FeedItemAdapter(appContext, viewModeItems, module, feedsById, modulesById,
							R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4), false, false,
							module.getLayout(), mainActivity.getAdapterOptions(), numColumns + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || forceRefresh) {
					layoutManager = new GridLayoutManager(appContext, numColumns);
					final int fullSpan = numColumns;
					sizeLookup = new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (feedAdapter == null) {
								return 1;
							}

							int itemViewType = feedAdapter.getItemViewType(position);
							switch (itemViewType) {
								case -1:
									return fullSpan;
								case -2:
									return fullSpan;

								case 0:
									return fullSpan;

								default:
									return 1;

							}
						}
					};
					layoutManager.setSpanSizeLookup(sizeLookup);

					savedState = listState;
					if (savedState != null) {
						layoutManager.onRestoreInstanceState(savedState);
						listState = null;
					}

					recyclerView.setLayoutManager(layoutManager);

					// Setup infinity scroll
					setupEndlessScroll();

					// Setup item decoration
					clearItemDecorations();

					// Setup item click
					setupItemClicks();

					if (restorePosition) {
						scrollToSavedItem(1);
					}
				}
				return;
			}
		}

		// Default list layout (no module or unknown layout)
		if (appContext.themeManager.isDarkTheme()) {
			getView().setBackgroundResource(R.color.main_background_dark);
		} else {
			getView().setBackgroundResource(R.color.main_background_light);
		}

		// Create Adapter
		if (recreateAdapter) {
			feedAdapter = new FeedItemAdapter(appContext, viewModeItems, module, feedsById, modulesById,
					R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true,
					(module == null) ? "LIST" : module.getLayout(), mainActivity.getAdapterOptions(), numColumns + 1);
			feedAdapter.setHasStableIds(false);
		}

		if (recyclerView.getLayoutManager() == null || forceRefresh) {
			layoutManager = new GridLayoutManager(appContext, numColumns);
			final int fullSpan = numColumns;
			sizeLookup = new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if (feedAdapter == null) {
						return 1;
					}

					int itemViewType = feedAdapter.getItemViewType(position);
					switch (itemViewType) {
						case -1:
							return fullSpan;
						case -2:
							return fullSpan;

						case 0:
							return fullSpan;

						default:
							return 1;

					}
				}
			};
			layoutManager.setSpanSizeLookup(sizeLookup);

			savedState = listState;
			if (savedState != null) {
				layoutManager.onRestoreInstanceState(savedState);
				listState = null;
			}

			recyclerView.setLayoutManager(layoutManager);

			// Setup infinity scroll
			setupEndlessScroll();

			// Setup item decoration
			clearItemDecorations();

			// Setup item click
			setupItemClicks();

			if (restorePosition) {
				scrollToSavedItem(1);
			}
		}

	}

	/**
	 * Opens the layout picker for this module. Its choice comes back through onLayoutSelected
	 * because this fragment is set as the listener; the dismiss listener does nothing.
	 */
	public final void showSpeedDialog() {
		SpeedDialogFragment dialogFragment = SpeedDialogFragment.newInstance();
		dialogFragment.moduleId = moduleId;
		dialogFragment.module = module;
		dialogFragment.listener = this;
		dialogFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
		dialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	/**
	 * Sets the action bar title only when the app bar search view was found: the search term
	 * first, then the preview title, then the module's display name.
	 */
	public void updateTitle() {
		try {
			if (appBarSearch != null) {
				if (!TextUtils.isEmpty(searchTerm)) {
					mainActivity.setActionBarTitle(searchTerm);
				} else if (!TextUtils.isEmpty(previewTitle)) {
					mainActivity.setActionBarTitle(previewTitle);
				} else if (module != null) {
					// Set app bar search title
					String moduleTitle = NameUtils.getTitle(appContext, module.getName());
					mainActivity.setActionBarTitle(moduleTitle);
				}
			}
		} catch (Exception ex) {
			// Exceptions without a message are dropped without logging.
			if (ex.getMessage() != null) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Starts a load only when none is running; LoadItemsTask sets loadItemsTask back to null when
	 * it finishes, so later calls can start a new one.
	 */
	public void loadItems() {
		try {
			if (loadItemsTask == null || loadItemsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				loadItemsTask = new LoadItemsTask();
				loadItemsTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Like loadItems, a new refresh starts only when no refresh is in flight.
	 */
	public void refreshItems() {
		try {
			if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				refreshTask = new RefreshItemsTask();
				refreshTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onLayoutSelected(String layout) {
		module.setLayout(layout);
		final List<FeedItem> viewModeItems = feedAdapter.getItems();
		if (!appContext.placeholdersDisabled) {
			insertPlaceholders(viewModeItems, true, false);
			viewModeItems.add(0, null);
		}

		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);

		// Rebuild layout
		configureLayout(true, viewModeItems, false, true);

		// A count of 1 again means only the header slot is left, so the empty text is shown.
		if (feedAdapter.getItemCount() == 1) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(feedAdapter);
			}
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The suggestion provider authority is the package name followed by
		// ".suggestion.provider", and only the query text is stored.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.saveRecentQuery(query, null);

		FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		Fragment feedItemListFragment = new DownloadListFragment();
		Bundle arguments = new Bundle();
		arguments.putString("DisplayType", "Search");
		if (this.moduleId != null) {
			arguments.putLong("ModuleId", this.moduleId);
		}
		arguments.putString("SearchTerm", query);
		arguments.putBoolean("HideTabStrip", true);
		feedItemListFragment.setArguments(arguments);
		// The search list is retained across configuration changes, which is why onActivityCreated
		// can find its adapter already set.
		feedItemListFragment.setRetainInstance(true);

		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.main_content_frame, feedItemListFragment,
				"ContentFrameFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		// Close search toolbar
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		return true;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		String suggestionTerm = getSuggestionText(position);
		searchView.setQuery(suggestionTerm, true);
		return true;
	}

	public final String getSuggestionText(int position) {
		// Reads the suggestion's main text column from the cursor row the suggestions adapter
		// holds at that position.
		Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
		return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public void onReceived(Intent intent) {
		try {
			// Refresh
			if (isVisible()) {
				loadItems();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void openChannel(int position) {
		OpenChannelTask openChannelTask = new OpenChannelTask(position);
		openChannelTask.execute();
	}

	/**
	 * Returns null for the header slot and for placeholders, which is why callers check the result
	 * for null.
	 */
	public final FeedItem itemAt(int position) {
		return feedAdapter.getItem(position);
	}

	/**
	 * Scrolls to the row holding scrollTargetId, moved back by offset. For example, an item found
	 * at 7 with offset 1 scrolls to 6; if several rows match, the last one wins.
	 */
	public final void scrollToSavedItem(int offset) {
		try {
			if (scrollTargetId != null && feedAdapter != null) {
				for (int i = 0; i < feedAdapter.getItemCount(); i++) {
					FeedItem feedItem = feedAdapter.getItem(i);
					if (feedItem != null && feedItem.getFeedItemId().equals(scrollTargetId)) {
						recyclerView.getLayoutManager().scrollToPosition(i - offset);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} finally {
			scrollTargetId = null;
		}
	}

	// Removes old placeholders if requested and inserts null placeholders at regular intervals
	public final void insertPlaceholders(List<FeedItem> items, boolean removeExisting, boolean append) {
		// With removeExisting every null is removed, including the header slot, so the caller must
		// put the header back afterwards.
		if (removeExisting) {
			Iterator<FeedItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				if (iterator.next() == null) {
					iterator.remove();
				}
			}
		}

		// The interval is the number of real items between two placeholders: 10 unless a grid,
		// tile or wide magazine layout sets another.
		int interval = 10;
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;
		FragmentActivity activity = getActivity();
		int numColumns = 1;
		int firstPosition;
		// The first placeholder goes after the first row: position 1 on one column and 2 when the
		// screen is wide enough for two.
		if (activity != null) {
			if (dpWidth >= itemSpacing * 2 + 640 + 20) {
				firstPosition = 2;
				numColumns = 2;
			} else {
				firstPosition = 1;
			}
			if (dpWidth >= itemSpacing * 2 + 960 + 20) {
				firstPosition = 2;
				numColumns = 2;
			}
		} else {
			firstPosition = 1;
		}

		// For example, GRID on one column gives first 3 and interval 15; TILE gives 2 columns,
		// first 2 and interval 10; CARD_MAGAZINE_X2 gives first 2 and interval 10; plain
		// CARD_MAGAZINE keeps interval 10 and starts at the column count.
		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(appContext.settings.getDefaultLayout());
			}
			if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
				if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
						|| module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
						|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
						|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
					if (module.getLayout().contains("FLAT")) {
						if (!module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
							if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
								numColumns *= 3;
								interval = numColumns * 5;
							}
						} else {
							numColumns *= 2;
							interval = numColumns * 5;
						}
					} else if (!module.getLayout().equals("CARD_MAGAZINE_X2")) {
						if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
							numColumns *= 3;
							interval = numColumns * 5;
						}
					} else {
						numColumns *= 2;
						interval = numColumns * 5;
					}
					firstPosition = numColumns;
				}
			} else {
				firstPosition = numColumns * 3;
				interval = firstPosition * 5;
				if (module.getLayout().equals("TILE")) {
					numColumns *= 2;
					interval = numColumns * 5;
					firstPosition = numColumns;
				}
			}
		}

		// Appending continues the gap pattern from the rows already shown. For example, 30 adapter
		// rows with first 1 and interval 10 give a remainder of 5, so a new page of 50 gets nulls
		// at 5, 16, 27, 38 and 49.
		if (append && !removeExisting) {
			// Continue the pattern of the items already shown
			int remainder = (feedAdapter.getItems().size() - firstPosition - 2) % (interval + 1);
			if (items != null) {
				for (int i = interval - remainder; i <= items.size(); i += interval + 1) {
					items.add(i, null);
				}
			}
		} else if (items != null) {
			// For example, 25 items with first 1 and interval 10 get nulls at 1, 12 and 23. The
			// bound is checked against the growing size, so a null can land at the very end.
			for (; firstPosition <= items.size(); firstPosition += interval + 1) {
				items.add(firstPosition, null);
			}
		}
	}

	/**
	 * Fetches the next 50 rows for the current display type and hands them, with placeholders, to
	 * the adapter. A short page marks the end of the list.
	 */
	public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
		public List<FeedItem> results;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The page index advances even when no query runs, so every call moves the next
				// offset on by 50 rows.
				pageIndex += 1;

				if (feedAdapter != null && !endReached) {
					// Offsets start after the first page and step by 50. For example, pageSize 50
					// gives offsets 50, 100 and 150 for the first three calls.
					long offset = pageSize + (pageIndex - 1) * 50L;
					switch (displayType) {
						case Module:
						case Media:
							results = appContext.db.getModuleFeedItems(moduleId, 50L, offset);
							break;

						case FeedGroup: {
							FeedGroupData groupData = (new Gson()).fromJson(module.getJsonData(), FeedGroupData.class);
							if (groupData != null && groupData.feeds != null && groupData.feeds.size() > 0) {
								results = appContext.db.getFeedGroupFeedItems(groupData, 50L, offset);
							}
							break;
						}

						case All:
							results = appContext.db.getAllFeedItems(50L, offset);
							break;
						case Search:
							results = appContext.db.searchFeedItems(searchTerm, 50L, offset);
							break;
						case FeedQuery:
							results = appContext.feedData.getFeedQueryItems(module, 50L, offset);
							break;
						case Download: {
							String where = "EnclosureLink is not null AND IsDeleted = 0";
							List<Long> ids = collectDownloadIds();
							results = appContext.db.getFeedItemsWhere(where, ids, 50L, offset);
							break;
						}

						default:
							break;
					}
				}

				// Placeholders are added in append mode, so the gaps follow on from the items the
				// adapter already holds.
				if (!appContext.placeholdersDisabled) {
					insertPlaceholders(results, false, true);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				//Determine if fragment is still added to its parent activity
				if (!isAdded()) {
					return;
				}

				// An empty page or one shorter than 50 rows sets endReached, and later calls then
				// skip the query.
				if (results == null || results.size() == 0) {
					endReached = true;
				} else {
					feedAdapter.addItems(results);
					itemCount = feedAdapter.getItemCount();
					if (results.size() < 50) {
						endReached = true;
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

	}

	/**
	 * Reloads lookup tables and the first page for the current display type, or parses a preview
	 * feed. It pads the result with placeholders and a leading null, then fills the adapter or
	 * builds one.
	 */
	public class LoadItemsTask extends BackgroundTask<Void, Void, Void> {
		public List<FeedItem> results;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshing();

			// Reset pageIndex
			pageIndex = 0;
			endReached = false;

			// Enable auto-load more again for list view scroll behavior
			if (scrollListener != null) {
				scrollListener.reset();
			}

			// Set pageSize based on adapter current size
			if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
				pageSize = feedAdapter.getItemCount();
			} else {
				pageSize = 50;
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Modules are re-read on every load so that the current module, including its
				// layout, is fresh.
				List<Module> modules = appContext.db.getAllModules();
				if (modulesById == null) {
					modulesById = new Hashtable<>();
				}
				if (modules != null) {
					for (Module m : modules) {
						modulesById.put(m.getModuleId(), m);
					}
				} else {
					modulesById.clear();
				}

				// Find current module
				if (moduleId != null) {
					module = modulesById.get(moduleId);
				} else {
					module = null;
				}

				// Get feeds
				List<Feed> feeds = appContext.db.getAllFeeds();
				appContext.feedData.feeds = feeds;

				if (feedsById == null) {
					feedsById = new Hashtable<>();
				}
				// Feeds are matched to metadata feeds by Guid, and the first match wins. Delete
				// permissions in the menus and delete tasks come from this map.
				if (appContext.feedData.metadataFeedsById == null) {
					appContext.feedData.metadataFeedsById = new Hashtable<>();
				} else {
					appContext.feedData.metadataFeedsById.clear();
				}

				if (feeds != null) {
					for (Feed f : feeds) {
						// Add feed
						feedsById.put(f.getFeedId(), f);

						// Check if feed is metadata feed
						for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
							if (metadataModuleFeed.Guid.equals(f.getGuid())) {
								appContext.feedData.metadataFeedsById.put(f.getFeedId(), metadataModuleFeed);
								break;
							}
						}
					}
				} else {
					feedsById.clear();
				}
				appContext.feedData.feedsById = feedsById;

				switch (displayType) {
					case Module:
					case Media:
						// pageIndex is always 0 here, so the limit is simply pageSize from the
						// start of the list.
						results = appContext.db.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
						break;

					case FeedGroup: {
						FeedGroupData groupData = (new Gson()).fromJson(module.getJsonData(), FeedGroupData.class);
						if (groupData != null && groupData.feeds != null && groupData.feeds.size() > 0) {
							results = appContext.db.getFeedGroupFeedItems(groupData, pageSize * (pageIndex + 1), 0);
						}
						break;
					}

					case All:
						results = appContext.db.getAllFeedItems(pageSize * (pageIndex + 1), 0);
						break;
					case Search:
						results = appContext.db.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
						break;
					case FeedQuery:
						results = appContext.feedData.getFeedQueryItems(module, pageSize * (pageIndex + 1), 0);
						break;
					case Download: {
						String where = "EnclosureLink is not null AND IsDeleted = 0";
						List<Long> ids = collectDownloadIds();
						results = appContext.db.getFeedItemsWhere(where, ids, pageSize * (pageIndex + 1), 0);
						break;
					}

					// Tries RSS first, then Atom, then RDF, and each later parser runs only if the
					// previous result is null or failed. The item ids are set from a counter
					// starting at 0, and a preview feed with id -1 is registered in feedsById so
					// that rows can resolve their feed.
					case Preview: {
						Feed feed = new Feed();
						feed.setLink(previewLink);

						try {
							ParseResult result = new RssFeedParser(appContext).parse(feed);
							if (result != null && result.getStatus() == ParseResult.Status.Success) {
								result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
							}
							if (result == null || result.getStatus() == ParseResult.Status.Failed) {
								// Try atom feeds
								ParseResult res = new AtomFeedParser(appContext).parse(feed);
								if (res != null && res.getStatus() == ParseResult.Status.Success) {
									res.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
								}

								result = res;
							}
							if (result == null || result.getStatus() == ParseResult.Status.Failed) {
								// Try rdf feeds
								ParseResult res = new RdfFeedParser(appContext).parse(feed);
								if (res != null && res.getStatus() == ParseResult.Status.Success) {
									res.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
								}

								result = res;
							}

							if (result != null && result.getStatus() != ParseResult.Status.Failed && result.getFeed() != null && result.getFeed().getFeedItems() != null) {
								// A NoChange parse returns early, so the result stays as it is and
								// no items are built.
								if (result.getStatus() == ParseResult.Status.NoChange) {
									return null;
								}

								results = result.getFeed().getFeedItems();
								module = new Module();

								// Fake feed for preview
								Feed previewFeed = new Feed();
								previewFeed.setFeedId(-1L);
								previewFeed.setLink(previewLink);
								previewFeed.setTitle(previewTitle);
								if (previewImages != null && previewImages.size() > 0) {
									previewFeed.setImageLink(previewImages.get(0));
								}
								appContext.feedData.feedsById.put(previewFeed.getFeedId(), previewFeed);

								long uniqueId = 0;
								for (FeedItem feedItem : results) {
									// Attach fake feed object
									feedItem.setFeed(previewFeed);
									// Set unique id
									feedItem.setFeedItemId(uniqueId);
									appContext.feedManager.initFeedItem(previewFeed, feedItem);

									uniqueId++;
								}

								appContext.feedManager.processFeedItems(results, false);
							} else {
								return null;
							}
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}

						break;
					}

					default:
						break;
				}

				// A null result becomes an empty list, so the placeholder and header steps below
				// always have a list to work on.
				if (results == null) {
					results = new ArrayList<>();
				}
				itemCount = results.size();

				// Reset flags
				if (results != null) {
					// Flags are reset to None on each loaded item before placeholders go in, so
					// the loop only sees real items.
					for (int i = 0; i < results.size(); i++) {
						results.get(i).setFlag(FeedItem.FlagEnum.None);
					}
				}

				// Insert placeholders
				if (!appContext.placeholdersDisabled) {
					insertPlaceholders(results, false, false);
				}

				// Index 0 is always a null header slot; an adapter count of 1 therefore means no
				// real items.
				results.add(0, null);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				//Determine if fragment is still added to its parent activity
				if (!isAdded()) {
					return;
				}

				resetRefresh();

				if (!(getParentFragment() instanceof ParentListFragment)) {
					updateTitle();
				}

				// Update list
				if (feedAdapter != null && recyclerView.getAdapter() != null) {
					feedAdapter.replaceItems(results);
				} else {
					configureLayout(true, results, false, false);
				}

				// Show empty view if adapter is empty
				if (feedAdapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(feedAdapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// Cleared even after an exception or early return, so loadItems can always start the
			// next load.
			loadItemsTask = null;
		}

	}

	/**
	 * Re-reads the adapter's current items from the database and copies changes into the existing
	 * objects. The list keeps its positions, and it is redrawn only if something changed.
	 */
	public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {
		public Hashtable<Long, FeedItem> itemMap;
		public List<FeedItem> items;
		public boolean changed;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshing();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The database returns updated copies, which are indexed by id so that each shown
				// row can find its fresh version.
				items = appContext.db.reloadFeedItems(feedAdapter.getItems());

				itemMap = new Hashtable<>();
				for (FeedItem item : items) {
					itemMap.put(item.getFeedItemId(), item);
				}

				for (int i = 0; i < feedAdapter.getItemCount(); i++) {
					FeedItem feedItem = feedAdapter.getItem(i);
					if (feedItem != null && feedItem.getFeedItemId() != null) {
						if (feedItem.getFeedItemId() < 0) {
							continue;
						}

						FeedItem updatedItem = itemMap.get(feedItem.getFeedItemId());
						// Only rows whose fresh copy differs are patched in place, and any patch
						// sets changed.
						if (updatedItem != null && !updatedItem.compare(feedItem, appContext)) {
							feedItem.applyChange(updatedItem);
							changed = true;
						}
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				//Determine if fragment is still added to its parent activity
				if (!isAdded()) {
					return;
				}

				resetRefresh();

				if (!(getParentFragment() instanceof ParentListFragment)) {
					updateTitle();
				}

				// Update list
				if (feedAdapter != null && recyclerView.getAdapter() != null && changed) {
					feedAdapter.notifyDataSetChanged();
				}

				// Show empty view if adapter is empty
				if (feedAdapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(feedAdapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}

				// Preserve correct size and position
				configureLayout(false, null, false, false);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			refreshTask = null;
		}
	}

	/**
	 * Finds the module that owns the tapped item's feed in the background and opens it on the UI
	 * thread. Nothing opens when the feed or module cannot be found.
	 */
	public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
		public Module targetModule;
		public final int position;

		public OpenChannelTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshing();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				FeedItem feedItem = feedAdapter.getItem(position);
				if (feedItem != null && feedItem.getFeed() != null) {
					Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
					if (feed != null) {
						targetModule = appContext.db.getModule(feed.getModuleId());
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				//Determine if fragment is still added to its parent activity
				if (!isAdded()) {
					return;
				}

				if (targetModule != null) {
					mainActivity.openModule(targetModule.getType(), targetModule.getModuleId(), targetModule.getGuid(), true, true);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * The host activity implements this to open the reader. It receives the loaded items and the
	 * paging state so the reader can continue loading where this list left off.
	 */
	public interface ArticleOpenListener {
		void openArticles(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex,
				boolean endReached, int position, Long moduleId);
	}

	/**
	 * Returns the position unchanged.
	 */
	public final int validatePosition(int original) {
		return original;
	}

	/**
	 * Marks all items read, asking for confirmation first only when the setting requests it;
	 * Cancel does nothing.
	 */
	public void confirmMarkAllRead() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							MarkAllReadTask markAllReadTask = new MarkAllReadTask();
							markAllReadTask.execute();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};

			if (appContext.settings.isConfirmMarkAllRead()) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
				builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
			} else {
				// Run without confirmation
				MarkAllReadTask markAllReadTask = new MarkAllReadTask();
				markAllReadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Confirming deletes every deletable item for this view, or only the read ones, with undo
	 * offered afterwards.
	 */
	public void confirmDeleteAll(final boolean onlyRead) {
		try {
			// Confirm delete all
			SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			pDialog.setContentText(getResources().getString(R.string.confirm_message));
			pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			pDialog.setCancelable(true);
			pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					// Start deleting
					new DeleteBatchTask(null, true, onlyRead).execute();
					sweetAlertDialog.dismiss();
				}
			});
			pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismiss();
				}
			});
			pDialog.show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Marks everything in this view read, choosing the query by module type, then reloads the list
	 * and updates the unread count.
	 */
	public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshing();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
					appContext.db.markFeedRead(moduleId);
				} else if (module != null && module.getType().equals("FeedQuery")) {
					// For a FeedQuery module, the metadata query whose module entry has this
					// module's Guid is marked read, and the search stops at the first match.
					for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
						for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
							if (metadataModule.Id == metadataModuleFeedSql.ModuleId &&
									metadataModule.Guid.equals(module.getGuid())) {
								appContext.db.markQueryRead(metadataModuleFeedSql.Query);
								return null;
							}
						}
					}
				} else {
					// Without a matching module type, only the items currently in the adapter are
					// marked read.
					List<FeedItem> items = feedAdapter.getItems();
					appContext.db.markFeedItemsRead(items);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			//Determine if fragment is still added to its parent activity
			if (!isAdded()) {
				return;
			}
			loadItems();
			resetRefresh();
			// Update unread count
			mainActivity.updateUnreadCount();
		}
	}

	/**
	 * Deletes a batch of items. Without targets it gathers them for the current view; with
	 * targets, as on undo, it acts on exactly those.
	 */
	public class DeleteBatchTask extends BackgroundTask<Void, Void, Void> {
		public List<FeedItem> targets, items;
		public int deletedCount = 0;
		public final boolean showUndo;
		public boolean onlyRead;
		public boolean hasTargets;

		public DeleteBatchTask(List<FeedItem> targets, boolean showUndo, boolean onlyRead) {
			this.showUndo = showUndo;
			if (targets == null) {
				this.targets = new ArrayList<>();
				this.onlyRead = onlyRead;
				hasTargets = false;
			} else {
				this.targets = targets;
				this.onlyRead = onlyRead;
				hasTargets = true;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshing();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Gathering reads up to 50000 items for the view's display type.
				if (!hasTargets) {
					switch (displayType) {
						case Module:
						case Media:
							items = appContext.db.getModuleFeedItems(moduleId, 50000, 0);
							break;
						case FeedGroup: {
							FeedGroupData groupData = (new Gson()).fromJson(module.getJsonData(), FeedGroupData.class);
							if (groupData != null && groupData.feeds != null && groupData.feeds.size() > 0) {
								items = appContext.db.getFeedGroupFeedItems(groupData, 50000, 0);
							}
							break;
						}
						case All:
							items = appContext.db.getAllFeedItems(50000, 0);
							break;
						case Search:
							items = appContext.db.searchFeedItems(searchTerm, 50000, 0);
							break;
						case FeedQuery:
							items = appContext.feedData.getFeedQueryItems(module, 50000, 0);
							break;
						case Download: {
							String where = "EnclosureLink is not null AND IsDeleted = 0";
							List<Long> ids = collectDownloadIds();
							items = appContext.db.getFeedItemsWhere(where, ids, 50000, 0);
							break;
						}

						default:
								break;
					}
					// Unread items are skipped when onlyRead is set, starred items are always
					// kept, and feeds whose metadata forbids deletion are left alone.
					for (FeedItem item : items) {
						if (onlyRead && !item.getIsRead()) {
							continue;
						}
						if (item.getIsStar()) {
							continue;
						}

						// Check for not deletable items
						MetadataModuleFeed metadataModuleFeed = appContext.feedData.metadataFeedsById.get(item.getFeed().getFeedId());
						if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
							continue;
						}

						targets.add(item);
					}
				}

				if (targets != null) {
					// showUndo is passed to the database as well; the undo task repeats the call
					// on the same targets with it set to false.
					deletedCount = appContext.db.deleteFeedItems(targets, showUndo);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				//Determine if fragment is still added to its parent activity
				if (!isAdded()) {
					return;
				}

				// The first run reloads, updates counts and shows how many were deleted with an
				// Undo action. The undo run only reloads.
				if (showUndo) {
					// Refresh
					loadItems();
					resetRefresh();
					// Update unread count
					mainActivity.updateUnreadCount();

					// Show undo snackbar message
					String deletedStr = deletedCount + " " + getResources().getString(R.string.deleted);
					Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedStr, 6000);
					appContext.themeManager.styleSnackbar(snackbar);

					snackbar.setAction(R.string.undo, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DeleteBatchTask undoTask = new DeleteBatchTask(targets, false, onlyRead);
							undoTask.execute();
						}
					});

					snackbar.show();

					// Update ui
					mainActivity.updateUi();
				} else {
					loadItems();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Initializes the Search widget.
	 */
	public final void setupSearchView() {
		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.search));

		// The searchable configuration of the host activity is applied when the search service is
		// available, which provides the suggestion source that onSuggestionClick reads.
		SearchManager mSearchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
		if (mSearchManager != null) {
			final SearchableInfo searchableInfo = mSearchManager.getSearchableInfo(getActivity().getComponentName());
			searchView.setSearchableInfo(searchableInfo);
		}

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);
	}

	/**
	 * Shows the sort choices with the current one checked. Picking one stores it and rebuilds the
	 * list.
	 */
	public final void showSortDialog() {
		try {
			CharSequence[] sortTexts = getResources().getTextArray(R.array.sortarticleby_entries);

			int item = appContext.settings.getSortArticleBy();

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			builder.setSingleChoiceItems(sortTexts, item, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					appContext.settings.setSortArticleBy(which);
					// Dropping the adapter makes LoadItemsTask build a new one through
					// configureLayout instead of replacing items, so the list restarts in the new
					// order.
					feedAdapter = null;
					recyclerView.setAdapter(null);
					loadItems();
					dialog.dismiss();
				}
			}).show();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onRefreshRequested() {
		mainActivity.requestRefresh();
	}

	@Override
	public void onRefresh() {
		// Stop the refreshing indicator
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		loadItems();

		if (displayType != DisplayType.Preview) {
			if (module != null && module.getType().equals("Feed")) {
				refreshModuleFeed();
			} else if (appContext.syncManager.getPendingCount() == 0) {
				Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
				appContext.syncManager.startSync(null, true);
			} else {
				Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows the spinner only if work is still pending 500 ms later, so quick tasks finish without
	 * it appearing.
	 */
	public final void showRefreshing() {
		pendingRefreshes++;
		swipeRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pendingRefreshes > 0) {
					swipeRefresh.setRefreshing(true);
				}
			}
		}, 500);
	}

	/**
	 * Zeroes the counter so that any delayed show from showRefreshing does nothing, and hides the
	 * spinner 500 ms later.
	 */
	public final void resetRefresh() {
		// Disable pending refreshes
		pendingRefreshes = 0;

		// Stop the refreshing indicator
		swipeRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(false);
				}
			}
		}, 500);
	}

	/**
	 * A new receiver bound to this fragment is registered for the app's refresh action on each
	 * resume; onPause unregisters it.
	 */
	public final void registerHomeReceiver() {
		// Initialize receiver
		receiver = new HomeReceiver(this);
		IntentFilter filter = new IntentFilter(appContext.refreshAction);
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * Turns every tracked download's request id back into a feed item id with Long.valueOf, which
	 * throws on a non-numeric id. The Download display type passes these ids to its query.
	 */
	public final List<Long> collectDownloadIds() {
		List<Long> ids = new ArrayList<>();

		final Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
		for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
			Download download = entry.getValue();
			if (download != null) {
				DownloadRequest request = download.request;
				if (request != null) {
					ids.add(Long.valueOf(request.id));
				}
			}
		}

		return ids;
	}

	/**
	 * Passes the whole loaded list and the paging state, so the position refers to the adapter
	 * row, placeholders and header included.
	 */
	public final void openItem(int position) {
		listener.openArticles(feedAdapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
	}

	/**
	 * A tap opens the item in the reader, and a long press opens the bottom sheet menu and
	 * consumes the event.
	 */
	public final void setupItemClicks() {
		ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, position, itemView) -> openItem(position));
		ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((view, position, itemView) -> {
			showItemMenu(position);
			return true;
		});
	}

	/**
	 * Builds a bottom sheet of item actions, hiding those that do not apply to this item, its feed
	 * or its download state. Lists without a module, previews, and header or placeholder rows get
	 * no menu.
	 */
	public final void showItemMenu(final int position) {
		if (module == null) {
			return;
		}

		if (displayType == DisplayType.Preview) {
			return;
		}

		validatePosition(position);

		// Get feeditem
		final FeedItem feedItem = itemAt(position);
		if (feedItem == null) return;

		// Get feed
		MetadataModuleFeed metadataModuleFeed = appContext.feedData.metadataFeedsById.get(feedItem.getFeed().getFeedId());

		int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
		final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), theme);
		MenuSheetView popup = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (dialog.isShowing()) dialog.dismiss();

				if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
					toggleStar(position);
				} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
					toggleRead(position);
				} else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
					openChannel(position);
				} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
					togglePlayed(position);
				} else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
					deleteItem(position);
				} else if (item.getItemId() == R.id.menu_media_download) {
					downloadItem(position);
				} else if (item.getItemId() == R.id.menu_delete) {
					appContext.mediaManager.removeDownload(feedItem);
					feedAdapter.refreshItem(feedItem);
				} else if (item.getItemId() == R.id.menu_resume) {
					appContext.mediaManager.resumeDownload(feedItem);
					feedAdapter.refreshItem(feedItem);
				} else if (item.getItemId() == R.id.menu_pause) {
					appContext.mediaManager.pauseDownload(feedItem);
					feedAdapter.refreshItem(feedItem);
				}

				return true;
			}
		}, appContext.themeManager.isDarkTheme());

		List<Integer> excludes = new ArrayList<>();
		// Delete is hidden when the item's feed has metadata and either that feed or the global
		// setting forbids deletion.
		if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
			excludes.add(R.id.feeditem_context_menu_delete);
		}
		// Go-to-channel is shown only for FeedQuery and FeedGroup modules, where items can come
		// from other modules' feeds.
		if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
			excludes.add(R.id.feeditem_context_menu_goto_channel);
		}

		Download download = null;
		// For media items the tracker decides: no download shows only Download, downloading hides
		// Resume, failed, stopped or queued hide Pause, and completed hides both. Items without
		// media lose every download action and Played.
		if (feedItem.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() == null) return;

			DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			download = downloadTracker.getDownload(feedItem.getMediaUrl());

			if (download == null) {
				// Resume
				excludes.add(R.id.menu_resume);
				// Pause
				excludes.add(R.id.menu_pause);
				// Delete
				excludes.add(R.id.menu_delete);
			} else {
				// Download
				excludes.add(R.id.menu_media_download);

				// Resume
				if (download.state == Download.STATE_DOWNLOADING) {
					excludes.add(R.id.menu_resume);
				}

				// Pause
				if (download.state == Download.STATE_FAILED ||
						download.state == Download.STATE_STOPPED ||
						download.state == Download.STATE_QUEUED) {
					excludes.add(R.id.menu_pause);
				}

				// Completed
				if (download.state == Download.STATE_COMPLETED) {
					excludes.add(R.id.menu_resume);
					excludes.add(R.id.menu_pause);
				}
			}
		} else {
			excludes.add(R.id.menu_resume);
			excludes.add(R.id.menu_pause);
			excludes.add(R.id.menu_delete);
			excludes.add(R.id.menu_media_download);
			excludes.add(R.id.feeditem_context_menu_toggle_played);
		}

		// Download
		boolean showDownload = true;
		if (feedItem.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() == null) return;

			DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			download = downloadTracker.getDownload(feedItem.getMediaUrl());

			if (download == null) {
				showDownload = false;
			}
		}

		if (showDownload) {
			excludes.add(R.id.menu_download);
		}

		// Podcast download not allowed
		if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
			excludes.add(R.id.menu_resume);
			excludes.add(R.id.menu_pause);
			excludes.add(R.id.menu_delete);
			excludes.add(R.id.menu_media_download);
		}

		popup.inflateMenu(R.menu.feeditem_context_menu, excludes);

		if (appContext.themeManager.isDarkTheme()) {
			// Set background
			popup.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
		} else {
			// Set background
			popup.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
		}

		// In the BottomSheetDialog
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			// The sheet opens fully expanded and skips the collapsed state, so the whole menu
			// shows at once.
			@Override
			public void onShow(DialogInterface dialog) {
				BottomSheetDialog d = (BottomSheetDialog) dialog;
				FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
				behavior.setSkipCollapsed(true);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		dialog.setContentView(popup);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
}
