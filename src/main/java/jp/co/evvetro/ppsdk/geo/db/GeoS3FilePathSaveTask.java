/*
 * Saves one S3 file path entity into the geo_s3file_path table as a retryable operation and
 * reports success as a Boolean. Under GeoDBAccessor.LOCK it gets a helper, opens a writable
 * database and looks up the stored row by the entity's path. It then updates or inserts, and the
 * helper is closed in finally on every path. False covers a missing helper, no stored row, or a
 * write call returning -1.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoS3FilePathDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.TimestampUtils;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class GeoS3FilePathSaveTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final PP3GGeoS3FilePathDBEntity entity;

    public GeoS3FilePathSaveTask(GeoDBAccessor manager, PP3GGeoS3FilePathDBEntity entity) {
        this.manager = manager;
        this.entity = entity;
    }

    @Override
    public final Object execute() {
        GeoDBAccessor geoDBAccessor = this.manager;
        PP3GGeoS3FilePathDBEntity filePathEntity = this.entity;
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                return Boolean.FALSE;
            }
            try {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                PP3GGeoS3FilePathDBEntity stored = new GeoS3FilePathDao(writableDatabase).findByPath(filePathEntity.getGeoS3FilePath());
                // When the lookup finds nothing, the task returns false without writing, so
                // neither the update nor the insert below runs.
                if (stored == null) {
                    return Boolean.FALSE;
                }
                // A stored row with a creation time is updated, otherwise the entity is inserted.
                if (stored.getCreated() != null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("geo_s3_file_path", filePathEntity.getGeoS3FilePath());
                    contentValues.put("last_update_time", filePathEntity.getLastUpdateTime());
                    contentValues.put("geo_mesh", filePathEntity.getGeoMesh());
                    // The boolean flag is stored as an integer, 1 for true and 0 for false.
                    contentValues.put("update_flag", Integer.valueOf(filePathEntity.getUpdateFlag() ? 1 : 0));
                    String[] whereArgs = {filePathEntity.getGeoS3FilePath()};
                    // The created column is reset to the current UTC timestamp on update as well,
                    // so after an update it holds the time of this save rather than the time of
                    // the first insert.
                    contentValues.put("created", TimestampUtils.currentUtcTimestamp());
                    // The where clause matches on the path, so every row sharing this path
                    // receives the same values.
                    if (writableDatabase.update("geo_s3file_path", contentValues, "geo_s3_file_path = ? ", whereArgs) == -1) {
                        return Boolean.FALSE;
                    }
                    return Boolean.TRUE;
                }
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("geo_s3_file_path", filePathEntity.getGeoS3FilePath());
                contentValues2.put("last_update_time", filePathEntity.getLastUpdateTime());
                contentValues2.put("geo_mesh", filePathEntity.getGeoMesh());
                contentValues2.put("update_flag", Integer.valueOf(filePathEntity.getUpdateFlag() ? 1 : 0));
                contentValues2.put("created", TimestampUtils.currentUtcTimestamp());
                // SQLiteDatabase.insert returns -1 on failure, which maps to false; any other row
                // id counts as success.
                if (writableDatabase.insert("geo_s3file_path", null, contentValues2) == -1) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            } finally {
                helper.close();
            }
        }
    }
}
