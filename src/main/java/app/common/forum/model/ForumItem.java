package app.common.forum.model;

import java.util.Date;

/** A row of a topic list: a forum or a topic. */
public class ForumItem {
    /** The ordinal is the list's view type: keep Forum 0 and Topic 1. */
    public enum ForumItemType { Forum, Topic }

    public ForumItemType type;
    public String forumId, topicId, title, name, authorName, username, displayName, summary, avatarUrl;
    public String forumTitle, forumName, lastPostAuthor, lastPostId, threadId;
    public boolean unread, sticky, announcement, closed, hidden, subscribed, locked, hasFlag;
    public int replyCount, viewCount, likeCount;
    public Date lastPostDate, createDate;
}
