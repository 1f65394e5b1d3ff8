package app.common.core.model;

/** Screens the screen tracker records. */
public enum ScreenName {
    FeedArticleView
}
