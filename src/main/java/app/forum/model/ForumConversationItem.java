package app.forum.model;

import java.util.Date;
import java.util.Map;

/** One private conversation; participants maps a user id to its struct ("username" bytes, "icon_url"). */
public class ForumConversationItem {
    public String id, title, authorId;
    public Date date;
    public Map<String, Object> participants;
}
