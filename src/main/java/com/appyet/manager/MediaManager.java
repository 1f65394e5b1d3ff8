package com.appyet.manager;

import com.appyet.data.FeedItem;

/** The downloads of podcast items: remove, resume, pause (issue 4; no download is started yet, so there is nothing to act on). */
public class MediaManager {
    public void removeDownload(FeedItem item) {
    }

    public void resumeDownload(FeedItem item) {
    }

    public void pauseDownload(FeedItem item) {
    }
}
