package com.appyet.exoplayer;

/** Holds the app's download tracker. */
public class ExoDownLoadManger {
    private static final ExoDownLoadManger SINGLE = new ExoDownLoadManger();
    private final DownloadTracker downloadTracker = new DownloadTracker();

    public static ExoDownLoadManger getSingle() {
        return SINGLE;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
