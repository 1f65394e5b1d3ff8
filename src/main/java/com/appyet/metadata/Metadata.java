package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

/** The app's metadata file (assets/metadata.json), read with Gson; field names are the JSON names. */
public class Metadata {
    public MetadataSetting MetadataSetting = new MetadataSetting();
    public MetadataTheme MetadataTheme = new MetadataTheme();
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
}
