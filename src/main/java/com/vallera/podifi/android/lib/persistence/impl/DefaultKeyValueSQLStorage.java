package com.vallera.podifi.android.lib.persistence.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Key to BLOB table in an SQLite database. Keys are looked up with SQL LIKE patterns, so callers
 * append "%" to find every key with a prefix. All access goes through one lock.
 */
public class DefaultKeyValueSQLStorage {

    private static final String TAG = DefaultKeyValueSQLStorage.class.getSimpleName();

    private static final String DATABASE_NAME = "podifi_storage.db";

    /**
     * Version 2 and 3 carry the schema steps of the UpgradeCallback.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String TABLE_NAME = "keyvalue";

    /**
     * The key is the primary key, so an insert with the same key hits a conflict.
     */
    private static final String COLUMN_KEY = "entry_key";

    private static final String COLUMN_VALUE = "entry_value";

    /**
     * Runs inside the database upgrade, with the database that is being opened.
     */
    public interface UpgradeCallback {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final OpenHelper openHelper;

    /**
     * The helper does not open the database yet. The first read or write creates or upgrades it.
     */
    public DefaultKeyValueSQLStorage(final Context ctx, final UpgradeCallback upgradeCallback) {
        this.openHelper = new OpenHelper(ctx, upgradeCallback);
    }

    /**
     * Stores the value under the key, replacing any value stored there before.
     */
    public synchronized void saveOrUpdate(final String key, final byte[] value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        // CONFLICT_REPLACE deletes the old row with this key and inserts the new one.
        this.openHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @param keyPattern an SQL LIKE pattern, for example "offer.%"
     * @return the values of the matching keys in key order; empty, never null, when none match
     */
    public synchronized List<byte[]> find(final String keyPattern) {
        List<byte[]> result = new ArrayList<byte[]>();
        // LIKE treats "_" as any single character, so "offer_1" also matches "offerX1". SQLite's
        // LIKE ignores ASCII case. Results are ordered by key.
        Cursor cursor = this.openHelper.getWritableDatabase().query(TABLE_NAME,
                new String[] {COLUMN_VALUE}, COLUMN_KEY + " LIKE ?", new String[] {keyPattern},
                null, null, COLUMN_KEY);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getBlob(0));
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }
        return result;
    }

    /**
     * Removes the value stored under the key; a null key removes every value.
     */
    public synchronized void remove(final String key) {
        // The database is taken inside the lock, so remove never runs alongside a save or find on
        // this storage.
        remove(key, this.openHelper.getWritableDatabase());
    }

    /**
     * Same as remove(key), on the given database; for use inside the UpgradeCallback.
     */
    public void remove(final String key, final SQLiteDatabase db) {
        int count;
        if (key == null) {
            count = db.delete(TABLE_NAME, null, null);
        } else {
            // This is an exact match, not LIKE, so "offer.%" removes only a key spelled that way.
            count = db.delete(TABLE_NAME, COLUMN_KEY + " = ?", new String[] {key});
        }
        Log.d(TAG, "Removed " + count + " rows for key:" + key);
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        private final UpgradeCallback upgradeCallback;

        OpenHelper(final Context ctx, final UpgradeCallback upgradeCallback) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
            this.upgradeCallback = upgradeCallback;
        }

        /**
         * Each storage has its own helper, so two storages opened together on a new database may
         * both get here.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                    + COLUMN_VALUE + " BLOB)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.d(TAG, "Upgrading storage from " + oldVersion + " to " + newVersion);
            // All schema steps come from the callback. Without one, an upgrade leaves the table
            // unchanged.
            if (this.upgradeCallback != null) {
                this.upgradeCallback.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }
}
