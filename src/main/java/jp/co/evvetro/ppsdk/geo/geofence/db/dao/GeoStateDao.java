/*
 * Reads and writes rows of the geo_state table, which holds a state text and several time strings
 * for each geo_id. Inserts and updates go through ContentValues. Deletes are built as SQL text and
 * run by runStatement. Reads are built as SQL text and mapped row by row into PP3GGeoStateDBEntity
 * objects by readGeoStates. Time columns are compared as text, so a caller must pass times in the
 * same layout as the stored values for the comparisons to follow time order.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity;

public final class GeoStateDao extends TableDao {

    /**
     * Binds this DAO to the geo_state table, whose name every query below takes from tableName.
     */
    public GeoStateDao(SQLiteDatabase db) {
        super(db, "geo_state");
    }

    /*
    * ジオテーブル追加
    *
    */
    public final Integer insert(PP3GGeoStateDBEntity geoStateData) {
        ContentValues values = new ContentValues();

        // created
        DateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        values.put("created", utcFormat.format(new Date()));
        values.put("geo_id", geoStateData.getGeoID());
        values.put("geo_state", geoStateData.getGeoState());
        values.put("geo_at_time", geoStateData.getGeoAtTime());
        values.put("geo_left_time", geoStateData.getGeoLeftTime());
        values.put("geo_inside_time", geoStateData.getGeoInsideTime());
        values.put("geo_regist_time", geoStateData.getGeoRegistTime());
        values.put("geo_remove_time", geoStateData.getGeoRemoveTime());

        // the creation time is overwritten with the shared timestamp before inserting
        values.put("created", TimestampUtils.currentUtcTimestamp());
        // SQLiteDatabase.insert returns -1 on failure, so any other value means the row was added;
        // the caller gets back the geo id, not the SQLite row id.
        long newRowId = database.insert(tableName, null, values);
        if (newRowId > -1L) {
            return geoStateData.getGeoID();
        }
        return null;
    }

    /**
     * Rows are matched on geo_id, and every column, created included, is rewritten from the
     * entity, so an update also resets the row's creation time to now.
     */
    public final Integer update(PP3GGeoStateDBEntity geoStateData) {
        ContentValues values = new ContentValues();
        String whereClauses = "geo_id = ?";
        String[] whereArgs = {String.valueOf(geoStateData.getGeoID())};

        // created
        DateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        values.put("created", utcFormat.format(new Date()));
        values.put("geo_id", geoStateData.getGeoID());
        values.put("geo_state", geoStateData.getGeoState());
        values.put("geo_at_time", geoStateData.getGeoAtTime());
        values.put("geo_left_time", geoStateData.getGeoLeftTime());
        values.put("geo_inside_time", geoStateData.getGeoInsideTime());
        values.put("geo_regist_time", geoStateData.getGeoRegistTime());
        values.put("geo_remove_time", geoStateData.getGeoRemoveTime());

        values.put("created", TimestampUtils.currentUtcTimestamp());
        int updateCnt = database.update(tableName, values, whereClauses, whereArgs);
        if (-1 < updateCnt) {
            return geoStateData.getGeoID();
        }
        return null;
    }

    /**
     * The ids are appended as plain int digits inside IN(...), so no quoting is needed; for [3, 7]
     * the statement is DELETE FROM geo_state WHERE geo_id IN(3, 7);.
     */
    public final void deleteByGeoIds(ArrayList<Integer> geoIDList) {
        StringBuilder selectSql = new StringBuilder("DELETE FROM " + tableName);

        StringBuilder conditionInStatement = new StringBuilder();

        selectSql.append(" WHERE geo_id IN(");
        Iterator<Integer> iterator = geoIDList.iterator();
        while (iterator.hasNext()) {
            int geoID = iterator.next().intValue();
            // A separator goes in only once an id is already written, so the list has no leading
            // comma.
            if (0 < conditionInStatement.length()) {
                conditionInStatement.append(", ");
            }
            conditionInStatement.append(geoID);
        }
        selectSql.append(conditionInStatement);
        selectSql.append(");");
        runStatement(selectSql.toString());
    }

    /**
     * The time is quoted with sqlEscapeString and compared to created as text, so only a value in
     * the stored timestamp layout gives a time-ordered cut.
     */
    public final void deleteCreatedBefore(String time) {
        StringBuilder selectSql = new StringBuilder("DELETE FROM " + tableName)
                .append(" WHERE created < ").append(DatabaseUtils.sqlEscapeString(time))
                .append(";");
        runStatement(selectSql.toString());
    }

    public final void deleteLeftBefore(String time) {
        // Each call removes at most the 1000 rows with the earliest geo_left_time among those
        // whose state is "out" and whose left time is earlier than the given time; the subquery
        // picks their geo ids, and the outer DELETE removes every row with those ids.
        StringBuilder selectSql = new StringBuilder("DELETE FROM " + tableName)
                .append(" WHERE geo_id IN (  SELECT geo_id FROM geo_state WHERE geo_left_time < ")
                .append(DatabaseUtils.sqlEscapeString(time))
                .append(" AND geo_state = ").append(DatabaseUtils.sqlEscapeString("out"))
                .append(" ORDER BY geo_left_time LIMIT 1000);");
        runStatement(selectSql.toString());
    }

    /**
     * Gets the number of rows by selecting the whole table and reading the cursor size; an empty
     * table gives 0.
     */
    public final int count() {
        StringBuilder selectSql = new StringBuilder(selectAllSql()).append(";");

        Cursor cursor = null;

        int count = 0;
        try {
            cursor = super.runRawQuery(selectSql.toString());
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } catch (Exception exception) {
            throw exception;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns up to limit rows, taking the earliest created values first.
     */
    public final ArrayList<PP3GGeoStateDBEntity> loadOldest(int limit) {
        StringBuilder selectSql = new StringBuilder(selectAllSql())
                .append(" ORDER BY created ASC")
                .append(" LIMIT ").append(limit)
                .append(";");

        return readGeoStates(selectSql.toString());
    }

    /**
     * Builds the same comma-separated IN list as deleteByGeoIds; for [5] the filter is WHERE
     * geo_id IN(5).
     */
    public final ArrayList<PP3GGeoStateDBEntity> queryByGeoIds(ArrayList<Integer> geoIDList) {
        StringBuilder selectSql = new StringBuilder(selectAllSql());

        StringBuilder conditionInStatement = new StringBuilder();

        selectSql.append(" WHERE geo_id IN(");
        Iterator<Integer> iterator = geoIDList.iterator();
        while (iterator.hasNext()) {
            int geoID = iterator.next().intValue();
            if (0 < conditionInStatement.length()) {
                conditionInStatement.append(", ");
            }
            conditionInStatement.append(geoID);
        }
        selectSql.append(conditionInStatement);

        selectSql.append(");");

        return readGeoStates(selectSql.toString());
    }

    /**
     * Starts from geo_data rows linked to the tag through the link table and left-joins their
     * state, so a geo with no geo_state row still appears with null state and time fields; created
     * here comes from geo_data, not geo_state.
     */
    public final ArrayList<PP3GGeoStateDBEntity> queryByTagId(int tagID) {
        StringBuilder selectSql = new StringBuilder();

        selectSql.append("SELECT")
                .append(" GD.created")
                .append(", GD.geo_id")
                .append(", GS.geo_state")
                .append(", GS.geo_at_time")
                .append(", GS.geo_left_time")
                .append(", GS.geo_inside_time")
                .append(", GS.geo_regist_time")
                .append(", GS.geo_remove_time")
                .append(" FROM ")
                .append("geo_data AS GD")
                .append(" LEFT JOIN ")
                .append("geo_state AS GS ON GD.geo_id = GS.geo_id")
                .append(" WHERE ")
                .append("EXISTS (")
                .append("  SELECT *")
                .append(" FROM geo_tag_data_and_geo_data AS TG")
                .append(" WHERE GD.geo_id = TG.geo_id")
                .append(" AND TG.geo_tag_id = ")
                .append(tagID)
                .append(");");

        return readGeoStates(selectSql.toString());
    }

    // Runs a query and maps every row; an empty result gives an empty list.
    private ArrayList<PP3GGeoStateDBEntity> readGeoStates(String sql) {
        ArrayList<PP3GGeoStateDBEntity> geoStateDataList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = super.runRawQuery(sql);
            // moveToFirst is false for an empty result, so the method then returns the list still
            // empty.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    PP3GGeoStateDBEntity geoStateData = new PP3GGeoStateDBEntity();
                    // Columns are found by name, so any query passed in must select all eight of
                    // these column names.
                    geoStateData.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    geoStateData.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                    geoStateData.setGeoState(cursor.getString(cursor.getColumnIndex("geo_state")));
                    geoStateData.setGeoAtTime(cursor.getString(cursor.getColumnIndex("geo_at_time")));
                    geoStateData.setGeoLeftTime(cursor.getString(cursor.getColumnIndex("geo_left_time")));
                    geoStateData.setGeoInsideTime(cursor.getString(cursor.getColumnIndex("geo_inside_time")));
                    geoStateData.setGeoRegistTime(cursor.getString(cursor.getColumnIndex("geo_regist_time")));
                    geoStateData.setGeoRemoveTime(cursor.getString(cursor.getColumnIndex("geo_remove_time")));
                    geoStateDataList.add(geoStateData);
                    // The cursor is advanced only after a row is mapped, so the loop reads exactly
                    // count rows from the first one.
                    cursor.moveToNext();
                }
            }
        } catch (Exception exception) {
            throw exception;
        } finally {
            // The cursor is closed here even when mapping throws, and the exception still reaches
            // the caller.
            if (cursor != null) {
                cursor.close();
            }
        }

        return geoStateDataList;
    }

    /**
     * Compiles the SQL text, executes it, and closes the statement in finally whether or not
     * execution throws.
     */
    private void runStatement(String sql) {
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(sql);
            if (statement != null) {
                statement.execute();
            }
        } catch (Exception exception) {
            throw exception;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

}
