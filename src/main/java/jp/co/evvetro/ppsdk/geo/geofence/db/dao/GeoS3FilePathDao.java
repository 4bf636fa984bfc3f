/*
 * Reads rows of the geo_s3file_path table into PP3GGeoS3FilePathDBEntity objects. Each finder
 * builds a SELECT on top of selectAllSql() from TableDao, runs it, copies the six columns (_id,
 * created, geo_s3_file_path, last_update_time, geo_mesh, update_flag) into entities, and closes
 * the cursor in a finally block. findAfterPath and findOldest return pages capped by a limit,
 * ordered by path or by creation text. A caller can page through paths in order by passing the
 * last path it received to findAfterPath. The two path lookups return a single entity,
 * findByMeshList filters by mesh codes and flag, and count counts every row.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity;

public final class GeoS3FilePathDao extends TableDao{

    public GeoS3FilePathDao(SQLiteDatabase db)
    {
        // Gives TableDao the table name geo_s3file_path for this DAO.
        super(db, "geo_s3file_path");
    }

    public final ArrayList<PP3GGeoS3FilePathDBEntity> findAfterPath(String geoS3FilePath, int limit)
    {
        // A null path becomes the empty string, so the filter then matches every row with a
        // non-empty path; rows whose path is NULL never match. The comparison is text order, so
        // after "a/2" the next page starts at "a/3", while "a/10" sorts before "a/2" and is
        // skipped. sqlEscapeString quotes the value and doubles any single quote.
        StringBuilder query = new StringBuilder(selectAllSql()).append(" WHERE geo_s3_file_path > ").append(DatabaseUtils.sqlEscapeString(geoS3FilePath != null ? geoS3FilePath : "")).append(" ORDER BY geo_s3_file_path ASC ").append(" LIMIT ").append(limit).append(";");
        ArrayList<PP3GGeoS3FilePathDBEntity> rs = new ArrayList<PP3GGeoS3FilePathDBEntity>();
        Cursor cursor = null;
        try{
            String sql = query.toString();
            cursor = runRawQuery(sql);
            // When no row matches, moveToFirst fails and the empty list created above is returned
            // rather than null.
            if (cursor.moveToFirst())
            {
                int rowCount = cursor.getCount();
                if(rowCount == 0){
                    return null;
                }
                // Walks exactly getCount rows from the first, advancing once per entity, so the
                // result size is at most limit.
                for (int i = 0; i < rowCount ; i++)
                {
                    PP3GGeoS3FilePathDBEntity data = new PP3GGeoS3FilePathDBEntity();
                    data.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    data.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    data.setGeoS3FilePath(cursor.getString(cursor.getColumnIndex("geo_s3_file_path")));
                    data.setLastUpdateTime(cursor.getString(cursor.getColumnIndex("last_update_time")));
                    data.setGeoMesh(cursor.getString(cursor.getColumnIndex("geo_mesh")));
                    // Only the stored integer 1 maps to true; 0, 2 or any other value maps to
                    // false.
                    data.setUpdateFlag(cursor.getInt(cursor.getColumnIndex("update_flag")) == 1);
                    rs.add(data);
                    cursor.moveToNext();
                }
            }
        }catch(Exception e){
            throw e;
        }finally{
            // Runs on both the return path and the exception path, so the cursor is released even
            // when reading a column throws.
            if(cursor != null){
                cursor.close();
            }
        }
        return rs;
    }


    /**
     * Returns a new, empty entity rather than null when no row matches the path. If several rows
     * share the path, each loop pass overwrites the same entity, so the last row read wins.
     */
    public final PP3GGeoS3FilePathDBEntity findByPath(String geoS3FilePath)
    {
        // The path goes into the SQL as an escaped, quoted literal, with no bound parameter.
        StringBuilder query = new StringBuilder(selectAllSql()).append(" WHERE geo_s3_file_path = ").append(DatabaseUtils.sqlEscapeString(geoS3FilePath)).append(";");
        PP3GGeoS3FilePathDBEntity rs = new PP3GGeoS3FilePathDBEntity();
        Cursor cursor = null;
        try
        {
            String sql = query.toString();
            cursor = runRawQuery(sql);
            if (cursor.moveToFirst())
            {
                int rowCount = cursor.getCount();
                if(rowCount == 0){
                    return null;
                }
                for (int i = 0; i < rowCount; i++)
                {
                    rs.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    rs.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    rs.setGeoS3FilePath(cursor.getString(cursor.getColumnIndex("geo_s3_file_path")));
                    rs.setLastUpdateTime(cursor.getString(cursor.getColumnIndex("last_update_time")));
                    rs.setGeoMesh(cursor.getString(cursor.getColumnIndex("geo_mesh")));
                    rs.setUpdateFlag(cursor.getInt(cursor.getColumnIndex("update_flag")) == 1); // 0/1 -> Boolean
                    cursor.moveToNext();
                }
            }
        }catch(Exception e){
            throw e;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return rs;
    }


    /**
     * Returns the first row whose geo_s3_file_path equals the path, or null when the path is not
     * stored.
     */
    public final PP3GGeoS3FilePathDBEntity findByGeoS3FilePath(String geoS3FilePath)
    {
        String sql = selectAllSql() + " WHERE geo_s3_file_path = ?;";
        Cursor cursor = null;
        try
        {
            // Queries database directly with a bound argument instead of concatenating the path,
            // so quotes in the path need no escaping.
            cursor = database.rawQuery(sql, new String[]{geoS3FilePath});
            // An empty result returns null here, unlike findByPath, and only the first row is read
            // when several match.
            if (!cursor.moveToFirst())
            {
                return null;
            }
            PP3GGeoS3FilePathDBEntity rs = new PP3GGeoS3FilePathDBEntity();
            rs.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            rs.setCreated(cursor.getString(cursor.getColumnIndex("created")));
            rs.setGeoS3FilePath(cursor.getString(cursor.getColumnIndex("geo_s3_file_path")));
            rs.setLastUpdateTime(cursor.getString(cursor.getColumnIndex("last_update_time")));
            rs.setGeoMesh(cursor.getString(cursor.getColumnIndex("geo_mesh")));
            rs.setUpdateFlag(cursor.getInt(cursor.getColumnIndex("update_flag")) == 1);
            return rs;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * meshList must not be null, because its iterator is taken unconditionally. updateFlag is
     * compared as a raw integer, for example 1 for rows stored with the flag set.
     */
    public final ArrayList<PP3GGeoS3FilePathDBEntity> findByMeshList(ArrayList<String> meshList, int updateFlag) {
        StringBuilder query = new StringBuilder(selectAllSql());

        StringBuilder meshListStr = new StringBuilder();
        query.append(" WHERE update_flag = ");
        query.append(updateFlag);
        query.append(" AND geo_mesh IN(");
        // Builds a comma-separated list of escaped literals. For example, ["5339", "O'X"] becomes
        // IN('5339', 'O''X').
        for (Iterator iterator = meshList.iterator(); iterator.hasNext();) {
            String mesh = (String)iterator.next();

            if (meshListStr.length() > 0) {
                meshListStr.append(", ");
            }
            meshListStr.append(DatabaseUtils.sqlEscapeString(mesh));
        }
        query.append(meshListStr);
        query.append(");");
        Cursor cursor = null;
        try
        {
            String sql = query.toString();
            cursor = runRawQuery(sql);
            ArrayList<PP3GGeoS3FilePathDBEntity> rs;
            // The do-while reads the first row before it calls moveToNext, so each matching row is
            // added exactly once.
            if (cursor.moveToFirst())
            {
                rs = new ArrayList<>();
                do
                {
                    PP3GGeoS3FilePathDBEntity data = new PP3GGeoS3FilePathDBEntity();
                    data.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    data.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    data.setGeoS3FilePath(cursor.getString(cursor.getColumnIndex("geo_s3_file_path")));
                    data.setLastUpdateTime(cursor.getString(cursor.getColumnIndex("last_update_time")));
                    data.setGeoMesh(cursor.getString(cursor.getColumnIndex("geo_mesh")));
                    data.setUpdateFlag(cursor.getInt(cursor.getColumnIndex("update_flag")) == 1); // 0/1 -> Boolean
                    rs.add(data);
                } while (cursor.moveToNext());
            }
            else
            {
                // No match yields an empty list, never null.
                rs = new ArrayList<>();
            }
            return rs;
        }catch(Exception e){
            throw e;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }



    public final ArrayList<PP3GGeoS3FilePathDBEntity> findOldest(int limit)
    {
        // Orders by the created column as stored. "Oldest" therefore holds only if that text sorts
        // in time order.
        StringBuilder query = new StringBuilder(selectAllSql())
                .append(" ORDER BY created ASC ")
                .append(" LIMIT ").append(limit).append(";");

        ArrayList<PP3GGeoS3FilePathDBEntity> rs = new ArrayList<PP3GGeoS3FilePathDBEntity>();
        Cursor cursor = null;
        try
        {
            String sql = query.toString();

            cursor = runRawQuery(sql);

            // As in findAfterPath, an empty table yields the empty list created above.
            if (cursor.moveToFirst())
            {
                int rowCount = cursor.getCount();
                if(rowCount == 0){
                    return null;
                }

                for(int i = 0; i < rowCount; i++)
                {
                    PP3GGeoS3FilePathDBEntity data = new PP3GGeoS3FilePathDBEntity();
                    data.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    data.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    data.setGeoS3FilePath(cursor.getString(cursor.getColumnIndex("geo_s3_file_path")));
                    data.setLastUpdateTime(cursor.getString(cursor.getColumnIndex("last_update_time")));
                    data.setGeoMesh(cursor.getString(cursor.getColumnIndex("geo_mesh")));
                    data.setUpdateFlag(cursor.getInt(cursor.getColumnIndex("update_flag")) == 1);
                    rs.add(data);
                    cursor.moveToNext();
                }
            }
        }catch(Exception e){
            throw e;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        return rs;
    }
    public final int count() {
        // Fetches every row and counts them through the cursor, so the cost grows with the table
        // size rather than using COUNT(*).
        StringBuilder query = new StringBuilder(selectAllSql()).append(";");
        Cursor rs = null;
        try {
            String sql = query.toString();
            rs = runRawQuery(sql);
            int count = 0;
            // An empty table fails moveToFirst and leaves the count at 0.
            if (rs.moveToFirst())
            {
                count = rs.getCount();
            }
            return count;
        }catch(Exception e){
            throw e;
        }finally{
            if(rs != null){
                rs.close();
            }
        }
    }
}
