/*
 * Holds one alarm row and moves it between three forms: a Bundle, a content-provider row, and an
 * in-memory object whose fields mirror the table columns. Reads go through queryList, which maps
 * nulls to defaults. Writes go through save, delete or updateLastNotification, and save and delete
 * can ask for alarm work to be rescheduled. collectTriggers turns the stored schedule into
 * AlarmTrigger entries with absolute times in the Tokyo zone. After a trigger fires,
 * finishOccurrence either records it, so it is not raised again, or removes a one-shot alarm.
 */
package jp.solvolor.Player.alarm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;

import java.util.ArrayList;
import java.util.Calendar;

import jp.solvolor.LibUtil.Logger;

import app.meta.SolvolorMeta;

import s1.AlarmCanceller;

public class AlarmData {
	static final Logger logger = new Logger("RRAlarmData");
	/**
	 * -1 means the alarm has not been stored yet; save inserts a new row while this is -1 and
	 * updates the existing row otherwise.
	 */
	public long   rowId = -1;
	public long   lastNotification;
	public int    repeat;
	public int    targetHour;
	public int    targetMinute;
	public int    targetYear;
	public int    targetMonth;
	public int    targetDay;
	/**
	 * Bit mask of weekdays, where bit 0 is Sunday; see isDayEnabled.
	 */
	public int    targetWday;
	public String stationId;
	public String stationName;
	public String title;
	public int    prior;
	public String notification;
	public int    autoplay;
	public int    noise;
	public boolean enabled;

	public final static DataProvider.TableSpec table = new DataProvider.TableSpec(
			"alarms", "jp.solvolor.plusfm.player.DataProvider");

	public static String formatHour(int hour) {
		// Leaves hours above 23 as they are, so 25 gives "25時".
		return String.format("%d時", hour);
	}

	/**
	 * Keys missing from the Bundle keep the defaults of a new object, so rowId stays -1 and a
	 * later save inserts a new row.
	 */
	public static AlarmData fromBundle(Bundle data) {
		if (data == null)
			return null;
		AlarmData alarm = new AlarmData();
		alarm.rowId              = data.getLong("_id", alarm.rowId);
		alarm.lastNotification   = data.getLong("last_notification", alarm.lastNotification);
		alarm.repeat             = data.getInt("repeat", alarm.repeat);
		alarm.targetHour         = data.getInt("target_hour", alarm.targetHour);
		alarm.targetMinute       = data.getInt("target_minute", alarm.targetMinute);
		alarm.targetYear         = data.getInt("target_year", alarm.targetYear);
		alarm.targetMonth        = data.getInt("target_month", alarm.targetMonth);
		alarm.targetDay          = data.getInt("target_day", alarm.targetDay);
		alarm.targetWday         = data.getInt("target_wday", alarm.targetWday);
		alarm.stationId          = data.getString("station_id");
		alarm.stationName        = data.getString("station_name");
		alarm.title              = data.getString("title");
		alarm.prior              = data.getInt("prior", alarm.prior);
		alarm.notification       = data.getString("notification");
		alarm.autoplay           = data.getInt("autoplay", alarm.autoplay);
		alarm.noise              = data.getInt("noise", alarm.noise);
		alarm.enabled            = data.getBoolean("enabled", alarm.enabled);
		return alarm;
	}
	/**
	 * Uses the same keys that fromBundle reads, so the two round-trip every field.
	 */
	public Bundle toBundle() {
		Bundle ret = new Bundle();
		ret.putLong("_id",               rowId);
		ret.putLong("last_notification", lastNotification);
		ret.putInt("repeat",             repeat);
		ret.putInt("target_hour",        targetHour);
		ret.putInt("target_minute",      targetMinute);
		ret.putInt("target_year",        targetYear);
		ret.putInt("target_month",       targetMonth);
		ret.putInt("target_day",         targetDay);
		ret.putInt("target_wday",        targetWday);
		ret.putString("station_id",      stationId);
		ret.putString("station_name",    stationName);
		ret.putString("title",           title);
		ret.putInt("prior",              prior);
		ret.putString("notification",    notification);
		ret.putInt("autoplay",           autoplay);
		ret.putInt("noise",              noise);
		ret.putBoolean("enabled",        enabled);
		return ret;
	}

