/*
 * A content provider that serves five SQLite tables through the same generic insert, query, update
 * and delete code. onCreate opens the database helper and registers two URI patterns per table:
 * one for the whole table and one for a single row by numeric id. Each pattern maps to a
 * MatchTarget that records the table and which form matched. Every operation resolves its URI to
 * that target, adds an _id condition for single-row URIs, runs the SQL and notifies observers.
 * Unknown URIs yield null or 0 rather than an exception.
 */
package jp.solvolor.Player.alarm;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.List;

import s1.AlarmCanceller;
import s1.SongStore;
import s1.SynchroAdHistory;
import s1.TimefreeFailedRecord;

public class DataProvider extends ContentProvider {

    Helper helper;
    UriMatcher matcher;
    SparseArray targets;

    /**
     * Claims two consecutive ids: uriId for the table URI and uriId + 1 for its "/#" row URI, then
     * returns the next free id. For example, starting at 1 the first table gets 1 and 2, and 3 is
     * returned.
     */
    private int register(int uriId, TableSpec t) {
        matcher.addURI(t.authority, t.tableName, uriId);
        matcher.addURI(t.authority, t.tableName + "/#", uriId + 1);

        targets.put(uriId, new MatchTarget(t, false));
        targets.put(uriId + 1, new MatchTarget(t, true));

        return uriId + 2;
    }

    private MatchTarget findTarget(Uri uri) {
        int rc = matcher.match(uri);
        // Ids start at 1 and five tables use 1..10; the SparseArray is looked up by id, so any
        // registered id is found. NO_MATCH (-1) gives null.
        return (rc >= 0) ?
                (MatchTarget) targets.get(rc)
                : null;
    }

    /**
     * Path segment 0 is the table name and segment 1 the row id, which the "#" pattern makes
     * numeric. For example, .../t/7 with selection "a=1" gives "_id=7 AND (a=1)". The parentheses
     * keep an OR in the caller's clause from escaping the id condition.
     */
    private static String itemSelection(Uri uri, String selection) {
        List<String> p = uri.getPathSegments();
        final long id = Long.parseLong(p.get(1));
        return "_id=" + id
                + (selection == null ? "" : " AND (" + selection + ")");
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        MatchTarget match = findTarget(uri);
        if (match == null) return 0;

        TableSpec spec = match.table;
        SQLiteDatabase db = helper.getWritableDatabase();
        int rc;
        if (match.singleItem) {
            rc = db.delete(spec.tableName,
                    itemSelection(uri, selection),
                    selectionArgs);
        } else {
            rc = db.delete(spec.tableName,
                    selection,
                    selectionArgs);
        }
        // Observers are notified with the request URI even when no row was deleted.
        notifyChange(uri);
        return rc;
    }

    public String getType(Uri uri) {
        MatchTarget match = findTarget(uri);
        if (match == null) return null;

        TableSpec spec = match.table;
        return match.singleItem ?
                spec.itemType
                : spec.dirType;
    }

    public Uri insert(Uri uri, ContentValues values) {
        MatchTarget match = findTarget(uri);
        if (match == null) return null;
        // Inserting through a row URI is refused; new rows go only through the table URI.
        if (match.singleItem) return null;

        TableSpec spec = match.table;
        SQLiteDatabase db = helper.getWritableDatabase();
        // insertOrThrow raises SQLException on failure instead of returning -1, so rowID is always
        // a real row.
        long rowID = db.insertOrThrow(spec.tableName, null, values);
        Uri retval = ContentUris.withAppendedId(spec.contentUri, rowID);
        // Notification goes to the new row's URI. Observers of the table URI see it only if they
        // registered for descendants.
        notifyChange(retval);
        return retval;
    }

    public boolean onCreate() {
        helper = new Helper(getContext());
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        targets = new SparseArray();
        int uriId = 1;
        uriId = register(uriId, AlarmData.table);
        uriId = register(uriId, SynchroAdHistory.table);
        uriId = register(uriId, AlarmCanceller.table);
        uriId = register(uriId, SongStore.table);
        uriId = register(uriId, TimefreeFailedRecord.table);
        // uriId is 11 after five tables, so this returns true.
        return (uriId > 0);
    }

    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        MatchTarget match = findTarget(uri);
        if (match == null) return null;

        TableSpec spec = match.table;
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match.singleItem) {
            selection = itemSelection(uri, selection);
        }
        Cursor result = db.query(spec.tableName,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        // Registers the cursor on the request URI so the notifyChange calls in insert, update and
        // delete can reach it.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        MatchTarget match = findTarget(uri);
        if (match == null) return 0;

        TableSpec spec = match.table;
        SQLiteDatabase db = helper.getWritableDatabase();
        int rc;
        if (match.singleItem) {
            rc = db.update(spec.tableName,
                    values,
                    itemSelection(uri, selection),
                    selectionArgs);
        } else {
            rc = db.update(spec.tableName,
                    values,
                    selection,
                    selectionArgs);
        }
        notifyChange(uri);
        return rc;
    }

    private void notifyChange(Uri uri) {
        Context c = getContext();
        ContentResolver r = c.getContentResolver();
        r.notifyChange(uri, null);
    }

    public static class TableSpec {

        public final String authority;
        public final Uri contentUri;
        public final String itemType;
        public final String dirType;
        public final String tableName;

        public TableSpec(String tableName, String authority) {
            this.tableName = tableName;
            this.authority = authority;
            contentUri = Uri.parse(
                    "content://" + authority
                            + "/" + tableName);
            dirType = "vnd.android.cursor.dir/" + authority
                    + "." + tableName;
            itemType = "vnd.android.cursor.item/" + authority
                    + "." + tableName;
        }

        /**
         * Appends the id as a path segment, matching the "/#" pattern registered for this table.
         */
        public Uri uriForId(long id) {
            return Uri.withAppendedPath(contentUri, Long.toString(id));
        }
    }

    static class MatchTarget {

        final TableSpec table;
        /**
         * True when the URI named one row by id, false for the whole table.
         */
        final boolean singleItem;

        MatchTarget(TableSpec table, boolean singleItem) {
            this.table = table;
            this.singleItem = singleItem;
        }
    }

    static final class Helper extends SQLiteOpenHelper {

        Helper(Context c) {
            // Schema version 5. Raising it makes SQLiteOpenHelper call onUpgrade with the old and
            // new numbers.
            super(c, "solvolor.db", null, 5);
        }

        public void onCreate(SQLiteDatabase db) {
            AlarmData.createTable(db);
            SynchroAdHistory.createTable(db);
            AlarmCanceller.createTable(db);
            SongStore.createTable(db);
            TimefreeFailedRecord.createTable(db);
        }

        /**
         * Each table migrates itself from oldv to newv, in the same order as onCreate.
         */
        public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
            AlarmData.upgradeTable(db, oldv, newv);
            SynchroAdHistory.upgradeTable(db, oldv, newv);
            AlarmCanceller.upgradeTable(db, oldv, newv);
            SongStore.upgradeTable(db, oldv, newv);
            TimefreeFailedRecord.upgradeTable(db, oldv, newv);
        }
    }
}
