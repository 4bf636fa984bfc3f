package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoDataAndS3FileDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoDataDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoS3FilePathDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataAndGeoDataDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataAndNoticeDataDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

/**
 * Reads up to limit rows of one named geo table, oldest created first, as a list of that table's
 * entity. The result is null when the name is unknown or no helper is available.
 */
public final class GetGeoDataListTask extends DbRetryOperation {
    public final GeoDBAccessor database;
    public final String tableName;
    public final int limit;

    public GetGeoDataListTask(GeoDBAccessor database, String tableName, int limit) {
        super();
        this.database = database;
        this.tableName = tableName;
        this.limit = limit;
    }

    @Override
    public final Object execute() {
        synchronized (GeoDBAccessor.LOCK) {
            GeoDatabaseHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
            if (helper == null) {
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                // Same table names as TableRowCountQuery, matched case sensitively.
                switch (tableName) {
                    case "geo_tag_data":
                        return new GeoTagDataDao(readableDatabase).selectOldest(limit);
                    case "geo_s3file_path":
                        return new GeoS3FilePathDao(readableDatabase).findOldest(limit);
                    case "geo_data_and_s3file":
                        return new GeoDataAndS3FileDao(readableDatabase).selectOldest(limit);
                    case "geo_tag_data_and_notice_data":
                        return new GeoTagDataAndNoticeDataDao(readableDatabase).selectOldest(limit);
                    case "geo_state":
                        return new GeoStateDao(readableDatabase).loadOldest(limit);
                    case "geo_tag_data_and_geo_data":
                        return new GeoTagDataAndGeoDataDao(readableDatabase).loadOldest(limit);
                    case "geo_data":
                        return new GeoDataDao(readableDatabase).selectOldest(limit);
                    default:
                        return null;
                }
            } finally {
                helper.close();
            }
        }
    }
}
