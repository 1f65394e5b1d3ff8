/*
 * Robolectric tests that drive MainActivity's home grid of module tiles and check what it shows.
 * Each test first seeds the app database or metadata, then calls start(). It then acts through the
 * toolbar menu, tile long-press sheets, dialogs, the search view, the drawer or a broadcast, and
 * checks tile titles, badges, stored settings and drawer entries. Every helper reads the activity
 * field that start() sets, so helpers must run after start(). Tests that check persistence finish
 * the activity and call start() again to replace it.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static com.appyet.AppTestSupport.find;
import static com.appyet.AppTestSupport.settle;
import static com.appyet.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.world.football.news.latest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.download.ui.DownloadFragment;
import app.download.ui.ThumbData;
import app.ui.list.ThumbAdapter;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Set only by start(). Every helper dereferences it, so calling one before start() throws a
     * NullPointerException.
     */
    private MainActivity activity;

    private MainActivity start() throws InterruptedException {
        // setup() takes the activity through create, start and resume. start() then blocks in
        // waitFor until the grid's adapter holds more than two items, so tests only inspect a
        // populated grid.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> adapter() != null && adapter().getItemCount() > 2);
        return activity;
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.home_recycler);
    }

    private ThumbAdapter adapter() {
        RecyclerView rv = recycler();
        // Gives null while home_recycler is not in the activity, as when the downloads fragment
        // shows. This is why later waitFor conditions test adapter() != null before using it.
        return rv == null ? null : (ThumbAdapter) rv.getAdapter();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Divider items are skipped, so titles() holds only named tiles. position() still counts
        // dividers, because it walks every adapter position.
        for (ThumbData.ThumbItem item : adapter().items) {
            if (!item.isDivider) {
                titles.add(item.title);
            }
        }
        return titles;
    }

    private int position(String title) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (title.equals(adapter().getItem(i).title)) {
                return i;
            }
        }
        // A missing tile fails the test with its title instead of yielding a position that the
        // holder lookup would turn into null.
        throw new AssertionError(title + " not shown");
    }

    private String badge(String title) {
        RecyclerView rv = recycler();
        // findViewHolderForAdapterPosition only finds laid-out holders, so the recycler is
        // measured and laid out at a fixed 720x2000 first. A null badge text means the tile shows
        // no badge.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        return ((ThumbAdapter.ThumbViewHolder) rv.findViewHolderForAdapterPosition(position(title))).badge.getBadgeText();
    }

    private static void addUnread(long feedId, String title) {
        // Inserts a row with only FeedId and Title. The tests count such rows as unread for that
        // feed's tiles.
        app().db.getWritableDatabase().execSQL("INSERT INTO FeedItem (FeedId, Title) VALUES (?, ?)", new Object[]{feedId, title});
    }

    private void option(int id) {
        // Idles the main looper, despite its name, so that pending posts run before the toolbar
        // menu is read.
        shadowOf();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Dispatches the item the way the framework does for an options-panel choice.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    private void shadowOf() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Long-presses a tile and picks the entry of the bottom-sheet menu; returns the entries offered. */
    private List<String> longPress(String title, String entry) throws InterruptedException {
        // The looper is idled after the long click so the sheet's dialog is showing before its
        // decor view is searched. Entries are read before any click, so they list what the sheet
        // offered. With a null entry the sheet stays open for the caller to dismiss.
        recycler().findViewHolderForAdapterPosition(position(title)).itemView.performLongClick();
        shadowOf();
        MenuSheetView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), MenuSheetView.class);
        List<String> entries = AppTestSupport.titles(sheet.getMenu());
        if (entry != null) {
            clickText(sheet, entry);
            settle();
        }
        return entries;
    }

    private static void clickText(View root, String text) {
        // contentEquals compares characters across CharSequence types. The walk does not stop at a
        // match, so every TextView with that text is clicked.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    @Test
    public void startsOnHomeWithOneTilePerSubscribedModuleAndUnreadBadges() throws Exception {
        // Two rows on feed 1 give "2" on Sport and All Football, and the second title also gives
        // Goals "1", as the asserts below trace.
        addUnread(1, "a");
        addUnread(1, "late goal");
        start();
        // This is the load order, with eight named tiles.
        assertEquals(List.of("Forum", "Sport", "World", "Podcast", "Cricket", "All Football", "Goals", "Explore"), titles());
        assertEquals("2", badge("Sport"));
        assertEquals("1", badge("Goals"));
        assertEquals("2", badge("All Football"));
        // No row was added for feed 2, which markReadClearsTheTilesBadge shows feeding World, so
        // World has no badge.
        assertNull(badge("World"));
        assertEquals(List.of("http://localhost:8765/images/sport.png"), adapter().getItem(position("Sport")).thumbUrls);
    }

    @Test
    public void sortDialogPutsUnreadFeedsFirst() throws Exception {
        addUnread(3, "episode");
        start();
        option(R.id.menu_sortby);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list position 1, the second sort choice, which is stored as getSortBy() == 1. Only
        // feed 3 has unread items, so Podcast moves from index 3 to index 1, behind Forum.
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> titles().get(1).equals("Podcast"));
        assertEquals(List.of("Forum", "Podcast", "Sport", "World", "Cricket", "All Football", "Goals", "Explore"), titles());
        assertEquals(1, app().settings.getSortBy());
    }

    @Test
    public void layoutToggleSwitchesBetweenSquareAndCircleTiles() throws Exception {
        start();
        assertEquals(R.layout.home_list_item_square, adapter().layoutRes);
        option(R.id.menu_layout);
        // The adapter is checked for null again because the condition is polled while the grid is
        // switching layouts.
        waitFor(() -> adapter() != null && adapter().layoutRes == R.layout.home_list_item_circle);
        assertEquals(1, app().settings.getLayoutMode());
        RecyclerView rv = recycler();
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        ThumbAdapter.ThumbViewHolder holder = (ThumbAdapter.ThumbViewHolder) rv.findViewHolderForAdapterPosition(1);
        // Circle layout is proven by the holder at position 1 having a Fresco hierarchy that
        // rounds as a circle.
        assertTrue(holder.thumbView.getHierarchy().getRoundingParams().getRoundAsCircle());
    }

    @Test
    public void searchFiltersTilesByTitleAndClearingRestoresThem() throws Exception {
        start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Submit is false, so only the text-change path filters. "WOR" leaves just World, which
        // shows the match ignores case. The empty query brings back all eight tiles.
        search.setQuery("WOR", false);
        assertEquals(List.of("World"), titles());
        search.setQuery("", false);
        assertEquals(8, titles().size());
    }

    @Test
    public void markReadClearsTheTilesBadge() throws Exception {
        addUnread(2, "news");
        start();
        assertEquals("1", badge("World"));
        longPress("World", "Mark read");
        // The badge is polled rather than asserted once, so the check waits until the mark-read
        // change reaches the grid.
        waitFor(() -> badge("World") == null);
    }

    @Test
    public void stickyOnTopMovesTheTileFirstAndRemoveFromTopMovesItBack() throws Exception {
        start();
        // The entries come from before the click, so they include the choice just made.
        assertTrue(longPress("Goals", "Sticky on top").contains("Sticky on top"));
        waitFor(() -> titles().get(0).equals("Goals"));
        List<String> entries = longPress("Goals", "Remove from top");
        // After sticking, the same tile offers "Remove from top" in place of "Sticky on top".
        // Unsticking puts Forum back at index 0.
        assertFalse(entries.contains("Sticky on top"));
        waitFor(() -> titles().get(0).equals("Forum"));
    }

    @Test
    public void unsubscribeAsksThenRemovesTheTileForGood() throws Exception {
        start();
        longPress("Sport", "Unsubscribe");
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Unsubscribe only acts after the SweetAlert confirm button is pressed.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> !titles().contains("Sport"));
        // Finishing and restarting rebuilds the grid from stored state, which proves the
        // unsubscribe persisted.
        activity.finish();
        start();
        assertFalse(titles().contains("Sport"));
    }

    private List<String> drawerTitles() {
        return AppTestSupport.titles(((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu());
    }

    @Test
    public void drawerListsTheModulesOpensDownloadsAndDropsAnUnsubscribedModule() throws Exception {
        start();
        // Clicks the ImageButton that find locates in the toolbar, then waits until the drawer
        // reports open at the start edge.
        find(activity.findViewById(R.id.toolbar), ImageButton.class).performClick();
        AppTestSupport.waitDrawn(activity, () -> ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The drawer lists Home and Downloads as well as the modules, in an order that differs
        // from the grid's.
        assertEquals(List.of("Home", "Sport", "World", "Podcast", "Goals", "All Football", "Forum", "Downloads", "Explore", "Cricket"), drawerTitles());
        AppTestSupport.tapDrawerEntry(activity, "Downloads");
        // The waits run in order: first the DownloadFragment fills the content frame, then its tab
        // layout reaches two tabs.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof DownloadFragment);
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(List.of("Podcasts", "Local"), List.of(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString()));
        AppTestSupport.tapDrawerEntry(activity, "Home");
        // Returning Home rebuilds the grid, so the wait covers both a fresh adapter and the Sport
        // tile.
        waitFor(() -> adapter() != null && titles().contains("Sport"));
        longPress("Sport", "Unsubscribe");
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> !drawerTitles().contains("Sport"));
        activity.finish();
        start();
        // After a restart the drawer still lacks Sport, and every other entry keeps its place.
        assertEquals(List.of("Home", "World", "Podcast", "Goals", "All Football", "Forum", "Downloads", "Explore", "Cricket"), drawerTitles());
    }

    @Test
    public void markAllReadConfirmedClearsEveryBadge() throws Exception {
        addUnread(1, "a");
        addUnread(2, "b");
        start();
        option(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> badge("Sport") == null && badge("World") == null && badge("All Football") == null);
    }

    @Test
    public void refreshBroadcastReloadsTheGrid() throws Exception {
        start();
        // The row added after start() changes nothing until the grid reloads.
        assertNull(badge("Sport"));
        addUnread(1, "fresh");
        // Sends the app's refresh action with forced set to true. The Sport badge becomes "1" only
        // after this broadcast.
        activity.sendBroadcast(new Intent(app().refreshAction).putExtra("forced", true));
        waitFor(() -> "1".equals(badge("Sport")));
    }

    @Test
    public void menuOffersOnlyWhatAppliesToTheTile() throws Exception {
        // Subscribes module 10, which supplies the Tennis tile long-pressed below. Feed 1 gets one
        // unread row so Sport offers "Mark read".
        app().db.setSubscribed(10L, true);
        addUnread(1, "a");
        start();
        List<String> sport = longPress("Sport", null);
        assertEquals(List.of("Mark read", "Sticky on top", "Unsubscribe"), sport);
        // Closes the sheet that was opened with a null entry before the next long press opens
        // another.
        ShadowDialog.getLatestDialog().dismiss();
        // an explorable module is left to Explore, and a tile without unread items has nothing to mark
        assertEquals(List.of("Sticky on top"), longPress("Tennis", null));
    }

    @Test
    public void dividersAndLauncherVisibilityShapeTheGrid() throws Exception {
        // Adds a Divider module with an empty name and ModuleId 20 at SortOrder 99. Hiding World
        // from the launcher and setting NavigationMode are both done before start() loads the
        // grid.
        app().db.getWritableDatabase().execSQL("INSERT INTO Module (ModuleId, Name, Type, SortOrder) VALUES (20, '', 'Divider', 99)");
        app().db.getWritableDatabase().execSQL("UPDATE Module SET IsHomeLauncherVisible = 0 WHERE Name = ?", new Object[]{"World"});
        app().metadata.MetadataSetting.NavigationMode = "T";
        start();
        assertFalse(titles().contains("World"));
        assertTrue(adapter().getItem(adapter().getItemCount() - 2).isDivider);
        // The divider sits second to last, and its item id equals its ModuleId, 20.
        assertEquals(20L, adapter().getItemId(adapter().getItemCount() - 2));
    }
}
