/*
 * Shows forum search results by hosting a ForumTopicListFragment in Search display mode, inside a
 * frame built in code. The module id and query are copied from this activity's intent into the
 * fragment's arguments. When a topic is tapped, its URL is built from the shared forum session's
 * selected item and opened in the browser.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.world.football.news.latest.R;

import app.common.core.model.TopicDisplayMode;
import app.common.forum.model.ForumItem;
import app.common.service.ForumService;
import app.forum.conversation.ForumTopicListFragment;

/** The topics of a forum module that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicListFragment.OnForumSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // The frame needs an id so that the fragment transaction can place the fragment in it.
        frame.setId(R.id.forum_browse_root_frame);
        setContentView(frame);
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment, and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
            args.putSerializable("ARG_DISPLAY_MODE", TopicDisplayMode.Search);
            ForumTopicListFragment fragment = new ForumTopicListFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    /** A topic was tapped: its page opens in the browser. */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The selected item may be null. In that case the title passed is null and the topic is
        // not treated as an announcement.
        ForumItem item = appContext.forumSession.selectedItem;
        appContext.openUrl(ForumService.buildTopicUrl(appContext.forumService.getForumModule(moduleId), topicId,
                item == null ? null : item.title, forumId, item != null && item.announcement));
    }
}
