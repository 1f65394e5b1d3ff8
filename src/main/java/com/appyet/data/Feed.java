/*
 * Holds one Feed row for the rest of the app: DatabaseHelper.getAllFeeds fills the stored columns
 * plus an unread count, while its item queries build a Feed carrying only the feed id.
 * insertFeedItems reads the id to attach new items and writes the title, image link and hash back
 * to the row.
 */
package com.appyet.data;

import java.util.List;

/** A row of the Feed table: one feed of a module, with its count of unread items. */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private String favIcon;
    private String hash;
    private FeedTypeEnum feedType;
    /**
     * Both display flags start true and have no setters, so every instance reports true.
     */
    private boolean isShowPublisher = true;
    private boolean isShowPubDate = true;
    private List<FeedItem> feedItems;
    /**
     * Computed by getAllFeeds from items neither read nor deleted; not a table column, so nothing
     * writes it back.
     */
    private int unreadCount;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getFavIcon() { return favIcon; }
    /** Hash of the feed document last stored; an unchanged document parses to NoChange. */
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public boolean getIsShowPublisher() { return isShowPublisher; }
    public boolean getIsShowPubDate() { return isShowPubDate; }
    /** The module's icon stands in for items without an image. */
    public boolean getIsModuleImageDefault() { return true; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
}
