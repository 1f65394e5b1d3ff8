/*
 * Shows a paged list of one forum module's conversations and hands a tapped one to the host
 * activity. LoadConversationsTask fetches each page off the UI thread, and the pages are appended
 * to a single ConversationAdapter. The page, hasMore and loadTask fields are shared state that
 * decides which page comes next and whether another load may start. Loads begin when the view is
 * first built, when the list is scrolled to its end, on the refresh menu item and after a new
 * conversation is created. A header view sized to the action bar shifts list positions by one, and
 * openConversation undoes that shift.
 */
package app.forum.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.world.football.news.latest.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.helper.BackgroundTask;
import app.helper.MenuIconUtils;
import app.util.ColorUtils;
import app.common.util.DateUtils2;
import app.util.DisplayUtils;
import app.util.ErrorLogger;
import app.common.service.ForumService.ForumListResult;
import app.forum.model.ForumConversationItem;
import app.forum.model.ForumConversationPage;
import app.common.forum.model.ForumModule;

public class ForumConversationBoxFragment extends Fragment {
    public ApplicationContext appContext;
    public ForumModule forumModule;

    public long moduleId;
    public ListView listView;
    public TextView emptyView;
    public ConversationAdapter adapter;

    /**
     * Index of the last page loaded, where -1 means none, so the next request asks for page + 1
     * and starts at 0. It only advances when a load succeeds, so a failed load retries the same
     * page.
     */
    public int page = -1;
    public int pageSize = 20;
    /**
     * Cleared when a page comes back shorter than pageSize. That also removes the loading footer
     * and stops scroll-triggered loads, until a refresh sets it again.
     */
    public boolean hasMore = true;
    public boolean loading = false;

    /**
     * The task for the latest load, null only before the first one. Its status decides whether
     * scrolling or refresh may start another load.
     */
    public LoadConversationsTask loadTask;

    /**
     * Loading row shown under the list while more pages may exist. A short page removes it, and
     * refresh adds it back.
     */
    public View footerView;

    public OnConversationSelectedListener listener;

