package app.download.core.type;

/** What an article list shows. */
public enum DisplayType {
    Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
}
