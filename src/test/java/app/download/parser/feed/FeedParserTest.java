/*
 * Runs the RSS, Atom and RDF parsers against feed files fetched over HTTP from FEEDS. It checks
 * the fields they fill into a Feed and its items, and the Failed and NoChange outcomes. It also
 * checks how feedManager.refreshFeed stores items in app.db. Parser tests build a fresh Feed from
 * a link, while the refresh test takes the first feed already stored in the database. The server
 * starts in a static block, so it runs once, before any test.
 */
package app.download.parser.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The feed formats, the parse outcomes and how a refresh stores items. */
@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * Base link of the feed files; image, media and article links in the expectations share its
     * host and port.
     */
    private static final String FEEDS = "http://localhost:8765/feeds/";
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    static {
        standin.StandInServer.start();
    }

    /**
     * Only the link is set, so each parse starts from a Feed with no title or items.
     */
    private static Feed feed(String name) {
        Feed feed = new Feed();
        feed.setLink(FEEDS + name);
        return feed;
    }

    @Test
    public void rssItemsCarryTextDateThumbnailsAndEnclosures() {
        Feed sport = feed("sport.xml");
        assertEquals(ParseResult.Status.Success, new RssFeedParser(app).parse(sport).getStatus());
        List<FeedItem> items = sport.getFeedItems();
        assertEquals("Sport", sport.getTitle());
        assertEquals("http://localhost:8765/images/sport.png", sport.getImageLink());
        assertEquals(60, items.size());
        // Runs before the snippet and thumbnail checks below, which read the items after this
        // processing rather than straight from the parser.
        app.feedManager.processFeedItems(items, false);
        FeedItem first = items.get(0);
        assertEquals("Late goal: Rovers beat United", first.getTitle());
        assertEquals("sport-1", first.getGuid());
        assertEquals(FEEDS.replace("feeds/", "") + "news/sport/1.html", first.getLink());
        assertEquals(1797444000000L, first.getPubDate().getTime());
        assertEquals("Match report 1: Rovers and United played in front of a full stadium.", first.getSnippet());
        // The first item has no thumbnail and the second has one. Item 3 fills all three thumbnail
        // fields.
        assertNull(first.getThumbnail());
        assertEquals("http://localhost:8765/images/world.png", items.get(1).getThumbnail());
        FeedItem threePictures = items.get(3);
        assertEquals("http://localhost:8765/images/forum.png", threePictures.getThumbnail());
        assertEquals("http://localhost:8765/images/explore.png", threePictures.getThumbnail1());
        assertEquals("http://localhost:8765/images/sport.png", threePictures.getThumbnail2());

        Feed podcast = feed("podcast.xml");
        new RssFeedParser(app).parse(podcast);
        FeedItem episode = podcast.getFeedItems().get(1);
        assertEquals("http://localhost:8765/media/episode2.mp3", episode.getMediaUrl());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        // The duration is compared as an Integer object, so a null from the parser fails the
        // assertion instead of unboxing.
        assertEquals(Integer.valueOf(3725), episode.getEnclosureDuration());
    }

    @Test
    public void atomAndRdfFeedsParse() {
        Feed world = feed("world.xml");
        assertEquals(ParseResult.Status.Success, new AtomFeedParser(app).parse(world).getStatus());
        FeedItem entry = world.getFeedItems().get(0);
        assertEquals(8, world.getFeedItems().size());
        assertEquals("http://localhost:8765/news/world/1.html", entry.getLink());
        assertEquals("world-1", entry.getGuid());
        assertEquals("<p>Cup draw pairs old rivals: the full story.</p>", entry.getDescription());
        assertEquals(1797438600000L, entry.getPubDate().getTime());

        Feed tennis = feed("tennis.xml");
        assertEquals(ParseResult.Status.Success, new RdfFeedParser(app).parse(tennis).getStatus());
        assertEquals("Tennis", tennis.getTitle());
        assertEquals(5, tennis.getFeedItems().size());
        // In the RDF feed the guid comes out equal to the item's link.
        assertEquals("http://localhost:8765/news/tennis/2.html", tennis.getFeedItems().get(1).getGuid());
        assertEquals(1797433200000L, tennis.getFeedItems().get(1).getPubDate().getTime());
    }

    @Test
    public void otherFormatsBrokenOrUnreachableFeedsFailAndUnchangedOnesAreNoChange() {
        // Each parser gives Failed on the other formats' files, on broken.xml, on missing.xml and
        // on a port that refuses connections.
        assertEquals(ParseResult.Status.Failed, new RssFeedParser(app).parse(feed("world.xml")).getStatus());
        assertEquals(ParseResult.Status.Failed, new AtomFeedParser(app).parse(feed("tennis.xml")).getStatus());
        assertEquals(ParseResult.Status.Failed, new RdfFeedParser(app).parse(feed("sport.xml")).getStatus());
        assertEquals(ParseResult.Status.Failed, new RssFeedParser(app).parse(feed("broken.xml")).getStatus());
        assertEquals(ParseResult.Status.Failed, new RssFeedParser(app).parse(feed("missing.xml")).getStatus());
        Feed unreachable = new Feed();
        unreachable.setLink("http://127.0.0.1:1/feed.xml");
        assertEquals(ParseResult.Status.Failed, new RssFeedParser(app).parse(unreachable).getStatus());
        Feed tennis = feed("tennis.xml");
        new RdfFeedParser(app).parse(tennis);
        // The second parse of the same Feed object reports NoChange, so the outcome depends on
        // what the first parse left on that object.
        assertEquals(ParseResult.Status.NoChange, new RdfFeedParser(app).parse(tennis).getStatus());
    }

    @Test
    public void refreshStoresNewItemsOnceAndKeepsReadAndStarState() {
        // The test uses the database's own first feed, and its items are then read back through
        // module 2.
        Feed sport = app.db.getAllFeeds().get(0);
        assertEquals(ParseResult.Status.Success, app.feedManager.refreshFeed(sport, false));
        List<FeedItem> stored = app.db.getModuleFeedItems(2L, 100, 0);
        assertEquals(60, stored.size());
        app.db.updateRead(stored.get(0), true);
        app.db.updateStar(stored.get(1).getFeedItemId(), true);
        // A plain refresh of unchanged content is NoChange, while passing true forces Success. The
        // forced refresh keeps 60 rows and both the read and star flags, so the unread count is 60
        // minus the one read item, which is 59.
        assertEquals(ParseResult.Status.NoChange, app.feedManager.refreshFeed(app.db.getAllFeeds().get(0), false));
        assertEquals(ParseResult.Status.Success, app.feedManager.refreshFeed(app.db.getAllFeeds().get(0), true));
        stored = app.db.getModuleFeedItems(2L, 100, 0);
        assertEquals(60, stored.size());
        assertTrue(stored.get(0).getIsRead() && stored.get(1).getIsStar());
        assertEquals(59, app.db.getAllFeeds().get(0).getUnreadCount());
    }
}
