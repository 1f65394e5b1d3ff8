/*
 * Checks the Explore screen opened from Home: grouped module rows with subscribed ones marked,
 * tapping a row to subscribe or unsubscribe, title search and its clearing, and a long-press
 * preview of a feed. openExplore builds a fresh MainActivity, waits for the Home tiles, taps the
 * Explore tile and returns the list's adapter. explore() lays the list out again on every call, so
 * view holders exist for each position the tests read. rows() flattens the adapter items into
 * "type:title" strings, adding √ for selected ones, so a whole list can be compared in one
 * assertion.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static com.appyet.AppTestSupport.laidOut;
import static com.appyet.AppTestSupport.settle;
import static com.appyet.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.data.Module;
import com.google.android.material.navigation.NavigationView;
import com.world.football.news.latest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.download.ui.DownloadListFragment;
import app.download.ui.ThumbData;
import app.ui.ExploreHomeController;
import app.ui.list.HomeListAdapter;
import app.ui.list.ThumbAdapter;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    private MainActivity activity;

    /** Starts on Home and taps the Explore tile. */
    private HomeListAdapter openExplore() throws InterruptedException {
        // Each call builds a new activity and replaces the field, which is why the subscribe test
        // can reopen Explore after going back.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = activity.findViewById(R.id.home_recycler);
        // More than two tiles means Home has loaded its modules, not just its fixed rows.
        waitFor(() -> home.getAdapter() != null && home.getAdapter().getItemCount() > 2);
        ThumbAdapter tiles = (ThumbAdapter) home.getAdapter();
        int explore = 0;
        while (!"Explore".equals(tiles.getItem(explore).title)) {
            explore++;
        }
        // Without laying the list out first, findViewHolderForAdapterPosition returns null for the
        // Explore tile.
        laidOut(home).findViewHolderForAdapterPosition(explore).itemView.performClick();
        waitFor(() -> activity.findViewById(R.id.explore_recycler) != null);
        return (HomeListAdapter) explore().getAdapter();
    }

    private RecyclerView explore() {
        return laidOut((RecyclerView) activity.findViewById(R.id.explore_recycler));
    }

    private List<String> rows(HomeListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (ExploreHomeController.HomeItem item : adapter.items) {
            rows.add(item.type + ":" + item.title + (item.selected ? "√" : ""));
        }
        return rows;
    }

    private String badge(int position) {
        // The text is null when the row is not marked and "√" when it is subscribed.
        return ((HomeListAdapter.ItemViewHolder) explore().findViewHolderForAdapterPosition(position)).badge.getBadgeText();
    }

    private Menu drawer() {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    @Test
    public void exploreTileOpensGroupsWithSubscribedModulesMarked() throws Exception {
        HomeListAdapter adapter = openExplore();
        // Positions: 0 header, 1 search, 2 group, 3 Tennis, 4 Cricket, 5 group, 6 Fan Forum. Only
        // Cricket starts subscribed.
        assertEquals(List.of("_HEADER:null", "_SEARCH:null", "_GROUP:More sport", "Feed:Tennis", "Feed:Cricket√", "_GROUP:Forums", "Forum:Fan Forum"), rows(adapter));
        assertNull(badge(3));
        assertEquals("√", badge(4));
        HomeListAdapter.ItemViewHolder tennis = (HomeListAdapter.ItemViewHolder) explore().findViewHolderForAdapterPosition(4 - 1);
        assertEquals("Tennis", tennis.titleView.getText());
        assertEquals(View.VISIBLE, tennis.thumbView.getVisibility());
        // Binding Fan Forum, now with images set to null, into Tennis's holder must hide the
        // thumbnail. This shows that the bind resets the visibility instead of keeping the earlier
        // one.
        adapter.items.get(6).images = null; // a module without an icon
        adapter.onBindViewHolder(tennis, 6); // Tennis's row recycled for it shows no picture
        assertEquals(View.GONE, tennis.thumbView.getVisibility());
    }

    @Test
    public void tappingAnItemSubscribesAndTappingAgainUnsubscribes() throws Exception {
        HomeListAdapter adapter = openExplore();
        explore().findViewHolderForAdapterPosition(3).itemView.performClick();
        settle();
        assertEquals("√", badge(3));
        // A tap stores the module in the database and adds a drawer entry with id 10. Going back
        // then shows a Home tile for it.
        assertTrue(subscribed("Tennis"));
        assertEquals("Tennis", drawer().findItem(10).getTitle().toString());
        activity.onBackPressed();
        RecyclerView home = activity.findViewById(R.id.home_recycler);
        waitFor(() -> home != null && titles((ThumbAdapter) home.getAdapter()).contains("Tennis"));
        adapter = openExplore();
        explore().findViewHolderForAdapterPosition(3).itemView.performClick();
        settle();
        // Tapping the same row again removes the badge, the database module and the drawer entry.
        assertNull(badge(3));
        assertFalse(subscribed("Tennis"));
        assertNull(drawer().findItem(10));
    }

    @Test
    public void searchRowFiltersByTitleAndClearingRestores() throws Exception {
        HomeListAdapter adapter = openExplore();
        HomeListAdapter.SearchViewHolder search = (HomeListAdapter.SearchViewHolder) explore().findViewHolderForAdapterPosition(1);
        // " cri " still matches Cricket, so the query is trimmed and matched without regard to
        // case. The Forums group, left empty, is dropped along with its heading.
        search.searchEdit.setText(" cri ");
        search.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("_HEADER:null", "_SEARCH:null", "_GROUP:More sport", "Feed:Cricket√"), rows(adapter));
        search.searchEdit.setText("zzz");
        search.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no match, only the header and search rows are left.
        assertEquals(2, adapter.getItemCount());
        // A tap at x 715, at the right end of the 720-pixel-wide layout, clears the field, and all
        // seven rows come back.
        search.searchEdit.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 715, 10, 0));
        search.searchEdit.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 715, 10, 0));
        assertEquals("", search.searchEdit.getText().toString());
        assertEquals(7, adapter.getItemCount());
    }

    private static boolean subscribed(String name) {
        // Subscribed modules are the ones stored in the database, matched by name.
        for (Module m : app().db.getAllModules()) {
            if (name.equals(m.getName())) {
                return true;
            }
        }
        return false;
    }

    private static List<String> titles(ThumbAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // A null adapter gives an empty list, so the waitFor condition stays false instead of
        // throwing.
        if (adapter != null) {
            for (ThumbData.ThumbItem item : adapter.items) {
                titles.add(item.title);
            }
        }
        return titles;
    }

    @Test
    public void longPressOnAFeedPreviewsItsItemsWithoutStoringThem() throws Exception {
        // The preview fetches Tennis's items from StandInServer, so it must be running before the
        // long press.
        standin.StandInServer.start();
        openExplore();
        explore().findViewHolderForAdapterPosition(3).itemView.performLongClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof DownloadListFragment);
        DownloadListFragment preview = (DownloadListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        waitFor(() -> preview.feedAdapter != null && preview.feedAdapter.getItemCount() > 5);
        assertEquals("Champion defends her title", preview.feedAdapter.getItem(1).getTitle());
        // The preview lists more than five items, yet the database holds no feed items, so
        // previewed items are not stored.
        assertTrue(app().db.getAllFeedItems(100, 0).isEmpty());
    }
}
