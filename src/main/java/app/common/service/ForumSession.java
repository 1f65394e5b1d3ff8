package app.common.service;

import app.common.forum.model.ForumItem;
import app.forum.model.ForumConversationItem;

/** What the user last picked in the forum lists, for the screen that shows it. */
public class ForumSession {
    public ForumItem selectedItem;
    public ForumConversationItem selectedConversation;
}
