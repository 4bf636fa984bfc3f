/*
 * Stores clipped on-air songs in the onair_clips table and converts rows to and from FeedItem,
 * with the row id carried in sortKey. Table setup and upgrades run on a raw SQLiteDatabase. Reads
 * use a Reader of cached column indexes that can be shared across rows. Saves and deletes go
 * through a ContentResolver on the table's content URIs. save returns -1 when the insert raises a
 * constraint error, such as a repeated itemid.
 */
package s1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.feed.FeedItem;
import jp.solvolor.Player.alarm.DataProvider;

/**
 * クリップしたオンエア曲を保持する。
 * 実体はapp.feed.FeedItem (its sortKey holds the row id)
 * (The onair_clips table of alarm.DataProvider; formerly table.OnAirClip.)
 */
public class SongStore {
	/**
	 * Column positions for onair_clips rows; idx_id of -1 means not yet looked up.
	 */
	public static class Reader {
		/**
		 * -1 flags that prepare has not run yet; a cursor without _id makes the lookups repeat on
		 * each call.
		 */
		public int idx_id;
		public int idx_evid, idx_itemid, idx_program_title, idx_href, idx_img,
				idx_artist, idx_title, idx_station_id, idx_stamp, idx_amazon,
				idx_recochoku;

		{
			idx_id = -1;
		}

		/**
		 * Lookups run once per Reader; later calls reuse the indexes whatever cursor is passed.
		 */
		public void prepare(Cursor cursor) {
			if (idx_id == -1) {
				idx_id = cursor.getColumnIndex(COL_ID);
				idx_station_id = cursor.getColumnIndex(COL_STATION_ID);
				idx_stamp = cursor.getColumnIndex(COL_STAMP);
				idx_evid = cursor.getColumnIndex(COL_EVID);
				idx_itemid = cursor.getColumnIndex(COL_ITEMID);
				idx_program_title = cursor.getColumnIndex(COL_PROGRAM_TITLE);
				idx_href = cursor.getColumnIndex(COL_HREF);
				idx_img = cursor.getColumnIndex(COL_IMG);
				idx_artist = cursor.getColumnIndex(COL_ARTIST);
				idx_title = cursor.getColumnIndex(COL_TITLE);
				idx_amazon = cursor.getColumnIndex(COL_AMAZON);
				idx_recochoku = cursor.getColumnIndex(COL_RECOCHOKU);
			}
		}
	}

	public static final String TBL_NAME = "onair_clips";
	public static final String COL_ID = "_id";
	public static final String COL_STATION_ID = "station_id";
	public static final String COL_STAMP = "stamp";
	public static final String COL_EVID = "evid";
	public static final String COL_ITEMID = "itemid";
	public static final String COL_PROGRAM_TITLE = "program_title";
	public static final String COL_HREF = "href";
	public static final String COL_IMG = "img";
	public static final String COL_ARTIST = "artist";
	public static final String COL_TITLE = "title";
	public static final String COL_AMAZON = "amazon";
	public static final String COL_RECOCHOKU = "recochoku";

	public static final DataProvider.TableSpec table = new DataProvider.TableSpec(TBL_NAME,
			"jp.solvolor.plusfm.player.DataProvider");

	public static class Contract {
		public static final Uri CONTENT_URI = table.contentUri;
	}

	/**
	 * station_id and itemid are NOT NULL and itemid is UNIQUE, so a given song item can be stored
	 * only once.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME
				+ "("
				+ COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_STATION_ID
				+ " TEXT NOT NULL,"
				+ COL_STAMP
				+ " TEXT,"
				+ COL_EVID
				+ " TEXT,"
				+ COL_ITEMID
				+ " TEXT NOT NULL UNIQUE,"
				+ COL_PROGRAM_TITLE
				+ " TEXT,"
				+ COL_HREF
				+ " TEXT,"
				+ COL_IMG
				+ " TEXT,"
				+ COL_ARTIST
				+ " TEXT,"
				+ COL_TITLE
				+ " TEXT,"
				+ COL_AMAZON + " TEXT," + COL_RECOCHOKU + " TEXT" + ")");
	}

	/**
	 * Crossing version 2 creates the full current table, which already has the column that version
	 * 3 adds, so the method returns before the ALTER. Example: 1 to 3 only creates the table; 2 to
	 * 3 only adds the column.
	 */
	public static void upgradeTable(SQLiteDatabase db, int old_ver, int new_ver) {
		if (old_ver < 2 && new_ver >= 2) {
			createTable(db);
			return;
		}

		if (old_ver < 3 && new_ver >= 3) {
			db.execSQL("alter table onair_clips add " + COL_RECOCHOKU
					+ " text ");
		}
	}

	/**
	 * Reads a row into a FeedItem; colidx may be shared across rows to avoid repeated column
	 * lookups.
	 */
	public static FeedItem readItem(Reader colidx, Cursor cursor) {
		// Passing one Reader for a whole cursor means the column lookup happens only for the first
		// row.
		colidx.prepare(cursor);
		FeedItem ret = new FeedItem();
		// sortKey receives the row id, which delete later uses to build the item URI.
		ret.sortKey = cursor.getLong(colidx.idx_id);
		ret.stationId = cursor.getString(colidx.idx_station_id);
		ret.timestamp = cursor.getString(colidx.idx_stamp);
		ret.evid = cursor.getString(colidx.idx_evid);
		ret.itemId = cursor.getString(colidx.idx_itemid);
		ret.programTitle = cursor.getString(colidx.idx_program_title);
		ret.href = cursor.getString(colidx.idx_href);
		ret.image = cursor.getString(colidx.idx_img);
		ret.artist = cursor.getString(colidx.idx_artist);
		ret.title = cursor.getString(colidx.idx_title);
		ret.amazon = cursor.getString(colidx.idx_amazon);
		ret.recochoku = cursor.getString(colidx.idx_recochoku);
		return ret;
	}

	/**
	 * Deletes by sortKey (the row id), so data must have been loaded from the table.
	 */
	public static void delete(Context ctx, FeedItem data) {
		Uri uri = table.uriForId(data.sortKey);
		ContentResolver cp = ctx.getContentResolver();
		cp.delete(uri, null, null);
	}

	public static long save(Context ctx, FeedItem data) {
		ContentValues values = new ContentValues();
		values.put(COL_STATION_ID, data.stationId);
		values.put(COL_STAMP, data.timestamp);
		values.put(COL_EVID, data.evid);
		values.put(COL_ITEMID, data.itemId);
		values.put(COL_PROGRAM_TITLE, data.programTitle);
		values.put(COL_HREF, data.href);
		values.put(COL_IMG, data.image);
		values.put(COL_ARTIST, data.artist);
		values.put(COL_TITLE, data.title);
		values.put(COL_AMAZON, data.amazon);
		values.put(COL_RECOCHOKU, data.recochoku);
		// Stays -1 when a constraint rejects the insert, e.g. a second save with the same itemid.
		long ret = -1;
		try {
			ContentResolver cp = ctx.getContentResolver();
			Uri uri_new = cp.insert(table.contentUri, values);
			String last_s = uri_new.getLastPathSegment();
			// The new row id is only returned; data.sortKey keeps its previous value.
			ret = Long.parseLong(last_s);
		} catch (SQLiteConstraintException ignore) {
		}
		return ret;

	}
}
