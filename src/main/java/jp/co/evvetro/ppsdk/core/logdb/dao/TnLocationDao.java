package jp.co.evvetro.ppsdk.core.logdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity;

import kotlin.math.MathKt;

/**
 * TnLocation に対するアクセッサーです。
 */
public final class TnLocationDao extends TableDao {

    /**
     * TnLocation に対するアクセッサーを初期化します。
     *
     * @param db SQLite データベース
     */
    public TnLocationDao(SQLiteDatabase db) {
        super(db, "tn_location");
    }

    /**
     * 最新の位置情報を指定された件数だけ取得します。
     *
     * @return 取得データ
     */
    public final ArrayList<PP3CLocationDBEntity> selectLatest(int limit) {

        StringBuilder sb = new StringBuilder(selectAllQuery());
        // This orders by created newest first, e.g. "SELECT * FROM tn_location ORDER BY created
        // DESC LIMIT 10000;".
        sb.append(" ORDER BY created DESC LIMIT ").append(limit).append(";");

        ArrayList<PP3CLocationDBEntity> entityList = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = query(sb.toString());
            if (cursor.moveToFirst()) {
                int ix = cursor.getCount();
                if (ix == 0) {
                    return entityList;
                }
                for (int i = 0; i < ix; i++) {
                    PP3CLocationDBEntity dbEntity = new PP3CLocationDBEntity();
                    // Every entity from this table is tagged with source "vl".
                    dbEntity.setSource("vl");
                    // Scaling by 1E07, rounding it with roundToLong, then dividing back
                    // rounds to seven decimal places, e.g. 35.123456789 becomes
                    // 351234567.89 before rounding.
                    dbEntity.setLat(MathKt.roundToLong(cursor.getDouble(cursor.getColumnIndex("latitude")) * 1E07) / 1E07);
                    dbEntity.setLon(MathKt.roundToLong(cursor.getDouble(cursor.getColumnIndex("longitude")) * 1E07) / 1E07);
                    // Accuracy is read as a double, narrowed to float and scaled by 100, so
                    // roundToInt rounds at two decimal places.
                    dbEntity.setHorAc(MathKt.roundToInt((float) cursor.getDouble(cursor.getColumnIndex("accuracy")) * 100.0F) / 100.0F);
                    // The created column is read as a long, unlike the string timestamps used in
                    // the log table.
                    dbEntity.setLocationTime(cursor.getLong(cursor.getColumnIndex("created")));
                    entityList.add(dbEntity);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The cursor is closed even when mapping throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return entityList;
    }
}
