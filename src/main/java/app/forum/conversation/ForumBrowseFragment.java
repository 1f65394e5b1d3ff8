/*
 * Shows one level of a forum hierarchy as a tappable list and either drills deeper or opens a
 * forum's topics when a row is tapped. A LoadTopicsTask fetches and caches the module's forum tree
 * in the background if it is not loaded yet. Its onPostExecute then filters the tree down to the
 * children of forumId and hands that list to a TopicAdapter. Every instance reads its module id
 * and optional forum id from its arguments in onActivityCreated. onCreate must run first because
 * it sets appContext and mainActivity. Menu refresh and swipe-to-refresh both clear the service
 * caches and rerun the load task.
 */
package app.forum.conversation;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.world.football.news.latest.R;

import app.common.forum.model.ForumInfo;
import app.common.forum.model.ForumModule;
import app.helper.BackgroundTask;
import app.helper.MenuIconUtils;
import app.helper.NameUtils;
import app.common.core.model.TopicDisplayMode;
import app.util.ColorUtils;
import app.util.DisplayUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Besides its lifecycle methods, the fragment is the swipe-refresh listener, the search view's
 * query and close listener, and the list's scroll callback, which hides or shows the toolbar.
 */
public class ForumBrowseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, ObservableScrollViewCallbacks {
    /**
     * onAttach requires the host activity to implement this marker interface, although it declares
     * no methods.
     */
    public interface ForumSelectListener {
    }

    public ApplicationContext appContext;
    public ObservableListView listView;
    public TextView emptyView;
    public com.appyet.data.Module module;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Kept across view recreation, so onActivityCreated can reuse a finished task's adapter
     * instead of loading again.
     */
    public LoadTopicsTask loadTask;
    public final Handler handler = new Handler();
    /**
     * The same list object is passed to the adapter, and later loads clear and refill it in place.
     */
    public List<ForumInfo> topics;
    public View headerView;
    public TopicAdapter adapter;
    public ForumModule forumData;
    public MainActivity mainActivity;
    /**
     * Index into the adapter, not into the ListView, which also counts the header row.
     */
    public int selectedPosition;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public long moduleId;
    /**
     * "-1" marks the top level; the load task may replace it with the real root parent id it finds
     * in the data.
     */
    public String forumId = "-1";
    /**
     * Stays null at the top level, or when the service has no forum for forumId; updateTitle then
     * falls back to the module name.
     */
    public ForumInfo selectedForum = null;

