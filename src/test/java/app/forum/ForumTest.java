/*
 * Drives the forum module of MainActivity under Robolectric against StandInServer, checking
 * browsing, paging, refresh, subscribing, sharing, sign-in, posting, search, the tabs and the
 * conversation box. Before each test, openForum points module 7 at the server's port, opens it and
 * waits for the browse list to show. The helpers find the screen held in ForumBrowseRootFragment's
 * child frame, turn list rows into display text and click rows by that text, and waitFor runs the
 * main looper until a condition holds. Failure tests point module.url at an address that does not
 * answer, and some tests sign in through the service before opening any screen.
 */
package app.forum;

import static com.appyet.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.world.football.news.latest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.common.forum.model.ForumInfo;
import app.common.forum.model.ForumItem;
import app.common.forum.model.ForumModule;
import app.common.service.ForumService;
import app.helper.BackgroundTask;
import app.forum.conversation.ForumBrowseFragment;
import app.forum.conversation.ForumBrowseRootFragment;
import app.forum.conversation.ForumConversationBoxFragment;
import app.forum.conversation.ForumTopicListFragment;
import app.forum.model.ForumConversationItem;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private MainActivity activity;
    private ApplicationContext app;
    private ForumModule module;

    @Before
    public void openForum() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        module = app.forumService.getForumModule(7L);
        // The module object is changed in place, so this must happen before openModule starts the
        // first load.
        module.url = "http://localhost:" + StandInServer.port() + "/forum/xmlrpc"; // the metadata names the default port
        activity.openModule("Forum", 7L, "forum", true, false);
        // The browse list is visible only after the tree has loaded, so the tests can read its
        // rows straight away.
        waitFor(() -> shown() instanceof ForumBrowseFragment && browse().listView.getVisibility() == View.VISIBLE);
    }

    /** The screen the forum shows in its frame. */
    private Fragment shown() {
        // The result is null whenever the content frame holds something other than
        // ForumBrowseRootFragment, for example after leaving for Home. The instanceof checks in
        // the waitFor conditions then stay false instead of throwing.
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        return root instanceof ForumBrowseRootFragment ? ((ForumBrowseRootFragment) root).getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) : null;
    }

    /**
     * The cast throws if another screen is shown. The waitFor conditions call this only after a
     * short-circuited instanceof check.
     */
    private ForumBrowseFragment browse() {
        return (ForumBrowseFragment) shown();
    }

    private ForumTopicListFragment topics() {
        return (ForumTopicListFragment) shown();
    }

    /**
     * ForumInfo rows give their name. ForumItem rows give their title, or their name when the
     * title is null. ForumConversationItem rows give their title. Any other row, null included,
     * gives null.
     */
    private static String text(Object row) {
        return row instanceof ForumInfo ? ((ForumInfo) row).name : row instanceof ForumItem
                ? (((ForumItem) row).title != null ? ((ForumItem) row).title : ((ForumItem) row).name)
                : row instanceof ForumConversationItem ? ((ForumConversationItem) row).title : null;
    }

    /**
     * Rows without text are skipped, so the list holds only named rows. That is what the
     * assertions compare, and the not-found message prints it.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (text(list.getItemAtPosition(i)) != null) {
                texts.add(text(list.getItemAtPosition(i)));
            }
        }
        return texts;
    }

    /**
     * The first row with an equal text is clicked. i minus getFirstVisiblePosition turns the
     * adapter position into a child index, and that child is null when the row is not laid out.
     * The position is returned so callers can scroll back to the row. A missing row fails with the
     * named rows listed.
     */
    private static int click(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(text(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
                return i;
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Tree level Football, then the Premier League's topics. */
    private ForumTopicListFragment openTopics() throws Exception {
        click(browse().listView, "Football");
        // Checking forumId "1" makes sure the Football level has replaced the root list, so the
        // next click does not hit the old rows.
        waitFor(() -> shown() instanceof ForumBrowseFragment && "1".equals(browse().forumId) && browse().listView.getVisibility() == View.VISIBLE);
        click(browse().listView, "Premier League");
        waitFor(() -> shown() instanceof ForumTopicListFragment && topics().adapter != null);
        return topics();
    }

    /** Leaves the forum for Home from the drawer, before any background work reports back. */
    private void leaveForHome() {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // The Home module's Id, cast to int, is the drawer menu item id.
        drawer.getMenu().performIdentifierAction((int) app.moduleManager.findModuleByName("Home").Id, 0);
        // Running the transactions at once replaces the forum screen before the looper delivers
        // any pending load result.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private void signIn() throws Exception {
        // Signs in through the service, without the sign-in screen, and fails the test at once if
        // the server refuses.
        assertTrue(app.forumService.signIn(7L, "alice", "secret").success);
    }

    /**
     * Fills forum_field1 to forum_field3 in order for as many texts as are given, then submits. An
     * empty string leaves its field blank, and more than three texts would run past the array.
     */
    private static void submit(Activity form, String... texts) {
        int[] fields = {R.id.forum_field1, R.id.forum_field2, R.id.forum_field3};
        for (int i = 0; i < texts.length; i++) {
            ((TextView) form.findViewById(fields[i])).setText(texts[i]);
        }
        form.findViewById(R.id.forum_submit).performClick();
    }

    @Test
    public void treeOpensSubForumsTopicsAndLinksAndRefreshes() throws Exception {
        assertEquals(List.of("Football", "General chat", "Club website"), texts(browse().listView));
        // Refresh swaps in a new list object, so the wait below compares references.
        List<ForumInfo> before = module.forums;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> module.forums != before && module.forums != null && browse().listView.getVisibility() == View.VISIBLE);
        // A link row does not open a level. Clicking it starts a view intent for the server's root
        // URL.
        click(browse().listView, "Club website");
        assertEquals("http://localhost:" + StandInServer.port() + "/", shadowOf(app).getNextStartedActivity().getDataString());

        ListView list = openTopics().listView;
        ForumItem first = (ForumItem) list.getItemAtPosition(1);
        // Row 1 is an announcement, rows 2 and 3 are sticky, and row 4 is an ordinary topic. The
        // first page gives the adapter 23 rows.
        assertTrue(first.announcement && ((ForumItem) list.getItemAtPosition(2)).sticky && ((ForumItem) list.getItemAtPosition(3)).sticky);
        assertFalse(((ForumItem) list.getItemAtPosition(4)).sticky);
        assertEquals(23, topics().adapter.getCount());
        // Selecting near the end loads the next page. The wait ends when at least 28 rows are
        // listed and canLoadMore is false, meaning no further page.
        list.setSelection(list.getCount() - 2);
        waitFor(() -> topics().adapter.getCount() >= 28 && !topics().canLoadMore);
        list.setSelection(0); // a pull to refresh starts with the list at its top
        topics().onRefresh(); // pull to refresh: paging starts again
        // After the refresh the adapter falls back to the first page's 23 rows. Selecting near the
        // end again then proves paging restarts.
        waitFor(() -> topics().adapter.getCount() == 23 && list.getVisibility() == View.VISIBLE);
        list.setSelection(list.getCount() - 2);
        waitFor(() -> topics().adapter.getCount() >= 28);
    }

    @Test
    public void failedLoadAfterLeavingShowsTheError() throws Exception {
        module.url = "http://localhost:1/forum/xmlrpc"; // nothing answers there
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The failing load is still running when the forum screen is replaced, so the toast must
        // still appear without it.
        leaveForHome();
        waitFor(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedSubscribeAfterLeavingShowsTheError() throws Exception {
        signIn();
        ListView list = openTopics().listView;
        // Scrolling until row 4 is the first visible one makes getChildAt(0) its view for the long
        // press.
        list.setSelection(4);
        waitFor(() -> list.getFirstVisiblePosition() == 4);
        assertTrue(list.getChildAt(0).performLongClick());
        module.url = "http://localhost:1/forum/xmlrpc";
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // subscribe
        leaveForHome();
        waitFor(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void topicOpensAndLongPressSubscribesAndShares() throws Exception {
        signIn();
        ListView list = openTopics().listView;
        int position = click(list, "Match report 2");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The topic row opens the topic's web URL, built from forum 2 and topic t2, in a view
        // intent.
        assertTrue(view.getDataString(), view.getDataString().endsWith("/forum/topic?f=2&t=t2"));

        list.setSelection(position);
        waitFor(() -> list.getFirstVisiblePosition() == position);
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Match report 2", shadowOf(menu).getTitle().toString());
        menu.getListView().performItemClick(null, 0, 0); // subscribe
        // Entry 0 of the long-press menu subscribes. The row's subscribed flag is set once the
        // call succeeds.
        waitFor(() -> ((ForumItem) list.getItemAtPosition(position)).subscribed);
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0); // share
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser. The real share intent is its EXTRA_INTENT, and its text
        // ends with a blank line and the topic URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Match report 2", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + view.getDataString()));
    }

    @Test
    public void signedOutNewTopicSignsIn() throws Exception {
        openTopics();
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        // The sign-in screen is started from the application context, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        submit(signIn, "alice", "wrong");
        // A wrong password shows the server's message as a toast and leaves the module signed out.
        // The same screen then takes the right password, finishes, and the password is stored in
        // app.credentials.
        waitFor(() -> "Wrong password for alice".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(module.isUserSignedIn());
        submit(signIn, "alice", "secret");
        waitFor(signIn::isFinishing);
        assertTrue(module.isUserSignedIn());
        assertEquals("secret", app.credentials.getLoginPassword(module));
    }

    @Test
    public void signedInNewTopicIsPostedAndListed() throws Exception {
        signIn();
        openTopics();
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity post = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
        // nanoTime makes the subject unique, so a topic left from an earlier run cannot satisfy
        // the wait.
        String subject = "Derby day " + System.nanoTime();
        submit(post, subject, "", "Who is going?");
        waitFor(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());
        // Result code 1 is handed back to MainActivity by hand. The list then reloads with the new
        // topic at position 4, after the announcement and the two sticky rows.
        shadowOf(activity).receiveResult(intent, 1, null);
        waitFor(() -> topics().adapter.getCount() > 0 && subject.equals(text(topics().listView.getItemAtPosition(4))));
    }

    @Test
    public void searchBoxOpensResults() throws Exception {
        waitFor(() -> browse().searchView != null);
        browse().searchView.setQuery("match report 1", true);
        // Submitting the query starts ForumSearchActivity from the application context with the
        // query in ARG_SEARCH_QUERY. The activity is then built with that intent, and its results
        // fragment sits in forum_browse_root_frame.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("match report 1", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicListFragment results = (ForumTopicListFragment) search.getSupportFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        waitFor(() -> results.adapter != null);
        assertEquals(11, results.adapter.getCount()); // 1 and 10-19
    }

    @Test
    public void tabsListSubscribedUnreadTimelineAndParticipatedTopics() throws Exception {
        signIn();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Tabs 1 to 4 are topic lists, tab 5 is the conversation box, and tab 0 is not checked
        // here.
        assertEquals(6, tabs.getTabCount());
        for (int tab = 1; tab <= 4; tab++) {
            tabs.getTabAt(tab).select();
            waitFor(() -> shown() instanceof ForumTopicListFragment && topics().adapter != null);
            ListView list = topics().listView;
            // The first and last positions are skipped. Each assertion below has the form "tab !=
            // n || …", so it applies only on tab n: subscribed or forum rows, unread rows,
            // non-increasing last post dates, and topics by alice.
            for (int i = 1; i < list.getCount() - 1; i++) {
                ForumItem row = (ForumItem) list.getItemAtPosition(i);
                assertTrue(tab != 1 || row.type == ForumItem.ForumItemType.Forum || row.subscribed);
                assertTrue(tab != 2 || row.unread);
                assertTrue(tab != 3 || i == 1 || !row.lastPostDate.after(((ForumItem) list.getItemAtPosition(i - 1)).lastPostDate));
                assertTrue(tab != 4 || "alice".equals(row.authorName));
            }
            assertTrue(list.getCount() > 3);
        }
        // The list shown after the loop is tab 4's, so this checks that alice's participated
        // topics include this one.
        assertTrue(texts(topics().listView).contains("Summer signings"));
    }

    @Test
    public void conversationsListPageSendAndShow() throws Exception {
        signIn();
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(5).select();
        waitFor(() -> shown() instanceof ForumConversationBoxFragment && ((ForumConversationBoxFragment) shown()).adapter != null);
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) shown();
        int tickets = 0;
        while (!"Tickets for Saturday".equals(box.adapter.getItem(tickets).title)) {
            tickets++;
        }
        // The row view comes straight from the adapter, so its fields can be read without
        // scrolling to it.
        View row = box.adapter.getView(tickets, null, box.listView);
        assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.conversationtime)).getText().length() > 0);
        assertEquals(20, box.adapter.getCount());
        String url = module.url;
        module.url = "http://localhost:1/forum/xmlrpc"; // the next page fails: the rows stay
        box.listView.setSelection(box.listView.getCount() - 2);
        // A failed page shows a toast, and the already loaded rows stay visible.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        module.url = url;
        box.listView.setSelection(box.listView.getCount() - 2); // at the end again: the page loads
        // With the URL restored, a second scroll to the end loads the rest, and hasMore turns
        // false.
        waitFor(() -> box.adapter.getCount() >= 23 && !box.hasMore);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh); // after the last page, a refresh pages again
        // A refresh reloads from the first page. Waiting for loadTask to finish keeps the next
        // scroll from racing with it.
        waitFor(() -> box.adapter.getCount() >= 20 && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        box.listView.setSelection(box.listView.getCount() - 2);
        waitFor(() -> box.adapter.getCount() >= 23);

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        submit(form, "bob", "Kick-off time", "When do we meet?");
        waitFor(form::isFinishing);
        // The form's own result code is handed back to MainActivity. The reloaded box then lists
        // the new conversation first.
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), null);
        waitFor(() -> box.adapter.getCount() > 0 && "Kick-off time".equals(box.adapter.getItem(0).title));

        box.listView.performItemClick(null, 1, 0);
        Dialog shownDialog = ShadowDialog.getLatestDialog();
        // Clicking a conversation opens a dialog whose message starts with a participants line.
        assertEquals("Participants: alice, bob", ((TextView) shownDialog.findViewById(android.R.id.message)).getText().toString().split("\n")[0]);
    }

    @Test
    public void serverRefusesWhatItMust() throws Exception {
        ForumService service = app.forumService;
        // Posting while signed out is refused with the server's message.
        ForumService.ActionResult post = service.newTopic(7L, "2", "Signed out", "text");
        assertFalse(post.success);
        assertEquals("Please sign in first", post.message);
        // Unknown users are refused with the server's message.
        assertFalse(service.signIn(7L, "", "").success); // a guest asks nothing of the server
        assertEquals("No user named dave", service.signIn(7L, "dave", "x").message);
        signIn();
        // Forum "1" is the Football level, which the server does not accept topics in.
        assertEquals("Topics cannot be posted here", service.newTopic(7L, "1", "In a category", "text").message);
        // A conversation to an unknown user is refused with the same message as signing in as that
        // user.
        assertEquals("No user named dave", service.newConversation(7L, "dave", "Hi", "text").message);
    }

    @Test
    public void storedCredentialsSignInAtTheFirstTopicList() throws Exception {
        // Only credentials are saved; nobody signs in. Opening the first topic list must sign in
        // with them.
        app.credentials.save(module, "alice", "secret");
        openTopics();
        assertTrue(module.isUserSignedIn());
    }
}
