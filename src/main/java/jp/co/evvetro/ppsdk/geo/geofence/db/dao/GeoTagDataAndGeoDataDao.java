/*
 * Reads and updates the geo_tag_data_and_geo_data table, which links geo ids to tag ids. Queries
 * are built as SQL text, and readEntities maps each row into a PP3GGeoTagDataAndGeoDataDBEntity.
 * updateCreated refreshes a link's created time to the current UTC time, and loadOldest returns
 * links ordered by that time, oldest first.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndGeoDataDBEntity;

public final class GeoTagDataAndGeoDataDao extends TableDao {

    public GeoTagDataAndGeoDataDao(SQLiteDatabase db) {
        super(db, "geo_tag_data_and_geo_data");
    }

    /*
    * テーブルカウント
    *
    */
    public final int count() {
        // Counts rows by selecting the whole table and taking the cursor size; an empty table
        // gives 0.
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

    public final void updateCreated(int geoId, int tagId) {
        // The current time is formatted in UTC as year/month/day hour:minute:second.millis, a
        // fixed-width layout whose text order matches time order, which loadOldest relies on.
        DateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String createdStr = utcFormat.format(new Date());

        // The timestamp is quoted with sqlEscapeString, while both ids are ints appended as
        // digits, so only the pair matching both geo_tag_id and geo_id is touched.
        StringBuilder selectSql = new StringBuilder("UPDATE " + tableName)
                .append(" SET created = ").append(DatabaseUtils.sqlEscapeString(createdStr))
                .append(" WHERE geo_tag_id = ").append(tagId)
                .append(" AND geo_id = ").append(geoId)
                .append(";");

        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(selectSql.toString());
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

    public final ArrayList<PP3GGeoTagDataAndGeoDataDBEntity> queryByGeoId(int geoId, Integer tagId) {
        StringBuilder selectSql = new StringBuilder(selectAllSql());

        selectSql.append(" WHERE geo_id = ")
                .append(geoId);

        // A null tagId drops the tag filter and returns every link for the geo id; a value narrows
        // the result to that one pairing.
        if (tagId != null) {
            selectSql.append(" AND geo_tag_id = ")
                    .append(tagId.intValue());
        }

        selectSql.append(";");

        return readEntities(selectSql.toString());
    }

    /**
     * Returns up to limit links, taking the earliest created values first.
     */
    public final ArrayList<PP3GGeoTagDataAndGeoDataDBEntity> loadOldest(int limit) {
        StringBuilder selectSql = new StringBuilder(selectAllSql())
                .append(" ORDER BY created ASC ")
                .append(" LIMIT ").append(limit)
                .append(";");

        return readEntities(selectSql.toString());
    }

    // Runs a query and maps every row; an empty result gives an empty list.
    private ArrayList<PP3GGeoTagDataAndGeoDataDBEntity> readEntities(String sql) {
        ArrayList<PP3GGeoTagDataAndGeoDataDBEntity> geoTagDataAndGeoDataList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = super.runRawQuery(sql);
            // An empty result fails moveToFirst, so the method returns the list still empty.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    PP3GGeoTagDataAndGeoDataDBEntity geoStateData = new PP3GGeoTagDataAndGeoDataDBEntity();
                    // Columns are read by name, so each query passed in must select _id, created,
                    // geo_tag_id and geo_id.
                    geoStateData.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    geoStateData.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    geoStateData.setGeoTagID(cursor.getInt(cursor.getColumnIndex("geo_tag_id")));
                    geoStateData.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                    geoTagDataAndGeoDataList.add(geoStateData);
                    // The cursor is advanced after each row is mapped, so count iterations read
                    // every row once.
                    cursor.moveToNext();
                }
            }
        } catch (Exception exception) {
            throw exception;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return geoTagDataAndGeoDataList;
    }

}
