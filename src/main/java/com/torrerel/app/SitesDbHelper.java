/*
 * Keeps saved sites in one SQLite table through SQLiteOpenHelper, which runs onCreate on first
 * open and onUpgrade when DATABASE_VERSION rises. Insert writes a row. The lookups build Site
 * objects through the private query method, and the id-or-subdomain selection lets one call match
 * either key. Each call reaches the database through getReadableDatabase or getWritableDatabase,
 * which SQLiteOpenHelper keeps open between calls.
 */
package com.torrerel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The local list of saved sites, over the schema in Sites. A site is found by its id or by its
 * subdomain, so callers pass either a real id with "" or 0 with the subdomain.
 */
public class SitesDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Sites.db";

    /**
     * No ORDER BY is given, so when the id matches one row and the subdomain another, getSiteById
     * returns whichever row SQLite yields first.
     */
    private static final String BY_ID_OR_SUBDOMAIN =
            Sites.SiteStrcuture.COLUMN_NAME_SITE_ID + " = ? OR " + Sites.SiteStrcuture.COLUMN_NAME_SUBDOMAIN + " = ?";
    private static final String BY_NAME = Sites.SiteStrcuture.COLUMN_NAME_NAME + " = ?";

    public SitesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Sites.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table and creating it again means every saved site is lost on a version
        // change.
        db.execSQL(Sites.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public void Insert(int id, String name, String subdomain, String logo) {
        ContentValues values = new ContentValues();
        values.put(Sites.SiteStrcuture.COLUMN_NAME_SITE_ID, id);
        values.put(Sites.SiteStrcuture.COLUMN_NAME_NAME, name);
        values.put(Sites.SiteStrcuture.COLUMN_NAME_SUBDOMAIN, subdomain);
        values.put(Sites.SiteStrcuture.COLUMN_NAME_LOGO, logo);
        // A site saved before keeps its row: the id is the primary key.
        getWritableDatabase().insert(Sites.SiteStrcuture.TABLE_NAME, null, values);
    }

    public Site getSiteById(int id, String subdomain) {
        ArrayList<Site> sites = query(BY_ID_OR_SUBDOMAIN, new String[]{String.valueOf(id), subdomain});
        // Returns null when nothing matches, so callers must check before reading its fields.
        return sites.isEmpty() ? null : sites.get(0);
    }

    public Site getSiteByName(String name) {
        ArrayList<Site> sites = query(BY_NAME, new String[]{name});
        return sites.isEmpty() ? null : sites.get(0);
    }

    public boolean CheckRecordExist(int id, String subdomain) {
        // Uses the same selection as getSiteById, so it is true exactly when getSiteById would
        // return a site.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), Sites.SiteStrcuture.TABLE_NAME,
                BY_ID_OR_SUBDOMAIN, new String[]{String.valueOf(id), subdomain}) > 0;
    }

    public ArrayList<Site> getSites() {
        // A null selection with null arguments selects every row, in the order SQLite returns
        // them.
        return query(null, null);
    }

    public long getSitesCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), Sites.SiteStrcuture.TABLE_NAME);
    }

    public void delete_with_name(String name) {
        // Removes every row whose name equals the argument; with no match, nothing changes.
        getWritableDatabase().delete(Sites.SiteStrcuture.TABLE_NAME, BY_NAME, new String[]{name});
    }

    private ArrayList<Site> query(String selection, String[] args) {
        ArrayList<Site> sites = new ArrayList<Site>();
        // Null columns fetch every column. The getColumnIndexOrThrow calls below throw
        // IllegalArgumentException only if the table lacks one of them.
        Cursor cursor = getReadableDatabase().query(Sites.SiteStrcuture.TABLE_NAME, null, selection, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Site site = new Site();
                site.site_id = cursor.getInt(cursor.getColumnIndexOrThrow(Sites.SiteStrcuture.COLUMN_NAME_SITE_ID));
                site.subdomain = cursor.getString(cursor.getColumnIndexOrThrow(Sites.SiteStrcuture.COLUMN_NAME_SUBDOMAIN));
                site.site_name = cursor.getString(cursor.getColumnIndexOrThrow(Sites.SiteStrcuture.COLUMN_NAME_NAME));
                site.logo = cursor.getString(cursor.getColumnIndexOrThrow(Sites.SiteStrcuture.COLUMN_NAME_LOGO));
                sites.add(site);
            }
        } finally {
            // Closed in finally, so the cursor is released even when a column lookup throws
            // partway through the rows.
            cursor.close();
        }
        return sites;
    }
}
