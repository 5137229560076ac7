/*
 * Defines the SQLite schema for the sites table: the column names in SiteStrcuture, plus the
 * create and drop statements built from them. site_id is declared INTEGER PRIMARY KEY, so each
 * site id can occupy only one row.
 */
package com.torrerel.app;

import android.provider.BaseColumns;

public class Sites {

    private Sites(){}

    public int site_id;
    public String subdomain;
    public String logo;
    public String site_name;

    public static  class SiteStrcuture implements BaseColumns {
        public static final String TABLE_NAME = "sites";
        public static final String COLUMN_NAME_SITE_ID = "site_id";
        public static final String COLUMN_NAME_SUBDOMAIN = "subdomain";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LOGO = "logo";
    }

    /**
     * IF NOT EXISTS makes this statement a no-op on a database that already has the table.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS "+ SiteStrcuture.TABLE_NAME + " ("+
                    SiteStrcuture.COLUMN_NAME_SITE_ID + " INTEGER PRIMARY KEY," +
                    SiteStrcuture.COLUMN_NAME_SUBDOMAIN + " TEXT,"+
                    SiteStrcuture.COLUMN_NAME_NAME + " TEXT,"+
                    SiteStrcuture.COLUMN_NAME_LOGO + " TEXT NULL)";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + SiteStrcuture.TABLE_NAME;

}
