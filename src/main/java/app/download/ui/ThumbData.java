package app.download.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.world.football.news.latest.R;

import app.ui.list.ThumbAdapter;

import app.dialog.ThemedBottomSheetDialog;
import app.common.enums.ThumbnailSize;
import app.model.FeedGroupData;
import app.util.ColorUtils;
import app.util.DisplayUtils;
import app.util.ErrorLogger;
import app.theme.ThemeUtils;
import app.receiver.HomeReceiver;
import app.receiver.RefreshListener;
import app.helper.BackgroundTask;
import app.helper.MenuIconUtils;
import app.helper.NameUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Home screen that shows modules as a grid of tiles, with pull to refresh, search filtering, sort
 * and layout options, and a long-press menu per tile.
 */
public class ThumbData extends Fragment implements ObservableScrollViewCallbacks,
        SwipeRefreshLayout.OnRefreshListener,
        RefreshListener,
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        SearchView.OnSuggestionListener{
    public static String key = "YOUR_SECRET_KEY";

    public MainActivity mainActivity;
    public ApplicationContext appContext;
    private Long moduleId;

    private AppBarLayout appBarLayout;
    private MultiSwipeRefreshLayout swipeContainer;
    private int refreshCount;

    private ObservableRecyclerView recyclerView;

    private ThumbAdapter adapter;

    private TextView appBarSearch;
    private int orientation = -1;
    private boolean paused;

    private Parcelable listState;

    public Hashtable<Long, Feed> feedsByModuleId;
    public Hashtable<Long, Long> queryCounts;
    private List<com.appyet.data.Module> modules = null;
    private boolean loading = false;

    private MetadataModule homeModule;

    private final Handler handler = new Handler();
    private List<ThumbItem> items;
    private boolean tablet = false;
    private HomeReceiver receiver;
    private MenuItem searchMenuItem = null;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        ThemeUtils.applyTheme(getActivity());

        // Supplies the title in updateTitle. When no module is named "Home" this is null and the
        // title is left alone.
        homeModule = appContext.moduleManager.findModuleByName("Home");
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            // A missing "ModuleId" argument reads as 0. Missing arguments throw, and the exception
            // is logged with the views left unset.
            moduleId = getArguments().getLong("ModuleId");
            orientation = getActivity().getResources().getConfiguration().orientation;
            appBarLayout = (AppBarLayout) getActivity().findViewById(com.world.football.news.latest.R.id.appBarLayout);

            recyclerView = (ObservableRecyclerView) view.findViewById(com.world.football.news.latest.R.id.home_recycler);
            recyclerView.setHasFixedSize(true);

            // Set up click listener
            setupItemListeners();

            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            if (appContext.themeManager.isDarkTheme()) {
                view.findViewById(com.world.football.news.latest.R.id.home_list_layout).setBackgroundColor(getResources().getColor(com.world.football.news.latest.R.color.main_background_dark));
            } else {
                view.findViewById(com.world.football.news.latest.R.id.home_list_layout).setBackgroundColor(getResources().getColor(com.world.football.news.latest.R.color.card_background_light));
            }

            swipeContainer = (MultiSwipeRefreshLayout) view.findViewById(com.world.football.news.latest.R.id.swipe_container);
            swipeContainer.setOnRefreshListener(this);
            swipeContainer.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Set swipeable children
            swipeContainer.setSwipeableChildren(com.world.football.news.latest.R.id.home_recycler);

            // First load. paused is cleared afterwards so the first onResume does not start a
            // second one.
            new LoadModulesTask().execute();
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeUtils.applyTheme(getActivity());
            // Only a real orientation change rebuilds the grid, saving the scroll state first.
            // Other configuration changes just reapply the theme.
            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;
                updateAdapter(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.world.football.news.latest.R.menu.home_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(com.world.football.news.latest.R.id.menu_search);

            // Search mode 1 shows this toolbar item. Mode 2 instead shows the app bar search field
            // in onResume, which expands this item on click.
            if (appContext.moduleManager.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            // The icon is tinted white when white contrasts with the action bar color, grey
            // otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(com.world.football.news.latest.R.drawable.magnify);
                MenuIconUtils.tint(appContext, searchMenuItem, com.world.football.news.latest.R.color.white);
            } else {
                searchMenuItem.setIcon(com.world.football.news.latest.R.drawable.magnify);
                MenuIconUtils.tint(appContext, searchMenuItem, com.world.football.news.latest.R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.world.football.news.latest.R.layout.home_list, null);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case com.world.football.news.latest.R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case com.world.football.news.latest.R.id.menu_sortby:
                showSortDialog();
                break;
            case com.world.football.news.latest.R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case com.world.football.news.latest.R.id.menu_layout:
                toggleLayout();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        unregisterHomeReceiver();

        // An expanded search view is collapsed on pause, so the fragment comes back with search
        // closed.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem layoutItem = menu.findItem(com.world.football.news.latest.R.id.menu_layout);
        // The layout toggle is hidden when the metadata disallows switching layouts.
        if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout)
        {
            layoutItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure the options menu is shown
        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.hasOpenFragment()) {
            mainActivity.openFragment(null, false);
        }

        appBarSearch = (TextView) getActivity().findViewById(com.world.football.news.latest.R.id.app_bar_search);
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

        // Registered on every resume and unregistered in onPause, so refresh broadcasts are
        // handled only while the fragment is in the foreground.
        registerHomeReceiver();

        // If screen orientation changes, rebuild adapter so that layout can update.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // With reset false, a grid is built only if none exists. The stored orientation is
            // updated afterwards so onConfigurationChanged compares against the new value.
            updateAdapter(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // onPause sets paused, so coming back reloads the tiles. The first resume skips this
        // because onActivityCreated already started a load and cleared the flag.
        if (paused) {
            new LoadModulesTask().execute();
            paused = false;
        }

        // Update last opened module
        appContext.settings.setLastModuleId(moduleId);

        updateTitle();

        // update navigation
        if (!appContext.navigationReady) {
            mainActivity.updateNavigation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the toolbar and DOWN shows it, each only when the state actually changes, so
        // MainActivity and toolbarController stay in step.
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
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    // Pull to refresh: hide the indicator after a second and start a sync
    @Override
    public void onRefresh() {
        // The indicator is hidden after one second whether or not the sync has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeContainer.setRefreshing(false);
            }
        },1000);

        requestSync();
    }

    private void requestSync() {
        appContext.syncManager.startSync(null, true);
    }

    @Override
    public void onReceived(final Intent intent) {
        try {
            boolean force = false;
            long id = -1;
            boolean show = true;
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("moduleid"))
                    id = intent.getLongExtra("moduleid", -1);
                force = intent.getBooleanExtra("forced", false);
                show = intent.getBooleanExtra("SHOW_MESSAGE", true);
            }

            // Reloads only when auto refresh is on and syncs are pending or the sender forced it,
            // and only while the fragment is visible.
            if (appContext.autoRefreshEnabled && (appContext.syncManager.getPendingCount() > 0 || force)) {
                try {
                    if (this.isVisible()) {
                        refreshModules();
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Refresh modules (reload item statuses)
     */
    public void refreshModules() {
        try {
            // At most one tracked load runs at a time: a new one starts only when none is tracked
            // or the last one finished, and onPostExecute clears loadTask. Loads started directly
            // with new LoadModulesTask() skip this check and are not tracked.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadModulesTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void updateTitle() {
        try {
            // The title is set only when the Home module exists and onResume found the app bar
            // search field.
            if (homeModule != null && appBarSearch != null) {
                String title = NameUtils.getTitle(appContext, homeModule.Name);
                mainActivity.setActionBarTitle(title);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Unsubscribe stays hidden for user-created modules. When explore feeds exist and are allowed,
     * it is also hidden for modules without metadata or whose metadata is explorable. Otherwise it
     * is hidden only for modules without metadata.
     */
    private boolean isUnsubscribeHidden(final ThumbItem ti) {
        if (ti.isCreatedByUser) {
            return true;
        }

        MetadataModule metadataModule = appContext.moduleManager.findModuleByGuid(ti.guid);
        if (appContext.moduleManager.hasExploreFeed() && appContext.metadata.MetadataSetting.IsAllowExploreFeed) {
            if (metadataModule == null || metadataModule.IsExplorable) {
                return true;
            }
        }
        else {
            if (metadataModule == null) {
                return true;
            }
        }

        return false;
    }

    private void registerHomeReceiver() {
        // A new receiver replaces the field each time. The pairing with unregisterHomeReceiver
        // keeps at most one registered.
        receiver = new HomeReceiver(this);
        IntentFilter filter=new IntentFilter(appContext.refreshAction);
        getActivity().registerReceiver(receiver, filter);
    }

    private void unregisterHomeReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    private void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                openItem(position);
            }
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                showItemMenu(position);
                return true;
            }
        });
    }

    private void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(com.world.football.news.latest.R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // Searchable info comes from the hosting activity's component and is skipped when no
        // search service is returned.
        if (null != searchManager) {
            SearchableInfo si = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(si);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String q) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String q) {
        // Case-insensitive substring match on titles. Divider items always stay, so the padding
        // and section breaks remain. An empty query puts the full list back.
        if (items != null && !TextUtils.isEmpty(q)) {
            List<ThumbItem> newItems = new ArrayList<>();
            for (ThumbItem ti : items) {
                if (ti.isDivider || TextUtils.isEmpty(q) || ti.title.toLowerCase().contains(q.toLowerCase())) {
                    newItems.add(ti);
                }
            }
            adapter.replaceItems(newItems);
        }
        else
        {
            if(items != null)
            {
                adapter.replaceItems(items);
            }
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    private void setupGridLayout() {
        // Display 4 columns on phones and 4 or 6 columns on tablets.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Worked example: 1080 px at density 2.625 is about 411 dp, a phone with 4 columns. 1920
        // px at density 2 is 960 dp, a tablet with 6. 1280 px at density 2 is 640 dp, a tablet
        // that still gets 4.
        float widthDp = outMetrics.widthPixels / getResources().getDisplayMetrics().density;
        tablet = widthDp >= 600;
        int columns = 4;
        if (tablet) {
            columns = widthDp >= 900 ? 6 : 4;
        }
        final int cols = columns;
        final GridLayoutManager glm = new GridLayoutManager(appContext, columns);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // Positions outside the current list fall back to one cell. Dividers take the
                // whole row: 4 or 6 columns on a tablet, 4 on a phone, which also has 4 columns.
                // Explore items fall through to the final return and get one cell like any tile.
                if (items == null || pos < 0 || pos >= items.size()) {
                    return 1;
                } else {
                    ThumbItem ti = items.get(pos);
                    if (ti.isDivider) {
                        return tablet ? cols : 4;
                    } else if (ti.type != null && ti.type.equals("Explore")) {
                        // Explore items use the default span
                    } else {
                        return 1;
                    }
                }
                return 1;
            }
        });
        // Restore the saved list state.
        if (listState != null) {
            // listState comes from updateAdapter(true), onSaveInstanceState or
            // onViewStateRestored. It is applied before the manager is attached, so the scroll
            // position carries into the new grid.
            glm.onRestoreInstanceState(listState);
        }
        recyclerView.setLayoutManager(glm);

        // Decorations from an earlier grid are dropped whenever the layout manager is replaced.
        clearItemDecorations();
    }

    private void updateAdapter(boolean reset) {
        if (getActivity() == null) {
            return;
        }

        // Save state on orientation change.
        if (reset && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // A reset always builds a new grid so the column count is recomputed. Otherwise a grid is
        // built only when none exists.
        if (recyclerView.getLayoutManager() == null || reset) {
            setupGridLayout();
        }
        if (adapter == null || recyclerView.getAdapter() == null) {
            // A null adapter, as left by toggleLayout, is rebuilt with the current layout mode: 1
            // picks circle tiles, any other value square tiles.
            if (adapter == null) {
                adapter = new ThumbAdapter(
                        appContext,
                        new ArrayList<ThumbItem>(),
                        appContext.settings.getLayoutMode() == 1 ?
                                com.world.football.news.latest.R.layout.home_list_item_circle :
                                com.world.football.news.latest.R.layout.home_list_item_square,
                        mainActivity.isTabletLayout());
                // Stable ids are switched on before the adapter is attached, because RecyclerView
                // refuses this change once the adapter has observers.
                adapter.setHasStableIds(true);
            }
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void finishRefreshingDelayed() {
        // Zeroing the count makes any pending show from showRefreshDelayedTask do nothing. An
        // indicator that is already visible goes off after 500 ms.
        refreshCount = 0;

        swipeContainer.postDelayed(new Runnable() {
            @Override public void run() {
                // Stop the refresh indicator if it is still showing.
                if (swipeContainer.isRefreshing()) {
                    swipeContainer.setRefreshing(false);
                }
            }
        }, 500);
    }

    private LoadModulesTask loadTask;
    /**
     * Rebuilds the tile list from the database: refreshes status labels, sorts modules into
     * buckets, moves sticky ones first and wraps the result in padding items.
     */
    public class LoadModulesTask extends BackgroundTask<Void, Void, Void> {
        private ArrayList<ThumbItem> newItems;
        private boolean changed = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshDelayedTask();

            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);

                if (recyclerView.getLayoutManager() == null) {
                    setupGridLayout();
                }
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // SortBy
                boolean unreadSort = appContext.settings.getSortBy() == 1;

                List<com.appyet.data.Module> _modules = appContext.db.getAllModules();
                List<Feed> feeds = appContext.db.getAllFeeds();
                if (feedsByModuleId == null) {
                    feedsByModuleId = new Hashtable<>();
                } else {
                    feedsByModuleId.clear();
                }

                if (feeds != null) {
                    // One feed per module id; when two feeds share a module id, the later one
                    // wins. Hashtable rejects null keys and values, so a null module id throws and
                    // ends this pass through the catch below.
                    for (Feed feed : feeds) {
                        feedsByModuleId.put(feed.getModuleId(), feed);
                    }
                }

                if (queryCounts == null) {
                    queryCounts = new Hashtable<>();
                }
                else {
                    queryCounts.clear();
                }
                // Links each metadata feed query to the stored module with the same guid and
                // caches its count by module id. The break stops at the first guid match, but a
                // later query for the same module overwrites the earlier count.
                for (MetadataModuleFeedSql mf : appContext.metadata.MetadataModuleFeedSqls) {
                    for(MetadataModule mm : appContext.metadata.MetadataModules) {
                        if (mm.Id == mf.ModuleId) {
                            for(com.appyet.data.Module m : _modules) {
                                if (mm.Guid.equals(m.getGuid())) {
                                    queryCounts.put(m.getModuleId(), appContext.db.countQuery(mf.Query));
                                    break;
                                }
                            }
                        }
                    }
                }

                if (_modules != null && _modules.size() > 0) {
                    for (int i = 0; i < _modules.size(); i++) {
                        com.appyet.data.Module _moduleTemp = _modules.get(i);
                        if (_moduleTemp.getType() != null) {
                            if (_moduleTemp.getType().equals("Feed") || _moduleTemp.getType().equals("Media")) {
                                Feed feed = feedsByModuleId.get(_moduleTemp.getModuleId());
                                int unreadCount = 0;
                                if (feed != null) {
                                    unreadCount += feed.getUnreadCount();
                                }

                                String existingStatus = _moduleTemp.getStatusLabel();

                                // Feed and Media labels mirror the unread count of the module's
                                // feed. A label of "5" with 3 unread becomes "3", and 0 unread
                                // clears it to null. A module with no feed counts as 0.
                                if (existingStatus != null) {
                                    if (unreadCount == 0) {
                                        _moduleTemp.setStatusLabel(null);
                                        changed = true;
                                    } else if (!_moduleTemp.getStatusLabel().equals(String.valueOf(unreadCount))) {
                                        _moduleTemp.setStatusLabel(String.valueOf(unreadCount));
                                        changed = true;
                                    }
                                } else if (unreadCount != 0) {
                                    _moduleTemp.setStatusLabel(String.valueOf(unreadCount));
                                    changed = true;
                                }
                            } else if (_moduleTemp.getType().equals("FeedQuery")) {
                                // FeedQuery labels are always rewritten: the stored query count
                                // when it is above zero, otherwise null.
                                Long count = queryCounts.get(_moduleTemp.getModuleId());
                                if (count != null && count > 0) {
                                    _moduleTemp.setStatusLabel(String.valueOf(count));
                                }
                                else {
                                    _moduleTemp.setStatusLabel(null);
                                }
                                changed = true;
                            }
                        }
                    }
                }

                List<com.appyet.data.Module> feedModules = new ArrayList<>();
                List<com.appyet.data.Module> readFeedModules = new ArrayList<>();
                List<com.appyet.data.Module> unreadFeedModules = new ArrayList<>();
                List<com.appyet.data.Module> otherModules = new ArrayList<>();
                List<com.appyet.data.Module> groupModules = new ArrayList<>();
                List<com.appyet.data.Module> forumModules = new ArrayList<>();
                List<com.appyet.data.Module> stickyFeedModules = new ArrayList<>();
                List<com.appyet.data.Module> nonStickyFeedModules = new ArrayList<>();

                for (com.appyet.data.Module _module : _modules) {
                    if (_module.getType().equals("Feed") || _module.getType().equals("Media")) {
                        // Under unread sort (sort setting 1), a feed counts as unread when its
                        // status label, set just above, is non-empty.
                        if (unreadSort) {
                            // Unread sort
                            if (TextUtils.isEmpty(_module.getStatusLabel())) {
                                readFeedModules.add(_module);
                            }
                            else
                            {
                                unreadFeedModules.add(_module);
                            }
                        } else {
                            // Default sort
                            feedModules.add(_module);
                        }
                    } else if (_module.getType().equals("FeedGroup")) {
                        groupModules.add(_module);
                    } else if (_module.getType().equals("Forum")) {
                        forumModules.add(_module);
                    } else {
                        otherModules.add(_module);
                    }
                }

                // Process group modules
                // Set group status
                for (com.appyet.data.Module _module : groupModules) {
                    FeedGroupData fgd = new com.google.gson.Gson().fromJson(_module.getJsonData(), FeedGroupData.class);
                    long count = appContext.db.countGroupUnread(fgd.groupName);
                    // Group labels are only ever set here. A count of 0 leaves the label as it was
                    // loaded.
                    if (count > 0) {
                        _module.setStatusLabel(String.valueOf(count));
                    }
                }

                // Serialize menu items
                modules = new ArrayList<>();
                // Regroup modules
                for (com.appyet.data.Module _module : otherModules) {
                    if (_module.getType().equals("Placeholder")) {
                        // A Placeholder whose guid matches the explore-feed guid is replaced in
                        // place by all group modules and then all feed modules, each taking the
                        // placeholder's group name. The placeholder itself never enters the list.
                        // Under unread sort, unread feeds come before read ones here.
                        if (appContext.metadata.MetadataSetting.ExploreFeedModuleGuid != null && _module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                            for (com.appyet.data.Module _feedModule : groupModules) {
                                _feedModule.setGroupName(_module.getGroupName());
                                modules.add(_feedModule);
                            }
                            groupModules.clear();

                            if (unreadSort) {
                                for (com.appyet.data.Module _unreadFeedModule : unreadFeedModules) {
                                    _unreadFeedModule.setGroupName(_module.getGroupName());
                                    modules.add(_unreadFeedModule);
                                }

                                for (com.appyet.data.Module _readFeedModule : readFeedModules) {
                                    _readFeedModule.setGroupName(_module.getGroupName());
                                    modules.add(_readFeedModule);
                                }
                            }
                            else
                            {
                                for (com.appyet.data.Module _feedModule : feedModules) {
                                    _feedModule.setGroupName(_module.getGroupName());
                                    modules.add(_feedModule);
                                }
                            }

                            feedModules.clear();
                            unreadFeedModules.clear();
                            readFeedModules.clear();
                        }
                        // The same applies to forums at the explore-forum placeholder. Both checks
                        // run on every placeholder, so one placeholder can host both feeds and
                        // forums.
                        if (appContext.metadata.MetadataSetting.ExploreForumModuleGuid != null && _module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                            for (com.appyet.data.Module _forumModule : forumModules) {
                                _forumModule.setGroupName(_module.getGroupName());
                                modules.add(_forumModule);
                            }
                            forumModules.clear();
                        }
                    } else if (!_module.getIsCreatedByUser()) {
                        modules.add(_module);
                    }
                }
                if (groupModules.size() > 0) {
                    // Each addAll(0, ...) prepends, so the block inserted last ends up first.
                    // Under unread sort the front reads forums, unread feeds, read feeds, groups,
                    // then whatever the placeholder loop built. Under the default sort it reads
                    // forums, feeds, groups, then the rest. Feeds and groups already placed by a
                    // placeholder were cleared, so they are not added twice.
                    modules.addAll(0, groupModules);
                    groupModules.clear();
                }
                if (unreadSort) {

                    if (readFeedModules.size() > 0) {
                        modules.addAll(0, readFeedModules);
                        readFeedModules.clear();
                    }

                    if (unreadFeedModules.size() > 0) {
                        modules.addAll(0, unreadFeedModules);
                        unreadFeedModules.clear();
                    }
                }
                else
                {
                    if (feedModules.size() > 0) {
                        modules.addAll(0, feedModules);
                        feedModules.clear();
                    }
                }
                if (forumModules.size() > 0) {
                    modules.addAll(0, forumModules);
                    forumModules.clear();
                }

                // Sticky on top
                for (com.appyet.data.Module _module : modules) {
                    if (_module.getIsStickyOnTop()) {
                        stickyFeedModules.add(_module);
                    } else {
                        nonStickyFeedModules.add(_module);
                    }
                }
                modules.clear();
                modules.addAll(stickyFeedModules);
                modules.addAll(nonStickyFeedModules);

                newItems = new ArrayList<>();
                // Add offset for first header
                newItems.add(new ThumbItem("", null, null, -1L, null, true, null, false, null, false));
                loading = false;
                if (!loading) {
                    ThumbItem lastItem = null;
                    if (modules != null && modules.size() > 0) {
                        for (int i = 0; i < modules.size(); i++) {
                            com.appyet.data.Module _module = modules.get(i);

                            if (_module.getType().equals("GroupDivider") || _module.getType().equals("Settings")
                                    || _module.getType().equals("Downloads") || _module.getType().equals("Themes")
                                    || _module.getType().equals("Sync") || _module.getType().equals("Home")) {
                                continue;
                            }

                            if (appContext.metadata.MetadataSetting.NavigationMode.equals("T")) {
                                if (!_module.getType().equals("Settings") && !_module.getType().equals("Downloads")
                                    && !_module.getType().equals("Sync") && !_module.getType().equals("Themes")
                                    && !_module.getType().equals("Explore") && !_module.getType().equals("GroupDivider")
                                    && !_module.getType().equals("Placeholder")&& !_module.getType().equals("Home")) {
                                    // In navigation mode "T", only modules visible on the home launcher are listed
                                    if (!_module.getIsHomeLauncherVisible()) {
                                        continue;
                                    }
                                }
                            }

                            // A Divider module becomes a full-row divider item with no type or id.
                            // Every other module becomes a tile carrying its status label, sticky
                            // flag and context-menu entries.
                            if (_module.getType().equals("Divider")) {
                                final ThumbItem item = new ThumbItem("", null, null, _module.getModuleId(), null, true, null, false, null, false);
                                newItems.add(item);
                            } else {
                                final Feed feed = feedsByModuleId.get(_module.getModuleId());
                                final ArrayList<String> thumbUrls = appContext.getThumbnailUrls(_module, feed, ThumbnailSize.Launcher);
                                final ThumbItem item = new ThumbItem(NameUtils.getDisplayName(appContext, _module.getName()), _module.getStatusLabel(), _module.getType(), _module.getModuleId(), _module.getIcon(), false, _module.getGuid(), _module.getIsStickyOnTop(), thumbUrls, _module.getIsCreatedByUser());
                                newItems.add(item);
                                lastItem = item;
                            }
                        }
                        if (lastItem != null) {
                            // Only the last module tile is flagged, never a divider. If no module
                            // survives the filters, nothing is flagged.
                            lastItem.highlighted = true;
                        }
                    }
                    loading = true;
                }
                // Add offset for last header
                newItems.add(new ThumbItem("", null, null, -2L, null, true, null, false, null, false));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Results that arrive after the fragment is detached are dropped, and the margin
                // update below is skipped too.
                if (!isAdded()) {
                    return;
                }

                finishRefreshingDelayed();

                // items must be set before the adapter update, because the span lookup and the
                // search filter read it.
                items = newItems;
                updateAdapter(false);
                if (adapter != null) {
                    adapter.replaceItems(newItems);
                }
                updateTitle();

                loadTask = null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Offset the swipe refresh progress indicator.
            int swipeToRefreshStartMargin = getResources().getDimensionPixelSize(com.world.football.news.latest.R.dimen.swipe_refresh_progress_bar_start_margin);
            int swipeToRefreshEndMargin = getResources().getDimensionPixelSize(com.world.football.news.latest.R.dimen.swipe_refresh_progress_bar_end_margin);
            int swipeToRefreshOffset = getSwipeOffsetPx();
            // Both ends are shifted by the same offset, for example 56 dp on a portrait phone.
            swipeContainer.setProgressViewOffset(false, swipeToRefreshStartMargin + swipeToRefreshOffset, swipeToRefreshOffset + swipeToRefreshEndMargin);
        }
    }

    private void showRefreshDelayedTask() {
        // The indicator turns on only if a load is still running one second later. Any finished
        // load resets the count to 0, so a quick load never shows it.
        refreshCount++;

        swipeContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeContainer.setRefreshing(true);
                }
            }
        }, 1000);
    }

    /**
     * Get the offset (in pixels) of refresh progress view.
     *
     * @return the offset in pixels
     */
    public int getSwipeOffsetPx()
    {
        // Offsets are 98 dp for a landscape tablet, 48 dp for a landscape phone, 106 dp for a
        // portrait tablet and 56 dp for a portrait phone.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mainActivity.isTabletLayout()) {
                return DisplayUtils.dpToPx(appContext, 98);
            }
            else
            {
                return DisplayUtils.dpToPx(appContext, 48);
            }
        }
        else
        {
            if (mainActivity.isTabletLayout()) {
                return DisplayUtils.dpToPx(appContext, 106);
            }
            else
            {
                return DisplayUtils.dpToPx(appContext, 56);
            }
        }
    }

    private void toggleLayout()
    {
        // Flips between layout modes 0 and 1. Dropping and detaching the adapter makes the next
        // load's updateAdapter build a new one with the other tile layout.
        if (appContext.settings.getLayoutMode() == 0) {
            appContext.settings.setLayoutMode(1);
        }
        else
        {
            appContext.settings.setLayoutMode(0);
        }

        adapter = null;
        recyclerView.setAdapter(null);
        new LoadModulesTask().execute();
    }

    private void openItem(int pos) {
        final ThumbItem item = adapter.getItem(pos);
        ((MainActivity)getActivity()).openModule(item.type, item.moduleId, item.guid, true, true);
    }

    private void showItemMenu(final int pos) {
        final ThumbItem item = adapter.getItem(pos);
        // Dividers and padding items have no type, so a long press on them shows no menu.
        if (item.type == null) {
            return;
        }

        int themeResId = appContext.themeManager.isDarkTheme() ? com.world.football.news.latest.R.style.BottomSheetDialogDark : com.world.football.news.latest.R.style.BottomSheetDialogLight;
        final ThemedBottomSheetDialog bottomSheet = new ThemedBottomSheetDialog(getActivity(), themeResId);
        MenuSheetView bottomSheetMenuView = new MenuSheetView(getActivity(),
                MenuSheetView.MenuType.LIST,
                null,
                new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The sheet is dismissed before the chosen action starts.
                        if (bottomSheet.isShowing()) {
                            bottomSheet.dismiss();
                        }
                        if (item.getItemId() == com.world.football.news.latest.R.id.home_context_menu_mark_all_read) {
                            markItemRead(pos);
                        } else if (item.getItemId() == com.world.football.news.latest.R.id.home_context_menu_sticky_on_top || item.getItemId() == com.world.football.news.latest.R.id.home_context_menu_remove_from_top) {
                            toggleSticky(pos);
                        } else if (item.getItemId() == com.world.football.news.latest.R.id.home_context_menu_unsubscribe) {
                            showUnsubscribeDialog(pos);
                        }
                        return true;
                    }
                },
                appContext.themeManager.isDarkTheme());

        List<Integer> idsList = new ArrayList<>();
        if (item != null) {
            if (item.isSticky) {
                idsList.add(com.world.football.news.latest.R.id.home_context_menu_sticky_on_top);
            } else {
                idsList.add(com.world.football.news.latest.R.id.home_context_menu_remove_from_top);
            }

            if (TextUtils.isEmpty(item.statusLabel)) {
                idsList.add(com.world.football.news.latest.R.id.home_context_menu_mark_all_read);
            }

            if (isUnsubscribeHidden(item)) {
                idsList.add(com.world.football.news.latest.R.id.home_context_menu_unsubscribe);
            }
        }
        bottomSheetMenuView.inflateMenu(com.world.football.news.latest.R.menu.home_context_menu, idsList);

        if (appContext.themeManager.isDarkTheme()) {
            bottomSheetMenuView.setBackgroundResource(com.world.football.news.latest.R.drawable.menu_bottom_sheet_dark);
        }
        else
        {
            bottomSheetMenuView.setBackgroundResource(com.world.football.news.latest.R.drawable.menu_bottom_sheet_light);
        }

        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialog) {
                // Opens fully expanded. With skipCollapsed set, dragging down does not stop at the
                // collapsed height.
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        bottomSheet.setContentView(bottomSheetMenuView);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setCancelable(true);
        bottomSheet.show();
    }

    private void showSortDialog()
    {
        try {
            CharSequence[] options = getResources().getTextArray(com.world.football.news.latest.R.array.sorthomeby_entries);
            final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
            final AlertDialog alert = builder.setSingleChoiceItems(options, appContext.settings.getSortBy(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The chosen index is stored as the sort mode, where 1 is the unread
                            // sort used in LoadModulesTask. The tiles reload immediately.
                            appContext.settings.setSortBy(i);
                            new LoadModulesTask().execute();
                            dialog.dismiss();
                        }

                    }).create();
            alert.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void confirmMarkAllRead()
    {
        try {
            DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button marks everything read; cancel just closes
                            // the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MarkReadTask task = new MarkReadTask(null);
                                task.execute();
                            }
                        }
                    };
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(com.world.football.news.latest.R.string.confirm_message)
                    .setPositiveButton(getString(R.string.ok), clickListener)
                    .setNegativeButton(getString(R.string.cancel), clickListener)
                    .show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void markItemRead(final int pos) {
        try
        {
            final ThumbItem item = adapter.getItem(pos);
            if (item == null)
            {
                return;
            }

            // Only these four types can be marked read; any other type does nothing. A null type
            // throws and is logged.
            if (item.type.equals("Feed") || item.type.equals("FeedQuery") || item.type.equals("FeedGroup") || item.type.equals("Media"))
            {
                MarkReadTask task = new MarkReadTask(item);
                task.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class MarkReadTask extends BackgroundTask<Void, Void, Void> {

        private ThumbItem item;

        public MarkReadTask(ThumbItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null item marks everything read, as the options menu does. Feed, Media and
                // FeedGroup mark by module id. FeedQuery finds the metadata query by guid and
                // marks only the first match.
                if (item == null) {
                    appContext.db.markAllRead();
                }
                else if (item.type.equals("Feed") || item.type.equals("Media")) {
                    appContext.db.markFeedRead(item.moduleId);
                } else if (item.type.equals("FeedGroup")) {
                    appContext.db.markFeedRead(item.moduleId);
                } else if (item.type.equals("FeedQuery")) {

                    for (MetadataModuleFeedSql mf : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mm : appContext.metadata.MetadataModules) {
                            if (mm.Id == mf.ModuleId && mm.Guid.equals(item.guid)) {
                                appContext.db.markQueryRead(mf.Query);
                                return null;
                            }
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
            if (!isAdded()) {
                return;
            }

            new LoadModulesTask().execute();
            mainActivity.refreshDrawer();
        }
    }

    private void toggleSticky(final int pos)
    {
        try
        {
            StickyTask task = new StickyTask(pos);
            task.execute();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class StickyTask extends BackgroundTask<Void, Void, Void> {

        ThumbItem item;
        private Long moduleId;

        public StickyTask(int pos) {
            // Item and module id are read from the adapter when the task is created, so later
            // changes to the adapter contents do not change which module is toggled.
            final ThumbItem item = adapter.getItem(pos);
            this.item = item;
            this.moduleId = item.moduleId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Flips the in-memory flag and persists the new value. The reload in onPostExecute
                // rebuilds the sticky ordering.
                if(item.isSticky) {
                    item.isSticky = false;
                    appContext.db.setSticky(moduleId, false);
                } else {
                    item.isSticky = true;
                    appContext.db.setSticky(moduleId, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            new LoadModulesTask().execute();
        }
    }

    private void showUnsubscribeDialog(final int pos)
    {
        try
        {
            final ThumbItem item = adapter.getItem(pos);
            if (item != null) {
                SweetAlertDialog sweetProgressAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                sweetProgressAlertDialog.setContentText(getResources().getString(com.world.football.news.latest.R.string.confirm_message));
                sweetProgressAlertDialog.setConfirmText(getResources().getString(com.world.football.news.latest.R.string.yes).toUpperCase());
                sweetProgressAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
                sweetProgressAlertDialog.setCancelable(true);
                sweetProgressAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        UnsubscribeTask task = new UnsubscribeTask(item);
                        task.execute();
                        sDialog.dismiss();
                    }
                });
                sweetProgressAlertDialog.setCancelButton(getResources().getString(R.string.cancel),
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                sweetProgressAlertDialog.show();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        ThumbItem item;

        public UnsubscribeTask(ThumbItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            // The tile disappears at once, before the subscription change is written.
            adapter.removeItem(item);
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.db.setSubscribed(item.moduleId, false);
            // Only Feed modules also clear the feed cache.
            if (item.type.equals("Feed")) {
                appContext.db.clearFeedCache();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            // This goes through refreshModules, so if a tracked load is already running, no extra
            // reload starts.
            refreshModules();
            mainActivity.refreshDrawer();
        }

        @Override
        public void onProgressUpdate(Void... voids) {

        }
    }

    /**
     * One grid cell. Dividers, including the leading and trailing padding items, have no type.
     */
    public class ThumbItem {
        public String title;
        public String statusLabel;
        public String type;
        public Long moduleId;
        public boolean isDivider = false;
        public List<String> thumbUrls;
        public String guid;
        public boolean isSticky = false;
        public boolean isCreatedByUser = false;
        public boolean highlighted;

        public ThumbItem(final String title,
                         final String statusLabel,
                         final String type,
                         final Long moduleId,
                         final String icon,
                         final boolean isDivider,
                         final String guid,
                         final boolean isSticky,
                         final List<String> thumbUrls,
                         final boolean isCreatedByUser) {
            this.title = title;
            this.statusLabel = statusLabel;
            this.isDivider = isDivider;
            this.thumbUrls = thumbUrls;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.isSticky = isSticky;
            this.isCreatedByUser = isCreatedByUser;
        }
    }
}
