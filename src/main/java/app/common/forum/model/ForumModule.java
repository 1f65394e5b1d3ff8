package app.common.forum.model;

import java.util.List;
import java.util.Map;

/** A forum module: its server, the signed-in session and what was loaded from it. */
public class ForumModule {
    public long moduleId;
    public String url;
    /** The forum tree, flat (null until loaded). */
    public List<ForumInfo> forums;
    /** The server's settings (null until loaded). */
    public Map<String, Object> config;
    /** The server's answer that gave forums (null until loaded). */
    public Object forumsData;
    /** Topics seen so far, by id (null until the first topic list). */
    public Map<String, TopicInfo> topicsData;
    public List<ForumInfo> subscriptionForums;
    /** The session cookie the server gave at sign-in. */
    public String cookie;
    public String userName, userId;
    public boolean signedIn;

    public boolean isUserSignedIn() {
        return signedIn;
    }

    /** Whether a guest may search. */
    public boolean canSearch() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    /** Whether the server tracks what the user has read. */
    public boolean isPublic() {
        return config != null && Boolean.TRUE.equals(config.get("unread"));
    }
}
