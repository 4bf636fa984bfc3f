/*
 * Despite the insert wording, it passes the stored list to GeoStateDao.deleteByGeoIds on a
 * writable database while holding GeoDBAccessor.LOCK. It returns Boolean.FALSE without a helper
 * and Boolean.TRUE after the DAO call.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class DbInsertAllTask extends DbRetryOperation {
    public final GeoDBAccessor database;
    /**
     * This is a raw list, handed to the DAO as given, with no empty check here.
     */
    public final ArrayList items;

    public DbInsertAllTask(GeoDBAccessor database, ArrayList items) {
        super();
        this.database = database;
        this.items = items;
    }

    @Override
    public final Object execute() {
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
            if (helper == null) {
                return Boolean.FALSE;
            }
            try {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                new GeoStateDao(writableDatabase).deleteByGeoIds(items);
            } finally {
                // The helper is closed in every case, including when deleteByGeoIds throws.
                helper.close();
            }
            return Boolean.TRUE;
        }
    }
}
