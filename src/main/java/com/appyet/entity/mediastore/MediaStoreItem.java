package com.appyet.entity.mediastore;

/** One row of the local media lists: a header (viewType 0), a media file or a folder of them. */
public class MediaStoreItem {
    public int viewType;
    public String name;
    /** "Local.Video", "Local.Audio", "Local.Folder" ... */
    public String mediaType;
    /** Length in seconds, null when unknown. */
    public Integer duration;
    /** The file (for a folder, the file that stands for it). */
    public String path;
    /** An image of the item, null when it has none. */
    public String thumbnailUri;
    /** The files in a folder. */
    public int count;
}
