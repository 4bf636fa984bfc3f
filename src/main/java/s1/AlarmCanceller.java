/*
 * Stores clipped programs in the program_clips table and converts rows to and from
 * GuideParser.ProgramItem. Table creation and versioned upgrades run on a raw SQLiteDatabase.
 * Reads, saves, deletes and duplicate checks go through a ContentResolver using the table's
 * content URIs. The alarm_id column links a clip to an alarm, with -1 meaning none, and cancel
 * clears that link on every clip pointing at a given alarm. Upgrading across version 2 also copies
 * the existing alarms rows into the new table.
 */
package s1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import app.obnotor.GuideParser;
import jp.solvolor.Player.alarm.AlarmData;
import jp.solvolor.Player.alarm.DataProvider;

/**
 * ユーザーがクリップした番組を管理する。 実体はGuideParser.ProgramItem。
 * AlarmのIDが入っているがこのRowではAlarmを登録しないでClipする場合もあるので-1もありうる
 * (The program_clips table of alarm.DataProvider; formerly table.ProgramClip.)
 */
public class AlarmCanceller {

	/**
	 * Column positions for program_clips rows; idx_id of -1 means not yet looked up.
	 */
	public static class CursorReader {
		/**
		 * -1 flags that prepare has not run yet; if the cursor has no _id column, getColumnIndex
		 * gives -1 again and the lookups repeat on each prepare.
		 */
		public int idx_id;
		public int idx_ftl, idx_tol;
		public int idx_ft, idx_to, idx_dur;
		public int idx_title, idx_sub_title, idx_pfm;
		public int idx_url, idx_desc, idx_info;
		public int idx_alarm_id, idx_alarm_enabled;
		public int idx_img;
		public int idx_station_id, idx_station_name;

		{
			idx_id = -1;
		}

		/**
		 * Indexes are looked up only on the first call, so a reader reused with a cursor of a
		 * different projection keeps the first cursor's indexes.
		 */
		public void prepare(Cursor c) {
			if (idx_id == -1) {
				idx_id = c.getColumnIndex(COL_ID);
				idx_station_id = c.getColumnIndex(COL_STATION_ID);
				idx_station_name = c.getColumnIndex(COL_STATION_NAME);
				idx_ftl = c.getColumnIndex(COL_FTL);
				idx_tol = c.getColumnIndex(COL_TOL);
				idx_ft = c.getColumnIndex(COL_FT);
				idx_to = c.getColumnIndex(COL_TO);
				idx_dur = c.getColumnIndex(COL_DUR);
				idx_title = c.getColumnIndex(COL_TITLE);
				idx_sub_title = c.getColumnIndex(COL_SUB_TITLE);
				idx_pfm = c.getColumnIndex(COL_PFM);
				idx_url = c.getColumnIndex(COL_URL);
				// COL_DESC carries backquotes because desc is an SQL keyword; cursor column names
				// come back unquoted, so the quotes are stripped before the lookup.
				idx_desc = c.getColumnIndex(COL_DESC.replace("`", ""));
				idx_info = c.getColumnIndex(COL_INFO);
				idx_alarm_id = c.getColumnIndex(COL_ALARM_ID);
				idx_alarm_enabled = c.getColumnIndex(COL_ALARM_ENABLED);
				idx_img = c.getColumnIndex(COL_IMG);
			}
		}
	}

	public static final String TABLE_NAME = "program_clips";
	public static final String COL_ID = "_id";
	public static final String COL_STATION_ID = "station_id";
	public static final String COL_STATION_NAME = "station_name";
	public static final String COL_FTL = "ftl";
	public static final String COL_TOL = "tol";
	public static final String COL_FT = "ft";
	public static final String COL_TO = "to_";
	public static final String COL_DUR = "dur";
	public static final String COL_TITLE = "title";
	public static final String COL_SUB_TITLE = "sub_title";
	public static final String COL_PFM = "pfm";
	public static final String COL_URL = "url";
	public static final String COL_DESC = "`desc`";
	public static final String COL_INFO = "info";
	public static final String COL_ALARM_ID = "alarm_id";
	public static final String COL_ALARM_ENABLED = "alarm_enabled";
	public static final String COL_IMG = "img";

	/**
	 * Supplies contentUri and uriForId, which every resolver call in this class uses.
	 */
	public static final DataProvider.TableSpec table = new DataProvider.TableSpec(TABLE_NAME,
			"jp.solvolor.plusfm.player.DataProvider");

	public static class Contract {
		public static final Uri CONTENT_URI = table.contentUri;
	}

