/*
 * Holds one topic as a forum server's topic list describes it; ForumService fills forum, topic,
 * title, author, avatar, summary, counts, last-reply date and the unread, subscribed and closed
 * flags.
 */
package app.common.forum.model;

import java.util.Date;

/** One topic as the forum server lists it. */
public class TopicInfo {
    public String forumId, topicId, title, authorName, username, displayName, summary, avatarUrl;
    public String forumTitle, forumName, lastPostAuthor, lastPostId, threadId;
    public boolean sticky, announcement, closed, hidden, unread, subscribed, locked, hasFlag;
    public int replyCount, viewCount, likeCount;
    public Date lastPostDate, createDate;
}
