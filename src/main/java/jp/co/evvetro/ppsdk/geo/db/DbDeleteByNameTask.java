/*
 * Removes geo state rows for a name by passing it to GeoStateDao.deleteLeftBefore on a writable
 * database, holding GeoDBAccessor.LOCK for the whole call. A missing helper yields Boolean.FALSE,
 * and a finished delete yields Boolean.TRUE.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class DbDeleteByNameTask extends DbRetryOperation {
    public final GeoDBAccessor database;
    public final String name;

    public DbDeleteByNameTask(GeoDBAccessor database, String name) {
        super();
        this.database = database;
        this.name = name;
    }

    @Override
    public final Object execute() {
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
            if (helper == null) {
                return Boolean.FALSE;
            }
            // The finally block closes the helper whether deleteLeftBefore returns normally or
            // throws.
            try {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                new GeoStateDao(writableDatabase).deleteLeftBefore(name);
            } finally {
                helper.close();
            }
            // Reaching this line only means no exception was thrown, so Boolean.TRUE says nothing
            // about how many rows were removed.
            return Boolean.TRUE;
        }
    }
}
