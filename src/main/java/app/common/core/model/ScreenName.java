package app.common.core.model;

/** Screens the screen tracker names. */
public enum ScreenName {
    FeedArticleView,
    Download
}
