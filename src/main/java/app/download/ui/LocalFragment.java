/*
 * Shows the download folder's subfolders as a two-column grid, and tapping one replaces the grid
 * with a linear list of that subfolder's files. openFolder selects the mode: onResume and Back
 * rebuild from it, and folder taps count only while it is null. showFolders scans the disk and
 * database on a BackgroundTask, then fills the grid on the main thread. Files are deleted from a
 * popup on each file row.
 */
package app.download.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.world.football.news.latest.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.enums.ThumbnailSize;
import app.download.base.BackKeyHandler;
import app.helper.BackgroundTask;
import app.ui.list.FileListAdapter;
import app.ui.list.MediaFolderAdapter;

/** The "Local" tab: the download folders (one per feed) as tiles; a tapped folder lists its files, which Delete removes. */
public class LocalFragment extends Fragment implements BackKeyHandler {
    public ApplicationContext appContext;
    public RecyclerView recyclerView;
    public TextView emptyView;
    /**
     * Indexed like the grid's rows, so a tapped position maps straight to its directory; the list
     * is replaced as a whole when a scan finishes.
     */
    public List<File> folders = new ArrayList<>();
    public MediaFolderAdapter folderAdapter;
    public FileListAdapter fileAdapter;
    /** The folder whose files are listed; null while the folders are shown. */
    public File openFolder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        recyclerView = view.findViewById(R.id.local_recycler);
        emptyView = view.findViewById(R.id.empty);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((rv, position, v) -> {
            // In file mode the tap is ignored here, because the file adapter's own click listener
            // handles it.
            if (openFolder == null) {
                showFiles(folders.get(position));
            }
        });
    }

    /** Shown again: the folders or files as they are now. */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCurrentFragment(this);
        if (openFolder == null) {
            showFolders();
        } else {
            showFiles(openFolder);
        }
    }

    /** Back from a folder's files goes to the folders. */
    @Override
    public boolean onBackPressed() {
        if (openFolder == null) {
            return false;
        }
        showFolders();
        return true;
    }

    /** Lists the download folders, each with its file count and its feed's image. */
    public void showFolders() {
        // Cleared before the scan starts, so onPostExecute can tell whether the user opened a
        // folder while the scan ran.
        openFolder = null;
        new BackgroundTask<Void, Void, List<MediaStoreItem>>() {
            // Filled on the worker thread and read only in onPostExecute, in the same order as the
            // returned items.
            private final List<File> found = new ArrayList<>();

            @Override
            public List<MediaStoreItem> doInBackground(Void... params) {
                List<MediaStoreItem> items = new ArrayList<>();
                File[] dirs = ExoDownLoadManger.getSingle().getExoDownloadTracker().getFolder().listFiles(File::isDirectory);
                List<Feed> feeds = appContext.db.getAllFeeds();
                // listFiles returns null when the folder cannot be listed, which yields no tiles;
                // sorting keeps the tile order the same between scans.
                for (File dir : dirs == null ? new File[0] : sorted(dirs)) {
                    File[] files = sorted(dir.listFiles(File::isFile));
                    MediaStoreItem item = new MediaStoreItem();
                    item.viewType = 1;
                    item.mediaType = "Local.Folder";
                    item.name = dir.getName();
                    item.count = files.length;
                    // The tile's path is its first file in sorted order, or the directory itself
                    // when the folder is empty (count 0).
                    item.path = (files.length > 0 ? files[0] : dir).getPath();
                    // Matching is by directory name equal to feed title; the loop does not stop,
                    // so with duplicate titles the last matching feed sets the image.
                    for (Feed feed : feeds) {
                        if (dir.getName().equals(feed.getTitle())) {
                            List<String> urls = appContext.getThumbnailUrls(appContext.db.getModule(feed.getModuleId()), feed, ThumbnailSize.Small);
                            item.thumbnailUri = urls.isEmpty() ? null : urls.get(0);
                        }
                    }
                    items.add(item);
                    found.add(dir);
                }
                return items;
            }

            @Override
            public void onPostExecute(List<MediaStoreItem> items) {
                // Skipped when the view is gone or a folder was opened meanwhile, so a late scan
                // never overwrites the file list.
                if (getView() == null || openFolder != null) {
                    return;
                }
                folders = found;
                folderAdapter = new MediaFolderAdapter(appContext, items, R.layout.media_folder_item);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setAdapter(folderAdapter);
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }

    /** Lists a folder's files; a file's context button offers Delete. */
    public void showFiles(File folder) {
        openFolder = folder;
        // Copied into an ArrayList, which, unlike the fixed-size Arrays.asList view, allows
        // removal.
        fileAdapter = new FileListAdapter(appContext, new ArrayList<>(Arrays.asList(sorted(folder.listFiles(File::isFile)))),
                R.layout.file_list_item);
        fileAdapter.setOnItemClickListener((position, v) -> {
            final File file = fileAdapter.getItem(position);
            PopupMenu menu = new PopupMenu(getContext(), v);
            menu.getMenu().add(R.string.delete);
            menu.setOnMenuItemClickListener(item -> {
                // If File.delete fails the row stays, and the popup still reports the click as
                // handled.
                if (file.delete()) {
                    fileAdapter.removeFile(file);
                }
                return true;
            });
            menu.show();
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(fileAdapter);
        emptyView.setVisibility(fileAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sorts in place by File's pathname ordering and returns the same array; null, as from a
     * failed listFiles, becomes an empty array, so callers never get null.
     */
    private static File[] sorted(File[] files) {
        File[] list = files == null ? new File[0] : files;
        Arrays.sort(list);
        return list;
    }
}
