package com.appyet.manager;

import android.content.Intent;

import androidx.core.text.HtmlCompat;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.download.parser.feed.AtomFeedParser;
import app.download.parser.feed.ParseResult;
import app.download.parser.feed.RdfFeedParser;
import app.download.parser.feed.RssFeedParser;
import app.util.ErrorLogger;

/**
 * Refreshes feeds: fetches each over HTTP, parses it (RSS, else Atom, else RDF), stores the items
 * not stored yet and sends the refresh broadcast. Stored items keep their read and star state.
 */
public class FeedManager {
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private final ApplicationContext appContext;

    public FeedManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Refreshes the feeds of one module. */
    public void refreshModule(Long moduleId, boolean forced) {
        boolean changed = false;
        for (Feed feed : appContext.db.getAllFeeds()) {
            if (moduleId.equals(feed.getModuleId())) {
                changed |= refreshFeed(feed, forced) == ParseResult.Status.Success;
            }
        }
        broadcast(moduleId, forced || changed);
    }

    /** Refreshes the feeds of every subscribed module. */
    public void refreshAll(boolean forced) {
        Set<Long> subscribed = new HashSet<>();
        for (Module m : appContext.db.getAllModules()) {
            subscribed.add(m.getModuleId());
        }
        boolean changed = false;
        for (Feed feed : appContext.db.getAllFeeds()) {
            if (subscribed.contains(feed.getModuleId())) {
                changed |= refreshFeed(feed, forced) == ParseResult.Status.Success;
            }
        }
        broadcast(null, forced || changed);
    }

    /** Fetches, parses and stores one feed; forced parses it even when the document is unchanged. */
    public ParseResult.Status refreshFeed(Feed feed, boolean forced) {
        if (forced) {
            feed.setHash(null);
        }
        ParseResult result = parse(feed);
        if (result.getStatus() == ParseResult.Status.Success) {
            for (FeedItem item : feed.getFeedItems()) {
                initFeedItem(feed, item);
            }
            processFeedItems(feed.getFeedItems(), true);
        }
        return result.getStatus();
    }

    /** Parses the feed's link as RSS, else as Atom, else as RDF. */
    public ParseResult parse(Feed feed) {
        ParseResult result = new RssFeedParser(appContext).parse(feed);
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomFeedParser(appContext).parse(feed);
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfFeedParser(appContext).parse(feed);
        }
        return result;
    }

    /** Ties a parsed item to its feed and fills what the feed left out: guid (the link) and date (now). */
    public void initFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getGuid() == null) {
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
    }

    /**
     * Derives each item's snippet (its text without markup, at most 200 characters) and thumbnails
     * (the pictures of its text: the first one unless the feed named one, the next two for three-
     * picture rows), newest first; with store, keeps the new ones in the database.
     */
    public void processFeedItems(List<FeedItem> items, boolean store) {
        for (FeedItem item : items) {
            String html = item.getDescription() == null ? "" : item.getDescription();
            String text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                    .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
            item.setSnippet(text.length() > 200 ? text.substring(0, 200) : text);
            List<String> images = new ArrayList<>();
            for (Matcher m = IMG.matcher(html); m.find(); ) {
                images.add(m.group(1));
            }
            if (item.getThumbnail() == null && item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
                item.setThumbnail(item.getEnclosureLink());
            }
            if (item.getThumbnail() == null && !images.isEmpty()) {
                item.setThumbnail(images.remove(0));
            } else if (item.getThumbnail() != null) {
                images.remove(item.getThumbnail());
            }
            if (images.size() >= 2) {
                item.setThumbnail1(images.get(0));
                item.setThumbnail2(images.get(1));
            }
            item.setFlag(FeedItem.FlagEnum.New);
        }
        Collections.sort(items, (a, b) -> b.getPubDate().compareTo(a.getPubDate()));
        if (store && !items.isEmpty()) {
            try {
                appContext.db.insertFeedItems(items.get(0).getFeed(), items);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /** The refresh broadcast: lists reload, and Home with its unread badges when forced (asked for, or feeds changed). */
    private void broadcast(Long moduleId, boolean forced) {
        Intent intent = new Intent(appContext.refreshAction);
        if (moduleId != null) {
            intent.putExtra("moduleid", moduleId.longValue());
        }
        intent.putExtra("forced", forced);
        appContext.sendBroadcast(intent);
    }
}