	/**
	 * Builds guide entries for the alarm list and returns null, not an empty list, when there are
	 * no rows. It uses do-while because moveToFirst has already placed the cursor on the first
	 * row. The cursor is not closed here.
	 */
	public static GuideParser.ProgramList readSummaries(Cursor cursor) {
		if (cursor == null || !cursor.moveToFirst())
			return null;

		GuideParser.ProgramList programList = new GuideParser.ProgramList();
		int colIx1 = cursor.getColumnIndex("_id");
		int colIxT1 = cursor.getColumnIndex("target_hour");
		int colIxT2 = cursor.getColumnIndex("target_minute");
		int colIxT3 = cursor.getColumnIndex("target_year");
		int colIxT4 = cursor.getColumnIndex("target_month");
		int colIxT5 = cursor.getColumnIndex("target_day");
		int colIx3 = cursor.getColumnIndex("station_id");
		int colIx5 = cursor.getColumnIndex("title");
		do {
			try {
				GuideParser.ProgramItem program = new GuideParser.ProgramItem();
				program.alarmId = cursor.getLong(colIx1);
				// Set to true for every row, whatever the row's enabled column holds.
				program.alarmEnabled = true;
				program.title = cursor.getString(colIx5);
				program.stationId = cursor.getString(colIx3);

				try {
					// Builds an "HHMM" start time, so hour 7 and minute 5 give "0705".
					String s = String.format("%02d%02d",
						cursor.getInt(colIxT1), cursor.getInt(colIxT2));
					program.startTimeS = s;
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Builds a "yyyyMMddHHmm00" start time. If formatting fails, the field is left
					// unset and the row is still added.
					String s = String.format("%04d%02d%02d%02d%02d00",
						cursor.getInt(colIxT3),
						cursor.getInt(colIxT4),
						cursor.getInt(colIxT5),
						cursor.getInt(colIxT1),
						cursor.getInt(colIxT2));
					program.startTime = s;
				} catch (Exception e) {
					e.printStackTrace();
				}
				programList.add(program);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (cursor.moveToNext());

		return programList;
	}

	private static int getIntOrDefault(Cursor cursor, int ix, int defaultValue) {
		// Keeps nullable or later-added columns from being read as 0 when the per-column default
		// differs.
		return cursor.isNull(ix) ? defaultValue : cursor.getInt(ix);
	}

	private static ArrayList<AlarmData> queryList(
			ContentResolver cr, Uri uri) {
		// Try-with-resources closes the cursor on every path. Any Throwable, including a failed
		// query, makes the method return null.
		try (Cursor cursor = cr.query(
			uri, null/*PROJECTION*/, null, null, null)) {
			if (cursor == null)
				return null;

			int colIx1 = cursor.getColumnIndex("_id");
			int colIx2 = cursor.getColumnIndex("last_notification");
			int colIx3 = cursor.getColumnIndex("repeat");
			int colIx4 = cursor.getColumnIndex("target_hour");
			int colIx5 = cursor.getColumnIndex("target_minute");
			int colIx6 = cursor.getColumnIndex("target_year");
			int colIx7 = cursor.getColumnIndex("target_month");
			int colIx8 = cursor.getColumnIndex("target_day");
			int colIx9 = cursor.getColumnIndex("target_wday");
			int colIx10 = cursor.getColumnIndex("station_id");
			int colIx11 = cursor.getColumnIndex("station_name");
			int colIx12 = cursor.getColumnIndex("title");
			int colIx13 = cursor.getColumnIndex("prior");
			int colIx14 = cursor.getColumnIndex("notification");
			int colIx15 = cursor.getColumnIndex("autoplay");
			int colIx16 = cursor.getColumnIndex("noise");
			int colIx17 = cursor.getColumnIndex("enabled");

			ArrayList<AlarmData> ret = new ArrayList<AlarmData>();
			// The query returns its cursor before the first row, so calling moveToNext first
			// visits row one.
			while (cursor.moveToNext()) {
				AlarmData a = new AlarmData();
				a.rowId            = cursor.getLong(colIx1);
				a.lastNotification = cursor.getLong(colIx2);
				a.repeat           = getIntOrDefault(cursor, colIx3, 0);
				a.targetHour       = getIntOrDefault(cursor, colIx4, 0);
				a.targetMinute     = getIntOrDefault(cursor, colIx5, 0);
				// The date columns are nullable in the schema, so rows without a date read as year
				// 2012, month 1, day 1.
				a.targetYear       = getIntOrDefault(cursor, colIx6, 2012);
				a.targetMonth      = getIntOrDefault(cursor, colIx7, 1);
				a.targetDay        = getIntOrDefault(cursor, colIx8, 1);
				a.targetWday       = getIntOrDefault(cursor, colIx9, 0);
				a.stationId        = cursor.getString(colIx10);
				a.stationName      = cursor.getString(colIx11);
				a.title            = cursor.getString(colIx12);
				a.prior            = getIntOrDefault(cursor, colIx13, 0);
				a.notification     = cursor.getString(colIx14);
				a.autoplay         = getIntOrDefault(cursor, colIx15, 0);
				a.noise            = getIntOrDefault(cursor, colIx16, 0);
				// Rows that existed before the enabled column was added hold NULL there, so the
				// default of 1 keeps them enabled.
				a.enabled          = getIntOrDefault(cursor, colIx17, 1) == 1;
				ret.add(a);
			}
			return ret;
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}
	}

	public static ArrayList<AlarmData> loadAll(ContentResolver cr) {
		return queryList(cr, table.contentUri);
	}

	public static AlarmData loadByUri(
			ContentResolver contentResolver, Uri uri) {
		ArrayList<AlarmData> alarms = queryList(contentResolver, uri);
		return alarms != null && alarms.size() > 0 ? alarms.get(0) : null;
	}

	public static AlarmData findById(
			ContentResolver contentResolver, long rowId) {
		return loadByUri(contentResolver,
			table.uriForId(rowId));
	}

	/**
	 * The value set leaves out _id, so an insert lets the table assign the key. An update writes
	 * every column except _id. The method always reschedules and returns the row id.
	 */
	public long save(Context context) {
		ContentValues values = new ContentValues();
		values.put("last_notification", lastNotification);
		values.put("repeat",            repeat);
		values.put("target_hour",       targetHour);
		values.put("target_minute",     targetMinute);
		values.put("target_year",       targetYear);
		values.put("target_month",      targetMonth);
		values.put("target_day",        targetDay);
		values.put("target_wday",       targetWday);
		values.put("station_id",        stationId);
		values.put("station_name",      stationName);
		values.put("title",             title);
		values.put("prior",             prior);
		values.put("notification",      notification);
		values.put("autoplay",          autoplay);
		values.put("noise",             noise);
		values.put("enabled",           enabled ? 1 : 0);
		if (this.rowId == -1) {
			Uri uri = context.getContentResolver().insert(table.contentUri, values);
			// The provider's insert URI ends with the new row id, and that id is stored back so
			// later saves update the same row.
			this.rowId = Long.parseLong(uri.getLastPathSegment());
		} else {
			context.getContentResolver().update(table.uriForId(rowId), values, null, null);
		}
		SolvolorMeta.scheduleAlarmWork(context, false);
		return rowId;
	}
	/**
	 * Passing reschedule as false lets a caller that is already handling alarms delete a row
	 * without starting another scheduling pass.
	 */
	public static void deleteAlarm(Context context, boolean reschedule, long rowId) {
		context.getContentResolver().delete(table.uriForId(rowId), null, null);
		if (reschedule)
			SolvolorMeta.scheduleAlarmWork(context, false);
	}
	public void delete2(Context context, boolean reschedule) {
		deleteAlarm(context, reschedule, rowId);
	}

	/**
	 * Writes only last_notification, which collectTriggers compares against to skip occurrences
	 * that have already fired.
	 */
	public void updateLastNotification(Context context, long now) {
		ContentValues values = new ContentValues();
		values.put("last_notification",   now);
		context.getContentResolver().update(table.uriForId(rowId), values, null, null);
	}
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(
			"create table if not exists alarms" +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"last_notification integer not null," +
			"repeat integer not null," +
			"target_hour   integer not null," +
			"target_minute integer not null," +
			"target_year   integer," +
			"target_month  integer," +
			"target_day    integer," +
			"target_wday   integer," +
			"station_id  text not null," +
			"station_name  text not null," +
			"title    text not null," +
			"prior    integer not null," +
			"notification integer not null," +
			"autoplay  integer not null," +
			"noise  integer not null," +
			"enabled  integer default 1);");
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases created before version 2 have no enabled column. The new column has no
		// default, so old rows hold NULL there, and queryList reads that NULL as enabled.
		if (oldVersion < 2 && 2 <= newVersion) {
			// added column "enabled"
			db.execSQL(
				"ALTER TABLE alarms ADD COLUMN enabled;");
		}
	}

	/**
	 * A one-shot alarm adds its single trigger time. A repeating alarm scans 21 days starting
	 * today, or yesterday when targetHour is 24 or more, and adds up to three future occurrences
	 * on enabled weekdays.
	 */
	public void collectTriggers(
			long now, ArrayList<AlarmTrigger> runningAlarms) {
		if (repeat == 0) {
			runningAlarms.add(
				new AlarmTrigger(this, getTriggerTime()));
			return;
		}
		// 繰り返しアラーム
		Calendar lastCheck = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
		lastCheck.setTimeInMillis(now);
		// An hour of 24 or more falls on the next calendar day, so the scan starts a day earlier
		// to keep that late-night occurrence.
		if (targetHour >= 24)
			lastCheck.add(Calendar.DATE, -1);
		lastCheck.set(Calendar.MILLISECOND, 0);
		lastCheck.set(Calendar.SECOND, 0);
		lastCheck.set(Calendar.MINUTE, targetMinute);
		// The time is anchored at noon so that adding days and checking the weekday both use the
		// broadcast day. The real hour is applied only after the check. For example, targetHour 25
		// and minute 30 on a Monday-enabled alarm: the anchor is Monday at 12:30, and adding 13
		// hours gives Tuesday at 01:30.
		lastCheck.set(Calendar.HOUR_OF_DAY, 12);
		// The lead time in minutes is subtracted once here, so every candidate fires prior minutes
		// before the target.
		lastCheck.add(Calendar.MINUTE, -prior);

		int targetWdayMask = (targetWday & 0x7f);
		// A repeating alarm with no weekday bits set produces no triggers at all.
		if (targetWdayMask == 0) {
			logger.log("繰り返しアリだが曜日がカラ");
			return;
		}

		int triggers = 0;
		for (int i1 = 0; i1 < 21; i1++) {
			Calendar at = (Calendar) lastCheck.clone();
			at.add(Calendar.DAY_OF_MONTH, i1);

			if (!isDayEnabled(at.get(Calendar.DAY_OF_WEEK) - 1))
				continue;

			at.add(Calendar.HOUR_OF_DAY, (targetHour - 12));

			// For a non-negative noise value, this offsets the time by at most 39,999 ms.
			long timeWithNoise = at.getTimeInMillis() + (noise % 40000);
			// finishOccurrence stores the exact fired time, noise included, so the occurrence just
			// handled and any earlier one both match and are skipped.
			if (timeWithNoise <= lastNotification) {
				// このアラームは今周期にはもうトリガしている
				logger.log("(繰り返し) last_check detected");
				continue;
			}
			logger.log("(繰り返し) アラーム日時 %s",
				ProgramTime.formatDateTimeWeekdayHourMinuteSecond(timeWithNoise));
			runningAlarms.add(new AlarmTrigger(this, timeWithNoise));

			// とりあえず3つまでにする
			if (3 <= ++triggers)
				break;
		}
	}

	/**
	 * Builds the time from midnight of the target day and adds the hours, so hour 25 rolls over to
	 * 01:00 the next day. Calendar months count from 0, hence targetMonth - 1. For example, hour
	 * 7, minute 10 and prior 5 give 07:05.
	 */
	public long getTriggerTime() {
		Calendar c = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
		c.set(targetYear, targetMonth - 1, targetDay, 0, 0, 0);
		// set with six arguments does not clear milliseconds, so they are cleared here.
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.HOUR_OF_DAY, targetHour);
		c.add(Calendar.MINUTE, targetMinute - prior);
		return c.getTimeInMillis();
	}

	public final boolean isDayEnabled(int i) {
		// i counts from 0 for Sunday, matching Calendar.DAY_OF_WEEK - 1.
		return (targetWday & 1 << i) != 0;
	}

	/**
	 * For a repeating alarm, the fired time is recorded. Any other alarm is cancelled and its row
	 * deleted, without a reschedule.
	 */
	public void finishOccurrence(Context context, long triggerTime) {
		if (repeat == 1/*繰り返し*/) {
			updateLastNotification(context, triggerTime);
		} else {
			// 消す
			AlarmCanceller.cancel(context, rowId);
			delete2(context, false);
		}
	}
}
