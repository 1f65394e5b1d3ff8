/*
 * Stores modules, feeds and feed items in one SQLite database and serves every read and write the
 * app makes on them. importMetadata fills Module and Feed once from the metadata, insertFeedItems
 * adds parsed items per feed keyed by FeedId and Guid, and the list methods page through them.
 * Every item list passes through items(), which adds the not-deleted filter and the hide-read and
 * sort choices from Settings, and then through query(), which maps each row to a FeedItem. Read,
 * star, deleted and position changes are single-column updates by FeedItemId through setItem.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.model.FeedGroupData;

/** The app's SQLite database: tables Module, Feed and FeedItem with PascalCase columns. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Unread and not deleted. getAllFeeds puts an alias in front of it, so it must begin with a
     * bare column name; the alias then qualifies IsRead only, and IsDeleted resolves to FeedItem
     * because Feed has no such column.
     */
    private static final String UNREAD = "IsRead = 0 AND IsDeleted = 0";

    /**
     * Read by items() on every call, so a change to hide-read or article sort applies to the next
     * query.
     */
    private final Settings settings;

    public DatabaseHelper(Context context, Settings settings) {
        // Database file app.db at schema version 1; onCreate runs only when the file does not
        // exist yet.
        super(context, "app.db", null, 1);
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId has no AUTOINCREMENT because importMetadata writes the metadata's own ids,
        // which Feed.ModuleId and the FeedQuery lookups refer to; Feed and FeedItem ids are
        // generated. Flags are 0/1 integers, and PubDate holds epoch milliseconds from
        // Date.getTime.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Icon TEXT,"
                + " GroupName TEXT, StatusLabel TEXT, JsonData TEXT, IsCreatedByUser INTEGER DEFAULT 0,"
                + " IsStickyOnTop INTEGER DEFAULT 0, IsHomeLauncherVisible INTEGER DEFAULT 1,"
                + " IsSubscribed INTEGER DEFAULT 1, SortOrder INTEGER DEFAULT 0, Layout TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " ImageLink TEXT, Hash TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, Snippet TEXT, PubDate INTEGER, Thumbnail TEXT, Thumbnail1 TEXT, Thumbnail2 TEXT,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosurePosition INTEGER,"
                + " IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, IsPlayed INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** On first start, writes the modules and feeds that the metadata lists. */
    public void importMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Any existing module means the import already ran, so a later call writes nothing.
        if (count("SELECT COUNT(*) FROM Module") > 0) {
            return;
        }
        // The rows commit together only after setTransactionSuccessful; an exception skips that
        // call and endTransaction rolls everything back.
        db.beginTransaction();
        try {
            int order = 0;
            for (MetadataModule mm : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", mm.Id);
                v.put("Guid", mm.Guid);
                v.put("Name", mm.Name);
                v.put("Type", mm.Type);
                v.put("Icon", mm.Icon);
                v.put("GroupName", mm.GroupName);
                v.put("JsonData", mm.JsonData);
                v.put("IsHomeLauncherVisible", mm.IsHomeLauncherVisible);
                v.put("IsSubscribed", mm.IsSubscribed);
                // Position in the metadata list: the first module gets 0, the third 2;
                // getAllModules sorts on this.
                v.put("SortOrder", order++);
                db.insert("Module", null, v);
            }
            for (MetadataModuleFeed mf : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", mf.ModuleId);
                v.put("Guid", mf.Guid);
                v.put("Title", mf.Title);
                v.put("Link", mf.Link);
                db.insert("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The subscribed modules, in metadata order. */
    public List<Module> getAllModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY SortOrder", null)) {
            while (c.moveToNext()) {
                modules.add(module(c));
            }
        }
        return modules;
    }

    /** A module, subscribed or not; null if there is none with this id. */
    public Module getModule(Long moduleId) {
        // String.valueOf on a null id gives the text null, which matches no row, so the result is
        // null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            return c.moveToFirst() ? module(c) : null;
        }
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Reads by column name from a SELECT * row; IsSubscribed and SortOrder are not copied onto the
     * Module.
     */
    private static Module module(Cursor c) {
        Module m = new Module();
        m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        m.setGuid(str(c, "Guid"));
        m.setName(str(c, "Name"));
        m.setType(str(c, "Type"));
        m.setIcon(str(c, "Icon"));
        m.setGroupName(str(c, "GroupName"));
        m.setStatusLabel(str(c, "StatusLabel"));
        m.setJsonData(str(c, "JsonData"));
        m.setIsCreatedByUser(flag(c, "IsCreatedByUser"));
        m.setIsStickyOnTop(flag(c, "IsStickyOnTop"));
        m.setIsHomeLauncherVisible(flag(c, "IsHomeLauncherVisible"));
        m.setLayout(str(c, "Layout"));
        return m;
    }

    /** Every feed, with the count of its unread items. */
    public List<Feed> getAllFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // The reads below go by position 0 to 7, so the select list order must stay as written; a
        // feed without unread items gets 0.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.FeedId, f.ModuleId, f.Title, f.Link, f.Guid, f.ImageLink, f.Hash,"
                + " (SELECT COUNT(*) FROM FeedItem i WHERE i.FeedId = f.FeedId AND i." + UNREAD + ") AS UnreadCount"
                + " FROM Feed f ORDER BY f.FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(0));
                f.setModuleId(c.getLong(1));
                f.setTitle(c.getString(2));
                f.setLink(c.getString(3));
                f.setGuid(c.getString(4));
                f.setImageLink(c.getString(5));
                f.setHash(c.getString(6));
                f.setUnreadCount(c.getInt(7));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** Unread items that match a FeedQuery module's condition (from the metadata). */
    public long countQuery(String query) {
        // The query text is parenthesized so an OR inside it stays under the unread test: query a
        // OR b gives unread AND (a OR b), not (unread AND a) OR b.
        return count("SELECT COUNT(*) FROM FeedItem WHERE " + UNREAD + " AND (" + query + ")");
    }

    public void markQueryRead(String query) {
        // Same parenthesized condition as countQuery, but without its IsDeleted test.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND (" + query + ")");
    }

    /** Unread items of the feeds whose modules belong to the group. */
    public long countGroupUnread(String groupName) {
        // Goes from group to modules to feeds to items; the group name is bound, and an unknown
        // group counts 0.
        return count("SELECT COUNT(*) FROM FeedItem WHERE " + UNREAD + " AND FeedId IN (SELECT FeedId FROM Feed"
                + " WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE GroupName = ?))", groupName);
    }

    public void markAllRead() {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0");
    }

    /** Marks read the items of the module's feeds; for a FeedGroup module, those of its group's feeds. */
    public void markFeedRead(Long moduleId) {
        String jsonData = null;
        // JsonData is fetched only for a module of Type FeedGroup; any other type, an unknown id
        // or a null JsonData leaves jsonData null and takes the per-module branch.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT JsonData FROM Module WHERE ModuleId = ? AND Type = 'FeedGroup'",
                new String[]{String.valueOf(moduleId)})) {
            if (c.moveToFirst()) {
                jsonData = c.getString(0);
            }
        }
        if (jsonData != null) {
            // The groupName from the module's JSON selects every module sharing that GroupName,
            // and all their feeds' items are marked.
            String group = new Gson().fromJson(jsonData, FeedGroupData.class).groupName;
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND FeedId IN (SELECT FeedId FROM Feed"
                    + " WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE GroupName = ?))", new Object[]{group});
        } else {
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND FeedId IN"
                    + " (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
        }
    }

    public void setSticky(Long moduleId, boolean sticky) {
        update("IsStickyOnTop", sticky, moduleId);
    }

    public void setSubscribed(Long moduleId, boolean subscribed) {
        update("IsSubscribed", subscribed, moduleId);
    }

    /** Drops the stored items of the feeds whose modules are no longer subscribed. */
    public void clearFeedCache() {
        // Removes rows outright, unlike deleteFeedItem, which only sets IsDeleted; subscribed
        // modules keep their items.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    /** The module's items: those of its feeds. */
    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        return items("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", Collections.singletonList(String.valueOf(moduleId)), limit, offset);
    }

    /** The items of the feeds the group lists by Guid. */
    public List<FeedItem> getFeedGroupFeedItems(FeedGroupData group, long limit, long offset) {
        // One placeholder per listed Guid: three feeds give Guid IN (?,?,?), and group.feeds
        // supplies the three values in that order.
        return items("FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + marks(group.feeds.size()) + "))", group.feeds, limit, offset);
    }

    /** The items of every subscribed module. */
    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // No values are needed, so items() binds only limit and offset.
        return items("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1))",
                Collections.<String>emptyList(), limit, offset);
    }

    /** Items whose title or text contains the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The pattern is bound once per placeholder; term news becomes %news%. items()
        // parenthesizes this OR so the IsDeleted and hide-read tests apply to both halves.
        return items("Title LIKE ? OR Description LIKE ?", Arrays.asList("%" + term + "%", "%" + term + "%"), limit, offset);
    }

    /** Items matching a given condition (no values of its own), limited to the ids when ids is not null. */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The condition is wrapped before AND so an OR in it cannot bypass the id filter. Example:
        // ids 5 and 9 give (where) AND FeedItemId IN (?,?) with arguments 5 and 9.
        if (ids != null) {
            where = "(" + where + ") AND FeedItemId IN (" + marks(ids.size()) + ")";
            for (Long id : ids) {
                args.add(String.valueOf(id));
            }
        }
        return items(where, args, limit, offset);
    }

    /** Not deleted items matching the condition, read ones left out when they are hidden, in the chosen order. */
    private List<FeedItem> items(String where, List<String> args, long limit, long offset) {
        // Limit and offset go after the caller's values because their placeholders come last in
        // the SQL; args [7], limit 20 and offset 40 give 7, 20, 40, the third page of 20.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        // SortArticleBy 1 sorts oldest first, any other value newest first; FeedItemId orders
        // items with equal dates, giving the fixed order OFFSET paging relies on.
        return query("SELECT * FROM FeedItem WHERE IsDeleted = 0" + (settings.isHideRead() ? " AND IsRead = 0" : "")
                + " AND (" + where + ") ORDER BY PubDate " + (settings.getSortArticleBy() == 1 ? "ASC" : "DESC")
                + ", FeedItemId LIMIT ? OFFSET ?", all.toArray(new String[0]));
    }

    /** Fresh copies of the stored items among these (nulls and preview items left out). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Null entries, items without an id and negative ids are skipped, so only stored rows
            // are fetched.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        // No deleted or hide-read filter and no ORDER BY: each listed row comes back whatever its
        // state, in the order SQLite yields rather than the input order.
        return query("SELECT * FROM FeedItem WHERE FeedItemId IN (" + marks(ids.size()) + ")", ids.toArray(new String[0]));
    }

    private List<FeedItem> query(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                // The Feed carries only its id; the other feed fields stay unset on items built
                // here.
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                i.setFeed(feed);
                i.setGuid(str(c, "Guid"));
                i.setTitle(str(c, "Title"));
                i.setLink(str(c, "Link"));
                i.setDescription(str(c, "Description"));
                i.setSnippet(str(c, "Snippet"));
                i.setPubDate(new Date(c.getLong(c.getColumnIndexOrThrow("PubDate"))));
                i.setThumbnail(str(c, "Thumbnail"));
                i.setThumbnail1(str(c, "Thumbnail1"));
                i.setThumbnail2(str(c, "Thumbnail2"));
                i.setEnclosureLink(str(c, "EnclosureLink"));
                i.setEnclosureType(str(c, "EnclosureType"));
                // integer() keeps a stored null as null, so an unknown duration or position is not
                // read as 0.
                i.setEnclosureDuration(integer(c, "EnclosureDuration"));
                i.setEnclosureCurrentPosition(integer(c, "EnclosurePosition"));
                i.setIsRead(flag(c, "IsRead"));
                i.setIsStar(flag(c, "IsStar"));
                i.setIsDeleted(flag(c, "IsDeleted"));
                items.add(i);
            }
        }
        return items;
    }

    /** Stores the feed's items not stored yet (by Guid); known items keep their read and star state. Returns how many were new. */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        db.beginTransaction();
        try {
            for (FeedItem i : items) {
                // An item already stored for this feed under the same Guid is skipped, so its
                // read, star and deleted flags stay as they are; since the lookup runs inside this
                // transaction, a Guid repeated in the list is stored once.
                if (count("SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND Guid = ?", String.valueOf(feed.getFeedId()), i.getGuid()) > 0) {
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.getFeedId());
                v.put("Guid", i.getGuid());
                v.put("Title", i.getTitle());
                v.put("Link", i.getLink());
                v.put("Description", i.getDescription());
                v.put("Snippet", i.getSnippet());
                // Each new item needs a pub date; a null one throws here, the transaction stays
                // unmarked and none of the batch is kept.
                v.put("PubDate", i.getPubDate().getTime());
                v.put("Thumbnail", i.getThumbnail());
                v.put("Thumbnail1", i.getThumbnail1());
                v.put("Thumbnail2", i.getThumbnail2());
                v.put("EnclosureLink", i.getEnclosureLink());
                v.put("EnclosureType", i.getEnclosureType());
                v.put("EnclosureDuration", i.getEnclosureDuration());
                // The generated row id is written back onto the caller's object, so it can be
                // updated by id right away.
                i.setFeedItemId(db.insert("FeedItem", null, v));
                added++;
            }
            // The feed row's title, image link and hash are updated even when no item was new, in
            // the same transaction. Example: ten items, seven already stored, returns 3.
            ContentValues v = new ContentValues();
            v.put("Title", feed.getTitle());
            v.put("ImageLink", feed.getImageLink());
            v.put("Hash", feed.getHash());
            db.update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    /** Marks the item deleted, or, for an undo, not deleted. */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        // Sets the IsDeleted flag rather than removing the row, so passing false restores the
        // item.
        setItem("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
    }

    /** Marks the items deleted (or not, for an undo); returns how many changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int changed = 0;
        for (FeedItem item : items) {
            // Adds the rows each update matched, 0 or 1 as FeedItemId is the key; an item already
            // in the requested state still counts 1.
            changed += setItem("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
        }
        return changed;
    }

    public void updateStar(Long feedItemId, boolean star) {
        setItem("IsStar", star ? 1 : 0, feedItemId);
    }

    public void updateRead(FeedItem item, boolean read) {
        setItem("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        // A null position is written as NULL, clearing the saved place.
        setItem("EnclosurePosition", position, feedItemId);
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        // One update per item, with no shared transaction; null entries are skipped.
        for (FeedItem item : items) {
            if (item != null) {
                updateRead(item, true);
            }
        }
    }

    /**
     * Returns the rows matched: 1 for a stored item, 0 for an unknown or null id.
     */
    private int setItem(String column, Integer value, Long feedItemId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private static String marks(int n) {
        // n question marks joined by commas: 3 gives ?,?,? and 0 an empty string.
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static Integer integer(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }

    private void update(String column, boolean value, Long moduleId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private long count(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // Returns 0 when the query yields no row; args must line up with the placeholders in
            // sql.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static boolean flag(Cursor c, String column) {
        // Any nonzero stored value reads as true.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }
}
