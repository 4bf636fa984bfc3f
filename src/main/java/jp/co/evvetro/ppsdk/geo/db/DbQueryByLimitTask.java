/*
 * Reads geo data through GeoDataDao.selectByPushId, passing the stored int limit, inside
 * GeoDBAccessor.LOCK. It returns the DAO result unchanged, or null when no database helper is
 * available.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoDataDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class DbQueryByLimitTask extends DbRetryOperation {
    public final GeoDBAccessor database;
    /**
     * This value is passed straight to selectByPushId; nothing here checks its range.
     */
    public final int limit;

    @Override
    public final Object execute() {
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
            if (helper == null) {
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                // The helper is closed after this value is computed, so a DAO exception still
                // closes the helper before it propagates.
                return new GeoDataDao(readableDatabase).selectByPushId(limit);
            } finally {
                helper.close();
            }
        }
    }

    public DbQueryByLimitTask(GeoDBAccessor database, int limit) {
        super();
        this.database = database;
        this.limit = limit;
    }
}
