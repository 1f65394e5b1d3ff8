package app.download.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.metadata.MetadataModule;
import com.world.football.news.latest.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Shared steps of the article list tests: start the app, open a module, wait for background work. */
final class Lists {
    private Lists() {
    }

    /** The stand-in server up, the app started. */
    static MainActivity start() {
        standin.StandInServer.start();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Opens the module as a user does from Home and waits for its first load. */
    static DownloadListFragment open(MainActivity activity, String name) {
        MetadataModule mm = app().moduleManager.findModuleByName(name);
        activity.openModule(mm.Type, mm.Id, mm.Guid, true, false);
        return shown(activity);
    }

    /** The list in the content frame, once loaded. */
    static DownloadListFragment shown(MainActivity activity) {
        until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof DownloadListFragment
                && ((DownloadListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).feedAdapter != null);
        DownloadListFragment f = (DownloadListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        until(() -> f.loadItemsTask == null);
        return f;
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
        idle(50);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Articles in the list (header and ad slots left out). */
    static int rows(DownloadListFragment f) {
        return f.feedAdapter.getItems().size() - Collections.frequency(f.feedAdapter.getItems(), null);
    }

    /** The stored state of a listed item. */
    static FeedItem stored(FeedItem item) {
        return app().db.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    /** Long-presses the row and picks the menu entry with this title. */
    static void menu(DownloadListFragment f, int position, int titleRes) {
        f.showItemMenu(position);
        idle(50);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), f.getString(titleRes));
        idle(200);
    }

    /** Clicks the shown view with this text. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertTrue("no view " + text, v != null);
        v.performClick();
    }

    static View find(View v, String text) {
        return com.appyet.AppTestSupport.findText(v, text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