    /**
     * Resolves the theme's actionBarSize attribute to pixels, returning -1 when it does not
     * resolve. The header spacer and the refresh spinner offset both use it.
     */
    public int getActionBarHeight() {
        final TypedValue typedValue = new TypedValue();
        final int[] attrs = {R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        final int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return actionBarHeight;
    }

    /**
     * Hides the progress bar once its fade-out ends. A plain fade alone would leave it invisible
     * but still taking up layout space.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progress) {
            progressBar = progress;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Runs after each load finishes; showProgress makes the bar visible again at the start of the
     * next load.
     */
    private void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(com.world.football.news.latest.R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), com.world.football.news.latest.R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Chooses between a nested browse fragment and a topic list, and replaces this fragment inside
     * the parent fragment's container. The transaction goes on the back stack so Back returns to
     * this level. It does nothing if the service has no forum for forumId.
     */
    public void openForum(Long moduleId, String forumId, String previousForumId) {
        ForumModule forumData = appContext.forumService.getForumModule(moduleId);
        ForumInfo forum = appContext.forumService.getForum(moduleId, forumId);
        if (forum == null) {
            return;
        }
        boolean found = false;
        // A forum with subOnly set is browsed further anyway, so scanning for children only
        // matters for other forums.
        if (!forum.subOnly) {
            for (ForumInfo item : forumData.forums)
                if (item.parentId.equals(forumId)) {
                    found = true;
                    break;
                }
        }
        // Categories and forums with sub-forums are browsed further; the current forum and leaf forums open their topics
        if ((forum.subOnly || found) && !Objects.equals(previousForumId, forumId)) {
            final Fragment fragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString(ForumBrowseFragment.ARG_FORUM_ID, forumId);
            args.putLong(ForumBrowseFragment.ARG_MODULE_ID, moduleId);
            fragment.setArguments(args);
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(com.world.football.news.latest.R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            final Fragment fragment = new ForumTopicListFragment();
            Bundle args = new Bundle();
            // The topic list fragment reads literal keys that differ from this class's ARG_
            // constants, so the two sets of names cannot be swapped.
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", TopicDisplayMode.Browse);
            fragment.setArguments(args);
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(com.world.football.news.latest.R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }

    }

    /**
     * position is an adapter index, already corrected for the header. Rows with a valid url open
     * as links; all other rows continue the forum navigation.
     */
    private void openItem(int position) {
        ForumInfo topic = adapter.getItem(position);

        try {
            if (topic.url != null && topic.url.length() > 0 && URLUtil.isValidUrl(topic.url)) {
                appContext.openUrl(topic.url);
            } else {
                openForum(moduleId, topic.id, forumId);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    /**
     * Builds the title from the selected forum's name, or the module's name at the top level, and
     * colours it to contrast with the theme's action bar background. Errors without a message are
     * not logged.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (selectedForum == null) {
                s = new SpannableString(NameUtils.getTitle(appContext, module.getName()));
            } else {
                s = new SpannableString(NameUtils.getTitle(appContext, selectedForum.name));
            }
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    /**
     * Needs searchView to be set first; onCreateOptionsMenu calls it only after taking the action
     * view from the search item.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.world.football.news.latest.R.string.search));
            // Set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // Without a search manager the view still works, but it has no searchable
            // configuration from the activity.
            if (searchManager != null) {
                final SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Loads the module's forum tree when it is missing, then builds the list for the current level
     * on the UI thread.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... args) {

            try {
                // The network and service work runs only when the forums are not loaded yet; the
                // refresh paths force it by setting forumData.forums to null.
                if (forumData.forums == null || forumData.forums.size() == 0) {
                    appContext.forumService.prepareModule(moduleId);
                    if (forumData.config == null) {
                        // Checksums are computed and stored only when none are saved yet, before
                        // the config is first loaded.
                        if (!appContext.forumService.hasChecksums()) {

                            final String forumListChecksum = appContext.forumService.getForumListChecksum(forumData);
                            final String forumGroupsChecksum = appContext.forumService.getForumGroupsChecksum(forumData);
                            appContext.forumService.saveChecksums(forumListChecksum, forumGroupsChecksum);
                        }
                        appContext.forumService.loadConfig(moduleId);
                    }

                    appContext.forumService.loadForums(moduleId);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Returning false routes onPostExecute to the empty view and the error toast.
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A null result is treated the same as failure.
            if (result != null && result) {
                try {
                    if (topics == null)
                        topics = new ArrayList<>();
                    else
                        topics.clear();
                    // The current forum is put first so it can be tapped to open its own topics;
                    // subOnly forums have no topics of their own.
                    if (selectedForum != null && !selectedForum.subOnly) {
                        topics.add(selectedForum);
                    }
                    for (ForumInfo topic : forumData.forums) {
                        if (topic.parentId.equals(forumId)) {
                            topics.add(topic);
                        }
                    }
                    // At the root with no match: use the first parent id that is not itself a forum
                    if (forumId.equals("-1") && forumData.forums.size() > 0 && topics.size() == 0) {
                        for (final ForumInfo topic : forumData.forums) {
                            boolean isSub = false;
                            for (final ForumInfo topicSub : forumData.forums) {
                                if (topic.parentId.equals(topicSub.id)) {
                                    isSub = true;
                                    break;
                                }
                            }
                            if (!isSub) {
                                forumId = topic.parentId;
                                for (final ForumInfo tpc : forumData.forums) {
                                    if (tpc.parentId.equals(forumId)) {
                                        topics.add(tpc);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // A new adapter is created on every load; the null check below can never be
                    // true here, so the emptiness test decides which view shows.
                    adapter = new TopicAdapter(appContext, com.world.football.news.latest.R.layout.forum_browse, topics, com.world.football.news.latest.R.layout.forum_browse_item);
                    listView.setAdapter(adapter);
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    // The search item depends on the forum settings just loaded.
                    mainActivity.invalidateOptionsMenu();

                } catch (Exception ex) {
                    // Any error while building the list shows the empty view and the same error
                    // toast as a failed load.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(appContext, appContext.getString(com.world.football.news.latest.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(appContext, appContext.getString(com.world.football.news.latest.R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
            // Runs on success and failure alike, so the spinner always goes away.
            fadeOutProgress();
        }
    }

    /**
     * Binds each forum to a title and a tinted icon. Rows are greyed only when the forum module is
     * public, the user is signed in and the forum has no new posts.
     */
    public class TopicAdapter extends ArrayAdapter<ForumInfo> {
        public List<ForumInfo> topics;
        public int layoutResId;
        public LayoutInflater inflater;
        public ApplicationContext appContext;

        public TopicAdapter(Context context, int resource, List<ForumInfo> topics, int layoutResId) {
            super(context, resource, topics);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = topics;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            try {

                if (view == null) {
                    // Inflated without a parent, so the row's root layout parameters from the
                    // layout file are not applied.
                    view = inflater.inflate(layoutResId, null, false);
                    viewHolder = new ViewHolder();
                    viewHolder.icon = view.findViewById(R.id.icon);
                    viewHolder.title = view.findViewById(R.id.title);
                    view.setTag(viewHolder);

                } else
                    viewHolder = (ViewHolder) view.getTag();

                // Reads the shared topics list directly rather than going through getItem.
                ForumInfo topic = topics.get(position);
                viewHolder.title.setText(topic.name);

                if (appContext.themeManager.isDarkTheme()) {
                    if (forumData.isPublic() && forumData.isUserSignedIn() && !topic.hasNewPosts) {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_footer));
                    } else {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.isPublic() && forumData.isUserSignedIn() && !topic.hasNewPosts) {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_footer));
                    } else {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return view;
        }
    }

    /**
     * Argument keys for nested ForumBrowseFragment instances; openForum writes them and
     * onActivityCreated reads them.
     */
    public static final String ARG_FORUM_ID = "ForumId";

    public static final String ARG_MODULE_ID = "ModuleId";

    /**
     * Requires arguments with a module id; an absent forum id means the top level. Any exception
     * here is only logged, which leaves the view partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong(ARG_MODULE_ID);
            module = appContext.moduleManager.getModule(moduleId);
            forumData = appContext.forumService.getForumModule(moduleId);

            if (args.containsKey(ARG_FORUM_ID)) {
                forumId = args.getString(ARG_FORUM_ID);
                selectedForum = appContext.forumService.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View v = getView();
            listView = v.findViewById(com.world.football.news.latest.R.id.list);

            // Spacer header that keeps the first item below the action bar
            headerView = new View(getActivity());
            // Example: with a 56dp action bar and 54dp more, the spacer is 110dp tall, so the
            // first row starts below the toolbar and the strip beneath it.
            final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    this.getActionBarHeight() + DisplayUtils.dpToPx(appContext, 54)
            );
            headerView.setLayoutParams(lp);
            headerView.setMinimumHeight(this.getActionBarHeight());
            headerView.setClickable(true);


            listView.addHeaderView(headerView);
            // The list stays hidden until a load or a reused adapter decides between the list and
            // the empty view.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = v.findViewById(com.world.football.news.latest.R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.world.football.news.latest.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(com.world.football.news.latest.R.color.main_text_light));
            }


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The header spacer is ListView position 0, so subtracting 1 gives the adapter
                    // index.
                    selectedPosition = position - 1;
                    openItem(selectedPosition);
                }
            });


            // A finished task means the view is being recreated and the adapter is reused without
            // reloading. A task still running will fill the list itself when it completes.
            if (loadTask != null) {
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
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
            setUserVisibleHint(true);


        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Make sure that container activity implement the callback interface
        try {
            // The cast only checks the activity's type; the result is not stored.
            ForumSelectListener mListener = (ForumSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's refresh and search menu items would never be created.
        setHasOptionsMenu(true);
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.world.football.news.latest.R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshBtn = menu.findItem(com.world.football.news.latest.R.id.menu_refresh);
            searchMenuItem = menu.findItem(com.world.football.news.latest.R.id.menu_search);

            if (appContext.moduleManager.getSearchMode() == 1)
                searchMenuItem.setVisible(true);


            // Search is wired up only when the forum allows searching or the user is signed in;
            // otherwise the item is hidden and searchView stays null.
            if (forumData.canSearch() || forumData.isUserSignedIn()) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }



            // White icons are used when white contrasts best with the action bar colour, otherwise
            // grey600 icons.
            int c = ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
            if (c == Color.WHITE)
            {
                refreshBtn.setIcon(com.world.football.news.latest.R.drawable.refresh);
                MenuIconUtils.tint(appContext, refreshBtn, R.color.white);
                searchMenuItem.setIcon(com.world.football.news.latest.R.drawable.magnify);
                MenuIconUtils.tint(appContext, searchMenuItem, R.color.white);
            } else
            {
                refreshBtn.setIcon(com.world.football.news.latest.R.drawable.refresh);
                MenuIconUtils.tint(appContext, refreshBtn, com.world.football.news.latest.R.color.grey600);
                searchMenuItem.setIcon(com.world.football.news.latest.R.drawable.magnify);
                MenuIconUtils.tint(appContext, searchMenuItem, com.world.football.news.latest.R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a container, so the root layout's parameters are not applied against
        // the parent.
        View v = inflater.inflate(com.world.football.news.latest.R.layout.forum_browse, null);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Clears the forum and topic caches and nulls the in-memory forums so the task's
        // doInBackground fetches again. A load already running is left alone.
        if (item.getItemId() == com.world.football.news.latest.R.id.menu_refresh) {
            // Refresh
            appContext.forumService.clearForumCache(moduleId);
            appContext.forumService.clearTopicCache(moduleId);
            forumData.forums = null;
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            updateTitle();

            // In search mode 2 the app bar's search text is shown, and tapping it expands the
            // menu's search item; in any other mode it is hidden.
            final TextView tvSearchAppBar = getActivity().findViewById(com.world.football.news.latest.R.id.app_bar_search);
            tvSearchAppBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.moduleManager.getSearchMode() == 2) {
                tvSearchAppBar.setVisibility(View.VISIBLE);
            } else {
                tvSearchAppBar.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Scrolling up hides the toolbar and overlay, and scrolling down shows them. The current
     * toolbar state is checked first so each is toggled only once.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(com.world.football.news.latest.R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Either the list or the empty view can start a pull to refresh, whichever one is showing.
        swipeRefresh.setSwipeableChildren(com.world.football.news.latest.R.id.list, com.world.football.news.latest.R.id.empty);
        int start = getResources().getDimensionPixelSize(com.world.football.news.latest.R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(com.world.football.news.latest.R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is pushed down by the action bar height plus 50dp, so it appears below the
        // toolbar instead of behind it.
        int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + offset, end + offset);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.world.football.news.latest.R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.world.football.news.latest.R.color.main_background_light));
        }
    }

    // Opens the forum search screen for the submitted query
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // The search item is collapsed after submit so the action bar is back to normal when the
        // user returns from the search screen.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; only submit is
        // handled here.
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onRefresh() {
        // The spinner is turned off after one second whether or not the reload has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        try {
            appContext.forumService.clearForumCache(moduleId);
            appContext.forumService.clearTopicCache(moduleId);
            forumData.forums = null;
            // A new load starts only if a previous task exists and has finished. With no task yet,
            // nothing starts, while the caches are still cleared.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called from the task's onPreExecute; without a view the lookup throws and the error is only
     * logged.
     */
    private void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(com.world.football.news.latest.R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }
}
