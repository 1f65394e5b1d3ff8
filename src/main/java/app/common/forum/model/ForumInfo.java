package app.common.forum.model;

/** One forum of a module's forum tree; parentId "-1" is the root. */
public class ForumInfo {
    public String id;
    public String parentId;
    public String name;
    /** A category: it only holds sub-forums. */
    public boolean subOnly;
    public boolean hasNewPosts;
    /** Set for link forums, which open this address. */
    public String url;
}
