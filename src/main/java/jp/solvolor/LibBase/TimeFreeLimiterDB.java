/*
 * Keeps one SQLite row per station and program, identified by program start and end, holding when
 * listening started and the remaining time. The constructor opens the database and deletes rows
 * for programs that started more than ten days ago. save inserts a row, updateRemainingTime
 * changes a row matched on the same three keys, and getEntry and getRange read rows back. getRange
 * groups rows into broadcast days that start at 05:00, using SolvolorTime. Each operation catches
 * Throwable and prints it. After dispose, writes therefore do nothing, getRange returns an empty
 * list and getEntry returns null.
 */
package jp.solvolor.LibBase;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * タイムフリーの残り時間を保存
 */
public class TimeFreeLimiterDB {

    /**
     * These names are shared by the schema, the upgrade steps and every query, so a rename must
     * change all of them together.
     */
    static final String TABLE_TFL="tfl";
    static final String COL_ID="_id";
    static final String COL_PROGRAM_START ="program_start";
    static final String COL_PROGRAM_END="program_end";
    static final String COL_STATION_ID="station_id";
    static final String COL_LISTEN_START ="listen_start";
    static final String COL_REMAINING_TIME ="remaining_time";



    private static class OpenHelper extends SQLiteOpenHelper
    {
        static final String DB_FILE="timefree_limiter.db";
        /**
         * Raising this number runs onUpgrade on existing databases. Each new step needs its own
         * oldVersion check.
         */
        static final int DB_VERSION =3;
        public OpenHelper(Context context)
        {
            super(context, DB_FILE, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            //残りタイムフリー時間保存テーブル
            db.execSQL("create table if not exists tfl("
                    +COL_ID +"  integer primary key autoincrement"
                    +","+ COL_PROGRAM_START +" integer"
                    +","+ COL_PROGRAM_END +" integer"
                    +","+ COL_STATION_ID +" text"
                    +","+ COL_LISTEN_START +" integer"
                    +","+ COL_REMAINING_TIME +" integer "
                    +")"
            );
            // The unique index covers the same three keys that updateRemainingTime and getEntry
            // match on. A second save for the same program conflicts, and SQLiteDatabase.insert
            // reports that by returning -1 rather than throwing.
            db.execSQL("create unique index if not exists tfl_idx on "+TABLE_TFL+"("+ COL_PROGRAM_START +","+ COL_PROGRAM_END +","+ COL_STATION_ID +")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases older than version 2 get the column with default 0 and are then emptied.
            // The version-3 step that follows therefore touches no rows for them.
            if (oldVersion < 2) {
                db.execSQL("alter table " + TABLE_TFL + " add " + COL_REMAINING_TIME + " integer default 0");
                db.execSQL("delete from " + TABLE_TFL);
            }
            if (oldVersion < 3) {
                // Scales every stored value by 1000, e.g. 90 becomes 90000.
                db.execSQL("update " + TABLE_TFL + " set " + COL_REMAINING_TIME + " = " + COL_REMAINING_TIME + " * 1000");
            }
        }
    }

    SQLiteDatabase db;

    public TimeFreeLimiterDB(Context context)
    {
        // getWritableDatabase creates or upgrades the file as needed before the purge below runs.
        db=new OpenHelper(context).getWritableDatabase();

        //10日以上前のものは消す
        long time = System.currentTimeMillis() - AlarmManager.INTERVAL_DAY*10;
        // The cutoff is now minus 10 × 24 hours and is compared with program_start. The purge runs
        // every time an instance is created.
        db.execSQL("delete from " + TABLE_TFL + " where " + COL_PROGRAM_START + " < ? ", new Object[]{Long.valueOf(time)});
    }


    /**
     * Safe to call more than once, because db is set to null after the first close.
     */
    public void dispose()
    {
        if(db!=null){
            db.close();
            db=null;
        }
    }


    /**
     * 視聴記録を保存
     */
    public void save(String station_id ,long program_start,long program_end,long listen_start ,long remaining_time)
    {
        try {
            ContentValues values=new ContentValues();
            values.put(COL_PROGRAM_START, program_start);
            values.put(COL_PROGRAM_END, program_end);
            values.put(COL_STATION_ID, station_id);
            values.put(COL_LISTEN_START, listen_start);
            values.put(COL_REMAINING_TIME, remaining_time);
            // Does not replace an existing row for the same program; changes to the remaining time
            // go through updateRemainingTime.
            db.insert(TABLE_TFL, null, values);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    public void updateRemainingTime(String station_id, long program_start, long program_end, long remaining_time)
    {
        try {
            ContentValues values=new ContentValues();
            values.put(COL_REMAINING_TIME, remaining_time);
            // Changes zero rows when no record exists, and inserts nothing in that case.
            db.update(TABLE_TFL, values, COL_PROGRAM_START +"=? and "+COL_PROGRAM_END +"=? and "+COL_STATION_ID +"=?", new String[]{Long.toString(program_start),Long.toString(program_end),station_id});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    /**
     * Carries no station id; the enclosing List holds it.
     */
    public static class Entry{
        public long listen_start;
        public long program_end;
        public long program_start;
        public long remaining_time;
    }


    /**
     * Rows for one station and one date spec, in the order getRange reads them.
     */
    public static class List extends ArrayList<Entry> {

        public final String datespec;

        public final String station_id;

        public List(String station_id,String datespec){
            this.station_id=station_id;
            this.datespec=datespec;
        }


        /**
         * Linear scan that returns the first entry with the same start and end, or null.
         */
        public Entry find(long program_start,long program_end){
            for (Entry e:this){
                if (e.program_start==program_start && e.program_end==program_end) {
                    return e;
                }
            }
            return null;
        }
    }


    /**
     * 指定日付の範囲を取得
     */
    public  List getRange(String station_id,String datespec)
    {
        // A malformed datespec makes parseProgramDateSpec return null. getTimeInMillis then
        // throws, the exception is caught, and the empty list is returned.
        final List ret=new List(station_id,datespec);

        try {
            //開始時刻の範囲
            GregorianCalendar c= SolvolorTime.parseProgramDateSpec(datespec, 5);
            long start=c.getTimeInMillis();
            // Covers the broadcast day from 05:00 up to, but not including, 05:00 the next day,
            // matched on program_start only.
            long end=start+AlarmManager.INTERVAL_DAY;


            //並び順は条件式の末尾に含めて指定する
            try(Cursor s=db.query(
                    TABLE_TFL
                    ,null
                    , COL_PROGRAM_START + ">=? and "+COL_PROGRAM_START +" <? and "+COL_STATION_ID +"=? order by "+ COL_PROGRAM_START +" asc,"+ COL_PROGRAM_END +" asc"
                    ,new String[]{Long.toString(start),Long.toString(end),station_id}
                    , null//groupby
                    , null//having

                    , null//orderby
            )) {

                // Column indices are looked up once, before the loop.
                final int col_program_start= s.getColumnIndex(COL_PROGRAM_START);
                final int col_program_end= s.getColumnIndex(COL_PROGRAM_END);
                final int col_listen_start= s.getColumnIndex(COL_LISTEN_START);
                final int col_remaining_time= s.getColumnIndex(COL_REMAINING_TIME);


                while (s.moveToNext()) {
                    Entry entry=new Entry();
                    entry.program_start = s.getLong(col_program_start);
                    entry.program_end = s.getLong(col_program_end);
                    entry.listen_start = s.getLong(col_listen_start);
                    entry.remaining_time = s.getLong(col_remaining_time);
                    ret.add(entry);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return  ret;
    }


    public  Entry getEntry(String station_id,long program_start,long program_end)
    {
        try {
            // The unique index allows at most one matching row.
            try(Cursor s= db.query(
                    TABLE_TFL
                    ,null
                    , COL_PROGRAM_START + "=? and "+COL_PROGRAM_END +"=? and "+COL_STATION_ID +"=?"
                    ,new String[]{Long.toString(program_start),Long.toString(program_end),station_id}
                    , null//groupby
                    , null//having

                    , null//orderby
            )) {

                final int col_program_start= s.getColumnIndex(COL_PROGRAM_START);
                final int col_program_end= s.getColumnIndex(COL_PROGRAM_END);
                final int col_listen_start= s.getColumnIndex(COL_LISTEN_START);
                final int col_remaining_time= s.getColumnIndex(COL_REMAINING_TIME);


                // Returns on the first row. An empty cursor falls through to null, and so does any
                // exception.
                while (s.moveToNext()) {
                    Entry entry=new Entry();
                    entry.program_start = s.getLong(col_program_start);
                    entry.program_end = s.getLong(col_program_end);
                    entry.listen_start = s.getLong(col_listen_start);
                    entry.remaining_time = s.getLong(col_remaining_time);
                    return  entry;
                }

                //見つからない時
                return  null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return  null;
    }




}
