/*
 * Shows one forum module's topics as a list that grows page by page, and in Subscribed mode also
 * lists subscribed forums above the topics. onActivityCreated reads the fragment arguments, adds
 * the header spacer and the loading footer, and starts the first LoadTopicsTask. Reaching the end
 * of the list starts the next task, while pull-to-refresh, the refresh menu item and a successful
 * new-topic result reset the paging fields and load again from the first page. The fields loading,
 * pageIndex, canLoadMore and loadTask are shared by these paths, and each path replaces loadTask
 * only when there is none or it has finished. Tapping a row opens a sub forum or hands the topic
 * to the host activity, long-press offers subscribe and share, and the scroll direction hides or
 * shows the action button and the toolbar.
 */
package app.forum.conversation;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.world.football.news.latest.R;

import app.common.core.model.ScreenName;
import app.common.core.model.TopicDisplayMode;
import app.common.forum.model.ForumInfo;
import app.common.forum.model.ForumItem;
import app.common.forum.model.ForumItem.ForumItemType;
import app.common.forum.model.ForumModule;
import app.common.forum.model.TopicInfo;
import app.common.service.ForumService;
import app.helper.BackgroundTask;
import app.helper.MenuIconUtils;
import app.util.ColorUtils;
import app.common.util.DateUtils2;
import app.util.DisplayUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A fragment that also serves as the search view's query and close listener, the swipe layout's
 * refresh listener and the list's scroll callback. The host activity must implement
 * OnForumSelectedListener, because onAttach fails otherwise. The arguments are read under the keys
 * ARG_MODULE_ID, ARG_FORUM_ID, ARG_DISPLAY_MODE, ARG_USER_NAME, ARG_USER_ID and ARG_SEARCH_QUERY.
 */
