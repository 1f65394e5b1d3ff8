package app.forum.binder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.world.football.news.latest.R;

import app.common.core.model.TopicDisplayMode;
import app.common.forum.model.ForumModule;
import app.forum.conversation.ForumBrowseFragment;
import app.forum.conversation.ForumBrowseRootFragment;
import app.forum.conversation.ForumConversationBoxFragment;
import app.forum.conversation.ForumTopicListFragment;

/**
 * Puts a forum module's lists on the activity's tab strip (each tab shows its list in the root's
 * frame) and routes Back through the root's child screens.
 */
public class ForumFragmentBinder implements TabLayout.OnTabSelectedListener {
    private static final int[] TITLES = {R.string.forums, R.string.subscribed, R.string.unread, R.string.timeline, R.string.participated, R.string.conversations};
    private static final TopicDisplayMode[] MODES = {null, TopicDisplayMode.Subscribed, TopicDisplayMode.Unread, TopicDisplayMode.Timeline, TopicDisplayMode.Participated, null};

    private final MainActivity activity;
    private final ForumBrowseRootFragment root;

    public ForumFragmentBinder(MainActivity activity, ForumBrowseRootFragment root) {
        this.activity = activity;
        this.root = root;
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // A root that shows nothing yet starts on the Forums tab; a resumed one keeps its tab.
        if (tabs.getTabCount() != TITLES.length || root.getChildFragmentManager().getFragments().isEmpty()) {
            tabs.clearOnTabSelectedListeners();
            tabs.removeAllTabs();
            for (int title : TITLES) {
                tabs.addTab(tabs.newTab().setText(title));
            }
        }
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.clearOnTabSelectedListeners();
        tabs.addOnTabSelectedListener(this);
        tabs.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showList(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        showList(tab.getPosition());
    }

    /** Shows tab i's list in the root's frame, dropping the screens opened from the last one. */
    public void showList(int i) {
        FragmentManager fm = root.getChildFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment;
        Bundle args = new Bundle();
        if (MODES[i] == null) {
            fragment = i == 0 ? new ForumBrowseFragment() : new ForumConversationBoxFragment();
            args.putLong(i == 0 ? ForumBrowseFragment.ARG_MODULE_ID : "ARG_MODULE_ID", root.moduleId);
        } else {
            ForumModule m = ((ApplicationContext) activity.getApplication()).forumService.getForumModule(root.moduleId);
            fragment = new ForumTopicListFragment();
            args.putLong("ARG_MODULE_ID", root.moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", MODES[i]);
            args.putString("ARG_USER_NAME", m.userName);
            args.putString("ARG_USER_ID", m.userId);
        }
        fragment.setArguments(args);
        fm.beginTransaction().replace(R.id.forum_browse_root_frame, fragment, i == 0 ? "ForumBrowseFragment" : "ForumTopicFragment").commitNow();
    }

    /** Back leaves the last screen opened in the forum; false when there is none. */
    public boolean onBackPressed() {
        FragmentManager fm = root.getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    /** Results of screens the forum's lists started through the activity (a new conversation). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f = root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        if (f instanceof ForumConversationBoxFragment) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }
}
