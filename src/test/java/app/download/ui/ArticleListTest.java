/*
 * Drives the article list through MainActivity and the Lists helpers, then checks adapter rows,
 * the rows app.db holds and the saved settings. Most tests first fill the database with
 * feedManager.refreshAll(true); the others refresh through the screen. The adapters' item lists
 * can hold null entries, and the first article sits at position 1. Loading, menu actions and
 * writes finish in the background, so checks poll with until, usually also waiting for
 * loadItemsTask to be null so a reload has finished.
 */
package app.download.ui;

import static app.download.ui.Lists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.world.football.news.latest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.ui.list.FeedItemAdapter;
import app.ui.list.ThumbAdapter;

/** The jobs of the article list, each driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own activity from
     * start().
     */
    private final MainActivity activity = start();
    private final ApplicationContext app = app();

    @Test
    public void openingModuleListsStoredItemsInEachLayoutOrTheEmptyText() {
        // World is opened before any refresh, so it has no items and the empty text shows.
        DownloadListFragment world = open(activity, "World");
        assertEquals(View.VISIBLE, world.emptyView.getVisibility());
        app.feedManager.refreshAll(true);
        DownloadListFragment f = open(activity, "Sport");
        // Sport has 60 stored items, but the first page holds 50; the last 10 arrive only after
        // scrolling, as scrollingToTheEndLoadsTheNextItems shows.
        assertEquals(50, rows(f));
        assertEquals(View.GONE, f.emptyView.getVisibility());
        // Each value of R.array.layout_values is applied in turn, and idle(100) lets the relayout
        // finish. Every layout must still bind row 1 as a FeedItemViewHolder showing the first
        // article's title.
        for (String layout : activity.getResources().getStringArray(R.array.layout_values)) {
            f.onLayoutSelected(layout);
            idle(100);
            RecyclerView.ViewHolder row = f.recyclerView.findViewHolderForAdapterPosition(1);
            assertTrue(layout, row instanceof FeedItemAdapter.FeedItemViewHolder);
            assertEquals(layout, "Late goal: Rovers beat United", ((FeedItemAdapter.FeedItemViewHolder) row).titleView.getText().toString());
        }
    }

    @Test
    public void pullToRefreshFetchesTheFeedAndABrokenFeedLeavesTheList() {
        DownloadListFragment f = open(activity, "Sport");
        f.onRefresh();
        // onRefresh fetches in the background, so the rows are polled for rather than asserted at
        // once.
        until(() -> rows(f) == 50);
        DownloadListFragment world = open(activity, "World");
        world.onRefresh();
        until(() -> rows(world) == 8);
        // Points the World feed first at broken.xml and then at a port that refuses connections.
        // After each failed refresh, the 8 rows and their first title must still be there.
        for (String link : new String[]{"http://127.0.0.1:8765/feeds/broken.xml", "http://127.0.0.1:1/feed.xml"}) {
            app.db.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE Guid = 'world-feed'", new Object[]{link});
            world.onRefresh();
            // The wait covers both the sync queue and the list reload, because the row count is
            // the same before and after a failed refresh and cannot show that the refresh is done.
            until(() -> app.syncManager.getPendingCount() == 0 && world.loadItemsTask == null);
            assertEquals(8, rows(world));
            assertEquals("Cup draw pairs old rivals", world.feedAdapter.getItem(1).getTitle());
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextItems() {
        app.feedManager.refreshAll(true);
        DownloadListFragment f = open(activity, "Sport");
        assertEquals(50, rows(f));
        // A scroll far past the end loads the next page, taking Sport from 50 rows to all 60.
        f.recyclerView.scrollBy(0, 100000);
        until(() -> rows(f) == 60);
    }

    @Test
    public void longPressMenuTogglesAndDeletesWithUndo() {
        app.feedManager.refreshAll(true);
        DownloadListFragment f = open(activity, "Podcast");
        FeedItem item = f.feedAdapter.getItem(1);
        // Each menu action writes to the database, which stored() reads again, so the checks poll
        // until the write lands. Mark played is checked through the stored playback position.
        menu(f, 1, R.string.toggle_star);
        until(() -> stored(item).getIsStar());
        menu(f, 1, R.string.toggle_read);
        until(() -> stored(item).getIsRead());
        menu(f, 1, R.string.toggle_played);
        until(() -> Integer.valueOf(1530).equals(stored(item).getEnclosureCurrentPosition()));
        menu(f, 1, R.string.delete);
        // Podcast shows 3 rows. Deleting one leaves 2 and flags the item deleted, and the Undo
        // text in the coordinator layout restores both.
        until(() -> rows(f) == 2 && stored(item).getIsDeleted());
        click(activity.findViewById(R.id.main_coordinator_layout), f.getString(R.string.undo));
        until(() -> rows(f) == 3 && !stored(item).getIsDeleted());
    }

    @Test
    public void optionsMenuActionsPersist() {
        app.feedManager.refreshAll(true);
        DownloadListFragment f = open(activity, "Sport");
        FeedItem first = f.feedAdapter.getItem(1), second = f.feedAdapter.getItem(3);
        // Only the first item is marked read. Hiding read items moves the item from position 3 up
        // to position 1, and showing them again brings the first item back.
        app.db.updateRead(first, true);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        until(() -> f.loadItemsTask == null && f.feedAdapter.getItem(1).getFeedItemId().equals(second.getFeedItemId()));
        assertTrue(app.settings.isHideRead());
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        until(() -> f.loadItemsTask == null && f.feedAdapter.getItem(1).getFeedItemId().equals(first.getFeedItemId()));

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        // The adapter may be replaced while the list reloads, hence the null check. Entry 1 of the
        // sort dialog saves sort setting 1 and puts Harriers thrash County first.
        until(() -> f.feedAdapter != null && f.loadItemsTask == null && "Harriers thrash County".equals(f.feedAdapter.getItem(1).getTitle()));
        assertEquals(1, app.settings.getSortArticleBy());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        idle(100);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
        idle(100);
        assertEquals("GRID", f.module.getLayout());
        assertEquals("GRID", app.db.getModule(2L).getLayout());

        // Delete all read removes only the read first item, both from the database and from the
        // adapter; the unread second item stays.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deleteallread));
        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        until(() -> stored(first).getIsDeleted() && f.loadItemsTask == null);
        assertFalse(stored(second).getIsDeleted());
        assertFalse(f.feedAdapter.getItems().stream().anyMatch(i -> i != null && i.getFeedItemId().equals(first.getFeedItemId())));

        // Mark all read asks for confirmation, then brings the first feed's unread count to 0.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        idle(100);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> stored(second).getIsRead());
        assertEquals(0, app.db.getAllFeeds().get(0).getUnreadCount());

        // Starring the second item before Delete all keeps it, and it is the one row left
        // afterwards.
        app.db.updateStar(second.getFeedItemId(), true);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_all));
        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        until(() -> rows(f) == 1 && f.loadItemsTask == null);
        assertEquals(second.getFeedItemId(), f.feedAdapter.getItem(1).getFeedItemId());
    }

    @Test
    public void searchListsMatchesAndSavesTheQuery() {
        app.feedManager.refreshAll(true);
        // The search setting changes before the list opens, so the search field is visible from
        // the start.
        app.metadata.MetadataSetting.SearchMode = 2;
        DownloadListFragment f = open(activity, "Sport");
        View field = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.performClick();
        assertTrue(f.searchMenuItem.isActionViewExpanded());
        // Submitting a query shows a new results fragment in place of f, so later checks follow
        // whichever fragment shown() returns.
        f.onQueryTextSubmit("goal");
        DownloadListFragment results = shown(activity);
        until(() -> results != f && results.loadItemsTask == null);
        // 15 items contain goal in the title or description, ignoring case.
        assertEquals(15, rows(results));
        for (FeedItem item : results.feedAdapter.getItems()) {
            assertTrue(item == null || (item.getTitle() + item.getDescription()).toLowerCase().contains("goal"));
        }
        // The submitted query is saved to the app's suggestion provider and comes back as the
        // first row of its query column.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/suggestions"),
                new String[]{"query"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("goal", c.getString(0));
        }

        // from a list of all items (no module) the results offer no layout, and Mark all read marks what they list
        DownloadListFragment all = new DownloadListFragment();
        // commitNow attaches the fragment at once, so its first load can be waited on straight
        // away.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, all).commitNow();
        until(() -> all.feedAdapter != null && all.loadItemsTask == null);
        all.onQueryTextSubmit("goal");
        until(() -> shown(activity) != all);
        DownloadListFragment unscoped = shown(activity);
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_layout).isVisible());
        unscoped.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        idle(100);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> stored(unscoped.feedAdapter.getItem(1)).getIsRead());
    }

    @Test
    public void homeRefreshUpdatesBadgesAndQueryAndGroupListsSelectTheirItems() {
        // The home screen is the fragment already in main_content_frame. Its refresh makes the
        // Sport tile's status label read 60.
        ThumbData home = (ThumbData) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        home.onRefresh();
        ThumbAdapter tiles = (ThumbAdapter) ((RecyclerView) activity.findViewById(R.id.home_recycler)).getAdapter();
        until(() -> tiles.items.stream().anyMatch(t -> "Sport".equals(t.title) && "60".equals(t.statusLabel)));

        // The Goals list holds 15 items, each with goal in its title. All Football mixes several
        // feeds: its first page of 50 includes a World article.
        DownloadListFragment goals = open(activity, "Goals");
        assertEquals(15, rows(goals));
        for (FeedItem item : goals.feedAdapter.getItems()) {
            assertTrue(item == null || item.getTitle().toLowerCase().contains("goal"));
        }
        DownloadListFragment group = open(activity, "All Football");
        assertEquals(50, rows(group));
        assertTrue(group.feedAdapter.getItems().stream().anyMatch(i -> i != null && "Cup draw pairs old rivals".equals(i.getTitle())));
        // Go to channel on a row of the group list opens the list of that item's own module, which
        // is module 2.
        menu(group, 1, R.string.goto_channel);
        until(() -> shown(activity) != group);
        assertEquals(Long.valueOf(2), shown(activity).moduleId);
    }

    @Test
    public void tappingAnArticleOpensItsLink() {
        app.feedManager.refreshAll(true);
        DownloadListFragment f = open(activity, "Sport");
        // Tapping row 1 starts an ACTION_VIEW intent for the first Sport article's link, with
        // FLAG_ACTIVITY_NEW_TASK set.
        f.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8765/news/sport/1.html", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
