package com.appyet.metadata;

/** App-wide switches of the metadata file. */
public class MetadataSetting {
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowExploreFeed;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead = true;
    public boolean IsAllowDelete = true;
    public boolean IsAutoPlayGif;
    public String ExploreFeedModuleGuid;
    public String ExploreForumModuleGuid;
    /** "T" keeps only the modules marked visible on the home launcher. */
    public String NavigationMode = "";
    /** 1 = search item in the toolbar, 2 = search field in the app bar. */
    public int SearchMode = 1;
}
