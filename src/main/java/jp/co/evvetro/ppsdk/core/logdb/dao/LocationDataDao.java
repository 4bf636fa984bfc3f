/*
 * Reads the _loc_data column of location_data rows, newest _created first, up to a given count. It
 * builds the SQL from TableDao.selectAllQuery and runs it through TableDao.query.
 */
package jp.co.evvetro.ppsdk.core.logdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * LocationData に対するアクセッサーです。
 */
public final class LocationDataDao extends TableDao {

    /**
     * LocationData に対するアクセッサーを初期化します。
     *
     * @param db SQLite データベース
     */
    public LocationDataDao(SQLiteDatabase db) {
        super(db, "location_data");
    }

    /**
     * 最新の位置情報を指定された件数だけ取得します。
     *
     * @return 取得データ
     */
    public final ArrayList<String> selectLatest(int limit) {

        StringBuilder sb = new StringBuilder(selectAllQuery());
        // With limit 10000 the text becomes SELECT * FROM location_data ORDER BY _created DESC
        // LIMIT 10000; and limit is appended as a number.
        sb.append(" ORDER BY _created DESC LIMIT ").append(limit).append(";");

        ArrayList<String> entityList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(sb.toString());
            // moveToFirst is false for an empty result, so the loop is skipped and an empty list
            // is returned.
            if (cursor.moveToFirst()) {
                int ix = cursor.getCount();
                if (ix == 0) {
                    return entityList;
                }
                for (int i = 0; i < ix; i++) {
                    String data = cursor.getString(cursor.getColumnIndex("_loc_data"));
                    entityList.add(data);

                    // Advancing after each add keeps the cursor on row i, and the loop runs
                    // exactly getCount times.
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entityList;
    }
}
