/*
 * One page of conversations, whose list starts empty rather than null.
 */
package app.forum.model;

import java.util.ArrayList;
import java.util.List;

/** One page of conversations. */
public class ForumConversationPage {
    public List<ForumConversationItem> conversations = new ArrayList<>();
}
