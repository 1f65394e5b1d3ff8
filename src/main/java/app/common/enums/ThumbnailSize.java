package app.common.enums;

/** Where a thumbnail is shown. */
public enum ThumbnailSize {
    Launcher, Small
}
