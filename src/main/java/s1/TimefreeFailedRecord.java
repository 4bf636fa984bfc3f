/*
 * Remembers failed time-free downloads in the tf_failed table, keyed by program start, program end
 * and station. save first prunes records that start more than two weeks before now and then
 * inserts the key, while a unique index turns a repeated key into a caught constraint error.
 * contains reports whether the exact key is stored. An upgrade across version 5 creates the table.
 */
package s1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import jp.solvolor.Player.alarm.DataProvider;

/** タイムフリーのダウンロードに失敗したかを保持する (the tf_failed table of alarm.DataProvider) */
public class TimefreeFailedRecord {
	public static final String TBL_NAME = "tf_failed";
	public static final String COL_ID = "_id";
	public static final String COL_PROGRAM_START = "program_start";
	public static final String COL_PROGRAM_END = "program_end";
	public static final String COL_STATION_ID = "station_id";

	public static final DataProvider.TableSpec table = new DataProvider.TableSpec(TBL_NAME,
			"jp.solvolor.plusfm.player.DataProvider");

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_NAME + " (" + COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_PROGRAM_START
				+ " integer not null," + COL_PROGRAM_END
				+ " integer not null," + COL_STATION_ID + " text not null)");
		// This unique index over the three key columns is what makes a repeated save throw the
		// constraint error that save ignores.
		db.execSQL("CREATE unique index IF NOT EXISTS " + TBL_NAME
				+ "_idx1 on " + TBL_NAME + " (" + COL_PROGRAM_START + ","
				+ COL_PROGRAM_END + "," + COL_STATION_ID + ")");
	}

	public static void upgradeTable(SQLiteDatabase db, int old_ver, int new_ver) {
		if (old_ver < 5 && new_ver >= 5) {
			createTable(db);
		}
	}

	public static void save(ContentResolver cp, long program_start,
							long program_end, String station_id) {
		// 期限切れの記録は削除する。2週間前
		long old_enough = System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000;
		// Pruning runs on every save and before the insert, so a key that starts before the cutoff
		// is still written this time.
		cp.delete(table.contentUri, COL_PROGRAM_START + " < ?", new String[] { Long
				.toString(old_enough) });

		ContentValues v=new ContentValues();
		v.put(COL_PROGRAM_START, program_start);
		v.put(COL_PROGRAM_END, program_end);
		v.put(COL_STATION_ID, station_id);
		try {
			cp.insert(table.contentUri, v);
		} catch (SQLiteConstraintException ignore) { // もう挿入されている。問題ない
		}
	}

	/**
	 * Matches all three key fields exactly; query errors are printed and give false.
	 */
	public static boolean contains(ContentResolver cp, long program_start,
			long program_end, String station_id) {
		boolean ret = false;
		try (Cursor cur=cp
				.query(table.contentUri, null, COL_PROGRAM_START
						+ " = ? and " + COL_PROGRAM_END + " = ? and "
						+ COL_STATION_ID + " = ? ", new String[] { Long
						.toString(program_start), Long.toString(program_end),
						station_id }, null)
		){
			if(cur!=null&&cur.getCount()>0){
				ret=true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
	}
}
