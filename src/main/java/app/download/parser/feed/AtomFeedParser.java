/*
 * Reads Atom documents for FeedParser: each entry becomes a FeedItem with title, id as guid,
 * content or summary, a published or updated date, the page link, an enclosure link and type, and
 * a media:thumbnail url.
 */
package app.download.parser.feed;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** Atom 1.0: feed > entry, links by rel (alternate, enclosure). */
public class AtomFeedParser extends FeedParser {
    public AtomFeedParser(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String name, XmlPullParser parser) {
        // Both the local name and the Atom namespace must match, so any other document with a feed
        // root fails the parse.
        return name.equals("feed") && "http://www.w3.org/2005/Atom".equals(parser.getNamespace());
    }

    @Override
    protected String itemName() {
        return "entry";
    }

    @Override
    protected FeedItem toItem(List<Node> nodes, String about) {
        FeedItem item = new FeedItem();
        item.setTitle(text(nodes, "title"));
        Node link = first(nodes, "rel", "alternate", "link");
        // With no rel alternate link, the first link of any rel is taken, which may be the
        // enclosure link itself.
        if (link == null) {
            link = first(nodes, null, null, "link");
        }
        item.setLink(link == null ? null : link.attrs.get("href"));
        item.setGuid(text(nodes, "id"));
        // first returns the earliest matching element in document order, so whichever of content
        // and summary comes first wins, and likewise for published and updated.
        item.setDescription(text(nodes, "content", "summary"));
        item.setPubDate(date(text(nodes, "published", "updated")));
        Node enclosure = first(nodes, "rel", "enclosure", "link");
        if (enclosure != null) {
            item.setEnclosureLink(enclosure.attrs.get("href"));
            item.setEnclosureType(enclosure.attrs.get("type"));
        }
        Node thumb = first(nodes, null, null, "media:thumbnail");
        item.setThumbnail(thumb == null ? null : thumb.attrs.get("url"));
        return item;
    }
}
