package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the article lists last loaded, and the items of FeedQuery modules. */
public class FeedData {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    /** Metadata of the feeds that the metadata file lists, by feed id. */
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();
    private final ApplicationContext appContext;

    public FeedData(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The items that the metadata query of this FeedQuery module selects. */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule mm : appContext.metadata.MetadataModules) {
                if (mm.Id == sql.ModuleId && mm.Guid.equals(module.getGuid())) {
                    return appContext.db.getFeedItemsWhere(sql.Query, null, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
