/*
 * Builds a flat row list from the app metadata: a header row, a search row, then for each group
 * name a group row followed by its explorable Feed and Forum modules. Each module row is marked
 * selected when the database already holds that module. allItems keeps the full list, while the
 * adapter shows a copy that search filters. A tap flips a module's subscription, saves it,
 * refreshes the drawer and broadcasts a forced refresh, and a long press on a feed opens a preview
 * of its link.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.world.football.news.latest.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.download.ui.DownloadListFragment;
import app.download.ui.ItemClickSupport;
import app.helper.NameUtils;
import app.ui.list.HomeListAdapter;

/**
 * The Explore screen: the feeds and forums the metadata marks explorable, grouped under their group
 * names, with a search row. Tapping one subscribes or unsubscribes it.
 */
public class ExploreHomeController extends Fragment {

    /** One row: "_HEADER", "_SEARCH", "_GROUP" or a module (its type). */
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badge;
        public boolean selected;
        public List<String> images;
        /**
         * Null for the header, search and group rows, which is what makes toggleSubscription
         * ignore them.
         */
        public Long moduleId;
        /**
         * Taken from the module's MetadataModuleFeed entry; only feeds with a link can be
         * previewed.
         */
        public String link;
    }

    private ApplicationContext appContext;
    private HomeListAdapter adapter;
    /**
     * The unfiltered rows; search always filters from this list, never from what the adapter
     * currently shows.
     */
    private final List<HomeItem> allItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.explore_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        loadItems();
        adapter = new HomeListAdapter(appContext, this, new ArrayList<>(allItems), R.layout.explore_home_list_item,
                false, appContext.themeManager.isDarkTheme());
        RecyclerView recyclerView = getView().findViewById(R.id.explore_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                // The position indexes the adapter's possibly filtered rows, so the row comes from
                // the adapter, not from allItems.
                toggleSubscription(adapter.getItem(position));
            }
        }).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView parent, int position, View v) {
                return openPreview(adapter.getItem(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an Explore module in the metadata, the title falls back to the app name.
        MetadataModule explore = appContext.moduleManager.findModuleByName("Explore");
        ((MainActivity) getActivity()).setActionBarTitle(NameUtils.getTitle(appContext, explore == null ? null : explore.Name));
    }

    private void loadItems() {
        Set<Long> subscribed = new HashSet<>();
        for (Module m : appContext.db.getAllModules()) {
            subscribed.add(m.getModuleId());
        }
        Map<String, List<HomeItem>> groups = new LinkedHashMap<>();
        for (MetadataModule mm : appContext.metadata.MetadataModules) {
            // Only explorable modules of type Feed or Forum get rows.
            if (!mm.IsExplorable || !("Feed".equals(mm.Type) || "Forum".equals(mm.Type))) {
                continue;
            }
            HomeItem item = row(mm.Type, NameUtils.getDisplayName(appContext, mm.Name));
            item.moduleId = mm.Id;
            item.selected = subscribed.contains(mm.Id);
            item.images = mm.Icon == null ? null : Collections.singletonList(mm.Icon);
            // Every feed entry of the module is checked, so the last match sets the subtitle and
            // link.
            for (MetadataModuleFeed mf : appContext.metadata.MetadataModuleFeeds) {
                if (mf.ModuleId == mm.Id) {
                    item.subtitle = mf.Title;
                    item.link = mf.Link;
                }
            }
            // LinkedHashMap keeps groups in first-seen order; a module without a group name joins
            // the group keyed by the empty string.
            groups.computeIfAbsent(mm.GroupName == null ? "" : mm.GroupName, g -> new ArrayList<>()).add(item);
        }
        allItems.clear();
        allItems.add(row("_HEADER", null));
        allItems.add(row("_SEARCH", null));
        for (Map.Entry<String, List<HomeItem>> group : groups.entrySet()) {
            allItems.add(row("_GROUP", group.getKey()));
            allItems.addAll(group.getValue());
        }
    }

    private static HomeItem row(String type, String title) {
        HomeItem item = new HomeItem();
        item.type = type;
        item.title = title;
        return item;
    }

    /** Shows the modules whose title holds the text, under their groups; null shows all. */
    public void search(String text) {
        List<HomeItem> shown = new ArrayList<>();
        HomeItem group = null;
        for (HomeItem item : allItems) {
            // Null text keeps every row; otherwise the header and search rows always stay, and a
            // group row is held back until one of its modules matches. For example, group Sport
            // holding City News and Daily Sport, searched for city, yields header, search, Sport,
            // City News; a group with no match is left out.
            if (text == null || "_HEADER".equals(item.type) || "_SEARCH".equals(item.type)) {
                shown.add(item);
            } else if ("_GROUP".equals(item.type)) {
                group = item;
            } else if (item.title.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                if (group != null) {
                    shown.add(group);
                    group = null;
                }
                shown.add(item);
            }
        }
        adapter.updateItems(shown);
    }

    /** Shows a feed's items, fetched and parsed but not stored. */
    private boolean openPreview(HomeItem item) {
        // Returning false leaves a long press on other rows unhandled.
        if (!"Feed".equals(item.type) || item.link == null) {
            return false;
        }
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", item.link);
        args.putString("PreviewTitle", item.title);
        args.putStringArrayList("PreviewImages", item.images == null ? null : new ArrayList<>(item.images));
        DownloadListFragment preview = new DownloadListFragment();
        preview.setArguments(args);
        // Added to the back stack, so Back returns to this screen.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, preview).addToBackStack("Preview").commit();
        return true;
    }

    private void toggleSubscription(HomeItem item) {
        if (item.moduleId == null) {
            return;
        }
        // The row is flipped first and its new state is then written, so the screen and the
        // database agree without a reload.
        item.selected = !item.selected;
        appContext.db.setSubscribed(item.moduleId, item.selected);
        adapter.refreshItem(item);
        ((MainActivity) getActivity()).refreshDrawer();
        // Sends the app's refresh action with forced set to true.
        appContext.sendBroadcast(new Intent(appContext.refreshAction).putExtra("forced", true));
    }
}
