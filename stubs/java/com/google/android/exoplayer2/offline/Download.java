// Download: stand-in for ExoPlayer's offline.Download (ExoPlayer is not served here); written for this project.
package com.google.android.exoplayer2.offline;

/** The state of one download. */
public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    public final int state;
    private final float percentDownloaded;

    public Download(DownloadRequest request, int state, float percentDownloaded) {
        this.request = request;
        this.state = state;
        this.percentDownloaded = percentDownloaded;
    }

    public float getPercentDownloaded() {
        return percentDownloaded;
    }
}
