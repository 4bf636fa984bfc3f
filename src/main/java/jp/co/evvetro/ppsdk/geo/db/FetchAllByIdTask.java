/*
 * Loads the combined geo tag and notice rows for one geo tag id as a list, as a retryable database
 * operation. All work happens while holding GeoDBAccessor.LOCK, so it never overlaps other tasks
 * that take the same lock. Null is returned when the provider yields no helper.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataAndNoticeDataDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class FetchAllByIdTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final int id;

    public FetchAllByIdTask(GeoDBAccessor manager, int id) {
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
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                // The two trailing arguments are passed as null. The helper is closed in finally,
                // after this list has been built and also when the query throws.
                ArrayList result = new GeoTagDataAndNoticeDataDao(readableDatabase).queryByGeoTagId(geoTagId, null, null);
                return result;
            } finally {
                helper.close();
            }
        }
    }
}
