// The README's start command: runs the app's MainActivity under Robolectric (the Android host here) with the
// stand-in server up, pulls to refresh on Home (the feeds come from the server), optionally opens one module
// by name (-Dmodule=NAME) from the drawer, writes a PNG of the window to target/screens/ and prints the texts shown. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
// Optional steps, as a user does them: -Ddownload=NAME first opens module NAME from the drawer, long-presses each item with
// media in its list and chooses Download (progress is printed), then goes back to Home; -Dtab=TITLE then picks that tab; -Dtap=TEXT then taps the row showing TEXT.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.tabs.TabLayout;
import com.world.football.news.latest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.download.ui.DownloadListFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(3000);
        // pull to refresh on Home, as a user does first: the feeds come from the stand-in server
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).onRefresh();
        settle(500);
        // the sync has ended when nothing is pending; a loaded machine may take long over it
        for (int i = 0; i < 1200 && ((ApplicationContext) activity.getApplication()).syncManager.getPendingCount() > 0; i++) {
            settle(100);
        }
        settle(1500);
        String download = System.getProperty("download", "");
        if (!download.isEmpty()) {
            downloadAll(activity, download);
        }
        String name = System.getProperty("module", "");
        if (!name.isEmpty()) {
            openFromDrawer(activity, name);
            settle(6000);
        }
        String tab = System.getProperty("tab", "");
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; !tab.isEmpty() && i < tabs.getTabCount(); i++) {
            if (tab.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                settle(1000);
                frames(activity); // the pager slides to the tab's page as frames are drawn
                settle(2000);
            }
        }
        String tap = System.getProperty("tap", "");
        View row = tap.isEmpty() ? null : find(activity.getWindow().getDecorView(), tap);
        while (row != null && !row.isClickable()) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row != null) {
            row.performClick();
            settle(3000);
        }
        show(activity, name.isEmpty() ? "Home" : name);
    }

    /** Opens the module from Home's drawer, as a user does: the toolbar's button, then a tap on the module's entry. */
    private static void openFromDrawer(MainActivity activity, String name) throws InterruptedException {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) { // the navigation button
                toolbar.getChildAt(i).performClick();
            }
        }
        frames(activity); // the drawer slides in as frames are drawn
        View entry = find(activity.findViewById(R.id.navigation_view), name);
        if (entry == null) {
            throw new AssertionError("the drawer has no entry " + name);
        }
        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
    }

    /** Draws the window frame by frame, so that a slide (the pager's, the drawer's) runs. */
    private static void frames(MainActivity activity) throws InterruptedException {
        for (int frame = 0; frame < 20; frame++) {
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
            settle(50);
        }
    }

    /** Opens the module from the drawer, long-presses each item with media in its list and chooses Download; waits for
     *  the downloads to end, then goes back to Home. */
    private static void downloadAll(MainActivity activity, String module) throws InterruptedException {
        openFromDrawer(activity, module);
        settle(4000);
        DownloadListFragment list = (DownloadListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        for (int i = 0; i < list.feedAdapter.getItemCount(); i++) {
            if (list.feedAdapter.getItem(i) != null && list.feedAdapter.getItem(i).getEnclosureLink() != null) {
                list.showItemMenu(i);
                settle(300);
                find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.download)).performClick();
                settle(300);
            }
        }
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        for (int i = 0; i < 60 && tracker.getDownloads().values().stream().anyMatch(d -> d.state < Download.STATE_COMPLETED); i++) {
            settle(500);
            for (Download d : tracker.getDownloads().values()) {
                System.out.println("  download " + d.request.uri + ": state " + d.state + ", " + (int) d.getPercentDownloaded() + "%");
            }
        }
        activity.onBackPressed();
        settle(1000);
    }

    /** The text view on screen with this text, or null. */
    private static View find(View view, String text) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (view instanceof TextView && view.isShown() && at[0] >= 0 && at[0] < view.getRootView().getWidth() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper while background work finishes. */
    public static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes target/screens/NAME.png and prints the texts on screen. */
    public static void show(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        settle(1500);
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // starts the images' fade-in, which the second draw ends
        settle(500);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " written to " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
