/*
 * Keeps settings as name and value text pairs in a single SQLite table, created when the database
 * file is first made. A caller opens the adapter, reads or writes by name, then closes it. Unknown
 * names read as "", so MainActivity can call equals on the result directly.
 */
package com.elvitec.lookspot.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's settings in a local SQLite table of name and value pairs.
 */
public class DBAdapter {
    private static final String DATABASE_NAME = "lookspot.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ASSET_CONFIG = "asset_config";

    private final DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // name is the primary key, so each name has at most one row.
            db.execSQL("CREATE TABLE " + TABLE_ASSET_CONFIG + " (name TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DBAdapter(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public DBAdapter open() {
        // Must be called before any get or update, since both use db, which is null until then.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * An unset name reads as "".
     */
    public String getAssetConfigByName(String name) {
        try (Cursor cursor = db.query(TABLE_ASSET_CONFIG, new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    /**
     * Updates the value of the name, or inserts it when the name is new.
     */
    public void updateAssetConfigByName(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // REPLACE on the primary key makes a repeated write a replacement: writing "XRatio" twice
        // leaves one row holding the later value.
        db.insertWithOnConflict(TABLE_ASSET_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
