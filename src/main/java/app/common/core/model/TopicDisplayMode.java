package app.common.core.model;

/** Which topics a topic list shows. */
public enum TopicDisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
