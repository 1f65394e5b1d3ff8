package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import app.model.FeedGroupData;

/** The app's SQLite database: tables Module, Feed and FeedItem with PascalCase columns. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String UNREAD = "IsRead = 0 AND IsDeleted = 0";

    public DatabaseHelper(Context context) {
        super(context, "app.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Icon TEXT,"
                + " GroupName TEXT, StatusLabel TEXT, JsonData TEXT, IsCreatedByUser INTEGER DEFAULT 0,"
                + " IsStickyOnTop INTEGER DEFAULT 0, IsHomeLauncherVisible INTEGER DEFAULT 1,"
                + " IsSubscribed INTEGER DEFAULT 1, SortOrder INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Title TEXT, Link TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, Snippet TEXT, PubDate INTEGER, Thumbnail TEXT,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration TEXT, EnclosurePosition INTEGER DEFAULT 0,"
                + " IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, IsPlayed INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** On first start, writes the modules and feeds that the metadata lists. */
    public void importMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        if (count("SELECT COUNT(*) FROM Module") > 0) {
            return;
        }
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
                v.put("SortOrder", order++);
                db.insert("Module", null, v);
            }
            for (MetadataModuleFeed mf : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", mf.ModuleId);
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
                m.setIsSubscribed(flag(c, "IsSubscribed"));
                modules.add(m);
            }
        }
        return modules;
    }

    /** Every feed, with the count of its unread items. */
    public List<Feed> getAllFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.FeedId, f.ModuleId, f.Title, f.Link,"
                + " (SELECT COUNT(*) FROM FeedItem i WHERE i.FeedId = f.FeedId AND i." + UNREAD + ") AS UnreadCount"
                + " FROM Feed f ORDER BY f.FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(0));
                f.setModuleId(c.getLong(1));
                f.setTitle(c.getString(2));
                f.setLink(c.getString(3));
                f.setUnreadCount(c.getInt(4));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** Unread items that match a FeedQuery module's condition (from the metadata). */
    public long countQuery(String query) {
        return count("SELECT COUNT(*) FROM FeedItem WHERE " + UNREAD + " AND (" + query + ")");
    }

    public void markQueryRead(String query) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND (" + query + ")");
    }

    /** Unread items of the feeds whose modules belong to the group. */
    public long countGroupUnread(String groupName) {
        return count("SELECT COUNT(*) FROM FeedItem WHERE " + UNREAD + " AND FeedId IN (SELECT FeedId FROM Feed"
                + " WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE GroupName = ?))", groupName);
    }

    public void markAllRead() {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0");
    }

    /** Marks read the items of the module's feeds; for a FeedGroup module, those of its group's feeds. */
    public void markFeedRead(Long moduleId) {
        String jsonData = null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT JsonData FROM Module WHERE ModuleId = ? AND Type = 'FeedGroup'",
                new String[]{String.valueOf(moduleId)})) {
            if (c.moveToFirst()) {
                jsonData = c.getString(0);
            }
        }
        if (jsonData != null) {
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
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    private void update(String column, boolean value, Long moduleId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private long count(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static boolean flag(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }
}