    /**
     * Implemented by the host activity. onAttach casts the activity to this interface, so a host
     * that does not implement it cannot attach this fragment.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // When the host does not implement the listener, this throws a ClassCastException
            // naming the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View v = getView();

        try {
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The module resolved here is later used to check sign-in before the new-conversation
            // screen is opened.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forumModule = appContext.forumService.getForumModule(moduleId);

            // Find View
            emptyView = (TextView) v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = (ListView) v.findViewById(R.id.list);
            // Both views start hidden, so neither shows until a load result, or the adapter of a
            // finished task, decides which one is visible.
            listView.setVisibility(View.GONE);

            // Add Header
            View space = new View(getActivity());
            // Spacer as tall as the action bar plus 2 dp, so the first row starts below the bar.
            // Because it is a header, it shifts adapter positions by one.
            space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F)));
            space.setMinimumHeight(getActionBarHeight());
            space.setClickable(true);
            listView.addHeaderView(space);

            // Attach event
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Loads the next page only when more may exist, the last row is on screen and
                    // the previous task has finished. The non-null check means scrolling never
                    // starts a load before the first task is created below. Example: 20 rows plus
                    // header and footer give a totalItemCount of 22, so a load starts once
                    // firstVisibleItem + visibleItemCount reaches 22.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        loadTask = new LoadConversationsTask();
                        loadTask.execute();
                    }
                }
            });


            // While hasMore is false, no footer is added when the view is built.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task that already finished is not rerun. Its adapter is attached to the new list,
            // and the empty view shows if the adapter holds no rows. A task still running is left
            // alone, because it fills the list in onPostExecute. With no task yet, the first page
            // is requested.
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
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8: new conversation request, 1: conversation was created
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here because onActivityCreated and the menu callbacks read its services and theme
        // later.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newMenuItem = menu.findItem(R.id.menu_new_conversation);
            // Uses white icons when the contrast colour for the action bar background is white,
            // and grey icons otherwise, so the icons stay readable on a dark or a light bar.
            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tint(appContext, refreshMenuItem, R.color.white);
                newMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tint(appContext, newMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tint(appContext, refreshMenuItem, R.color.grey600);
                newMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tint(appContext, newMenuItem, R.color.grey600);
            }

        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is still running, so this item never starts a second task
                // alongside an active one.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView, null, false);
                    }
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // Signed-out users go to sign-in, which is started from the application context
                // and returns no result. Signed-in users get the new-conversation screen, started
                // with request code 8, the code onActivityResult checks.
                if (!forumModule.isUserSignedIn()) {
                    Intent i = new Intent(appContext, ForumSignInActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(i);
                } else {
                    Intent i = new Intent(appContext, ForumNewConversationActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(i, 8);
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem reloadMenuItem = menu.findItem(R.id.menu_refresh);
        reloadMenuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        // Reads the theme's actionBarSize attribute in pixels, or -1 when it does not resolve to a
        // dimension.
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Fetches one page on a background thread and merges it into the adapter on the UI thread. It
     * reads page when the request is made and advances it only after success.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumListResult<ForumConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ForumListResult<ForumConversationPage> doInBackground(Void... params) {
            try {
                // Requests the page after the last one loaded, with pageSize rows. An exception is
                // logged and becomes a null result, which onPostExecute handles as a failure.
                return appContext.forumService.getConversations(moduleId, page + 1, pageSize);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumListResult<ForumConversationPage> result) {
            // The fragment may have been detached while the request ran. Without this check,
            // getString and the view updates would fail.
            if (!isAdded()) return;

            // Any failed result, or one without data, shows a toast, and the empty view when no
            // rows are loaded. The server message is used when it is non-empty.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String errorMessage;
                if (result != null && result.message != null && result.message.length() > 0) {
                    errorMessage = result.message;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } else {
                // Only a successful result advances page, so the next scroll or refresh asks for
                // the following page.
                page++;
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        // The first page's list becomes the adapter's backing list, and the card
                        // layout is picked by theme.
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    // Later pages are appended to the same adapter. Because ArrayAdapter keeps the
                    // list it was given, this also grows the list that getView reads through the
                    // conversations field.
                    adapter.addAll(result.data.conversations);

                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }
                // A short page is taken as the last one. With a pageSize of 20, a page of 13 rows
                // clears hasMore, removes the footer and stops scroll loads, while a full page of
                // 20 keeps them.
                if (result.data.conversations.size() < pageSize) hasMore = false;

                if (hasMore == false) {
                    listView.removeFooterView(footerView);
                }

                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // After the first page, including one loaded by a refresh, the list scrolls to the
                // first row below the header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                hideProgressBar();

            }

            hideProgressBar();
        }
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public class ConversationViewHolder {
        public TextView title;
        public TextView author;
        public SimpleDraweeView avatar;
        public TextView summary;
        public TextView time;
    }

    public class ConversationAdapter extends ArrayAdapter<ForumConversationItem> {
        public ApplicationContext appContext;
        public List<ForumConversationItem> conversations;
        public int itemLayoutResId;
        public LayoutInflater inflater;

        public ConversationAdapter(Context context, int resource, List<ForumConversationItem> conversations, int itemLayoutResId) {
            super(context, resource, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.itemLayoutResId = itemLayoutResId;
            inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            try {
                ConversationViewHolder holder;

                // A null view means there is no recycled row, so one is inflated from the theme's
                // card layout and given a holder. Otherwise the holder comes from the recycled
                // row.
                if (v == null) {
                    v = inflater.inflate(itemLayoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.author = (TextView) v.findViewById(R.id.conversationauthor);
                    holder.time = (TextView) v.findViewById(R.id.conversationtime);
                    holder.title = (TextView) v.findViewById(R.id.conversationtitle);
                    holder.summary = (TextView) v.findViewById(R.id.shortcontent);
                    holder.avatar = (SimpleDraweeView) v.findViewById(R.id.usericon);
                    v.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) v.getTag();
                }

                final ForumConversationItem conversation = conversations.get(position);

                String username = null;

                String iconUrl = null;
                // The author's name and avatar come from the participants map, keyed by authorId.
                // The username is stored as bytes and decoded with the platform default charset,
                // and the author id is shown when no name is found.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.authorId)) {
                        HashMap<String, Object> userDic = (HashMap<String, Object>) conversation.participants.get(conversation.authorId);
                        if (userDic.containsKey("icon_url")) {
                            iconUrl = (String) userDic.get("icon_url");
                        }
                        if (userDic.containsKey("username")) {
                            username = new String((byte[]) userDic.get("username"));
                        }
                    }
                }
                if (iconUrl != null && iconUrl.length() > 0) {
                    Uri uri = Uri.parse(iconUrl);
                    com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri);
                    builder.setAutoPlayAnimations(true);
                    // Passing the old controller lets Fresco reuse it for the recycled view.
                    builder.setOldController(holder.avatar.getController());
                    com.facebook.drawee.interfaces.DraweeController controller = builder.build();
                    holder.avatar.setController(controller);
                } else {
                    // Rows with no icon URL get a themed default avatar, which also replaces any
                    // image left from recycling.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatar.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                String author = username == null ? conversation.authorId : username;
                holder.author.setText(author);

                Date time = conversation.date;
                if (time != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    Date today = new Date();
                    // Dates from today show only the time and older ones only the date, both in
                    // the device's default time zone.
                    if (DateUtils2.isSameDay(time, today)) {
                        holder.time.setText(DateUtils2.formatTime(appContext, time, TimeZone.getDefault()));
                    } else {
                        holder.time.setText(DateUtils2.formatDate(appContext, time, TimeZone.getDefault()));
                    }
                } else {
                    // The text is cleared so a recycled row does not keep the time of the
                    // conversation it showed before.
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.summary.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));

                } else {
                    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.summary.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Rows without a title hide that view, and a recycled row shows it again for a
                // titled conversation.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(conversation.title);

                } else {
                    holder.title.setVisibility(View.GONE);
                }
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }


            return v;
        }
    }

    public final void openConversation(int position) {
        // Subtracts one for the header view: tapping the first row gives position 1 and reads item
        // 0. The item is stored in the forum session, and its id is passed to the listener.
        ForumConversationItem item = adapter.getItem(position - 1);

        appContext.forumSession.selectedConversation = item;

        listener.onConversationSelected(moduleId, item.id);
    }

    public final void showProgressBar() {
        try {
            // If the view is gone, this fails and the failure is only logged.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                // Fades the progress bar out, and HideProgressListener sets it to GONE when the
                // fade ends. Nothing happens if the view is gone.
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the given bar to GONE once its fade-out animation ends, so it does not come back after
     * the animation finishes.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progress) {
            progressBar = progress;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
