/*
 * Counts the rows of one named table under GeoDBAccessor.LOCK by choosing the DAO that matches the
 * table name and calling its count method. It returns that count, or null when the name is not
 * listed or no database helper is available.
 */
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

public final class TableRowCountQuery extends DbRetryOperation {
    public final GeoDBAccessor database;
    public final String tableName;

    public TableRowCountQuery(GeoDBAccessor database, String tableName) {
        super();
        this.database = database;
        this.tableName = tableName;
    }

    @Override
    public final Object execute() {
        synchronized (GeoDBAccessor.LOCK) {
            // The helper is typed as GeoDatabaseHelper here, but it is used only to open a
            // readable database and to close it.
            GeoDatabaseHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
            if (helper == null) {
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                // The match is an exact, case-sensitive string comparison. For example, "geo_data"
                // selects GeoDataDao, while "GEO_DATA" falls through to the default case.
                switch (tableName) {
                    case "geo_tag_data":
                        return new GeoTagDataDao(readableDatabase).count();
                    case "geo_s3file_path":
                        return new GeoS3FilePathDao(readableDatabase).count();
                    case "geo_data_and_s3file":
                        return new GeoDataAndS3FileDao(readableDatabase).count();
                    case "geo_tag_data_and_notice_data":
                        return new GeoTagDataAndNoticeDataDao(readableDatabase).count();
                    case "geo_state":
                        return new GeoStateDao(readableDatabase).count();
                    case "geo_tag_data_and_geo_data":
                        return new GeoTagDataAndGeoDataDao(readableDatabase).count();
                    case "geo_data":
                        return new GeoDataDao(readableDatabase).count();
                    // An unrecognized name still opens and closes the database, then returns null.
                    default:
                        return null;
                }
            } finally {
                // The count is computed before this close runs, so the returned value stays valid.
                helper.close();
            }
        }
    }
}
