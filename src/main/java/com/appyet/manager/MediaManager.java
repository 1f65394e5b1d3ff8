/*
 * Forwards each download action on a feed item to the shared download tracker, keyed by the item's
 * media URL; ExoDownLoadManger must be set up first, since getSingle returns null before that.
 */
package com.appyet.manager;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;

/** The downloads of podcast items: remove (the file too), resume, pause. */
public class MediaManager {
    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resume(item.getMediaUrl());
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pause(item.getMediaUrl());
    }
}
