/*
 * Reads the geo_tag_data table using SQL strings built on TableDao's base query and query helper.
 * It copies each row's created, geo_tag_id and geo_tag_name columns into PP3GGeoTagDataDBEntity
 * objects. getByGeoTagId returns one entity for an id, selectOldest returns the earliest rows up
 * to a limit, and count returns the row total. Each method closes its cursor in a finally block,
 * so early returns and exceptions release it too.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity;

public final class GeoTagDataDao extends TableDao {

    public GeoTagDataDao(SQLiteDatabase database) {
        super(database, "geo_tag_data");
    }

    // SELECT系メソッド

    //  IDが一致するレコードを取得
    public final PP3GGeoTagDataDBEntity getByGeoTagId(int geo_tag_id) {
        StringBuilder sql = new StringBuilder(selectAllSql());

        sql.append(" WHERE geo_tag_id = ").append(geo_tag_id)
                .append(";");

        // The entity is created before the query runs, so when no row matches, it is returned with
        // no fields set rather than null.
        PP3GGeoTagDataDBEntity entity  = new PP3GGeoTagDataDBEntity();

        Cursor cursor = null;
        try {
            cursor = runRawQuery(sql.toString());
            //レコードが存在するか判定
            if (cursor.moveToFirst() == false) {
                return(entity);
            }

            // レコード数を取得
            int rec = cursor.getCount();
            if(rec == 0) {
                return(null);
            }

            // Every matching row is written into this same entity. If several rows share one
            // geo_tag_id, the last row read supplies the values returned.
            for (int i = 0; i < rec; i++) {
                entity.setCreated( cursor.getString(cursor.getColumnIndex("created")) );
                entity.setGeoTagID( cursor.getInt(cursor.getColumnIndex("geo_tag_id")) );
                entity.setGeoTagName( cursor.getString(cursor.getColumnIndex("geo_tag_name")) );
                cursor.moveToNext();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * Returns up to recordLimit rows in ascending created order, each in a new entity. An empty
     * table gives an empty list.
     */
    public final ArrayList<PP3GGeoTagDataDBEntity> selectOldest(int recordLimit) {
        // 日時が一番古いレコードを複数取得
        StringBuilder sql = new StringBuilder(selectAllSql())
                .append(" ORDER BY created ASC ")
                .append(" LIMIT ").append(recordLimit)
                .append(";");

        ArrayList<PP3GGeoTagDataDBEntity> entities = new ArrayList<>();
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
                PP3GGeoTagDataDBEntity entity = new PP3GGeoTagDataDBEntity();
                entity.setCreated( cursor.getString(cursor.getColumnIndex("created")) );
                entity.setGeoTagID( cursor.getInt(cursor.getColumnIndex("geo_tag_id")) );
                entity.setGeoTagName( cursor.getString(cursor.getColumnIndex("geo_tag_name")) );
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

    // 特殊なメソッド

    public final int count() {
        StringBuilder sql = new StringBuilder(selectAllSql()).append(";");
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = runRawQuery(sql.toString());
            // Counting fetches every row and reads getCount, so its cost grows with the table. An
            // empty table leaves count at 0 because moveToFirst returns false.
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
