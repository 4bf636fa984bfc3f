/*
 * Queries S3 file path rows by mesh list and update flag as a retryable operation. It holds
 * GeoDBAccessor.LOCK while a helper is obtained, used and closed in finally.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoS3FilePathDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

/**
 * Reads file path rows whose mesh is in the list and whose update flag matches, under the shared
 * lock; returns null when no helper can be created.
 */
public final class GeoTagListTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final ArrayList<String> ids;
    /**
     * Selects which flag value the query matches; it is sent to the DAO as 1 for true and 0 for
     * false.
     */
    public final boolean updateFlag;

    public GeoTagListTask(GeoDBAccessor manager, ArrayList<String> ids, boolean updateFlag) {
        this.manager = manager;
        this.ids = ids;
        this.updateFlag = updateFlag;
    }

    @Override
    public final Object execute() {
        GeoDBAccessor geoDBAccessor = this.manager;
        ArrayList<String> idList = this.ids;
        boolean withUpdateFlag = this.updateFlag;
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                return null;
            }
            try {
                ArrayList result;
                // The readable database is opened before the empty check, so even an empty id list
                // opens it before an empty list is returned.
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                if (idList.size() != 0) {
                    result = new GeoS3FilePathDao(readableDatabase).findByMeshList(idList, withUpdateFlag ? 1 : 0);
                    return result;
                }
                // An empty id list yields a new empty list rather than null, and the DAO is not
                // called.
                result = new ArrayList<>();
                return result;
            } finally {
                helper.close();
            }
        }
    }
}
