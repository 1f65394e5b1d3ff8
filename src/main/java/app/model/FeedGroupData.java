package app.model;

import java.util.List;

/** The JSON data of a FeedGroup module: its group and the Guids of the feeds it shows. */
public class FeedGroupData {
    public String groupName;
    public List<String> feeds;
}
