/*
 * Drives podcast downloads through the Podcast list's item menu, the Downloads screen's tabs and
 * the file adapter. It checks ExoPlayer Download records through the tracker of the
 * ExoDownLoadManger singleton. A test usually refreshes Podcast, starts one or two downloads and
 * polls state() or the row views with until. It then checks the files written under
 * filesDir/downloads/Podcast.
 */
package app.download.ui;

import static app.download.ui.Lists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.AppTestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.tabs.TabLayout;
import com.world.football.news.latest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.common.util.DateUtils2;
import app.ui.list.FeedItemAdapter;
import app.ui.list.FileListAdapter;
import app.ui.list.MediaFolderAdapter;

/** The download jobs, driven through MainActivity, and the download tracker's rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Media of row 1 in the Podcast list as shown, and the download most tests use.
     */
    private static final String EPISODE3 = "http://localhost:8765/media/episode3.mp3";
    private final MainActivity activity = start();
    private final ApplicationContext app = app();

    private static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /**
     * -1 is not an ExoPlayer download state, so it marks a URL the tracker holds no record for.
     */
    private static int state(String url) {
        Download d = tracker().getDownload(url);
        return d == null ? -1 : d.state;
    }

    /**
     * Downloads are stored in a folder named after the feed, for example
     * filesDir/downloads/Podcast/episode3.mp3.
     */
    private File file(String name) {
        return new File(app.getFilesDir(), "downloads/Podcast/" + name);
    }

    /** The Podcast list, refreshed from the stand-in server. */
    private DownloadListFragment podcasts() {
        DownloadListFragment f = open(activity, "Podcast");
        f.onRefresh();
        until(() -> rows(f) == 3);
        return f;
    }

    /** The list position of the item whose media file has this name. */
    private static int at(DownloadListFragment f, String media) {
        // Walks up from position 0, skipping null entries, until a media URL ends with the name,
        // so it needs a matching row to exist.
        int i = 0;
        while (f.feedAdapter.getItem(i) == null || !f.feedAdapter.getItem(i).getMediaUrl().endsWith(media)) {
            i++;
        }
        return i;
    }

    private static FeedItemAdapter.FeedItemViewHolder row(DownloadListFragment f, int position) {
        return (FeedItemAdapter.FeedItemViewHolder) f.recyclerView.findViewHolderForAdapterPosition(position);
    }

    /** Opens the Downloads screen from the drawer; its page of this type, once shown. */
    private <T extends Fragment> T downloads(Class<T> type, int tab) throws InterruptedException {
        // The tab is selected only once the Downloads screen is in place. The page is then looked
        // up among that screen's child fragments, waiting until one of the wanted type appears.
        AppTestSupport.tapDrawerEntry(activity, "Downloads");
        until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof DownloadFragment);
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(tab).select();
        DownloadFragment screen = (DownloadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        until(() -> screen.getChildFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(screen.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    @Test
    public void downloadFromTheItemMenuShowsProgressThenDoneAndStoresTheFileInTheFeedFolder() {
        DownloadListFragment f = podcasts();
        assertEquals(EPISODE3, f.feedAdapter.getItem(1).getMediaUrl());
        // Starting a download shows a Downloading: message with the item's title. Row 1 then shows
        // a progress bar, which gives way to the download marker once the record completes at 100
        // percent with a 400-byte file.
        menu(f, 1, R.string.download);
        assertNotNull(Lists.find(activity.findViewById(R.id.main_coordinator_layout), "Downloading: Episode 3: The title race"));
        until(() -> row(f, 1).downloadProgress.getVisibility() == View.VISIBLE && row(f, 1).downloadProgress.getProgress() > 0);
        assertEquals(Download.STATE_DOWNLOADING, state(EPISODE3));
        until(() -> row(f, 1).downloadWrap.getVisibility() == View.VISIBLE && row(f, 1).downloadProgress.getVisibility() == View.GONE);
        assertEquals(Download.STATE_COMPLETED, state(EPISODE3));
        assertEquals(100f, tracker().getDownload(EPISODE3).getPercentDownloaded(), 0f);
        assertEquals(400, file("episode3.mp3").length());
    }

    /** The titles the item's menu offers. */
    private static List<String> entries(DownloadListFragment f, int position) {
        // The menu opens in a bottom-sheet dialog. Its titles are read from the MenuSheetView, and
        // the dialog is dismissed so the next menu call finds none open.
        f.showItemMenu(position);
        idle(50);
        List<String> titles = AppTestSupport.titles(AppTestSupport.find(dialog().getWindow().getDecorView(), MenuSheetView.class).getMenu());
        dialog().dismiss();
        return titles;
    }

    @Test
    public void itemMenuOffersOnlyTheDownloadActionsThatApply() {
        DownloadListFragment f = podcasts();
        // Before a download the menu ends with Download. While downloading, Pause download and
        // Remove download take its place.
        assertEquals(List.of("Star / unstar", "Mark read / unread", "Mark played / not played", "Delete", "Download"), entries(f, 1));
        menu(f, 1, R.string.download);
        until(() -> state(EPISODE3) == Download.STATE_DOWNLOADING);
        assertEquals(List.of("Star / unstar", "Mark read / unread", "Mark played / not played", "Delete", "Pause download", "Remove download"),
                entries(f, 1));
    }

    @Test
    public void pauseResumeAndRemoveFromTheItemMenu() {
        DownloadListFragment f = podcasts();
        menu(f, 1, R.string.download);
        until(() -> state(EPISODE3) == Download.STATE_DOWNLOADING);
        // Pause takes effect at once: the state is STOPPED immediately and still after idling 1500
        // ms, with the file below its full 400 bytes.
        menu(f, 1, R.string.pause_download);
        assertEquals(Download.STATE_STOPPED, state(EPISODE3));
        idle(1500);
        assertEquals(Download.STATE_STOPPED, state(EPISODE3));
        assertTrue(file("episode3.mp3").length() < 400);
        menu(f, 1, R.string.resume_download);
        until(() -> state(EPISODE3) == Download.STATE_COMPLETED);
        assertEquals(400, file("episode3.mp3").length());
        until(() -> row(f, 1).downloadWrap.getVisibility() == View.VISIBLE);
        // Remove drops the tracker record and the file, after which the row's download marker
        // hides.
        menu(f, 1, R.string.remove_download);
        assertNull(tracker().getDownload(EPISODE3));
        assertFalse(file("episode3.mp3").exists());
        until(() -> row(f, 1).downloadWrap.getVisibility() == View.GONE);
    }

    @Test
    public void downloadsScreenHasThePodcastsTabListingTheDownloadsAndTheLocalTab() throws Exception {
        DownloadListFragment f = podcasts();
        // downloadItem is called directly here, not through the menu, and at() finds the episode's
        // row.
        f.downloadItem(at(f, "episode2.mp3"));
        until(() -> state("http://localhost:8765/media/episode2.mp3") == Download.STATE_COMPLETED);
        DownloadListFragment list = downloads(DownloadListFragment.class, 0);
        until(() -> list.feedAdapter != null && list.loadItemsTask == null);
        // With podcast downloads allowed, the screen has a Podcasts and a Local tab. The Podcasts
        // page lists just the one downloaded episode.
        assertEquals("Download", activity.getSupportActionBar().getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Podcasts", tabs.getTabAt(0).getText().toString());
        assertEquals("Local", tabs.getTabAt(1).getText().toString());
        assertEquals(1, rows(list));
        assertEquals("Episode 2: Goal of the month", list.feedAdapter.getItem(1).getTitle());

        // Turning off podcast downloads leaves only Local, which then sits at tab 0.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        downloads(LocalFragment.class, 0);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Local", tabs.getTabAt(0).getText().toString());
        // Popping every back-stack entry returns to Home, where the tab strip is gone.
        while (activity.getSupportFragmentManager().popBackStackImmediate()) {
            // back to Home, which shows no tabs
        }
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void localTabListsFoldersWithCountsAndAFoldersFilesWhichDeleteRemoves() throws Exception {
        DownloadListFragment f = podcasts();
        // Two finished downloads make one Podcast folder with a count of 2. Opening it lists both
        // files, episode2 first, with its size in bytes and its date formatted by DateUtils2.
        f.downloadItem(1);
        f.downloadItem(at(f, "episode2.mp3"));
        until(() -> tracker().getDownloads().values().stream().allMatch(d -> d.state == Download.STATE_COMPLETED));
        LocalFragment local = downloads(LocalFragment.class, 1);
        until(() -> local.folderAdapter != null);
        idle(100);
        MediaFolderAdapter.FolderItemHolder folder = (MediaFolderAdapter.FolderItemHolder) local.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(1, local.folderAdapter.getItemCount());
        assertEquals("Podcast", folder.fileName.getText().toString());
        assertEquals("2", folder.folderCount.getText().toString());

        folder.itemView.performClick();
        idle(100);
        assertEquals(2, local.fileAdapter.getItemCount());
        FileListAdapter.FileViewHolder first = (FileListAdapter.FileViewHolder) local.recyclerView.findViewHolderForAdapterPosition(0);
        File episode2 = file("episode2.mp3");
        assertEquals("episode2.mp3", first.titleView.getText().toString());
        assertEquals("400 bytes", first.sizeView.getText().toString());
        assertEquals(DateUtils2.formatDate(app, new Date(episode2.lastModified()), null), first.modifiedView.getText().toString());

        // The popup's first entry deletes the file from disk and from the adapter. Going back
        // returns to the folder list, where the count now reads 1.
        first.contextView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Delete", popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals(1, local.fileAdapter.getItemCount());
        assertEquals("episode3.mp3", local.fileAdapter.getItem(0).getName());
        assertFalse(episode2.exists());

        activity.onBackPressed();
        until(() -> local.openFolder == null && local.recyclerView.getAdapter() == local.folderAdapter);
        assertEquals(1, local.folderAdapter.getItem(0).count);
    }

    @Test
    public void aDownloadThatCannotBeFetchedFailsAndRecordsSurviveARestart() {
        // Records are created straight through the tracker: one to a refused port, one to
        // missing.mp3, and one paused right away.
        tracker().download(null, "1", "Unreachable", "http://127.0.0.1:1/a.mp3", "mp4", null);
        tracker().download(null, "2", "Missing", "http://localhost:8765/media/missing.mp3", "mp4", null);
        tracker().download(null, "3", "Paused", EPISODE3, "mp4", null);
        tracker().pause(EPISODE3);
        until(() -> state("http://127.0.0.1:1/a.mp3") == Download.STATE_FAILED
                && state("http://localhost:8765/media/missing.mp3") == Download.STATE_FAILED);

        // Setting up the manager again must restore all three states and the request id "3"; the
        // paused download then still completes on resume.
        ExoDownLoadManger.setup(app);
        assertEquals(Arrays.asList(Download.STATE_FAILED, Download.STATE_FAILED, Download.STATE_STOPPED),
                Arrays.asList(state("http://127.0.0.1:1/a.mp3"), state("http://localhost:8765/media/missing.mp3"), state(EPISODE3)));
        assertEquals("3", tracker().getDownload(EPISODE3).request.id);
        tracker().resume(EPISODE3);
        until(() -> state(EPISODE3) == Download.STATE_COMPLETED);
    }

    @Test
    public void fileRowsShowSizesInTheirUnitAndOnlyGenericFilesKeepTheTint() throws Exception {
        // The files are filled with zero bytes. 1536 bytes shows as 1.5 KB and 3 * 1024 * 1024 as
        // 3 MB, so each unit is 1024 of the one below.
        File dir = new File(app.getFilesDir(), "rows");
        dir.mkdirs();
        File generic = new File(dir, "notes.bin"), audio = new File(dir, "song.mp3");
        try (FileOutputStream out = new FileOutputStream(generic)) {
            out.write(new byte[1536]);
        }
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        FileListAdapter adapter = new FileListAdapter(app, Arrays.asList(generic, audio), R.layout.file_list_item);
        FileListAdapter.FileViewHolder row = (FileListAdapter.FileViewHolder) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("1.5 KB", row.sizeView.getText().toString());
        // The same holder is rebound for position 1: the generic .bin row keeps an icon tint, and
        // the .mp3 row's tint is cleared.
        assertNotNull(row.iconView.getColorFilter());
        adapter.onBindViewHolder(row, 1);
        assertEquals("3 MB", row.sizeView.getText().toString());
        assertNull(row.iconView.getColorFilter());
    }
}