@SuppressWarnings("deprecation")
public class ForumTopicListFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Set in onCreate from the activity's application context. Nearly every method reaches the
     * forum service, settings and theme through it, so those methods must not run before onCreate.
     */
    public ApplicationContext appContext;
    /**
     * The host activity, cast in onAttach; selectTopic reports chosen topics to it.
     */
    public OnForumSelectedListener listener;
    /**
     * Read from ARG_MODULE_ID and passed to every forum service call and to every activity this
     * fragment starts.
     */
    public long moduleId;
    /**
     * Looked up from moduleId in onActivityCreated. It answers the sign-in and search checks and
     * feeds ForumService.buildTopicUrl, so the menu and click handlers rely on it being set first.
     */
    public ForumModule forumModule;
    /**
     * Read only by the Search display mode in LoadTopicsTask.
     */
    public String searchQuery;

    /**
     * Shown in place of the list whenever a load leaves the adapter with no rows.
     */
    public TextView emptyView;

    /**
     * Non-null only when the host is MainActivity; onUpOrCancelMotionEvent uses it to hide and
     * show the toolbar.
     */
    public MainActivity mainActivity;

    /**
     * Assigned in onCreateOptionsMenu only when the host is MainActivity and the module allows
     * search.
     */
    public SearchView searchView;

    public ObservableListView listView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * A Handler built with no arguments is bound to the Looper of the thread that creates the
     * fragment; onRefresh posts the delayed stop of the refresh spinner through it.
     */
    public final Handler handler = new Handler();
    /**
     * Decides which forum service call LoadTopicsTask makes, and whether the new-topic button and
     * menu item appear (only in Browse mode).
     */
    public TopicDisplayMode displayMode;

    /**
     * Assigned only when ARG_FORUM_ID is present. Browse mode fetches this forum's topics, and new
     * topics are posted into it.
     */
    public String forumId;
    /**
     * userName and userId go to the participated, started-by and replied-by queries.
     */
    public String userName;
    public String userId;
    public MenuItem searchMenuItem = null;
    /**
     * An empty spacer row at the top of the list, so the first real row starts below the overlaid
     * app bar.
     */
    public View headerView;
    /**
     * Either 0 or 1, the number of header rows before the adapter's items. List positions are
     * converted to adapter positions by subtracting it, and adapter positions are converted back
     * by adding it.
     */
    public int headerCount;

    public FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu to true only in Browse mode. It decides whether the floating
     * button is shown and whether scrolling may toggle it.
     */
    public boolean canCreateTopic = false;

    /**
     * Resolves the theme's actionBarSize attribute to pixels, returning -1 when the theme does not
     * define it. The header spacer and the refresh spinner offset are both measured from this
     * value.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled after use so that its storage can be reused.
        a.recycle();
        return actionBarSize;
    }

    // Load task and adapter
    public ForumItemAdapter adapter;
    /**
     * The current or most recent page load. Every path that starts a load creates a new one only
     * when this is null or FINISHED, so at most one load at a time comes from those paths.
     */
    public LoadTopicsTask loadTask;

    // Loading controls
    public View footerView;
    /**
     * -1 means no page has loaded. Each task requests pageIndex + 1, and the field is advanced
     * only after a successful result. For example, the first task requests page 0 and leaves
     * pageIndex at 0, so the next one requests page 1.
     */
    public int pageIndex = -1;
    /**
     * Topics requested per page. A page that returns fewer than this many ends paging.
     */
    public int pageSize = 20;
    /**
     * True from a task's onPreExecute until its onPostExecute; the scroll listener will not start
     * another page while it is set.
     */
    public boolean loading = false;

    /**
     * Cleared after a short page and in the StartedBy and RepliedBy modes, which return one
     * unpaged list. Every reload sets it back to true.
     */
    public boolean canLoadMore = true;

    /**
     * Takes a list position, header rows included, and returns the row view currently on screen
     * for it, or null when that row is scrolled away. Example: with the first visible position at
     * 5, index 7 maps to child 2.
     */
    public final View getVisibleChildAt(int index) {
        try {
            if (index >= listView.getFirstVisiblePosition() && index <= listView.getLastVisiblePosition()) {
                return listView.getChildAt(index - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Fades the progress bar out. The fade only animates the view, so
     * HideProgressAnimationListener sets it to GONE when the animation ends. Does nothing once the
     * fragment's view is gone.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar pb = getView().findViewById(com.world.football.news.latest.R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), com.world.football.news.latest.R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new HideProgressAnimationListener(pb));
                pb.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Show the topics of a forum, or its sub forums
     */
    public void showForumTopics(Long moduleId, String forumId, String currentForumId) {
        try {
            // Loads the module and the tapped forum; an unknown forum ends the method without
            // navigating.
            ForumModule forum = appContext.forumService.getForumModule(moduleId);
            ForumInfo forumInfo = appContext.forumService.getForum(moduleId, forumId);
            if (forumInfo == null) {
                return;
            }

            // A forum counts as having sub forums when it is marked subOnly, or when any forum of
            // the module names it as its parent.
            boolean hasSubForum = false;
            if (forumInfo.subOnly) {
                hasSubForum = true;
            } else {
                for (ForumInfo subForum : forum.forums) {
                    if (subForum.parentId.equals(forumId)) {
                        hasSubForum = true;
                        break;
                    }
                }
            }

            // A forum with sub forums goes to ForumBrowseFragment, unless currentForumId is
            // forumId. Every other forum opens as a new topic list for that forum in Browse mode.
            if ((forumInfo.subOnly || hasSubForum) && currentForumId != forumId) {
                final ForumBrowseFragment forumBrowseFragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putString(ForumBrowseFragment.ARG_FORUM_ID, forumId);
                bundle.putLong(ForumBrowseFragment.ARG_MODULE_ID, moduleId);
                forumBrowseFragment.setArguments(bundle);

                // Both branches replace the content of the parent fragment's
                // forum_browse_root_frame and add the change to the back stack, so Back returns to
                // this list. This fragment must therefore be a child of a fragment that holds that
                // frame. commitAllowingStateLoss still commits after the activity has saved its
                // state, but the change is not kept if that state is restored.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.world.football.news.latest.R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            } else {
                final ForumTopicListFragment forumTopicListFragment = new ForumTopicListFragment();
                Bundle bundle = new Bundle();
                // These keys are the ones onActivityCreated reads in the new instance.
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", TopicDisplayMode.Browse);
                forumTopicListFragment.setArguments(bundle);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.world.football.news.latest.R.id.forum_browse_root_frame, forumTopicListFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Open forum
     */
    public final void openForum(int position) {
        try {
            // position is an adapter position; the item click handler has already subtracted
            // headerCount.
            ForumItem forumItem = adapter.getItem(position);
            showForumTopics(moduleId, forumItem.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Select a topic
     */
    public final void selectTopic(int position) {
        try {
            // Open item
            ForumItem forumItem = adapter.getItem(position);
            // Rows that are missing or are forum rows are ignored, so only topics reach the
            // listener.
            if (forumItem == null) {
                return;
            }
            if (forumItem.type != ForumItemType.Topic) {
                return;
            }

            // The item is stored in the forum session before the listener runs, so it is already
            // in place when the listener acts on the selection.
            appContext.forumSession.selectedItem = forumItem;
            listener.onForumSelected(moduleId, forumItem.forumId, forumItem.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Setup search view
     */
    public final void setupSearchView() {
        try {

            // Start alignment with locale text direction lets the query text follow right-to-left
            // languages.
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // Assumes current activity is the searchable activity
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.world.football.news.latest.R.string.search));
            // Searchable info is taken from the host activity's component. Without the search
            // service the view still works, but it has no searchable info.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            // This fragment handles submit by starting ForumSearchActivity, and it handles close
            // as well.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Share topic
     */
    public final void shareTopic(int position) {
        try {

            // Get forum item
            ForumItem forumItem = adapter.getItem(position);
            if (forumItem == null) {
                return;
            }
            if (forumItem.type != ForumItemType.Topic) {
                return;
            }

            // Build url
            String url = ForumService.buildTopicUrl(forumModule, forumItem.topicId, forumItem.title, forumItem.forumId, forumItem.announcement);

            // Sends plain text with the title as the subject and "title, blank line, link" as the
            // body, through a chooser titled with the share string.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, forumItem.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, forumItem.title + "\n\n" + url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(com.world.football.news.latest.R.string.share)));

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Makes the progress bar visible; fadeOutProgressBar hides it again after a load or a
     * subscription change.
     */
    public final void showProgressBar() {
        try {
            ProgressBar pb = getView().findViewById(com.world.football.news.latest.R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Changes the row's subscribe icon before the server call, based on the flag as it is now.
     * Example: a subscribed topic loses its icon at once, and the task then sends unsubscribe and
     * sets the flag to false. The task puts the flag back if the call fails.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem forumItem = adapter.getItem(position);
            if (forumItem.subscribed) {
                // Adding headerCount turns the adapter position back into a list position, which
                // getVisibleChildAt expects.
                ImageView imageView = getVisibleChildAt(position + headerCount).findViewById(com.world.football.news.latest.R.id.subscribe_icon);
                imageView.setVisibility(View.GONE);
            } else {
                ImageView imageView = getVisibleChildAt(position + headerCount).findViewById(com.world.football.news.latest.R.id.subscribe_icon);
                imageView.setVisibility(View.VISIBLE);
            }
            SubscribeTopicTask task = new SubscribeTopicTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Starts ForumSearchActivity with this module and the query, then collapses the expanded
     * search item. Returning true tells the SearchView that the submit is handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves typing to the SearchView's default behaviour.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Returning false lets the SearchView run its default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onRefresh() {

        // Stop the refresh animation after 1s
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);

        // While a load is still running, a swipe only shows the spinner and nothing is reloaded.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            if (displayMode == TopicDisplayMode.Subscribed) {
                // In Subscribed mode the module's cached data in the forum service is cleared
                // before reloading.
                appContext.forumService.clearCache(moduleId);
            }
            if (adapter != null) {
                // The rows are dropped and both the list and the empty view are hidden, so only
                // the progress bar shows until the first page arrives.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // With pageIndex back at -1 the next task requests page 0, which in Browse mode also
            // fetches sticky topics and announcements.
            pageIndex = -1;
            canLoadMore = true;
            // The footer was removed when paging ended, so it is added back to show loading at the
            // bottom again.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle bundle = getArguments();
            // ARG_MODULE_ID is required; a missing bundle throws here, and the rest of setup is
            // skipped after the error is logged.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");

            // Records this module as the last one used in the app settings.
            appContext.settings.setLastModuleId(moduleId);
            forumModule = appContext.forumService.getForumModule(moduleId);
            displayMode = (TopicDisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");

            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            View view = getView();

            // Empty view
            emptyView = view.findViewById(com.world.football.news.latest.R.id.empty);

            // List view
            listView = view.findViewById(com.world.football.news.latest.R.id.list);

            // Reset before the header check, because the view and its header are rebuilt each time
            // the fragment's view is created.
            headerCount = 0;

            // The spacer is added only under ForumSearchActivity or MainActivity. Its height is
            // the action bar height plus 4 dp, or plus 54 dp (50 + 4) under MainActivity, and its
            // minimum height is the bare action bar height.
            if ((getActivity() instanceof ForumSearchActivity) || (getActivity() instanceof MainActivity)) {
                headerCount = 1;
                int topMargin = 0;
                if (getActivity() instanceof MainActivity) {
                    topMargin = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new ObservableListView.LayoutParams(ObservableListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, topMargin + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Scroll callbacks
            listView.setScrollViewCallbacks(this);

            this.fab = (FloatingActionButton) view.findViewById(com.world.football.news.latest.R.id.float_action_button);

            // If the theme color does not parse, the error is logged and the button keeps its
            // default colors.
            try {
                this.fab.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
                // The pressed color is the normal color darkened by a factor of 0.2.
                this.fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // canCreateTopic is set in onCreateOptionsMenu. Until that runs it keeps its initial
            // false, so the button starts hidden.
            if (canCreateTopic) {
                this.fab.setVisibility(View.VISIBLE);
                this.fab.show(false);
            } else {
                this.fab.setVisibility(View.GONE);
                this.fab.hide(false);
            }

            // Signed-out users are sent to sign in. Signed-in users open the new-topic screen for
            // this forum under request code 4, the code onActivityResult reloads on.
            this.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forumModule.isUserSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Hide list initially
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long-press on a row now builds the menu in onCreateContextMenu and routes choices to
            // onContextItemSelected.
            registerForContextMenu(listView);

            // Empty view text color
            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(com.world.football.news.latest.R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(com.world.football.news.latest.R.color.main_text_light));

            // Set on item listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The item comes from the list's own adapter at the list position, and
                    // headerCount is subtracted before calling methods that index the inner
                    // adapter.
                    ForumItem item = (ForumItem) adapterView.getItemAtPosition(position);
                    if (item.type == ForumItemType.Forum) {
                        // Open forum
                        openForum(position - headerCount);
                    } else {
                        selectTopic(position - headerCount);
                    }
                }
            });

            // On scroll listener
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                // Starts the next page once the last row, counting the header and footer, is on
                // screen. Example: 1 header + 20 topics + 1 footer gives 22 rows, so first visible
                // 16 with 6 visible makes 22 and triggers a load.
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Check if the last view is visible
                    if (canLoadMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                        // Load new
                        if (!loading) {
                            // Pages are only chained after an earlier task has finished. A null
                            // task means the first load has not been started yet, and that load is
                            // created below.
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                // Load new topics
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }
            });

            // Add footer view
            if (canLoadMore) {
                // The footer is inflated against the list so it gets list layout params, but it is
                // not attached yet. It is then added as a row that cannot be selected, and kept in
                // footerView so reloads can add it back.
                footerView = LayoutInflater.from(getActivity()).inflate(com.world.football.news.latest.R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // Set adapter
            if (loadTask != null) {
                // A non-null loadTask means the fragment instance outlived its view, for example
                // after returning from the back stack. A finished task's rows are reattached
                // without reloading. A running task is left alone, and its onPostExecute attaches
                // the adapter when it ends.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished load that produced no adapter leaves the empty view showing.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Create new task
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Request code 4 is the new-topic screen started from the button or the menu. A result code of
     * 1 reloads the list from page 0 with the same reset as a refresh, but without checking the
     * current task and without clearing any cache.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            pageIndex = -1;
            canLoadMore = true;
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * The host activity must implement OnForumSelectedListener; otherwise attaching rethrows a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Context menu choices are offered to every fragment in turn, so a fragment that is not
     * visible returns false and leaves the choice to the visible one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (!getUserVisibleHint())
            return false;

        // info.position counts header rows, so headerCount is subtracted before it reaches the
        // adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        try {

            // Toggle subscribe menu item
            if (menuItem.getItemId() == com.world.football.news.latest.R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position - headerCount);
                return true;
            }

            // Share menu item
            if (menuItem.getItemId() == com.world.football.news.latest.R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            }

            // Jump to original post menu item
            if (menuItem.getItemId() == com.world.football.news.latest.R.id.menu_jump_to_original_post) {
                return true;
            }

            // Jump to first unread menu item
            if (menuItem.getItemId() == com.world.football.news.latest.R.id.menu_jump_to_first_unread) {
                return true;
            }

            // Jump to most recent post menu item
            if (menuItem.getItemId() == com.world.football.news.latest.R.id.menu_jump_to_most_recent) {
                return true;
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Ids not handled above go to the superclass.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Without setHasOptionsMenu the options menu callbacks below would not be called for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = ((MainActivity) getActivity());
        }
        // Every later callback reads appContext, so it is filled here, before onActivityCreated
        // and the menu callbacks.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The menu title is the topic's title when it has one; the subscribe item is hidden
            // for signed-out users.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Get position
            int position = info.position - headerCount;

            // Get item
            ForumItem topicItem = adapter.getItem(position);
            if (topicItem.title != null) {
                menu.setHeaderTitle(topicItem.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(com.world.football.news.latest.R.menu.forum_topic_context_menu, menu);

            // Toggle subscribe menu item
            MenuItem toggleSubscribeMenuItem = menu.findItem(com.world.football.news.latest.R.id.menu_toggle_subscribe);

            if (!forumModule.isUserSignedIn()) {
                // Hide subscribe menu item
                toggleSubscribeMenuItem.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Add option menu
        menuInflater.inflate(com.world.football.news.latest.R.menu.forum_topic_option_menu, menu);

        try {
            // Add search menu if we can search
            searchMenuItem = menu.findItem(com.world.football.news.latest.R.id.menu_search);

            // The block below sets the search item's visibility in every branch, so the final
            // state is decided there.
            if (appContext.moduleManager.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // Search is offered when the user is signed in or the module allows searching. The
            // action view is wired up only under MainActivity and hidden under any other host.
            if (forumModule.isUserSignedIn() || forumModule.canSearch()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    // Action bar search menu
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            // Refresh and new thread menu items
            MenuItem refreshMenuItem = menu.findItem(com.world.football.news.latest.R.id.menu_refresh);
            MenuItem newthreadMenuItem = menu.findItem(com.world.football.news.latest.R.id.menu_new_thread);


            // The new-thread item, canCreateTopic and the floating button all follow Browse mode.
            // The button is shown or hidden at once, without animation.
            newthreadMenuItem.setVisible(displayMode == TopicDisplayMode.Browse);
            canCreateTopic = (displayMode == TopicDisplayMode.Browse);
            if (canCreateTopic) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // If white contrasts with the action bar color, the refresh, new-thread and search
            // icons are tinted white; otherwise they are tinted grey600.
            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                //white icons
                refreshMenuItem.setIcon(com.world.football.news.latest.R.drawable.refresh);
                MenuIconUtils.tint(appContext, refreshMenuItem, R.color.white);
                newthreadMenuItem.setIcon(com.world.football.news.latest.R.drawable.pencil_outline);
                MenuIconUtils.tint(appContext, newthreadMenuItem, R.color.white);
                searchMenuItem.setIcon(com.world.football.news.latest.R.drawable.magnify);
                MenuIconUtils.tint(appContext, searchMenuItem, R.color.white);
            }
            else{
                //grey icons
                refreshMenuItem.setIcon(com.world.football.news.latest.R.drawable.refresh);
                MenuIconUtils.tint(appContext, refreshMenuItem, com.world.football.news.latest.R.color.grey600);
                newthreadMenuItem.setIcon(com.world.football.news.latest.R.drawable.pencil_outline);
                MenuIconUtils.tint(appContext, newthreadMenuItem, com.world.football.news.latest.R.color.grey600);
                searchMenuItem.setIcon(com.world.football.news.latest.R.drawable.magnify);
                MenuIconUtils.tint(appContext, searchMenuItem, com.world.football.news.latest.R.color.grey600);
            }

            // The options menu never shows the subscribe toggle; subscription is changed per topic
            // through the context menu.
            MenuItem toggleSubscribeMenuItem = menu.findItem(com.world.football.news.latest.R.id.menu_toggle_subscribe);
            toggleSubscribeMenuItem.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Super
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Inflating with a null root means the layout's own root layout params are not applied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(com.world.football.news.latest.R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refresh repeats the reset in onRefresh without the spinner, and new thread does the same as
     * the floating button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Handle item selection
        switch (menuItem.getItemId()) {
            // Refresh menu item
            case com.world.football.news.latest.R.id.menu_refresh:
                // Ignored while a load is still running.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (displayMode == TopicDisplayMode.Subscribed) {
                        appContext.forumService.clearCache(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    canLoadMore = true;
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView, null, false);
                    }
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();

                }
                break;
            case com.world.football.news.latest.R.id.menu_new_thread:

                if (!forumModule.isUserSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;

        }

        // Handled items also fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.world.football.news.latest.R.id.menu_refresh);
        // The refresh item is enabled again each time the menu is prepared.
        menuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        appContext.screenTracker.track(ScreenName.FeedArticleView);

        // Update app bar (action bar overlay mode)
        TextView searchButton = (TextView) getActivity().findViewById(com.world.football.news.latest.R.id.app_bar_search);

        // The app bar search button exists only in some host layouts. When present, tapping it
        // expands the search action view, and it is visible only when the search mode is 2.
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.moduleManager.getSearchMode() == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        }

        // Show menu
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Swipe refresh
        this.swipeRefresh = view.findViewById(com.world.football.news.latest.R.id.swipe_container);
        // Pull-to-refresh calls onRefresh on this fragment.
        this.swipeRefresh.setOnRefreshListener(this);

        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // Margin for progress view
        int start = getResources().getDimensionPixelSize(com.world.football.news.latest.R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(com.world.football.news.latest.R.dimen.swipe_refresh_progress_bar_end_margin);
        int top = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        int bottom = top + end;

        swipeRefresh.setProgressViewOffset(false, top + start, bottom);

        // Both the list and the empty view are registered as swipeable children, since only one of
        // them is visible at a time.
        swipeRefresh.setSwipeableChildren(com.world.football.news.latest.R.id.list, com.world.football.news.latest.R.id.empty);

        // The background follows the dark or light theme.
        if (appContext.themeManager.isDarkTheme())
            swipeRefresh.setBackgroundColor(getResources().getColor(com.world.football.news.latest.R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(getResources().getColor(com.world.football.news.latest.R.color.main_background_light));
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Scrolling up hides the button and, under MainActivity, the toolbar and overlay. Scrolling
     * down brings them back. Each action runs only when the current state differs, and other
     * scroll states change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        // Float action button
        if (scrollState == ScrollState.UP) {
            // The button is only toggled when topics can be created, so outside Browse mode it
            // stays hidden.
            if (canCreateTopic && !this.fab.isHidden()) {
                this.fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (canCreateTopic && this.fab.isHidden()) {
                this.fab.show(true);
            }
        }

        // App bar
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.overlayController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.overlayController.show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Implemented by the host activity and called with the module, forum and topic ids of a chosen
     * topic.
     */
    public interface OnForumSelectedListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * One holder class serves both row layouts. Forum rows fill only forumRowTitle and
     * forumRowIcon, topic rows fill the rest, and the holder travels with its view as the view's
     * tag.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView replyDivider;
        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView likeDivider;
        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView viewDivider;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatarView;
        public TextView summaryView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;

        public TextView forumRowTitle;
        public ImageView forumRowIcon;

    }

    /**
     * Loads one page off the main thread. The fields are filled in doInBackground and read in
     * onPostExecute; success and message change only in the StartedBy and RepliedBy modes.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicInfo> stickyTopics;
        public List<TopicInfo> announcements;
        public List<TopicInfo> topics;
        public List<ForumInfo> forums;
        public String message;
        public boolean success = true;

        @Override
        public void onPreExecute() {
            // The progress bar is shown only for an empty list; later pages rely on the footer row
            // instead.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // The next page is requested. The field itself advances only in onPostExecute,
                // after a successful result.
                int pageIndex = ForumTopicListFragment.this.pageIndex + 1;

                // Load forums
                if (forumModule.forumsData == null) {
                    appContext.forumService.loadForums(moduleId);
                }

                // Load topics data
                if (forumModule.topicsData == null) {

                    if (!appContext.forumService.isSignedIn()) {
                        // Sign in
                        String loginName = appContext.credentials.getLoginName(forumModule);
                        String loginPassword = appContext.credentials.getLoginPassword(forumModule);
                        appContext.forumService.signIn(loginName, loginPassword);
                    }

                    appContext.forumService.loadTopicsData(moduleId);
                }

                // Browse mode fetches this forum's topics; the empty type string asks for the
                // normal list.
                if (displayMode == TopicDisplayMode.Browse) {

                    // Get sticky topics and announcements
                    if (pageIndex == 0) {
                        // Only the first page fetches sticky ("TOP") and announcement ("ANN")
                        // topics. The empty type below fetches the normal list.
                        stickyTopics = appContext.forumService.getForumTopics(moduleId, forumId, pageIndex, pageSize, "TOP");
                        announcements = appContext.forumService.getForumTopics(moduleId, forumId, pageIndex, pageSize, "ANN");
                    }

                    topics = appContext.forumService.getForumTopics(moduleId, forumId, pageIndex, pageSize, "");

                } else if (displayMode == TopicDisplayMode.Subscribed) {

                    // Get topics
                    topics = appContext.forumService.getSubscribedTopics(moduleId, pageIndex, pageSize);

                    // Subscribed forums are fetched only with the first page, so they appear once
                    // at the top of the list.
                    if (pageIndex == 0) {
                        // Subscription forums
                        appContext.forumService.loadSubscriptions(moduleId);
                        forums = appContext.forumService.getSubscriptionForums(moduleId);
                    }

                } else if (displayMode == TopicDisplayMode.Participated) {

                    // Get topics
                    topics = appContext.forumService.getParticipatedTopics(moduleId, pageIndex, pageSize, userName, userId);

                } else if (displayMode == TopicDisplayMode.Unread) {

                    // Get topics
                    topics = appContext.forumService.getUnreadTopics(moduleId, pageIndex, pageSize);

                } else if (displayMode == TopicDisplayMode.Timeline) {

                    // Get topics
                    topics = appContext.forumService.getTimelineTopics(moduleId, pageIndex, pageSize);

                } else if (displayMode == TopicDisplayMode.StartedBy) {

                    // Get topics
                    ForumService.ForumListResult result = appContext.forumService.getStartedByTopics(moduleId, userName, userId);
                    // A null result leaves topics null and success true, and onPostExecute then
                    // shows the empty view.
                    if (result != null) {
                        topics = result.topics;
                        success = result.success;
                        message = result.message;
                    }

                    // These queries return one unpaged list, so paging stops after it.
                    canLoadMore = false;

                } else if (displayMode == TopicDisplayMode.RepliedBy) {

                    // Get topics
                    ForumService.ForumListResult result = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.topics;
                        success = result.success;
                        message = result.message;
                    }

                    canLoadMore = false;

                } else if (displayMode == TopicDisplayMode.Search) {

                    // Search
                    topics = appContext.forumService.searchTopics(moduleId, pageIndex, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Any exception makes the result false, which onPostExecute reports with the
                // standard error toast.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }
        @Override
        public void onPostExecute(Boolean result) {
            try {
                // When the fragment is no longer attached, no views are touched.
                if (!isAdded()) {
                    return;
                }
                // Every outcome ends this load, so a failed page does not stop paging.
                loading = false;

                // An unsuccessful StartedBy or RepliedBy result shows the server's message if it
                // has one. Rows already loaded stay visible, and the empty view shows only when
                // there are none.
                if (!success) {
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgressBar();
                    return;
                }

                // A null or false result goes to the standard error branch at the end.
                if (result != null && result == true) {

                    // When nothing came back, the empty view is shown and pageIndex is not
                    // advanced, so the same page is requested next time.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                        return;
                    }

                    // Increment page index
                    pageIndex++;

                    // Add announcement and sticky topics
                    if (pageIndex == 0) {
                        // After the increment, pageIndex 0 means this was the first page. Each
                        // insert goes to index 0, so hidden entries are skipped, stickies end up
                        // in reverse order, and announcements go above them. Example: stickies A,
                        // B and announcement C give C, B, A followed by the normal topics.
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicInfo sticky : stickyTopics) {
                                if (!sticky.hidden) {
                                    sticky.sticky = true;
                                    topics.add(0, sticky);
                                }
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicInfo announcement : announcements) {
                                if (!announcement.hidden) {
                                    announcement.announcement = true;
                                    topics.add(0, announcement);
                                }
                            }
                        }
                    }

                    // Combine topics
                    List<ForumItem> combinedTopics = new ArrayList<ForumItem>();

                    // Forum rows come first, so subscribed forums sit above the first page of
                    // topics.
                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {

                            // Forum rows carry only the type, id, name and unread flag.
                            ForumItem newForum = new ForumItem();

                            // Set basic
                            newForum.type = ForumItemType.Forum;
                            newForum.forumId = forum.id;
                            newForum.name = forum.name;

                            // Set status
                            newForum.unread = forum.hasNewPosts;

                            combinedTopics.add(newForum);
                        }
                    }

                    for (TopicInfo topic : topics) {

                        // Each topic becomes a row that holds its ids, status flags, counts,
                        // dates, author and avatar fields.
                        ForumItem newTopic = new ForumItem();

                        // Set basic
                        newTopic.type = ForumItemType.Topic;
                        newTopic.forumId = topic.forumId;
                        newTopic.topicId = topic.topicId;
                        newTopic.title = topic.title;

                        // Set status
                        newTopic.sticky = topic.sticky;
                        newTopic.announcement = topic.announcement;
                        newTopic.closed = topic.closed;
                        newTopic.hidden = topic.hidden;
                        newTopic.replyCount = topic.replyCount;
                        newTopic.unread = topic.unread;
                        newTopic.viewCount = topic.viewCount;

                        // Set user
                        newTopic.authorName = topic.authorName;
                        newTopic.username = topic.username;
                        newTopic.displayName = topic.displayName;

                        // Set numbers
                        newTopic.likeCount = topic.likeCount;

                        // Set dates
                        newTopic.lastPostDate = topic.lastPostDate;
                        newTopic.createDate = topic.createDate;

                        // Set content
                        newTopic.summary = topic.summary;

                        // Set avatar
                        newTopic.avatarUrl = topic.avatarUrl;

                        // Set subscribed
                        newTopic.subscribed = topic.subscribed;

                        newTopic.forumTitle = topic.forumTitle;
                        newTopic.forumName = topic.forumName;

                        newTopic.lastPostAuthor = topic.lastPostAuthor;
                        newTopic.lastPostId = topic.lastPostId;

                        newTopic.threadId = topic.threadId;

                        newTopic.locked = topic.locked;
                        newTopic.hasFlag = topic.hasFlag;

                        combinedTopics.add(newTopic);
                    }

                    // Append adapter
                    if (adapter == null) {

                        // The adapter is created on the first successful page, with the row layout
                        // chosen by the theme, and it holds combinedTopics as its backing list.
                        // Later pages are appended with addAll.
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new ForumItemAdapter(appContext, com.world.football.news.latest.R.layout.forum_topic, combinedTopics, com.world.football.news.latest.R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new ForumItemAdapter(appContext, com.world.football.news.latest.R.layout.forum_topic, combinedTopics, com.world.football.news.latest.R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);

                    } else {
                        adapter.addAll(combinedTopics);

                        // The adapter can outlive a rebuilt list view, so it is attached again
                        // when the list has none.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // A short page ends paging. In Browse mode stickies and announcements count
                    // too. Example: 15 normal topics plus 5 stickies make 20, so paging continues,
                    // while 13 normal topics alone stop it.
                    if (topics.size() < pageSize) {
                        canLoadMore = false;
                    }

                    // Remove footer loading if any
                    if (!canLoadMore) {
                        // Removing the footer also stops the end-of-list check from firing again.
                        listView.removeFooterView(footerView);
                    }

                    // Apply data to list view
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // Set position
                    if (pageIndex == 0) {
                        // After the first page the list moves to the first row below the header
                        // spacer.
                        listView.setSelectionAfterHeaderView();
                    }

                    loading = false;

                    fadeOutProgressBar();

                } else {
                    // A false result shows the standard error and hides the list, even if earlier
                    // pages had rows.
                    Toast.makeText(getActivity(), getString(com.world.football.news.latest.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgressBar();
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }
    }

    /**
     * Builds rows for both forum and topic items. getView inflates each row itself, using the
     * layout given as layoutResId for topics and a theme-specific layout for forums.
     */
    public class ForumItemAdapter extends ArrayAdapter<ForumItem> {

        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        public ForumItemAdapter(Context context, int resource, List<ForumItem> forumItems, int layoutResId) {
            super(context, resource, forumItems);
            // The application context supplies the theme manager, resources and the inflater used
            // in getView.
            this.appContext = ((ApplicationContext) context.getApplicationContext());
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, keyed by the ForumItemType ordinal in getItemViewType. Every item type shown
            // must have ordinal 0 or 1 to stay below this count.
            return 2;
        }

        /**
         * Reads through the fragment's adapter field, which refers to this instance once
         * onPostExecute has assigned it, before the list asks for any rows.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The list recycles views only within the same view type, so a reused convertView here
            // already holds a forum-row holder.
            if (getItemViewType(position) == ForumItemType.Forum.ordinal()) {
                try {
                    ViewHolder viewHolder;

                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(com.world.football.news.latest.R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(com.world.football.news.latest.R.layout.forum_browse_item_card_light, null, false);
                        }
                        viewHolder = new ViewHolder();
                        viewHolder.forumRowIcon = convertView.findViewById(R.id.icon);
                        viewHolder.forumRowTitle = convertView.findViewById(R.id.title);
                        convertView.setTag(viewHolder);

                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    // Set up view holder UI
                    ForumItem forumItem = adapter.getItem(position);

                    viewHolder.forumRowTitle.setText(forumItem.name);
                    // A forum row is drawn in the dimmer footer color when the module is public,
                    // the user is signed in and the forum has no new posts; otherwise it uses the
                    // title color. Topic rows follow the same rule below.
                    if (appContext.themeManager.isDarkTheme()) {
                        // Title
                        if (forumModule.isPublic() && forumModule.isUserSignedIn() && !forumItem.unread) {
                            viewHolder.forumRowTitle.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));
                            viewHolder.forumRowIcon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));
                        } else {
                            viewHolder.forumRowTitle.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
                            viewHolder.forumRowIcon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
                        }
                    } else {
                        // Title
                        if (forumModule.isPublic() && forumModule.isUserSignedIn() && !forumItem.unread) {
                            viewHolder.forumRowTitle.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));
                            viewHolder.forumRowIcon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));
                        } else {
                            viewHolder.forumRowTitle.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
                            viewHolder.forumRowIcon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder viewHolder;

                    if (convertView == null) {
                        // Inflated without a parent, so the layout's root params are not applied.
                        convertView = inflater.inflate(layoutResId, null, false);
                        viewHolder = new ViewHolder();
                        viewHolder.titleView = convertView.findViewById(com.world.football.news.latest.R.id.topictitle);
                        viewHolder.replyCountView = convertView.findViewById(com.world.football.news.latest.R.id.reply_num);
                        viewHolder.replyIcon = convertView.findViewById(com.world.football.news.latest.R.id.reply_icon);
                        viewHolder.replyDivider = convertView.findViewById(com.world.football.news.latest.R.id.breaker);
                        viewHolder.likeCountView = convertView.findViewById(com.world.football.news.latest.R.id.like_num);
                        viewHolder.likeIcon = convertView.findViewById(com.world.football.news.latest.R.id.like_icon);
                        viewHolder.likeDivider = convertView.findViewById(com.world.football.news.latest.R.id.breaker3);
                        viewHolder.viewCountView = convertView.findViewById(com.world.football.news.latest.R.id.view_num);
                        viewHolder.viewIcon = convertView.findViewById(com.world.football.news.latest.R.id.view_icon);
                        viewHolder.viewDivider = convertView.findViewById(com.world.football.news.latest.R.id.breaker2);
                        viewHolder.subscribeIcon = convertView.findViewById(com.world.football.news.latest.R.id.subscribe_icon);
                        viewHolder.authorView = convertView.findViewById(com.world.football.news.latest.R.id.topicauthor);
                        viewHolder.summaryView = convertView.findViewById(com.world.football.news.latest.R.id.shortcontent);
                        viewHolder.timeView = convertView.findViewById(com.world.football.news.latest.R.id.topictime);
                        viewHolder.avatarView = convertView.findViewById(com.world.football.news.latest.R.id.usericon);
                        viewHolder.stickyIcon = convertView.findViewById(com.world.football.news.latest.R.id.topic_sticky);
                        viewHolder.announcementIcon = convertView.findViewById(com.world.football.news.latest.R.id.topic_ann);
                        viewHolder.closeIcon = convertView.findViewById(com.world.football.news.latest.R.id.close);
                        viewHolder.forumTitleLayout = convertView.findViewById(com.world.football.news.latest.R.id.forumtitle_lay);
                        viewHolder.forumTitleView = convertView.findViewById(com.world.football.news.latest.R.id.forumtitle);
                        convertView.setTag(viewHolder);

                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    // Set up view holder UI
                    ForumItem forumItem = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Title
                        if (forumModule.isPublic() && forumModule.isUserSignedIn() && !forumItem.unread) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
                        }
                    } else {
                        // Title
                        if (forumModule.isPublic() && forumModule.isUserSignedIn() && !forumItem.unread) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
                        }
                    }

                    // Title, struck through when hidden
                    if (forumItem.hidden) {
                        // Recycled views keep their old paint flags, so strike-through is set or
                        // cleared explicitly each time a row is bound.
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    viewHolder.titleView.setText(forumItem.title);

                    // Author, counts, time and summary all use the footer color of the current
                    // theme.
                    if (appContext.themeManager.isDarkTheme()) {

                        // Author
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));

                        // Reply count
                        viewHolder.replyCountView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));

                        // View count
                        viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));

                        // Like count
                        viewHolder.likeCountView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));

                        // last post date
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));

                        viewHolder.summaryView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));
                    } else {
                        // Author
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));

                        // Reply count
                        viewHolder.replyCountView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));

                        // like count
                        viewHolder.likeCountView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));

                        // view count
                        viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));

                        // last post date
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));

                        // Summary
                        viewHolder.summaryView.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));
                    }
                    // Author
                    String authorName = forumItem.authorName;
                    // The author shown is authorName, then displayName, then username, and blank
                    // when all three are null.
                    if (authorName == null) {
                        authorName = forumItem.displayName;
                    }
                    if (authorName == null) {
                        authorName = forumItem.username;
                    }
                    if (authorName == null) {
                        viewHolder.authorView.setText("");
                    } else {
                        viewHolder.authorView.setText(authorName);
                    }

                    // View count
                    if (forumItem.viewCount > 0) {
                        // A zero view count hides both the number and its icon; reply counts below
                        // follow the same rule.
                        viewHolder.viewCountView.setText(String.valueOf(forumItem.viewCount));
                        viewHolder.viewCountView.setVisibility(View.VISIBLE);
                        viewHolder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewCountView.setVisibility(View.GONE);
                        viewHolder.viewIcon.setVisibility(View.GONE);
                    }

                    // Reply count
                    if (forumItem.replyCount > 0) {
                        viewHolder.replyCountView.setText(String.valueOf(forumItem.replyCount));
                        viewHolder.replyCountView.setVisibility(View.VISIBLE);
                        viewHolder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.replyCountView.setVisibility(View.GONE);
                        viewHolder.replyIcon.setVisibility(View.GONE);
                    }

                    // Like count
                    if (forumItem.likeCount > 0) {
                        // The like divider is shown and hidden together with the like count.
                        viewHolder.likeCountView.setText(String.valueOf(forumItem.likeCount));
                        viewHolder.likeCountView.setVisibility(View.VISIBLE);
                        viewHolder.likeIcon.setVisibility(View.VISIBLE);
                        viewHolder.likeDivider.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeCountView.setVisibility(View.GONE);
                        viewHolder.likeIcon.setVisibility(View.GONE);
                        viewHolder.likeDivider.setVisibility(View.GONE);
                    }

                    // Dates
                    Date topicDate = forumItem.lastPostDate;
                    // The date shown is the last post date, falling back to the creation date, and
                    // it is formatted in the device time zone. Same-day dates show only the time;
                    // older ones show the date.
                    if (topicDate == null) {
                        topicDate = forumItem.createDate;
                    }

                    if (topicDate != null) {
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        if (DateUtils2.isSameDay(topicDate, new Date())) {
                            viewHolder.timeView.setText(DateUtils2.formatTime(appContext, topicDate, TimeZone.getDefault()));
                        } else {
                            viewHolder.timeView.setText(DateUtils2.formatDate(appContext, topicDate, TimeZone.getDefault()));
                        }
                    } else {
                        // Without any date the time view stays visible but blank, so it still
                        // counts toward the divider logic below.
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        viewHolder.timeView.setText("");
                    }

                    // Summary
                    if (forumItem.summary != null && forumItem.summary.length() > 0) {
                        viewHolder.summaryView.setText(forumItem.summary);
                        viewHolder.summaryView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.summaryView.setVisibility(View.GONE);
                    }

                    // Avatar
                    if (forumItem.avatarUrl != null && forumItem.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(forumItem.avatarUrl);
                        viewHolder.avatarView.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme())
                            viewHolder.avatarView.setImageResource(com.world.football.news.latest.R.drawable.default_avatar_dark);
                        else
                            viewHolder.avatarView.setImageResource(com.world.football.news.latest.R.drawable.default_avatar_light);
                    }

                    //Icons
                    // closed
                    if (forumItem.closed) {
                        viewHolder.closeIcon.setVisibility(View.VISIBLE);
                    } else
                        viewHolder.closeIcon.setVisibility(View.GONE);

                    // sticky
                    if (forumItem.sticky)
                        viewHolder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        viewHolder.stickyIcon.setVisibility(View.GONE);

                    // announcement
                    if (forumItem.announcement)
                        viewHolder.announcementIcon.setVisibility(View.VISIBLE);
                    else
                        viewHolder.announcementIcon.setVisibility(View.GONE);

                    // Separator lines
                    viewHolder.replyDivider.setVisibility(View.GONE);
                    // Both dividers are hidden first and then turned back on from the count of
                    // visible items among replies, views and time.
                    viewHolder.viewDivider.setVisibility(View.GONE);

                    // Example: replies 5, views 12 and a date give 3, so both dividers show.
                    // Replies 5 and views 0 give 2, so only viewDivider shows. Views 0 and replies
                    // 0 give 1, so neither shows.
                    int count = 0;
                    if (viewHolder.replyCountView.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (viewHolder.viewCountView.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (viewHolder.timeView.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (count == 3) {
                        viewHolder.replyDivider.setVisibility(View.VISIBLE);
                        viewHolder.viewDivider.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (viewHolder.replyCountView.getVisibility() == View.VISIBLE && viewHolder.viewCountView.getVisibility() == View.VISIBLE && viewHolder.timeView.getVisibility() == View.GONE) {
                            viewHolder.replyDivider.setVisibility(View.VISIBLE);
                            viewHolder.viewDivider.setVisibility(View.GONE);
                        } else {
                            viewHolder.replyDivider.setVisibility(View.GONE);
                            viewHolder.viewDivider.setVisibility(View.VISIBLE);
                        }
                    }

                    // Subscribe
                    if (forumItem.subscribed) {
                        // Reflects the flag that SubscribeTopicTask sets at once and puts back on
                        // failure.
                        viewHolder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            // If binding threw, the row returns only partly filled after the error is logged.
            return convertView;
        }
    }

    /**
     * Subscribes or unsubscribes one topic in the background, changing the item's flag before the
     * call and reverting it if the call fails.
     */
    public class SubscribeTopicTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
        public ForumItem item;
        public int position;

        public SubscribeTopicTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar and asks to cancel when the position has no item or holds a
            // forum row.
            showProgressBar();
            try {
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {

            try {
                // The flag flips before the request, and the request follows the old state.
                // Example: subscribed true becomes false, and unsubscribeTopic is called.
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            // The progress bar fades out whatever the outcome.
            fadeOutProgressBar();
            // A null result means the background call threw or returned nothing. The flag goes
            // back to what the server still holds, and the server's message is shown when there
            // is one, otherwise the standard error.
            if (result == null || !result.success) {
                item.subscribed = !item.subscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(com.world.football.news.latest.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Hides the progress bar when its fade-out animation ends, because the animation alone does
     * not leave the view hidden.
     */
    public class HideProgressAnimationListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressAnimationListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also frees the bar's layout space, and showProgressBar sets it back to VISIBLE
            // for the next load.
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }


}
