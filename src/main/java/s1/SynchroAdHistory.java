/*
 * Records synchro ad ids in the synchro_ads table so the app can tell whether an ad id was stored
 * before. save inserts through the ContentResolver and relies on the UNIQUE ad_id constraint to
 * reject repeats. contains queries for an exact id match.
 */
package s1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import jp.solvolor.Player.alarm.DataProvider;

/** The synchro_ads table of alarm.DataProvider: ids of synchro ads already shown. */
public class SynchroAdHistory {
	public static final String TBL_NAME = "synchro_ads";

	public static final String COL_ID = "_id";
	public static final String COL_AD_ID = "ad_id";

	public static final DataProvider.TableSpec table = new DataProvider.TableSpec(TBL_NAME,
			"jp.solvolor.plusfm.player.DataProvider");

	public static void createTable(SQLiteDatabase db) {
		// UNIQUE on ad_id makes a second save of the same id fail instead of adding a row.
		String sql = "CREATE TABLE IF NOT EXISTS " + TBL_NAME + " ("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_AD_ID
				+ " TEXT NOT NULL UNIQUE" + ");";
		db.execSQL(sql);
	}

	/**
	 * The table only exists from version 2 onward, so an upgrade across version 2 creates it.
	 */
	public static void upgradeTable(SQLiteDatabase db, int old_ver, int new_ver) {
		if (old_ver < 2 && new_ver >= 2) {
			createTable(db);
		}
	}

	/**
	 * @return true if new item is added.
	 */
	public static boolean save(Context ctx, String ad_id) {
		ContentValues values = new ContentValues();
		values.put(COL_AD_ID, ad_id);
		try {
			ctx.getContentResolver().insert(table.contentUri, values);
			return true;
		} catch (SQLiteConstraintException ignore) {
			// A constraint failure means the id was already stored, which is reported as false.
			return false;
		}
	}

	/**
	 * @return true if ad_id is already saved.
	 */
	public static boolean contains(ContentResolver cp, String ad_id) {
		boolean ret = false;
		// Query errors are not caught here and reach the caller; try-with-resources closes the
		// cursor.
		try (Cursor cur = cp.query(table.contentUri, null, COL_AD_ID + " = ?",
				new String[] { ad_id }, null)) {
			if (cur != null && cur.getCount() > 0) {
				ret = true;
			}
		}
		return ret;
	}
}
