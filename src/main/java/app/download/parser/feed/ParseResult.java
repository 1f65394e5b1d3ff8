package app.download.parser.feed;

import com.appyet.data.Feed;

/** The outcome of parsing a feed: its items on Success; Failed for another format, no answer or a broken document. */
public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
