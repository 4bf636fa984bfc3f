/*
 * Reads rows of the geo_data_and_s3file table, which pair a geo_id with a geo_s3_file_path_id,
 * through the raw-query helpers inherited from TableDao. selectOldest returns up to a given number
 * of rows mapped to entities, earliest created first, and count returns how many rows the table
 * holds. Each method builds its SQL string, runs it, reads the cursor, and closes it whether
 * reading succeeds or throws.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataAndS3FileDBEntity;
import kotlin.jvm.internal.Intrinsics;

public final class GeoDataAndS3FileDao extends TableDao {
    public GeoDataAndS3FileDao(SQLiteDatabase db) {
        super(db, "geo_data_and_s3file");
        Intrinsics.checkNotNullParameter(db, "db");
    }

    public final ArrayList<PP3GGeoDataAndS3FileDBEntity> selectOldest(int limit) {
        // Builds, for example, SELECT * FROM geo_data_and_s3file ORDER BY created ASC LIMIT 5;
        // created is compared as stored text, and a limit of 0 yields an empty list.
        StringBuilder sql = new StringBuilder(selectAllSql()).append(" ORDER BY created ASC ").append(" LIMIT ").append(limit).append(";");
        ArrayList<PP3GGeoDataAndS3FileDBEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String string = sql.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            cursor = runRawQuery(string);
            // When the table is empty, moveToFirst is false and the empty list is returned.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                // A positioned cursor with no rows yields null rather than an empty list
                if (count == 0) {
                    cursor.close();
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    PP3GGeoDataAndS3FileDBEntity entity = new PP3GGeoDataAndS3FileDBEntity();
                    entity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    entity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    entity.setGeoS3FilePathID(cursor.getLong(cursor.getColumnIndex("geo_s3_file_path_id")));
                    entity.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                    result.add(entity);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable th) {
            // The cursor is closed before the exception is rethrown so a failed read does not
            // leave it open; on success it is closed after the try instead.
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return result;
    }

    public final int count() {
        StringBuilder sql = new StringBuilder(selectAllSql()).append(";");
        Cursor cursor = null;
        int i;
        try {
            String string = sql.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            cursor = runRawQuery(string);
            i = cursor.moveToFirst() ? cursor.getCount() : 0;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return i;
    }
}
