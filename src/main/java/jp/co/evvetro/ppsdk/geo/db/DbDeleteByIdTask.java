/*
 * Deletes geo state rows for one key by calling GeoStateDao.deleteCreatedBefore on a writable
 * database, under the shared GeoDBAccessor.LOCK. It returns Boolean.TRUE once the DAO call
 * finishes and Boolean.FALSE when no database helper can be obtained.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class DbDeleteByIdTask extends DbRetryOperation {
    public final GeoDBAccessor database;
    public final String key;

    public DbDeleteByIdTask(GeoDBAccessor database, String key) {
        super();
        this.database = database;
        this.key = key;
    }

    @Override
    public final Object execute() {
        // The lock makes this open, delete and close sequence wait for any other code that
        // synchronizes on GeoDBAccessor.LOCK.
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
            if (helper == null) {
                return Boolean.FALSE;
            }
            try {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                new GeoStateDao(writableDatabase).deleteCreatedBefore(key);
            } finally {
                helper.close();
            }
            // If the DAO throws, this return is skipped; the helper is still closed, and the
            // exception reaches executeWithRetry.
            return Boolean.TRUE;
        }
    }
}
