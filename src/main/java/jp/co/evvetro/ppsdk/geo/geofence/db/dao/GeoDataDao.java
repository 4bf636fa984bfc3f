/*
 * Reads geo_data rows, each holding a geo_id, its created time and its geo_data text, and maps
 * them to PP3GGeoDataDBEntity objects. Rows can be fetched oldest first, by a list of geo ids, by
 * the push id tied to their geo tags, or by the mesh codes of their linked S3 file paths, and
 * count reports the table size. Every query is a plain SQL string run through
 * TableDao.runRawQuery, and each select method copies the same three columns from every row and
 * closes the cursor whether reading succeeds or throws.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity;
import kotlin.jvm.internal.Intrinsics;

public final class GeoDataDao extends TableDao {
    public GeoDataDao(SQLiteDatabase db) {
        super(db, "geo_data");
        Intrinsics.checkNotNullParameter(db, "db");
    }

    public final ArrayList<PP3GGeoDataDBEntity> selectOldest(int limit) {
        // Builds SELECT * FROM geo_data ORDER BY created ASC LIMIT n; a limit of 0 returns no
        // rows, so the method then returns an empty list.
        StringBuilder sql = new StringBuilder(selectAllSql()).append(" ORDER BY created ASC ").append(" LIMIT ").append(limit).append(";");
        ArrayList<PP3GGeoDataDBEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String string = sql.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            cursor = runRawQuery(string);
            // No matching rows leaves moveToFirst false, which gives an empty list rather than
            // null.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                // A positioned cursor with no rows yields null rather than an empty list
                if (count == 0) {
                    cursor.close();
                    return null;
                }
                // The loop runs count times and advances after each row, so every row is read once
                // in query order.
                for (int i = 0; i < count; i++) {
                    PP3GGeoDataDBEntity entity = new PP3GGeoDataDBEntity();
                    entity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    entity.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                    entity.setGeoData(cursor.getString(cursor.getColumnIndex("geo_data")));
                    result.add(entity);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable th) {
            // The cursor is closed before rethrowing; on success it is closed after the try
            // instead.
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return result;
    }

    /**
     * Counts by fetching every row of the table and reading the cursor size, returning 0 when
     * there are none.
     */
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

    /**
     * Returns geo_data rows whose geo_id is in geoIDList; no ORDER BY is given, so SQLite decides
     * the row order.
     */
    public final ArrayList<PP3GGeoDataDBEntity> selectByGeoIds(ArrayList<Integer> geoIDList) {
        Intrinsics.checkNotNullParameter(geoIDList, "geoIDList");
        StringBuilder sql = new StringBuilder(selectAllSql());
        StringBuilder geoIDStringBuilder = new StringBuilder();
        StringBuilder append = sql.append(" WHERE geo_id IN(");
        Iterator<Integer> it = geoIDList.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Integer num = it.next();
            // A null element in geoIDList makes this check throw before any query runs.
            Intrinsics.checkNotNullExpressionValue(num, "next(...)");
            int geoID = num.intValue();
            // The separator goes only before the second and later ids, so [3, 7, 9] becomes 3, 7,
            // 9 inside the parentheses.
            if (geoIDStringBuilder.length() > 0) {
                geoIDStringBuilder.append(", ");
            }
            geoIDStringBuilder.append(geoID);
        }
        // An empty geoIDList produces IN(), which SQLite accepts as matching nothing, so the
        // result is an empty list; the ids are plain ints and need no quoting.
        StringBuilder letterBuild = append.append(geoIDStringBuilder).append(");");
        ArrayList<PP3GGeoDataDBEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String string = letterBuild.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            cursor = runRawQuery(string);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    PP3GGeoDataDBEntity entity = new PP3GGeoDataDBEntity();
                    entity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    entity.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                    entity.setGeoData(cursor.getString(cursor.getColumnIndex("geo_data")));
                    result.add(entity);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return result;
    }

    /**
     * Selects geo_data rows linked through geo_tag_data_and_geo_data to a geo tag whose
     * geo_tag_data_and_notice_data row has inside_push_id equal to pushId; because the links are
     * tested with EXISTS, a row tied to several such tags still appears only once.
     */
    public final ArrayList<PP3GGeoDataDBEntity> selectByPushId(int pushId) {
        StringBuilder letterBuild = new StringBuilder("SELECT GD.* FROM geo_data AS GD").append(" WHERE EXISTS (").append("  SELECT *").append("  FROM geo_tag_data_and_geo_data").append(" WHERE GD.geo_id = geo_tag_data_and_geo_data.geo_id").append(" AND EXISTS (").append("  SELECT *").append("  FROM geo_tag_data_and_notice_data AS TN").append(" WHERE geo_tag_data_and_geo_data.geo_tag_id = TN.geo_tag_id").append(" AND TN.inside_push_id = ").append(pushId).append(")").append(");");
        ArrayList<PP3GGeoDataDBEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String string = letterBuild.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            cursor = runRawQuery(string);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    PP3GGeoDataDBEntity entity = new PP3GGeoDataDBEntity();
                    entity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    entity.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                    entity.setGeoData(cursor.getString(cursor.getColumnIndex("geo_data")));
                    result.add(entity);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return result;
    }

    /**
     * Returns geo_data rows linked through geo_data_and_s3file to a geo_s3file_path row whose
     * geo_mesh is in meshList, ordered by ascending geo_id; minGeoId and limit are optional, and
     * each is left out of the SQL when it is null.
     */
    public final ArrayList<PP3GGeoDataDBEntity> selectByMeshes(ArrayList<String> meshList, Integer minGeoId, Integer limit) {
        Intrinsics.checkNotNullParameter(meshList, "meshList");
        StringBuilder letterBuild = new StringBuilder("SELECT GD.* FROM geo_data AS GD").append(" WHERE EXISTS (").append("  SELECT *").append("  FROM geo_data_and_s3file").append(" WHERE GD.geo_id = geo_data_and_s3file.geo_id").append(" AND EXISTS (").append("  SELECT *").append("  FROM geo_s3file_path AS GP").append(" WHERE GP._id = geo_data_and_s3file.").append("geo_s3_file_path_id").append(" AND GP.geo_mesh IN(");
        StringBuilder meshBuilder = new StringBuilder();
        Iterator<String> it = meshList.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            String str = it.next();
            Intrinsics.checkNotNullExpressionValue(str, "next(...)");
            String mesh = str;
            if (meshBuilder.length() > 0) {
                meshBuilder.append(", ");
            }
            // sqlEscapeString wraps each mesh in single quotes and doubles any quote inside it, so
            // mesh text cannot end the literal early.
            meshBuilder.append(DatabaseUtils.sqlEscapeString(mesh));
        }
        // An empty meshList leaves IN() empty, so no rows match and an empty list is returned.
        letterBuild.append(meshBuilder);
        // These close, in order, the IN list, the inner EXISTS and the outer EXISTS.
        letterBuild.append(")))");
        // Only rows strictly above minGeoId are kept, so passing the last geo_id of one batch with
        // the same limit fetches the next batch; for example, meshList [a, b], minGeoId 10 and
        // limit 50 end in IN('a', 'b'))) AND GD.geo_id > 10 ORDER BY GD.geo_id ASC LIMIT 50;
        if (minGeoId != null) {
            letterBuild.append(" AND GD.geo_id > ");
            letterBuild.append(minGeoId.intValue());
        }
        letterBuild.append(" ORDER BY ");
        letterBuild.append(" GD.geo_id ASC ");
        if (limit != null) {
            letterBuild.append(" LIMIT ");
            letterBuild.append(limit.intValue());
        }
        letterBuild.append(";");
        ArrayList<PP3GGeoDataDBEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String string = letterBuild.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            cursor = runRawQuery(string);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    PP3GGeoDataDBEntity entity = new PP3GGeoDataDBEntity();
                    entity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    entity.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                    entity.setGeoData(cursor.getString(cursor.getColumnIndex("geo_data")));
                    result.add(entity);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return result;
    }
}
