/*
 * Fetches the single geo tag data entity for one geo tag id as a retryable operation. It reads
 * under GeoDBAccessor.LOCK through a readable database and closes the helper in finally.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class GeoTagEntityByIdTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final int id;

    public GeoTagEntityByIdTask(GeoDBAccessor manager, int id) {
        this.manager = manager;
        this.id = id;
    }

    @Override
    public final Object execute() {
        GeoDBAccessor geoDBAccessor = this.manager;
        int geoTagId = this.id;
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                // Null here means no helper was available, and it is returned before any database
                // is opened.
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                // The DAO's entity is returned as is, and the helper is closed only after this
                // value has been obtained.
                PP3GGeoTagDataDBEntity entity = new GeoTagDataDao(readableDatabase).getByGeoTagId(geoTagId);
                return entity;
            } finally {
                helper.close();
            }
        }
    }
}
