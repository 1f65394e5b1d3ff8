/*
 * Form for posting a new topic. field1 is the subject, field2 is hidden, and field3 is the
 * message, sent through newTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.world.football.news.latest.R;

import app.common.service.ForumService;

/** Posts a new topic (subject and text) to the forum ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.string.new_topic, R.string.subject, 0, R.string.message, R.string.send);
    }

    @Override
    protected ForumService.ActionResult submit(String subject, String unused, String text) throws Exception {
        // The forum id is read from the ARG_FORUM_ID extra at submit time. If the extra is
        // missing, null is passed.
        return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, text);
    }
}
