package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;

/** Holds the app's download tracker; the application sets up its one instance. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(ApplicationContext appContext) {
        downloadTracker = new DownloadTracker(appContext);
    }

    public static void setup(ApplicationContext appContext) {
        single = new ExoDownLoadManger(appContext);
    }

    /** The instance, or null before the application set it up. */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
