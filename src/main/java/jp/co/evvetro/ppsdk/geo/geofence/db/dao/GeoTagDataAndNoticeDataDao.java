/*
 * Reads and updates rows of the geo_tag_data_and_notice_data table using SQL strings built on
 * TableDao's base query and helpers. The two query methods add a WHERE clause or an ORDER BY/LIMIT
 * clause, run the query, and copy each cursor row's six columns into a new entity. updateCreated
 * stamps matching rows with the current UTC time, and count returns the number of rows. Every
 * method closes its cursor or statement in a finally block, so early returns and exceptions
 * release it too.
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

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndNoticeDataDBEntity;

public final class GeoTagDataAndNoticeDataDao extends TableDao {

    public GeoTagDataAndNoticeDataDao(SQLiteDatabase database) {
        super(database, "geo_tag_data_and_notice_data");
    }

    // SELECT系メソッド

    //  IDが一致するレコードを取得
    public final ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity> queryByGeoTagId(
            int geo_tag_id,
            Integer notice_id,
            Integer inside_push_id
    ) {
        StringBuilder sql = new StringBuilder(selectAllSql());

        // The ids are plain ints appended as digits. A null notice_id or inside_push_id drops that
        // condition, so queryByGeoTagId(5, null, 3) builds WHERE geo_tag_id = 5 AND inside_push_id
        // = 3 and matches any notice_id.
        sql.append(" WHERE geo_tag_id = ").append(geo_tag_id);
        if (notice_id != null) {
            sql.append(" AND notice_id = ").append(notice_id);
        }
        if (inside_push_id != null) {
            sql.append(" AND inside_push_id = ").append(inside_push_id);
        }

        sql.append(";");

        ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity> entities = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = runRawQuery(sql.toString());
            //レコードが存在するか判定
            if (cursor.moveToFirst() == false) {
                // When no row matches, an empty list is returned, not null, and the finally block
                // still closes the cursor.
                return(entities);
            }

            // レコード数を取得
            int rec = cursor.getCount();
            if(rec == 0) {
                return(null);
            }

            // moveToFirst has already placed the cursor on the first row, so each pass reads the
            // current row and then advances. Bounding the loop by getCount keeps it from reading
            // past the last row.
            for (int i = 0; i < rec; i++) {
                PP3GGeoTagDataAndNoticeDataDBEntity entity = new PP3GGeoTagDataAndNoticeDataDBEntity();
                // Columns are looked up by name on every row, so the entity fields follow the
                // table's column names rather than their positions.
                entity.setId( cursor.getLong(cursor.getColumnIndex("_id")) );
                entity.setCreated( cursor.getString(cursor.getColumnIndex("created")) );
                entity.setGeoTagID( cursor.getInt(cursor.getColumnIndex("geo_tag_id")) );
                entity.setNoticeID( cursor.getInt(cursor.getColumnIndex("notice_id")) );
                entity.setEvent( cursor.getString(cursor.getColumnIndex("event")) );
                entity.setInsidePushID( cursor.getInt(cursor.getColumnIndex("inside_push_id")) );
                entities.add(entity);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Exceptions reach the caller unchanged; the only added behaviour is closing the
            // cursor in finally.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entities;
    }

    /**
     * Returns up to recordLimit rows in ascending created order, earliest first. With recordLimit
     * 3 and ten rows, the list holds the three rows with the smallest created text.
     */
    public final ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity> selectOldest(int recordLimit) {
        // 日時が一番古いレコードを複数取得
        StringBuilder sql = new StringBuilder(selectAllSql())
                .append(" ORDER BY created ASC ")
                .append(" LIMIT ").append(recordLimit)
                .append(";");

        ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity> entities = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = runRawQuery(sql.toString());
            if (!cursor.moveToFirst()) {
                return(entities);
            }
            int rec = cursor.getCount();
            if(rec == 0) {
                return(null);
            }

            for (int i = 0; i < rec; i++) {
                PP3GGeoTagDataAndNoticeDataDBEntity entity = new PP3GGeoTagDataAndNoticeDataDBEntity();
                entity.setId( cursor.getLong(cursor.getColumnIndex("_id")) );
                entity.setCreated( cursor.getString(cursor.getColumnIndex("created")) );
                entity.setGeoTagID( cursor.getInt(cursor.getColumnIndex("geo_tag_id")) );
                entity.setNoticeID( cursor.getInt(cursor.getColumnIndex("notice_id")) );
                entity.setEvent( cursor.getString(cursor.getColumnIndex("event")) );
                entity.setInsidePushID( cursor.getInt(cursor.getColumnIndex("inside_push_id")) );
                entities.add(entity);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entities;
    }

    // UPDATE系メソッド

    // createdを変更
    public final void updateCreated(
            int geo_tag_id,
            int notice_id,
            Integer inside_push_id
    ) {
        SQLiteStatement statement = null;

        // 日付を取得
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        // Formatting in UTC with Locale.US keeps the text independent of the device's zone and
        // locale. Its fixed-width, zero-padded fields sort as text in time order, so ORDER BY
        // created ASC in selectOldest puts the earliest stamps first.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateString = simpleDateFormat.format(new Date());

        // SQL文の用意
        StringBuilder sql = new StringBuilder("UPDATE " + tableName);
        // Only the timestamp is text, so it alone is quoted and escaped by sqlEscapeString. Every
        // row matching both geo_tag_id and notice_id is stamped, narrowed by inside_push_id only
        // when that argument is non-null.
        sql.append(" SET created = ").append(DatabaseUtils.sqlEscapeString(currentDateString))
                .append(" WHERE geo_tag_id = ").append(geo_tag_id)
                .append(" AND notice_id = ").append(notice_id);

        if (inside_push_id != null) {
            sql.append(" AND inside_push_id = ").append(inside_push_id);
        }

        sql.append(";");

        try {
            statement = database.compileStatement(sql.toString());
            if (statement != null) {
                // execute returns nothing, so an UPDATE that matches zero rows completes without
                // any signal to the caller.
                statement.execute();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    // 特殊なメソッド

    public final int count() {
        StringBuilder sql = new StringBuilder(selectAllSql()).append(";");
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = runRawQuery(sql.toString());
            // The count comes from fetching every row and reading getCount, so its cost grows with
            // the table. An empty table leaves count at 0 because moveToFirst returns false.
            if (cursor.moveToFirst()) {
                //レコードが一件以上あればこちら

                count = cursor.getCount();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

}
