// DownloadRequest: stand-in for ExoPlayer's offline.DownloadRequest (ExoPlayer is not served here); written for this project.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

/** What to download: an id and the media's address. */
public final class DownloadRequest {
    public final String id;
    public final Uri uri;

    public DownloadRequest(String id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }
}