	/**
	 * All time fields are TEXT; alarm_id defaults to -1 (no alarm) and alarm_enabled to 0, the
	 * same values cancel writes back.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ "("
				+ COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_STATION_ID
				+ " TEXT,"
				+ COL_STATION_NAME
				+ " TEXT,"
				+ COL_FTL
				+ " TEXT,"
				+ COL_TOL
				+ " TEXT,"
				+ COL_FT
				+ " TEXT,"
				+ COL_TO
				+ " TEXT,"
				+ COL_DUR
				+ " TEXT,"
				+ COL_TITLE
				+ " TEXT,"
				+ COL_SUB_TITLE
				+ " TEXT,"
				+ COL_PFM
				+ " TEXT,"
				+ COL_URL
				+ " TEXT,"
				+ COL_DESC
				+ " TEXT,"
				+ COL_INFO
				+ " TEXT,"
				+ COL_ALARM_ID
				+ " INTEGER DEFAULT -1,"
				+ COL_ALARM_ENABLED + " INTEGER DEFAULT 0," + COL_IMG
				+ " TEXT" + ")");
	}

	/**
	 * Crossing version 2 builds the table from the current schema, img included, so the return
	 * skips the version 4 ALTER that would add img a second time. Example: old 1 to new 4 only
	 * creates and migrates; old 3 to new 4 only adds img.
	 */
	public static void upgradeTable(SQLiteDatabase db, int old_ver, int new_ver) {
		if (old_ver < 2 && new_ver >= 2) {
			createTable(db);
			// Must run after createTable so program_clips exists.
			migrateFromAlarm(db);
			return;
		}
		if (old_ver < 4 && new_ver >= 4) {
			db.execSQL("alter table " + TABLE_NAME + " add " + COL_IMG
					+ " text");
		}
	}

	/**
	 * Reads a row into a GuideParser.ProgramItem; a null col_idx means indexes are looked up for
	 * this call only.
	 */
	public static GuideParser.ProgramItem readProgram(Cursor c, CursorReader col_idx) {
		GuideParser.ProgramItem v = new GuideParser.ProgramItem();
		if (col_idx == null) {
			col_idx = new CursorReader();
		}
		col_idx.prepare(c);

		v.dbId = c.getLong(col_idx.idx_id);
		v.startTimeS = c.getString(col_idx.idx_ftl);
		v.endTimeS = c.getString(col_idx.idx_tol);
		v.startTime = c.getString(col_idx.idx_ft);
		v.endTime = c.getString(col_idx.idx_to);
		v.title = c.getString(col_idx.idx_title);
		v.performer = c.getString(col_idx.idx_pfm);
		v.programUrl = c.getString(col_idx.idx_url);
		v.description = c.getString(col_idx.idx_desc);
		v.info = c.getString(col_idx.idx_info);
		v.alarmId = c.getLong(col_idx.idx_alarm_id);
		// Stored as an integer, and any nonzero value reads as enabled.
		v.alarmEnabled = (c.getInt(col_idx.idx_alarm_enabled) != 0);
		v.imageUrl = c.getString(col_idx.idx_img);
		v.stationId = c.getString(col_idx.idx_station_id);
		v.computeTimes();
		return v;
	}

	/**
	 * Deletes by dbId, so data must come from readProgram or an earlier save; data.dbId is left
	 * unchanged afterward.
	 */
	public static void delete(Context ctx, GuideParser.ProgramItem data) {
		Uri uri = table.uriForId(data.dbId);
		ContentResolver cp = ctx.getContentResolver();
		cp.delete(uri, null, null);
	}

	/**
	 * Inserts when dbId is -1 and stores the new id back into data; otherwise updates that row.
	 * Returns the row id.
	 */
	public static long save(Context ctx, GuideParser.ProgramItem data) {
		ContentValues values = new ContentValues();
		values.put(COL_STATION_ID, data.stationId);
		// station_name, dur and sub_title are always written as empty strings, because no
		// ProgramItem field is mapped to them.
		values.put(COL_STATION_NAME, "");
		values.put(COL_FTL, data.startTimeS);
		values.put(COL_TOL, data.endTimeS);
		values.put(COL_FT, data.startTime);
		values.put(COL_TO, data.endTime);
		values.put(COL_DUR, "");
		values.put(COL_TITLE, data.title);
		values.put(COL_SUB_TITLE, "");
		values.put(COL_PFM, data.performer);
		values.put(COL_URL, data.programUrl);
		values.put(COL_DESC, data.description);
		values.put(COL_INFO, data.info);
		values.put(COL_IMG, data.imageUrl);
		values.put(COL_ALARM_ID, data.alarmId);
		// alarmが設定されたとき限定で安全にalarm_enabledは書き込める
		values.put(COL_ALARM_ENABLED, data.alarmId != -1 && data.alarmEnabled);
		// A dbId of -1 marks an unsaved item; the URI returned by insert ends with the new row id,
		// e.g. .../program_clips/42 yields 42.
		if (data.dbId == -1) {
			ContentResolver cp = ctx.getContentResolver();
			Uri uri_new = cp.insert(table.contentUri, values);
			String last_s = uri_new.getLastPathSegment();
			// Writing the id back makes a later save of the same object update this row instead of
			// inserting another.
			data.dbId = Long.parseLong(last_s);
		} else {
			Uri uriItem = table.uriForId(data.dbId);
			ContentResolver cp = ctx.getContentResolver();
			cp.update(uriItem, values, null, null);
		}
		return data.dbId;
	}

