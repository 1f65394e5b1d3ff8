/*
 * Carries one FeedItem row plus state that lives only in memory. DatabaseHelper.query fills the
 * stored columns, insertFeedItems writes the content fields and sets the generated id, and the
 * flag setters mirror updates made through setItem. compare and applyChange work as a pair on the
 * same four user-state fields: compare checks them against a reloaded copy, and applyChange copies
 * them over, leaving content and download fields as they are.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** A row of the FeedItem table: one article or episode of a feed. */
public class FeedItem {
    public enum FlagEnum { None, New }

    public enum ArticleStatusEnum { None, DownloadPending, DownloadCompleted }

    /** -2 = not looked up yet, -1 = no download, else the download's state. */
    public int DownloadState = -2;
    /**
     * These download and playback fields are not table columns; query builds a new object, so a
     * reloaded item has them at their defaults.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /**
     * Null until the row is stored or read; reloadFeedItems skips items whose id is null or
     * negative.
     */
    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String snippet;
    private Date pubDate;
    private String thumbnail;
    private String thumbnail1;
    private String thumbnail2;
    private String thumbnailMD5;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    /**
     * Stored in the EnclosurePosition column; null when no position was saved.
     */
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Neither flag nor article status is stored, so both start at None on every reloaded item.
     */
    private FlagEnum flag = FlagEnum.None;
    private ArticleStatusEnum articleStatus = ArticleStatusEnum.None;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getThumbnail1() { return thumbnail1; }
    public void setThumbnail1(String thumbnail1) { this.thumbnail1 = thumbnail1; }
    public String getThumbnail2() { return thumbnail2; }
    public void setThumbnail2(String thumbnail2) { this.thumbnail2 = thumbnail2; }
    public String getThumbnailMD5() { return thumbnailMD5; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    /** Length of the enclosure in seconds, null when unknown. */
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    /** The media a download or the player fetches: the enclosure. */
    public String getMediaUrl() { return enclosureLink; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }
    public ArticleStatusEnum getArticleStatus() { return articleStatus; }

    /** Whether the user's state shown for this item (read, star, position, deleted) equals the other's. */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // appContext is not used. Objects.equals treats two null positions as equal but null and 0
        // as different, so an item whose position went from unsaved to 0 compares unequal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes over the user's state from a fresher copy of this item. */
    public void applyChange(FeedItem other) {
        // Reads the other copy's private fields directly, which Java allows within the same class.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }
}
