package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.world.football.news.latest.R;

import java.text.DateFormat;
import java.util.Map;

import app.common.forum.model.ForumItem;
import app.common.service.ForumService;
import java.util.List;

import app.download.base.BackKeyHandler;
import app.download.core.type.DisplayType;
import app.download.ui.DownloadFragment;
import app.download.ui.DownloadListFragment;
import app.download.ui.ThumbData;
import app.ui.ExploreHomeController;
import app.forum.binder.ForumFragmentBinder;
import app.forum.conversation.ForumBrowseFragment;
import app.forum.conversation.ForumBrowseRootFragment;
import app.forum.conversation.ForumConversationBoxFragment;
import app.forum.conversation.ForumTopicListFragment;
import app.forum.model.ForumConversationItem;
import app.helper.NameUtils;

/** The one activity: a toolbar above the content frame, where each module's screen is shown, and a drawer listing the modules. */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectListener,
        ForumTopicListFragment.OnForumSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener, DownloadListFragment.ArticleOpenListener {
    private ApplicationContext appContext;
    private AppBarLayout appBarLayout;
    private boolean toolbarShown = true;
    private Fragment openFragment;
    private ForumFragmentBinder fragmentBinder;
    private Fragment currentFragment;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        appContext.displayMode = getResources().getConfiguration().orientation;
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appBarLayout);
        appContext.overlayController.setOverlay(findViewById(R.id.bottom_sheet_frame));
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        appContext.navigationReady = false; // this activity's drawer is still empty: Home fills it when shown
        navigationView.setNavigationItemSelectedListener(item -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            Module module = appContext.db.getModule((long) item.getItemId());
            if ("Home".equals(module.getType())) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            }
            return true;
        });
        // Back to the first screen (Home): no module's tabs or up arrow stay on it; its button opens the drawer
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(R.id.home_tab_pager_tab).setVisibility(View.GONE);
                showDrawerButton(true);
            }
        });
        if (savedInstanceState == null) {
            MetadataModule home = appContext.moduleManager.findModuleByName("Home");
            openModule("Home", home == null ? null : home.Id, home == null ? null : home.Guid, false, false);
        }
    }

    /** Shows the module's screen in the content frame. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Fragment fragment = newScreen(type);
        if (fragment == null) {
            return;
        }
        Bundle args = new Bundle();
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("DisplayType", type);
        fragment.setArguments(args);
        fragmentBinder = null;
        currentFragment = null;
        showDrawerButton("Home".equals(type));
        // Only the Downloads screen keeps the tab strip (its pages' tabs); a new screen starts with no tab listeners
        ((TabLayout) findViewById(R.id.home_tab_pager_tab)).clearOnTabSelectedListeners();
        findViewById(R.id.home_tab_pager_tab).setVisibility("Downloads".equals(type) ? View.VISIBLE : View.GONE);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) {
            ft.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        ft.replace(R.id.main_content_frame, fragment);
        if (addToBackStack) {
            ft.addToBackStack(type);
        }
        ft.commit();
    }

    /** A new screen for a module of this type; null for a type that has none. */
    private static Fragment newScreen(String type) {
        Fragment fragment = null;
        if ("Home".equals(type)) {
            fragment = new ThumbData();
        } else if ("Explore".equals(type)) {
            fragment = new ExploreHomeController();
        } else if ("Forum".equals(type)) {
            fragment = new ForumBrowseRootFragment();
        } else if ("Feed".equals(type) || "Media".equals(type) || "FeedQuery".equals(type) || "FeedGroup".equals(type)) {
            fragment = new DownloadListFragment();
        } else if ("Downloads".equals(type)) {
            fragment = new DownloadFragment();
        }
        return fragment;
    }

    /** On Home the toolbar's button opens the drawer; a module's screen starts without it (its up arrow is its own). */
    private void showDrawerButton(boolean shown) {
        getSupportActionBar().setHomeAsUpIndicator(shown ? R.drawable.menu : 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(shown);
    }

    /** Set by a forum module's screen: its tabs and its Back. */
    public void setFragmentBinder(ForumFragmentBinder binder) {
        fragmentBinder = binder;
    }

    @Override
    public void onBackPressed() {
        if ((fragmentBinder == null || !fragmentBinder.onBackPressed())
                && !(currentFragment instanceof BackKeyHandler && ((BackKeyHandler) currentFragment).onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragmentBinder != null) {
            fragmentBinder.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A topic was tapped: its page opens in the browser. */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ForumItem item = appContext.forumSession.selectedItem;
        appContext.openUrl(ForumService.buildTopicUrl(appContext.forumService.getForumModule(moduleId), topicId,
                item == null ? null : item.title, forumId, item != null && item.announcement));
    }

    /** A conversation was tapped: its title, participants and date. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ForumConversationItem c = appContext.forumSession.selectedConversation;
        StringBuilder names = new StringBuilder();
        for (Object p : c.participants.values()) {
            names.append(names.length() > 0 ? ", " : "").append(new String((byte[]) ((Map<?, ?>) p).get("username")));
        }
        new AlertDialog.Builder(this).setTitle(c.title)
                .setMessage(getString(R.string.participants, names) + "\n" + (c.date == null ? "" : DateFormat.getDateTimeInstance().format(c.date)))
                .setPositiveButton(R.string.ok, null).show();
    }

    /** Whether a screen is shown over the module's screen. */
    public boolean hasOpenFragment() {
        return openFragment != null;
    }

    /** Shows a screen over the module's screen; null closes the one that is open. */
    public void openFragment(Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            if (openFragment != null) {
                ft.remove(openFragment).commit();
            }
        } else {
            ft.add(R.id.main_content_frame, fragment);
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
        }
        openFragment = fragment;
    }

    /** Fills the drawer: an entry per subscribed module that has a screen, in sort order, with its id as the entry's id. */
    public void updateNavigation() {
        Menu menu = navigationView.getMenu();
        menu.clear();
        for (Module module : appContext.db.getAllModules()) {
            if (newScreen(module.getType()) != null) {
                menu.add(Menu.NONE, module.getModuleId().intValue(), Menu.NONE, NameUtils.getDisplayName(this, module.getName()));
            }
        }
        appContext.navigationReady = true;
        invalidateOptionsMenu();
    }

    public void refreshDrawer() {
        updateNavigation();
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(View source) {
        toolbarShown = false;
        appBarLayout.animate().translationY(-appBarLayout.getHeight());
    }

    public void showToolbar(View source) {
        toolbarShown = true;
        appBarLayout.animate().translationY(0);
    }

    /** The action bar as a module's screen starts with it: shown, with the up arrow, no subtitle. */
    public void resetActionBar() {
        showToolbar(null);
        getSupportActionBar().setSubtitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** On Home the toolbar's button opens the drawer; elsewhere it goes back. */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        onBackPressed();
        return true;
    }

    /** The content frame and the app bar's search field. */
    public void setContentVisibility(int contentVisibility, int searchVisibility) {
        findViewById(R.id.main_content_frame).setVisibility(contentVisibility);
        findViewById(R.id.app_bar_search).setVisibility(searchVisibility);
    }

    /** The footer below the content: the bottom sheet frame. */
    public void setFooterVisibility(int visibility) {
        findViewById(R.id.bottom_sheet_frame).setVisibility(visibility);
    }

    /** The panel that slides up over the content (a player's or a menu's): the same bottom sheet frame here. */
    public void setPanelVisibility(int visibility) {
        setFooterVisibility(visibility);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public boolean isTabletLayout() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /** Opens the tapped article's link. */
    @Override
    public void openArticles(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex,
                             boolean endReached, int position, Long moduleId) {
        FeedItem item = items.get(position);
        if (item != null && item.getLink() != null) {
            appContext.openUrl(item.getLink());
        }
    }

    /** The screen shown in the content frame; it may handle the back key. */
    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_pager_tab).setVisibility(visibility);
    }

    /** Scrolls the tab strip back to its first tab. */
    public void resetTabStrip() {
        ((TabLayout) findViewById(R.id.home_tab_pager_tab)).setScrollPosition(0, 0f, true);
    }

    /** Whether lists leave room for the tab strip below the toolbar (their header grows by its height). */
    public boolean getAdapterOptions() {
        return findViewById(R.id.home_tab_pager_tab).getVisibility() == View.VISIBLE;
    }

    /** Redraws the chrome (toolbar menu) after the shown items changed. */
    public void updateUi() {
        invalidateOptionsMenu();
    }

    /** Unread counts changed: the chrome shows them again (Home reloads its badges when shown). */
    public void updateUnreadCount() {
        refreshDrawer();
    }

    /** A screen asks for fresh content: sync every feed. */
    public void requestRefresh() {
        appContext.syncManager.startSync(null, true);
    }
}