	/** alarmを削除もしくは無効化するときに呼ぶ。このProgramからalarmの情報も無効化する */
	public static void cancel(Context ctx, long alarm_id) {
		// Ids of -1 or below mean no alarm and are skipped, so the update never targets the
		// unlinked clips whose alarm_id is -1.
		if (alarm_id > -1) {
			ContentValues values = new ContentValues();
			values.put(AlarmCanceller.COL_ALARM_ID, -1);
			values.put(AlarmCanceller.COL_ALARM_ENABLED, 0);
			ContentResolver cp = ctx.getContentResolver();
			// Clears the link on every clip row that points at this alarm, not just on one row.
			cp.update(table.contentUri, values, COL_ALARM_ID + " = ?",
					new String[] { String.valueOf(alarm_id) });
		}
	}

	/**
	 * Returns false for a null resolver or item; check B runs only when check A finds nothing.
	 */
	public static boolean hasDuplicate(ContentResolver cp, GuideParser.ProgramItem v) {

		return cp != null && v != null
				&& (hasDuplicateA(cp, v) || hasDuplicateB(cp, v));
	}

	/** 局、開始時間、終了時間が一致するか */
	private static boolean hasDuplicateA(ContentResolver cp, GuideParser.ProgramItem v) {
		// Query errors are printed and counted as no match.
		try (Cursor cur = cp.query(table.contentUri, null, COL_STATION_ID
				+ "=? and " + COL_FT + "=? and " + COL_TO + "=?",
				new String[] { v.stationId, v.startTime, v.endTime }, null)) {
			if (cur != null && cur.getCount() > 0) {
				return true;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/** 局とタイトルが一致するか */
	private static boolean hasDuplicateB(ContentResolver cp, GuideParser.ProgramItem v) {
		// Matches on station and title only, so the same show at another time also counts as a
		// duplicate.
		try (Cursor cur = cp.query(table.contentUri, null, COL_STATION_ID
				+ "=? and " + COL_TITLE + "=? ", new String[] { v.stationId,
				v.title }, null)) {
			if (cur != null && cur.getCount() > 0) {
				return true;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads every alarms row, converts the rows with AlarmData.readSummaries and inserts them in
	 * one transaction, so either all copied rows commit or none do.
	 */
	private static void migrateFromAlarm(SQLiteDatabase db) {
		Cursor c = db.query("alarms", null, null, null, null,
				null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				GuideParser.ProgramList list = AlarmData.readSummaries(c);
				if (list != null && list.size() > 0) {
					db.beginTransaction();
					try {
						// The column list leaves out _id so that AUTOINCREMENT assigns new ids.
						SQLiteStatement stmt = db.compileStatement(
											"INSERT INTO `program_clips` (`station_id`,`station_name`,`ftl`,`tol`,`ft`,`to_`,`dur`,`title`,`sub_title`,`pfm`,`url`,`desc`,`info`,`alarm_id`,`alarm_enabled`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
						for (GuideParser.ProgramItem v : list) {
							stmt.bindString(1, v.stationId);
							stmt.bindString(2, ""); // no station_name
							stmt.bindString(3, v.startTimeS);
							stmt.bindString(4, v.endTimeS);
							stmt.bindString(5, v.startTime);
							stmt.bindString(6, v.endTime);
							stmt.bindString(7, ""); // no  duration(dur)
							stmt.bindString(8, v.title);
							stmt.bindString(9, ""); // no sub_title
							stmt.bindString(10, v.performer);
							stmt.bindString(11, v.programUrl);
							stmt.bindString(12, v.description);
							stmt.bindString(13, v.info);
							// Keeps each item's alarm id and enabled flag, so the clip stays
							// linked to its alarm.
							stmt.bindLong(14, v.alarmId);
							stmt.bindLong(15, v.alarmEnabled ? 1 : 0);
							stmt.executeInsert();
						}
						// Without this call, endTransaction rolls back every insert.
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
		}
	}
}
