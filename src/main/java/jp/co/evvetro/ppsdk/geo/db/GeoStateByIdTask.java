package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

/**
 * Reads geo state rows for the geos linked to one geo tag id under the shared lock; the result is a list, and null means the
 * helper could not be created.
 */
public final class GeoStateByIdTask extends DbRetryOperation {

    public final GeoDBAccessor manager;
    public final int id;

    public GeoStateByIdTask(GeoDBAccessor manager, int id) {
        this.manager = manager;
        this.id = id;
    }

    @Override
    public final Object execute() {
        GeoDBAccessor geoDBAccessor = this.manager;
        int geoId = this.id;
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                ArrayList list = new GeoStateDao(readableDatabase).queryByTagId(geoId);
                return list;
            } finally {
                // Released in finally while the lock is still held.
                helper.close();
            }
        }
    }
}
