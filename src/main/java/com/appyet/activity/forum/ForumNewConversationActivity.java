/*
 * Form for starting a private forum conversation. Its three visible fields are recipient, subject
 * and message, and they are sent through the forum service's newConversation for this module id.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.world.football.news.latest.R;

import app.common.service.ForumService;

/** Starts a private conversation: recipient, subject and text. */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.string.new_conversation, R.string.recipient, R.string.subject, R.string.message, R.string.send);
    }

    @Override
    protected ForumService.ActionResult submit(String recipient, String subject, String text) throws Exception {
        // On success the inherited onAccepted sets result 1 and closes the screen.
        return appContext.forumService.newConversation(moduleId, recipient, subject, text);
    }
}
