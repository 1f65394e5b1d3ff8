package com.appyet.metadata;

/** One module (screen) of the app as the metadata file lists it. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Icon;
    public String GroupName;
    public String JsonData;
    public boolean IsExplorable;
    public boolean IsSubscribed = true;
    public boolean IsHomeLauncherVisible = true;
}
