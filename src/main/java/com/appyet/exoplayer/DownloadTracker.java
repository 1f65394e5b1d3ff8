package com.appyet.exoplayer;

import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.ErrorLogger;

/**
 * The downloads of media files, one record per media URL. A file is fetched over HTTP into the app's files folder
 * (downloads/FEED TITLE/), one at a time on a background thread; the records are kept in downloads.json.
 */
public class DownloadTracker {
    /** One download as it is stored. */
    static class Record {
        String id, url, path;
        volatile int state;
        volatile float percent;
    }

    private final ApplicationContext appContext;
    private final File folder, recordsFile;
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "download");
        t.setDaemon(true);
        return t;
    });

    /** Reads the stored records; downloads that were queued or running go on. */
    public DownloadTracker(ApplicationContext appContext) {
        this.appContext = appContext;
        folder = new File(appContext.getFilesDir(), "downloads");
        recordsFile = new File(appContext.getFilesDir(), "downloads.json");
        if (recordsFile.exists()) {
            try (Reader reader = new FileReader(recordsFile)) {
                List<Record> stored = new Gson().fromJson(reader, new TypeToken<List<Record>>() { }.getType());
                for (Record r : stored) {
                    records.put(r.url, r);
                    if (r.state == Download.STATE_QUEUED || r.state == Download.STATE_DOWNLOADING) {
                        start(r);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /** The folder that holds a folder of downloaded files per feed. */
    public File getFolder() {
        return folder;
    }

    public synchronized Map<Uri, Download> getDownloads() {
        Map<Uri, Download> downloads = new LinkedHashMap<>();
        for (Record r : records.values()) {
            downloads.put(Uri.parse(r.url), toDownload(r));
        }
        return downloads;
    }

    /** The download of this media URL, or null. */
    public synchronized Download getDownload(String mediaUrl) {
        Record r = mediaUrl == null ? null : records.get(mediaUrl);
        return r == null ? null : toDownload(r);
    }

    private static Download toDownload(Record r) {
        return new Download(new DownloadRequest(r.id, Uri.parse(r.url)), r.state, r.percent);
    }

    /** Queues the download of the media of the feed item with this id into its feed's folder. */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
        Record r = new Record();
        r.id = id;
        r.url = mediaUrl;
        String name = Uri.parse(mediaUrl).getLastPathSegment();
        r.path = new File(new File(folder, feedFolder(id)), name == null || name.isEmpty() ? id + "." + extension : name).getPath();
        synchronized (this) {
            records.put(mediaUrl, r);
        }
        start(r);
    }

    /** The folder name of the feed of an item: the feed's title, without characters a file name cannot hold. */
    private String feedFolder(String feedItemId) {
        try (Cursor c = appContext.db.getReadableDatabase().rawQuery(
                "SELECT f.Title FROM Feed f JOIN FeedItem i ON i.FeedId = f.FeedId WHERE i.FeedItemId = ?", new String[]{feedItemId})) {
            String title = c.moveToFirst() ? c.getString(0) : null;
            return title == null || title.trim().isEmpty() ? "Other" : title.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        }
    }

    /** Stops a running or queued download; the part fetched stays. */
    public void pause(String mediaUrl) {
        Record r = find(mediaUrl);
        if (r != null && r.state != Download.STATE_COMPLETED) {
            r.state = Download.STATE_STOPPED;
            save();
        }
    }

    /** Fetches a stopped or failed download again from its start. */
    public void resume(String mediaUrl) {
        Record r = find(mediaUrl);
        if (r != null && r.state != Download.STATE_COMPLETED) {
            Record again = new Record();
            again.id = r.id;
            again.url = r.url;
            again.path = r.path;
            synchronized (this) {
                records.put(r.url, again);
            }
            start(again);
        }
    }

    /** Forgets the download and deletes its file. */
    public void remove(String mediaUrl) {
        Record r;
        synchronized (this) {
            r = records.remove(mediaUrl);
        }
        if (r != null) {
            new File(r.path).delete();
            save();
        }
    }

    private synchronized Record find(String mediaUrl) {
        return mediaUrl == null ? null : records.get(mediaUrl);
    }

    private void start(Record r) {
        r.state = Download.STATE_QUEUED;
        save();
        executor.execute(() -> fetch(r));
    }

    /** Whether the record is still the one of its URL and in this state (not paused, removed or restarted). */
    private boolean current(Record r, int state) {
        return find(r.url) == r && r.state == state;
    }

    private void fetch(Record r) {
        if (!current(r, Download.STATE_QUEUED)) {
            return;
        }
        r.state = Download.STATE_DOWNLOADING;
        save();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(r.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + r.url);
            }
            long length = connection.getContentLengthLong(), done = 0;
            File file = new File(r.path);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (!current(r, Download.STATE_DOWNLOADING)) {
                        if (find(r.url) == null) {
                            file.delete(); // removed meanwhile
                        }
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    r.percent = length > 0 ? done * 100f / length : -1f;
                }
            }
            if (current(r, Download.STATE_DOWNLOADING)) {
                r.percent = 100f;
                r.state = Download.STATE_COMPLETED;
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            if (current(r, Download.STATE_DOWNLOADING)) {
                r.state = Download.STATE_FAILED;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            save();
        }
    }

    /** Writes the records to downloads.json. */
    private synchronized void save() {
        try (Writer writer = new FileWriter(recordsFile)) {
            new Gson().toJson(new ArrayList<>(records.values()), writer);
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
    }
}
