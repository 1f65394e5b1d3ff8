package app.model;

/** The JSON data of a FeedGroup module. */
public class FeedGroupData {
    public String groupName;
}
