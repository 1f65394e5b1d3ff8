/*
 * Downloads a feed's link, hashes the bytes with MD5, and, when the hash differs from the feed's
 * stored one, reads the XML with a namespace-aware XmlPullParser. A subclass supplies the root
 * check, the item element name and the mapping from an item's element list to a FeedItem.
 * readNodes hands it every element inside the item, named with a prefix such as media: for the
 * known namespaces, and first, text, date and duration read values from that list. The feed's
 * title, image, items and hash change only when the whole document parses; other outcomes return
 * Failed or NoChange.
 */
package app.download.parser.feed;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP and reads the document with XmlPullParser. Each format names its
 * root and item elements and maps an item's elements to a FeedItem. A document whose hash equals
 * the feed's stored hash is NoChange.
 */
public abstract class FeedParser {
    /**
     * Maps a namespace URI to a prefix; elements in other namespaces, Atom's included, and
     * elements in none keep their bare local name.
     */
    private static final Map<String, String> PREFIXES = new HashMap<>();
    /**
     * date() tries these in this order; the first that parses wins.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    static {
        PREFIXES.put("http://search.yahoo.com/mrss/", "media:");
        PREFIXES.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes:");
        PREFIXES.put("http://purl.org/dc/elements/1.1/", "dc:");
        PREFIXES.put("http://purl.org/rss/1.0/modules/content/", "content:");
        PREFIXES.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:");
    }

    protected final Context context;

    public FeedParser(Context context) {
        this.context = context;
    }

    /** Whether the root element is this format's. */
    protected abstract boolean isRoot(String name, XmlPullParser parser);

    /** The element of one item ("item", "entry"). */
    protected abstract String itemName();

    /** An item from its elements; about is the item element's rdf:about. */
    protected abstract FeedItem toItem(List<Node> nodes, String about);

    public ParseResult parse(Feed feed) {
        byte[] body;
        try {
            body = fetch(feed.getLink());
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
        // The hash is stored only after a successful parse, so a document that failed is parsed
        // again next time even when unchanged.
        String hash = hash(body);
        if (hash.equals(feed.getHash())) {
            return new ParseResult(ParseResult.Status.NoChange, feed);
        }
        try {
            XmlPullParser p = Xml.newPullParser();
            // Namespace processing must be on: name() and isRoot read getNamespace, which
            // otherwise gives no namespace URI.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new ByteArrayInputStream(body), null);
            // Moves to the root start tag past the prolog; a document with no start tag throws and
            // becomes Failed.
            p.nextTag();
            if (!isRoot(name(p), p)) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            List<FeedItem> items = new ArrayList<>();
            String title = null, image = null;
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = name(p);
                if (name.equals(itemName())) {
                    // The item element's rdf:about, or null when absent.
                    String about = p.getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                    items.add(toItem(readNodes(p), about));
                } else if (items.isEmpty() && title == null && name.equals("title")) {
                    title = p.nextText().trim();
                } else if (items.isEmpty() && image == null && (name.equals("url") || name.equals("logo"))) {
                    // url is RSS's image element and logo is Atom's; the first one met before any
                    // item is used.
                    image = p.nextText().trim();
                }
            }
            // A blank title leaves the feed's title as it was.
            if (title != null && !title.isEmpty()) {
                feed.setTitle(title);
            }
            if (image != null) {
                feed.setImageLink(image);
            }
            feed.setFeedItems(items);
            feed.setHash(hash);
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (XmlPullParserException | IOException | RuntimeException ex) {
            ErrorLogger.log(ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    private static byte[] fetch(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // 10 seconds to connect, 15 seconds between reads.
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        try {
            // Any final status other than 200 throws, and parse turns that into Failed.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " for " + link);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    private static String hash(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                // Each digest byte becomes two lowercase hex digits, 32 characters in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The element's name, with the usual prefix for the namespaces items use (media:, itunes:, dc: ...). */
    private static String name(XmlPullParser p) {
        String prefix = PREFIXES.get(p.getNamespace());
        // So thumbnail in the Media RSS namespace becomes media:thumbnail, the name subclasses
        // look up.
        return prefix == null ? p.getName() : prefix + p.getName();
    }

    /** Every element inside the current one, in document order, with its attributes and own text. */
    private static List<Node> readNodes(XmlPullParser p) throws XmlPullParserException, IOException {
        List<Node> nodes = new ArrayList<>();
        Deque<Node> open = new ArrayDeque<>();
        // Depth of the item's start tag; the loop ends at the END_TAG back at this depth, which is
        // the item's own end tag.
        int depth = p.getDepth();
        for (int e = p.next(); !(e == XmlPullParser.END_TAG && p.getDepth() == depth); e = p.next()) {
            if (e == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            } else if (e == XmlPullParser.START_TAG) {
                Node n = new Node(name(p));
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    // Attributes are keyed by local name alone, with no namespace prefix.
                    n.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
                }
                // Nested elements are flattened into the list in start-tag order, each parent
                // before its children.
                nodes.add(n);
                open.push(n);
            } else if (e == XmlPullParser.END_TAG) {
                open.pop();
            } else if (e == XmlPullParser.TEXT && !open.isEmpty()) {
                // Text goes to the innermost open element only, so a parent's text excludes its
                // children's text.
                open.peek().text.append(p.getText());
            }
        }
        return nodes;
    }

    /** The first element with one of the names (and, if given, the attribute value), or null. */
    protected static Node first(List<Node> nodes, String attr, String value, String... names) {
        for (Node n : nodes) {
            for (String name : names) {
                // When attr is given, value must be non-null and a node lacking the attribute
                // never matches. Nodes form the outer loop, so the earliest element wins whatever
                // the order of names.
                if (n.name.equals(name) && (attr == null || value.equals(n.attrs.get(attr)))) {
                    return n;
                }
            }
        }
        return null;
    }

    /** The trimmed text of the first element with one of the names, or null. */
    protected static String text(List<Node> nodes, String... names) {
        Node n = first(nodes, null, null, names);
        // Whitespace-only text counts as absent.
        return n == null || n.text.toString().trim().isEmpty() ? null : n.text.toString().trim();
    }

    /** RFC 822 (RSS) and ISO 8601 (Atom, Dublin Core) dates; null when unreadable. */
    protected static Date date(String s) {
        if (s == null) {
            return null;
        }
        for (String f : DATE_FORMATS) {
            try {
                // Locale.US keeps English day and month names readable on any device locale; parse
                // reads from the start of the string and may leave trailing text unread.
                return new SimpleDateFormat(f, Locale.US).parse(s);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    /** Seconds of an itunes:duration ("1:02:03", "12:34" or "754"); null when unreadable. */
    protected static Integer duration(String s) {
        if (s == null) {
            return null;
        }
        try {
            int seconds = 0;
            for (String part : s.split(":")) {
                // Each colon part multiplies the total so far by 60: 1:02:03 gives (1*60+2)*60+3 =
                // 3723 seconds, 12:34 gives 754, and 754 stays 754; any part that is not a number
                // gives null.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** An element inside an item. */
    protected static class Node {
        public final String name;
        public final Map<String, String> attrs = new HashMap<>();
        /**
         * Only the element's own text, appended piece by piece as the parser reports it.
         */
        public final StringBuilder text = new StringBuilder();

        Node(String name) {
            this.name = name;
        }
    }
}
