/*
 * Keeps a SQLite table, tfl, with one row for each station and program (start and end millis) that
 * records when listening began and how much time is left. The constructor opens the database and
 * deletes rows whose program started more than 864000000 ms (10 days) ago. After that, rows can be
 * read one at a time or per broadcast day, inserted, and have their remaining time updated. Each
 * database method catches every Throwable and prints it, then returns null or an empty list or
 * does nothing, and this also covers calls made after close().
 */
package app.obnotor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * タイムフリーの制限。
 */
public class TimeFreeLimiterStore {
    /**
     * Null after close(); any later query throws inside a method's try block and is handled by its
     * fallback.
     */
    SQLiteDatabase database;

    public TimeFreeLimiterStore(Context context) {
        database = new TimeFreeLimiterStore.LimiterOpenHelper(context).getWritableDatabase();
        android.database.sqlite.SQLiteDatabase db2 = database;
        Object[] args = new Object[1];
        // 864000000 ms is 10 days; this pruning runs each time a store is constructed.
        long lastMonth = System.currentTimeMillis() - 864000000L;
        args[0] = lastMonth;
        db2.execSQL("delete from tfl where program_start < ? ", args);
    }

    /**
     * Safe to call more than once, because the field is nulled after the first close.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * One tfl row. remaining_time was converted from seconds to milliseconds by the version 3
     * upgrade.
     */
    public static class ProgramRecord {
        public long programStart;
        public long programEnd;
        public long listenStart;
        public long remainingTime;
    }

    /**
     * Raw list of ProgramRecord for one station and one date, holding the keys that loadDay
     * queried with.
     */
    public static class EntryList extends ArrayList {
        public final String stationId;
        public final String date;

        public EntryList(String theStationId, String theDate) {
            stationId = theStationId;
            date = theDate;
        }

        /**
         * Linear scan for a record whose start and end both match exactly; returns the first
         * match, or null if none matches.
         */
        public ProgramRecord findEntry(long programStart, long programEnd) {
            for (Iterator ite1 = iterator(); ite1.hasNext(); ) {
                ProgramRecord entry = (ProgramRecord) ite1.next();
                if (programStart == entry.programStart && programEnd == entry.programEnd) {
                    return entry;
                }
            }

            return null;
        }
    }

    private static class LimiterOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "timefree_limiter.db";

        public LimiterOpenHelper(Context context) {
            // Schema version 3; a lower version stored on the device runs onUpgrade.
            super(context, DATABASE_NAME, null, 3);
        }

        /**
         * Called when the database is created for the first time. This is where the
         * creation of tables and the initial population of the tables should happen.
         *
         * @param db The database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists tfl(_id  integer primary key autoincrement,program_start integer,program_end integer,station_id text,listen_start integer,remaining_time integer )");
            // The unique index allows only one row per program start, program end and station, so
            // insertEntry for an existing key does not replace that row; updateRemainingTime
            // changes it instead.
            db.execSQL("create unique index if not exists tfl_idx on tfl(program_start,program_end,station_id)");
        }

        /**
         * Called when the database needs to be upgraded. The implementation
         * should use this method to drop tables, add tables, or do anything else it
         * needs to upgrade to the new schema version.
         *
         * @param db         The database.
         * @param oldVersion The old database version.
         * @param newVersion The new database version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version 1 database gets the new column and then loses all rows, so the conversion
            // to milliseconds that follows runs on an empty table.
            if (oldVersion < 2) {
                db.execSQL("alter table tfl add remaining_time integer default 0");
                db.execSQL("delete from tfl");
            }

            if (oldVersion < 3) {
                // remaining_timeを秒からミリ秒に換算
                db.execSQL("update tfl set remaining_time = remaining_time * 1000");
            }
        }
    }

    /**
     * 指定した放送の再生状況をテーブルから検索して返します。
     */
    public ProgramRecord findEntry(String stationId, long programStart, long programEnd) {
        // Reads only the first row; the unique index allows at most one row per key. Returns null
        // when no row matches or on any error.
        try {
            Cursor c = database.query(
                    "tfl",
                    null,
                    "program_start=? and program_end=? and station_id=?",
                    new String[]{
                            Long.toString(programStart),
                            Long.toString(programEnd),
                            stationId
                    },
                    null,
                    null,
                    null
            );

            try {
                int idx_program_start = c.getColumnIndex("program_start");
                int idx_program_end = c.getColumnIndex("program_end");
                int idx_listen_start = c.getColumnIndex("listen_start");
                int idx_remaining_time = c.getColumnIndex("remaining_time");
                if (c.moveToNext()) {
                    ProgramRecord result = new ProgramRecord();
                    result.programStart = c.getLong(idx_program_start);
                    result.programEnd = c.getLong(idx_program_end);
                    result.listenStart = c.getLong(idx_listen_start);
                    result.remainingTime = c.getLong(idx_remaining_time);
                    return result;
                }
            } finally {
                c.close();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        return null;
    }

    /**
     * 指定日の再生状況をテーブルから検索して取り出します。
     */
    public EntryList loadDay(String stationId, String yyyyMMdd) {
        // The window runs from 05:00 of yyyyMMdd for 24 hours, so a program starting at 02:00 on
        // the next date is included, which matches the 05:00 day rule in ProgramTime. Null or
        // malformed dates make parseCompactDate return null, and the exception that follows leaves
        // the list empty.
        EntryList result = new EntryList(stationId, yyyyMMdd);

        try {
            long rangeStart = ProgramTime.parseCompactDate(yyyyMMdd, 5).getTimeInMillis();

            // The ordering is written inside the selection text, because the orderBy argument is
            // null.
            Cursor c = database.query(
                    "tfl",
                    null,
                    "program_start>=? and program_start <? and station_id=? order by program_start asc,program_end asc",
                    new String[]{
                            Long.toString(rangeStart),
                            Long.toString(rangeStart + 86400000L),
                            stationId
                    },
                    null,
                    null,
                    null
            );

            try {
                int idx_program_start = c.getColumnIndex("program_start");
                int idx_program_end = c.getColumnIndex("program_end");
                int idx_listen_start = c.getColumnIndex("listen_start");
                int idx_remaining_time = c.getColumnIndex("remaining_time");
                while (c.moveToNext()) {
                    ProgramRecord item = new ProgramRecord();
                    item.programStart = c.getLong(idx_program_start);
                    item.programEnd = c.getLong(idx_program_end);
                    item.listenStart = c.getLong(idx_listen_start);
                    item.remainingTime = c.getLong(idx_remaining_time);
                    result.add(item);
                }
            } finally {
                c.close();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        return result;
    }

    /**
     * A duplicate key does not replace the existing row, because of the unique index.
     */
    public void insertEntry(String stationId, long programStart, long programEnd, long listenStart, long remainingTime) {
        try {
            ContentValues item = new ContentValues();

            item.put("program_start", programStart);
            item.put("program_end", programEnd);
            item.put("station_id", stationId);
            item.put("listen_start", listenStart);
            item.put("remaining_time", remainingTime);

            database.insert(
                    "tfl",
                    null,
                    item
            );
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Changes only remaining_time; if no row matches the key, nothing happens.
     */
    public void updateRemainingTime(String stationId, long programStart, long programEnd, long remainingTime) {
        try {
            ContentValues item = new ContentValues();
            item.put("remaining_time", remainingTime);

            database.update(
                    "tfl",
                    item,
                    "program_start=? and program_end=? and station_id=?",
                    new String[]{
                            Long.toString(programStart),
                            Long.toString(programEnd),
                            stationId
                    }
            );
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

}
