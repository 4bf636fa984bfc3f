/*
 * Reads geo data rows whose meshes are in a list of strings, with optional paging, as a retryable
 * operation under GeoDBAccessor.LOCK. An empty input list or a non-positive limit short-circuits
 * to an empty list. Only otherwise is a readable database opened, and the helper is closed in
 * finally in every case.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoDataDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class GeoTagListByIdsTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final ArrayList<String> ids;

    public final Integer limit;

    public final Integer offset;

    public GeoTagListByIdsTask(GeoDBAccessor manager, ArrayList<String> ids, Integer limit, Integer offset) {
        this.manager = manager;
        this.ids = ids;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public final Object execute() {
        ArrayList result;
        GeoDBAccessor geoDBAccessor = this.manager;
        ArrayList<String> idList = this.ids;
        Integer maxCount = this.limit;
        Integer startOffset = this.offset;
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                return null;
            }
            try {
                if (idList.size() == 0) {
                    result = new ArrayList();
                } else if (maxCount == null || maxCount.intValue() > 0) {
                    SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                    // The DAO takes the offset before the limit, the reverse of the constructor's
                    // order.
                    result = new GeoDataDao(readableDatabase).selectByMeshes(idList, startOffset, maxCount);
                } else {
                    result = new ArrayList<>();
                }
                return result;
            } finally {
                helper.close();
            }
        }
    }
}
