/*
 * Supplies FeedParser's RSS 2.0 hooks: it accepts an rss root, treats item elements as entries,
 * and maps each item's child nodes onto a FeedItem, including the enclosure, iTunes duration and
 * Media RSS picture nodes.
 */
package app.download.parser.feed;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** RSS 2.0 (also 0.9x): rss > channel > item, with enclosures, Media RSS and iTunes elements. */
public class RssFeedParser extends FeedParser {
    public RssFeedParser(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String name, XmlPullParser parser) {
        return name.equals("rss");
    }

    @Override
    protected String itemName() {
        return "item";
    }

    @Override
    protected FeedItem toItem(List<Node> nodes, String about) {
        FeedItem item = new FeedItem();
        item.setTitle(text(nodes, "title"));
        item.setLink(text(nodes, "link"));
        // Unlike RdfFeedParser, the guid is read from a guid child element, and the about argument
        // is not used.
        item.setGuid(text(nodes, "guid"));
        item.setDescription(text(nodes, "content:encoded", "description"));
        item.setPubDate(date(text(nodes, "pubDate", "dc:date")));
        Node enclosure = first(nodes, null, null, "enclosure");
        // Without an enclosure node, the enclosure link and type are not set at all.
        if (enclosure != null) {
            item.setEnclosureLink(enclosure.attrs.get("url"));
            item.setEnclosureType(enclosure.attrs.get("type"));
        }
        item.setEnclosureDuration(duration(text(nodes, "itunes:duration")));
        Node thumb = first(nodes, null, null, "media:thumbnail");
        Node image = first(nodes, "medium", "image", "media:content");
        // A media:thumbnail node's url is preferred; otherwise the url of the media:content node
        // looked up with medium and image is used, else null.
        item.setThumbnail(thumb != null ? thumb.attrs.get("url") : image != null ? image.attrs.get("url") : null);
        return item;
    }
}
