/*
 * Supplies FeedParser's RSS 1.0 (RDF) hooks: the root element it accepts, the element name of an
 * item, and the mapping from an item's child nodes to a FeedItem.
 */
package app.download.parser.feed;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** RSS 1.0 (RDF): rdf:RDF > item, identified by rdf:about, dated by dc:date. */
public class RdfFeedParser extends FeedParser {
    public RdfFeedParser(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String name, XmlPullParser parser) {
        return name.equals("rdf:RDF");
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
        // The guid is the about value handed in by the caller, not a child element, and the date
        // is read only from dc:date.
        item.setGuid(about);
        item.setDescription(text(nodes, "content:encoded", "description"));
        item.setPubDate(date(text(nodes, "dc:date")));
        return item;
    }
}
