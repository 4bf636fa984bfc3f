/*
 * Reads geo state rows for a list of geo ids as a retryable operation. It holds GeoDBAccessor.LOCK
 * for the whole read, so the read is serialized with other tasks on that lock. A missing helper
 * yields null; otherwise the DAO's list is returned and the helper is closed in finally.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class GeoStateListByIdsTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final ArrayList<Integer> ids;

    public GeoStateListByIdsTask(GeoDBAccessor manager, ArrayList<Integer> ids) {
        this.manager = manager;
        this.ids = ids;
    }

    @Override
    public final Object execute() {
        GeoDBAccessor geoDBAccessor = this.manager;
        ArrayList<Integer> idList = this.ids;
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                // The id list is passed to the DAO unchanged, with no empty-list check at this
                // level.
                ArrayList result = new GeoStateDao(readableDatabase).queryByGeoIds(idList);
                return result;
            } finally {
                helper.close();
            }
        }
    }
}
