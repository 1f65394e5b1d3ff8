package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import java.util.HashMap;
import java.util.Map;

/** The downloads of media files, one record per media URL. Fetching the files is issue 4's part; none is started yet. */
public class DownloadTracker {
    private final Map<Uri, Download> downloads = new HashMap<>();

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** The download of this media URL, or null. */
    public Download getDownload(String mediaUrl) {
        return mediaUrl == null ? null : downloads.get(Uri.parse(mediaUrl));
    }

    /** Starts downloading the media (issue 4). */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
    }
}
