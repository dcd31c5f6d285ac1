/*
 * Wraps the app's SQLite database of categories and ringtones. A caller builds the adapter with a
 * Context, calls open() before any read or write, and calls close() afterwards, because every
 * other method uses the database field that open() sets. Writes go through one upsert: it tries an
 * UPDATE by id and falls back to an INSERT when no row matched. Purchases are marked by store SKU
 * through the playid column. Readers get raw Cursors, which the caller closes.
 */
package com.dralania.ringtoneremix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAdapter {
    // the bundled assets/RingtoneRemix.sqlite holds this schema, empty, at this version
    static final String DATABASE_NAME = "RingtoneRemix.sqlite";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file to choose
     * between onCreate and onUpgrade.
     */
    static final int DATABASE_VERSION = 1;
    static final String CREATE_CATEGORY = "CREATE TABLE category (id TEXT PRIMARY KEY, catName TEXT, active TEXT,"
            + " createdAt TEXT, updatedAt TEXT, is_deleted TEXT)";
    /**
     * is_purchased is the only column with a default. NOT NULL matters because a NULL compared
     * with != matches nothing, so the filter in getNotPurchasedRingtone would silently drop such
     * rows; a row inserted without the column reads 'false' instead.
     */
    static final String CREATE_RINGTONE = "CREATE TABLE ringtone (id TEXT PRIMARY KEY, ringtoneTitle TEXT,"
            + " subTitle TEXT, audioImageFile TEXT, ringtoneCode TEXT, audioFileName TEXT, catId TEXT, isFree TEXT,"
            + " playid TEXT, price TEXT, duration TEXT, active TEXT, createdAt TEXT, updatedAt TEXT, is_deleted TEXT,"
            + " ringtoneor TEXT, is_purchased TEXT NOT NULL DEFAULT 'false')";

    private final DatabaseHelper helper;
    /**
     * Stays null until open() runs; every query and write dereferences it.
     */
    private SQLiteDatabase database;

    public DatabaseAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * getWritableDatabase may run onCreate on first use. Returning this lets callers chain new
     * DatabaseAdapter(context).open().
     */
    public DatabaseAdapter open() {
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * SQLiteOpenHelper.close also closes the database that open() obtained, so open() must run
     * again before further use.
     */
    public void close() {
        helper.close();
    }

    /**
     * Copies every field, id included, so an update overwrites all columns of the matching row.
     */
    public void insertOrUpdateCategory(CategoryClass category) {
        ContentValues values = new ContentValues();
        values.put("id", category.id);
        values.put("catName", category.catName);
        values.put("active", category.active);
        values.put("createdAt", category.createdAt);
        values.put("updatedAt", category.updatedAt);
        values.put("is_deleted", category.is_deleted);
        insertOrUpdate("category", values, category.id);
    }

    /** A known id keeps its purchase mark: is_purchased is not among the values. */
    public void insertOrUpdateRingtone(RingtoneInfoClass ringtone) {
        // A null field is stored as NULL in its column.
        ContentValues values = new ContentValues();
        values.put("id", ringtone.id);
        values.put("ringtoneTitle", ringtone.ringtoneTitle);
        values.put("subTitle", ringtone.subTitle);
        values.put("audioImageFile", ringtone.audioImageFile);
        values.put("ringtoneCode", ringtone.ringtoneCode);
        values.put("audioFileName", ringtone.audioFileName);
        values.put("catId", ringtone.catId);
        values.put("isFree", ringtone.isFree);
        values.put("playid", ringtone.playid);
        values.put("price", ringtone.price);
        values.put("duration", ringtone.duration);
        values.put("active", ringtone.active);
        values.put("createdAt", ringtone.createdAt);
        values.put("updatedAt", ringtone.updatedAt);
        values.put("is_deleted", ringtone.is_deleted);
        values.put("ringtoneor", ringtone.ringtoneor);
        insertOrUpdate("ringtone", values, ringtone.id);
    }

    /**
     * update returns the number of rows it changed, so 0 means the id is new and the row is
     * inserted; unlisted columns then take their defaults. Example: the first call for id "2"
     * updates 0 rows and inserts; a second call updates 1 row and leaves is_purchased as it was.
     */
    private void insertOrUpdate(String table, ContentValues values, String id) {
        if (database.update(table, values, "id = ?", new String[]{id}) == 0) {
            database.insert(table, null, values);
        }
    }

    /**
     * Matches playid, not id, so every row sharing the SKU is marked. An unknown SKU changes
     * nothing and raises no error.
     */
    public void updateRingtonePurchase(String sku) {
        ContentValues values = new ContentValues();
        values.put("is_purchased", "true");
        database.update("ringtone", values, "playid = ?", new String[]{sku});
    }

    /**
     * The != test uses SQLite's default case-sensitive text comparison, so only the exact text
     * 'true' counts as purchased.
     */
    public Cursor getNotPurchasedRingtone() {
        return database.query("ringtone", new String[]{"id", "price", "isFree", "playid", "active", "is_purchased"},
                "is_purchased != ?", new String[]{"true"}, null, null, null);
    }

    /** The ringtones that MainActivity lists: active and not deleted. */
    public Cursor getRingtoneList() {
        // Matches the exact texts '1' and '0'. Only id, ringtoneTitle and subTitle come back, and
        // these become the keys of MainActivity's row maps.
        return database.query("ringtone", new String[]{"id", "ringtoneTitle", "subTitle"},
                "active = ? AND is_deleted = ?", new String[]{"1", "0"}, null, null, null);
    }

    /**
     * A null projection returns every column. Because id is the primary key, the cursor holds at
     * most one row.
     */
    public Cursor getRingtone(String id) {
        return database.query("ringtone", null, "id = ?", new String[]{id}, null, null, null);
    }

    /**
     * SQLiteOpenHelper runs onCreate only when the database has no stored version yet, and
     * onCreate builds both tables.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CATEGORY);
            db.execSQL(CREATE_RINGTONE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // version 1 is the only one
        }
    }
}
