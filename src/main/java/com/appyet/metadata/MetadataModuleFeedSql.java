package com.appyet.metadata;

/** A FeedQuery module's condition on the FeedItem table. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
