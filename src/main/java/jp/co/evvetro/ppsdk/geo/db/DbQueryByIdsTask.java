/*
 * Looks up geo data rows for a list of geo ids through GeoDataDao.selectByGeoIds, holding
 * GeoDBAccessor.LOCK. It returns null when no helper exists, an empty list for empty input, and
 * otherwise whatever the DAO returns.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoDataDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class DbQueryByIdsTask extends DbRetryOperation {
    public final GeoDBAccessor database;
    public final ArrayList ids;

    public DbQueryByIdsTask(GeoDBAccessor database, ArrayList ids) {
        super();
        this.database = database;
        this.ids = ids;
    }

    @Override
    public final Object execute() {
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
            if (helper == null) {
                return null;
            }
            try {
                // An empty id list returns a fresh empty ArrayList without opening a readable
                // database, but the finally block still closes the helper.
                if (ids.size() == 0) {
                    return new ArrayList<>();
                }
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                return new GeoDataDao(readableDatabase).selectByGeoIds(ids);
            } finally {
                // The close runs after the DAO result has been computed, so the returned list is
                // already built when the helper closes.
                helper.close();
            }
        }
    }
}
