package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.Feed;
import com.appyet.data.FeedData;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.FeedManager;
import com.appyet.manager.MediaManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.OverlayController;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;
import com.google.gson.Gson;
import com.world.football.news.latest.R;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.common.enums.ThumbnailSize;
import app.common.service.Credentials;
import app.common.service.ForumService;
import app.common.service.ForumSession;
import app.main.ads.AdHelper;

/** The application: reads the metadata, opens the database and holds the app-wide managers. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public DatabaseHelper db;
    public Settings settings;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public SyncManager syncManager;
    public final OverlayController overlayController = new OverlayController();
    public String refreshAction;
    public boolean navigationReady;
    public boolean autoRefreshEnabled = true;
    public ForumService forumService;
    public Credentials credentials;
    public final ForumSession forumSession = new ForumSession();
    public FeedData feedData;
    public FeedManager feedManager;
    public final MediaManager mediaManager = new MediaManager();
    public final ScreenTracker screenTracker = new ScreenTracker();
    /** Rows shared by the article lists. */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** The ad slots of the article lists (stand-ins: no ad service here). */
    public final AdHelper adBanner = new AdHelper(), adBannerFeatured = new AdHelper(),
            adBannerMagazine = new AdHelper(), adBannerMagazineFeatured = new AdHelper();
    /** Whether article lists leave out the ad slots. */
    public boolean placeholdersDisabled;
    /** 2 = landscape: list headers are the landscape app bar's height. */
    public int displayMode;
    /** The item the player plays (none yet) and its state, 1 = playing. */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        initFresco();
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("metadata.json cannot be read", ex);
        }
        refreshAction = getPackageName() + ".REFRESH";
        settings = new Settings(this);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        moduleManager = new ModuleManager(metadata);
        db = new DatabaseHelper(this, settings);
        db.importMetadata(metadata);
        feedData = new FeedData(this);
        feedManager = new FeedManager(this);
        syncManager = new SyncManager(this);
        credentials = new Credentials(this);
        forumService = new ForumService(this);
        ExoDownLoadManger.setup(this);
    }

    /** Activities started from the application context open in a task of their own. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /** Opens an address in the app that shows it (a browser). */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Fresco without native code (SoLoader), so that it also runs on a desktop JVM. */
    private void initFresco() {
        if (Fresco.hasBeenInitialized()) {
            return;
        }
        if (!NativeLoader.isInitialized()) {
            NativeLoader.init(new SystemDelegate());
        }
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this);
        builder.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, builder.build(), null, false);
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The images that stand for a module: its icon. */
    public ArrayList<String> getThumbnailUrls(Module module, Feed feed, ThumbnailSize size) {
        ArrayList<String> urls = new ArrayList<>();
        if (module != null && !TextUtils.isEmpty(module.getIcon())) {
            urls.add(module.getIcon());
        }
        return urls;
    }

    /** An image for a local item of this name that has none of its own: the icon of the module so named, else a placeholder. */
    public String getImageUri(String name) {
        MetadataModule module = moduleManager.findModuleByName(name);
        return module != null && !TextUtils.isEmpty(module.Icon) ? module.Icon : "res:///" + R.drawable.folder;
    }

    /** Frees the images held in memory. */
    public void releaseMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
